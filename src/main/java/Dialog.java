/** Whether a dialog is shown; saved with the game. */
public class Dialog {
    boolean visible;
}
