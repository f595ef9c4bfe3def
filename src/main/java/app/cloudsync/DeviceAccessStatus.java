package app.cloudsync;

import java.util.Map;

/**
 * The cloud service's answer about this device's access (the session role of the merged
 * leanback.widget.c0_2): its status, a message, the raw data and the device id.
 */
public final class DeviceAccessStatus {
    public String status;
    public String message;
    public Map data;
    public String deviceId;
}
