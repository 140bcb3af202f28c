/*
 * Keeps one GenericCpInfo per application id in a shared map, and every access locks on the map
 * itself. clearAll also unregisters each stored handle with GenericCPManager before emptying the
 * map.
 */
package app.upnp.device;

import java.util.HashMap;
import java.util.Map;

public abstract class CpRegistry {
    public static final Map cpMap = new HashMap();

    /**
     * apId must not be null, because isEmpty would throw. An empty id is silently ignored, and
     * registering an id that already exists replaces its info.
     */
    public static void register(String apId, GenericCpInfo genericCpInfo){
        if (apId.isEmpty()){
            return;
        }
        synchronized (CpRegistry.cpMap) {
            cpMap.put(apId, genericCpInfo);
        }
    }

    public static void clearAll() {
        synchronized (CpRegistry.cpMap) {
            CpRegistry.cpMap.values().forEach(type -> GenericCPManager.getInstance().unregisterHandle((GenericCpInfo)type));
            CpRegistry.cpMap.clear();
        }
    }

    public static void unregister(String apId){
        if (apId.isEmpty()){
            return;
        }
        synchronized (CpRegistry.cpMap) {
            CpRegistry.cpMap.remove(apId);
        }
    }

    public static GenericCpInfo find(String apId) {
        synchronized (CpRegistry.cpMap) {
            return (GenericCpInfo)CpRegistry.cpMap.get(apId);
        }
    }
}
