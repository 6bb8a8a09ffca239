package jalvelix;

import rogo.iot.module.platform.callback.RequestCallback;

/**
 * Sharing step after initAfterSignIn: works in the shared location, loads its devices, groups and
 * smarts (startSync) and starts the service there (as a device on a host device, with the label and
 * group the config carries).
 */
class SharingInitStep implements RequestCallback<Boolean> {
    final SharingInitCallback initCallback;

    SharingInitStep(SharingInitCallback initCallback) {
        this.initCallback = initCallback;
    }

    @Override
    public void onSuccess(Boolean initialized) {
        SharingAuthCallback auth = initCallback.tokenCallback.authCallback;
        // A false result ends the chain through onFailure, so the caller hears -1 once.
        if (!initialized) {
            onFailure(-1, "init after sign in failed");
            return;
        }
        // This is set before startSync so that the sync works in the shared location.
        auth.task.service.getCloudController().setLocationId(auth.locationId);
        auth.task.service.startSync();
        // A missing label or group id goes on as null.
        auth.task.service.startService(null, auth.config.optString("deviceLabel", null),
                auth.config.optString("deviceGroupId", null), auth.locationId, new SharingSuccessCallback(this));
    }

    @Override
    public void onFailure(int code, String message) {
        initCallback.tokenCallback.authCallback.callback.onFailure(code, message);
    }
}
