package jalvelix;

/**
 * Extra information the cloud keeps for a device (the linked Spotify account).
 */
public class DeviceInfo {
    /**
     * Serialized by gson into the info object of device/update (DeviceManager.updateDevice).
     */
    private String spotifyId;
    private String spotifyName;

    public void setSpotifyId(String spotifyId) {
        this.spotifyId = spotifyId;
    }

    public void setSpotifyName(String spotifyName) {
        this.spotifyName = spotifyName;
    }
}
