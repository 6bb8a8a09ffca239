// Stand-in for the host platform's request callback.
package rogo.iot.module.platform.callback;

public interface RequestCallback<T> {

    void onSuccess(T result);

    void onFailure(int code, String message);
}
