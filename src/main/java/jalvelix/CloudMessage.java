package jalvelix;

/**
 * A cloud job that needs the account's credentials; CloudController.sendMessage hands them over.
 */
public interface CloudMessage {
    /**
     * All seven values arrive in one call. CloudCallback.provideCredentials is what hands them
     * over.
     */
    void onCredentials(String accessToken, String appKey, String appSecretKey, String refreshToken, String userId,
                       String deviceId, String clientId);

    void onFailure(int code, String msg);
}
