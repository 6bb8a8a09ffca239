package jalvelix;

/**
 * Receives the access token of the signed-in account, or why there is none.
 */
public abstract class TokenCallback {
    /**
     * Called only when there is a token; otherwise onError is called instead.
     */
    protected abstract void onToken(String token);

    protected abstract void onError(int httpCode, String message);
}
