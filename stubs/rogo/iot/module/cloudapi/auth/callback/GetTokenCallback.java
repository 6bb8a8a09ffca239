// Stand-in for the sign-in client's token callback.
package rogo.iot.module.cloudapi.auth.callback;

public interface GetTokenCallback {

    void onAccessToken(String accessToken, String refreshToken);

    void onGetTokenFailure(int code, String message);
}
