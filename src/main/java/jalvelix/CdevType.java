package jalvelix;

/**
 * Class of a device record as the cloud keeps it.
 */
public enum CdevType {
    /**
     * This is the only constant, so nothing here tells record classes apart.
     */
    DEFAULT
}
