import engine.effects.layer.EffectLayer;

/**
 * Saves and restores game state as one record with id 1, in a fixed field order shared by
 * writeState, readState and getStateSize.
 */
public class StateSerializer {
	GameCanvas game;
	boolean ready;
	int counter;

	byte soundFlagA;
	byte tryFlag;
	int elseValue;
	int caseValue;
	byte nullFlag;

	byte gotoFlag;
	byte flagB3;
	byte flagA;
	byte charFlag;
	byte intFlag;
	byte forValue;

	byte[] buffer;
	short position;

  public StateSerializer(GameCanvas obj) {
    ready = false;
    counter = 0;
    soundFlagA = 0;
    tryFlag = 0;
    elseValue = 0;
    caseValue = 0;
    nullFlag = 0;
    gotoFlag = 0;
    flagB3 = 0;
    flagA = 0;
    charFlag = 0;
    intFlag = 0;
    forValue = 0;

    position = 0;
    game = obj;
  }

  /**
   * Resets the shared buffer and sizes it to computeBase bytes.
   */
  public void sendHeader() {
    ArchiveStore.clearBuffer();
    ArchiveStore.initBuffer(computeBase());
  }

  public void sendBlock() {
    ArchiveStore.readRecord((byte)1, computeBase());

	int i = 0;
    byte byte3 = ArchiveStore.readRecord((byte)1, 1)[i++];
    if(byte3 == -1) {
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
    intFlag = (byte)(game.session.musicMuted ? 0 : 1);
    charFlag = (byte)(game.sfxMuted ? 0 : 1);
    soundFlagA = (byte)(game.mission.mapVisible ? 0 : 1);
    nullFlag = (byte)(game.party.moving ? 0 : 1);
    gotoFlag = (byte)(game.dialog.visible ? 0 : 1);
    flagB3 = (byte)(game.mission.talkEnabled ? 0 : 1);
    elseValue = game.party.getX(0);
    flagA = (byte)(game.fastMode ? 0 : 1);
    caseValue = game.party.getY(0);
    // Narrowed to one byte, so mission indexes above 127 wrap. For example, 200 is stored as -56.
    tryFlag = (byte)game.mission.missionId;
    ArchiveStore.clearBuffer();
    ArchiveStore.initBuffer(getStateSize());
    ArchiveStore.writeByte(charFlag);
    ArchiveStore.writeInt(elseValue);
    ArchiveStore.writeInt(caseValue);
    for(int i = 0; i < game.mission.flags.length; i++)
      ArchiveStore.writeByte(game.mission.flags[i]);

    ArchiveStore.writeInt(game.lives);
    ArchiveStore.writeInt(game.savedTimer);
    ArchiveStore.writeByte(tryFlag);
    ArchiveStore.writeInt(game.party.waveNumber);
    ArchiveStore.writeInt(game.party.scoreGoal);
    ArchiveStore.writeInt(game.party.spawnTimer);
    ArchiveStore.writeInt(game.party.goldTarget);
    ArchiveStore.writeInt(game.party.goldReserve);
    ArchiveStore.writeInt(game.party.baseHealth);
    ArchiveStore.writeInt(game.party.coins);
    for(int i = 0; i < game.party.upgradeCosts.length; i++)
      ArchiveStore.writeInt(game.party.upgradeCosts[i]);

    ArchiveStore.writeInt(game.party.bonusPoints);
    ArchiveStore.writeInt(game.party.towerRange);
    ArchiveStore.writeInt(game.party.towerCooldown);
    ArchiveStore.writeInt(game.party.enemySpeed);
    ArchiveStore.writeInt(game.phase);
    ArchiveStore.writeShort(game.bonusScore);
    ArchiveStore.writeByte(game.cursorIndex);
    ArchiveStore.writeByte(game.bannerIndex);
    ArchiveStore.writeByte(flagB3);
    ArchiveStore.writeByte(flagA);
    ArchiveStore.writeByte(soundFlagA);
    ArchiveStore.writeInt(game.mission.missionCount);
    ArchiveStore.writeByte(game.party.keyCount);
    ArchiveStore.writeInt(game.stageIndex);
    ArchiveStore.writeByte(game.mission.missionFlag);
    ArchiveStore.writeByte(game.slotIndex);
    ArchiveStore.writeByte(game.inputMode);
    ArchiveStore.writeByte(intFlag);
    for(int i = 0; i < game.bytesA.length; i++)
      ArchiveStore.writeByte(game.bytesA[i]);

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

    // Every row is walked to the length of row 0, so each row must be at least that long.
    for(int i = 0; i < game.byteGridB.length; i++)
      for(int j = 0; j < game.byteGridB[0].length; j++)
        ArchiveStore.writeByte(game.byteGridB[i][j]);

    for(int i = 0; i < game.shortList.length; i++)
      ArchiveStore.writeShort(game.shortList[i]);

    ArchiveStore.writeByte(nullFlag);
    ArchiveStore.writeByte(gotoFlag);
    // The buffer is cleared right after it is written, so nothing from this save remains in it.
    ArchiveStore.writeRecord(ArchiveStore.getBuffer(), (byte)1);
    ArchiveStore.clearBuffer();
    game.sound.setVolumeLevel(0);
    game.sound.clearChannel(0);
    try
    {
      // Any exception here is ignored so the resource load below still runs after the record is
      // written.
      EffectLayer.setEffectMode(0);
    }
    catch(Exception exception) { }
    game.resources.load("xy");
  }

  /**
   * Fields are read in exactly the order writeState writes them. Any reorder, added field or width
   * change must be made in both methods and in getStateSize, or every later field decodes from the
   * wrong offset.
   */
  public void readState() {
    game.mission.script.resetScript();
    game.dataReady = true;
	int j = 0;
    byte abyte0[] = ArchiveStore.readRecord((byte)1, getStateSize());
    byte byte0 = ArchiveStore.readRecord((byte)1, 1)[j];
    if(byte0 == -1) {
    }
    charFlag = abyte0[j++];
    elseValue = ArchiveStore.toInt(abyte0[j++], abyte0[j++], abyte0[j++], abyte0[j++]);
    caseValue = ArchiveStore.toInt(abyte0[j++], abyte0[j++], abyte0[j++], abyte0[j++]);
    for(int i = 0; i < game.mission.flags.length; i++){
      game.mission.flags[i] = abyte0[j++];
    }

    game.lives = ArchiveStore.toInt(abyte0[j++], abyte0[j++], abyte0[j++], abyte0[j++]);
    game.savedTimer = ArchiveStore.toInt(abyte0[j++], abyte0[j++], abyte0[j++], abyte0[j++]);
    tryFlag = abyte0[j++];
    game.party.waveNumber = ArchiveStore.toInt(abyte0[j++], abyte0[j++], abyte0[j++], abyte0[j++]);
    game.party.scoreGoal = ArchiveStore.toInt(abyte0[j++], abyte0[j++], abyte0[j++], abyte0[j++]);
    game.party.spawnTimer = ArchiveStore.toInt(abyte0[j++], abyte0[j++], abyte0[j++], abyte0[j++]);
    game.party.goldTarget = ArchiveStore.toInt(abyte0[j++], abyte0[j++], abyte0[j++], abyte0[j++]);
    game.party.goldReserve = ArchiveStore.toInt(abyte0[j++], abyte0[j++], abyte0[j++], abyte0[j++]);
    game.party.baseHealth = ArchiveStore.toInt(abyte0[j++], abyte0[j++], abyte0[j++], abyte0[j++]);
    game.party.coins = ArchiveStore.toInt(abyte0[j++], abyte0[j++], abyte0[j++], abyte0[j++]);
    for(int k = 0; k < game.party.upgradeCosts.length; k++)
      game.party.upgradeCosts[k] = ArchiveStore.toInt(abyte0[j++], abyte0[j++], abyte0[j++], abyte0[j++]);

    game.party.bonusPoints = ArchiveStore.toInt(abyte0[j++], abyte0[j++], abyte0[j++], abyte0[j++]);
    game.party.towerRange = ArchiveStore.toInt(abyte0[j++], abyte0[j++], abyte0[j++], abyte0[j++]);
    game.party.towerCooldown = ArchiveStore.toInt(abyte0[j++], abyte0[j++], abyte0[j++], abyte0[j++]);
    game.party.enemySpeed = ArchiveStore.toInt(abyte0[j++], abyte0[j++], abyte0[j++], abyte0[j++]);
    game.phase = ArchiveStore.toInt(abyte0[j++], abyte0[j++], abyte0[j++], abyte0[j++]);
    game.bonusScore = ArchiveStore.toShort(abyte0[j++], abyte0[j++]);
    game.cursorIndex = abyte0[j++];
    game.bannerIndex = abyte0[j++];
    flagB3 = abyte0[j++];
    flagA = abyte0[j++];
    soundFlagA = abyte0[j++];
    game.mission.missionCount = ArchiveStore.toInt(abyte0[j++], abyte0[j++], abyte0[j++], abyte0[j++]);
    game.party.keyCount = abyte0[j++];
    game.stageIndex = ArchiveStore.toInt(abyte0[j++], abyte0[j++], abyte0[j++], abyte0[j++]);
    game.mission.missionFlag = abyte0[j++];
    game.slotIndex = abyte0[j++];
    game.inputMode = abyte0[j++];
    intFlag = abyte0[j++];
    for(int l = 0; l < game.bytesA.length; l++)
      game.bytesA[l] = abyte0[j++];

    for(int i1 = 0; i1 < game.shortGrid.length; i1++)
      for(int k1 = 0; k1 < game.shortGrid[i1].length; k1++)
        game.shortGrid[i1][k1] = ArchiveStore.toShort(abyte0[j++], abyte0[j++]);

    for(int j1 = 0; j1 < game.byteGrid.length; j1++)
      for(int l1 = 0; l1 < game.byteGrid[j1].length; l1++)
        game.byteGrid[j1][l1] = abyte0[j++];

    for(int k2 = 0; k2 < game.byteListA.length; k2++)
      game.byteListA[k2] = abyte0[j++];

    for(int k3 = 0; k3 < game.byteListB.length; k3++)
      game.byteListB[k3] = abyte0[j++];

    for(int l2 = 0; l2 < game.intGrid.length; l2++)
      for(int l3 = 0; l3 < game.intGrid[l2].length; l3++)
        game.intGrid[l2][l3] = ArchiveStore.toInt(abyte0[j++], abyte0[j++], abyte0[j++], abyte0[j++]);

    for(int i3 = 0; i3 < game.byteListC.length; i3++)
      game.byteListC[i3] = abyte0[j++];

    for(int l4 = 0; l4 < game.intGridB.length; l4++)
      for(int l5 = 0; l5 < game.intGridB[l4].length; l5++)
        game.intGridB[l4][l5] = ArchiveStore.toInt(abyte0[j++], abyte0[j++], abyte0[j++], abyte0[j++]);

    for(int i5 = 0; i5 < game.intGridC.length; i5++)
      for(int i6 = 0; i6 < game.intGridC[i5].length; i6++)
        game.intGridC[i5][i6] = ArchiveStore.toInt(abyte0[j++], abyte0[j++], abyte0[j++], abyte0[j++]);

    for(int l6 = 0; l6 < game.byteGridB.length; l6++)
      for(int l7 = 0; l7 < game.byteGridB[0].length; l7++)
        game.byteGridB[l6][l7] = abyte0[j++];

    for(int l8 = 0; l8 < game.shortList.length; l8++)
      game.shortList[l8] = ArchiveStore.toShort(abyte0[j++], abyte0[j++]);

    nullFlag = abyte0[j++];
    gotoFlag = abyte0[j++];
    // Stored inverted: 0 restores the setting as on.
    if(nullFlag == 0)
      game.party.moving = true;
    else
      game.party.moving = false;
    if(gotoFlag == 0)
      game.dialog.visible = true;
    else
      game.dialog.visible = false;
    if(flagB3 == 0)
      game.mission.talkEnabled = true;
    else
      game.mission.talkEnabled = false;
    try
    {
      // Sound errors are ignored so the rest of the restore still runs.
      game.sound.setChannel(0);
      game.sound.setLoop(0);
    }
    catch(Exception exception) { }
    EffectLayer.clearEffects(0);
    game.session.scrollLocked = false;
    // Uses the two values restored from the start of the record, so it must stay after they are
    // read.
    game.party.setPosition(0, elseValue, caseValue);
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
    // This overwrites the stageIndex just read from the record.
    game.stageIndex = game.phase;
    game.mission.openMission(tryFlag);
    game.session.frameCount = 0;
    game.resources.setKey("xy");

    if(flagA == 0)
      game.fastMode = true;
    else
      game.fastMode = false;
    if(soundFlagA == 0)
      game.mission.mapVisible = true;
    else
      game.mission.mapVisible = false;
    // Runs after openMission, so it sees the mission index that call leaves. It overrides the
    // stageIndex set from phase above.
    if(game.mission.missionId < 1)
      game.stageIndex = 0;
    if(charFlag == 0)
      game.sfxMuted = true;
    else
      game.sfxMuted = false;
    if(intFlag == 0)
      game.session.musicMuted = true;
    else
      game.session.musicMuted = false;
  }

  public void writeByte(byte byte0) {
	// position advances by one per byte written. Because it is a short, it wraps negative past
	// 32767.
	buffer[position++] = byte0; 
  }

  public void writeShort(short word0) {	
	// Little-endian: 0x1234 is stored as 34 then 12.
	buffer[position++] = (byte)(word0 & 0xFF);
	buffer[position++] = (byte)((word0 >> 8) & 0xFF);	
  }

  public void writeInt(int i) {
	// Little-endian: 0x01020304 is stored as 04 03 02 01.
	buffer[position++] = (byte)(i & 0xFF);
	buffer[position++] = (byte)((i >> 8)  & 0xFF);
	buffer[position++] = (byte)((i >> 16) & 0xFF);
	buffer[position++] = (byte)((i >> 24) & 0xFF);
  }

  static short toShort(byte byte0, byte byte1) {
	// Low byte first, matching writeShort. For example, toShort(0x34, 0x12) gives 0x1234.
	return (short)((byte0 & 0xFF) | ((byte1 << 8) & 0xFF00));
  }

  static int toInt(byte byte0, byte byte1, byte byte2, byte byte3)
  {
	// Each byte is masked before shifting so a negative byte does not sign-extend over the higher
	// bytes. For example, bytes 04 03 02 01 give 0x01020304, and FF FF FF FF gives -1.
	return (int)((byte0 & 0xFF) | ((byte1 << 8) & 0xFF00) | ((byte2 << 16) & 0xFF0000) | ((byte3 << 24) & 0xFF000000));
  }

  public int getStateSize() {
	int i = 0;
    // This total sizes the record buffer when saving and the read when loading, so it must grow or
    // shrink with every field added to or removed from writeState and readState. It assumes every
    // grid has at least one row and that all rows match row 0 in length.
    i += (game.shortGrid.length * game.shortGrid[0].length) * 2 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 * game.party.upgradeCosts.length + 4 + 4 + 4 + 4 + 4 + 4 + 2 + game.byteGrid.length * game.byteGrid[0].length + game.byteListA.length + game.byteListB.length + 1 + 4 + 4;
    i += game.mission.flags.length + 1 + (game.intGrid.length * game.intGrid[0].length) * 4 + game.byteListC.length + (game.intGridC.length * game.intGridC[0].length) * 4 + game.byteListC.length * game.intGridB[0].length * 4 + 3 + game.shortList.length * 2 + 1 + 1 + 4 + 8 + 100 + 5 + 1 + 4 + 4 + 1 + 1 + 1 + 1;
    return i;
  }
}
