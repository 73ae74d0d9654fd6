/*
 * Saves the game state held by a GameCanvas into record 1 through ArchiveStore, and restores it
 * from that record. writeState first turns each boolean setting into an inverted flag byte kept in
 * a field. It then sizes a buffer with getStateSize, writes the fields and arrays in a fixed order
 * and stores the buffer as record 1. readState reads the record back with a running offset,
 * consuming the same order and widths, then turns the flags back into booleans and reapplies
 * position, action and mission. The instance write helpers and the static toShort/toInt form a
 * little-endian codec over this class's own buffer.
 */
import engine.effects.layer.EffectLayer;

public class StateSerializer {
	/**
	 * Canvas whose session, mission, party, dialog and array fields are read when saving and
	 * overwritten when loading.
	 */
	GameCanvas game;
	boolean ready;
	int counter;

	/**
	 * Staging bytes for boolean settings. They hold 0 for true and 1 for false between capture and
	 * write, or between read and apply.
	 */
	byte mapVisibleFlag;
	byte missionId;
	/**
	 * Position of party unit 0, saved and later passed to setPosition.
	 */
	int heroX;
	int heroY;
	byte movingFlag;

	byte dialogVisibleFlag;
	byte talkEnabledFlag;
	byte fastModeFlag;
	byte sfxMutedFlag;
	byte musicMutedFlag;
	byte forValue;

	/**
	 * Target of writeByte, writeShort and writeInt. position is the next index to fill, and each
	 * call advances it by the width of the value it writes.
	 */
	byte[] buffer;
	short position;

  /**
   * Zeroes every field and stores the canvas. The buffer is not allocated here, so the write
   * helpers need it set before use.
   */
  public StateSerializer(GameCanvas canvas) {
    ready = false;
    counter = 0;
    mapVisibleFlag = 0;
    missionId = 0;
    heroX = 0;
    heroY = 0;
    movingFlag = 0;
    dialogVisibleFlag = 0;
    talkEnabledFlag = 0;
    fastModeFlag = 0;
    sfxMutedFlag = 0;
    musicMutedFlag = 0;
    forValue = 0;

    position = 0;
    game = canvas;
  }

  /**
   * Discards ArchiveStore's current buffer and starts a new one of computeBase() bytes, which is
   * 100.
   */
  public void resetBuffer() {
    ArchiveStore.clearBuffer();
    ArchiveStore.initBuffer(computeBase());
  }

  /**
   * Reads record 1 at the 100-byte base length, then reads it again at length 1 to take its first
   * byte.
   */
  public void sendBlock() {
    ArchiveStore.readRecord((byte)1, computeBase());

    byte firstByte = ArchiveStore.readRecord((byte)1, 1)[0];
    if(firstByte == -1) {
    }
  }

  /**
   * Always returns 100.
   */
  public int computeBase() {
	int i = 0;
    i += 100;
    return i;
  }

  // Boolean settings are stored inverted: 0 means the setting is on.
  public void writeState() {
    // Each setting is captured into its staging field before any bytes are written, so later
    // writes see one consistent snapshot.
    musicMutedFlag = (byte)(game.session.musicMuted ? 0 : 1);
    sfxMutedFlag = (byte)(game.sfxMuted ? 0 : 1);
    mapVisibleFlag = (byte)(game.mission.mapVisible ? 0 : 1);
    movingFlag = (byte)(game.party.moving ? 0 : 1);
    dialogVisibleFlag = (byte)(game.dialog.visible ? 0 : 1);
    talkEnabledFlag = (byte)(game.mission.talkEnabled ? 0 : 1);
    heroX = game.party.getX(0);
    fastModeFlag = (byte)(game.fastMode ? 0 : 1);
    heroY = game.party.getY(0);
    missionId = (byte)game.mission.missionId;
    // The buffer must be cleared and sized before the first write. Its size comes from
    // getStateSize, computed from the current array lengths.
    ArchiveStore.clearBuffer();
    ArchiveStore.initBuffer(getStateSize());
    // The write order defines the record layout. readState consumes the same sequence, so adding,
    // removing or reordering a field means changing both methods and getStateSize.
    ArchiveStore.writeByte(sfxMutedFlag);
    ArchiveStore.writeInt(heroX);
    ArchiveStore.writeInt(heroY);
    // Array contents are written without their lengths. Loading therefore depends on the arrays
    // having the same shape as when they were saved.
    for(int i = 0; i < game.mission.flags.length; i++)
      ArchiveStore.writeByte(game.mission.flags[i]);

    ArchiveStore.writeInt(game.lives);
    ArchiveStore.writeInt(game.savedTimer);
    ArchiveStore.writeByte(missionId);
    ArchiveStore.writeInt(game.party.heroLevel);
    ArchiveStore.writeInt(game.party.experienceGoal);
    ArchiveStore.writeInt(game.party.experience);
    ArchiveStore.writeInt(game.party.maxLife);
    ArchiveStore.writeInt(game.party.life);
    ArchiveStore.writeInt(game.party.maxEnergy);
    ArchiveStore.writeInt(game.party.energy);
    for(int i = 0; i < game.party.upgradeCosts.length; i++)
      ArchiveStore.writeInt(game.party.upgradeCosts[i]);

    ArchiveStore.writeInt(game.party.bonusPoints);
    ArchiveStore.writeInt(game.party.towerRange);
    ArchiveStore.writeInt(game.party.towerCooldown);
    ArchiveStore.writeInt(game.party.enemySpeed);
    ArchiveStore.writeInt(game.phase);
    // bonusScore is written as a short, taking two bytes where the neighbouring counters take
    // four.
    ArchiveStore.writeShort(game.bonusScore);
    ArchiveStore.writeByte(game.cursorIndex);
    ArchiveStore.writeByte(game.bannerIndex);
    ArchiveStore.writeByte(talkEnabledFlag);
    ArchiveStore.writeByte(fastModeFlag);
    ArchiveStore.writeByte(mapVisibleFlag);
    ArchiveStore.writeInt(game.mission.missionCount);
    ArchiveStore.writeByte(game.party.keyCount);
    ArchiveStore.writeInt(game.stageIndex);
    ArchiveStore.writeByte(game.mission.missionFlag);
    ArchiveStore.writeByte(game.slotIndex);
    ArchiveStore.writeByte(game.inputMode);
    ArchiveStore.writeByte(musicMutedFlag);
    for(int i = 0; i < game.bytesA.length; i++)
      ArchiveStore.writeByte(game.bytesA[i]);

    // Grids are written row by row, with every column j of row i before row i+1. readState walks
    // them the same way.
    for(int i = 0; i < game.shortGrid.length; i++)
      for(int j = 0; j < game.shortGrid[i].length; j++)
        ArchiveStore.writeShort(game.shortGrid[i][j]);

    for(int i = 0; i < game.byteGrid.length; i++)
      for(int j = 0; j < game.byteGrid[i].length; j++)
        ArchiveStore.writeByte(game.byteGrid[i][j]);

    for(int i = 0; i < game.byteListA.length; i++)
      ArchiveStore.writeByte(game.byteListA[i]);

    for(int i = 0; i < game.byteListB.length; i++)
      ArchiveStore.writeByte(game.byteListB[i]);

    for(int i = 0; i < game.intGrid.length; i++)
      for(int j = 0; j < game.intGrid[i].length; j++)
        ArchiveStore.writeInt(game.intGrid[i][j]);

    for(int i = 0; i < game.byteListC.length; i++)
      ArchiveStore.writeByte(game.byteListC[i]);

    for(int i = 0; i < game.intGridB.length; i++)
      for(int j = 0; j < game.intGridB[i].length; j++)
        ArchiveStore.writeInt(game.intGridB[i][j]);

    for(int i = 0; i < game.intGridC.length; i++)
      for(int j = 0; j < game.intGridC[i].length; j++)
        ArchiveStore.writeInt(game.intGridC[i][j]);

    // The inner bound uses row 0's length for every row, so all rows are expected to be as long as
    // the first.
    for(int i = 0; i < game.byteGridB.length; i++)
      for(int j = 0; j < game.byteGridB[0].length; j++)
        ArchiveStore.writeByte(game.byteGridB[i][j]);

    for(int i = 0; i < game.shortList.length; i++)
      ArchiveStore.writeShort(game.shortList[i]);

    ArchiveStore.writeByte(movingFlag);
    ArchiveStore.writeByte(dialogVisibleFlag);
    // Stores the filled buffer as record 1, then clears ArchiveStore's buffer.
    ArchiveStore.writeRecord(ArchiveStore.getBuffer(), (byte)1);
    ArchiveStore.clearBuffer();
    // After saving, silences sound channel 0 and resets the effect mode. An exception from
    // setEffectMode is swallowed, so the resource load with key "xy" still runs.
    game.sound.setVolumeLevel(0);
    game.sound.clearChannel(0);
    try
    {
      EffectLayer.setEffectMode(0);
    }
    catch(Exception exception) { }
    game.resources.load("xy");
  }

  public void readState() {
    // Resets the mission script and marks the data ready before any saved values are applied.
    game.mission.script.resetScript();
    game.dataReady = true;
	int offset = 0;
    // Requests getStateSize bytes of record 1; offset then walks through them from index 0.
    byte record[] = ArchiveStore.readRecord((byte)1, getStateSize());
    byte firstByte = ArchiveStore.readRecord((byte)1, 1)[offset];
    if(firstByte == -1) {
    }
    sfxMutedFlag = record[offset++];
    // Java evaluates arguments left to right, so the four offset++ calls pass bytes offset through
    // offset+3 in order. Each int advances offset by 4.
    heroX = ArchiveStore.toInt(record[offset++], record[offset++], record[offset++], record[offset++]);
    heroY = ArchiveStore.toInt(record[offset++], record[offset++], record[offset++], record[offset++]);
    for(int i = 0; i < game.mission.flags.length; i++){
      game.mission.flags[i] = record[offset++];
    }

    game.lives = ArchiveStore.toInt(record[offset++], record[offset++], record[offset++], record[offset++]);
    game.savedTimer = ArchiveStore.toInt(record[offset++], record[offset++], record[offset++], record[offset++]);
    // The mission id is only staged here and is applied later through openMission.
    missionId = record[offset++];
    game.party.heroLevel = ArchiveStore.toInt(record[offset++], record[offset++], record[offset++], record[offset++]);
    game.party.experienceGoal = ArchiveStore.toInt(record[offset++], record[offset++], record[offset++], record[offset++]);
    game.party.experience = ArchiveStore.toInt(record[offset++], record[offset++], record[offset++], record[offset++]);
    game.party.maxLife = ArchiveStore.toInt(record[offset++], record[offset++], record[offset++], record[offset++]);
    game.party.life = ArchiveStore.toInt(record[offset++], record[offset++], record[offset++], record[offset++]);
    game.party.maxEnergy = ArchiveStore.toInt(record[offset++], record[offset++], record[offset++], record[offset++]);
    game.party.energy = ArchiveStore.toInt(record[offset++], record[offset++], record[offset++], record[offset++]);
    for(int i = 0; i < game.party.upgradeCosts.length; i++)
      game.party.upgradeCosts[i] = ArchiveStore.toInt(record[offset++], record[offset++], record[offset++], record[offset++]);

    game.party.bonusPoints = ArchiveStore.toInt(record[offset++], record[offset++], record[offset++], record[offset++]);
    game.party.towerRange = ArchiveStore.toInt(record[offset++], record[offset++], record[offset++], record[offset++]);
    game.party.towerCooldown = ArchiveStore.toInt(record[offset++], record[offset++], record[offset++], record[offset++]);
    game.party.enemySpeed = ArchiveStore.toInt(record[offset++], record[offset++], record[offset++], record[offset++]);
    game.phase = ArchiveStore.toInt(record[offset++], record[offset++], record[offset++], record[offset++]);
    // A short consumes two bytes, matching the writeShort call at the same point in writeState.
    game.bonusScore = ArchiveStore.toShort(record[offset++], record[offset++]);
    game.cursorIndex = record[offset++];
    game.bannerIndex = record[offset++];
    // These flags are kept raw until every byte is read, then converted to booleans further down.
    talkEnabledFlag = record[offset++];
    fastModeFlag = record[offset++];
    mapVisibleFlag = record[offset++];
    game.mission.missionCount = ArchiveStore.toInt(record[offset++], record[offset++], record[offset++], record[offset++]);
    game.party.keyCount = record[offset++];
    game.stageIndex = ArchiveStore.toInt(record[offset++], record[offset++], record[offset++], record[offset++]);
    game.mission.missionFlag = record[offset++];
    game.slotIndex = record[offset++];
    game.inputMode = record[offset++];
    musicMutedFlag = record[offset++];
    for(int i = 0; i < game.bytesA.length; i++)
      game.bytesA[i] = record[offset++];

    for(int i = 0; i < game.shortGrid.length; i++)
      for(int j = 0; j < game.shortGrid[i].length; j++)
        game.shortGrid[i][j] = ArchiveStore.toShort(record[offset++], record[offset++]);

    for(int i = 0; i < game.byteGrid.length; i++)
      for(int j = 0; j < game.byteGrid[i].length; j++)
        game.byteGrid[i][j] = record[offset++];

    for(int i = 0; i < game.byteListA.length; i++)
      game.byteListA[i] = record[offset++];

    for(int i = 0; i < game.byteListB.length; i++)
      game.byteListB[i] = record[offset++];

    for(int i = 0; i < game.intGrid.length; i++)
      for(int j = 0; j < game.intGrid[i].length; j++)
        game.intGrid[i][j] = ArchiveStore.toInt(record[offset++], record[offset++], record[offset++], record[offset++]);

    for(int i = 0; i < game.byteListC.length; i++)
      game.byteListC[i] = record[offset++];

    for(int i = 0; i < game.intGridB.length; i++)
      for(int j = 0; j < game.intGridB[i].length; j++)
        game.intGridB[i][j] = ArchiveStore.toInt(record[offset++], record[offset++], record[offset++], record[offset++]);

    for(int i = 0; i < game.intGridC.length; i++)
      for(int j = 0; j < game.intGridC[i].length; j++)
        game.intGridC[i][j] = ArchiveStore.toInt(record[offset++], record[offset++], record[offset++], record[offset++]);

    for(int i = 0; i < game.byteGridB.length; i++)
      for(int j = 0; j < game.byteGridB[0].length; j++)
        game.byteGridB[i][j] = record[offset++];

    for(int i = 0; i < game.shortList.length; i++)
      game.shortList[i] = ArchiveStore.toShort(record[offset++], record[offset++]);

    movingFlag = record[offset++];
    dialogVisibleFlag = record[offset++];
    // A flag of 0 restores true, the inverse of the capture in writeState.
    if(movingFlag == 0)
      game.party.moving = true;
    else
      game.party.moving = false;
    if(dialogVisibleFlag == 0)
      game.dialog.visible = true;
    else
      game.dialog.visible = false;
    if(talkEnabledFlag == 0)
      game.mission.talkEnabled = true;
    else
      game.mission.talkEnabled = false;
    // Sound setup sits in a try block, so a failure there does not stop the rest of the restore.
    try
    {
      game.sound.setChannel(0);
      game.sound.setLoop(0);
    }
    catch(Exception exception) { }
    // Clears effects, unlocks scrolling and moves unit 0 to the saved position before its action
    // is chosen from phase.
    EffectLayer.clearEffects(0);
    game.session.scrollLocked = false;
    game.party.setPosition(0, heroX, heroY);
    // Phase 0, 1 and 2 set the unit's action to 6, 24 and 40. Any other value sets action 0.
    if(game.phase == 0)
      game.party.setAction(0, 6, 0);
    else
    if(game.phase == 1)
      game.party.setAction(0, 24, 0);
    else
    if(game.phase == 2)
      game.party.setAction(0, 40, 0);
    else
      game.party.setAction(0, 0, 0);
    // Replaces the stageIndex read from the record with phase; a saved phase of 2, for example,
    // gives stageIndex 2.
    game.stageIndex = game.phase;
    // fastMode and mapVisible are assigned after this call, so the saved values are the ones that
    // remain once the mission is open.
    game.mission.openMission(missionId);
    // Restarts the session frame count at 0 and sets the resource key "xy" for the restored
    // mission.
    game.session.frameCount = 0;
    game.resources.setKey("xy");

    if(fastModeFlag == 0)
      game.fastMode = true;
    else
      game.fastMode = false;
    if(mapVisibleFlag == 0)
      game.mission.mapVisible = true;
    else
      game.mission.mapVisible = false;
    // Runs after openMission, so it sees the mission index that call leaves. It overrides the
    // stageIndex set from phase above.
    if(game.mission.missionId < 1)
      game.stageIndex = 0;
    // The audio mute settings are restored last, using the same rule that 0 means true.
    if(sfxMutedFlag == 0)
      game.sfxMuted = true;
    else
      game.sfxMuted = false;
    if(musicMutedFlag == 0)
      game.session.musicMuted = true;
    else
      game.session.musicMuted = false;
  }

  /**
   * Stores one byte at position and advances it by 1.
   */
  public void writeByte(byte value) {
	buffer[position++] = value; 
  }

  /**
   * Writes the low byte first; 0x1234 becomes 0x34 then 0x12, and position advances by 2.
   */
  public void writeShort(short value) {	
	buffer[position++] = (byte)(value & 0xFF);
	buffer[position++] = (byte)((value >> 8) & 0xFF);	
  }

  /**
   * Writes four bytes, lowest first; 0x01020304 becomes 04, 03, 02, 01.
   */
  public void writeInt(int value) {
	buffer[position++] = (byte)(value & 0xFF);
	buffer[position++] = (byte)((value >> 8)  & 0xFF);
	buffer[position++] = (byte)((value >> 16) & 0xFF);
	buffer[position++] = (byte)((value >> 24) & 0xFF);
  }

  /**
   * Inverse of writeShort. Masking byte0 with 0xFF stops sign extension: (0x34, 0x12) gives
   * 0x1234, and (0xFF, 0xFF) gives -1.
   */
  static short toShort(byte byte0, byte byte1) {
	return (short)((byte0 & 0xFF) | ((byte1 << 8) & 0xFF00));
  }

  /**
   * Each byte is masked into its own 8-bit slot, so a negative byte cannot spill into higher bits.
   * (0x04, 0x03, 0x02, 0x01) gives 0x01020304.
   */
  static int toInt(byte byte0, byte byte1, byte byte2, byte byte3)
  {
	return (byte0 & 0xFF) | ((byte1 << 8) & 0xFF00) | ((byte2 << 16) & 0xFF0000) | ((byte3 << 24) & 0xFF000000);
  }

  /**
   * Adds the widths of the saved data: 4 bytes per int, 2 per short and 1 per byte. Grid sizes are
   * counted as row count times the length of row 0, and fixed constants are added on top. The
   * result sizes both the write buffer and the read request, so it must cover every byte written.
   */
  public int getStateSize() {
	int i = 0;
    i += (game.shortGrid.length * game.shortGrid[0].length) * 2 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 * game.party.upgradeCosts.length + 4 + 4 + 4 + 4 + 4 + 4 + 2 + game.byteGrid.length * game.byteGrid[0].length + game.byteListA.length + game.byteListB.length + 1 + 4 + 4;
    i += game.mission.flags.length + 1 + (game.intGrid.length * game.intGrid[0].length) * 4 + game.byteListC.length + (game.intGridC.length * game.intGridC[0].length) * 4 + game.byteListC.length * game.intGridB[0].length * 4 + 3 + game.shortList.length * 2 + 1 + 1 + 4 + 8 + 100 + 5 + 1 + 4 + 4 + 1 + 1 + 1 + 1;
    return i;
  }
}
