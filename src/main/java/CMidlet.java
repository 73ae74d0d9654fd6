/*
 * Lifecycle hooks drive one GameCanvas. startApp makes it current, starts it and calls showNotify,
 * and pauseApp calls hideNotify. destroyApp runs the static shutdown before notifyDestroyed.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet {
    public GameCanvas game = new GameCanvas(this);

    protected void destroyApp(boolean unconditional) {
        GameCanvas.shutdown();
        notifyDestroyed();
    }

    protected void pauseApp() {
        game.hideNotify();
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(game);
        game.start();
        game.showNotify();
    }

    public void exit() {
        destroyApp(true);
    }

    public void openLink(String url) {
        try {
            // A failed request is only printed, so callers get no error back.
            platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }
}
