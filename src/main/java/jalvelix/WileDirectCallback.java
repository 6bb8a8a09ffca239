package jalvelix;

/**
 * Events reported by a Wile direct connection. cur and total describe progress for multi-part
 * data.
 */
public interface WileDirectCallback {
    void onReport(byte classType, byte cmdType, byte data1, byte data2, String msg, byte[] payload, int cur, int total);


    /**
     * Sự kiện khi bắt tay thành công
     */
    void onReady();

    /**
     * Sự kiện khi kết nôi ngắt
     */
    void onClosed();

}
