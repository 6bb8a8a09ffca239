// Stand-in for the host platform's progress callback; the code only names it as a parameter type.
package rogo.iot.module.platform.callback;

public interface ProgressRequestCallback {
}
