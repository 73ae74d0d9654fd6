/*
 * Runs the front-end screens of a J2ME game as one state machine: paintScreen draws whatever
 * screenState selects on each frame, and handleKey moves between those states and changes the menu
 * and help selections. From the starting state 7, playLogo shows logo and splash images and then
 * switches to the sound prompt (8). Either answer there leads to the intro animation (9), which
 * hands over to the main menu (0) when it ends. The menu opens the new-game confirm (20),
 * continue, no-save prompt (1), more games (6), sound (2), help (3) and about (4) screens. Images,
 * fonts, textPanel, transitionCode and static flags are shared with GameCanvas and GameUtil.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Screen states used here are 0 menu, 1 no save, 2 sound, 3 help, 4 about, 6 more games, 7 logo, 8
 * sound prompt, 9 intro animation, 10 notice and 20 new-game confirm. Only states 7 and 9 change
 * screenState from inside painting; every other transition happens in handleKey.
 */
public class MainScreen {
    /** The game canvas. */
    GameCanvas game;

    /** The intro animation of state 9. */
    FrameAnimation introAnimation;

    /** Set when a saved game is continued from the main menu. */
    static boolean continuing = false;

    /** Current screen state. */
    int screenState = 7;

    /** Unused. */
    int frameCount = 0;

    /** Set when the "no saved game" prompt is shown. */
    boolean pendingNewGame = false;

    /** Index of selected main menu item. */
    int menuIndex = 0;

    /** Whether the intro splash has finished. */
    boolean introDone = false;

    /** When set, the main menu overlay is not drawn. */
    boolean dismissed = false;

    /** Unused. */
    boolean ready = false;

    /** Left/right selection on the sound screen. */
    byte selectedOption = 0;

    /** Animation tick counter. */
    int frameTick = 0;

    /** Info text buffer. */
    String infoText;

    /** Current sub-page index (0=menu list, 1-6=content pages). */
    int subPage = 0;

    /** Sub-menu item index (0-5). */
    int subIndex = 0;

    /** Unused. */
    byte maxChars = 30;

    /** Help text page 0: controls. */
    String helpPage0 = "方向键和数字键2、4、6、8#r控制角色移动,#r5号键为攻击,数字键#r1、3、7、9、*、0、#号键#r可以设置快捷技能和药品";

    /** Help text page 1: weapon skills. */
    String helpPage1 = "角色每把武器固定有#r3个攻击技能以及8个被动技能，#r每个技能能够升级到5级，#r角色攻击技能每个技能升级满后，#r才会开启下一个技能。#r当角色3个攻击技能都#r升级满5级后会开启隐藏技能。#r8个角色被动技能，可以任意升级。";

    /** Help text page 2: weapons. */
    String helpPage2 = "游戏中提供3把武器供角色选择，#r玩家可以在菜单中更换武器。#r每把武器可以升级，武器一共能够升级9级，#r每升一级提升武器攻击力";

    /** Help text page 3: gem synthesis. */
    String helpPage3 = "合成：#r游戏中怪物身上会掉落3种颜色的宝石碎片，#r用这些碎片能够合成3种颜色的宝石。#r每种颜色宝石分为初级，中级，高级。也可合成#r多彩宝石和钻石，每种#r合成出的宝石镶嵌后#r会相应的增加角色属性。";

    /** Help text page 4: gem socket. */
    String helpPage4 = "镶嵌：#r角色菜单中有一个镶嵌图谱，#r合成出的宝石可以镶嵌在图中，#r固定位置能够镶嵌固定的宝石，#r满足条件后会开启镶嵌下一个宝石。#r镶嵌后的宝石不能够删除，但是可以替换。";

    /** Help text page 5: auto recovery and equipment. */
    String helpPage5 = "自动回血：#r在角色信息栏中选择设置#r可以设置角色回血和回蓝的多少，#r设置完后，角色在游戏中自动恢复。#r装备更换：#r角色背包物品菜单中能够装备防具，#r装备后的防具不能够拿下来，但是能替换。";

    /** Sound toggle prompt message. */
    String soundPrompt = "是否开启音乐？";

    /** Logo display timer. */
    byte logoTimer = 0;

    /** Logo animation index. */
    byte logoIndex = 0;

    /**
     * Loads the 15 intro images under the "/flash/m" prefix and the frame data from fz.dat, then
     * rewinds to the first frame. Any exception is only printed, so the object is still built and
     * state 9 draws whatever the animation holds.
     */
    public MainScreen(GameCanvas game) {
        this.game = game;
        this.introAnimation = new FrameAnimation();

        try {
            this.introAnimation.loadImages("/flash/m", 15);
            this.introAnimation.load("/flash/fz.dat");
            this.introAnimation.resetFrame();
            if (this.introAnimation.images == null) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws help state 3. On subPage 0 it shows the six-item topic list with a cursor. Pages 1 to
     * 6 paint the text that handleKey put into game.textPanel when the topic was chosen, so
     * textPanel must be filled before subPage leaves 0.
     */
    public void paintHelp(Graphics graphics) {
        switch (this.subPage) {
            case 0:
                // The full-screen clip is restored first because the corner drawing from an
                // earlier frame or case can leave a narrow clip in place.
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.drawImage(this.game.backgroundImage, 0, 0, 0);

                int i;
                // Each row advances by the item image height plus 8 pixels. With a 20 pixel item
                // image the pitch is 28, so row 2 has its box at y 73 and its text at y 83. The
                // text is centred using the font's width for menuItems[i].
                for (i = 0; i < 6; ++i) {
                    graphics.drawImage(this.game.itemImage, GameCanvas.screenWidth / 2 - this.game.itemImage.getWidth() / 2, 17 + i * (this.game.itemImage.getHeight() + 8), 0);
                    graphics.drawString(this.game.menuItems[i], GameCanvas.screenWidth / 2 - this.game.font.stringWidth(this.game.menuItems[i]) / 2, 
                    		27 + i * (this.game.itemImage.getHeight() + 8), 0);
                }

                // cornerImage holds two soft-key labels side by side. Clipping to its left half at
                // the bottom-left shows only the left label. The next clip shows only the right
                // half, because the image is drawn at screenWidth minus its whole width while the
                // clip starts at its midpoint.
                graphics.setClip(0, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), this.game.cornerImage.getWidth() / 2, this.game.cornerImage.getHeight());
                graphics.drawImage(this.game.cornerImage, 0, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), 0);
                graphics.setClip(GameCanvas.screenWidth - this.game.cornerImage.getWidth() / 2, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), this.game.cornerImage.getWidth() / 2, this.game.cornerImage.getHeight());
                graphics.drawImage(this.game.cornerImage, GameCanvas.screenWidth - this.game.cornerImage.getWidth() / 2 * 2, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), 0);
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // The cursor icon sits 3 pixels left of the item box, at 31 plus subIndex rows.
                // That puts it 4 pixels below the text baseline row of the same item.
                graphics.drawImage(this.game.icons[3], GameCanvas.screenWidth / 2 - this.game.itemImage.getWidth() / 2 - this.game.icons[3].getWidth() - 3, 31 + this.subIndex * (this.game.itemImage.getHeight() + 8), 0);
				break;
            case 1:
                // Content pages 1 to 6 share this code. They clear to black, paint the already-set
                // textPanel at 10,10, and show only the right soft-key label, because the only
                // exit from a page is the right soft key.
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.game.textPanel.paint(graphics, 10, 10);
                graphics.setClip(GameCanvas.screenWidth - this.game.cornerImage.getWidth() / 2, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), this.game.cornerImage.getWidth() / 2, this.game.cornerImage.getHeight());
                graphics.drawImage(this.game.cornerImage, GameCanvas.screenWidth - this.game.cornerImage.getWidth() / 2 * 2, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), 0);
                break;
            case 2:
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.game.textPanel.paint(graphics, 10, 10);
                graphics.setClip(GameCanvas.screenWidth - this.game.cornerImage.getWidth() / 2, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), this.game.cornerImage.getWidth() / 2, this.game.cornerImage.getHeight());
                graphics.drawImage(this.game.cornerImage, GameCanvas.screenWidth - this.game.cornerImage.getWidth() / 2 * 2, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), 0);
                break;
            case 3:
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.game.textPanel.paint(graphics, 10, 10);
                graphics.setClip(GameCanvas.screenWidth - this.game.cornerImage.getWidth() / 2, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), this.game.cornerImage.getWidth() / 2, this.game.cornerImage.getHeight());
                graphics.drawImage(this.game.cornerImage, GameCanvas.screenWidth - this.game.cornerImage.getWidth() / 2 * 2, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), 0);
                break;
            case 4:
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.game.textPanel.paint(graphics, 10, 10);
                graphics.setClip(GameCanvas.screenWidth - this.game.cornerImage.getWidth() / 2, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), this.game.cornerImage.getWidth() / 2, this.game.cornerImage.getHeight());
                graphics.drawImage(this.game.cornerImage, GameCanvas.screenWidth - this.game.cornerImage.getWidth() / 2 * 2, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), 0);
                break;
            case 5:
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.game.textPanel.paint(graphics, 10, 10);
                graphics.setClip(GameCanvas.screenWidth - this.game.cornerImage.getWidth() / 2, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), this.game.cornerImage.getWidth() / 2, this.game.cornerImage.getHeight());
                graphics.drawImage(this.game.cornerImage, GameCanvas.screenWidth - this.game.cornerImage.getWidth() / 2 * 2, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), 0);
                break;
            case 6:
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.game.textPanel.paint(graphics, 10, 10);
                graphics.setClip(GameCanvas.screenWidth - this.game.cornerImage.getWidth() / 2, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), this.game.cornerImage.getWidth() / 2, this.game.cornerImage.getHeight());
                graphics.drawImage(this.game.cornerImage, GameCanvas.screenWidth - this.game.cornerImage.getWidth() / 2 * 2, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), 0);
				break;
		}
    }

    /**
     * Draws the music screen of state 2 over the black background that paintScreen has already
     * filled, with both corner labels.
     */
    public void paintSoundToggle(Graphics graphics) {
        graphics.setClip(0, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), this.game.cornerImage.getWidth() / 2, this.game.cornerImage.getHeight());
        graphics.drawImage(this.game.cornerImage, 0, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), 0);
        graphics.setClip(GameCanvas.screenWidth - this.game.cornerImage.getWidth() / 2, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), this.game.cornerImage.getWidth() / 2, this.game.cornerImage.getHeight());
        graphics.drawImage(this.game.cornerImage, GameCanvas.screenWidth - this.game.cornerImage.getWidth() / 2 * 2, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), 0);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The label ends at the screen centre and the on/off word starts 3 pixels right of it, so
        // the two read as one line. The word is taken from GameUtil.musicEnabled each frame, so a
        // toggle in handleKey shows on the next paint.
        graphics.drawString("音乐：", GameCanvas.screenWidth / 2 - this.game.font.stringWidth("音乐："), GameCanvas.screenHeight / 2 - 10, 0);
        if (GameUtil.musicEnabled) {
            graphics.drawString("开", GameCanvas.screenWidth / 2 + 3, GameCanvas.screenHeight / 2 - 10, 0);
        } else {
            graphics.drawString("关", GameCanvas.screenWidth / 2 + 3, GameCanvas.screenHeight / 2 - 10, 0);
        }

    }

    /**
     * Each frame starts from a black screen with a white pen, then draws the screen for
     * screenState. A state without a case, such as 5, shows as plain black.
     */
    public void paintScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(16777215);
        switch (this.screenState) {
            // Main menu. The background and introScreen are drawn every frame, and the menu
            // overlay is added only once the intro has finished and dismissed is clear.
            case 0:
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.drawImage(this.game.backgroundImage, 0, 0, 0);
                // Once render reports the intro finished, introDone stays set and the menu overlay
                // appears from this frame on.
                if (this.game.introScreen.render(graphics)) {
                    this.game.transitionCode = 55;
                    this.introDone = true;
                }

                // Leaving early here skips the overlay but not the background and intro drawn
                // above.
                if (this.dismissed || !this.introDone) {
                    return;
                }

                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // The menu shows one entry at a time: the bottom bar, a box 63 pixels above the
                // bottom edge, and the image for menuIndex 50 pixels above it. menuIndex must stay
                // below menuImages.length, which the wrap logic in handleKey keeps.
                graphics.drawImage(this.game.bottomImage, GameCanvas.screenWidth / 2 - this.game.bottomImage.getWidth() / 2, GameCanvas.screenHeight - this.game.bottomImage.getHeight(), 0);
                graphics.drawImage(this.game.itemImage, GameCanvas.screenWidth / 2 - this.game.itemImage.getWidth() / 2, GameCanvas.screenHeight - 63, 0);
                graphics.drawImage(this.game.menuImages[this.menuIndex], GameCanvas.screenWidth / 2 - this.game.menuImages[this.menuIndex].getWidth() / 2, GameCanvas.screenHeight - 50, 0);
                break;
            case 1:
                // No-save prompt. A band 100 pixels tall (2 times halfHeight) is centred
                // vertically and filled with a translucent blue at alpha 200 through
                // GameUtil.fillRectAlpha. The first line is drawn 70 pixels above centre, outside
                // that band.
                byte halfHeight = 50;
                int alpha = 200;
                graphics.setColor(24, 120, 210);
                GameUtil.fillRectAlpha(graphics, 0, GameCanvas.screenHeight / 2 - halfHeight, GameCanvas.screenWidth, halfHeight * 2, alpha);
                graphics.setColor(255, 255, 255);
                graphics.drawString("目前没有存档", GameCanvas.screenWidth / 2 - this.game.font.stringWidth("目前没有存档") / 2, GameCanvas.screenHeight / 2 - 70, 0);
                graphics.drawString("是否开启新游戏", GameCanvas.screenWidth / 2 - this.game.font.stringWidth("是否开启新游戏") / 2, GameCanvas.screenHeight / 2 - 7, 0);
                graphics.setClip(0, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), this.game.cornerImage.getWidth() / 2, this.game.cornerImage.getHeight());
                graphics.drawImage(this.game.cornerImage, 0, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), 0);
                graphics.setClip(GameCanvas.screenWidth - this.game.cornerImage.getWidth() / 2, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), this.game.cornerImage.getWidth() / 2, this.game.cornerImage.getHeight());
                graphics.drawImage(this.game.cornerImage, GameCanvas.screenWidth - this.game.cornerImage.getWidth() / 2 * 2, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), 0);
                break;
            case 2:
                // State 2 draws nothing of its own beyond the shared black fill.
                this.paintSoundToggle(graphics);
                break;
            case 3:
                this.paintHelp(graphics);
                break;
            case 4:
                // About screen. infoText is rebuilt and handed to textPanel on every frame. In
                // logoMode it includes the publisher, phone and mail entries from GameUtil.strings
                // at 2, 3 and 8; otherwise it holds only the title line.
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (GameCanvas.logoMode) {
                    this.infoText = new StringBuffer().append("游戏名称：#r纷争-幻之城#r代理发行：#r").append(GameUtil.strings[2]).append("#r内容提供：#r样例互动科技#r客服电话：").append(GameUtil.strings[3]).append("#r客服邮箱：").append(GameUtil.strings[8]).toString();
                } else {
                    this.infoText = "游戏名称：#r纷争-幻之城";
                }

                // The "page / count" line is only shown when the text spans more than one page. It
                // is drawn before setText, so it uses the pagination left from the previous frame.
                if (this.game.textPanel.getPageCount() > 1) {
                    graphics.drawString(new StringBuffer().append("").append(this.game.textPanel.getPage()).append(" / ").append(this.game.textPanel.getPageCount()).toString(), GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 25, 17);
                }

                // The text area is the screen minus a 10 pixel margin on each side, and 30 pixels
                // shorter than the screen so the page line at the bottom stays clear. Up and down
                // keys in state 4 scroll this panel.
                this.game.textPanel.setText(this.infoText, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 30, false, 0, 1048575);
                this.game.textPanel.paint(graphics, 10, 30);
                graphics.setClip(GameCanvas.screenWidth - this.game.cornerImage.getWidth() / 2, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), this.game.cornerImage.getWidth() / 2, this.game.cornerImage.getHeight());
                graphics.drawImage(this.game.cornerImage, GameCanvas.screenWidth - this.game.cornerImage.getWidth() / 2 * 2, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), 0);
                break;
            // More-games screen. Title and link are centred with anchor 17, and the link text is
            // the prefix plus GameUtil.strings[1].
            case 6:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(16777215);
                graphics.drawString("更多游戏", GameCanvas.screenWidth / 2, 5, 17);
                graphics.drawString(new StringBuffer().append("请访问：").append(GameUtil.strings[1]).toString(), GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 17);
                // Draws an 80 pixel underline centred under the title at y 30.
                graphics.drawLine(GameCanvas.screenWidth / 2 - 40, 30, GameCanvas.screenWidth / 2 + 40, 30);
                graphics.setClip(0, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), this.game.cornerImage.getWidth() / 2, this.game.cornerImage.getHeight());
                graphics.drawImage(this.game.cornerImage, 0, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), 0);
                graphics.setClip(GameCanvas.screenWidth - this.game.cornerImage.getWidth() / 2, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), this.game.cornerImage.getWidth() / 2, this.game.cornerImage.getHeight());
                graphics.drawImage(this.game.cornerImage, GameCanvas.screenWidth - this.game.cornerImage.getWidth() / 2 * 2, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), 0);
                break;
            case 7:
                // The return value of playLogo is not needed here, because playLogo switches
                // screenState itself.
                this.playLogo(graphics);
                break;
            case 8:
                // Sound prompt. Both soft-key labels are drawn, with centerImage centred on
                // screen. The prompt text was put into textPanel by playLogo or by the notice
                // screen before this state was entered.
                graphics.setClip(0, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), this.game.cornerImage.getWidth() / 2, this.game.cornerImage.getHeight());
                graphics.drawImage(this.game.cornerImage, 0, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), 0);
                graphics.setClip(GameCanvas.screenWidth - this.game.cornerImage.getWidth() / 2, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), this.game.cornerImage.getWidth() / 2, this.game.cornerImage.getHeight());
                graphics.drawImage(this.game.cornerImage, GameCanvas.screenWidth - this.game.cornerImage.getWidth() / 2 * 2, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), 0);
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.drawImage(this.game.centerImage, GameCanvas.screenWidth / 2 - this.game.centerImage.getWidth() / 2, GameCanvas.screenHeight / 2 - this.game.centerImage.getHeight() / 2, 0);
                // The x offset centres one line of the prompt by its font width, the same value
                // passed to setText when the prompt was set.
                this.game.textPanel.paint(graphics, GameCanvas.screenWidth / 2 - this.game.font.stringWidth(this.soundPrompt) / 2, 30);
                break;
            case 9:
                // While the animation is on frames 10 to 16, a white band 120 pixels tall,
                // starting 50 pixels above centre, is filled behind the frame.
                if (this.introAnimation.frame > 9 && this.introAnimation.frame < 17) {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, GameCanvas.screenHeight / 2 - 50, GameCanvas.screenWidth, 120);
                }

                this.introAnimation.draw(graphics, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2);
                // frameTick compares its old value, so advance runs on every third paint. Calls
                // with the old values 0 and 1 only count, and the call with the old value 2 resets
                // the tick and steps the animation.
                if (this.frameTick++ > 1) {
                    this.frameTick = 0;
                    // When advance reports the end, the screen flashes white and the menu takes
                    // over with transitionCode 10. The animation is released and the method returns
                    // at once, so nothing below touches the released frames.
                    if (this.introAnimation.advance()) {
                        graphics.setColor(255, 255, 255);
                        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        this.screenState = 0;
                        this.game.transitionCode = 10;
                        this.introAnimation.release();
                        return;
                    }
                }

                // Black bars mask the area above and below the animation. The top bar is 100
                // pixels tall before frame 17 and 80 pixels from then on. The bottom bar starts 60
                // pixels below centre.
                if (this.introAnimation.frame < 17) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, 100);
                    graphics.setColor(0);
                    graphics.fillRect(0, GameCanvas.screenHeight / 2 + 60, GameCanvas.screenWidth, GameCanvas.screenHeight - GameCanvas.screenHeight / 2 + 60);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, 80);
                    graphics.setColor(0);
                    graphics.fillRect(0, GameCanvas.screenHeight / 2 + 60, GameCanvas.screenWidth, GameCanvas.screenHeight - GameCanvas.screenHeight / 2 + 60);
                }

                // Frame 46 overlays image 5 at the top-left corner. Frames 47 to 49 overlay image
                // 6 and call playSound(1) on every paint while they last, which is three paints
                // per frame at the tick rate above.
                if (this.introAnimation.frame == 46) {
                    graphics.drawImage(this.introAnimation.images[5], 0, 0, 0);
                } else if (this.introAnimation.frame > 46 && this.introAnimation.frame < 50) {
                    this.game.playSound(1);
                    graphics.drawImage(this.introAnimation.images[6], 0, 0, 0);
                }
                break;
            case 10:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(16777215);
                // Notice screen. The heading is centred at half the screen width with anchor 17.
                graphics.drawString("版权声明", GameCanvas.screenWidth >> 1, 10, 17);
                String notice = "您正在使用的应用程序由样例互动科技开发，并拥有其全部知识产权和版权。此应用程序为演示版本，只提供于合作伙伴演示使用，任何未经本公司授权的传播和使用行为，本公司都将追究其相关的法律责任。";
                // The text is set only while textPanel reports idle, so paging and scrolling are
                // kept between frames. The height is rounded down to a multiple of 25: with a 320
                // pixel screen, (320 - 50) / 25 * 25 gives 250.
                if (this.game.textPanel.isIdle()) {
                    this.game.textPanel.setText(notice, GameCanvas.screenWidth - 20, (GameCanvas.screenHeight - 50) / 25 * 25, false, 0, 16777215);
                }

                this.game.textPanel.paint(graphics, 10, 30);
                // As on the about screen, the page counter appears only for text longer than one
                // page. The left soft key moves on to the sound prompt and the right soft key
                // exits.
                if (this.game.textPanel.getPageCount() > 1) {
                    graphics.drawString(new StringBuffer().append("").append(this.game.textPanel.getPage()).append(" / ").append(this.game.textPanel.getPageCount()).toString(), GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 25, 17);
                }

                graphics.setClip(0, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), this.game.cornerImage.getWidth() / 2, this.game.cornerImage.getHeight());
                graphics.drawImage(this.game.cornerImage, 0, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), 0);
                graphics.setClip(GameCanvas.screenWidth - this.game.cornerImage.getWidth() / 2, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), this.game.cornerImage.getWidth() / 2, this.game.cornerImage.getHeight());
                graphics.drawImage(this.game.cornerImage, GameCanvas.screenWidth - this.game.cornerImage.getWidth() / 2 * 2, GameCanvas.screenHeight - this.game.cornerImage.getHeight(), 0);
                break;
            // Confirms that a new game overwrites the save. In handleKey, KEY_5, SOFT_LEFT_KEY or
            // KEY_FIRE starts it, and SOFT_RIGHT_KEY returns to the menu.
            case 20:
                // Draws the two lines centred at y 0 and y 30. The yes and no words sit at the
                // bottom-left and bottom-right corners, matching the two soft keys.
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(255, 255, 255);
                graphics.drawString("开启新游戏", GameCanvas.screenWidth / 2 - this.game.font.stringWidth("开启新游戏") / 2, 0, 0);
                graphics.drawString("将覆盖存档", GameCanvas.screenWidth / 2 - this.game.font.stringWidth("将覆盖存档") / 2, 30, 0);
                graphics.drawString("是", 0, GameCanvas.screenHeight - 25, 0);
                graphics.drawString("否", GameCanvas.screenWidth - 25, GameCanvas.screenHeight - 25, 0);
		}

    }

    /**
     * Runs the logo step of state 7 once per frame. When it moves to the sound prompt, it sets the
     * prompt text, drops the image references it no longer needs, switches screenState to 8 and
     * returns true; otherwise it returns false.
     */
    public boolean playLogo(Graphics graphics) {
        if (GameCanvas.logoMode) {
            // In logoMode each image stays for a fixed count of frames. logoTimer compares its old
            // value, so a step ends on the call where that value is 46. The logo is shown for 46
            // frames and the splash for 47, and then logoIndex 2 reaches the default branch.
            if (this.logoTimer++ > 45) {
                this.logoTimer = 0;
                ++this.logoIndex;
                // These prints run right after the reset, so the count they show is always 0.
                System.out.println(new StringBuffer().append("Logo_Count==").append(this.logoTimer).toString());
                System.out.println(new StringBuffer().append("Logo_Num==").append(this.logoIndex).toString());
            }

            // logoIndex 0 fills the background with the game's bgRed, bgGreen and bgBlue and
            // centres the logo. logoIndex 1 centres the splash on black. Any higher index ends the
            // logo sequence.
            switch (this.logoIndex) {
                case 0:
                    graphics.setColor(this.game.bgRed, this.game.bgGreen, this.game.bgBlue);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    graphics.drawImage(this.game.logoImage, (GameCanvas.screenWidth - this.game.logoImage.getWidth()) / 2, (GameCanvas.screenHeight - this.game.logoImage.getHeight()) / 2, 0);
                    break;
                case 1:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    graphics.drawImage(this.game.splashImage, GameCanvas.screenWidth / 2 - this.game.splashImage.getWidth() / 2, GameCanvas.screenHeight / 2 - this.game.splashImage.getHeight() / 2, 0);
                    break;
                default:
                    // After the prompt text is set, the splash and logo images are set to null.
                    // Nothing drawn from state 8 onward uses them.
                    this.game.textPanel.setText(this.soundPrompt, GameCanvas.screenWidth / 2 - this.game.font.stringWidth(this.soundPrompt) / 2, 30, false, 0, 16777215);
                    this.game.splashImage = null;
                    this.game.logoImage = null;
                    this.screenState = 8;
                    return true;
            }
        } else if (this.logoTimer++ > 20) {
            this.logoTimer = 0;
            // logoIndex is still 0 on that call, so the sequence ends there. The increment below
            // is reached only if logoIndex was already nonzero.
            if (this.logoIndex == 0) {
                this.game.textPanel.setText(this.soundPrompt, GameCanvas.screenWidth / 2 - this.game.font.stringWidth(this.soundPrompt) / 2, 30, false, 0, 16777215);
                this.game.splashImage = null;
                this.screenState = 8;
                return true;
            }

            ++this.logoIndex;
        } else {
            // The splash is centred without clearing the screen first, over the black fill that
            // paintScreen already made.
            graphics.drawImage(this.game.splashImage, GameCanvas.screenWidth / 2 - this.game.splashImage.getWidth() / 2, GameCanvas.screenHeight / 2 - this.game.splashImage.getHeight() / 2, 0);
        }

        return false;
    }

    /**
     * Maps one key press to a state change or a selection change. Keys are checked in the order
     * up, down, left, right, confirm and right soft key. Each branch handles only the states it
     * names and returns, and any other key or state combination does nothing.
     */
    public void handleKey(int keyCode) {
        // In the main menu, every key is ignored until the intro has set introDone, so the menu
        // cannot be used while the intro still plays.
        if (this.screenState != 0 || this.introDone) {
            // The digit keys 2, 4, 6, 8 and 5 and the game actions UP, LEFT, RIGHT, DOWN and FIRE
            // both work.
            if (keyCode == GameUtil.KEY_2 || keyCode == GameUtil.KEY_UP) {
                // On the about screen, up scrolls textPanel only when canScrollUp allows it, so
                // the first page is the limit.
                if (this.screenState == 4) {
                    if (this.game.textPanel.canScrollUp()) {
                        this.game.textPanel.scrollUp();
                    }

                    return;
                }

                // In help, up moves the topic cursor and wraps from 0 to 5. This runs whether the
                // list or a content page is showing.
                if (this.screenState == 3) {
                    --this.subIndex;
                    if (this.subIndex < 0) {
                        this.subIndex = 5;
                    }

                    return;
                }

                // Up and left both step the menu back, wrapping from 0 to the last index of
                // menuImages. With seven images, index 0 goes to 6.
                if (this.screenState == 0) {
                    this.game.textPanel.clear();
                    --this.menuIndex;
                    if (this.menuIndex < 0) {
                        this.menuIndex = this.game.menuImages.length - 1;
                    }

                    return;
                }
            } else if (keyCode != GameUtil.KEY_8 && keyCode != GameUtil.KEY_DOWN) {
                // Left and up share the same menu step, so in state 0 both move back one entry.
                if (keyCode == GameUtil.KEY_4 || keyCode == GameUtil.KEY_LEFT) {
                    if (this.screenState == 0) {
                        this.game.textPanel.clear();
                        --this.menuIndex;
                        if (this.menuIndex < 0) {
                            this.menuIndex = this.game.menuImages.length - 1;
                        }

                        return;
                    }

                    // On the sound screen, left and right only switch selectedOption (0 or 1).
                    if (this.screenState == 2 && this.selectedOption == 1) {
                        this.selectedOption = 0;
                        return;
                    }
                } else if (keyCode == GameUtil.KEY_6 || keyCode == GameUtil.KEY_RIGHT) {
                    // Right steps the menu forward and wraps from the last image index back to 0.
                    if (this.screenState == 0) {
                        this.game.textPanel.clear();
                        ++this.menuIndex;
                        if (this.menuIndex > this.game.menuImages.length - 1) {
                            this.menuIndex = 0;
                        }

                        return;
                    }

                    if (this.screenState == 2 && this.selectedOption == 0) {
                        this.selectedOption = 1;
                        return;
                    }
                } else if (keyCode != GameUtil.KEY_5 && keyCode != GameUtil.SOFT_LEFT_KEY && keyCode != GameUtil.KEY_FIRE) {
                    // The right soft key works as back or cancel. It exits from the notice screen,
                    // declines music at the prompt while still starting the intro, and returns to
                    // the menu from states 1, 2, 4, 6 and 20.
                    if (keyCode == GameUtil.SOFT_RIGHT_KEY) {
                        if (this.screenState == 10) {
                            this.game.midlet.exit();
                        } else if (this.screenState == 8) {
                            // Unlike confirm, this path leaves GameUtil.musicEnabled and midiPath
                            // as they were before the intro starts.
                            this.screenState = 9;
                        } else if (this.screenState == 1) {
                            this.screenState = 0;
                        } else if (this.screenState == 2) {
                            this.screenState = 0;
                        } else if (this.screenState == 3) {
                            // On a help page, back returns to the topic list with the cursor reset
                            // to the first topic. From the list it clears textPanel and returns to
                            // the menu.
                            if (this.subPage != 0) {
                                this.subIndex = 0;
                                this.subPage = 0;
                            } else {
                                this.game.textPanel.clear();
                                this.screenState = 0;
                            }
                        } else if (this.screenState == 4) {
                            this.game.textPanel.clear();
                            this.screenState = 0;
                        } else if (this.screenState == 20) {
                            this.screenState = 0;
                        } else if (this.screenState == 6) {
                            this.screenState = 0;
                        }
                    }

                    return;
                } else {
                    // Confirm on the notice screen loads the sound prompt text into textPanel
                    // before switching to state 8, because state 8 only paints textPanel and never
                    // sets it.
                    if (this.screenState == 10) {
                        this.game.textPanel.setText(this.soundPrompt, GameCanvas.screenWidth / 2 - this.game.font.stringWidth(this.soundPrompt) / 2, 30, false, 0, 16777215);
                        this.screenState = 8;
                        return;
                    }

                    // Accepting the prompt turns music on and sets the MIDI file, then starts the
                    // intro animation.
                    if (this.screenState == 8) {
                        GameUtil.musicEnabled = true;
                        GameUtil.midiPath = "Fz_.mid";
                        this.screenState = 9;
                        return;
                    }

                    // Confirm on the help list clears textPanel and loads the chosen topic, 300
                    // pixels tall and 20 pixels narrower than the screen. The topic index picks
                    // helpPage0 to helpPage5 in order.
                    if (this.screenState == 3 && this.subPage == 0) {
                        this.game.textPanel.clear();
                        if (this.subIndex == 0) {
                            this.game.textPanel.setText(this.helpPage0, GameCanvas.screenWidth - 20, 300, false, 0, 1048575);
                        } else if (this.subIndex == 1) {
                            this.game.textPanel.setText(this.helpPage1, GameCanvas.screenWidth - 20, 300, false, 0, 1048575);
                        } else if (this.subIndex == 2) {
                            this.game.textPanel.setText(this.helpPage2, GameCanvas.screenWidth - 20, 300, false, 0, 1048575);
                        } else if (this.subIndex == 3) {
                            this.game.textPanel.setText(this.helpPage3, GameCanvas.screenWidth - 20, 300, false, 0, 1048575);
                        } else if (this.subIndex == 4) {
                            this.game.textPanel.setText(this.helpPage4, GameCanvas.screenWidth - 20, 300, false, 0, 1048575);
                        } else if (this.subIndex == 5) {
                            this.game.textPanel.setText(this.helpPage5, GameCanvas.screenWidth - 20, 300, false, 0, 1048575);
                        }

                        // Sub-pages are numbered 1 to 6 for entries 0 to 5, matching the cases in
                        // paintHelp.
                        this.subPage = this.subIndex + 1;
                        return;
                    }

                    if (this.screenState == 0) {
                        // With showMoreGames the menu has seven entries: new game, continue, more
                        // games, sound, help, about, and a final midlet.exit. Without it, "more
                        // games" is absent, every later entry shifts up by one, and there are six
                        // entries.
                        if (GameCanvas.showMoreGames) {
                            // Entry 0 always goes to the confirm screen, state 20, before a new
                            // game replaces the save.
                            if (this.menuIndex == 0) {
                                this.screenState = 20;
                                return;
                            }

                            // Continue only starts play when game.hasArchive is set. It raises the
                            // static continuing flag and moves GameCanvas to state 3. Without a
                            // save, it opens the no-save prompt, state 1.
                            if (this.menuIndex == 1) {
                                if (this.game.hasArchive) {
                                    continuing = true;
                                    GameCanvas.setState((byte) 3);
                                } else {
                                    this.screenState = 1;
                                    // pendingNewGame is set only in this branch; the branch
                                    // without showMoreGames leaves it unchanged.
                                    this.pendingNewGame = true;
                                }

                                return;
                            }

                            if (this.menuIndex == 2) {
                                this.screenState = 6;
                                return;
                            }

                            if (this.menuIndex == 3) {
                                this.screenState = 2;
                                return;
                            }

                            if (this.menuIndex == 4) {
                                this.screenState = 3;
                                return;
                            }

                            if (this.menuIndex == 5) {
                                this.screenState = 4;
                                return;
                            }

                            if (this.menuIndex == 6) {
                                this.game.midlet.exit();
                                return;
                            }
                        } else {
                            if (this.menuIndex == 0) {
                                this.screenState = 20;
                                return;
                            }

                            if (this.menuIndex == 1) {
                                if (this.game.hasArchive) {
                                    // This branch sets game.store.enabled to false before
                                    // continuing. The showMoreGames branch above does not.
                                    this.game.store.enabled = false;
                                    continuing = true;
                                    GameCanvas.setState((byte) 3);
                                } else {
                                    this.screenState = 1;
                                }

                                return;
                            }

                            if (this.menuIndex == 2) {
                                this.screenState = 2;
                                return;
                            }

                            if (this.menuIndex == 3) {
                                this.screenState = 3;
                                return;
                            }

                            if (this.menuIndex == 4) {
                                this.screenState = 4;
                                return;
                            }

                            if (this.menuIndex == 5) {
                                this.game.midlet.exit();
                                return;
                            }
                        }
                    } else if (this.screenState == 2) {
                        // Confirm toggles music. Turning it off only clears the flag. Turning it
                        // on also sets midiPath, the same as accepting the sound prompt.
                        if (GameUtil.musicEnabled) {
                            GameUtil.musicEnabled = false;
                            return;
                        }

                        // This test is reached only when music was off before the key, so each
                        // press flips the flag exactly once.
                        if (!GameUtil.musicEnabled) {
                            GameUtil.musicEnabled = true;
                            GameUtil.midiPath = "Fz_.mid";
                            return;
                        }
                    } else if (this.screenState == 1) {
                        // Accepting a new game from the no-save prompt resets the game, zeroes
                        // gameStep and gameMode, and moves GameCanvas to state 3. The confirm
                        // screen, state 20, does the same below.
                        this.game.resetGame();
                        this.game.gameStep = 0;
                        this.game.gameMode = 0;
                        GameCanvas.setState((byte) 3);
                        return;
                    } else {
                        // Opens the entry given by game.selectedItem, then calls menu.exit.
                        if (this.screenState == 6) {
                            this.game.midlet.openLink(this.game.selectedItem);
                            this.game.midlet.exit();
                            return;
                        }

                        // Confirming the overwrite starts a new game in the same way as the
                        // no-save prompt.
                        if (this.screenState == 20) {
                            this.game.resetGame();
                            this.game.gameStep = 0;
                            this.game.gameMode = 0;
                            GameCanvas.setState((byte) 3);
                            return;
                        }
                    }
                }
            } else {
                // On the about screen, down scrolls the text only while canScrollDown allows it.
                if (this.screenState == 4) {
                    if (this.game.textPanel.canScrollDown()) {
                        this.game.textPanel.scrollDown();
                    }

                    return;
                }

                // In help, down moves the topic cursor forward and wraps from 5 to 0.
                if (this.screenState == 3) {
                    ++this.subIndex;
                    if (this.subIndex > 5) {
                        this.subIndex = 0;
                    }

                    return;
                }

                if (this.screenState == 0) {
                    // Down steps the menu forward. It clears textPanel after the index changes,
                    // not before as the other menu steps do, and wraps past the last image back to
                    // 0.
                    ++this.menuIndex;
                    this.game.textPanel.clear();
                    if (this.menuIndex > this.game.menuImages.length - 1) {
                        this.menuIndex = 0;
                    }
                }
            }
        }
    }
}
