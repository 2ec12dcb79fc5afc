/*
 * Opens the puzzle list, plays the only unlocked puzzle to a solved result, and checks that the
 * list then holds two entries and opens on the new one. It then sets the unlock count and current
 * level by hand to reach puzzle 51, whose clock must run about three times faster than real time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6: the list of unlocked puzzles, solving one unlocks the next, and from puzzle 50 on a clock. */
public class PuzzleTest extends GameDriver
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		startAtTopMenu();
	}

	@Test
	public void solvingAPuzzleUnlocksTheNext() throws Exception
	{
		pick(0);
		pick(2);
		waitFor("the puzzle list",() -> Game.currentState==0);
		assertEquals("one puzzle at first",1,canvas.levelMenuCount);
		assertEquals(1050,Game.puzzles.length);
		// RIGHT cannot move past the single unlocked entry, so the selection stays at 0.
		press(RIGHT);
		assertEquals("the list holds only the unlocked one",0,canvas.levelMenuItem);

		press(OK);
		waitForMatchState(1);
		assertEquals(0,Game.currentLevel);
		assertEquals("the puzzle's ball",11000,Game.arena.globules[6].x);
		press(OK);
		assertEquals(2,Game.state);
		assertFalse("no clock before puzzle 50",canvas.timerVisible);
		for(int i=0;i<3;i++)
		{
			press(OK);
		}
		waitForMatchState(5);
		assertEquals("solved",5,Game.turnResult);
		assertEquals(2,Game.unlockedLevels);
		press(OK);
		waitFor("the list again",() -> Game.currentState==0);
		assertEquals("it opens on the new puzzle",1,canvas.levelMenuItem);
		assertEquals(2,canvas.levelMenuCount);

		press(BACK);
		waitForMenuState(2);
		// Writing the fields directly skips solving fifty puzzles; currentLevel counts from 0 (the
		// first puzzle is 0 above), so 50 is puzzle 51.
		Game.unlockedLevels=51;
		Game.currentLevel=50;
		pick(0);
		pick(2);
		waitFor("the puzzle list",() -> Game.currentState==0);
		press(OK);
		waitForMatchState(1);
		press(OK);
		assertTrue("puzzle 51 has a clock",canvas.timerVisible);
		long left=Game.timeLeft;
		Thread.sleep(1000);
		waitFrames(2);
		// One real second plus two frames must take more than 2500 ms off timeLeft, which needs a
		// clock at roughly three times real speed.
		assertTrue("running three times as fast",left-Game.timeLeft>2500);
	}
}
