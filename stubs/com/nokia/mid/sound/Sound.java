// Stand-in for the Nokia UI API's Sound, the phone's tone player, which no registry serves: it
// keeps the tune, gain and state it is given and plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    public byte[] data;
    public int type;
    public int gain;
    public int loops;
    public boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loops) {
        this.loops = loops;
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }
}
