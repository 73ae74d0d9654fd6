/** Stand-in for the handset's sound channel: keeps what it is asked to play; music is GameUtil's. */
public class Sound {
    int soundId;
    boolean looping;
    int volume = 4;
    int channel;

    public void play(int id, boolean loop) {
        soundId = id;
        looping = loop;
    }

    public void setVolumeLevel(int v) {
        volume = v;
    }

    public void clearChannel(int c) {
        channel = c;
        looping = false;
    }

    public void setChannel(int c) {
        channel = c;
    }

    public void setLoop(int l) {
        looping = l != 0;
    }
}
