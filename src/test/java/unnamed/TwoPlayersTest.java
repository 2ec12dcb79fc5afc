/*
 * A two-player match (mode 2) on the default table announces yellow, player 0, in state 7, and
 * yellow aims globules 0 to 2. Three OK presses hand over to red, player 1, with globules 3 to 5.
 * After red's shots, both sides move together in state 4 until a point or the next announcement.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4: two players on one phone take turns, announced by name, then both sides are simulated. */
public class TwoPlayersTest extends GameDriver
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		startAtTopMenu();
	}

	/**
	 * Each OK confirms one globule's aim, so three presses end the current player's turn.
	 */
	private static void aimThree() throws Exception
	{
		for(int i=0;i<3;i++)
		{
			press(OK);
		}
	}

	@Test
	public void thePlayersAimInTurnThenTheTableMoves() throws Exception
	{
		pick(1);
		waitFor("the table choice",() -> Game.currentState==1);
		assertEquals(2,Game.gameMode);
		press(OK);
		waitForMatchState(1);
		press(OK);

		assertEquals(7,Game.state);
		assertEquals(0,Game.currentPlayer);
		assertTrue(Game.message.contains(Strings.get("default_yellow_name")));
		press(OK);
		assertEquals(2,Game.state);
		assertArrayEquals("yellow plays globules 0-2",new int[] {0,1,2},sorted(Game.activeBalls));
		aimThree();

		assertEquals(7,Game.state);
		assertEquals(1,Game.currentPlayer);
		assertTrue(Game.message.contains(Strings.get("default_red_name")));
		press(OK);
		assertArrayEquals("red plays globules 3-5",new int[] {3,4,5},sorted(Game.activeBalls));
		aimThree();

		assertEquals("both sides move together",4,Game.state);
		waitFor("the next turn or a point",() -> Game.state==7||Game.state==5,60000);
		if(Game.state==7)
		{
			assertEquals("yellow again",0,Game.currentPlayer);
		}
	}

	/**
	 * Sorting a clone leaves the game's own array untouched and makes the check ignore the order
	 * in which the game lists the balls.
	 */
	private static int[] sorted(int[] balls)
	{
		int[] copy=(int[])balls.clone();
		java.util.Arrays.sort(copy);
		return copy;
	}
}
