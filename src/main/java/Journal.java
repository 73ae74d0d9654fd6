// Part of the game's own story engine, written from its callers (MissionScene).
/** Quest log: the mission last recorded, its mark, and whether it is complete. */
public class Journal {
    int missionId = -1;
    int mark;
    boolean complete;

    public void record(int missionId, int mark) {
        this.missionId = missionId;
        this.mark = mark;
        complete = false;
    }

    public void setComplete(boolean c) {
        complete = c;
    }
}
