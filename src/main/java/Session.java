/** Saved settings and session counters. */
public class Session {
    boolean musicMuted;
    boolean scrollLocked;
    int frameCount;
}
