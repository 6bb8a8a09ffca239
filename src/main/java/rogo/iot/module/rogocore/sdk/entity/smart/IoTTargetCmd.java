package rogo.iot.module.rogocore.sdk.entity.smart;

/**
 * One command of a smart for a device channel.
 */
public class IoTTargetCmd {
    protected int commandId;

    /**
     * commandId is fixed at construction; there is no setter.
     */
    public IoTTargetCmd(int commandId) {
        this.commandId = commandId;
    }

    public int getCommandId() {
        return commandId;
    }
}
