// Stand-in for the sign-in client's login-token callback: it receives the tokens of the session the login token opened.
package rogo.iot.module.cloudapi.auth.callback;

public interface GetTokenFromLoginTokenCallback extends GetTokenCallback {
}
