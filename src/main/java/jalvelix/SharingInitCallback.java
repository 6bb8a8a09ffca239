/*
 * Receives the user info fetched with the sharing sign-in token and continues by running
 * SmartService.initAfterSignIn with a SharingInitStep. On failure it logs, clears AppPrefs and
 * reports to the original AuthRequestCallback, reached through the token and auth callbacks.
 */
package jalvelix;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;

class SharingInitCallback implements RequestCallback<UserInfo> {
    final SharingTokenCallback tokenCallback;

    SharingInitCallback(SharingTokenCallback sharingTokenCallback) {
        this.tokenCallback = sharingTokenCallback;
    }

    @Override
    public void onSuccess(UserInfo user) {
        this.tokenCallback.authCallback.task.service.initAfterSignIn(new SharingInitStep(this));
    }

    @Override
    public void onFailure(int httpCode, String message) {
        ILogR.D(new Object[]{"signInWithSharingCodeUser initAfterSignIn failure", httpCode, message});
        AppPrefs.getInstance().clearPref();
        this.tokenCallback.authCallback.callback.onFailure(httpCode, message);
    }


}
