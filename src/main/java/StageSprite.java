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
	public int targetIndex = 0;
	int[] slots = new int[] { -1, -1, -1, -1, -1 };
	int cooldown = 0;
	byte state = 0;
	public int score = 0;
	int pendingEvent = 0;
	/**
	 * Counted down by type-216 sprites. It is a field of the pool, so all type-216 sprites share
	 * one count.
	 */
	int reloadTicks = 10;
	byte phase = 0;
	boolean active = false;
	byte stepCount = 0;
	byte turnCount = 0;
	int hitCount = 0;
	int moveCount = 0;
	public int attackTicks;
	boolean dead = false;
	public boolean finished = false;
	byte mode;
	int lastTick = 0;
	int eventIndex = 0;
	int startFrame = 0;
	int currentEvent = 0;
	byte retryCount = 0;
	public int lives = 0;

	public StageSprite(GameCanvas game_)
	{
		super(true);
		this.game = game_;
		this.random= new Random();
	}

	/**
	 * super.onFrame runs first, and then each type decides whether it ends on this frame.
	 */
	public void onFrame(int event_handle)
	{
		super.onFrame(event_handle);
		switch(super.getType(event_handle))
		{
		case 18:
		{
			this.pendingEvent = event_handle;
		}
			break;
		case 20:
		{
			// While stage.trapsEnabled is set, a type-20 sprite at action 0 moves to action 1, where
			// onUpdate starts its proximity test.
			if(game.stage.trapsEnabled && super.getCode(event_handle)==0)
				setAction(event_handle, 1, 0);
			if(super.getCode(event_handle)==2)
				remove(event_handle, true);
			if(super.getCode(event_handle)==3)
			{
				// while introShown is set, the stage ends after the seventh step
				if(game.mission.introShown && stepCount == 7)
				{
					// Clearing introShown makes this branch fire once each time introShown is set.
					game.mission.waveCleared = true;
					game.hud.timer = 0;
					game.mission.introShown = false;
					game.hud.reset();
					remove(event_handle, true);
					// Leaving the switch here skips the stepCount increment, so stepCount stays at
					// 7.
					break;
				}
				// stepCount is a byte that every action-3 sprite advances, and only the value 7 is
				// tested.
				stepCount++;
				remove(event_handle, true);
			}
		}
			break;
		case 31:
		{
			if(super.getCode(event_handle)==0)
			{
				game.stage.busy = false;
				remove(event_handle, true);
			}
		}
			break;
		case 200:
		{
			if(super.getCode(event_handle)==5 ||
			   super.getCode(event_handle)==8 ||
			   super.getCode(event_handle)==11)
				remove(event_handle, true);
		}
			break;
		case 201:
		{
			game.party.lastActionSlot = -1;
			remove(event_handle, true);
			System.out.println("201");
		}
			break;
		case 202:
		{
			game.party.lastActionSlot = -1;
			System.out.println("202");
			remove(event_handle, true);
		}
			break;
		case 203:
		{
			if(super.getCode(event_handle)==0 ||
			   super.getCode(event_handle)==1 ||
			   super.getCode(event_handle)==2)
			{
				remove(event_handle, true);
				System.out.println("203");
			}
		}
			break;
		case 204:
		{
			if(super.getCode(event_handle)==9 ||
			   super.getCode(event_handle)==12 ||
			   super.getCode(event_handle)==15 ||
			   super.getCode(event_handle)==3 ||
			   super.getCode(event_handle)==4 ||
			   super.getCode(event_handle)==5 ||
			   super.getCode(event_handle)==6)
				remove(event_handle, true);
			// Only actions 3 to 6 clear the link. Actions 9, 12 and 15 are removed without
			// touching it.
			if(super.getCode(event_handle)==3 ||
			   super.getCode(event_handle)==4 ||
			   super.getCode(event_handle)==5 ||
			   super.getCode(event_handle)==6)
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
			if(super.getCode(event_handle)==0){	
				this.spawn(super.getX(event_handle), super.getY(event_handle)-50, 
						 (short)232, (byte)0, (byte)0, false, "", (byte)0, 
						 (byte)0, (byte)0, (short)-1);
			}else if(super.getCode(event_handle)==1){
				this.spawn(super.getX(event_handle), super.getY(event_handle)+50, 
						 (short)232, (byte)0, (byte)0, false, "", (byte)0, 
						 (byte)0, (byte)0, (short)-1);
			}else{
				if(super.isFlipped(event_handle))
				{
					this.spawn(super.getX(event_handle)-50, super.getY(event_handle), 
							 (short)232, (byte)0, (byte)0, false, "", (byte)0, 
							 (byte)0, (byte)0, (short)-1);
				}
				else
				{
					this.spawn(super.getX(event_handle)+50, super.getY(event_handle), 
							 (short)232, (byte)0, (byte)0, false, "", (byte)0, 
							 (byte)0, (byte)0, (short)-1);
				}
			}
			System.out.println("205");
			 // Removed after one spawn, so each type-205 sprite yields exactly one 232.
			 this.remove(event_handle, true);
		}
			break;
		case 206:
		{
			if(super.getCode(event_handle)==7 ||
			   super.getCode(event_handle)==10 ||
			   super.getCode(event_handle)==13){
				 this.remove(event_handle, true);
			}
			if(super.getCode(event_handle)==3){
				remove(event_handle, true);
			}
			if(super.getCode(event_handle)==4){
				remove(event_handle, true);
			}
			System.out.println("206");
		}
			break;
		case 207:
		{
			if(!isVisible(event_handle))
				remove(event_handle, true);
			System.out.println("207");
		}
			break;
		case 209:
		{
			remove(event_handle, true);
		}
			break;
		case 210:
		{
			remove(event_handle, true);
		}
			break;
		case 211:
		{
			if(game.mission.bombReady==true){
				game.stage.remove(game.stage.specialFlag, 
						true);	
				remove(event_handle, true);
			}
			remove(event_handle, true);
		}
			break;
		case 212:
		{
			remove(event_handle, true);
		}
			break;
		case 216:
		{
			// Post-decrement compares the old value. Starting from 10 it reads 10, 9, … 0, so
			// removal comes on the 11th call, and then the count is re-armed to 10.
			if(reloadTicks--<=0){
				this.remove(event_handle, true);
				reloadTicks = 10;
			}
		}
			break;
		case 231:
		{
			// onUpdate sets action 6 once the sprite falls below stage.dropY, and this frame
			// turns that into a HUD flash.
			if(super.getCode(event_handle)==6){
				game.hud.flash = true;
				remove(event_handle, true);
			}
		}
			break;
		case 232:
		{
			game.party.lastActionSlot = -1;
			remove(event_handle, true);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Only type 206 at action 4 is painted here. Each beam runs from world y 0 (screen y -offsetY)
	 * down to the sprite's y.
	 */
	public void drawEffects(Graphics graphics, int event_handle)
	{
		switch(getType(event_handle))
		{
		case 206:
		{
			if(getCode(event_handle)==4)
			{
				// thin beam
				if(getVariant(event_handle)==21 || getVariant(event_handle)==23)
				{
					graphics.setColor(72, 82, 118);
					graphics.fillRect(getX(event_handle) - Camera.getOffsetX() - 3, -Camera.getOffsetY(), 1, getY(event_handle) - 10);
					graphics.setColor(96, 176, 199);
					graphics.fillRect(getX(event_handle) - Camera.getOffsetX() - 2, -Camera.getOffsetY(), 1, getY(event_handle) - 10);
					graphics.setColor(183, 214, 228);
					graphics.fillRect(getX(event_handle) - Camera.getOffsetX() - 1, -Camera.getOffsetY(), 1, getY(event_handle) - 10);
					graphics.setColor(255, 255, 255);
					graphics.fillRect(getX(event_handle) - Camera.getOffsetX(), -Camera.getOffsetY(), 1, getY(event_handle) - 10);
					graphics.setColor(183, 214, 228);
					graphics.fillRect(getX(event_handle) - Camera.getOffsetX() + 1, -Camera.getOffsetY(), 1, getY(event_handle) - 10);
					graphics.setColor(96, 176, 199);
					graphics.fillRect(getX(event_handle) - Camera.getOffsetX() + 2, -Camera.getOffsetY(), 1, getY(event_handle) - 10);
					graphics.setColor(72, 82, 118);
					graphics.fillRect(getX(event_handle) - Camera.getOffsetX() + 3, -Camera.getOffsetY(), 1, getY(event_handle) - 10);
				}
				// wide beam
				if(getVariant(event_handle)==22)
				{
					graphics.setColor(72, 82, 118);
					graphics.fillRect(getX(event_handle) - Camera.getOffsetX() - 10, -Camera.getOffsetY(), 3, getY(event_handle));
					graphics.setColor(96, 176, 199);
					graphics.fillRect(getX(event_handle) - Camera.getOffsetX() - 7, -Camera.getOffsetY(), 2, getY(event_handle));
					graphics.setColor(183, 214, 228);
					graphics.fillRect(getX(event_handle) - Camera.getOffsetX() - 5, -Camera.getOffsetY(), 3, getY(event_handle));
					graphics.setColor(255, 255, 255);
					graphics.fillRect(getX(event_handle) - Camera.getOffsetX() - 2, -Camera.getOffsetY(), 5, getY(event_handle));
					graphics.setColor(183, 214, 228);
					graphics.fillRect(getX(event_handle) - Camera.getOffsetX() + 3, -Camera.getOffsetY(), 3, getY(event_handle));
					graphics.setColor(96, 176, 199);
					graphics.fillRect(getX(event_handle) - Camera.getOffsetX() + 6, -Camera.getOffsetY(), 2, getY(event_handle));
					graphics.setColor(72, 82, 118);
					graphics.fillRect(getX(event_handle) - Camera.getOffsetX() + 8, -Camera.getOffsetY(), 3, getY(event_handle));
				}
				// Variant 21 also matches the thin test above, so it paints both beams.
				if(getVariant(event_handle)==21)
				{
					graphics.setColor(72, 82, 118);
					graphics.fillRect(getX(event_handle) - Camera.getOffsetX() - 10, -Camera.getOffsetY(), 3, getY(event_handle));
					graphics.setColor(96, 176, 199);
					graphics.fillRect(getX(event_handle) - Camera.getOffsetX() - 7, -Camera.getOffsetY(), 2, getY(event_handle));
					graphics.setColor(183, 214, 228);
					graphics.fillRect(getX(event_handle) - Camera.getOffsetX() - 5, -Camera.getOffsetY(), 3, getY(event_handle));
					graphics.setColor(255, 255, 255);
					graphics.fillRect(getX(event_handle) - Camera.getOffsetX() - 2, -Camera.getOffsetY(), 5, getY(event_handle));
					graphics.setColor(183, 214, 228);
					graphics.fillRect(getX(event_handle) - Camera.getOffsetX() + 3, -Camera.getOffsetY(), 3, getY(event_handle));
					graphics.setColor(96, 176, 199);
					graphics.fillRect(getX(event_handle) - Camera.getOffsetX() + 6, -Camera.getOffsetY(), 2, getY(event_handle));
					graphics.setColor(72, 82, 118);
					graphics.fillRect(getX(event_handle) - Camera.getOffsetX() + 8, -Camera.getOffsetY(), 3, getY(event_handle));
				}
				// Variant 21 ends from drawEffects, after it has been painted this frame, once rageTimer
				// passes 40, and the player's beam fields are reset with it.
				if(game.party.rageTimer > 40 && getVariant(event_handle)==21)
				{
					remove(event_handle, true);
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
	 public void onUpdate(int event_handle)
		{	
			switch(super.getType(event_handle))
			{
			case 200:
			{
				if(game.phase==2)
				{
					if(getDirection(event_handle) == 2)
						remove(event_handle, true);
				}

				// A type-200 sprite survives only while the player's action is 55 to 63.
				int per = game.party.getCode(0);
				if ((per !=55)&&(per !=56)&&(per !=57)&&(per !=58)&&(per !=59)&&(per !=60)&&(per !=61)&&(per !=62)&&(per !=63))
					remove(event_handle, true);
			}
				break;
			case 201:
			{
				if(game.phase==0)
					resetIfOther(event_handle);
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
					resetIfOther(event_handle);
				else if(game.phase==1)
					resetIfOther(event_handle);
				else if(game.phase==2)
				{
				}
			}
				break;
			case 203:
			{
				this.currentEvent = event_handle;
				if(super.getCode(event_handle) == 0 || super.getCode(event_handle) == 1 || super.getCode(event_handle) == 2)
					remove(event_handle, true);
				// retryCount goes 0→1→2 on offscreen removals, and the third one resets it and
				// clears lastActionSlot.
				if(!isVisible(event_handle))
				{
					if(retryCount != 2){
						retryCount++;
					} else {
						retryCount = 0;
						game.party.lastActionSlot = -1;
					}
					remove(event_handle, true);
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
				if(super.getCode(event_handle)==3 ||
						super.getCode(event_handle)==4 ||
						super.getCode(event_handle)==5 ||
						super.getCode(event_handle)==6){
					// Actions 3 to 6 live only while their tag matches the player's action. Any
					// other action needs the player's action to be 64 to 72.
					resetIfOther(event_handle);
				}
				else
				{
					int per = game.party.getCode(0);
					if ((per !=64)&&(per !=65)&&(per !=66)&&(per !=67)&&(per !=68)&&(per !=69)&&(per !=70)&&(per !=71)&&(per !=72))
					{
						game.party.lastActionSlot = -1;
					
						remove(event_handle, true);
					}
				}
			
			}
				break;
				
			case 205:
			{
				currentEvent = event_handle;
			}
				break;
				
			case 206:
			{
				// Actions 3 and 4 are exempt. Any other action lives only while the player's
				// action is 73 to 81.
				if(super.getCode(event_handle)!=3 && super.getCode(event_handle)!=4)
				{
					if (game.party.getCode(0) == 73 || game.party.getCode(0) == 74 || 
							game.party.getCode(0) == 75 || game.party.getCode(0) == 76 ||
							game.party.getCode(0) == 77 || game.party.getCode(0) == 78 ||
							game.party.getCode(0) == 79 || game.party.getCode(0) == 80 ||
							game.party.getCode(0) == 81)
					{}
					else
					{
						
						remove(event_handle, true);
					}
				}
			}
				break;
				
			case  207:
			{			
				this.currentEvent = event_handle;
				this.lastTick = event_handle;
				// circle around the player while the orbit is active
				if(game.party.bossAlive){
					// Post-increment: the orbit ends on the 52nd update, when the value read is
					// 51.
					if((this.attackTicks++)>50){
						resetIfOther(event_handle);
						game.party.bossSpawned = false;
						game.party.bossAlive = false;
					}else{
						// The angle steps by 10 and is indexed modulo 120. Table entries are in
						// thousandths, so an entry of 500 gives an x offset of 60*500/1000 = 30 px
						// and a y offset of 35 px.
						short angle = (short)(this.getAngle(event_handle)+10);
						this.setAngle(event_handle, angle);
						setPosition(event_handle,
								(short)(game.party.getX(targetIndex)-(60*GameUtil.SIN_TABLE[(this.getAngle(event_handle))%120])/1000),
								(short)(game.party.getY(targetIndex)-(70*GameUtil.COS_TABLE[this.getAngle(event_handle)%120])/1000)
						 );
					}
				}else if(!game.party.bossAlive){
					resetIfOther(event_handle);
				}
				
				// Moves 20 px per update: direction 2 is left, 3 is right, 0 is up and 1 is down.
				if(getDirection(event_handle) == 2)
					this.setVelocity(event_handle, (byte)-20, (byte)0);
				else if(getDirection(event_handle) == 3)
					this.setVelocity(event_handle, (byte)20, (byte)0);
				else if(getDirection(event_handle) == 0)
					this.setVelocity(event_handle, (byte)0, (byte)-20);
				else if(getDirection(event_handle) == 1)
					this.setVelocity(event_handle, (byte)0, (byte)20);
				if(!isVisible(event_handle))
					remove(event_handle, true);
			}
			    break;
				
			case 231:
				// Action 5 falls 20 px per update until it is below stage.dropY, which switches
				// it to action 6.
				if(super.getCode(event_handle)==5){
					this.setVelocity(event_handle, (byte)0, (byte)20);
				}
				if(super.getY(event_handle)>game.stage.dropY){
					game.effectType = 2;
					game.startEffect(1);
					setAction(event_handle, 6, 0);
				}
				if(super.getCode(event_handle)==6){
					if(game.stage.impactTimer>0)
					remove(event_handle, true);
					// Hit test of this sprite's box against the player's box. Each overlapping
					// update takes stage.contactDamage from goldReserve and shows it.
					if(Collision.overlaps(super.getX(event_handle)+super.getLeftOffset(event_handle), getY(event_handle)+getTopOffset(event_handle), 
							            getWidth(event_handle), getHeight(event_handle), 
								        game.party.getX(targetIndex)+game.party.getLeftOffset(targetIndex),
								        game.party.getY(targetIndex)+game.party.getTopOffset(targetIndex), 
								        game.party.getWidth(targetIndex), 
								        game.party.getHeight(targetIndex))
					)
					
					    {
					    	game.stage.showDamage(game.stage.contactDamage,
									game.party.getX(0), 
									game.party.getY(0), 
										Math.abs(random.nextInt()%2));
							LevelScene.goldReserve = LevelScene.goldReserve - game.stage.contactDamage;
						// The (byte) cast keeps only the handle's low 8 bits, so handles above 127
						// become negative.
						game.effects.spawn((game.party.getX(targetIndex)), game.party.getY(targetIndex)+game.party.getTopOffset(targetIndex), 
								(short)210, (byte)0, (byte)0, false, "", (byte)0,
								(byte) (event_handle), (byte)0, (short)(-1));
					    }
				}
				
				break;
			case 18:
			{
				this.startFrame = event_handle;
			}
				break;
			case 20:
			{         
				if(super.getCode(event_handle)==1 ){
					// Tag and direction serve as 16-px grid coordinates. For example, tag 3 and
					// direction 2 give a 50x50 box from (23,7) to (73,57).
					if(Collision.overlaps(super.getX(event_handle), super.getY(event_handle), 1, 1,
							getTag(event_handle)*16-25, getDirection(event_handle)*16-25, 50, 50))
						{
						game.effectType = 5;
						game.startEffect(1);
						setAction(event_handle, 3, 0);
					}
				}
				
				// At action 3 the sprite damages the player on overlap, and onFrame then removes
				// it.
				if(super.getCode(event_handle)==3){
					if(Collision.overlaps(super.getX(event_handle)+super.getLeftOffset(event_handle), super.getY(event_handle)+super.getTopOffset(event_handle), 
								this.getWidth(event_handle), this.getHeight(event_handle),
								game.party.getX(targetIndex)+game.party.getLeftOffset(targetIndex),
								game.party.getY(targetIndex)+game.party.getTopOffset(targetIndex), 
								game.party.getWidth(targetIndex), 
								game.party.getHeight(targetIndex))
								
					){			    
					    	LevelScene.goldReserve = LevelScene.goldReserve - game.stage.contactDamage;
					    	game.stage.showDamage(game.stage.contactDamage,
									game.party.getX(0), 
									game.party.getY(0), 
										Math.abs(random.nextInt()%2));
					    	game.effects.spawn(
								(game.party.getX(targetIndex)), game.party.getY(targetIndex)+game.party.getTopOffset(targetIndex), 
								(short)210, (byte)0, (byte)0, false, "", (byte)0,
								(byte) (event_handle), (byte)0, (short)(-1));
						}
				}
			}
				break;
			case 199: {
				// Re-placed at (100,200) and set to action 5 on every update, which overrides any
				// movement.
				setPosition(event_handle, 100, 200);
				setAction(event_handle, 5, 0);
			}
				break;
			default:
				break;
			}	
			// keep the sprite attached to the player
			if(game.viewMode==0){
				if (super.getType(event_handle) == 18) {
               setPosition(event_handle, game.party.getX(0) + 9,
										game.party.getY(0) - 28);
				}
			}else{
				if(getType(event_handle) != 203 
						&& getType(event_handle) != 207
						&& getType(event_handle) != 210
						&& getType(event_handle) != 212
						&& getType(event_handle) != 211 
						&& getType(event_handle) != 209
						&& getType(event_handle) != 206
						&& getType(event_handle) != 18 
						&& getType(event_handle) != 20 
						&& getType(event_handle) != 205
						&& getType(event_handle) != 232) {
					setPosition(event_handle, 
							game.party.getX(0),
							game.party.getY(0));
				}
			}
			// Runs last, so it sees the positions set above.
			animate(event_handle);
		}
	 /**
	  * Removes the sprite and clears lastActionSlot when its tag differs from the player's action.
	  * endIfNotSame removes without clearing, and endIfNotPlayer compares against the boss's
	  * action instead.
	  */
	 public void resetIfOther(int event_handle) {

			if (super.getTag(event_handle) != game.party.getCode(0)) {
				game.party.lastActionSlot = -1;
			remove(event_handle, true);
			}
		}
		public void endIfNotSame(int event_handle) {

			if (super.getTag(event_handle) != game.party.getCode(0)) {
				remove(event_handle, true);
			}
		}
		public void endIfNotPlayer(int event_handle) {

			if (super.getTag(event_handle) != game.stage.getCode(0)) {
				remove(event_handle, true);
			}
		}
	 
		
}
