package jalvelix;

/**
 * Payload of a reply to a keyed request (the spotify info query).
 */
public class AckPayload {
    /**
     * Nothing here sets these fields; no setter or constructor writes them.
     */
    private String requestKey;
    private String spotifyId;
    private String spotifyName;

    public String getRequestKey() {
        return requestKey;
    }

    public String getSpotifyId() {
        return spotifyId;
    }

    public String getSpotifyName() {
        return spotifyName;
    }
}
