/*
 * Per-frame and per-update behaviour for effect and stage sprites in a Body pool, each case keyed
 * on the sprite type and usually on its current action code. onUpdate runs the type's movement and
 * hit tests, then snaps sprites to the player depending on viewMode, then animates. onFrame mostly
 * decides when a sprite removes itself or spawns a follow-up. Both read and write shared game
 * state: party.lastActionSlot, hud, mission and stage flags, and LevelScene.life. Several fields
 * only record the last pool index seen for a type.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

import engine.core.Camera;
import engine.core.Body;
import engine.core.Collision;

/**
 * Per-type behaviour for stage sprites held in a Body pool. onFrame and onUpdate branch on the
 * sprite type, and drawEffects paints type 206. Many types clear game.party.lastActionSlot to -1 as they
 * remove themselves.
 */
public class StageSprite extends Body{
	GameCanvas game;
	Random random;
	/**
	 * Index into game.party used for hit tests and the orbit centre. Snapping to the player uses
	 * entry 0 instead.
	 */
	public int targetIndex = 0;
	int[] slots = new int[] { -1, -1, -1, -1, -1 };
	int nextSlot = 0;
	byte state = 0;
	public int score = 0;
	int pendingEvent = 0;
	/**
	 * One countdown shared by every type-216 sprite in this pool. From 10, onFrame removes a
	 * sprite on its 11th call and refills the countdown to 10.
	 */
	int reloadTicks = 10;
	byte phase = 0;
	boolean active = false;
	/**
	 * Counts type-20 action-3 removals that did not end the stage.
	 */
	byte stepCount = 0;
	byte turnCount = 0;
	int hitCount = 0;
	int moveCount = 0;
	/**
	 * Counted up by type 207 while orbitActive. The orbit ends on the update where the value
	 * before the increment exceeds 50, which is the 52nd update from 0.
	 */
	public int attackTicks;
	boolean dead = false;
	public boolean finished = false;
	byte mode;
	int orbitIndex = 0;
	int eventIndex = 0;
	int markerIndex = 0;
	/**
	 * Last pool index seen for type 203, 205 or 207 in onUpdate.
	 */
	int currentEffect = 0;
	byte offscreenCount = 0;
	public int lives = 0;

	public StageSprite(GameCanvas game_)
	{
		super(true);
		this.game = game_;
		this.random= new Random();
	}

	public void onFrame(int index)
	{
		super.onFrame(index);
		switch(super.getType(index))
		{
		case 18:
		{
			// Only records the index; the sprite is not removed.
			this.pendingEvent = index;
		}
			break;
		case 20:
		{
			// While stage.trapsEnabled is set, a type-20 sprite at action 0 moves to action 1, where
			// onUpdate starts its proximity test.
			if(game.stage.trapsEnabled && super.getCode(index)==0)
				setAction(index, 1, 0);
			// Actions 2 and 3 end the sprite on its next frame callback.
			if(super.getCode(index)==2)
				remove(index, true);
			if(super.getCode(index)==3)
			{
				// while introShown is set, the stage ends after the seventh step
				if(game.mission.introShown && stepCount == 7)
				{
					// Clearing introShown makes this branch fire once each time introShown is set.
					game.mission.waveCleared = true;
					game.hud.timer = 0;
					game.mission.introShown = false;
					game.hud.reset();
					remove(index, true);
					break;
				}
				// stepCount is not reset when the stage ends. So, once introShown is set again,
				// the next action-3 frame ends the stage at once.
				stepCount++;
				remove(index, true);
			}
		}
			break;
		case 31:
		{
			if(super.getCode(index)==0)
			{
				// Ends the busy state as the type-31 sprite finishes action 0.
				game.stage.busy = false;
				remove(index, true);
			}
		}
			break;
		case 200:
		{
			if(super.getCode(index)==5 ||
			   super.getCode(index)==8 ||
			   super.getCode(index)==11)
				remove(index, true);
		}
			break;
		case 201:
		{
			game.party.lastActionSlot = -1;
			remove(index, true);
			System.out.println("201");
		}
			break;
		case 202:
		{
			game.party.lastActionSlot = -1;
			System.out.println("202");
			remove(index, true);
		}
			break;
		case 203:
		{
			if(super.getCode(index)==0 ||
			   super.getCode(index)==1 ||
			   super.getCode(index)==2)
			{
				remove(index, true);
				System.out.println("203");
			}
		}
			break;
		case 204:
		{
			if(super.getCode(index)==9 ||
			   super.getCode(index)==12 ||
			   super.getCode(index)==15 ||
			   super.getCode(index)==3 ||
			   super.getCode(index)==4 ||
			   super.getCode(index)==5 ||
			   super.getCode(index)==6)
				remove(index, true);
			// Only actions 3 to 6 clear lastActionSlot; actions 9, 12 and 15 remove the sprite
			// without it.
			if(super.getCode(index)==3 ||
			   super.getCode(index)==4 ||
			   super.getCode(index)==5 ||
			   super.getCode(index)==6)
			{
				game.party.lastActionSlot = -1;
				System.out.println("204");
			}
		}
			break;
		case 205:
		{
			hitCount = 0;
			moveCount= 0;	
			// Spawns one type-232 sprite 50 px from this one: above it for action 0, below it for
			// action 1, otherwise ahead in the facing direction. The 232 clears lastActionSlot and
			// removes itself on its first frame.
			if(super.getCode(index)==0){	
				this.spawn(super.getX(index), super.getY(index)-50, 
						 (short)232, (byte)0, (byte)0, false, "", (byte)0, 
						 (byte)0, (byte)0, (short)-1);
			}else if(super.getCode(index)==1){
				this.spawn(super.getX(index), super.getY(index)+50, 
						 (short)232, (byte)0, (byte)0, false, "", (byte)0, 
						 (byte)0, (byte)0, (short)-1);
			}else{
				if(super.isFlipped(index))
				{
					this.spawn(super.getX(index)-50, super.getY(index), 
							 (short)232, (byte)0, (byte)0, false, "", (byte)0, 
							 (byte)0, (byte)0, (short)-1);
				}
				else
				{
					this.spawn(super.getX(index)+50, super.getY(index), 
							 (short)232, (byte)0, (byte)0, false, "", (byte)0, 
							 (byte)0, (byte)0, (short)-1);
				}
			}
			System.out.println("205");
			 this.remove(index, true);
		}
			break;
		case 206:
		{
			// Actions 3 and 4 skip the player-action check in onUpdate, so they end here instead.
			if(super.getCode(index)==7 ||
			   super.getCode(index)==10 ||
			   super.getCode(index)==13){
				 this.remove(index, true);
			}
			if(super.getCode(index)==3){
				remove(index, true);
			}
			if(super.getCode(index)==4){
				remove(index, true);
			}
			System.out.println("206");
		}
			break;
		case 207:
		{
			// Here type 207 ends only when off screen; onUpdate also removes it when off screen or
			// when the orbit ends.
			if(!isVisible(index))
				remove(index, true);
			System.out.println("207");
		}
			break;
		case 209:
		{
			remove(index, true);
		}
			break;
		case 210:
		{
			remove(index, true);
		}
			break;
		case 211:
		{
			// With bombReady set, the stage sprite at specialFlag is removed as well; this sprite
			// removes itself either way.
			if(game.mission.bombReady==true){
				game.stage.remove(game.stage.specialFlag, 
						true);	
				remove(index, true);
			}
			remove(index, true);
		}
			break;
		case 212:
		{
			remove(index, true);
		}
			break;
		case 216:
		{
			if(reloadTicks--<=0){
				this.remove(index, true);
				reloadTicks = 10;
			}
		}
			break;
		case 231:
		{
			// onUpdate sets action 6 once the sprite falls below stage.dropY, and this frame
			// turns that into a HUD flash.
			if(super.getCode(index)==6){
				game.hud.flash = true;
				remove(index, true);
			}
		}
			break;
		case 232:
		{
			game.party.lastActionSlot = -1;
			remove(index, true);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Paints type-206 action-4 beams as vertical bars from world y 0 down towards the sprite.
	 * Screen positions subtract the camera offsets, so both ends scroll with the camera.
	 */
	public void drawEffects(Graphics graphics, int index)
	{
		switch(getType(index))
		{
		case 206:
		{
			if(getCode(index)==4)
			{
				// thin beam
				if(getVariant(index)==21 || getVariant(index)==23)
				{
					graphics.setColor(72, 82, 118);
					graphics.fillRect(getX(index) - Camera.getOffsetX() - 3, -Camera.getOffsetY(), 1, getY(index) - 10);
					graphics.setColor(96, 176, 199);
					graphics.fillRect(getX(index) - Camera.getOffsetX() - 2, -Camera.getOffsetY(), 1, getY(index) - 10);
					graphics.setColor(183, 214, 228);
					graphics.fillRect(getX(index) - Camera.getOffsetX() - 1, -Camera.getOffsetY(), 1, getY(index) - 10);
					graphics.setColor(255, 255, 255);
					graphics.fillRect(getX(index) - Camera.getOffsetX(), -Camera.getOffsetY(), 1, getY(index) - 10);
					graphics.setColor(183, 214, 228);
					graphics.fillRect(getX(index) - Camera.getOffsetX() + 1, -Camera.getOffsetY(), 1, getY(index) - 10);
					graphics.setColor(96, 176, 199);
					graphics.fillRect(getX(index) - Camera.getOffsetX() + 2, -Camera.getOffsetY(), 1, getY(index) - 10);
					graphics.setColor(72, 82, 118);
					graphics.fillRect(getX(index) - Camera.getOffsetX() + 3, -Camera.getOffsetY(), 1, getY(index) - 10);
				}
				// wide beam
				if(getVariant(index)==22)
				{
					graphics.setColor(72, 82, 118);
					graphics.fillRect(getX(index) - Camera.getOffsetX() - 10, -Camera.getOffsetY(), 3, getY(index));
					graphics.setColor(96, 176, 199);
					graphics.fillRect(getX(index) - Camera.getOffsetX() - 7, -Camera.getOffsetY(), 2, getY(index));
					graphics.setColor(183, 214, 228);
					graphics.fillRect(getX(index) - Camera.getOffsetX() - 5, -Camera.getOffsetY(), 3, getY(index));
					graphics.setColor(255, 255, 255);
					graphics.fillRect(getX(index) - Camera.getOffsetX() - 2, -Camera.getOffsetY(), 5, getY(index));
					graphics.setColor(183, 214, 228);
					graphics.fillRect(getX(index) - Camera.getOffsetX() + 3, -Camera.getOffsetY(), 3, getY(index));
					graphics.setColor(96, 176, 199);
					graphics.fillRect(getX(index) - Camera.getOffsetX() + 6, -Camera.getOffsetY(), 2, getY(index));
					graphics.setColor(72, 82, 118);
					graphics.fillRect(getX(index) - Camera.getOffsetX() + 8, -Camera.getOffsetY(), 3, getY(index));
				}
				// Variant 21 draws both beams; this wide one is painted over the thin one drawn
				// above.
				if(getVariant(index)==21)
				{
					graphics.setColor(72, 82, 118);
					graphics.fillRect(getX(index) - Camera.getOffsetX() - 10, -Camera.getOffsetY(), 3, getY(index));
					graphics.setColor(96, 176, 199);
					graphics.fillRect(getX(index) - Camera.getOffsetX() - 7, -Camera.getOffsetY(), 2, getY(index));
					graphics.setColor(183, 214, 228);
					graphics.fillRect(getX(index) - Camera.getOffsetX() - 5, -Camera.getOffsetY(), 3, getY(index));
					graphics.setColor(255, 255, 255);
					graphics.fillRect(getX(index) - Camera.getOffsetX() - 2, -Camera.getOffsetY(), 5, getY(index));
					graphics.setColor(183, 214, 228);
					graphics.fillRect(getX(index) - Camera.getOffsetX() + 3, -Camera.getOffsetY(), 3, getY(index));
					graphics.setColor(96, 176, 199);
					graphics.fillRect(getX(index) - Camera.getOffsetX() + 6, -Camera.getOffsetY(), 2, getY(index));
					graphics.setColor(72, 82, 118);
					graphics.fillRect(getX(index) - Camera.getOffsetX() + 8, -Camera.getOffsetY(), 3, getY(index));
				}
				// Variant 21 ends from drawEffects, after it has been painted this frame, once rageTimer
				// passes 40, and the player's beam fields are reset with it.
				if(game.party.rageTimer > 40 && getVariant(index)==21)
				{
					remove(index, true);
					game.party.teleportFlag = 0;
					game.party.lastActionSlot = -1;
					game.party.rageTimer = 0;
					game.party.rageMode = false;
				}
			}
		}
			break;
		default:
			break;
		}
	}

	 /**
	  * Runs the per-type logic, then any attachment to the player, and then animate.
	  */
	 public void onUpdate(int index)
		{	
			switch(super.getType(index))
			{
			case 200:
			{
				// In phase 2, a type-200 sprite facing direction 2 is removed.
				if(game.phase==2)
				{
					if(getDirection(index) == 2)
						remove(index, true);
				}

				// Type 200 lives only while the player's action (party entry 0) is one of 55 to
				// 63.
				int playerAction = game.party.getCode(0);
				if ((playerAction !=55)&&(playerAction !=56)&&(playerAction !=57)&&(playerAction !=58)&&(playerAction !=59)&&(playerAction !=60)&&(playerAction !=61)&&(playerAction !=62)&&(playerAction !=63))
					remove(index, true);
			}
				break;
			case 201:
			{
				// Type 201 checks the player's action only in phase 0; type 202 also checks it in
				// phase 1.
				if(game.phase==0)
					resetIfOther(index);
				else if(game.phase==1)
				{
				}
	             else if(game.phase==2)
	            {
	            }
			}
				break;
			case 202:
			{
				if(game.phase==0)
					resetIfOther(index);
				else if(game.phase==1)
					resetIfOther(index);
				else if(game.phase==2)
				{
				}
			}
				break;
			case 203:
			{
				this.currentEffect = index;
				if(super.getCode(index) == 0 || super.getCode(index) == 1 || super.getCode(index) == 2)
					remove(index, true);
				// offscreenCount goes 0→1→2 on offscreen removals, and the third one resets it and
				// clears lastActionSlot.
				if(!isVisible(index))
				{
					if(offscreenCount != 2){
						offscreenCount++;
					} else {
						offscreenCount = 0;
						game.party.lastActionSlot = -1;
					}
					remove(index, true);
				}
			}
				break;
				
			case 204:
			{
				if(game.phase == 0)
				{
					
				}else if(game.phase == 1)
				{
					
				}
				if(super.getCode(index)==3 ||
						super.getCode(index)==4 ||
						super.getCode(index)==5 ||
						super.getCode(index)==6){
					// Actions 3 to 6 end when the player's action differs from the tag. Other
					// actions use the fixed range 64 to 72 below, which also clears
					// lastActionSlot.
					resetIfOther(index);
				}
				else
				{
					int playerAction = game.party.getCode(0);
					if ((playerAction !=64)&&(playerAction !=65)&&(playerAction !=66)&&(playerAction !=67)&&(playerAction !=68)&&(playerAction !=69)&&(playerAction !=70)&&(playerAction !=71)&&(playerAction !=72))
					{
						game.party.lastActionSlot = -1;
					
						remove(index, true);
					}
				}
			
			}
				break;
				
			case 205:
			{
				currentEffect = index;
			}
				break;
				
			case 206:
			{
				if(super.getCode(index)!=3 && super.getCode(index)!=4)
				{
					// Except in actions 3 and 4, type 206 lives only while the player's action is
					// one of 73 to 81.
					if (game.party.getCode(0) == 73 || game.party.getCode(0) == 74 || 
							game.party.getCode(0) == 75 || game.party.getCode(0) == 76 ||
							game.party.getCode(0) == 77 || game.party.getCode(0) == 78 ||
							game.party.getCode(0) == 79 || game.party.getCode(0) == 80 ||
							game.party.getCode(0) == 81)
					{}
					else
					{
						
						remove(index, true);
					}
				}
			}
				break;
				
			case  207:
			{			
				this.currentEffect = index;
				this.orbitIndex = index;
				// circle around the player while the orbit is active
				if(game.party.orbitActive){
					if((this.attackTicks++)>50){
						resetIfOther(index);
						game.party.orbitUsed = false;
						game.party.orbitActive = false;
					}else{
						// The stored angle grows by 10 each update and is reduced mod 120 only for
						// the table lookup, so positions repeat every 12 updates. Table values are
						// scaled by 60 for x and 70 for y, then divided by 1000, giving an oval
						// around the player.
						short angle = (short)(this.getAngle(index)+10);
						this.setAngle(index, angle);
						setPosition(index,
								(short)(game.party.getX(targetIndex)-(60*GameUtil.SIN_TABLE[(this.getAngle(index))%120])/1000),
								(short)(game.party.getY(targetIndex)-(70*GameUtil.COS_TABLE[this.getAngle(index)%120])/1000)
						 );
					}
				}else if(!game.party.orbitActive){
					resetIfOther(index);
				}
				
				// Velocity follows the facing direction: direction 2 gives x -20, 3 gives x +20, 0
				// gives y -20 and 1 gives y +20.
				if(getDirection(index) == 2)
					this.setVelocity(index, (byte)-20, (byte)0);
				else if(getDirection(index) == 3)
					this.setVelocity(index, (byte)20, (byte)0);
				else if(getDirection(index) == 0)
					this.setVelocity(index, (byte)0, (byte)-20);
				else if(getDirection(index) == 1)
					this.setVelocity(index, (byte)0, (byte)20);
				if(!isVisible(index))
					remove(index, true);
			}
			    break;
				
			case 231:
				// Action 5 falls 20 px per update until it is below stage.dropY, which switches
				// it to action 6.
				if(super.getCode(index)==5){
					this.setVelocity(index, (byte)0, (byte)20);
				}
				// This runs on every update the sprite stays below dropY, not only the first one.
				if(super.getY(index)>game.stage.dropY){
					game.effectType = 2;
					game.startEffect(1);
					setAction(index, 6, 0);
				}
				if(super.getCode(index)==6){
					// Once impactTimer is positive the sprite removes itself, but the hit test
					// below still runs in that update.
					if(game.stage.impactTimer>0)
					remove(index, true);
					// Hit test of this sprite's box against the player's box. Each overlapping
					// update takes stage.contactDamage from life and shows it.
					if(Collision.overlaps(super.getX(index)+super.getLeftOffset(index), getY(index)+getTopOffset(index), 
							            getWidth(index), getHeight(index), 
								        game.party.getX(targetIndex)+game.party.getLeftOffset(targetIndex),
								        game.party.getY(targetIndex)+game.party.getTopOffset(targetIndex), 
								        game.party.getWidth(targetIndex), 
								        game.party.getHeight(targetIndex))
					)
					
					    {
					    	// The last argument is 0 or 1, because nextInt()%2 is -1, 0 or 1
					    	// before abs.
					    	game.stage.showDamage(game.stage.contactDamage,
									game.party.getX(0), 
									game.party.getY(0), 
										Math.abs(random.nextInt()%2));
							LevelScene.life = LevelScene.life - game.stage.contactDamage;
						// The (byte) cast keeps only the index's low 8 bits, so indexes above 127
						// become negative.
						game.effects.spawn((game.party.getX(targetIndex)), game.party.getY(targetIndex)+game.party.getTopOffset(targetIndex), 
								(short)210, (byte)0, (byte)0, false, "", (byte)0,
								(byte) (index), (byte)0, (short)(-1));
					    }
				}
				
				break;
			case 18:
			{
				this.markerIndex = index;
			}
				break;
			case 20:
			{         
				if(super.getCode(index)==1 ){
					// The sprite's own point is tested against a 50x50 square centred on (tag*16,
					// direction*16). With tag 3 and direction 2, the square spans x 23 to 73 and y
					// 7 to 57. Moving to action 3 starts contact damage below, and onFrame then
					// counts and removes the sprite.
					if(Collision.overlaps(super.getX(index), super.getY(index), 1, 1,
							getTag(index)*16-25, getDirection(index)*16-25, 50, 50))
						{
						game.effectType = 5;
						game.startEffect(1);
						setAction(index, 3, 0);
					}
				}
				
				if(super.getCode(index)==3){
					if(Collision.overlaps(super.getX(index)+super.getLeftOffset(index), super.getY(index)+super.getTopOffset(index), 
								this.getWidth(index), this.getHeight(index),
								game.party.getX(targetIndex)+game.party.getLeftOffset(targetIndex),
								game.party.getY(targetIndex)+game.party.getTopOffset(targetIndex), 
								game.party.getWidth(targetIndex), 
								game.party.getHeight(targetIndex))
								
					){			    
					    	// Each overlapping update costs contactDamage. So 5 updates of overlap
					    	// with contactDamage 2 cost 10 life.
					    	LevelScene.life = LevelScene.life - game.stage.contactDamage;
					    	game.stage.showDamage(game.stage.contactDamage,
									game.party.getX(0), 
									game.party.getY(0), 
										Math.abs(random.nextInt()%2));
					    	game.effects.spawn(
								(game.party.getX(targetIndex)), game.party.getY(targetIndex)+game.party.getTopOffset(targetIndex), 
								(short)210, (byte)0, (byte)0, false, "", (byte)0,
								(byte) (index), (byte)0, (short)(-1));
						}
				}
			}
				break;
			case 199: {
				// Pinned to (100, 200) in action 5 on every update.
				setPosition(index, 100, 200);
				setAction(index, 5, 0);
			}
				break;
			default:
				break;
			}	
			// keep the sprite attached to the player
			if(game.viewMode==0){
				if (super.getType(index) == 18) {
               setPosition(index, game.party.getX(0) + 9,
										game.party.getY(0) - 28);
				}
			}else{
				if(getType(index) != 203 
						&& getType(index) != 207
						&& getType(index) != 210
						&& getType(index) != 212
						&& getType(index) != 211 
						&& getType(index) != 209
						&& getType(index) != 206
						&& getType(index) != 18 
						&& getType(index) != 20 
						&& getType(index) != 205
						&& getType(index) != 232) {
					setPosition(index, 
							game.party.getX(0),
							game.party.getY(0));
				}
			}
			animate(index);
		}
	 /**
	  * Removes the sprite and clears lastActionSlot when its tag differs from the player's action.
	  * endIfNotSame removes without clearing, and endIfNotEnemy compares against the first enemy's
	  * action instead.
	  */
	 public void resetIfOther(int index) {

			// Compares against party entry 0, not targetIndex.
			if (super.getTag(index) != game.party.getCode(0)) {
				game.party.lastActionSlot = -1;
			remove(index, true);
			}
		}
		public void endIfNotSame(int index) {

			if (super.getTag(index) != game.party.getCode(0)) {
				remove(index, true);
			}
		}
		public void endIfNotEnemy(int index) {

			// Uses the action of stage entry 0.
			if (super.getTag(index) != game.stage.getCode(0)) {
				remove(index, true);
			}
		}
	 
		
}
