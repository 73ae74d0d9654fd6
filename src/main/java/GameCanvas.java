import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.Body;
import engine.core.Camera;
import engine.core.Collision;
import engine.story.data.Inventory;
import engine.story.data.MissionData;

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
    static boolean showMoreGames;
    /** 0 front end, 1 play, 2 back to play, 3 load the scene and play. */
    static byte state;
    /** 1 while a story script runs. */
    static int gameState;
    static int pendingState;
    /** Story progress flags. */
    static byte[] stageFlags = new byte[4];
    static int tileSize = 16;
    private static GameCanvas instance;

    CMidlet midlet;
    MainScreen main;
    TextPanel textPanel = new TextPanel();
    BounceAnimation introScreen;
    Store store = new Store();
    Image backgroundImage, bottomImage, centerImage, cornerImage, itemImage, logoImage, splashImage;
    Image[] icons = new Image[4];
    Image[] menuImages;
    String[] menuItems = {"操作", "技能", "武器", "合成", "镶嵌", "自动回血"};
    int bgRed, bgGreen = 64, bgBlue = 128;
    String selectedItem;
    boolean hasArchive;
    int gameStep;
    int gameMode;
    int transitionCode;

    // Play: the pools, the story handler and what they share.
    LevelScene party;
    StageSprite effects;
    TaskLayer npcs;
    EnemyPool stage;
    UnitBehavior objects;
    MissionScene mission;
    LayerSprite layer;
    StateSerializer serializer;
    Hud hud = new Hud(this);
    Sound sound = new Sound();
    SceneLoader sceneLoader;
    MapOverlay map = new MapOverlay();
    MapOverlay mapOverlay = new MapOverlay();
    Journal journal = new Journal();
    Inventory inventory = new Inventory();
    Session session = new Session();
    Dialog dialog = new Dialog();
    Resources resources = new Resources();
    /** Weapon mode 0-2; 3 with the partner. */
    int phase;
    int sceneId;
    int stageStep;
    byte spawnPoint;
    boolean needsRefresh;
    /** The skill in each of the four slots, and per skill id its cost at [3]. */
    int[] slotItems = {0, 1, 2, 3};
    int[][] itemCosts = new int[18][4];
    boolean lowEnergy;
    int effectType;
    int effectTicks;
    int viewMode;
    int enSound;
    int branchStage;
    int textEnded;
    int layerIndex, menuIndex, battlePhase, delayCounter, pageIndex;
    int cutsceneTimer, cutsceneId, cutsceneStep, cutsceneStage;
    boolean missionStarted, fadeComplete, cutscenePlaying, resumeMap, dialogOpen, tintEnabled;
    boolean panEnabled, resumeFlag, mapViewEnabled;
    short battleId;
    byte battleMode, battleFlag;
    byte[] clearedFlags = new byte[4];
    Image iconSheet = blank(32, 16);
    Image[] images = {blank(16, 16), blank(192, 16)};
    // The saved settings and tables (StateSerializer).
    boolean sfxMuted, fastMode, dataReady;
    int lives = 3, savedTimer, stageIndex;
    short bonusScore;
    byte cursorIndex, bannerIndex, slotIndex, inputMode;
    /** bytesA[0] and [1] keep the map and its stageStep in the save. */
    byte[] bytesA = new byte[4], byteListA = new byte[4], byteListB = new byte[4], byteListC = new byte[2];
    short[] shortList = new short[4];
    short[][] shortGrid = new short[2][2];
    byte[][] byteGrid = new byte[2][2], byteGridB = new byte[2][2];
    int[][] intGrid = new int[2][2], intGridB = new int[2][2], intGridC = new int[2][2];

    private Thread thread;
    boolean running;
    private final Image buffer;

    public GameCanvas(CMidlet midlet) {
        instance = this;
        this.midlet = midlet;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        buffer = Image.createImage(screenWidth, screenHeight);
        logoImage = GameUtil.loadPackedImage("/info.dat");
        logoMode = GameUtil.header[0] != 0;
        showMoreGames = GameUtil.header[1] != 0;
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
        menuImages = new Image[showMoreGames ? 7 : 6];
        for (int i = 0; i < menuImages.length; i++) {
            menuImages[i] = blank(80, 16);
        }
        ArchiveStore.setStoreName("gamesave");
        ArchiveStore.setArchiveAmount((byte) 1, true);
        byte[] b = ArchiveStore.readRecord((byte) 1, 1);
        hasArchive = b != null && b[0] != -1;
        introScreen = new BounceAnimation(screenWidth, screenHeight);
        main = new MainScreen(this);
        for (int i = 0; i < itemCosts.length; i++) {
            itemCosts[i][3] = 50;
        }
        party = new LevelScene(this);
        effects = new StageSprite(this);
        npcs = new TaskLayer(this);
        stage = new EnemyPool(this);
        objects = new UnitBehavior(this);
        mission = new MissionScene(this);
        layer = new LayerSprite(1, 4 * party.size(), 16, 16, this);
        serializer = new StateSerializer(this);
        sceneLoader = new SceneLoader(this);
        Camera.setViewSize(screenWidth, screenHeight);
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

    /** Leaving the MIDlet: a game in play is saved, the game thread and the music stop. */
    public static void shutdown() {
        if (instance != null) {
            instance.running = false;
            synchronized (instance) {
                if (state != 0) {
                    instance.bytesA[0] = (byte) instance.sceneId;
                    instance.bytesA[1] = (byte) instance.stageStep;
                    instance.serializer.writeState();
                }
            }
        }
        GameUtil.musicEnabled = false;
        GameUtil.stopMusic();
    }

    public static void setState(byte s) {
        state = s;
    }

    /** A new game: the hero, the story and the flags as they start. */
    public void resetGame() {
        phase = 0;
        sceneId = 0;
        spawnPoint = 0;
        sceneLoader.loaded = false;
        party.clear();
        MissionScene.flags = new byte[MissionScene.flags.length];
        stageFlags = new byte[stageFlags.length];
        gameState = 0;
        panEnabled = false;
        mission = new MissionScene(this);
        mission.loadTask("Task_0");
        journal = new Journal();
        inventory = new Inventory();
        MissionData.reset();
    }

    public void playSound(int id) {
        sound.play(id, false);
    }

    /** Empties the pools of the map being left. */
    public void refreshScene() {
        effects.clear();
        npcs.clear();
        stage.clear();
        objects.clear();
    }

    public void setScene(int step, int mode) {
        gameStep = step;
        gameMode = mode;
    }

    /** Skills may be used while no story script runs. */
    public boolean canAct() {
        return gameState == 0;
    }

    public boolean isMapLoaded() {
        return state == 1;
    }

    public void resetBattle() {
        battleFlag = 0;
    }

    public void centerOn(int col, int row, int size) {
        Camera.setPosition(col * size - screenWidth / 2, row * size - screenHeight / 2);
    }

    /** Shakes the view for a while; effectType says what caused it. */
    public void startEffect(int n) {
        effectTicks = 6 * n;
    }

    public void endText(int n) {
        textEnded = n;
    }

    /** A window: dark inside, light border. */
    public void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x202838);
        g.fillRect(x, y, w, h);
        g.setColor(0xC0C0C0);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Marks the chosen line: arrows either side of the text from x to x + w, level with y. */
    public void drawSelection(Graphics g, int x, int y, int w) {
        g.setColor(0xF0D040);
        g.fillTriangle(x - 9, y - 4, x - 9, y + 4, x - 4, y);
        g.fillTriangle(x + w + 9, y - 4, x + w + 9, y + 4, x + w + 4, y);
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
        if (state == 0) {
            main.paintScreen(g);
            return;
        }
        if (state == 3) {
            // A door has loaded its map already; a new game or a continue loads here.
            if (MainScreen.continuing) {
                MainScreen.continuing = false;
                byte[] saved = ArchiveStore.readRecord((byte) 1, serializer.getStateSize());
                if (saved == null || saved[0] == -1) {
                    // The save could not be read: the "no saved game" question, as with no save.
                    hasArchive = false;
                    main.screenState = 1;
                    state = 0;
                    return;
                }
                resetGame();
                sceneLoader.load(0, 0, 0);
                serializer.readState();
                int x = party.getX(0);
                int y = party.getY(0);
                refreshScene();
                sceneLoader.load(0, bytesA[0], 0);
                stageStep = bytesA[1];
                party.setPosition(0, x, y);
                Camera.setPosition(x - screenWidth / 2, y - screenHeight / 2);
            } else if (!sceneLoader.loaded || party.isFinished(0)) {
                // (no hero: the pad took him away; the map loads again and he comes back)
                refreshScene();
                sceneLoader.load(0, sceneId, spawnPoint);
            }
            state = 1;
        } else if (state == 2) {
            state = 1;
        }
        if (mission.script.isActive()) {
            mission.script.update();
        }
        Body[] pools = {party, effects, npcs, stage, objects};
        for (int p = 0; p < pools.length; p++) {
            for (int i = 0; i < pools[p].size(); i++) {
                if (!pools[p].isFinished(i) && (pools[p] != npcs || npcs.getType(i) != 400 || onTrigger(i))) {
                    pools[p].onUpdate(i);
                }
            }
        }
        if (!panEnabled) {
            // (script command 80 hands the camera to the script and back)
            party.updateCamera();
        }
        render(g, pools);
    }

    /** A trigger body (npcs type 400) acts once the hero, out of any script, walks into it; he stops there. */
    boolean onTrigger(int i) {
        boolean on = gameState == 0 && !party.isFinished(0) && Collision.overlaps(party.getX(0) + party.getLeftOffset(0),
                party.getY(0) + party.getTopOffset(0), party.getWidth(0), party.getHeight(0),
                npcs.getX(i) + npcs.getLeftOffset(i), npcs.getY(i) + npcs.getTopOffset(i), npcs.getWidth(i),
                npcs.getHeight(i));
        if (on) {
            mission.advanceUnitType();
        }
        return on;
    }

    /** The map, the pools in y order through the layer's cells, their overlays, HUD and story. */
    private void render(Graphics g, Body[] pools) {
        if (effectTicks > 0) {
            effectTicks--;
            g.translate(effectTicks % 2 * 4 - 2, 0);
        }
        Camera.paint(g);
        layer.clearCells();
        Body[] sorted = {npcs, stage, objects, party};
        byte[] kinds = {0, 1, 2, 5};
        int n = 0;
        int[] ys = new int[4 * party.size()];
        for (int p = 0; p < sorted.length; p++) {
            for (int i = 0; i < sorted[p].size(); i++) {
                if (!sorted[p].isFinished(i)) {
                    int k = n++;
                    for (; k > 0 && ys[k - 1] > sorted[p].getY(i); k--) {
                        ys[k] = ys[k - 1];
                        layer.setCell(0, k, layer.getTileType(0, k - 1), layer.getTileIndex(0, k - 1));
                    }
                    ys[k] = sorted[p].getY(i);
                    layer.setCell(0, k, kinds[p], (short) i);
                }
            }
        }
        layer.render(g);
        for (int p = 0; p < 2; p++) {
            for (int i = 0; i < pools[p].size(); i++) {
                if (!pools[p].isFinished(i)) {
                    pools[p].paint(g, i);
                }
            }
        }
        for (int p = 0; p < pools.length; p++) {
            for (int i = 0; i < pools[p].size(); i++) {
                if (!pools[p].isFinished(i)) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    pools[p].drawEffects(g, i);
                }
            }
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);
        hud.paint(g);
        mission.paintOverlay(g);
        mission.paintBanner(g);
        mission.paintMessage(g);
        mission.paintSubtitle(g);
        mission.paintScene(g);
        if (mission.choiceOpen) {
            mission.paintChoice(g);
        }
        mission.paintTitleText(g);
        mission.paintFade(g);
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, 0);
    }

    /** Digits, * # and the soft keys go on as they are, any other key as its game action. */
    private int handOn(int code) {
        return code >= 48 && code <= 57 || code == 42 || code == 35 || code == -6 || code == -7
                ? code : getGameAction(code);
    }

    protected synchronized void keyPressed(int code) {
        int key = handOn(code);
        if (state == 0) {
            main.handleKey(key);
        } else if (mission.choiceOpen) {
            mission.handleChoiceKey(key);
        } else if (mission.textActive) {
            mission.handleTitleKey(key);
        } else if (mission.subtitleActive) {
            mission.handleSubtitleKey(key);
        } else if (mission.sceneActive) {
            mission.handleKey(key);
        } else if (gameState == 0) {
            party.dispatchKey(key);
        }
    }

    protected synchronized void keyReleased(int code) {
        if (state != 0 && gameState == 0) {
            party.onKeyReleased(handOn(code));
        }
    }
}
