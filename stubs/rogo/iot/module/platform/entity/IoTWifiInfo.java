// Stand-in for the host platform's wifi record; the code only names it as a type argument.
package rogo.iot.module.platform.entity;

public class IoTWifiInfo {
}
