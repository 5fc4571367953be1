package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound (the phone's speaker), which no registry serves: only the
 * members the MIDlet calls. It plays nothing and prints one line saying what the phone would play.
 */
public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;

    private final int length;
    private final int type;
    private int gain = 255;

    public Sound(byte[] data, int type) {
        this.length = data.length;
        this.type = type;
    }

    public static int[] getSupportedFormats() {
        return new int[] { FORMAT_TONE };
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
        System.out.println("[phone] sound: " + (type == FORMAT_TONE ? "tone" : "wav") + " of "
                + length + " bytes, gain " + gain + ", " + loop + " time(s)");
    }
}
