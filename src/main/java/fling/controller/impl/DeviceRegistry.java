package fling.controller.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The players known to the controller, by device uuid.
 */
public class DeviceRegistry {
    public static final Map<String, PlayerDevice> devicesByUuid = new ConcurrentHashMap<String, PlayerDevice>();
}
