/*
 * Opens help from the top menu and pages through it with the arrow keys. It scrolls a page, then
 * checks that going back releases the help images.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9: one help page per mode, left/right turn the pages, long texts scroll. */
public class HelpTest extends GameDriver
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		startAtTopMenu();
	}

	@Test
	public void leftRightTurnThePagesAndLongTextsScroll() throws Exception
	{
		pick(4);
		assertEquals(8,GameState.state);
		assertEquals(0,GameState.helpPage);
		press(LEFT);
		assertEquals("no page before the first",0,GameState.helpPage);
		// Six presses from page 0 end on page 4, so right stops at the last page.
		for(int i=0;i<6;i++)
		{
			press(RIGHT);
		}
		assertEquals("five pages",4,GameState.helpPage);
		press(LEFT);
		assertEquals(3,GameState.helpPage);
		assertTrue(GlobulosCanvas.helpShown);

		// Scrolling runs only while down is held, so the key is held for 20 frames.
		hold(DOWN,20);
		assertTrue("the page's text scrolls",canvas.scrollOffset>0);

		press(BACK);
		assertEquals(2,GameState.state);
		assertFalse("the top menu releases the help images",GlobulosCanvas.helpShown);
	}
}
