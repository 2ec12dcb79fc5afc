/*
 * Starts the game on the first startApp by wrapping a GameScreen in a MainMenu, showing the menu's
 * screen and launching a max-priority thread on run. That loop calls menu.update about every 33 ms
 * until the menu reports done. It then calls destroyApp, which saves through the menu and notifies
 * destruction.
 */
package com.fenvalix.shared;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.MainMenu;

public class GameMidlet extends MIDlet implements Runnable
{
  private long lastFrameTime = 0L;
  private Thread gameThread = null;
  private boolean finished = false;
  
  /**
   * Any code can set this to make the loop sleep 2 seconds once before its next frame; the loop
   * clears it.
   */
  public static boolean delayNextFrame = false;

  private MainMenu menu = null;

  // Crée l'écran de jeu
  public final void startApp()
  {
    if(menu == null)
    {
      GameScreen mainScreen = new GameScreen();

      menu = new MainMenu(this, mainScreen);

      Display.getDisplay(this).setCurrent(menu.screen);

      (gameThread = new Thread(this)).start();
      gameThread.setPriority(Thread.MAX_PRIORITY);
    }  
  }
  
  public final void pauseApp(){}

  public final void destroyApp(boolean unconditional)
  {
    finished = true;
    System.gc();
    gameThread = null;
    if(menu != null)
      menu.ensureSaved();
    notifyDestroyed();
  }

  public final synchronized void run()
  {
    while(!finished)
    {
      if(delayNextFrame)
      {
        try
        {
          delayNextFrame = false;
          Thread.sleep(2000L);
        }
        catch(InterruptedException ie){}
      }
      
      try
      {
        menu.update();
        finished = menu.isDone();
        // Sleeps the rest of a 33 ms frame: an update 10 ms after the last stamp sleeps 23 ms, and
        // one 40 ms after it sleeps 0.
        long delay = Math.max(33L - (System.currentTimeMillis() - lastFrameTime), 0L);
        try
        {
          Thread.sleep(delay);
        }
        catch(InterruptedException e){}
        lastFrameTime = System.currentTimeMillis();
      }
      catch (Throwable t){}
    }
    destroyApp(true);
  }
}
