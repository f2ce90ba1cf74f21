/*
 * Runs a two-scene game screen drawn on a 176x220 clip. Key callbacks fold raw key codes into
 * bitmasks. update() either applies a pending scene switch or ticks the active scene or menu, and
 * render() paints the scene, the menu and an optional debug overlay. A switch is only requested
 * through requestSceneWithOptions and takes effect on the next update(), which pushes the scene
 * being left onto a two-slot history that resumeQueued() pops. Press bits last one update, while
 * held bits stay set until a release is applied at the end of update().
 */
package unnamed;

import com.meantime.j2me.MIDletController;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas
{
  //Keyboard state
  private int pressedKeys;
  /**
   * Bit layout shared by all three masks: digit d at bit 15+d, '*' at bit 10 and '#' at bit 3, key
   * codes -7, -23 and -6 at bits 12, 13 and 14, and a game action at bit 1<<action. UP through
   * FIRE also set bit 26 plus half the action value.
   */
  private int heldKeys;
  /**
   * Releases collected since the last update; they clear held bits only when applyReleasedKeys
   * runs.
   */
  private int releasedKeys;
	
  //Scene control
  private TextRenderer currentScene;
  /**
   * Two {sceneId, arg, arg2} slots used as a stack through commandHead; a slot whose scene id is
   * -1 counts as empty.
   */
  private int[][] commandQueue;
  /**
   * Set by resumeQueued so the switch it requests does not push the scene being left back onto the
   * history.
   */
  private boolean suppressQueue;
  private boolean scrolling;
  /**
   * Time a scrolling switch was requested, or 0 for none; a scroll ends no sooner than 3000 ms
   * after it.
   */
  private long scrollStartTime;
  private boolean animateExit;
  /**
   * Slot of the newest history entry, -1 before the first push.
   */
  private int commandHead;
  private int currentSceneId;
  /**
   * The next* fields hold a requested switch until update() copies them into the current* fields.
   */
  private int nextSceneId;
  private int currentArg;
  private int nextArg;
  private int currentArg2;
  private int nextArg2;
  private boolean sceneChangePending;
  private TextRenderer[] scenes;
  private MainScreen menuScreen;
  private boolean menuShown;
  
  //Debug mode
  private int debugLevel = 0;
  /**
   * Decimal key codes typed since the last '*', compared against fixed sequences on each '*'
   * press.
   */
  private StringBuffer cheatBuffer = new StringBuffer();
  private StringBuffer debugText = new StringBuffer();
  private int lastKeyCode;
  private int keyBitmask;
  /**
   * Graphics of the GameCanvas off-screen buffer, fetched once and reused by every render().
   */
  private Graphics g;
  
  public GameView()
  {
    // Passing false keeps key events reaching keyPressed and keyReleased.
    super(false);
    super.setFullScreenMode(true);
    GameUtil.loadSaveData();
    // If the language data fails to load, the MIDlet is asked to quit and the constructor returns
    // before the menu and scenes are built.
    try
    {
      GameUtil.loadDefaultLanguage();
    }
    	catch(IOException e)
    	{
    	  e.printStackTrace();
    	  MIDletController.getInstance().quit();
    	  return;
    	}
    menuScreen = new MainScreen();
    initScenes();
    sceneChangePending = false;
    // The first applied switch pushes this -1 into the history, where it reads as an empty slot,
    // so resumeQueued from the first scene does nothing.
    currentSceneId = -1;
    hideMenu();
    g = getGraphics();
  }
  
  private void initScenes()
  {
    commandQueue = new int[2][3];
    commandHead = -1;
	
    for (int sceneId = 0; sceneId < 2; sceneId++)
    {
      commandQueue[sceneId][0] = -1;
    }
    scenes = new TextRenderer[2];
    // Scene id 1 is the GameScreen and id 0 the HighScoreScreen.
    scenes[1] = new GameScreen();
    scenes[0] = new HighScoreScreen();
  }
  
  public final void update()
  {
    if(sceneChangePending)
    {
      // Dropping a partly typed sequence and the frame's presses keeps keys from the old scene out
      // of the new one.
      cheatBuffer.setLength(0);
      pressedKeys = 0;
      applyReleasedKeys();
      hideMenu();
      // Only a change of scene id or arg counts as leaving, so re-requesting the same pair, or
      // changing just arg2, neither releases nor saves.
      if(currentScene != null && (currentSceneId != nextSceneId || currentArg != nextArg))
      {
        if(animateExit)
        {
          currentScene.release(nextSceneId);
        }
        GameUtil.saveData();
      }
      if(!suppressQueue)
      {
        // Skipped right after resumeQueued, so popping the history does not push the scene it
        // leaves.
        enqueueCommand(currentSceneId, currentArg, currentArg2);
      }
      currentArg = nextArg;
      currentArg2 = nextArg2;
      currentSceneId = nextSceneId;
      currentScene = scenes[currentSceneId];
      currentScene.configure(currentArg, currentArg2);
      sceneChangePending = false;
    }
    else if(!scrolling)
    {
      if(!menuShown)
      {
        currentScene.tickFrame();
      }
      else
      {
        menuScreen.update();
      }
    }
    // False only if the tick or menu update above requested a new switch; a switch applied above
    // has already cleared the flag.
    if(!sceneChangePending)
    {
    if(scrolling)
      {
        // Advances 10 per frame and wraps at 176, the clip width render() uses; 170 becomes 4.
        currentScene.tick = (currentScene.tick+10)%(176);
      }
      // While a scene worker thread is alive, each frame sleeps 100 ms instead of spinning.
      if(currentScene.worker != null)
      {
        if(currentScene.worker.isAlive())
        {
          try
          {
            Thread.sleep(100L);
          }
          	catch(InterruptedException e)
            {
            }
        }
        else if(scrollStartTime == 0 || scrollStartTime + 3000 < System.currentTimeMillis())
        {
          // A worker that finishes after 1 s still waits out the full 3 s before the scene is
          // reset and the scroll ends.
          currentScene.worker = null;
          currentScene.running = false;
          currentScene.reset();
          scrolling = false;
          scrollStartTime = 0;
        }
      }
      else if(scrollStartTime == 0 || scrollStartTime + 3000 < System.currentTimeMillis())
      {
        // Without a worker the scroll simply ends 3000 ms after it began.
        scrolling = false;
        scrollStartTime = 0;
      }
    }
    // A key pressed and released between two frames still reads as held for this frame, because
    // releases clear held bits only here.
    pressedKeys = 0;
    applyReleasedKeys();
  }
  
  public final void render()
  {
    try
    {
      // Resets the clip each frame; drawDebugOverlay places its text relative to the clip.
      g.setClip(0, 0, 176, 220);
      if(currentScene != null && !menuShown)
      {
        if(scrolling)
        {
          // Scene ids are limited to 0 and 1, so this is true exactly when nextArg is 2, and no
          // cursor (-1) is passed.
          if((nextSceneId == 0 && nextArg == 2) || (nextSceneId == 1 && nextArg == 2))
          {
            currentScene.paintTitle(g, -1);
          }
          else
          {
            // Any exception while drawing is caught below and only printed, and the menu and
            // overlay are then not drawn that frame.
            currentScene.paintTitle(g, ((GameScreen)currentScene).cursorIndex);
          }
        }
        else
        {
         currentScene.paint(g);
        }
      }
      if(menuShown)
      {
        menuScreen.paint(g);
      }
      drawDebugOverlay(g);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  
	private void drawDebugOverlay(Graphics g)
	{
		int y;

		// Level 0 draws nothing and level 1 only the FPS; levels 2 and 3 add a header and used
		// heap, and level 3 adds key details once a key has been pressed.
		if (debugLevel == 0)
		{
			return;
		}
		
		// Text starts 36 pixels below the clip top, and each later line moves down one font
		// height.
		y = g.getClipY() + 36;
		g.setColor(0xff0000);

		if (debugLevel == 1)
		{
			debugText.setLength(0);
			debugText.append(MIDletController.getInstance().getFps());
			g.drawString(debugText.toString(), g.getClipX() + 20, y, Graphics.LEFT | Graphics.TOP);
			return;
		}
		else if (debugLevel == 2 || debugLevel == 3)
		{
			debugText.setLength(0);
			debugText.append("DEBUG MODE");
			
			g.drawString(debugText.toString(), g.getClipX() + 20, y, Graphics.LEFT | Graphics.TOP);
			y += g.getFont().getHeight();
			
			debugText.setLength(0);
			debugText.append("FPS: ");
			debugText.append(MIDletController.getInstance().getFps());
			g.drawString(debugText.toString(), g.getClipX() + 20, y, Graphics.LEFT | Graphics.TOP);
			y += g.getFont().getHeight();
			
			debugText.setLength(0);
			debugText.append("Memory: ");
			// Used heap is total minus free bytes as the runtime reports them.
			debugText.append(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
			g.drawString(debugText.toString(), g.getClipX() + 20, y, Graphics.LEFT | Graphics.TOP);
			
			if (lastKeyCode == 0 || debugLevel != 3)
			{
				return;
			}

			// Key details start one font height below the vertical middle of the clip.
			y = (g.getClipHeight() / 2) + g.getFont().getHeight();
			
			debugText.setLength(0);
			debugText.append("Key code: ");
			debugText.append(lastKeyCode);
			g.drawString(debugText.toString(), g.getClipX() + 20, y, Graphics.LEFT | Graphics.TOP);
			y += g.getFont().getHeight();
			
			debugText.setLength(0);
			debugText.append("Game action: ");
			debugText.append(getGameAction(lastKeyCode));
			g.drawString(debugText.toString(), g.getClipX() + 20, y, Graphics.LEFT | Graphics.TOP);
			y += g.getFont().getHeight();
			
			debugText.setLength(0);
			debugText.append("Key states: ");
			debugText.append(keyBitmask);
			g.drawString(debugText.toString(), g.getClipX() + 20, y, Graphics.LEFT | Graphics.TOP);
		}
	}

  
  public final void requestScene(int sceneId, int arg, int arg2)
  {
    requestSceneWithOptions(sceneId, arg, arg2, true, false);
  }
  
  public final void requestSceneWithOptions(int sceneId, int arg, int arg2, boolean animate, boolean scroll)
  {
    // Out-of-range ids are ignored, leaving any earlier pending request as it was.
    if (sceneId < 0 || sceneId >= 2) return;
	nextSceneId = sceneId;
	nextArg = arg;
	nextArg2 = arg2;
	sceneChangePending = true;
	// Cleared on every request, which is why resumeQueued may only set it after calling
	// requestScene.
	suppressQueue = false;
	scrolling = scroll;
	if(scroll)
	{
	  scrollStartTime = System.currentTimeMillis();
	}
	animateExit = animate;
  }
  
  public final void resumeQueued()
  {
    int[] command;
	
    // After switches to A, B and C the slots hold A and B. One call returns to B with its args, a
    // second to A, and a third finds an empty slot.
    command = dequeueCommand();
	if (command[0] != -1)
	{
	  requestScene(command[0], command[1], command[2]);
	}
	
	suppressQueue = true;
  }

  public final void keyPressed(int key)
  {
    int keyValue;
	  
    lastKeyCode = key;
    // Once a sequence has begun, every key, '*' included, is appended as its decimal code, so a
    // complete sequence starts and ends with 42.
    if (cheatBuffer.length() > 0)
	{
	  cheatBuffer.append(key);
	}
    
    // A '*' compares the buffer against four sequences: toggle debug level 1, toggle level 3,
    // unlock bonus tracks, or reset the save. A '*' matching none restarts the buffer as "42", so
    // the first '*' into an empty buffer starts a sequence.
    if (key == '*')
    {
      if (cheatBuffer.toString().equals("4251555542"))
      {
        if (debugLevel == 1)
        {
          debugLevel = 0;
        }
        	else
            {
              debugLevel = 1;
            }
        cheatBuffer.setLength(0);
      }
      	else if (cheatBuffer.toString().equals("425155555642"))
      	{
      	  if (debugLevel == 3)
      	  {
      	    debugLevel = 0;
      	  }
      	    else
      	    {
      	      debugLevel = 3;
      	    }
      	  cheatBuffer.setLength(0);
      	}
      	    else if (cheatBuffer.toString().equals("425455515442"))
      	    {
      	      GameUtil.unlockBonusTracks();
      	      cheatBuffer.setLength(0);
      	    }
      	    	else if(cheatBuffer.toString().equals("4254515742"))
      	    	{
      	    	  GameUtil.resetSave();
      	    	  cheatBuffer.setLength(0);
      	    	}
	        	   else
	        	   {
	        	     cheatBuffer.setLength(0);
	        	     cheatBuffer.append("42");
	        	   }
    }
    
    if (key >= '0' && key <= '9')
    {
      // '7' (code 55) sets bit 22.
      keyValue = 1 << (15 + (key - '0'));
      heldKeys |= keyValue;
      pressedKeys |= keyValue;
      // True for codes 50, 52, 53, 54 and 56, the digits 2, 4, 5, 6 and 8, which also set their
      // game-action bit.
      if ((key % 2 == 0 && key > 48) || key == 53)
      {
        keyValue = 1 << getGameAction(key);
        heldKeys |= keyValue;
        pressedKeys |= keyValue;
      }
    }
    	else if (key == '*' || key == '#')
    	{
    	  // '*' (42) lands on bit 10 and '#' (35) on bit 3.
    	  keyValue = 1 << (key - 32);
          pressedKeys |= keyValue;
          heldKeys |= keyValue;
    	}
    	    else if (key == -23) {
    		        pressedKeys |= (1 << 13);
    		        heldKeys |= (1 << 13);
    		      }
    		    	else if (key == -6) {
    		    		  	    		        pressedKeys |= (1 << 14);
    		    		  	    		        heldKeys |= (1 << 14);
    		    		  	    		      }
    		    		    	else if (key == -7) {
    		    		    		  	    		        pressedKeys |= (1 << 12);
    		    		    		  	    		        heldKeys |= (1 << 12);
    		    		    		  	    		      }
    		    		    	else
    		    		    	{
    		    		    		int ga = getGameAction(key);
                    keyValue = 1 << ga;
                    pressedKeys |= keyValue;
                    heldKeys |= keyValue;
                    if (ga >= Canvas.UP && ga <= Canvas.FIRE)
                    {
                      // FIRE (8) also sets bit 30, and LEFT (2) bit 27.
                      keyValue = 1 << (26 + (ga >> 1));
                      heldKeys |= keyValue;
                      pressedKeys |= keyValue;
                    }
    		    	}
  }
  
  public final void keyReleased(int key)
  {
	  // Mirrors keyPressed's mapping, so a release marks the same bits its press set.
	  if (key >= '0' && key <= '9')
	    {
	      releasedKeys |= 1 << (15 + (key - '0'));
	      if ((key % 2 == 0 && key > 48) || key == 53)
	      {
	        releasedKeys |= 1 << getGameAction(key);
	      }
	    }
	    	else if (key == '*' || key == '#')
	    	{
	          releasedKeys |= 1 << (key - 32);
	    	}
	    	  else if (key == -23) {
	    	    	    		        releasedKeys |= 1 << 13;
	    	    	    		      }
	    	        	    	else if (key == -6) {
	    	        	    		        releasedKeys |= 1 << 14;
	    	        	    		      }
	    	        	            		    	else if (key == -7) {
	    	        	            		    		        releasedKeys |= 1 << 12;
	    	        	            		    		      }
	    	    		    		    	else
	    	    		    		    	{
	          int ga = getGameAction(key);
	          releasedKeys |= 1 << ga;
	          if (ga >= Canvas.UP && ga <= Canvas.FIRE)
	          {
	            releasedKeys |= 1 << (26 + (ga >> 1));
	          }
	    	    		    	}
  }
  
  private void applyReleasedKeys()
  {
    // Only held bits are cleared; pressed bits are zeroed separately by update().
    heldKeys &= ~(releasedKeys);
    releasedKeys = 0;
  }
  
  public final void pauseScene()
  {
    currentScene.pause();
    // Held bits are dropped so a key released while paused does not stay down after resume.
    resetInput();
  }
  
  public final void resumeScene()
  {
    currentScene.resume();
  }
  
  public final void showNotify()
  {
    // Skipped while no controller instance exists.
    if (MIDletController.getInstance() != null)
    {
      MIDletController.getInstance().resumeGame();
    }
  }
  
  public final void hideNotify()
  {
    if (MIDletController.getInstance() != null)
    {
      MIDletController.getInstance().pauseGame();
      // Sound is stopped along with the pause while the canvas is hidden.
      MIDletController.getSoundPlayer().stopAll();
    }
  }
  
  private void enqueueCommand(int sceneId, int arg, int arg2)
  {
    // Entries whose arg is 12 are never recorded, so going back never lands on such a scene.
    if (arg != 12)
	{
	  // nextIndex wraps 1 back to 0, so a third push overwrites the oldest entry.
	  commandHead = nextIndex(commandHead);
	  commandQueue[commandHead][0] = sceneId;
	  commandQueue[commandHead][1] = arg;
	  commandQueue[commandHead][2] = arg2;
	}
  }
  
  private int[] dequeueCommand()
  {
    int[] command;
	
    command = new int[3];
    command[0] = commandQueue[commandHead][0];
    command[1] = commandQueue[commandHead][1];
    command[2] = commandQueue[commandHead][2];
    // Marking the popped slot empty makes popping past the oldest entry yield -1.
    commandQueue[commandHead][0] = -1;
    commandHead = previousIndex(commandHead);
    return command;
  }
  
  private int previousIndex(int i)
  {
    int result;
    // Steps back with wrap: 1 goes to 0, and 0 or -1 goes to 1.
    if(i <= 0)
    {
      result = 1;
    }
    else
    {
      result = i - 1;
    }
    return result;
  }
  
  private int nextIndex(int i)
  {
    int result;
	
    // -1 goes to 0, 0 to 1, and 1 wraps to 0.
    if ( i >= 1 )
    result = 0;
    else
    result = i + 1;
    return result;
  }
  
  public final int getKeyState(boolean isHeld)
  {
    int state;
	
    // Held bits are keys currently down; pressed bits are only presses since the last update().
    if (isHeld)
    {
      state = heldKeys;
    }
    else
    {
      state = pressedKeys;
    }
    return state;
  }
  
  public final void showMenu(int screen)
  {
    // Clears presses so the key that opened the menu does not carry over.
    pressedKeys = 0;
    menuScreen.setScreen(screen);
    menuShown = true;
  }
  
  public final void hideMenu()
  {
    menuShown = false;
  }

  public final void resetInput()
  {
    heldKeys = 0;
    pressedKeys = 0;
  }
}
