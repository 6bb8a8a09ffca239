/*
 * Handles the cloud config reply for sign-in with a sharing code and starts the chain of callbacks
 * that ends at the caller's AuthRequestCallback. onResult reads the config, stores or loads app
 * keys, syncs app base info, and only then signs in with the config token via SharingAuthCallback.
 * Its own failures reach that callback with code -1, while request errors pass through with their
 * HTTP code.
 */
package jalvelix;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.platform.ILogR;

class SharingSignInTask extends ApiGetCloudCfg {
    final SmartService service;
    final AuthRequestCallback callback;
    final String code;

    SharingSignInTask(SmartService service, String sharingCode, String userName, AuthRequestCallback authRequestCallback, String code) {
        super(sharingCode, userName);
        this.service = service;
        this.callback = authRequestCallback;
        this.code = code;
    }

    @Override
    protected void onResult(String result) {
        try {
            ILogR.D(new Object[]{"RogoSmartService", "signInWithSharingUserCode"});
            // The reply must hold a config object with string locationId and token; if any is
            // missing, org.json throws and the catch below reports -1 with the exception message.
            JSONObject config = new JSONObject(result).getJSONObject("config");
            String locationId = config.getString("locationId");
            String token = config.getString("token");
            // Keys come from the config itself when appSecretKey is present (appKey must then be
            // present too), otherwise from stored partner keys looked up by partnerId; with
            // neither, sign-in stops.
            if (config.has("appSecretKey")) {
                ILogR.D(new Object[]{"RogoSmartService", "signInWithSharingUserCode", 11});
                AppPrefs.saveAppKeys(config.getString("appKey"), config.getString("appSecretKey"));
            } else if (config.has("partnerId")) {
                if (!AppPrefs.loadPartnerKeys(config.getString("partnerId"))) {
                    this.callback.onFailure(-1, "appKey & AppSecret not found 1");
                    return;
                }
            } else {
                this.callback.onFailure(-1, "appKey & AppSecret not found 2");
                return;
            }
            AppPrefs.syncAppBaseInfo(success -> {
                if (success) {
                    IoTAuthHandler.instance().signIn(token, new SharingAuthCallback(this, locationId, config, code, this.callback));
                } else {
                    this.callback.onFailure(-1, "can not sync app base info");
                }
            });
        }
        catch (Exception exception) {
            ILogR.D("signInWithSharingCodeUser signin error", exception.getMessage());
            this.callback.onFailure(-1, exception.getMessage());
        }
    }

    @Override
    protected void onError(int httpCode, String message) {
        ILogR.D(new Object[]{"signInWithSharingCodeUser ApiGetCloudCfg", httpCode, message});
        this.callback.onFailure(httpCode, message);
    }
}
