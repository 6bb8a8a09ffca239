/*
 * Ends the sharing-code sign-in chain by forwarding success, or failure with its code and message
 * unchanged, to the caller's AuthRequestCallback, reached through the init step and the init,
 * token and auth callbacks.
 */
package jalvelix;

import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;

class SharingSuccessCallback implements SuccessStatusCallback {
    final SharingInitStep step;

    SharingSuccessCallback(SharingInitStep sharingInitStep) {
        this.step = sharingInitStep;
    }

    @Override
    public void onSuccess() {
        this.step.initCallback.tokenCallback.authCallback.callback.onSuccess();
    }

    @Override
    public void onFailure(int code, String message) {
        step.initCallback.tokenCallback.authCallback.callback.onFailure(code, message);

    }

}
