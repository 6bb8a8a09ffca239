package jalvelix;

/**
 * The signed-in user's record as the cloud returns it.
 */
public class UserInfo {
    private String uuid;
    private String userKey;
    private String name;
    private String email;

    public String getUuid() {
        return uuid;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
