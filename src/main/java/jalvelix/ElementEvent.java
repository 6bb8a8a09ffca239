package jalvelix;

/**
 * Cloud entity event payload handed to DeviceAppHandler, whose hooks do nothing with it: no fields.
 */
public class ElementEvent {
}
