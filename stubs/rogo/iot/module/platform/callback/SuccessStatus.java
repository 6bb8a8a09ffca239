// Stand-in for the host platform's success/failure callback.
package rogo.iot.module.platform.callback;

@FunctionalInterface
public interface SuccessStatus {

    void onStatus(boolean success);
}
