/*
 * Runs the front-end screens (intro splash, music prompt, main menu, music setting, help, about,
 * more games, no-save and overwrite prompts) as a state machine keyed by screenState. drawScreen
 * paints whichever state is current, and the intro times itself by counting drawScreen calls.
 * onKey moves between states. Both share the same fields and the canvas's msgBox, which onKey and
 * the painters fill, page and reset. The menu is left through GameCanvas.setState(3), after
 * newGame for a fresh start, or through navigator.exit.
 */
import javax.microedition.lcdui.Graphics;

public class MenuPanel {

	/**
	 * Static, so every MenuPanel shares it; set to true just before GameCanvas.setState(3) when a
	 * saved game is continued.
	 */
	static boolean shouldExit=false;
	GameCanvas game;
	int screenState=7;
	int frameCount=0;
	/**
	 * Set true only by the registered menu when continue is chosen with no save; this class never
	 * clears it.
	 */
	boolean confirmedAction=false;
	/**
	 * Main menu cursor, wrapped by onKey into 0..menuIcons.length-1; it picks both the icon drawn
	 * and the branch taken on select.
	 */
	int menuIndex=0;
	/**
	 * In state 0, false hides the cursor and makes onKey ignore every key; answering the music
	 * question sets it back to true.
	 */
	boolean showBars=true;
	/**
	 * When true, the main menu cursor is not drawn, though keys are still handled.
	 */
	boolean skipUpdate=false;
	boolean gameStarted=false;
	/**
	 * Set to 0 by left and 1 by right, only while on the music setting screen.
	 */
	byte selectedOption=0;
	int scrollOffset=0;
	/**
	 * Rebuilt on every about-screen frame, but reaches msgBox only when msgBox is empty.
	 */
	String scrollableText;
	/**
	 * 0 is the topic list; 1..6 is the open topic, set to helpIndex+1 when a topic is selected.
	 */
	int helpPage=0;
	/**
	 * Highlighted help topic, wrapped within 0..5 to match the six labels drawn on the list.
	 */
	int helpIndex=0;
	byte charTime=30;
	/**
	 * Topic texts loaded into msgBox by onKey with a 300-pixel box height, matched to helpIndex
	 * 0..5 in order.
	 */
	String instructionPage0="方向键和数字键2、4、6、8#r控制角色移动,#r5号键为攻击,数字键#r1、3、7、9、*、0、#号键#r可以设置快捷技能和药品";
	String instructionPage1="角色每把武器固定有#r3个攻击技能以及8个被动技能，#r每个技能能够升级到5级，#r角色攻击技能每个技能升级满后，#r才会开启下一个技能。#r当角色3个攻击技能都#r升级满5级后会开启隐藏技能。#r8个角色被动技能，可以任意升级。";
	String instructionPage2="游戏中提供3把武器供角色选择，#r玩家可以在菜单中更换武器。#r每把武器可以升级，武器一共能够升级9级，#r每升一级提升武器攻击力";
	String instructionPage3="合成：#r游戏中怪物身上会掉落3种颜色的宝石碎片，#r用这些碎片能够合成3种颜色的宝石。#r每种颜色宝石分为初级，中级，高级。也可合成#r多彩宝石和钻石，每种#r合成出的宝石镶嵌后#r会相应的增加角色属性。";
	String instructionPage4="镶嵌：#r角色菜单中有一个镶嵌图谱，#r合成出的宝石可以镶嵌在图中，#r固定位置能够镶嵌固定的宝石，#r满足条件后会开启镶嵌下一个宝石。#r镶嵌后的宝石不能够删除，但是可以替换。";
	String instructionPage5="自动回血：#r在角色信息栏中选择设置#r可以设置角色回血和回蓝的多少，#r设置完后，角色在游戏中自动恢复。#r装备更换：#r角色背包物品菜单中能够装备防具，#r装备后的防具不能够拿下来，但是能替换。";
	String musicQuestion="是否开启音乐？";
	/**
	 * Call counter for drawIntro; though a byte, it is reset at 47 or 22, far below overflow.
	 */
	byte frameCounter=0;
	/**
	 * Intro step: in the demo build 0 shows splashA, 1 shows splashB, and 2 hands over to the
	 * music question.
	 */
	byte animState=0;


  /**
   * Keeps the canvas whose images, font, flags and msgBox every painter and key handler here uses.
   */
  public MenuPanel(GameCanvas aly)
 {
    game=aly;
  }

	// helpPage 0 shows the topic list, 1..6 show the chosen topic text
	public void drawHelpPage(Graphics g)
	{
		switch(helpPage)
		{
		 case 0:{
       g.setClip(0,0, GameCanvas.screenWidth,  GameCanvas.screenHeight);
			for(int i=0;i<6;i++)
			{
			 // Labels are centred in rows 30 pixels apart from y=17, so menuLabels needs at least
			 // six entries.
			 g.drawString(game.menuLabels[i],game.screenWidth/2-GameCanvas.font.stringWidth(game.menuLabels[i])/2,17+i*30,0);
			}
			
			// arrowImage is drawn in halves: its left half clipped to the bottom-left corner, its
			// right half to the bottom-right. Drawing at screenWidth-2*(w/2) lines the right half
			// up with the edge even for odd widths: w=61, screenWidth=240 draws at x=180 with clip
			// 210..240, showing image columns 30..59.
			g.setClip(0,game.screenHeight-game.arrowImage.getHeight(),game.arrowImage.getWidth()/2,game.arrowImage.getHeight());
			g.drawImage(game.arrowImage,0,game.screenHeight-game.arrowImage.getHeight(),0);
			g.setClip(game.screenWidth-game.arrowImage.getWidth()/2,game.screenHeight-game.arrowImage.getHeight(),game.arrowImage.getWidth()/2,game.arrowImage.getHeight());
			g.drawImage(game.arrowImage,game.screenWidth-2*(game.arrowImage.getWidth()/2),game.screenHeight-game.arrowImage.getHeight(),0);
			// Full clip is restored first, otherwise the cursor icon would be cut to the arrow
			// corner.
			g.setClip(0,0, GameCanvas.screenWidth,  GameCanvas.screenHeight);
			// Cursor icon sits left of the centred labels and 4 pixels below its row's top:
			// helpIndex 2 puts it at y=81 against a label at y=77.
			g.drawImage(game.icons[3],game.screenWidth/2-game.cursorImage.getWidth()/2-game.icons[3].getWidth()-3,21+helpIndex*30,0);
		 
		 }break;
		// Cases 1 to 6 are identical; which topic shows depends only on the text onKey put in
		// msgBox.
		case 1:{
		      g.setClip(0,0, GameCanvas.screenWidth,  GameCanvas.screenHeight);
		      g.setColor(0x00);
			    g.fillRect(0,0,GameCanvas.screenWidth, GameCanvas.screenHeight);
			    game.msgBox.paint(g,10,10);
			    // Topic pages draw only the right half of arrowImage.
			    g.setClip(game.screenWidth-game.arrowImage.getWidth()/2,game.screenHeight-game.arrowImage.getHeight(),game.arrowImage.getWidth()/2,game.arrowImage.getHeight());
			  	g.drawImage(game.arrowImage,game.screenWidth-2*(game.arrowImage.getWidth()/2),game.screenHeight-game.arrowImage.getHeight(),0);
			 }break;
		case 2:{
		      g.setClip(0,0, GameCanvas.screenWidth,  GameCanvas.screenHeight);
		      g.setColor(0x00);
			    g.fillRect(0,0,GameCanvas.screenWidth, GameCanvas.screenHeight);
			    game.msgBox.paint(g,10,10);
			    g.setClip(game.screenWidth-game.arrowImage.getWidth()/2,game.screenHeight-game.arrowImage.getHeight(),game.arrowImage.getWidth()/2,game.arrowImage.getHeight());
			  	g.drawImage(game.arrowImage,game.screenWidth-2*(game.arrowImage.getWidth()/2),game.screenHeight-game.arrowImage.getHeight(),0);
			 }break;

		case 3:{
		      g.setClip(0,0, GameCanvas.screenWidth,  GameCanvas.screenHeight);
		      g.setColor(0x00);
			    g.fillRect(0,0,GameCanvas.screenWidth, GameCanvas.screenHeight);
			    game.msgBox.paint(g,10,10);
			    g.setClip(game.screenWidth-game.arrowImage.getWidth()/2,game.screenHeight-game.arrowImage.getHeight(),game.arrowImage.getWidth()/2,game.arrowImage.getHeight());
			  	g.drawImage(game.arrowImage,game.screenWidth-2*(game.arrowImage.getWidth()/2),game.screenHeight-game.arrowImage.getHeight(),0);
			 }break;
		case 4:{
		      g.setClip(0,0, GameCanvas.screenWidth,  GameCanvas.screenHeight);
		      g.setColor(0x00);
			    g.fillRect(0,0,GameCanvas.screenWidth, GameCanvas.screenHeight);
			    game.msgBox.paint(g,10,10);
					g.setClip(game.screenWidth-game.arrowImage.getWidth()/2,game.screenHeight-game.arrowImage.getHeight(),game.arrowImage.getWidth()/2,game.arrowImage.getHeight());
			  	g.drawImage(game.arrowImage,game.screenWidth-2*(game.arrowImage.getWidth()/2),game.screenHeight-game.arrowImage.getHeight(),0);
			 }break;
       case 5:{
		      g.setClip(0,0, GameCanvas.screenWidth,  GameCanvas.screenHeight);
		      g.setColor(0x00);
			    g.fillRect(0,0,GameCanvas.screenWidth, GameCanvas.screenHeight);
			    game.msgBox.paint(g,10,10);
			    g.setClip(game.screenWidth-game.arrowImage.getWidth()/2,game.screenHeight-game.arrowImage.getHeight(),game.arrowImage.getWidth()/2,game.arrowImage.getHeight());
			  	g.drawImage(game.arrowImage,game.screenWidth-2*(game.arrowImage.getWidth()/2),game.screenHeight-game.arrowImage.getHeight(),0);
			 }break;
       case 6:{
		      g.setClip(0,0, GameCanvas.screenWidth,  GameCanvas.screenHeight);
		      g.setColor(0x00);
			    g.fillRect(0,0,GameCanvas.screenWidth, GameCanvas.screenHeight);
			    game.msgBox.paint(g,10,10);
			    g.setClip(game.screenWidth-game.arrowImage.getWidth()/2,game.screenHeight-game.arrowImage.getHeight(),game.arrowImage.getWidth()/2,game.arrowImage.getHeight());
			  	g.drawImage(game.arrowImage,game.screenWidth-2*(game.arrowImage.getWidth()/2),game.screenHeight-game.arrowImage.getHeight(),0);
			 }break;
		default:
			 break;
      }
	}

	
	

	/**
	 * State 2 screen: both arrow halves, the label right-aligned to the screen centre and the on
	 * or off word 3 pixels right of it. The word is read from GameConfig.musicOn each frame, so a
	 * toggle on select shows on the next paint.
	 */
	public void drawMusicSetting(Graphics g)
	{
	  g.setClip(0,game.screenHeight-game.arrowImage.getHeight(),game.arrowImage.getWidth()/2,game.arrowImage.getHeight());
		g.drawImage(game.arrowImage,0,game.screenHeight-game.arrowImage.getHeight(),0);
		g.setClip(game.screenWidth-game.arrowImage.getWidth()/2,game.screenHeight-game.arrowImage.getHeight(),game.arrowImage.getWidth()/2,game.arrowImage.getHeight());
		g.drawImage(game.arrowImage,game.screenWidth-2*(game.arrowImage.getWidth()/2),game.screenHeight-game.arrowImage.getHeight(),0);
		g.setClip(0,0, GameCanvas.screenWidth,  GameCanvas.screenHeight);
		g.drawString("音乐：",game.screenWidth/2-GameCanvas.font.stringWidth("音乐："),game.screenHeight/2-10,0);
		if(GameConfig.musicOn)
		   g.drawString("开",game.screenWidth/2+3,game.screenHeight/2-10,0);
		else 
			 g.drawString("关",game.screenWidth/2+3,game.screenHeight/2-10,0);
	}

	
	
	/**
	 * Clears to black and sets white text, then paints the screen for screenState; a state with no
	 * case (5, 9 and others) stays a black screen.
	 */
	public void drawScreen(Graphics g)
	{
		g.setColor(0x00);
		g.fillRect(0,0,game.screenWidth, game.screenHeight);
		g.setColor(0x00ffffff);
     
		switch(screenState)
		{
			case 0:// main menu
			    g.setClip(0,0, GameCanvas.screenWidth,  GameCanvas.screenHeight);
				  g.drawImage(game.background,0,0,0);
				  g.drawImage(game.titleImage,GameCanvas.screenWidth/2-game.titleImage.getWidth()/2,0,0);
			    // Cursor frame and current menu icon appear only while showBars is true and
			    // skipUpdate false; with screenHeight 320 the frame sits at y=257 and the icon 13
			    // pixels lower, at 270.
			    if(!skipUpdate&&showBars)
			    {
	              g.setClip(0,0, GameCanvas.screenWidth,  GameCanvas.screenHeight);
				  g.drawImage(game.cursorImage,game.screenWidth/2-game.cursorImage.getWidth()/2,game.screenHeight-63,0);
		   	      g.drawImage(game.menuIcons[menuIndex],game.screenWidth/2-game.menuIcons[menuIndex].getWidth()/2,game.screenHeight-63+13,0);
			    }
    		 break;		

  			case 1:// no saved game, offer a new one
  			  {
  			    // Panel spans 50 pixels above and below the screen centre; nSide2 is passed
  			    // through to GameConfig.drawPanel as is.
  			    int nHeight2=50,nSide2=200;
  			    g.setColor(0x1878d2);
  				  GameConfig.drawPanel(g,0,game.screenHeight/2-nHeight2,game.screenWidth,2*nHeight2,nSide2);
  			    g.setColor(0x00ffffff);
  			    g.drawString("目前没有存档",game.screenWidth/2-GameCanvas.font.stringWidth("目前没有存档")  /2,game.screenHeight/2-70,0);
  			    g.drawString("是否开启新游戏",game.screenWidth/2-GameCanvas.font.stringWidth("是否开启新游戏") /2,game.screenHeight/2-7,0);
						g.setClip(0,game.screenHeight-game.arrowImage.getHeight(),game.arrowImage.getWidth()/2,game.arrowImage.getHeight());
						g.drawImage(game.arrowImage,0,game.screenHeight-game.arrowImage.getHeight(),0);
						g.setClip(game.screenWidth-game.arrowImage.getWidth()/2,game.screenHeight-game.arrowImage.getHeight(),game.arrowImage.getWidth()/2,game.arrowImage.getHeight());
						g.drawImage(game.arrowImage,game.screenWidth-2*(game.arrowImage.getWidth()/2),game.screenHeight-game.arrowImage.getHeight(),0);
					 break;
  			  }
			case 2:
			     drawMusicSetting(g);
		      break;
			case 3:
			    drawHelpPage(g);
			    break;
			case 4:// about
			    g.setClip(0,0, GameCanvas.screenWidth,  GameCanvas.screenHeight);
					g.setColor(0x00);
			    g.fillRect(0,0,GameCanvas.screenWidth, GameCanvas.screenHeight);
				  // The demo build lists title, publisher, provider and support contacts from
				  // GameConfig.contacts; other builds show only the title.
				  if(GameCanvas.isDemo)
	 		    {
	 		       scrollableText="游戏名称：#r纷争-幻之城#r代理发行：#r"+GameConfig.contacts[2]+"#r内容提供：#r" +
	 		       "示例工作室#r客服电话："+GameConfig.contacts[3]+"#r客服邮箱："+GameConfig.contacts[8];
					}
					else 
					{
					   scrollableText="游戏名称：#r纷争-幻之城";
					}
					// Page counter shows only when msgBox holds more than one page, centred 25
					// pixels above the bottom.
					if(game.msgBox.getPages()>1)
					g.drawString(""+game.msgBox.getCurrentPage()+" / "+game.msgBox.getPages(),game.screenWidth/2,game.screenHeight-25,Graphics.TOP | Graphics.HCENTER);
					// Text is set only while msgBox is empty, so scrolling keeps its page.
					if(game.msgBox.isEmpty())
			    game.msgBox.setText(scrollableText,game.screenWidth-20,game.screenHeight-30,false,0,0x000fffff);
			    game.msgBox.paint(g,10,30);
					g.setClip(game.screenWidth-game.arrowImage.getWidth()/2,game.screenHeight-game.arrowImage.getHeight(),game.arrowImage.getWidth()/2,game.arrowImage.getHeight());
					g.drawImage(game.arrowImage,game.screenWidth-2*(game.arrowImage.getWidth()/2),game.screenHeight-game.arrowImage.getHeight(),0);
        break;
			case 6:// more games
			    g.setColor(0x00);
					g.fillRect(0,0,GameCanvas.screenWidth, GameCanvas.screenHeight);
					g.setColor(0x00ffffff);
					g.drawString("更多游戏",GameCanvas.screenWidth/2,5,Graphics.TOP|Graphics.HCENTER);
					// Address text is contacts entry 1; select on this screen opens
					// game.selectedItem rather than this text.
					g.drawString("请访问：" + GameConfig.contacts[1], GameCanvas.screenWidth/2, GameCanvas.screenHeight/2,Graphics.TOP|Graphics.HCENTER);
				  g.drawLine(GameCanvas.screenWidth/2-40,30,GameCanvas.screenWidth/2+40,30);
					g.setClip(0,game.screenHeight-game.arrowImage.getHeight(),game.arrowImage.getWidth()/2,game.arrowImage.getHeight());
					g.drawImage(game.arrowImage,0,game.screenHeight-game.arrowImage.getHeight(),0);
					g.setClip(game.screenWidth-game.arrowImage.getWidth()/2,game.screenHeight-game.arrowImage.getHeight(),game.arrowImage.getWidth()/2,game.arrowImage.getHeight());
					g.drawImage(game.arrowImage,game.screenWidth-2*(game.arrowImage.getWidth()/2),game.screenHeight-game.arrowImage.getHeight(),0);

					break;
			case 7:// logos
			    // Intro paints over the black fill; drawIntro switches screenState to 8 itself,
			    // and its return value is not used here.
			    drawIntro(g);
			    break;
			case 8:// ask whether to turn music on
			    g.setClip(0,game.screenHeight-game.arrowImage.getHeight(),game.arrowImage.getWidth()/2,game.arrowImage.getHeight());
		        g.drawImage(game.arrowImage,0,game.screenHeight-game.arrowImage.getHeight(),0);
				    g.setClip(game.screenWidth-game.arrowImage.getWidth()/2,game.screenHeight-game.arrowImage.getHeight(),game.arrowImage.getWidth()/2,game.arrowImage.getHeight());
				    g.drawImage(game.arrowImage,game.screenWidth-2*(game.arrowImage.getWidth()/2),game.screenHeight-game.arrowImage.getHeight(),0);
					  g.setClip(0,0, GameCanvas.screenWidth,  GameCanvas.screenHeight);
				  	g.drawImage(game.logoImage,game.screenWidth/2-game.logoImage.getWidth()/2,game.screenHeight/2-game.logoImage.getHeight()/2,0);
				  	// x is the same centring offset given to setText when the prompt was loaded.
				  	game.msgBox.paint(g,game.screenWidth/2-GameCanvas.font.stringWidth(musicQuestion)/2,30);
					break;
			case 10:// copyright notice
			  {
			    g.setColor(0x00);
					g.fillRect(0,0,GameCanvas.screenWidth, GameCanvas.screenHeight);
					g.setColor(0x00ffffff);
					g.drawString("版权声明",GameCanvas.screenWidth>>1,10,Graphics.TOP|Graphics.HCENTER);
					String notice="您正在使用的应用程序由示例工作室开发，并拥有其全部知识产权和版权。此应用程序为演示版本，只提供于合作伙伴演示使用，任何未经本公司授权的传播和使用行为，本公司都将追究其相关的法律责任。";
					if(game.msgBox.isEmpty())
					{
						// Height is rounded down to a multiple of 25: screenHeight 320 gives
						// (270/25)*25 = 250.
						game.msgBox.setText(notice,game.screenWidth-20,(game.screenHeight-50)/25*25,false,0,0x00ffffff);
					}
					game.msgBox.paint(g,10,30);
					if(game.msgBox.getPages()>1)
					g.drawString(""+game.msgBox.getCurrentPage()+" / "+game.msgBox.getPages(),game.screenWidth/2,game.screenHeight-25,Graphics.TOP | Graphics.HCENTER);
					g.setClip(0,game.screenHeight-game.arrowImage.getHeight(),game.arrowImage.getWidth()/2,game.arrowImage.getHeight());
					g.drawImage(game.arrowImage,0,game.screenHeight-game.arrowImage.getHeight(),0);
					g.setClip(game.screenWidth-game.arrowImage.getWidth()/2,game.screenHeight-game.arrowImage.getHeight(),game.arrowImage.getWidth()/2,game.arrowImage.getHeight());
					g.drawImage(game.arrowImage,game.screenWidth-2*(game.arrowImage.getWidth()/2),game.screenHeight-game.arrowImage.getHeight(),0);
					break;
			  }
			// Draws its own yes and no words in the bottom corners instead of arrowImage; select
			// starts a new game, back returns to the menu.
			case 20:// confirm overwriting the saved game
			    g.setColor(0,0,0);
					g.fillRect(0,0,GameCanvas.screenWidth, GameCanvas.screenHeight);
					g.setColor(255,255,255);
					g.drawString("开启新游戏",game.screenWidth/2-GameCanvas.font.stringWidth("开启新游戏")/2,10,0);
					g.drawString("将覆盖存档",game.screenWidth/2-GameCanvas.font.stringWidth("将覆盖存档")/2,40,0);
					g.drawString("是",5,game.screenHeight-25,0);
					g.drawString("否",game.screenWidth-20,game.screenHeight-25,0);
					break;
			default:
					break;
      	}
	}

	/**
	 * Intro for state 7, paced by call count. Demo build: every 47th call advances animState,
	 * showing splashA on the canvas background colour, then splashB, then handing over. Other
	 * builds: splashB for 21 calls, then the handover. The handover loads musicQuestion into
	 * msgBox, nulls splash images and sets screenState to 8. True is returned only on that call.
	 */
	public boolean drawIntro(Graphics g)
	{
	 if(  GameCanvas.isDemo)
	 {
	   // Post-increment compares the old value, so the step changes on the call where frameCounter
	   // was 46, after 46 calls at that step.
	   if(frameCounter++>45)
		 {
		    frameCounter=0;
		    animState++;
     		System.out.println("Logo_Count=="+frameCounter);
		    System.out.println("Logo_Num=="+animState);
		 }
		 
		    switch(animState)
		    {
		       case 0:
		            // First demo splash uses the canvas's background colour rather than black.
		            g.setColor(game.bgRed,game.bgGreen,game.bgBlue);
		    		g.fillRect(0,0,game.screenWidth, game.screenHeight);
		            g.drawImage(game.splashA,(game.screenWidth-game.splashA.getWidth())/2,(game.screenHeight-game.splashA.getHeight())/2,0);
		            break;
		       case 1:
			            g.setColor(0);
			    		g.fillRect(0,0,game.screenWidth, game.screenHeight);
			            g.drawImage(game.splashB,game.screenWidth/2-game.splashB.getWidth()/2,game.screenHeight/2-game.splashB.getHeight()/2,0);

		            break;
		       default :
		       		// Splash images are set to null here, so state 7 must not be re-entered
		       		// afterwards: the splash draws would then dereference null.
		       		game.msgBox.setText(musicQuestion,game.screenWidth/2-GameCanvas.font.stringWidth(musicQuestion) /2,30,false,0,0x00ffffff);
   	     	 		game.splashB=null;
   	     	 		game.splashA=null;
					screenState=8;
		            return true;
		    }
 	    }
	   else if(frameCounter++ >20)
	   {
          	 frameCounter=0;
          	 if(animState==0)
          	 {
   	     	 		game.msgBox.setText(musicQuestion,game.screenWidth/2-GameCanvas.font.stringWidth(musicQuestion) /2,30,false,0,0x00ffffff);
   	     	 		// Only splashB is released on this path; splashA is left as it was.
   	     	 		game.splashB=null;
					screenState=8;
		            return true;
             }
             animState++;
       }
        else 
           g.drawImage(game.splashB,game.screenWidth/2-game.splashB.getWidth()/2,game.screenHeight/2-game.splashB.getHeight()/2,0);
	// False on every call that stays in the intro.
	return false;
	}

	/**
	 * Handles one key for the current screenState. Each direction matches two codes; -5, -6 and
	 * 103 all mean select, and -7 means back. Only state fields, msgBox and global flags change
	 * here; the result shows on the next drawScreen.
	 */
	public void onKey(int keycode) {
		// While the main menu hides its cursor every key is ignored, back included.
		if (screenState==0 && !showBars) return;
		
		if (keycode==-1 || keycode==116) {// up
			// In about, up scrolls msgBox one step when it can; in help the topic cursor wraps
			// from 0 to 5, even while a topic page is open.
			if (screenState==4) {
				if (game.msgBox.canScrollUp()) game.msgBox.scrollUp();
			} else if (screenState==3) {
				helpIndex--;
				if (helpIndex<0) helpIndex=5;
			} else if (screenState==0) {
				// Moving the main menu cursor resets msgBox, leaving it empty so the about screen
				// loads its own text on entry.
				game.msgBox.reset();
				menuIndex--;
				// Wraps to the last icon: with 7 icons, 0 becomes 6.
				if (menuIndex<0) menuIndex=game.menuIcons.length-1;
			}
		} else if (keycode==-2 || keycode==98) {// down
			if (screenState==4) {
				if (game.msgBox.canScrollDown()) game.msgBox.scrollDown();
			} else if (screenState==3) {
				helpIndex++;
				if (helpIndex>5) helpIndex=0;
			} else if (screenState==0) {
				menuIndex++;
				game.msgBox.reset();
				// Past the last icon wraps back to 0.
				if (menuIndex>game.menuIcons.length-1) menuIndex=0;
			}
		} else if (keycode==-3 || keycode==102) {// left
			if (screenState==0) {
				game.msgBox.reset();
				menuIndex--;
				if (menuIndex<0) menuIndex=game.menuIcons.length-1;
			} else if (screenState==2 && selectedOption==1) {
				selectedOption=0;
			}
		} else if (keycode==-4 || keycode==104) {// right
			if (screenState==0) {
				game.msgBox.reset();
				menuIndex++;
				if (menuIndex>game.menuIcons.length-1) menuIndex=0;
			} else if (screenState==2 && selectedOption==0) {
				selectedOption=1;
			}
		} else if (keycode==-6 || keycode==103 || keycode==-5) {// select
			if (screenState==10) {
				game.msgBox.setText(musicQuestion,game.screenWidth/2-GameCanvas.font.stringWidth(musicQuestion)/2,30,false,0,0x00ffffff);
				screenState=8;
			} else if (screenState==8) {
				// Accepting turns music on with this file; back from state 8 skips this and leaves
				// musicOn as it was.
				GameConfig.musicOn=true;
				GameConfig.musicFile="Fz_.mid";
				screenState=0;
				showBars=true;
			} else if (screenState==3&&helpPage==0) {
				game.msgBox.reset();
				if (helpIndex==0) {
					game.msgBox.setText(instructionPage0,game.screenWidth-20,300,false,0,0x000fffff);
				} else if (helpIndex==1) {
					game.msgBox.setText(instructionPage1,game.screenWidth-20,300,false,0,0x000fffff);
				} else if (helpIndex==2) {
					game.msgBox.setText(instructionPage2,game.screenWidth-20,300,false,0,0x000fffff);
				}else if (helpIndex==3) {
					game.msgBox.setText(instructionPage3,game.screenWidth-20,300,false,0,0x000fffff);
				}else if (helpIndex==4) {
					game.msgBox.setText(instructionPage4,game.screenWidth-20,300,false,0,0x000fffff);
				}else if (helpIndex==5) {
					game.msgBox.setText(instructionPage5,game.screenWidth-20,300,false,0,0x000fffff);
				}
				helpPage=helpIndex+1;
			} else if (screenState==0) {
				// Menu order depends on GameCanvas.registered: registered builds have 7 entries
				// with more games at index 2, others 6 entries without it, so later indices shift
				// down by one. An index with no branch does nothing.
				if ( GameCanvas.registered) {
					if (menuIndex==0) {
						// New game always goes to the overwrite prompt, whether or not a save
						// exists.
						screenState=20;
					} else if (menuIndex==1) {
						// Continue: with a save, play starts at canvas state 3 without newGame;
						// without one, the no-save screen offers a new game.
						if (game.hasSave) {
							shouldExit=true;
							 GameCanvas.setState( (byte)3);
						} else {
							screenState=1;
							confirmedAction=true;
						}
					} else if (menuIndex==2) {
						screenState=6;
					} else if (menuIndex==3) {
						 screenState=2;
					} else if (menuIndex==4) {
						screenState=3;
					} else if (menuIndex==5) {
						screenState=4;
					} else if (menuIndex==6) game.navigator.exit();
				} else {
					if (menuIndex==0) {
						screenState=20;
					} else if (menuIndex==1) {
						if (game.hasSave) {
							// Unregistered builds also clear saveData.autoRecover before resuming.
							game.saveData.autoRecover=false;
							shouldExit=true;
							 GameCanvas.setState( (byte)3);
						} else {
							screenState=1;
						}
					} else if (menuIndex==2) {
						 screenState=2;
					} else if (menuIndex==3) {
						screenState=3;
					} else if (menuIndex==4) {
						screenState=4;
					} else if (menuIndex==5) {
						game.navigator.exit();
					}
				}
			} else if (screenState==2) {
				// Select toggles music; turning it on also sets the music file.
				if (GameConfig.musicOn) {
					GameConfig.musicOn=false;
				} else if (!GameConfig.musicOn) {
					GameConfig.musicOn=true;
					GameConfig.musicFile="Fz_.mid";
				}
			} else if (screenState==1) {
				// Both new-game routes run newGame, reset the stage position to 0 and switch the
				// canvas to state 3.
				game.newGame();
				game.stageIndex=0;
				game.stageStep=0;
				GameCanvas.setState( (byte)3);
			} else if (screenState==6) {
				// Opens game.selectedItem through the navigator, then exits.
				game.navigator.open(game.selectedItem);
				game.navigator.exit();
			} else if (screenState==20) {
				game.newGame();
				game.stageIndex=0;
				game.stageStep=0;
				GameCanvas.setState( (byte)3);
			}

		} else if (keycode==-7) {// back
			if (screenState==10) {
				game.navigator.exit();
			} else if (screenState==8) {
				screenState=0;
				showBars=true;
			} else if (screenState==1) {
				screenState=0;
			} else if (screenState==2) {
				screenState=0;
			} else if (screenState==3) {
				// From a topic page, back returns to the list with the cursor on the first topic;
				// msgBox keeps the topic text until the next select resets it.
				if (helpPage!=0) {
					helpIndex=0;
					helpPage=0;
				} else {
					game.msgBox.reset();
					screenState=0;
				}
			} else if (screenState==4) {
				// Resetting msgBox lets the about text load again on the next visit.
				game.msgBox.reset();
				screenState=0;
			} else if (screenState==20) {
				screenState=0;
			} else if (screenState==6) {
				screenState=0;
			}
		}
	}
}
