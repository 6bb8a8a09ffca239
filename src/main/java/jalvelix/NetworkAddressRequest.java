package jalvelix;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;

/**
 * Asks a gateway to allocate a network address. The gateway's success reply carries the address
 * as its result code; a failure reply or a timeout goes to onError.
 */
public abstract class NetworkAddressRequest extends TimedAckCallback<ZigbeeEvent> {
    private final String gatewayUuid;

    public NetworkAddressRequest(String gatewayUuid) {
        // 10000 ms, that is 10 s: TimedAckCallback takes milliseconds, as the 5000 for a 5 s ping
        // shows.
        super(10000);
        this.gatewayUuid = gatewayUuid;
    }

    protected abstract void onAddressReceived(int allocatedAddr);

    protected void onError(int code, String msg) {
        ILogR.D("NetworkAddressRequest", "onError", code, msg);
    }

    @Override
    public void onStatus(int ackId, IoTAckStatus status, int result) {
        if (status == IoTAckStatus.RepliedStatusSuccess) {
            onAddressReceived(result);
        } else if (status == IoTAckStatus.Timeout) {
            // A timeout has no gateway code, so -1 is reported for it.
            onError(-1, "network address request timeout");
        } else {
            // Any other status passes the gateway's result code and the status name.
            onError(result, status.name());
        }
    }
}
