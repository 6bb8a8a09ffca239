package jalvelix;

/**
 * Cloud entity event payload handed to DeviceAppHandler; its fields come with the cloud event jobs.
 */
public class SceneMemberEvent {
}
