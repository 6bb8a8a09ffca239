/*
 * Second link of the sharing-code sign-in chain. When IoTAuthHandler sign-in succeeds, it requests
 * an access token through SharingTokenCallback. When it fails, it clears AppPrefs and reports to
 * the caller's callback. Later steps reach the task and that callback through this object's
 * fields.
 */
package jalvelix;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;

class SharingAuthCallback implements AuthRequestCallback {
    final SharingSignInTask task;
    final String locationId;
    final JSONObject config;
    final String code;
    final AuthRequestCallback callback;

    SharingAuthCallback(SharingSignInTask sharingSignInTask, String locationId, JSONObject config, String code, AuthRequestCallback authRequestCallback) {
        this.task = sharingSignInTask;
        this.locationId = locationId;
        this.config = config;
        this.code = code;
        this.callback = authRequestCallback;
    }

    @Override
    public void onSuccess() {
        IoTAuthHandler.instance().getAccessToken(null, new SharingTokenCallback(this));
    }

    @Override
    public void onFailure(int httpCode, String message) {
        AppPrefs.getInstance().clearPref();
        this.callback.onFailure(httpCode, message);
    }
}
