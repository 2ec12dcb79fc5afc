/*
 * Hides the canvas mid-aim behind a plain Form, which must put the match in state 6 with state 2
 * remembered. Showing the canvas again keeps it paused until BACK returns to aiming, with the
 * clock almost unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 12: hiding the MIDlet during a match pauses it, and the aiming clock waits meanwhile. */
public class PauseTest extends GameDriver
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		startAtTopMenu();
	}

	@Test
	public void hidingMidAimPausesAndTheClockWaits() throws Exception
	{
		quickMatchOnFirstTable();
		press(OK);
		press(OK);
		press(OK);
		assertEquals("aiming",2,Game.state);

		Display display=Display.getDisplay(midlet);
		display.setCurrent(new Form("call"));
		waitForMatchState(6);
		assertEquals(2,Game.previousState);
		long left=Game.timeLeft;
		// Three seconds hidden: a clock that kept running would make left-timeLeft near 3000 and
		// fail the last check.
		Thread.sleep(3000);
		display.setCurrent(canvas);
		waitFrames(3);
		assertEquals("still paused when shown again",6,Game.state);

		press(BACK);
		assertEquals(2,Game.state);
		assertTrue("the clock lost at most a second, not the 3 s away: "+(left-Game.timeLeft),left-Game.timeLeft<1000);
	}
}
