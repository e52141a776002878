package com.dalvato.service.devices;

import android.content.Context;

import com.dalvato.tools.Utils;

/**
 * Factory to create the Android device.
 */
public class AndroidDeviceFactory {

    /** Nexus One key. */
    public static final String NEXUSONE_KEY = "nexus one";
    
    /** Samsung key. */
    public static final String SAMSUNG_KEY = "samsung";

    /** Alcatel key. */
    public static final String ALCATEL_KEY = "tct";
    
    /** Sony key. */
    public static final String SONY_KEY = "sony";
    
    /** MOTOROLA key. */
    public static final String MOTOROLA_KEY = "motorola";

    /** LG key. */
    public static final String LG_KEY = "lge";

    /** HTC SENSE key. */
    public static final String HTCSENSE_KEY = "htcsense";
    
    /** Sony Ericsson key. */
    public static final String SONYERICSSON_KEY = "semc";
    
    /** Coolpad key. */
    public static final String COOLPAD_KEY = "coolpad";

    /**
     * Create the device.
     *
     * @param a_Context The Context
     * @return The IAndroidDevice
     */
    public static IAndroidDevice createDevice(Context a_Context) {

        // Device infos
        String man = BAndroidDevice.getDeviceManufacturer();
        String model = BAndroidDevice.getDeviceModel();

        // Apply filters
        IAndroidDevice dev = null;

        // HTC
        if (Utils.isHtcSensePhone(a_Context)) {
            dev = new BHtcSenseDevice();
        }

        // Samsung
        else if (man.equalsIgnoreCase(SAMSUNG_KEY)
                || man.contains(SAMSUNG_KEY)) {
            dev = new BSamsungDevice();
        }

        // Nexus one
        else if (model.equalsIgnoreCase(NEXUSONE_KEY)
                || model.contains(NEXUSONE_KEY)) {
            dev = new BNexusOneDevice();
        }

        // SONY ERICSSON
        else if (man.contains(SONYERICSSON_KEY)) {
            dev = new BSonyEricssonDevice();
        }

        // SONY
        else if (man.contains(SONY_KEY)) {
            dev = new BSonyEricssonDevice();
        }

        // MOTOROLA
        else if (man.contains(MOTOROLA_KEY)) {
            dev = new BMotorolaDevice();
        }

        // TCT (Alcatel)
        else if (man.contains(ALCATEL_KEY)) {
            dev = new BAlcatelDevice();
        }

        // Coolpad
        else if (man.contains(COOLPAD_KEY)) {
            dev = new BCoolpadDevice();
        }

        // LG Electronics
        else if (man.contains(LG_KEY)) {
            dev = new BLgDevice();
        }

        // Default
        else {
            // Any manufacturer that no branch matches falls back to the generic device.
            dev = new BDefaultDevice();
        }

        return dev;
    }


}
