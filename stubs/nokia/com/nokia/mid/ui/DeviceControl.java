package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl (the phone's vibrator), which no registry serves:
 * only the member the MIDlet calls. It prints one line saying what the phone would do.
 */
public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
        System.out.println("[phone] vibra: frequency " + frequency + ", " + duration + " ms");
    }
}
