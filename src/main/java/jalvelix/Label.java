package jalvelix;

import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * A display text the cloud catalog (label/get) keeps under an id; SmartSdk.getLabel reads it.
 */
public class Label {
    /**
     * Primary key of the label's row in the platform's store.
     */
    @DaoPrimary
    private String id;
    private String text;

    public String getText() {
        return text;
    }
}
