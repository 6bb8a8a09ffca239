// Stand-in for the host platform's Spotify service record.
package rogo.iot.module.platform.entity;

public class IoTSpotifyServiceInfo {

    private String spotifyId;
    private String spotifyName;

    public void setSpotifyId(String spotifyId) {
        this.spotifyId = spotifyId;
    }

    public void setSpotifyName(String spotifyName) {
        this.spotifyName = spotifyName;
    }
}
