package jalvelix;

/**
 * Base of the events a zigbee gateway reports to a waiting TimedAckCallback.
 */
public abstract class ZigbeeEvent {
}
