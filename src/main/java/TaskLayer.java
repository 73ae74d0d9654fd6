/*
 * Runs per-body behaviour for a layer of game bodies, chosen by each body's type in three
 * callbacks: onUpdate for logic, drawEffects for extra drawing and onFrame for follow-up work.
 * Bodies share state through fields. Types 208 and 214 record their ids, npcsFrozen and padsFrozen
 * steer types 13 and 30, and animFrame with animating drives a beam sequence for type 30. That
 * sequence spawns a type-215 body and raises effectPending, which onFrame then consumes. Type 400
 * bodies act as triggers that move the mission script and set GameCanvas.gameState.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

import engine.core.Body;
import engine.core.Camera;
import engine.core.Collision;

public class TaskLayer extends Body
{
	GameCanvas game;
	/**
	 * Holds one row per body id and is indexed directly by id in updateState, so type-125 bodies
	 * need ids below 126. Column 2 is the random-action step and starts at 0 in every row.
	 */
	int stateTable[][];
	int counter=0;
	Random random;
	int buffer[];
	int bodyId;
	
public TaskLayer(GameCanvas game)
{
	super(true);
	this.game=game;
	random=new Random();
	 
	stateTable=new int[126][6];
	stateTable[bodyId][2]=0;
	stateTable[bodyId][3]=0;
}

/**
 * The type-215 body survives until the first onFrame after effectPending is raised. That call sets
 * game.enSound, starts the current MIDI track for three plays, and removes the body.
 */
public void onFrame(int id)
{
    switch(getType(id))
	{
		case 215:
			// effectPending is only raised by animation frame 13, so type 215 does nothing
			// until that frame has spawned its body.
			if((effectPending))
			{
				effectPending = false;
				
				game.enSound=1;
                GameUtil.playMusic((byte)3);
                
				remove(id,true);
			}
		break;
		
	}

}

/**
 * Only type 30 draws here, and only while animating is set. animFrame rises by one per call and
 * wraps to 0 after 26, so the frame numbers below count draw calls.
 */
public void drawEffects(Graphics g,int id)
{
    switch(getType(id))
	{
		case 30:
			if(animating)
	        {				
				switch(animFrame)
				{
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						// Frames 0-6 draw a 13-pixel beam of shaded strips from x-6 to x+6 and
						// remove the body saved by type 208 on every call. Each strip runs from
						// the body's screen y to the screen bottom; for example, screenHeight 320
						// and screen y 100 give a height of 220.
						g.setColor(72,82,118);
						g.fillRect(getX(id)-Camera.getOffsetX()-6,getY(id)-Camera.getOffsetY(),2,GameCanvas.screenHeight-getY(id)+Camera.getOffsetY());
						
						g.setColor(96,176,199);
						g.fillRect(getX(id)-Camera.getOffsetX()-4,getY(id)-Camera.getOffsetY(),1,GameCanvas.screenHeight-getY(id)+Camera.getOffsetY());
						
						g.setColor(183,214,228);
						g.fillRect(getX(id)-Camera.getOffsetX()-3,getY(id)-Camera.getOffsetY(),2,GameCanvas.screenHeight-getY(id)+Camera.getOffsetY());
						
						g.setColor(255,255,255);
						g.fillRect(getX(id)-Camera.getOffsetX()-1,getY(id)-Camera.getOffsetY(),3,GameCanvas.screenHeight-getY(id)+Camera.getOffsetY());
						
						g.setColor(183,214,228);
						g.fillRect(getX(id)-Camera.getOffsetX()+2,getY(id)-Camera.getOffsetY(),2,GameCanvas.screenHeight-getY(id)+Camera.getOffsetY());
						
						g.setColor(96,176,199);
						g.fillRect(getX(id)-Camera.getOffsetX()+4,getY(id)-Camera.getOffsetY(),1,GameCanvas.screenHeight-getY(id)+Camera.getOffsetY());
						
						g.setColor(72,82,118);
						g.fillRect(getX(id)-Camera.getOffsetX()+5,getY(id)-Camera.getOffsetY(),2,GameCanvas.screenHeight-getY(id)+Camera.getOffsetY());
						
						remove(savedKey,true);
					break;
					
					case 7:
					case 8:
					case 9:
						// Frames 7-9 narrow the beam to seven 1-pixel strips from x-3 to x+3 and
						// remove party member 0 on every call.
						g.setColor(72,82,118);
						g.fillRect(getX(id)-Camera.getOffsetX()-3,getY(id)-Camera.getOffsetY(),1,GameCanvas.screenHeight-getY(id)+Camera.getOffsetY());
						
						g.setColor(96,176,199);
						g.fillRect(getX(id)-Camera.getOffsetX()-2,getY(id)-Camera.getOffsetY(),1,GameCanvas.screenHeight-getY(id)+Camera.getOffsetY());
						
						g.setColor(183,214,228);
						g.fillRect(getX(id)-Camera.getOffsetX()-1,getY(id)-Camera.getOffsetY(),1,GameCanvas.screenHeight-getY(id)+Camera.getOffsetY());
						
						g.setColor(255,255,255);
						g.fillRect(getX(id)-Camera.getOffsetX(),getY(id)-Camera.getOffsetY(),1,GameCanvas.screenHeight-getY(id)+Camera.getOffsetY());
						
						g.setColor(183,214,228);
						g.fillRect(getX(id)-Camera.getOffsetX()+1,getY(id)-Camera.getOffsetY(),1,GameCanvas.screenHeight-getY(id)+Camera.getOffsetY());
						
						g.setColor(96,176,199);
						g.fillRect(getX(id)-Camera.getOffsetX()+2,getY(id)-Camera.getOffsetY(),1,GameCanvas.screenHeight-getY(id)+Camera.getOffsetY());
						
						g.setColor(72,82,118);
						g.fillRect(getX(id)-Camera.getOffsetX()+3,getY(id)-Camera.getOffsetY(),1,GameCanvas.screenHeight-getY(id)+Camera.getOffsetY());
						
						game.party.remove(0,true);
					break;
					
					case 10:
					case 11:
					case 12:
						g.setColor(72,82,118);
						g.fillRect(getX(id)-Camera.getOffsetX()-1,getY(id)-Camera.getOffsetY(),1,GameCanvas.screenHeight-getY(id)+Camera.getOffsetY());

						g.setColor(255,255,255);
						g.fillRect(getX(id)-Camera.getOffsetX(),getY(id)-Camera.getOffsetY(),1,GameCanvas.screenHeight-getY(id)+Camera.getOffsetY());
						
						g.setColor(72,82,118);
						g.fillRect(getX(id)-Camera.getOffsetX()+1,getY(id)-Camera.getOffsetY(),1,GameCanvas.screenHeight-getY(id)+Camera.getOffsetY());
					break;
					
					case 13:
					case 14:
						// animFrame is set to 15 and then incremented below, so the next sequence
						// resumes at 16 unless something resets it.
						spawn(getX(id),getY(id),(short)215,(byte)0,(byte)0,false,"",(byte)0,(byte)0,(byte)0,(short)-1);
						effectPending = true;
						animFrame = 15;
						animating = false;
					break;
					
					case 15:
					case 16:
					case 17:
						// The sprite-215 frames count down from 6 as animFrame rises and are drawn
						// one pixel left of the body.
						Collision.drawFrame(g,getX(id)-1,getY(id),(short)215,6,false); 
					break;
					
					case 18:
					case 19:
					case 20:
						Collision.drawFrame(g,getX(id)-1,getY(id),(short)215,5,false); 						
					break;
					
					case 21:
					case 22:
					case 23:
						Collision.drawFrame(g,getX(id)-1,getY(id),(short)215,4,false); 						
					break;
					
					case 24:
					case 25:
					case 26:
						// On frames 24-26, party member 0 is also put into action 82 on every
						// call.
						game.party.setAction(0,82,0);
						Collision.drawFrame(g,getX(id)-1,getY(id),(short)215,3,false); 						
					break;
					
					case 27:
					case 28:
					case 29:
						Collision.drawFrame(g,getX(id)-1,getY(id),(short)215,2,false);
					break;
					
					case 30:
					case 31:
						Collision.drawFrame(g,getX(id)-1,getY(id),(short)215,1,false);
					break;
					
					case 32:
					case 33:
						Collision.drawFrame(g,getX(id)-1,getY(id),(short)215,0,false);
					break;
					
				}
				
				animFrame++;
				
				if(animFrame>26)
				{
					animFrame=0;
				}   
			}
		break;
	}
}

public boolean npcsFrozen=false;
public boolean padsFrozen=false;
/**
 * Must be set from outside for drawEffects to run the type-30 sequence; frame 13 clears it.
 */
boolean animating=false;
int animFrame=15;
int reserved;
/**
 * Holds the id of the last type-208 body updated. If no 208 body has been updated yet, frames 0-6
 * remove id 0.
 */
int savedKey=0;
boolean effectPending=false;
int secondSavedKey=0;
/**
 * After any case that returns normally, animate(id) runs for every body.
 */
public void onUpdate(int id)
{
    switch(getType(id))
	{
	    case 99:
	        lastIndex=id;
	        
	        break;
	        
        case 125:   //随机动作
            updateState(id,getX(id),getY(id));
            break;
      
        case 13:
            // While npcsFrozen is set, action 0 is only set if the body is not already in it; while
            // it is clear, action 1 is set every tick.
            if(npcsFrozen == true)
            {
                if(getCode(id)!=0)
                {
                    setAction(id,0,0);
                }
            }
            else if(npcsFrozen == false)
            {
                setAction(id,1,0);
            }
            
        break;
        
        case 30:
            if(padsFrozen == true)
            {
                if(getCode(id)!=0)
                {
                    setAction(id,0,0);
                }
            }
            else if(padsFrozen == false)
            {
                setAction(id,1,0);
            }
            
        break;

        case 214://保存第二个按键
        {
            secondSavedKey = id;
            break;
        }
        
        case 208://保存键位
        {
            savedKey = id;
            break;
        }
        
		case 400:
			// Most tags remove the body after acting, so the trigger fires once. Tags 4 and 5 keep
			// the body, so it is met again on every update.
			if(getTag(id)==0)
			{
			    // Script failures are swallowed, and a throwing load skips the remove inside the
			    // try; gameState is still set.
			    try {
						remove(id,true);
						
				}			
				catch(Exception e){}
			    
			    GameCanvas.gameState = 1;
			}
			else if(getTag(id)==1)
			{
				try {
				    game.mission.script.loadScript("Game_JQ1");
					game.mission.script.jumpTo("plot_1");
					
					remove(id,true);
				}			
				catch(Exception e){}
			    
			    GameCanvas.gameState = 1;
				
			}
			else if(getTag(id)==2)
			{
				// Only stage 0 loads a new script and sets gameState. Stages 1-3 jump to labels in
				// whichever script is already loaded, and any other stage keeps the body.
				if(game.branchStage==0)
				{
				    try {
						game.mission.script.loadScript("Game_JQ2");
						game.mission.script.jumpTo("plot_2");
						
						remove(id,true);
					}			
					catch(Exception e){}
					
					remove(id,true);
				    GameCanvas.gameState = 1;
				}
	    		else if(game.branchStage==1){
	    			try {
	    				game.mission.script.jumpTo("Task_39_0");
						}			
						catch(Exception e){}
	    				remove(id,true);
	    			}
	    			else if(game.branchStage==2){
	    				try {
	    					game.mission.script.jumpTo("Task_40_0");
	    						}			
	    					catch(Exception e){}
	    				remove(id,true);
	    			}
	    			else if(game.branchStage==3){
	    				try {
	    					game.mission.script.jumpTo("Task_33_end");
	    						}			
	    					catch(Exception e){}
	    				remove(id,true);
	    			}
			}
			else if(getTag(id)==3){
				   try {
						game.mission.script.loadScript("Task_0");
						game.mission.script.jumpTo("Task_0");
						
						remove(id,true);
					}			
					catch(Exception e){}
					
				    GameCanvas.gameState = 1;
			}
			else if(getTag(id)==4){
				
				
			}
			else if(getTag(id)==5){
				
				
			}
			else if(getTag(id)==6){
				remove(id,true);
				
				
			}
			else if(getTag(id)==7)
			{
			    // taskDone makes Task_13 run once per TaskLayer; this branch sets gameState to 0,
			    // unlike the others.
			    if(game.mission.missionId==13 && !taskDone){
					taskDone=true;
					
					game.mission.script.jumpTo("Task_13");
			   
			        GameCanvas.gameState = 0;
			    }
			    remove(id,true);
			}
			else if(getTag(id)==8){
				try {
					remove(id,true);
				}			
				catch(Exception e){}
				
			}
			else if(getTag(id)==9){
				remove(id,true);
			}
			else if(getTag(id)==10)
			{
	    			// This call has no try, so an exception from jumpTo leaves onUpdate before
	    			// remove and animate run.
	    			game.mission.script.jumpTo("Task_26_0");
	    			remove(id,true);
	    	}
		break;
	       
	}
	
	animate(id);
}

int choices[]={3, 4, 5};
int lastIndex = 0;
int unusedCounter = 0;
public void updateState(int id,int x,int y)
{
	switch(stateTable[id][2])
	{
		case 0:	//随机选择一个动作
			// The remainder of nextInt() by 3 lies in -2..2, so abs gives 0..2. For example, -7 %
			// 3 = -1, which picks choices[1] = 4. The step then moves to 1, which has no case, so
			// each body picks only once.
			setAction(id,choices[Math.abs(random.nextInt()%3)],0);
			stateTable[id][2]=1;
		break;
		
	}
}


/**
 * Set when tag 7 runs Task_13 and never cleared in this class.
 */
boolean taskDone=false;
int maxStage = 3;


}
