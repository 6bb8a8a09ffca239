package jalvelix;

import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;

/**
 * Sharing step that uses the access token to fetch user info, and clears prefs on failure.
 */
class SharingTokenCallback implements GetTokenCallback {
    final SharingAuthCallback authCallback;

    SharingTokenCallback(SharingAuthCallback sharingAuthCallback) {
        this.authCallback = sharingAuthCallback;
    }

    @Override
    public void onAccessToken(String accessToken, String refreshToken) {
        AppPrefs.fetchUserInfoWithToken(accessToken, new SharingInitCallback(this));
    }

    @Override
    public void onGetTokenFailure(int httpCode, String message) {
        AppPrefs.getInstance().clearPref();
        this.authCallback.callback.onFailure(httpCode, message);
    }
}
