package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 5 and 7: a cup played to its end enters the high scores with the nickname, highlighted. */
public class CupScoreTest extends GameDriver
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		startAtTopMenu();
	}

	@Test
	public void theCupScoreEntersTheHighScoresAndShowsThere() throws Exception
	{
		// Digit keys 2 and 3 are different keys, so no multi-tap happens and the name is "ad".
		enterNickname(2,3);

		pick(0);
		pick(1);
		waitForMatchState(10);
		// The whole cup gets five minutes.
		long end=System.currentTimeMillis()+300000;
		while(Game.state!=12)
		{
			assertTrue("the cup ends",System.currentTimeMillis()<end);
			if(Game.state==2)
			{
				// Soft shots: the computer wins the match.
				hold(DOWN,12);
			}
			if(Game.state==9)
			{
				assertEquals("the table after the match shows the points",Game.homePoints,Game.teamPoints[0]);
			}
			press(OK);
		}
		// The emulator's record stores start empty in each JVM.
		assertEquals("an empty table takes it first",0,GameScreen.highScoreSlot);
		assertEquals("ad",Game.highScores.elementAt(0));

		press(OK);
		assertEquals("the high-score screen",3,Game.currentState);
		waitFrames(2);
		assertTrue(GlobulosCanvas.highscoresShown);
		press(BACK);
		waitForMenuState(2);
	}
}
