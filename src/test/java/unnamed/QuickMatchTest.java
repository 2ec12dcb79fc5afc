package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 3: a quick match against the computer: table, who starts, level, aiming the three globules,
 * the computer's shots, points and their popups, and the end of the match at 3 points.
 */
public class QuickMatchTest extends GameDriver
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		startAtTopMenu();
	}

	@Test
	public void aMatchIsPlayedToThreePoints() throws Exception
	{
		// Game modes first, then quick match inside it.
		pick(0);
		pick(0);
		waitFor("the table choice",() -> Game.currentState==1);
		press(RIGHT);
		press(OK);
		waitForMatchState(10);
		// 31232>>1 is 15616, so the field starts at -15616.
		assertEquals("the second table",-(31232>>1),Game.arena.fieldLeft);
		assertEquals(17920,Game.arena.fieldHeight);
		press(OK);
		assertEquals(11,Game.state);
		// Right raises the level from 1 to 2.
		press(RIGHT);
		press(OK);
		assertEquals(2,GameScreen.level);
		assertEquals(1,Game.state);
		press(OK);
		assertEquals("aiming",2,Game.state);
		assertTrue(canvas.timerVisible);

		int power=Game.power;
		hold(UP,10);
		assertTrue("up adds power",Game.power>power);
		int angle=Game.angle;
		hold(LEFT,10);
		assertNotEquals("left turns the aim",angle,Game.angle);
		int first=Game.activeIndex;
		press(OK);
		assertEquals("OK goes to the next globule",first+1,Game.activeIndex);
		press(BACK);
		assertEquals("back returns to the previous one",first,Game.activeIndex);

		int points=0;
		// Every stop is passed with OK, whether it shows a point or waits for aiming; the 60 s
		// wait covers the computer's shots and the moving table.
		while(!Game.turnOver)
		{
			waitFor("a point or the next turn",() -> Game.state==1||Game.state==2||Game.state==5,60000);
			if(Game.state==5)
			{
				// Result 2: both sides had all their globules out, nobody scores.
				points+=Game.turnResult==2 ? 0 : 1;
				// Both scores together rise by exactly one for each turn that scores.
				assertEquals("the points so far",points,Game.homePoints+Game.awayPoints);
			}
			press(OK);
		}
		assertEquals(3,Math.max(Game.homePoints,Game.awayPoints));
		waitForMenuState(2);
	}
}
