package jalvelix;

/**
 * One entry of an IR remote library: its protocol, name and key codes.
 */
public class IrRemoteData {
    private int protocol;
    private String name;
    /**
     * Filled by gson; null when the decoded entry has no codes.
     */
    private String[] codes;

    public int getProtocol() {
        return protocol;
    }

    public String getName() {
        return name;
    }

    public String[] getCodes() {
        return codes;
    }
}
