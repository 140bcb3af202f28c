/*
 * Caches content directory objects per server device. An outer map keyed by device UDN holds an
 * inner map keyed by objectID, filled by updateObjectsMap and read by getObject.
 */
package com.samsung.android.allshare.service.mediashare.handler;

import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This class maintain all contentDirectory Objects of all devices.
 */

public class DmsObjectMap {

    private static DmsObjectMap instance = new DmsObjectMap();
    private Map<String, Map<String, AllShareObject>> dmsObjectMap = new HashMap<String, Map<String, AllShareObject>>();

    public static DmsObjectMap getInstance() {
        return instance;
    };

    private DmsObjectMap() {
    }

    /**
     * Insert each Object objects of a device
     */
    public void updateObjectsMap(String udn, ArrayList<AllShareObject> objects) {

        // The inner map is created on a device's first update. Later updates merge into it, and an
        // object with an existing objectID replaces the old one.
        Map<String, AllShareObject> objectMap = dmsObjectMap.get(udn);

        if (objectMap == null) {
            objectMap = new HashMap<String, AllShareObject>();
            dmsObjectMap.put(udn, objectMap);
        }

        for (AllShareObject item : objects) {
            objectMap.put(item.objectID, item);
        }
    }

    public AllShareObject getObject(String udn, String objectId) {
        Map<String, AllShareObject> objectMap = dmsObjectMap.get(udn);

        // Null for an unknown device or an unknown objectID.
        return (objectMap == null) ? null : objectMap.get(objectId);
    }

}
