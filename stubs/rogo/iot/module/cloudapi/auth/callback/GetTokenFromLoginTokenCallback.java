// Stand-in for the sign-in client's login-token callback; the code only passes it through.
package rogo.iot.module.cloudapi.auth.callback;

public interface GetTokenFromLoginTokenCallback {
}
