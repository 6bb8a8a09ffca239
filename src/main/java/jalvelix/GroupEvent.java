package jalvelix;

/**
 * Group member record (decoded by gson) and the group event payload handed to DeviceAppHandler.
 */
public class GroupEvent {
}
