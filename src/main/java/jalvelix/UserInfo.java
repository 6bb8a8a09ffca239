package jalvelix;

/**
 * The signed-in user's record as the cloud returns it.
 */
public class UserInfo {
    /**
     * Only userKey has a getter; the other fields keep the values the record came with.
     */
    private String uuid;
    private String userKey;
    private String name;
    private String email;

    public String getUserKey() {
        return userKey;
    }
}
