/*
 * Names the controller's GATT service and characteristics by UUID string and lists the
 * characteristics to read. lookup maps a UUID to a display name through attributes, and
 * characteristics gives the read order.
 */
package com.melmefen.slingshot.ble;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MelmeFenGattAttributes {
    /**
     * All UUIDs share one base and differ only in the second group: 0000 for the service, 0001 to
     * 0009 for characteristics.
     */
    public static final String CONTROLLER_SERVICE="458A7133-0000-4E37-A4A4-5D8492586977";
    public static final String TIME_CHARACTERISTIC="458A7133-0005-4E37-A4A4-5D8492586977";
    public static final String CONTROLLER_NAME="458A7133-0002-4E37-A4A4-5D8492586977";
    public static final String SETTING="458A7133-0003-4E37-A4A4-5D8492586977";
    public static final String ZONE_1_NAME="458A7133-0006-4E37-A4A4-5D8492586977";
    public static final String ZONE_2_NAME="458A7133-0007-4E37-A4A4-5D8492586977";
    public static final String ZONE_COMMAND="458A7133-0009-4E37-A4A4-5D8492586977";
    public static final String CONTROLLER_CONFIG="458A7133-0001-4E37-A4A4-5D8492586977";





    public static HashMap<String, String> attributes = new HashMap<>();
    /**
     * ZONE_COMMAND and the service UUID have names but are not in this read list.
     */
    public static List<String> characteristics=new ArrayList<>();

    static {
        attributes.put(CONTROLLER_SERVICE, "Controller Service");
        attributes.put(CONTROLLER_NAME, "Controller Name");
        attributes.put(SETTING, "Settings");
        attributes.put(ZONE_1_NAME, "Zone 1 Name");
        attributes.put(ZONE_2_NAME, "Zone 2 Name");
        attributes.put(ZONE_COMMAND, "Zone Command");
        attributes.put(CONTROLLER_CONFIG, "Controller config");
        attributes.put(TIME_CHARACTERISTIC,"Time Characteristic");

        // Characteristic needs to read.
        characteristics.add(CONTROLLER_NAME);
        characteristics.add(SETTING);
        characteristics.add(ZONE_1_NAME);
        characteristics.add(ZONE_2_NAME);
        characteristics.add(CONTROLLER_CONFIG);
        characteristics.add(TIME_CHARACTERISTIC);
    }

    public static String lookup(String uuid, String defaultName) {
        // Keys are stored upper case, so a lower-case UUID string still matches; an unknown UUID
        // returns defaultName.
        String name = attributes.get(uuid.toUpperCase());
        return name == null ? defaultName : name;
    }
}
