import javax.microedition.lcdui.Graphics;

/** The status layer over play: energy and life, the notice LevelScene raises, the hit flash. */
public class Hud {
    /** The answer to the notice; LevelScene reads it. */
    boolean ready;
    /** Set to show the notice ("not enough energy" or a refused exit). */
    boolean showNotice;
    boolean flash;
    int timer;
    GameCanvas game;

    Hud(GameCanvas game) {
        this.game = game;
    }

    public void reset() {
        flash = false;
    }

    void paint(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0xFFFFFF);
        g.setFont(GameCanvas.font);
        g.drawString("等级 " + LevelScene.heroLevel + "  生命 " + LevelScene.life + "  能量 " + LevelScene.energy, 2, 2, 0);
        if (showNotice && timer++ < 40) {
            g.drawString(game.lowEnergy ? "能量不足" : "!", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 40, 17);
        } else {
            showNotice = game.lowEnergy = false;
            timer = 0;
        }
        if (flash) {
            g.setColor(0xFF0000);
            g.drawRect(0, 0, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1);
            flash = false;
        }
    }
}
