/*
 * Opens the high-score table as the third top-menu item and checks that it is drawn, then released
 * once back returns to the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 7: the high-score table from the top menu. */
public class HighScoresTest extends GameDriver
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		startAtTopMenu();
	}

	@Test
	public void theTableShowsEightEntriesAndBackReturns() throws Exception
	{
		pick(2);
		assertEquals(11,GameState.state);
		assertEquals("the high-score screen",3,Game.currentState);
		// Sixteen elements are eight name/score pairs.
		assertEquals(16,Game.highScores.size());
		assertEquals("no entry is highlighted",-1,GameScreen.highScoreSlot);
		waitFrames(2);
		assertTrue(GlobulosCanvas.highscoresShown);

		press(BACK);
		waitForMenuState(2);
		// Two frames pass before the flag is read.
		waitFrames(2);
		assertFalse("leaving releases its images",GlobulosCanvas.highscoresShown);
	}
}
