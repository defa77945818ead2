// Stand-in for the Nokia UI API's DeviceControl, the phone's backlight and vibrator, which no
// registry serves: it keeps what it is given.
package com.nokia.mid.ui;

public class DeviceControl {
    public static int lightsLevel;
    public static int vibraFrequency;
    public static long vibraDuration;
    public static boolean vibrating;

    /**
     * Ignores number, unlike Nokia's per-light control.
     */
    public static void setLights(int number, int level) {
        lightsLevel = level;
    }

    public static void startVibra(int frequency, long duration) {
        vibraFrequency = frequency;
        vibraDuration = duration;
        vibrating = true;
    }

    public static void stopVibra() {
        vibrating = false;
    }
}
