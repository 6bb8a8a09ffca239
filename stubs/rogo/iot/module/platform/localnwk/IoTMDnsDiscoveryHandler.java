// Stand-in for the host platform's mDNS discovery: an in-process registry where stand-in devices register services.
package rogo.iot.module.platform.localnwk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import rogo.iot.module.platform.entity.IoTMDnsServiceInfo;
import rogo.iot.module.platform.localnwk.callback.IoTMDnsDiscoveryCallback;

public class IoTMDnsDiscoveryHandler {

    // service type -> service name -> record
    private static final Map<String, Map<String, IoTMDnsServiceInfo>> registry = new LinkedHashMap<>();
    private static final CopyOnWriteArrayList<IoTMDnsDiscoveryHandler> handlers = new CopyOnWriteArrayList<>();

    private final List<IoTMDnsDiscoveryCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Set<String> discoveringTypes = new HashSet<>();

    /** The stand-in's entry point: announces a service (a record of the same name is replaced). */
    public static void registerService(String serviceType, IoTMDnsServiceInfo info) {
        synchronized (registry) {
            registry.computeIfAbsent(serviceType, k -> new LinkedHashMap<>()).put(info.getServiceName(), info);
        }
        for (IoTMDnsDiscoveryHandler h : handlers) {
            if (h.isDiscovering(serviceType)) h.callbacks.forEach(cb -> cb.onServiceFound(info));
        }
    }

    /** The stand-in's entry point: withdraws a service. */
    public static void unregisterService(String serviceType, String serviceName) {
        IoTMDnsServiceInfo info;
        synchronized (registry) {
            Map<String, IoTMDnsServiceInfo> services = registry.get(serviceType);
            info = services == null ? null : services.remove(serviceName);
        }
        if (info == null) return;
        for (IoTMDnsDiscoveryHandler h : handlers) {
            if (h.isDiscovering(serviceType)) h.callbacks.forEach(cb -> cb.onServiceLost(info));
        }
    }

    public void addCallback(IoTMDnsDiscoveryCallback cb) {
        callbacks.add(cb);
    }

    /** Reports the services of this type present now, and those registered later until stopDiscovery. */
    public void discoverService(String serviceType) {
        synchronized (discoveringTypes) {
            discoveringTypes.add(serviceType);
        }
        handlers.addIfAbsent(this);
        List<IoTMDnsServiceInfo> present;
        synchronized (registry) {
            present = new ArrayList<>(registry.getOrDefault(serviceType, Map.of()).values());
        }
        for (IoTMDnsServiceInfo info : present) callbacks.forEach(cb -> cb.onServiceFound(info));
    }

    public void stopDiscovery() {
        synchronized (discoveringTypes) {
            discoveringTypes.clear();
        }
        handlers.remove(this);
    }

    private boolean isDiscovering(String serviceType) {
        synchronized (discoveringTypes) {
            return discoveringTypes.contains(serviceType);
        }
    }
}
