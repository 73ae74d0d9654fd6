/*
 * Handles the numbered commands of a TaskLayer mission script and draws the dialogs, fades and
 * effects those commands start. The TaskLayer built in the constructor calls back into runCommand,
 * which reads each command's arguments by position with getString, handleAction or getText and
 * passes them to one method per command code; each method reports its result as a boolean.
 * Commands that last several frames, such as text boxes, dialog scenes, fades and timed waits,
 * keep their progress in fields. The first call starts the action and returns false, paint and key
 * methods then set a done flag or advance a state, and a later call clears the state and returns
 * true. Most commands act on the shared GameCanvas through its party, stage, npcs, effects and
 * textPanel members, on the static Camera and on static GameCanvas fields. Several waits share one
 * counter field, so they must not be interleaved.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.story.data.MissionData;
import engine.story.script.CommandHandler;
import engine.story.script.TaskLayer;
import engine.core.Body;
import engine.core.Camera;

public class MissionScene implements CommandHandler {

	/**
	 * Script interpreter that holds the loaded task file; loadTask, runScriptFile, loadAndPlay and
	 * startTask load files into it, and playCue, playScript and the choice keys jump to labels
	 * inside it.
	 */
	TaskLayer script;

	GameCanvas game;
	
	/**
	 * Title-text handshake: textActive stays true from the first showTitleText call until the call
	 * that finishes it, and textDone is set once the scroll ends or key 0 is pressed, by
	 * paintTitleText or handleTitleKey.
	 */
	boolean textActive = false;
	
	int textTimer = 0;
	
	Random random;
	
	boolean textDone = false;
	int missionStep = 0;
	
	boolean subtitleActive = false;
	boolean unusedFlag = false;
	
	public String firstChoice;
	public String secondChoice;
	/**
	 * Static, so it is shared by all scene instances; moveCursor stores its who argument here on
	 * every call, including values other than 0 to 2.
	 */
	public static int selectedIndex = -1;
	
	/**
	 * Fifteen shared entries start at -1, and markFlag sets an entry to 1. Indexes must be 0 to
	 * 14.
	 */
	public static byte[] flags = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1 };
	
	boolean mapVisible = true;
	
	boolean inputLocked = false;
	
	byte doneState = 0;
	
	/**
	 * Set by showHint and read by paintHint, which draws nothing while it is false; hintText is
	 * filled in by paintHint itself.
	 */
	boolean hintShown = false;
	String hintText = "";
	
	/**
	 * Step counter of runPhaseStep: introShown turns true after step 22 and introEnd after step
	 * 55, and introEnd makes the next call reset all three.
	 */
	byte introStep = 0;
	boolean introShown = false;
	boolean introEnd = false;
	
	int scrollCount = 0;
	
	boolean showOverlay = false;
	
	int speedLevel = 0;
	
	boolean bannerShown = false;
	boolean bannerDone = false;
	
	boolean pendingA = false;
	boolean pendingB = false;
	
	int oneFlag = 0;
	
	boolean flagN = false;
	
	boolean flagS = true;
	
	byte unitStep = 0;
	boolean unitDone = false;
	
	boolean animStarted = false;
	boolean moveQueued = false;
	
	/**
	 * Icon number drawn inside the bubble by paintBubble; it is 0 after hideOverlayIcon or a
	 * finished message, and 100 makes paintMessage skip the bubble.
	 */
	int bubbleIcon = 0;
	/**
	 * Message handshake: showMessage sets messageShown, paintMessage counts messageTimer once per
	 * frame and sets messageDone, and the next showMessage call clears all three.
	 */
	boolean messageShown = false;
	boolean messageDone = false;
	byte messageTimer = 0;
	
	int defaultDelay = 30;
	
	String defaultText = "教皇在城镇的右边，快去吧！";
	
	/**
	 * Shared by tickShortWait, tickMoveQueue, tickWait, tickWaitMap, tickWaitOnly, tickWaitTwo,
	 * tickWaitThree and tickWaitFour. Each resets it to 0 only when it completes, so a wait left
	 * unfinished carries its count into the next one.
	 */
	int waitTimer = 0;
	
	boolean flagU = false;
	
	int autoTimer = 0;
	
	/**
	 * hitTimer and hitReady are shared by tickHitWait, tickHitReset, tickHitRestore and
	 * tickLongWait. tickLongWait leaves hitReady true and does not reset hitTimer, so whichever of
	 * the other three runs next completes on its first call.
	 */
	int hitTimer = 0;
	boolean hitReady = false;
	
	boolean flagL = false;
	
	int flagX = 0;
	
	byte missionFlag = 0;
	public boolean waveCleared, bombReady, talkEnabled; // used by StageSprite and StateSerializer
	public int missionCount;
	
	byte ayByte = 0;
	int iValue = 0;
	int tryValue = 0;
	
	/**
	 * moveCursor finishes only on a call that finds moveFlag true; that call clears moveFlag and
	 * effectSpawned for the next selection.
	 */
	boolean moveFlag = false;
	int effectSpawned = 0;
	
	int subFlag = 0;
	
	/**
	 * choiceOpen is set by showChoice and cleared when handleChoiceKey confirms; choiceIndex is
	 * the highlighted answer, 0 for the first and 1 for the second.
	 */
	boolean choiceOpen = false;
	byte choiceIndex = 0;
	
	/**
	 * Mission id stored by openMission and checked by recordTaskDone to pick a clearedFlags slot;
	 * it is -1 until a mission is opened.
	 */
	int missionId = -1;
	/**
	 * startTask loads the first task only while this is true.
	 */
	boolean firstRun = true;
	public boolean visibleFlag = false;
	public boolean readyFlag = false;
	int aeCount = 0;
	
	public static boolean pauseFlag = false;

	/**
	 * Shared by startWait, tickPause, tickMissionWait, tickMidWait, tickShortMid, tickTryWait and
	 * finishMissionWait; as with waitTimer, only a completing call resets it.
	 */
	int waitCounter = 0;
	
	boolean doneFlag = false;
	
	/**
	 * Two slots addressed by setFlagArray, so its index argument must be 0 or 1.
	 */
	int[] flagArray = new int[2];
	
	/**
	 * sceneActive spans a dialog scene from the first loadScene call until the call that ends it;
	 * sceneEnding is set by handleKey after the last text page and makes paintScene stop drawing.
	 */
	boolean sceneActive = false;
	boolean sceneEnding = false;
	
	/**
	 * Portrait and optional pose image of the current scene speaker, loaded in loadScene and set
	 * back to null when a scene starts or ends.
	 */
	Image portraitImage = null;
	Image poseImage = null;
	
	byte scenePose = 0;
	int sceneSpeaker = 0;
	
	boolean subtitleDone = false;
	
	boolean spriteReady = false;
	
	public int sceneIndex = -1;
	boolean sceneEffectShown = false;
	
	public int animFrame = 0;
	
	/**
	 * Leader position recorded when loadScene opens a scene.
	 */
	int savedX;
	int savedY;
	
	int uValue = 0;
	int kValue = 0;
	
	boolean eventFlag = false;
	
	int tickCount = 0;
	
	int qValue = 0;
	
	/**
	 * Fade state shared by showFade, releaseFade and paintFade: fadeLabel is the script label to
	 * jump to once the screen is covered, fadeState the phase from 0 to 3, fadeR, fadeG and fadeB
	 * the colour, and fadeLevel the alpha, stepped by 10 per painted frame.
	 */
	boolean fadeActive = false;
	String fadeLabel = "";
	byte fadeState = 0;
	short fadeR = 0;
	short fadeG = 0;
	short fadeB = 0;
	short fadeLevel = 0;
	
	/**
	 * Set by releaseFade and cleared when a fade starts; paintFade holds the solid colour in state
	 * 2 until it is true.
	 */
	boolean fadeReady = false;

	public MissionScene(GameCanvas game) {
		// The layer gets this object as its handler, so every script command comes back through
		// runCommand; the layer starts inactive.
		this.script = new TaskLayer(this, false, 10, 10, 10);

		this.game = game;
		this.random = new Random();

		this.script.setActive(false);
	}

	/**
	 * If the current mission ends, clear the resources.
	 */
	public void dispose() {
		// After this the game reference is null, so any later command or paint call on this scene
		// that reaches game throws a NullPointerException.
		this.script.release();
		this.game = null;
	}

	public int readPlaceholder(int value) {
		return 0;
	}
	
	/**
	 * Set the game state in this context.
	 */
	public boolean setGameState(int value) {
		// Writes the static GameCanvas.gameState, so every scene sees the change; it reports true
		// in every case.
		GameCanvas.gameState = value;
		return true;
	}

	/**
	 * Run the given command after reading it from the script file.
	 */
	public boolean runCommand(int command) {
		// Codes without a case, such as 2, 3, 4, 12 or 77, fall to the default and report true.
		// The cases for 108 and 111 discard their method's result, so they also report true.
		boolean success = true;

		switch (command) {
		case 0:
			success = showTitleText(script.getString(0));
			break;
		case 1:
			success = showSubtitle(script.getString(0));
			break;
		case 5:
			// Arguments are read by position and match loadScene's parameters: 0 is the speaker, 1
			// the pose, 2 the text, 3 the scene number and 4 the effect action.
			success = loadScene(script.handleAction(0), script.handleAction(1),
					script.getString(2), script.handleAction(3),
					script.handleAction(4));
			break;
		case 6:
			success = moveUnitPath(script.handleAction(0),
					script.handleAction(1), script.handleAction(2),
					script.handleAction(3), script.handleAction(4),
					script.handleAction(5), script.handleAction(6));
			break;
		case 7:
			success = setGameState(script.handleAction(0));
			System.out.println("@@@@@src.getPareAtIndex(0)==="+script.handleAction(0));
			break;
		case 8:
			success = setupBattle(script.handleAction(0), script.handleAction(1));
			break;
		case 9:
			success = centerCamera(script.handleAction(0),
					script.handleAction(1), script.handleAction(2));
			break;
		case 10:
			success = skipNextCommand();
			break;
		case 11:
			success = moveUnitAt(script.handleAction(0),
					script.handleAction(1), script.handleAction(2),
					script.handleAction(3), script.handleAction(4));
			break;
		case 13:
			success = playCue(script.getText(0));
			break;
		case 14:
			success = setFlagArray(script.handleAction(0),
					script.handleAction(1));
			break;
		case 16:
			success = issueCommand(script.handleAction(0),
					script.handleAction(1), script.handleAction(2));
			break;
		case 17:
			success = noopTrue3(script.handleAction(0));
			break;
		case 18:
			success = setNpcFrozen(script.handleAction(0));
			break;
		case 19:
			success = spawnHero(script.handleAction(0));
			break;
		case 20:
			success = setAutoMove(script.handleAction(0));
			break;
		case 21:
			success = startWait(script.handleAction(0),
					script.handleAction(1));
			break;
		case 23:
			success = setNpcFollowing(script.handleAction(0));
			break;
		case 24:
			success = setCursorLocked(script.handleAction(0));
			break;
		case 25:
			success = setCameraMode(script.handleAction(0));
			break;
		case 27:
			success = setupMap(script.handleAction(0));
			break;
		case 28:
			success = showFade(script.handleAction(0),
					script.handleAction(1), script.handleAction(2),
					script.getString(3));
			break;
		case 29:
			success = releaseFade();
			break;
		case 30:
			success = noopFlag(script.handleAction(0));
			break;
		case 31:
			success = startEffect(script.handleAction(0),
					script.handleAction(1));
			break;
		case 32:
			success = startTask();
			break;
		case 33:
			success = openMission(script.handleAction(0));
			break;
		case 34:
			success = selectMission(script.handleAction(0));
			break;
		case 35:
			System.out.println("任务结束");
			success = endMission(script.handleAction(0));
			break;
		case 37:
			success = showChoice(
					script.getString(0),
					script.getString(1));
			break;
		case 38:
			success = moveCursor(script.handleAction(0));
			break;
		case 39:
			success = resetToTitle();
			break;
		case 40:
			success = playScript(script.getText(0));
			break;
		case 41:
			success = tickPause();
			break;
		case 42:
			success = tickMissionWait();
			break;
		case 43:
			success = tickMidWait();
			break;
		case 44:
			success = tickShortMid();
			break;
		case 45:
			success = tickTryWait();
			break;
		case 46:
			success = finishMissionWait();
			break;
		case 48:
			success = loadAndPlay(script.getString(0),
					script.getString(1));
			break;
		case 49:
			success = setBattleMode(script.handleAction(0));
			break;
		case 50:
			success = placeParty(script.handleAction(0));
			break;
		case 51:
			success = setBattleFlag(script.handleAction(0));
			break;
		case 52:
			success = setTry(script.handleAction(0));
			break;
		case 53:
			success = setI(script.handleAction(0));
			break;
		case 54:
			success = setAyByte(script.handleAction(0));
			break;
		case 55:
			success = setFlagX(script.handleAction(0));
			break;
		case 56:
			success = setBattleValue(script.handleAction(0));
			break;
		case 57:
			success = runScriptFile(script.getString(0));
			break;
		case 58:
			success = setAiFlag(script.handleAction(0));
			break;
		case 60:
			success = markFlag(script.handleAction(0));
			break;
		case 61:
			success = setMapTint(script.handleAction(0));
			break;
		case 62:
			success = tickHitWait();
			break;
		case 63:
			success = tickHitReset();
			break;
		case 64:
			success = tickHitRestore();
			break;
		case 65:
			success = tickLongWait();
			break;
		case 66:
			success = setL();
			break;
		case 67:
			success = startNpcAnimation();
			break;
		case 68:
			success = tickAuTimer();
			break;
		case 69:
			success = spawnEffects(script.handleAction(0));
			break;
		case 70:
			success = tickShortWait();
			break;
		case 71:
			success = tickMoveQueue();
			break;
		case 72:
			success = tickWait();
			break;
		case 73:
			success = tickWaitMap();
			break;
		case 74:
			success = tickWaitOnly();
			break;
		case 75:
			success = tickWaitTwo();
			break;
		case 76:
			success = showMessage(script.getString(0),
					script.handleAction(1));
			break;
		case 78:
			success = tickWaitThree();
			break;
		case 79:
			success = tickWaitFour();
			break;
		case 80:
			success = setCameraPan(script.handleAction(0));
			break;
		case 81:
			success = queueMove();
			break;
		case 82:
			success = startAnimation();
			break;
		case 83:
			success = runScriptMove(script.handleAction(0));
			break;
		case 85:
			success = recordTaskDone();
			break;
		case 86:
			success = noopTrue();
			break;
		case 87:
			success = setFlagS();
			break;
		case 88:
			success = moveUnit(script.handleAction(0),
					script.handleAction(1), script.handleAction(2),
					script.handleAction(3));
			break;
		case 89:
			success = setUnitAction(script.handleAction(0),
					script.handleAction(1), script.handleAction(2),
					script.handleAction(3));
			break;
		case 91:
			success = triggerEvent();
			break;
		case 92:
			success = setFlagN();
			break;
		case 93:
			success = markPendingB();
			break;
		case 94:
			success = setOneFlag();
			break;
		case 95:
			success = markPendingA();
			break;
		case 96:
			success = showBanner();
			break;
		case 97:
			success = hideBanner();
			break;
		case 98:
			success = setCameraShown(script.handleAction(0));
			break;
		case 99:
			success = centerCameraOnTarget();
			break;
		case 100:
			success = showOverlayIcon(script.handleAction(0));
			break;
		case 101:
			success = hideOverlayIcon();
			break;
		case 102:
			success = runPhaseStep();
			break;
		case 103:
			success = resetToMap();
			break;
		case 104:
			success = unlockInput();
			break;
		case 106:
			success = advanceUnitType();
			break;
		case 107:
			success = clearTarget();
			break;
		case 108:
			setStateDone();
			break;
		case 109:
			success = enableMapView();
			break;
		case 110:
			success = isMapReady();
			break;
		case 111:
			resetGameState();
			break;
		default:
			break;
		}

		// return success state
		return success;
	}
	
	public boolean resetToMap() {
		// Reports true only once stageFlags[2] is 1; until then each call sets layerIndex 5,
		// menuIndex 0 and pendingState 6 again and reports false.
		if (GameCanvas.stageFlags[2] == 1) {
			return true;
		}
		game.layerIndex = 5;
		game.menuIndex = 0;
		GameCanvas.pendingState = 6;
		return false;
	}
	
	public boolean resetGameState() {
		// Clears the text panel and the battle fields, resets the battle, switches the canvas to
		// state 2 and puts gameState and pageIndex back to 0; command 111 reaches it.
		game.textPanel.clear();
		game.resumeFlag = false;
		game.battlePhase = 0;
		game.battleId = 0;
		game.battleMode = 0;
		game.resetBattle();
		GameCanvas.setState((byte) 2);
		game.delayCounter = 0;
		GameCanvas.gameState = 0;
		game.pageIndex = 0;
		return true;
	}
	
	public boolean isMapReady() {
		if (game.isMapLoaded()) {
			return true;
		}
		return false;
	}
	
	public boolean enableMapView() {
		game.mapViewEnabled = true;
		return true;
	}
	
	public boolean setStateDone() {
		doneState = 1;
		return true;
	}
	
	public boolean clearTarget() {
		// clear map cursor
		game.stage.cursorIndex = -1;
		return true;
	}
	
	/**
	 * Switches the leading party member to the matching action of the
	 * current phase.
	 */
	public boolean advanceUnitType() {
		// Each phase has three groups, and a leader in a group is switched to that group's
		// base action. Leader actions outside every group are left unchanged.
		if (game.phase == 0) {
			// Phase 0 example: a leader with code 57 is in the first group and gets action 6, code
			// 1 gets action 7, and code 8 gets action 8 after its facing is re-applied.
			if (game.party.getCode(0) == 9
					|| game.party.getCode(0) == 0
					|| game.party.getCode(0) == 6
					|| game.party.getCode(0) == 55
					|| game.party.getCode(0) == 56
					|| game.party.getCode(0) == 57
					|| game.party.getCode(0) == 58
					|| game.party.getCode(0) == 59
					|| game.party.getCode(0) == 60
					|| game.party.getCode(0) == 61
					|| game.party.getCode(0) == 62
					|| game.party.getCode(0) == 63) {
				game.party.setAction(0, 6, 0);
			} else if (game.party.getCode(0) == 10 || game.party.getCode(0) == 1
					|| game.party.getCode(0) == 7) {
				game.party.setAction(0, 7, 0);
			} else if (game.party.getCode(0) == 11 || game.party.getCode(0) == 2
					|| game.party.getCode(0) == 8) {
				game.party.setFlipped(0,
						game.party.isFlipped(0));
				game.party.setAction(0, 8, 0);
			}
		} else if (game.phase == 1) {
			// Phase 1 uses base actions 24, 25 and 26 and phase 2 uses 40, 41 and 42; in both
			// phases codes 0, 1 and 2 map to the first, second and third base.
			if (game.party.getCode(0) == 27 || game.party.getCode(0) == 24
					|| game.party.getCode(0) == 0) {
				game.party.setAction(0, 24, 0);
			} else if (game.party.getCode(0) == 28 || game.party.getCode(0) == 25
					|| game.party.getCode(0) == 1) {
				game.party.setAction(0, 25, 0);
			} else if (game.party.getCode(0) == 29 || game.party.getCode(0) == 26
					|| game.party.getCode(0) == 2) {
				game.party.setFlipped(0,
						game.party.isFlipped(0));
				game.party.setAction(0, 26, 0);
			}
		} else if (game.phase == 2) {
			if (game.party.getCode(0) == 43 || game.party.getCode(0) == 40
					|| game.party.getCode(0) == 0) {
				game.party.setAction(0, 40, 0);
			} else if (game.party.getCode(0) == 44 || game.party.getCode(0) == 41
					|| game.party.getCode(0) == 1) {
				game.party.setAction(0, 41, 0);
			} else if (game.party.getCode(0) == 45 || game.party.getCode(0) == 42
					|| game.party.getCode(0) == 2) {
				game.party.setFlipped(0,
						game.party.isFlipped(0));
				game.party.setAction(0, 42, 0);
			}
		}
		return true;
	}
	
	public boolean showHint() {
		// Reports false although it only sets the flag; paintHint then draws the hint on each
		// frame.
		hintShown = true;
		return false;
	}
	
	/**
	 * Displays the hint whenever set.
	 */
	public void paintHint(Graphics g) {
		if (this.hintShown == false) {
			return;
		}

		// The hint text is set only while the panel is idle, so a panel already showing text keeps
		// it; either way the panel is painted 50 pixels above the screen bottom.
		if (game.textPanel.isIdle()) {
			game.textPanel.clear();

			hintText = "成为使魔后的布兰雪会改变自己的命运吗？"
					+ "奈特罗德与苏美尔女神的契约能够打破吗？";

			game.textPanel.setText(hintText, GameCanvas.screenWidth - 20, 100,
					true, 0, 0xffffff);
		}

		game.textPanel.paint(g, 10, GameCanvas.screenHeight - 50);
	}
	
	public boolean unlockInput() {
		// Clears the party's pendingEnd flag; command 104 reaches it.
		game.party.pendingEnd = false;
		return true;
	}
	
	/**
	 * Spawns the cursor effects of the introduction step by step.
	 */
	public boolean runPhaseStep() {
		game.party.getX(0);
		game.party.getY(0);

		// The call after introEnd is set removes all effects, zeroes the effect step count, resets
		// the intro fields and is the only call that reports true.
		if (introEnd) {
			game.effects.clear();
			game.effects.stepCount = 0;
			introEnd = false;
			introStep = 0;
			introShown = false;
			return true;
		}

		// Effects spawn on steps 0, 6, 9, 12, 15, 17, 19 and 22, and other steps only count. Each
		// y argument subtracts the screen height, so it is negative on any screen taller than its
		// constant.
		switch (introStep) {
		case 0:
			game.effects.spawn(161,
					125 - GameCanvas.screenHeight, (short) 20,
					(byte) 0, (byte) 0, false, "", (byte) 10,
					(byte) 7,
					(byte) 1, (short) -1);
			break;
		case 6:
			game.effects.spawn(170,
					229 - GameCanvas.screenHeight, (short) 20,
					(byte) 0, (byte) 0, false, "", (byte) 10,
					(byte) 14,
					(byte) 1, (short) -1);
			break;
		case 9:
			game.effects.spawn(92,
					174 - GameCanvas.screenHeight, (short) 20,
					(byte) 0, (byte) 0, false, "", (byte) 5,
					(byte) 10,
					(byte) 1, (short) -1);
			break;
		case 12:
			game.effects.spawn(270,
					185 - GameCanvas.screenHeight, (short) 20,
					(byte) 0, (byte) 0, false, "", (byte) 16,
					(byte) 11,
					(byte) 1, (short) -1);
			break;
		case 15:
			game.effects.spawn(200,
					161 - GameCanvas.screenHeight, (short) 20,
					(byte) 0, (byte) 0, false, "", (byte) 12,
					(byte) 10,
					(byte) 1, (short) -1);
			break;
		case 17:
			game.effects.spawn(112,
					146 - GameCanvas.screenHeight, (short) 20,
					(byte) 0, (byte) 0, false, "", (byte) 7,
					(byte) 9,
					(byte) 1, (short) -1);
			break;
		case 19:
			game.effects.spawn(130,
					300 - GameCanvas.screenHeight, (short) 20,
					(byte) 0, (byte) 0, false, "", (byte) 8,
					(byte) 18,
					(byte) 1, (short) -1);
			break;
		case 22:
			game.effects.spawn(200,
					300 - GameCanvas.screenHeight, (short) 20,
					(byte) 0, (byte) 0, false, "", (byte) 12,
					(byte) 18,
					(byte) 1, (short) -1);
			break;
		default:
			break;
		}

		// Trace: introStep is 56 on the 57th call, which sets introEnd; the 58th call takes the
		// reset branch and reports true.
		if (introStep > 55) {
			introEnd = true;
		} else if (introStep > 22) {
			introShown = true;
		}

		introStep++;

		// Every call except the final one enables and unlocks the stage cursor.
		game.stage.cursorEnabled = true;
		game.stage.cursorLocked = false;
		return false;
	}
	
	public boolean showOverlayIcon(int icon) {
		bubbleIcon = icon;
		showOverlay = true;
		return true;
	}
	
	public boolean hideOverlayIcon() {
		showOverlay = false;
		bubbleIcon = 0;
		return true;
	}
	
	public void paintOverlay(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		if (showOverlay) {
			// The leader's world position minus the camera offset gives its screen position; the
			// bubble sits 7 pixels left of it and 55 above it.
			paintBubble(g, game.party.getX(0) - 7 - Camera.getOffsetX(),
					game.party.getY(0) - 55 - Camera.getOffsetY());
		}
	}

	public boolean centerCameraOnTarget() {
		// World pixels are divided by tileSize, dropping the remainder, to get tiles; with
		// tileSize 16 a leader at x 170 becomes tile 10.
		game.centerOn(game.stage.getX(game.stage.leaderIndex) / GameCanvas.tileSize,
				game.stage.getY(game.stage.leaderIndex) / GameCanvas.tileSize,
				GameCanvas.tileSize);
		return true;
	}
	
	public boolean setCameraShown(int param) {
		// Argument 0 shows the stage camera and any other value hides it.
		if (param == 0) {
			game.stage.cameraShown = true;
		} else {
			game.stage.cameraShown = false;
		}

		return true;
	}
	
	public boolean hideBanner() {
		bannerShown = false;
		return true;
	}
	
	public boolean showBanner() {
		bannerShown = true;
		return true;
	}
	
	public void paintBanner(Graphics g) {
		// Nothing is drawn while the banner is hidden or bannerDone is set.
		if (!bannerShown || bannerDone) {
			return;
		} else {
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			// The 80 by 30 frame is centred on the screen, and the label is centred with a 5 pixel
			// shift to the right.
			game.drawFrame(g, GameCanvas.screenWidth / 2 - 40, GameCanvas.screenHeight / 2 - 16, 80,
					30);

			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(255, 255, 255);
			g.drawString("进入战斗", GameCanvas.screenWidth / 2
					- GameCanvas.font.stringWidth("进入战斗") / 2
					+ 5, GameCanvas.screenHeight / 2 - 5, 0);
		}
	}
	
	public boolean markPendingA() {
		pendingA = true;
		return true;
	}
	
	public boolean markPendingB() {
		pendingB = true;
		return true;
	}
	
	public boolean setOneFlag() {
		oneFlag = 1;
		return true;
	}
	
	public boolean setFlagN() {
		flagN = true;
		return true;
	}
	
	public boolean triggerEvent() {
		// Marks pendingB as markPendingB does, then removes the stage body at exitIndex.
		pendingB = true;
		game.stage.remove(game.stage.exitIndex, true);
		return true;
	}
	
	public boolean setFlagS() {
		flagS = true;
		return true;
	}
	
	public boolean noopTrue() {
		return true;
	}
	
	public boolean recordTaskDone() {
		// Missions 2, 11, 17 and 34 set clearedFlags slots 0 to 3; any other mission sets none,
		// while the boss body is removed in every case.
		if (missionId == 2) {
			game.clearedFlags[0] = 1;
		} else if (missionId == 11) {
			game.clearedFlags[1] = 1;
		} else if (missionId == 17) {
			game.clearedFlags[2] = 1;
		} else if (missionId == 34) {
			game.clearedFlags[3] = 1;
		}

		game.stage.remove(game.stage.bossIndex, true);
		return true;
	}
	
	/**
	 * Plays the effect sequence around the leader, one step per call.
	 */
	public boolean runScriptMove(int param) {
		// Each call is one step. Param 0 and param 1 run the same spawn sequence of effect 211
		// around the leader's stage position; any other param spawns nothing, leaves unitStep
		// unchanged and reports false.
		game.effectType = 6;
		if (param == 0) {
			switch (unitStep) {
			// Spawns happen on steps 0, 3, 6, 7, 10, 12, 15, 17, 19, 20, 21, 23 and 26; steps in
			// between only advance the counter.
			case 0:
				game.effects.spawn(game.stage.getX(game.stage.leaderIndex),
						game.stage.getY(game.stage.leaderIndex) - 30, (short) 211,
						(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
						(byte) 0, (short) -1);
				game.startEffect(1);
				break;
			case 3:
				game.effects.spawn(game.stage.getX(game.stage.leaderIndex),
						game.stage.getY(game.stage.leaderIndex) - 30,
						(short) 211, (byte) 0, (byte) 0, false, "", (byte) 0,
						(byte) 0, (byte) 0, (short) -1);
				game.startEffect(1);
				break;
			case 6:
				game.effects.spawn(game.stage.getX(game.stage.leaderIndex) - 20,
						game.stage.getY(game.stage.leaderIndex), (short) 211,
						(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
						(byte) 0, (short) -1);
				game.startEffect(1);
				break;
			case 7:
				game.effects.spawn(game.stage.getX(game.stage.leaderIndex) - 30,
						game.stage.getY(game.stage.leaderIndex) - 10, (short) 211,
						(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
						(byte) 0, (short) -1);
				game.startEffect(1);
				break;
			case 10:
				game.effects.spawn(game.stage.getX(game.stage.leaderIndex) + 26,
						game.stage.getY(game.stage.leaderIndex) - 20, (short) 211,
						(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
						(byte) 0, (short) -1);
				game.startEffect(1);
				break;
			case 12:
				game.effects.spawn(game.stage.getX(game.stage.leaderIndex) + 3,
						game.stage.getY(game.stage.leaderIndex) - 10, (short) 211,
						(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
						(byte) 0, (short) -1);
				game.startEffect(1);
				break;
			case 15:
				game.effects.spawn(game.stage.getX(game.stage.leaderIndex) + 30,
						game.stage.getY(game.stage.leaderIndex) + 30, (short) 211,
						(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
						(byte) 0, (short) -1);
				game.startEffect(1);
				break;
			case 17:
				game.effects.spawn(game.stage.getX(game.stage.leaderIndex),
						game.stage.getY(game.stage.leaderIndex) - 30, (short) 211,
						(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
						(byte) 0, (short) -1);
				game.startEffect(1);
				break;
			case 19:
				game.effects.spawn(game.stage.getX(game.stage.leaderIndex) - 20,
						game.stage.getY(game.stage.leaderIndex), (short) 211,
						(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
						(byte) 0, (short) -1);
				game.startEffect(1);
				break;
			case 20:
				game.effects.spawn(game.stage.getX(game.stage.leaderIndex) - 30,
						game.stage.getY(game.stage.leaderIndex) - 10, (short) 211,
						(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
						(byte) 0, (short) -1);
				game.startEffect(1);
				break;
			case 21:
				game.effects.spawn(game.stage.getX(game.stage.leaderIndex) + 26,
						game.stage.getY(game.stage.leaderIndex) - 20, (short) 211,
						(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
						(byte) 0, (short) -1);
				game.startEffect(1);
				break;
			case 23:
				game.effects.spawn(game.stage.getX(game.stage.leaderIndex) + 3,
						game.stage.getY(game.stage.leaderIndex) - 10, (short) 211,
						(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
						(byte) 0, (short) -1);
				game.startEffect(1);
				break;
			case 26:
				game.effects.spawn(game.stage.getX(game.stage.leaderIndex) + 30,
						game.stage.getY(game.stage.leaderIndex) + 30, (short) 211,
						(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
						(byte) 0, (short) -1);
				game.startEffect(1);
				// Step 26 removes the leader from the stage and sets unitDone. The increment below
				// then makes unitStep 1, and the check after the switch sets it back to 0 and
				// reports true, on the 27th call.
				game.stage.remove(game.stage.leaderIndex, true);
				unitStep = 0;
				unitDone = true;
				break;
			default:
				break;
			}
			unitStep++;
		} else if (param == 1) {
			switch (unitStep) {
			case 0:
				game.effects.spawn(game.stage.getX(game.stage.leaderIndex),
						game.stage.getY(game.stage.leaderIndex) - 30, (short) 211,
						(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
						(byte) 0, (short) -1);
				game.startEffect(1);
				break;
			case 3:
				game.effects.spawn(game.stage.getX(game.stage.leaderIndex),
						game.stage.getY(game.stage.leaderIndex) - 30,
						(short) 211, (byte) 0, (byte) 0, false, "", (byte) 0,
						(byte) 0, (byte) 0, (short) -1);
				game.startEffect(1);
				break;
			case 6:
				game.effects.spawn(game.stage.getX(game.stage.leaderIndex) - 20,
						game.stage.getY(game.stage.leaderIndex), (short) 211,
						(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
						(byte) 0, (short) -1);
				game.startEffect(1);
				break;
			case 7:
				game.effects.spawn(game.stage.getX(game.stage.leaderIndex) - 30,
						game.stage.getY(game.stage.leaderIndex) - 10, (short) 211,
						(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
						(byte) 0, (short) -1);
				game.startEffect(1);
				break;
			case 10:
				game.effects.spawn(game.stage.getX(game.stage.leaderIndex) + 26,
						game.stage.getY(game.stage.leaderIndex) - 20, (short) 211,
						(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
						(byte) 0, (short) -1);
				game.startEffect(1);
				break;
			case 12:
				game.effects.spawn(game.stage.getX(game.stage.leaderIndex) + 3,
						game.stage.getY(game.stage.leaderIndex) - 10, (short) 211,
						(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
						(byte) 0, (short) -1);
				game.startEffect(1);
				break;
			case 15:
				game.effects.spawn(game.stage.getX(game.stage.leaderIndex) + 30,
						game.stage.getY(game.stage.leaderIndex) + 30, (short) 211,
						(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
						(byte) 0, (short) -1);
				game.startEffect(1);
				break;
			case 17:
				game.effects.spawn(game.stage.getX(game.stage.leaderIndex),
						game.stage.getY(game.stage.leaderIndex) - 30, (short) 211,
						(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
						(byte) 0, (short) -1);
				game.startEffect(1);
				break;
			case 19:
				game.effects.spawn(game.stage.getX(game.stage.leaderIndex) - 20,
						game.stage.getY(game.stage.leaderIndex), (short) 211,
						(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
						(byte) 0, (short) -1);
				game.startEffect(1);
				break;
			case 20:
				game.effects.spawn(game.stage.getX(game.stage.leaderIndex) - 30,
						game.stage.getY(game.stage.leaderIndex) - 10, (short) 211,
						(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
				game.startEffect(1);
				break;
			case 21:
				game.effects.spawn(game.stage.getX(game.stage.leaderIndex) + 26,
						game.stage.getY(game.stage.leaderIndex) - 20, (short) 211,
						(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
						(byte) 0, (short) -1);
				game.startEffect(1);
				break;
			case 23:
				game.effects.spawn(game.stage.getX(game.stage.leaderIndex) + 3,
						game.stage.getY(game.stage.leaderIndex) - 10, (short) 211,
						(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
						(byte) 0, (short) -1);
				game.startEffect(1);
				break;
			case 26:
				game.effects.spawn(game.stage.getX(game.stage.leaderIndex) + 30,
						game.stage.getY(game.stage.leaderIndex) + 30, (short) 211,
						(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
						(byte) 0, (short) -1);
				game.startEffect(1);
				game.stage.remove(game.stage.leaderIndex, true);
				unitStep = 0;
				unitDone = true;
				break;
			default:
				break;
			}
			unitStep++;
		}

		if (unitDone) {
			unitStep = 0;
			unitDone = false;
			return true;
		}
		return false;
	}
	
	public boolean startAnimation() {
		// The first call spawns effect 215 above the leader. Later calls wait for markerEnded,
		// consume it and finish the leader.
		if (animStarted == false) {
			game.party.spawn(game.party.getX(0),
					game.party.getY(0) - 10, (short) 215,
					(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
					(byte) 0, (short) 11);
			animStarted = true;
		} else if (game.party.markerEnded) {
			animStarted = false;
			// Once the marker has ended, the party member at index 0 is removed and markerEnded is
			// cleared, so the next start waits again.
			game.party.remove(0, true);
			game.party.markerEnded = false;
			return true;
		}
		return false;
	}
	
	public boolean queueMove() {
		// Reports true at once without waiting for the effect, which is spawned into the party 10
		// pixels above the npc at secondSavedKey.
		moveQueued = true;
		game.party.spawn(game.npcs.getX(game.npcs.secondSavedKey),
				game.npcs.getY(game.npcs.secondSavedKey) - 10, (short) 215,
				(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
				(byte) 0, (short) -1);
		return true;
	}
	
	public boolean setCameraPan(int param) {
		// Argument 0 enables camera panning and any other value disables it.
		if (param == 0) {
			game.panEnabled = true;
		} else {
			game.panEnabled = false;
		}

		return true;
	}
	
	public boolean showMessage(String msg, int icon) {
		// The first call shows the message in a panel 50 pixels high and sets the icon. Later
		// calls report false until paintMessage has set messageDone, then clear everything and
		// report true.
		if (!messageShown) {
			messageShown = true;
			messageDone = false;

			game.textPanel.clear();
			game.textPanel.setText(msg, GameCanvas.screenWidth - 20, 50,
					true, 0, 0xffffff);
			// bubbleIcon is the icon number that paintBubble passes to paintIcon.
			bubbleIcon = icon;
		} else if (messageDone) {
			bubbleIcon = 0;
			messageShown = false;
			messageTimer = 0;
			game.textPanel.clear();
			return true;
		}
		return false;
	}
	
	public void paintMessage(Graphics g) {
		if (!messageShown || messageDone) {
			return;
		}

		// The frame is 48 pixels high at the top of the screen, and the clip covers the top 64
		// rows for the text and frame.
		game.drawFrame(g, 0, 0, GameCanvas.screenWidth - 16, 48);

		g.setClip(0, 0, GameCanvas.screenWidth, 64);

		game.textPanel.paint(g, 10, 10);

		// 100 shows the message without the icon bubble
		if (bubbleIcon != 100) {
			paintBubble(g,
					game.party.getX(0) - 7 - Camera.getOffsetX(),
					game.party.getY(0) - 55 - Camera.getOffsetY());
		}

		// messageTimer is compared before the increment, so the first paint sees 0 and the 32nd
		// paint, seeing 31, sets messageDone.
		if (messageTimer++ > 30) {
			messageDone = true;
		}
	}

	public boolean tickShortWait() {
		// The value before the increment is compared, so from a zero counter this completes on the
		// 17th call, when it sees 16.
		if ((waitTimer++) > 15) {
			waitTimer = 0;
			return true;
		}
		return false;
	}
	
	public boolean tickMoveQueue() {
		// Completes on the 22nd call. A leader with code 9, 6, 55, 56 or 57 gets attackHeld; codes
		// 55 and 56 step the state to 56 and 57, code 57 stays, and codes 9 and 6 spawn effect 200
		// and take action 55.
		if (waitTimer++ > 20) {
			if (game.party.getCode(0) == 9
					|| game.party.getCode(0) == 6
					|| game.party.getCode(0) == 55
					|| game.party.getCode(0) == 56
					|| game.party.getCode(0) == 57) {
				game.party.attackHeld = true;

				if (game.party.getCode(0) == 55
						|| game.party.getCode(0) == 56
						|| game.party.getCode(0) == 57) {
					if (game.party.getCode(0) == 55) {
						game.party.setState(0,
								(byte) 56);
					} else if (game.party.getCode(0) == 56) {
						game.party.setState(0,
								(byte) 57);
					}
				} else {
					game.effects.spawn(game.party.getX(0),
							game.party.getY(0),
							(short) 200, (byte) 0, (byte) 0, false, "", (byte) 55,
							(byte) 0, (byte) 3, (short) -1);
					game.party.setAction(0, 55, 0);
				}
			}
			waitTimer = 0;
			return true;
		}
		return false;
	}
	
	public boolean tickWait() {
		// From a zero counter this completes on the 22nd call, like the other tickWait variants.
		if (waitTimer++ > 20) {
			waitTimer = 0;
			return true;
		}
		return false;
	}
	
	public boolean tickWaitMap() {
		if (waitTimer++ > 20) {
			waitTimer = 0;
			// After the wait the party gets pose 0; tickWaitTwo applies pose 2 and tickWaitFour
			// pose 1.
			game.party.applyPose(0);
			return true;
		}
		return false;
	}
	
	public boolean tickWaitOnly() {
		if (waitTimer++ > 20) {
			waitTimer = 0;
			return true;
		}
		return false;
	}
	
	public boolean tickWaitTwo() {
		if (waitTimer++ > 20) {
			waitTimer = 0;
			game.party.applyPose(2);
			return true;
		}
		return false;
	}
	
	public boolean tickWaitThree() {
		if (waitTimer++ > 20) {
			waitTimer = 0;
			return true;
		}
		return false;
	}
	
	public boolean tickWaitFour() {
		if (waitTimer++ > 20) {
			waitTimer = 0;
			game.party.applyPose(1);

			// Also clears pending stage movement, as setCursorLocked does for argument 0.
			game.stage.resetPending = true;
			game.stage.moveTimer = 0;
			game.stage.moveX = 0;
			game.stage.moveY = 0;
			return true;
		}
		return false;
	}
	
	public boolean spawnEffects(int param) {
		// Spawns effect 18 twice, 9 right of and 30 above the stage target and 12 right of and 28
		// above the leader; param goes into both as the last byte argument.
		game.effects.spawn(
				game.stage.getX(game.stage.targetIndex)
						+ 9, game.stage.getY(game.stage.targetIndex)
						- 30, (short) 18,
				(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) param,
				(short) -1);
		game.effects.spawn(
				game.party.getX(0) + 12,
				game.party.getY(0)
						- 28, (short) 18,
				(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) param,
				(short) -1);
		return true;
	}
	
	public boolean tickAuTimer() {
		// Completes on the 19th call, when it sees 18, then resets.
		if (autoTimer++ > 17) {
			autoTimer = 0;
			return true;
		}
		return false;
	}
	
	public boolean startNpcAnimation() {
		game.npcs.animating = true;
		return true;
	}
	
	public boolean tickHitWait() {
		// From a zero hitTimer this completes on the 19th call: effect 18 spawns 20 right of and
		// 50 above the leader, and the leader faces flipped with action 2.
		if ((hitTimer++) > 17) {
			hitReady = true;
		}

		if (hitReady) {
			game.effects.spawn(
					game.party.getX(0) + 20,
					game.party.getY(0) - 50, (short) 18,
					(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 1,
					(short) -1);
			game.party.setFlipped(0, true);
			game.party.setAction(0, 2, 0);

			hitTimer = 0;
			hitReady = false;
			return true;
		}
		return false;
	}
	
	public boolean tickHitReset() {
		if (hitTimer++ > 17) {
			hitReady = true;
		}

		if (hitReady) {
			// Turns the leader back to unflipped with action 2.
			game.party.setFlipped(0, false);
			game.party.setAction(0, 2, 0);

			hitReady = false;
			hitTimer = 0;
			return true;
		}
		return false;
	}
	
	public boolean tickHitRestore() {
		if (hitTimer++ > 17) {
			hitReady = true;
		}

		if (hitReady) {
			// Removes the marker effect and returns the leader to action 0, facing unflipped.
			game.effects.remove(game.effects.markerIndex, true);

			game.party.setFlipped(0, false);
			game.party.setAction(0, 0, 0);

			hitTimer = 0;
			hitReady = false;
			return true;
		}
		return false;
	}
	
	public boolean tickLongWait() {
		// From a zero hitTimer it reports true on the 15th call and, unlike the other three,
		// leaves hitTimer counting and hitReady set.
		if (hitTimer++ > 13) {
			hitReady = true;
			return true;
		}
		return false;
	}
	
	public boolean setL() {
		flagL = true;
		return true;
	}
	
	public boolean setMapTint(int param) {
		// Only argument 1 changes the tint; other values leave it as it was.
		if (param == 1) {
			game.tintEnabled = true;
		}
		return true;
	}
	
	public boolean skipNextCommand() {
		script.advance();
		return true;
	}
	
	public boolean setAiFlag(int param) {
		// Argument 0 shows the map and enables the cursor; other values hide it, disable the
		// cursor and set gameState 0.
		if (param == 0) {
			mapVisible = true;
			game.stage.cursorEnabled = true;
		} else {
			mapVisible = false;

			GameCanvas.gameState = 0;
			game.stage.cursorEnabled = false;
		}
		return true;
	}
	
	public boolean runScriptFile(String fileName) {
		try {
			script.loadScript(fileName);
		} catch (Exception e) {
		}
		return true;
	}
	
	public boolean markFlag(int param) {
		flags[param] = 1;
		return true;
	}
	
	public boolean setBattleValue(int param) {
		// Resets the stage idle timer and stores the argument cut to a byte; showTitleText reads a
		// nonzero battleFlag to set resumeFlag.
		game.stage.idleTimer = 0;
		game.battleFlag = (byte) param;
		return true;
	}
	
	public boolean setFlagX(int param) {
		// Sets 1 whatever the argument.
		flagX = 1;
		return true;
	}
	
	public boolean setAyByte(int param) {
		ayByte = (byte) param;
		return true;
	}
	
	public boolean setI(int param) {
		iValue = param;
		return true;
	}
	
	public boolean noopTrue2() {
		return true;
	}
	
	public boolean setTry(int param) {
		tryValue = param;
		return true;
	}
	
	public boolean setBattleFlag(int param) {
		// Argument 1 gives battleMode 1 and any other value gives 0, while battleParam keeps the
		// raw argument.
		if (param == 1) {
			game.battleMode = 1;
		} else {
			game.battleMode = 0;
		}

		game.stage.battleParam = param;
		return true;
	}
	
	public boolean placeParty(int param) {
		// Argument 0 places the leader 20 pixels below the stage spawn point and the partner 20
		// pixels right of the leader, both with action 0. Argument 1 places only the leader, and
		// other values change nothing.
		if (param == 0) {
			game.party.setAction(0, 0, 0);

			game.party.setPosition(0, game.stage.getX(game.stage.spawnIndex),
					game.stage.getY(game.stage.spawnIndex) + 20);

			game.party.setAction(game.party.partnerIndex, 0, 0);

			game.party.setPosition(game.party.partnerIndex,
					game.party.getX(0) + 20,
					game.party.getY(0));
		} else if (param == 1) {
			game.party.setAction(0, 0, 0);

			game.party.setPosition(0, game.stage.getX(game.stage.spawnIndex),
					game.stage.getY(game.stage.spawnIndex) + 20);
		}
		return true;
	}
	
	public boolean setBattleMode(int param) {
		game.battleMode = (byte) param;
		return true;
	}
	
	public boolean loadAndPlay(String fileName, String label) {
		try {
			// If loadScript throws, jumpTo is skipped and the command still reports true.
			script.loadScript(fileName);
			script.jumpTo(label);
		} catch (Exception e) {
		}
		return true;
	}
	
	public boolean playScript(String label) {
		// Unlike playCue, this does not catch an exception from jumpTo.
		script.jumpTo(label);
		return true;
	}
	
	public boolean moveCursor(int who) {
		// The argument is stored on every call. Who 0 spawns effect 215 over the partner and 1 and
		// 2 over the leader, and 2 first copies the canvas phase into savedPhase; other values
		// spawn nothing but still wait for moveFlag.
		selectedIndex = who;
		if (who == 0) {
			// effectSpawned makes the effect spawn only once per run. Who 0 marks the partner,
			// while 1 and 2 mark the leader.
			if (effectSpawned == 0) {
				effectSpawned = 1;
				game.party.spawn(
						game.party.getX(game.party.partnerIndex),
						game.party.getY(game.party.partnerIndex)
								- 10, (short) 215,
						(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
						(byte) 0, (short) -1);
			}
		} else if (who == 1) {
			if (effectSpawned == 0) {
				effectSpawned = 1;
				game.party.spawn(
						game.party.getX(0),
						game.party.getY(0)
								- 10, (short) 215,
						(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
						(byte) 0, (short) -1);
			}
		} else if (who == 2) {
			if (effectSpawned == 0) {
				game.party.savedPhase = (byte) game.phase;
				game.party.spawn(
						game.party.getX(0),
						game.party.getY(0)
								- 10, (short) 215,
						(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
						(byte) 0, (short) -1);
				effectSpawned = 1;
			}
		}

		if (moveFlag) {
			effectSpawned = 0;
			moveFlag = false;
			return true;
		}
		return false;
	}
	
	public boolean showChoice(String first, String second) {
		// Stores the two answers and opens the choice; choiceIndex keeps its last value, which
		// handleChoiceKey sets back to 0 on each confirm.
		firstChoice = first;
		secondChoice = second;
		choiceOpen = true;
		return true;
	}
	
	/**
	 * Moves the selection between the two answers and confirms it.
	 */
	public boolean handleChoiceKey(int key) {
		// Up (key 2 or the up key) selects the first answer and down (key 8 or the down key) the
		// second; the selection does not wrap.
		if (key == GameUtil.KEY_2 || key == GameUtil.KEY_UP) {
			if (choiceIndex == 1) {
				choiceIndex = 0;
			}
		} else if (key == GameUtil.KEY_8 || key == GameUtil.KEY_DOWN) {
			if (choiceIndex == 0) {
				choiceIndex = 1;
			}
		} else if (key == GameUtil.KEY_5 || key == GameUtil.KEY_FIRE) {
			// Confirming jumps the script to Task_C_0 for the first answer or Task_C_1 for the
			// second, sets battleMode 0 and closes the choice; every key reports true.
			if (choiceIndex == 0) {
				choiceIndex = 0;
				script.jumpTo("Task_C_0");
				game.battleMode = 0;
				choiceOpen = false;
			} else if (choiceIndex == 1) {
				choiceIndex = 0;
				script.jumpTo("Task_C_1");
				game.battleMode = 0;
				choiceOpen = false;
			}
		}
		return true;
	}
	
	public boolean paintChoice(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// The 104 by 70 frame starts 60 pixels left of and 30 above the centre. On a screen 320
		// high the first answer is drawn at y 149 with its underline at 157, and the second at 180
		// with its underline at 189.
		game.drawFrame(g, GameCanvas.screenWidth / 2 - 60, GameCanvas.screenHeight / 2 - 30, 104, 70);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(255, 255, 255);
		g.drawString(firstChoice, GameCanvas.screenWidth / 2
				- GameCanvas.font.stringWidth(firstChoice) / 2,
				GameCanvas.screenHeight / 2 - 20 + 9, 0);
		g.drawString(secondChoice, GameCanvas.screenWidth / 2
				- GameCanvas.font.stringWidth(secondChoice) / 2,
				GameCanvas.screenHeight / 2 - 20 + 40, 0);
		switch (choiceIndex) {
		case 0:
			game.drawSelection(g, GameCanvas.screenWidth / 2
					- GameCanvas.font.stringWidth(firstChoice) / 2,
					GameCanvas.screenHeight / 2 - 20 + 17,
					GameCanvas.font.stringWidth(firstChoice));
			break;
		case 1:
			game.drawSelection(g, GameCanvas.screenWidth / 2
					- GameCanvas.font.stringWidth(secondChoice) / 2,
					GameCanvas.screenHeight / 2 - 20 + 49,
					GameCanvas.font.stringWidth(secondChoice));
			break;
		default:
			break;
		}
		// Returns whether the choice is still open. Confirming a choice clears choiceOpen.
		return choiceOpen;
	}
	
	/**
	 * Loads the script of the given mission from the mission file.
	 */
	public boolean openMission(int id) {
		missionStep = 0;
		missionId = id;
		// Opens the entry for id in the mission file and acts only when it has a script; the
		// command reports true either way.
		int handle = MissionData.open("/mission.dat", id);
		if (MissionData.getScript(handle) != null) {
			try {
				// Ids 7, 19, 20, 23, 24, 29, 31, 33, 39 and 40 keep the map view on and add no
				// journal entry; any other id records a journal entry with 29 and turns the map
				// view off.
				if (id != 7 && id != 39 && id != 40 && id != 19 && id != 20
						&& id != 23 && id != 24 && id != 29 && id != 33
						&& id != 31) {
					game.journal.record(id, 29);
					game.mapViewEnabled = false;
				} else {
					game.mapViewEnabled = true;
				}
				game.missionStarted = false;
				loadTask(MissionData.getScript(handle));
			} catch (Exception e) {
			}
		}
		return true;
	}
	
	public boolean grantRewards() {
		// Adds each reward of slot 0 to the inventory.
		for (int i = 0; i < MissionData.getRewardCount(0); i++) {
			game.inventory.add(MissionData.getRewardId(0, i),
					MissionData.getRewardAmount(0, i));
		}
		return true;
	}
	
	public boolean selectMission(int id) {
		MissionData.select(id);
		int index = MissionData.indexOf(id);
		// Type 2 entries are activated and type 1 entries grant their rewards into the inventory;
		// other types are only selected.
		if (MissionData.getType(index) == 2) {
			MissionData.activate(index);
		} else if (MissionData.getType(index) == 1) {
			MissionData.grantRewards(game.inventory);
		}
		return true;
	}
	
	/**
	 * Returns 0 if the mission is in the list, 1 otherwise.
	 */
	public int findMission(int id) {
		for (int i = 0; i < MissionData.count(); i++) {
			if (MissionData.getId(i) == id) {
				return 0;
			}
		}
		return 1;
	}
	
	public boolean markMission(int id) {
		MissionData.setState(id, (byte) 1);
		return true;
	}
	
	public boolean endMission(int id) {
		// openMission sets missionStep to 0 and this sets it to 1.
		missionStep = 1;
		System.out.println("当前aID==" + id);
		int index = MissionData.indexOf(id);
		System.out.println("1111111111111");
		// An id that is not found, with an index below 0, skips the journal and the status update
		// but still resets the stage step counters.
		if (index >= 0 && (MissionData.getType(index) == 0 || MissionData.getType(index) == 3)) {
			game.journal.setComplete(true);
		}
		game.stage.stepCount = 0;
		game.stage.stepIndex = 0;
		if (index >= 0) {
			if (MissionData.getType(index) == 1) {
			}
			// Status 1 entries are completed and all others are finished.
			if (MissionData.getStatus(index) == 1) {
				MissionData.complete(index);
			} else {
				MissionData.finish(index);
			}
		}
		return true;
	}
	
	public boolean finishMission(int index) {
		MissionData.finish(index);
		return true;
	}
	
	public boolean startTask() {
		// Only while firstRun is true does this load the first task file, jump to its opening
		// label and set gameState 1; otherwise it reports false.
		if (firstRun) {
			try {
				loadTask("Task_001");
				playCue("plot_0x1");
			} catch (Exception e) {
			}
			GameCanvas.gameState = 1;
			return true;
		}
		return false;
	}
	
	public boolean startEffect(int value, int effectType) {
		// effectType is written before startEffect is called, the same order runScriptMove uses
		// with type 6.
		game.effectType = effectType;
		game.startEffect(value);
		return true;
	}
	
	public boolean noopFlag(int param) {
		return true;
	}
	
	/**
	 * Places the leader, the party and the companion for the given layout.
	 */
	public boolean setupMap(int layout) {
		// Layouts 0 to 5 each enable and unlock the stage cursor and place the leader and party at
		// fixed world pixels; every layout, including unknown values, ends by centring the camera
		// on the stage leader.
		if (layout == 0) {
			game.npcs.setAction(game.stage.leaderIndex, 0, 0);
			game.stage.cursorEnabled = true;
			game.stage.cursorLocked = false;
			game.npcs.setAction(game.stage.leaderIndex, 0, 0);
			game.stage.setPosition(game.stage.leaderIndex, 166, 123);
			game.npcs.setPosition(game.npcs.secondSavedKey, 175, 158);
			game.party.setPosition(0, 175, 200);
			game.party.setAction(0, 0, 0);
			// In layouts 0 and 3 the companion is first placed at 175,158 and then moved 40 pixels
			// above the party leader, so it ends at 175,160 because the leader was just put at
			// 175,200.
			game.npcs.setPosition(game.npcs.secondSavedKey, game.party.getX(0),
					game.party.getY(0) - 40);
			game.npcs.setAction(game.npcs.secondSavedKey, 0, 0);
		} else if (layout == 1) {
			game.stage.cursorEnabled = true;
			game.stage.cursorLocked = false;
			game.mapOverlay.reset();
			game.stage.setAction(game.stage.leaderIndex, 0, 0);
			game.stage.setPosition(game.stage.leaderIndex, 150, 129);
			game.party.setAction(0, 0, 0);
			game.party.setPosition(0, 175, 180);
			// Layout 1 spawns body 100 22 pixels right of the leader unless battleId is 7.
			if (game.battleId != 7) {
				game.party.spawn(game.party.getX(0) + 22, game.party.getY(0),
						(short) 100, (byte) 0, (byte) 0, false, "", (byte) 0,
						(byte) 0, (byte) 0, (short) -1);
			}
		} else if (layout == 2) {
			game.stage.cursorEnabled = true;
			game.stage.cursorLocked = false;
			game.mapOverlay.reset();
			game.stage.setAction(game.stage.leaderIndex, 0, 0);
			game.stage.setPosition(game.stage.leaderIndex, 193, 124);
			game.party.setAction(0, 0, 0);
			game.party.setPosition(0, 190, 163);
		} else if (layout == 3) {
			game.stage.cursorEnabled = true;
			game.stage.cursorLocked = false;
			game.npcs.setAction(game.stage.leaderIndex, 0, 0);
			game.stage.setPosition(game.stage.leaderIndex, 166, 123);
			game.npcs.setPosition(game.npcs.secondSavedKey, 175, 158);
			game.party.setPosition(0, 175, 200);
			game.party.setAction(0, 0, 0);
			game.npcs.setPosition(game.npcs.secondSavedKey, game.party.getX(0),
					game.party.getY(0) - 40);
			game.npcs.setAction(game.npcs.secondSavedKey, 0, 0);
		} else if (layout == 4) {
			game.stage.cursorEnabled = true;
			game.stage.cursorLocked = false;
			game.npcs.setAction(game.stage.leaderIndex, 0, 0);
			game.stage.setPosition(game.stage.leaderIndex, 166, 123);
			game.mapOverlay.reset();
			game.party.setPosition(0, 175, 200);
			game.party.setAction(0, 0, 0);
		} else if (layout == 5) {
			game.stage.cursorEnabled = true;
			game.stage.cursorLocked = false;
			game.npcs.setAction(game.stage.leaderIndex, 0, 0);
			game.stage.setPosition(game.stage.leaderIndex, 166, 123);
			game.party.setPosition(0, 175, 200);
			game.party.setAction(0, 0, 0);
		}
		centerCameraOnTarget();
		return true;
	}
	
	public boolean setCameraMode(int mode) {
		game.stage.cameraMode = mode;
		return true;
	}
	
	public boolean spawnHero(int param) {
		// Spawns body 208 into the npcs 16 pixels below the party leader, with param as the last
		// byte argument.
		game.npcs.spawn(game.party.getX(0), game.party.getY(0) + 16,
				(short) 208, (byte) 0, (byte) 0, false, "", (byte) 0,
				(byte) 0, (byte) param, (short) -1);
		return true;
	}
	
	public boolean setCursorLocked(int param) {
		// Argument 0 locks the cursor, sets gameState 0 and clears pending stage movement; other
		// values only unlock it.
		if (param == 0) {
			game.stage.cursorLocked = true;
			GameCanvas.gameState = 0;
			game.stage.resetPending = true;
			game.stage.moveTimer = 0;
			game.stage.moveX = 0;
			game.stage.moveY = 0;
		} else {
			game.stage.cursorLocked = false;
		}
		return true;
	}
	
	public boolean resetToTitle() {
		// Reports true at once; it sets gameState 1 and rewinds cutscene 7.
		GameCanvas.gameState = 1;
		game.cutsceneId = 7;
		game.cutsceneStep = 0;
		game.fadeComplete = false;
		game.cutsceneTimer = 0;
		return true;
	}
	
	public boolean startWait(int state, int param) {
		// gameState and the cutscene fields are set on every call; from a zero waitCounter this
		// completes on the 32nd call.
		GameCanvas.gameState = state;
		game.cutsceneId = 7;
		game.cutsceneStep = 0;
		if (waitCounter++ > 30) {
			waitCounter = 0;
			return true;
		}
		return false;
	}
	
	public boolean tickPause() {
		game.cutsceneId = 6;
		game.cutsceneStep = 1;
		// From a zero counter this completes on the 15th call, when it sees 14; the cutscene waits
		// below use the same limit, except finishMissionWait, which uses 30.
		if (waitCounter++ > 13) {
			waitCounter = 0;
			return true;
		}
		return false;
	}
	
	public boolean tickMissionWait() {
		game.cutscenePlaying = true;
		if (waitCounter++ > 13) {
			// doneFlag stays true until finishMissionWait completes.
			doneFlag = true;
			waitCounter = 0;
			return true;
		}
		return false;
	}
	
	public boolean tickMidWait() {
		game.cutsceneStage = 2;
		if (waitCounter++ > 13) {
			waitCounter = 0;
			return true;
		}
		return false;
	}
	
	public boolean tickShortMid() {
		game.cutsceneStage = 1;
		if (waitCounter++ > 13) {
			waitCounter = 0;
			return true;
		}
		return false;
	}
	
	public boolean tickTryWait() {
		game.cutsceneStage = 0;
		game.phase = 0;
		if (waitCounter++ > 13) {
			waitCounter = 0;
			return true;
		}
		return false;
	}
	
	public boolean finishMissionWait() {
		// fadeComplete and phase are set on every call; after 32 calls the cutscene stops, the map
		// resumes and the dialog closes.
		game.fadeComplete = true;
		game.phase = 0;
		if (waitCounter++ > 30) {
			waitCounter = 0;
			doneFlag = false;
			game.cutscenePlaying = false;
			game.resumeMap = true;
			game.dialogOpen = false;
			return true;
		}
		return false;
	}
	
	public boolean playCue(String label) {
		try {
			script.jumpTo(label);
		} catch (Exception e) {
		}
		return true;
	}
	
	public boolean loadTask(String fileName) {
		try {
			script.loadScript(fileName);
		} catch (Exception e) {
		}
		return true;
	}
	
	/**
	 * Mode 0 sets the flag, 1 tests whether it is clear, 2 clears it.
	 */
	public boolean setFlagArray(int mode, int index) {
		// Example: setFlagArray(0, 1) sets slot 1, then setFlagArray(1, 1) reports false until
		// setFlagArray(2, 1) clears it. Modes other than 0 to 2 report true and change nothing.
		if (mode == 0) {
			flagArray[index] = 1;
		} else {
			if (mode == 1) {
				if (flagArray[index] == 0) {
					return true;
				}
				return false;
			}
			if (mode == 2) {
				flagArray[index] = 0;
			}
		}
		return true;
	}
	
	public boolean showTitleText(String text) {
		// textDone is set either by paintTitleText when the scroll finishes or by key 0. The
		// call after that clears the text and returns true.
		if (!textActive) {
			textActive = true;
			textDone = false;
			textTimer = 0;
			game.textPanel.clear();
			// The panel is as tall as the screen minus 30 and passes false, while the other text
			// boxes here pass true and a height of 50.
			game.textPanel.setText(text, GameCanvas.screenWidth - 20,
					GameCanvas.screenHeight - 30, false,
					GameCanvas.screenHeight - 30, 0xffffff);
		} else if (textDone) {
			// A nonzero battleFlag makes the end of the text set resumeFlag.
			if (game.battleFlag != 0) {
				game.resumeFlag = true;
			}
			textActive = false;
			textDone = false;
			textTimer = 0;
			game.textPanel.clear();
			return true;
		}
		return false;
	}
	
	public void paintTitleText(Graphics g) {
		if (!textActive || textDone) {
			return;
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// Fills the whole screen black before painting the scrolling text.
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// The -2 argument is passed to the text panel's scrolling paint on every frame.
		game.textPanel.paintScrolling(g, 10, 10, -2, 0, false);
		// endText(5) is called once, on the first frame the panel reports finished, and textDone
		// then stops further painting.
		if (game.textPanel.isFinished() && !textDone) {
			game.endText(5);
			textDone = true;
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(255, 255, 255);
		// Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the skip prompt is centred with its top
		// 25 pixels above the bottom.
		g.drawString("按0键跳过", GameCanvas.screenWidth / 2,
				GameCanvas.screenHeight - 25, 17);
	}
	
	public boolean handleTitleKey(int key) {
		// While title text is active, every key is reported as handled, including keys that do
		// nothing.
		if (!textActive) {
			return false;
		}
		if (key == GameUtil.KEY_2 || key == GameUtil.KEY_UP) {
			game.textPanel.scrollUp();
		} else if (key == GameUtil.KEY_8 || key == GameUtil.KEY_DOWN) {
			game.textPanel.scrollDown();
		} // key 0 skips the text
		else if (key == GameUtil.KEY_0 && !textDone) {
			game.textPanel.clear();
			game.endText(5);
			textDone = true;
		}
		return true;
	}
	
	public boolean showSubtitle(String text) {
		// Same handshake as showTitleText, but only handleSubtitleKey sets subtitleDone, when key
		// 0 reaches the last page.
		if (!subtitleActive) {
			subtitleActive = true;
			subtitleDone = false;
			game.textPanel.clear();
			game.textPanel.setText(text, GameCanvas.screenWidth - 20, 50,
					true, 0, 0xffffff);
		} else if (subtitleDone) {
			subtitleActive = false;
			game.textPanel.clear();
			return true;
		}
		return false;
	}
	
	public boolean noopFalse() {
		return false;
	}
	
	public boolean setNpcFrozen(int param) {
		// Argument 0 freezes the npcs and any other value unfreezes them.
		if (param == 0) {
			game.npcs.npcsFrozen = true;
			return true;
		}
		game.npcs.npcsFrozen = false;
		return true;
	}
	
	public boolean setNpcFollowing(int param) {
		// Argument 0 sets padsFrozen and any other value clears it.
		if (param == 0) {
			game.npcs.padsFrozen = true;
			return true;
		}
		game.npcs.padsFrozen = false;
		return true;
	}
	
	public boolean setAutoMove(int param) {
		// Argument 0 turns stage auto movement off and any other value turns it on.
		if (param == 0) {
			game.stage.autoMove = false;
		} else {
			game.stage.autoMove = true;
		}
		return true;
	}

	public void paintSubtitle(Graphics g) {
		if (!subtitleActive || subtitleDone) {
			return;
		}

		// Top frame 48 pixels high; the bubble sits at the right edge, half the icon sheet's width
		// in from the side and 42 rows down.
		game.drawFrame(g, 0, 0, GameCanvas.screenWidth - 16, 48);

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		game.textPanel.paint(g, 10, 10);
		paintBubble(g, GameCanvas.screenWidth - game.iconSheet.getWidth() / 2, 42);
	}
	
	/**
	 * Loads the portraits for the dialog scene and shows its text.
	 */
	public boolean loadScene(int speaker, int poseId, String text, int sceneNo,
			int effectAction) {
		if (!sceneActive) {
			// Only the first call of a scene loads images and text; later calls report false until
			// handleKey sets sceneEnding.
			savedX = game.party.getX(0);
			savedY = game.party.getY(0);
			sceneActive = true;
			sceneEnding = false;
			if (portraitImage != null) {
				portraitImage = null;
			}
			if (poseImage != null) {
				poseImage = null;
			}

			// Speakers 0 and 2 use poseId to pick an optional second image. Speakers 1, 4, 5, 9 and
			// 11 load a single image, and other speakers load none.
			switch (speaker) {
			case 0: // Hero

				switch (poseId) {
				case 0:
					portraitImage = GameUtil.loadImage("Hero0.dat");
					break;
				case 1:
					portraitImage = GameUtil.loadImage("Hero0.dat");
					poseImage = GameUtil.loadImage("Hero1.dat");
					break;
				case 2:
					portraitImage = GameUtil.loadImage("Hero0.dat");
					poseImage = GameUtil.loadImage("Hero2.dat");
					break;
				case 3:
					portraitImage = GameUtil.loadImage("Hero0.dat");
					poseImage = GameUtil.loadImage("Hero3.dat");
					break;
				case 4:
					portraitImage = GameUtil.loadImage("Hero0.dat");
					poseImage = GameUtil.loadImage("Hero4.dat");
					break;
				default:
					break;
				}
				break;
			case 1:
				portraitImage = GameUtil.loadImage("Nvs.dat");
				break;
			case 2: // Girl
				switch (poseId) {
				case 0:
					portraitImage = GameUtil.loadImage("Girl0.dat");
					break;
				case 1:
					portraitImage = GameUtil.loadImage("Girl0.dat");
					poseImage = GameUtil.loadImage("Girl1.dat");
					break;
				case 2:
					portraitImage = GameUtil.loadImage("Girl0.dat");
					poseImage = GameUtil.loadImage("Girl2.dat");
					break;
				case 3:
					portraitImage = GameUtil.loadImage("Girl0.dat");
					poseImage = GameUtil.loadImage("Girl3.dat");
					break;
				case 4:
					portraitImage = GameUtil.loadImage("Girl0.dat");
					poseImage = GameUtil.loadImage("Girl4.dat");
					break;
				default:
					break;
				}
				break;
			case 4:
				portraitImage = GameUtil.loadImage("Boss4.dat");
				break;
			case 5:
				portraitImage = GameUtil.loadImage("Boss3.dat");
				break;
			case 9:
				portraitImage = GameUtil.loadImage("Boss1.dat");
				break;
			case 11:
				portraitImage = GameUtil.loadImage("Boss2.dat");
				break;
			default:
				break;
			}

			// Speaker and pose are kept for paintScene, which draws portraits only for speakers 0,
			// 1, 2 and 4; other speakers show just the frame, bubble and text.
			sceneIndex = sceneNo;
			sceneSpeaker = speaker;
			scenePose = (byte) poseId;

			game.textPanel.clear();
			game.textPanel.setText(text, GameCanvas.screenWidth - 20, 50,
					true, 0, 0xffffff);

			if (speaker == 0) {
				// sceneEffectShown keeps the effect from spawning again until the scene ends. Only
				// effectAction values above 0 spawn it.
				if (effectAction > 0 && !sceneEffectShown) {
					sceneEffectShown = true;
					game.effects.spawn(
							game.party.getX(0) + 12,
							game.party.getY(0)
									- 28, (short) 18,
							(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
							(byte) effectAction, (short) -1);
				}
			} else if (speaker == 2) {
				if (effectAction > 0 && !sceneEffectShown) {
					sceneEffectShown = true;
					game.effects.spawn(
							game.party.getX(game.party.partnerIndex)
									+ 12,
							game.party.getY(game.party.partnerIndex)
									- 28, (short) 18,
							(byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
							(byte) effectAction, (short) -1);
				}
			}
		} else if (sceneEnding) {
			// The ending call must get the same effectAction as the opening call, because only a
			// positive effectAction stops the effect and clears sceneEffectShown.
			if (effectAction > 0) {
				sceneEffectShown = false;
				game.effects.remove(game.effects.markerIndex,
						true);
			}

			game.textPanel.clear();

			sceneEnding = false;
			sceneActive = false;
			if (portraitImage != null) {
				portraitImage = null;
			}
			if (poseImage != null) {
				poseImage = null;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Draws the two-frame bubble with the current message icon.
	 */
	public void paintBubble(Graphics g, int x, int y) {
		// animFrame cycles 0 to 7 on every call. Frames 0 to 4 show the left half of the two-frame
		// icon sheet, and frames 5 to 7 show the right half, drawn by shifting the sheet left by
		// half its width. paintBubbleRight shares the same counter.
		switch (animFrame) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			g.setClip(x, y, game.iconSheet.getWidth() / 2, game.iconSheet.getHeight());
			g.drawImage(game.iconSheet, x, y, 0);
			paintIcon(g, bubbleIcon, x + 5, y + 4);
			break;
		case 5:
		case 6:
		case 7:
			g.setClip(x, y, game.iconSheet.getWidth() / 2, game.iconSheet.getHeight());
			g.drawImage(game.iconSheet, x - game.iconSheet.getWidth() / 2, y, 0);
			paintIcon(g, bubbleIcon, x + 6, y + 4);
			break;
		default:
			break;
		}
		animFrame++;
		if (animFrame > 7) {
			animFrame = 0;
		}
	}
	
	public void paintBubbleRight(Graphics g, int x, int y) {
		// Same frame cycle and shared counter as paintBubble, but icon 0 is drawn at a fixed spot
		// near the bottom right of the screen instead of beside x and y.
		switch (animFrame) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			g.setClip(x, y, game.iconSheet.getWidth() / 2, game.iconSheet.getHeight());
			g.drawImage(game.iconSheet, x, y, 0);
			paintIcon(g, 0, GameCanvas.screenWidth
					- game.iconSheet.getWidth() / 3 - 1, GameCanvas.screenHeight - game.iconSheet
					.getHeight() + 4);
			break;
		case 5:
		case 6:
		case 7:
			g.setClip(x, y, game.iconSheet.getWidth() / 2, game.iconSheet.getHeight());
			g.drawImage(game.iconSheet, x - game.iconSheet.getWidth() / 2, y, 0);
			paintIcon(g, 0, GameCanvas.screenWidth - game.iconSheet.getWidth()
					/ 3, GameCanvas.screenHeight - game.iconSheet.getHeight() + 4);
			break;
		default:
			break;
		}
		animFrame++;
		if (animFrame > 7) {
			animFrame = 0;
		}
	}
	
	/**
	 * Draws the icon with the given number from a strip of 12 icons.
	 */
	public void paintIcon(Graphics g, int num, int x, int y) {
		// Each icon is one twelfth of the strip wide; with a strip 240 wide, num 3 draws the strip
		// 60 pixels left, so the fourth icon falls in the 20 pixel clip at x.
		g.setClip(x, y, game.images[1].getWidth() / 12, game.images[1]
				.getHeight());
		g.drawImage(game.images[1], x - game.images[1].getWidth() / 12 * num, y,
				0);
	}
	
	public void paintScene(Graphics g) {
		if (!sceneActive || sceneEnding) {
			return;
		}

		if (portraitImage != null) {

			// Portraits sit with their bottom 64 pixels above the screen bottom, just above the
			// text frame. The hero and speaker 1 are drawn on the left, the girl and speaker 4 on
			// the right.
			switch (sceneSpeaker) {
			case 0: // Hero
				switch (scenePose) {
				case 0:
					g.setClip(0, GameCanvas.screenHeight
							- 64 - portraitImage.getHeight(),
							portraitImage.getWidth(), portraitImage.getHeight());
					g.drawImage(portraitImage, 0, GameCanvas.screenHeight - 64
							- portraitImage.getHeight(), 0);
					break;
				case 1:
				case 2:
				case 3:
				case 4:
					g.setClip(0, GameCanvas.screenHeight
							- 64 - portraitImage.getHeight(),
							portraitImage.getWidth(), portraitImage.getHeight());
					g.drawImage(portraitImage, 0, GameCanvas.screenHeight - 64
							- portraitImage.getHeight(), 0);
					// The hero's pose image is drawn 25 pixels from the left edge, level with the
					// portrait's top; with a screen 320 high and a portrait 120 high that top is
					// at 136.
					g.drawImage(poseImage, 25, GameCanvas.screenHeight - 64
							- portraitImage.getHeight(), 0);
					break;
				default:
					break;
				}
				break;
			case 1:
				g.setClip(0,
						GameCanvas.screenHeight - 64 - portraitImage.getHeight(),
						portraitImage.getWidth(), portraitImage.getHeight());
				g.drawImage(portraitImage, 0, GameCanvas.screenHeight - 64
						- portraitImage.getHeight(), 0);
				break;
			case 2: // Girl
				switch (scenePose) {
				case 0:
					g.setClip(GameCanvas.screenWidth - portraitImage.getWidth(),
							GameCanvas.screenHeight - 64 - portraitImage.getHeight(),
							portraitImage.getWidth(), portraitImage.getHeight());
					g.drawImage(portraitImage, GameCanvas.screenWidth
							- portraitImage.getWidth(), GameCanvas.screenHeight - 64
							- portraitImage.getHeight(), 0);
					break;
				case 1:
				case 2:
				case 3:
				case 4:
					g.setClip(GameCanvas.screenWidth - portraitImage.getWidth(),
							GameCanvas.screenHeight - 64 - portraitImage.getHeight(),
							portraitImage.getWidth(), portraitImage.getHeight());
					g.drawImage(portraitImage, GameCanvas.screenWidth
							- portraitImage.getWidth(), GameCanvas.screenHeight - 64
							- portraitImage.getHeight(), 0);
					// The girl's pose image goes to a fixed 162,163 rather than a position derived
					// from the screen size.
					g.drawImage(poseImage, 162, 163, 0);
					break;
				default:
					break;
				}
				break;
			case 4:
				g.setClip(GameCanvas.screenWidth - portraitImage.getWidth(),
						GameCanvas.screenHeight - 64 - portraitImage.getHeight(),
						portraitImage.getWidth(), portraitImage.getHeight());
				g.drawImage(portraitImage, GameCanvas.screenWidth
						- portraitImage.getWidth(), GameCanvas.screenHeight - 64
						- portraitImage.getHeight(), 0);
				break;
			default:
				break;
			}
		}

		// The text frame starts 64 pixels above the bottom and is 48 high, and the text starts 50
		// above the bottom, inside it.
		game.drawFrame(g, 0, GameCanvas.screenHeight - 64,
				GameCanvas.screenWidth - 16, 48);

		paintBubble(g,
				GameCanvas.screenWidth - game.iconSheet.getWidth() / 2,
				GameCanvas.screenHeight - game.iconSheet.getHeight());

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		game.textPanel.paint(g, 10,
				GameCanvas.screenHeight - 50);
	}
	
	public boolean handleSubtitleKey(int key) {
		if (!subtitleActive) {
			return false;
		}

		// Key 0 turns the page and ends the subtitle on the last one but reports false; only the
		// right soft key reports true.
		if (key == GameUtil.KEY_0) {
			if (game.textPanel.nextPage()) {
				subtitleDone = true;
			}
		} else if (key == GameUtil.SOFT_RIGHT_KEY) {
			return true;
		}
		return false;
	}
	
	public boolean handleKey(int key) {
		if (!sceneActive) {
			return false;
		}

		if (key == GameUtil.KEY_0) {
			// Key 0 first removes the marker effect if it is still running, then turns the page;
			// the last page sets sceneEnding, so the next loadScene call ends the scene.
			if (!game.effects.isFinished(game.effects.markerIndex)) {
				game.effects.remove(game.effects.markerIndex,
						true);
			}

			if (game.textPanel.nextPage()) {
				sceneEnding = true;
			}
			return true;
		} else if (key == GameUtil.SOFT_RIGHT_KEY) {
			// The right soft key is reported as handled without turning a page.
			return true;
		}
		return false;
	}

	public boolean noopTrue3(int param) {
		return true;
	}

	public boolean setupBattle(int id, int mode) {
		// Stores the battle id and mode before switching the canvas to state 3.
		game.battleId = (short) id;
		game.battleMode = (byte) mode;

		GameCanvas.setState((byte) 3);

		return true;
	}

	// HELPERS
	
	private Body getSubsystem(int type) {
		// Types 0, 1 and 2 map to npcs, stage and objects, and any other type gives null; callers
		// must pass one of these or 5, which they handle as the party themselves.
		switch (type) {
		case 0:
			return game.npcs;
		case 1:
			return game.stage;
		case 2:
			return game.objects;
		default:
			return null;
		}
	}

	public boolean issueCommand(int subSystem, int unitId, int actionId) {
		// reset unit type
		game.phase = 0;

		// Action 0 spawns marker 215 at the stage target and sets eventFlag. Actions 1 to 4 act
		// only on a leader with code 9 or 6: action n gives the leader action 9 + 3n, spawns
		// effect 199 + n and sets state 6, so action 2 gives action 15 and effect 201.
		if (actionId == 0) {
			game.stage.spawn(
					game.stage.getX(game.stage.targetIndex),
					game.stage.getY(game.stage.targetIndex),
					(short) 215, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
					(byte) 0, (short) -1);
			eventFlag = true;
		} else if (actionId == 1) {
			if (game.party.getCode(0) == 9
					|| game.party.getCode(0) == 6) {
				game.party.setAction(0, 12, 0);
				game.party.canvas.effects.spawn(game.party.getX(0),
						game.party.getY(0),
						(short) 200, (byte) 0, (byte) 0, false, "", (byte) 12,
						(byte) 0, (byte) 0, (short) -1);
				game.party.setState(0,
						(byte) 6);
			}
		} else if (actionId == 2) {
			if (game.party.getCode(0) == 9
					|| game.party.getCode(0) == 6) {
				game.party.setAction(0, 15, 0);
				game.effects.spawn(game.party.getX(0),
						game.party.getY(0),
						(short) 201, (byte) 0, (byte) 0, false, "", (byte) 15,
						(byte) 0, (byte) 0, (short) -1);
				game.party.setState(0,
						(byte) 6);
			}
		} else if (actionId == 3) {
			if (game.party.getCode(0) == 9
					|| game.party.getCode(0) == 6) {
				game.party.setAction(0, 18, 0);
				game.party.canvas.effects.spawn(game.party.getX(0),
						game.party.getY(0),
						(short) 202, (byte) 0, (byte) 0, false, "", (byte) 18,
						(byte) 0, (byte) 0, (short) -1);
				game.party.setState(0,
						(byte) 6);
			}
		} else if (actionId == 4) {
			if (game.party.getCode(0) == 9
					|| game.party.getCode(0) == 6) {
				game.party.setAction(0, 21, 0);
				game.party.canvas.effects.spawn(game.party.getX(0),
						game.party.getY(0),
						(short) 203, (byte) 0, (byte) 0, false, "", (byte) 21,
						(byte) 0, (byte) 0, (short) -1);
				game.party.setState(0,
						(byte) 6);
			}
		}
		return true;
	}

	/**
	 * Places a unit on the given tile.
	 */
	public boolean moveUnit(int subSystem, int unitId, int xTile, int yTile) {
		// get world coordinates
		int worldX = xTile * GameCanvas.tileSize;
		int worldY = yTile * GameCanvas.tileSize;

		// Example with tileSize 16: tile 3,4 becomes world 48,64. System 5 is the party, indexed
		// directly by unitId; other systems look the id up with indexOf first.
		if (subSystem == 5) {
			game.party.setPosition(unitId, worldX, worldY);
		} else { 
			Body unit = getSubsystem(subSystem);
			unit.setPosition(unit.indexOf((short) unitId), worldX, worldY);
		}

		return true;
	}
	
	/**
	 * Sets the action of a unit; with mode 0 the party leader gets the
	 * standing action of the current phase.
	 */
	public boolean setUnitAction(int sys, int unitId, int action, int mode) {
		// Mode 0 ignores sys and action. It gives the party unit the standing action of the
		// current phase: 6, 24 or 40.
		if (mode == 0) {
			if (game.phase == 0) {
				game.party.setAction(unitId,
						6, 0);
			} else if (game.phase == 1) {
				game.party.setAction(unitId,
						24, 0);
			} else if (game.phase == 2) {
				game.party.setAction(unitId,
						40, 0);
			}
		} else {
			// Outside mode 0, system 5 uses unitId as the party index and other systems translate
			// it with indexOf.
			if (sys == 5) {
				game.party.setAction(unitId, action,
						0);
			} else {
				Body unit = getSubsystem(sys);
				unit.setAction(unit.indexOf((short) unitId), action,
						0);
			}
		}

		return true;
	}
	
	/**
	 * Walks a unit horizontally towards the target tile column.
	 */
	public boolean moveUnitAt(int sys, int ref, int targetX, int walkAction, int stopAction) {
		// For the party, ref 0 stands for the leader at index 0 without a lookup and any other ref
		// is looked up with indexOf. This changes only facing and action and reports whether the
		// unit's tile column matches targetX.
		int unitId = 0;
		int xTemp = 0;

		if (sys == 5) {
			if (ref != 0) {
				unitId = game.party.indexOf((short) ref);
			}

			xTemp = game.party.getX(unitId) / GameCanvas.tileSize;
			return moveBodyAt(game.party, unitId, walkAction, stopAction,
					xTemp, targetX);
		} else {
			Body sub = getSubsystem(sys);
			unitId = sub.indexOf((short) ref);
			xTemp = sub.getX(unitId) / GameCanvas.tileSize;
			return moveBodyAt(sub, unitId, walkAction, stopAction, xTemp, targetX);
		}
	}

	/**
	 * Walks a unit vertically towards the target tile row.
	 */
	public boolean moveUnitPath(int sys, int ref, int targetY,
			int upAction, int downAction, int upStop, int downStop) {
		int unitId = 0;
		int yTemp = 0;

		if (sys == 5) {
			// Unlike moveUnitAt, the party branch uses ref directly as the index.
			yTemp = game.party.getY(ref) / GameCanvas.tileSize;
			return moveBodyPath(game.party, ref, upAction, downAction,
					upStop, downStop, yTemp, targetY);
		} else {
			Body sub = getSubsystem(sys);
			unitId = sub.indexOf((short) ref);

			yTemp = sub.getY(unitId) / GameCanvas.tileSize;

			return moveBodyPath(sub, unitId, upAction, downAction, upStop,
					downStop, yTemp, targetY);
		}
	}

	private boolean moveBodyAt(Body b, int unit,
			int walkAction, int stopAction, int xTemp, int xTile) {
		// A unit right of the target column faces flipped and walks. On the target column it gets
		// the stop action on every call and reports true.
		if (xTemp > xTile) {
			b.setFlipped(unit, true);

			if (b.getCode(unit) != walkAction) {
				b.setAction(unit, walkAction, 0);
			}
			return false;
		} else if (xTemp >= xTile) {
			b.setAction(unit, stopAction, 0);
			return true;
		} else {
			b.setFlipped(unit, false);

			if (b.getCode(unit) != walkAction) {
				b.setAction(unit, walkAction, 0);
			}
		}
		return false;
	}
	
	private boolean moveBodyPath(Body b, int unit, int upAction, int downAction,
			int upStop, int downStop, int yTemp, int yTile) {
		// Facing is reset to unflipped on every call, whatever the direction.
		b.setFlipped(unit, false);

		// upAction is the walk used when the target row is above, and downAction when it is below.
		// On arrival the stop action matches the current walk. If the unit is doing neither walk,
		// its action is left as it is.
		if (yTemp > yTile) {
			if (b.getCode(unit) != upAction) {
				b.setAction(unit, upAction, 0);
			}
		} else if (yTemp >= yTile) {
			// Example: a unit that reaches row 5 while walking with upAction gets upStop and the
			// call reports true.
			if (b.getCode(unit) == upAction) {
				b.setAction(unit, upStop, 0);
			} else if (b.getCode(unit) == downAction) {
				b.setAction(unit, downStop, 0);
			}
			return true;
		} else {
			if (b.getCode(unit) != downAction) {
				b.setAction(unit, downAction, 0);
			}
		}
		return false;
	}

	/**
	 * Returns true once the counter has passed the given limit.
	 */
	public boolean tickCounter(int limit) {
		// With limit 3 the fourth call reports true and resets the count.
		tickCount++;

		if (tickCount > limit) {
			tickCount = 0;
			return true;
		}
		return false;
	}
	
	public boolean setUnitDirection(int sys, int unit, int dir) {
		// Direction 0 faces flipped and any other value unflipped; for systems other than the
		// party, the unit id is replaced by its index first.
		boolean flipped = (dir == 0);
		
		if (sys == 5) {
			game.party.setFlipped(unit, flipped);
		} else {
			Body b = getSubsystem(sys);
			unit = b.indexOf((short) unit);
			b.setFlipped(unit, flipped);
		}
		return true;
	}
	
	/**
	 * Scrolls the camera towards the given tile; true once it is reached.
	 */
	public boolean centerCamera(int xTile, int yTile, int speed) {
		// get the absolute coordinates
		int x = xTile * GameCanvas.tileSize;
		int y = yTile * GameCanvas.tileSize;

		// get the target position for the camera to move to
		int tx = x - GameCanvas.screenWidth / 2;
		// Example: tileSize 16, a 240 by 320 screen and tile 10,5 give the point 160,80 and the
		// target offset 40,-80, which the clamp below turns into 40,0.
		int ty = y - GameCanvas.screenHeight / 2;

		// keep the target inside the map
		if (tx < 0) {
			tx = 0;
		}
		if (ty < 0) {
			ty = 0;
		}
		if (tx + GameCanvas.screenWidth > Camera.getMapWidth()) {
			tx = Camera.getMapWidth() - GameCanvas.screenWidth;
		}
		if (ty + GameCanvas.screenHeight > Camera.getMapHeight()) {
			ty = Camera.getMapHeight() - GameCanvas.screenHeight;
		}

		// move camera offsets
		if (Camera.getOffsetX() != tx) {
			if (Camera.getOffsetX() > tx) {
				Camera.panCameraX(-speed);
			} else if (Camera.getOffsetX() < tx) {
				Camera.panCameraX(speed);
			}
		}

		// stop when close enough
		if (Math.abs(Camera.getOffsetX() - tx) <= speed) {
			// Stops the horizontal pan once the remaining distance is at most one step.
			Camera.panCameraX(0);
		}

		if (Camera.getOffsetY() != ty) {
			if (Camera.getOffsetY() > ty) {
				Camera.panCameraY(-speed);
			} else if (Camera.getOffsetY() < ty) {
				Camera.panCameraY(speed);
			}
		}
		if (Math.abs(Camera.getOffsetY() - ty) <= speed) {
			Camera.panCameraY(0);
		}

		Camera.update();

		// check boundaries for complete motion
		if (Math.abs(Camera.getOffsetX() - tx) <= speed
				&& Math.abs(Camera.getOffsetY() - ty) <= speed) {
			Camera.panCameraX(0);
			Camera.panCameraY(0);
			// The final snap sets the exact target, so a leftover distance of up to speed pixels
			// is closed in one frame.
			Camera.setPosition(tx, ty);
			Camera.update();
			return true;
		}
		return false;
	}

	/**
	 * Fades the screen to the given color and runs the given label meanwhile.
	 */
	private boolean showFade(int r, int g, int b, String label) {
		// Works as a four-state fade. State 0 fades in, state 1 jumps to the label, state 2 waits
		// for releaseFade (command 29), state 3 fades out. Only the painter advances the state,
		// so this returns false until paintFade has brought the level back to 0 in state 3. A
		// label ending in "null", in any letter case, means no label, and the fade goes straight
		// from fully covered to fading out.
		if (!fadeActive) {
			fadeActive = true;

			if (label.toLowerCase().endsWith("null")) {
				fadeLabel = "";
			} else {
				fadeLabel = label;
			}

			fadeState = 0;
			fadeR = (short) r;
			fadeG = (short) g;
			fadeB = (short) b;
			fadeReady = false;
		} // wait until the fade has finished
		else if (fadeActive && fadeState == 3 && fadeLevel == 0) {
			// Ends the fade and reports true; fadeLevel is 0 here, so the next fade starts from
			// transparent.
			fadeActive = false;
			return true;
		}
		return false;
	}

	private boolean releaseFade() {
		// Lets paintFade leave state 2; the flag is cleared again when the next fade starts.
		fadeReady = true;
		return true;
	}
	
	public void paintFade(Graphics g) {
		if (!fadeActive) {
			return;
		}

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(fadeR, fadeG, fadeB);

		switch (fadeState) {
		// fading in the color
		case 0:
			GameUtil.fillRectAlpha(g, 0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight, fadeLevel);
			// Trace: levels 0, 10 and so on up to 250 are painted, and the increment after 250
			// gives 260, which switches to state 1 after 26 fade-in frames.
			fadeLevel += 10;

			if (fadeLevel >= 255) {
				fadeState = 1;
			}
			break;
		case 1:
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			if (fadeLabel.length() != 0) {
				// The label jump happens inside painting, on the first frame that is fully
				// covered. With a label the fade then holds the solid colour until releaseFade sets
				// fadeReady.
				playCue(fadeLabel);
				fadeState = 2;
			} else {
				fadeState = 3;
			}
			break;
		case 2:
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			if (fadeReady) {
				fadeState = 3;
			}
			break;
		case 3:
			// Fading out starts from 260; the frames at 260 and 250 also draw the solid colour
			// first, and the level reaches 0 after 26 frames, which lets showFade finish.
			if (fadeLevel > 240) {
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			}
			GameUtil.fillRectAlpha(g, 0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight, fadeLevel);
			fadeLevel -= 10;
			if (fadeLevel <= 0) {
				fadeLevel = 0;
			}
			break;
		default:
			break;
		}
	}
}
