import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's Canvas: owns the front end, the scene and every pool, runs the game thread (one tick
 * and one off-screen paint a frame) and hands keys on to whatever screen is up.
 */
public class GameCanvas extends Canvas implements Runnable {
    /** Milliseconds a frame. */
    static int frameTime = 40;
    static int screenWidth;
    static int screenHeight;
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /** Show the logo and the contacts; header byte 0 of the info file. */
    static boolean logoMode;
    /** Seven-entry menu with "more games"; header byte 1 of the info file. */
    static boolean altControls;
    /** 0 front end, 1 play, 2 back to play, 3 load the scene and play. */
    static byte state;
    private static GameCanvas instance;

    CMidlet menu;
    MainScreen main;
    TextPanel textPanel = new TextPanel();
    BounceAnimation introScreen;
    Store store = new Store();
    Image backgroundImage, bottomImage, centerImage, cornerImage, itemImage, logoImage, splashImage;
    Image[] icons = new Image[4];
    Image[] menuImages;
    String[] menuItems = {"Controls", "Weapon skills", "Weapons", "Gems", "Sockets", "Recovery"};
    int bgRed, bgGreen = 64, bgBlue = 128;
    String selectedItem;
    boolean hasArchive;
    int gameStep;
    int gameMode;
    int transitionCode;

    private Thread thread;
    boolean running;
    private final Image buffer;

    public GameCanvas(CMidlet midlet) {
        instance = this;
        menu = midlet;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        buffer = Image.createImage(screenWidth, screenHeight);
        logoImage = GameUtil.loadPackedImage("/info.dat");
        logoMode = GameUtil.header[0] != 0;
        altControls = GameUtil.header[1] != 0;
        selectedItem = GameUtil.strings[1];
        if (logoImage == null) {
            logoImage = blank(120, 60);
        }
        backgroundImage = blank(screenWidth, screenHeight);
        bottomImage = blank(screenWidth, 40);
        centerImage = blank(160, 60);
        cornerImage = blank(40, 20);
        itemImage = blank(120, 20);
        splashImage = blank(200, 100);
        for (int i = 0; i < icons.length; i++) {
            icons[i] = blank(10, 10);
        }
        menuImages = new Image[altControls ? 7 : 6];
        for (int i = 0; i < menuImages.length; i++) {
            menuImages[i] = blank(80, 16);
        }
        ArchiveStore.setStoreName("gamesave");
        ArchiveStore.setArchiveAmount((byte) 1, true);
        byte[] b = ArchiveStore.readRecord((byte) 1, 1);
        hasArchive = b != null && b[0] != -1;
        introScreen = new BounceAnimation(screenWidth, screenHeight);
        main = new MainScreen(this);
    }

    /** A plain placeholder image of the given size. */
    static Image blank(int w, int h) {
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.setColor(0x303848);
        g.fillRect(0, 0, w, h);
        return img;
    }

    public synchronized void start() {
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    public void showNotify() {
    }

    public void hideNotify() {
    }

    public static void shutdown() {
        if (instance != null) {
            instance.running = false;
        }
        GameUtil.musicEnabled = false;
        GameUtil.stopMusic();
    }

    public static void setState(byte s) {
        state = s;
    }

    public void resetGame() {
    }

    public void playSound(int id) {
    }

    public void run() {
        while (running) {
            long t = System.currentTimeMillis();
            synchronized (this) {
                step(buffer.getGraphics());
            }
            repaint();
            serviceRepaints();
            long wait = frameTime - (System.currentTimeMillis() - t);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
        thread = null;
    }

    /** One frame: the logic of the current state, painted into g. */
    void step(Graphics g) {
        GameUtil.playMusic((byte) -1);
        g.setClip(0, 0, screenWidth, screenHeight);
        main.paintScreen(g);
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, 0);
    }

    protected synchronized void keyPressed(int code) {
        int key = code >= 48 && code <= 57 || code == 42 || code == 35 || code == -6 || code == -7
                ? code : getGameAction(code);
        if (state == 0) {
            main.handleKey(key);
        }
    }
}
