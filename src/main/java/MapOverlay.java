/** The screen transition started when an exit is refused or a scripted layout is set. */
public class MapOverlay {
    int resets;

    public void reset() {
        resets++;
    }
}
