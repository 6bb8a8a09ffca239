// Stand-in for the sign-in client's result callback.
package rogo.iot.module.cloudapi.auth.callback;

public interface AuthRequestCallback {

    void onSuccess();

    void onFailure(int httpCode, String message);
}
