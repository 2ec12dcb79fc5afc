package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

import com.fenvalix.shared.GameMidlet;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in headless MicroEmulator (memory record stores) and presses its keys the
 * way the phone does, through the emulator's display. Each test class runs in a JVM of its own, as
 * a phone starts each run afresh.
 */
public abstract class GameDriver
{
	/**
	 * These are the key codes the emulator passes on. OK and BACK match the softkey codes
	 * MenuScreen maps.
	 */
	public static final int UP=-1, DOWN=-2, LEFT=-3, RIGHT=-4, FIRE=-5, OK=-6, BACK=-7;

	protected static int digit(int n)
	{
		// MIDP digit key codes are their ASCII values, with KEY_NUM0 equal to '0'.
		return '0'+n;
	}

	protected static MIDlet midlet;

	protected static GlobulosCanvas canvas;

	protected static void start() throws Exception
	{
		// The system class loader makes the MIDlet's classes the ones the tests load, so their
		// static fields are shared.
		Headless.main(new String[] {"--usesystemclassloader","com.fenvalix.shared.GameMidlet"});
		waitFor("the MIDlet shows its canvas",() -> (midlet=MIDletBridge.getCurrentMIDlet())!=null
				&&Display.getDisplay(midlet).getCurrent() instanceof GlobulosCanvas);
		canvas=(GlobulosCanvas)Display.getDisplay(midlet).getCurrent();
	}

	/** Starts the MIDlet and answers the first-run language choice with English. */
	protected static void startAtTopMenu() throws Exception
	{
		start();
		waitForMenuState(7);
		press(OK);
		waitForMenuState(2);
	}

	protected static void waitFor(String what,Callable<Boolean> condition) throws Exception
	{
		waitFor(what,condition,20000);
	}

	protected static void waitFor(String what,Callable<Boolean> condition,long millis) throws Exception
	{
		long end=System.currentTimeMillis()+millis;
		while(!condition.call())
		{
			assertTrue("timed out waiting until "+what,System.currentTimeMillis()<end);
			// The condition is checked every 10 ms until the limit.
			Thread.sleep(10);
		}
	}

	protected static void waitForMenuState(final int state) throws Exception
	{
		waitFor("menu state "+state,() -> GameState.state==state);
	}

	protected static void waitForMatchState(final int state) throws Exception
	{
		// Match setup gets a longer limit than menu changes.
		waitFor("match state "+state,() -> Game.state==state,60000);
	}

	protected static void waitFrames(int frames) throws Exception
	{
		// This counts game frames rather than time, so a slow machine still gives the game the
		// frames it needs.
		final int end=GameState.frameCount+frames;
		waitFor(frames+" frames",() -> GameState.frameCount>=end);
	}

	/** Holds a key for a few frames, then lets it go and leaves the game a few frames to act. */
	protected static void press(int keyCode) throws Exception
	{
		// Holding the key for two frames lets at least one tick see it down.
		hold(keyCode,2);
		waitFrames(3);
	}

	/** Presses and lets go at once, without waiting for the game (which may be ending). */
	protected static void tap(int keyCode)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
	}

	protected static void hold(int keyCode,int frames) throws Exception
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		waitFrames(frames);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
	}

	/** A private static field of a class, for what the game keeps to itself. */
	protected static Object field(Class<?> owner,String name) throws Exception
	{
		return field(owner,null,name);
	}

	protected static Object field(Class<?> owner,Object instance,String name) throws Exception
	{
		java.lang.reflect.Field field=owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(instance);
	}

	/** The MIDlet's own game screen. */
	protected static GameScreen hostScreen() throws Exception
	{
		// The menu field of the MIDlet, then that menu's gameHost.
		return (GameScreen)field(MainMenu.class,field(GameMidlet.class,midlet,"menu"),"gameHost");
	}

	/** From the top menu: the nickname typed with these digit keys in the options, then back. */
	protected static void enterNickname(int... digits) throws Exception
	{
		// This takes the fourth top item, then its third item.
		pick(3);
		pick(2);
		for(int key : digits)
		{
			press(digit(key));
		}
		press(OK);
		press(BACK);
	}

	/** From the top menu: a quick match on the first table, up to the choice of who starts. */
	protected static void quickMatchOnFirstTable() throws Exception
	{
		pick(0);
		pick(0);
		waitFor("the table choice",() -> Game.currentState==1);
		press(OK);
		waitForMatchState(10);
	}

	/** Moves the menu cursor down by steps and picks that item. */
	protected static void pick(int steps) throws Exception
	{
		for(int i=0;i<steps;i++)
		{
			press(DOWN);
		}
		press(OK);
	}
}
