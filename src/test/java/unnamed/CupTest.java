/*
 * Enters the cup through the real menus, then checks the draw, the pairing rule, and that the
 * first match takes the drawn opponent's name and strength.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 5: the cup's random draw of 16 teams, its table, and the first match against the drawn opponent. */
public class CupTest extends GameDriver
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		startAtTopMenu();
	}

	@Test
	public void theDrawPairsSixteenTeamsAndTheFirstMatchIsAgainstThePartner() throws Exception
	{
		pick(0);
		pick(1);
		waitForMatchState(10);
		assertEquals(1,Game.gameMode);
		assertEquals("round of 16",3,Game.roundsLeft);
		boolean[] drawn=new boolean[16];
		int own=-1;
		for(int i=0;i<16;i++)
		{
			// Sixteen slots marking all sixteen teams prove pairOrder is a permutation.
			drawn[Game.pairOrder[i]]=true;
			if(Game.pairOrder[i]==0)
			{
				own=i;
			}
		}
		for(int team=0;team<16;team++)
		{
			assertTrue("team "+team+" is in the draw",drawn[team]);
		}
		// own^1 flips the lowest bit, so slots 2k and 2k+1 are partners.
		byte opponent=Game.pairOrder[own^1];
		assertEquals("the player meets the team drawn beside it",opponent,Game.teamIndex);

		press(OK);
		assertEquals("the cup table with the teams' levels",8,Game.state);
		press(OK);
		assertEquals(1,Game.state);
		assertEquals(Strings.get("team"+opponent),Game.teamName);
		// difficulty is private, so it is read by reflection from the MIDlet's own screen.
		assertEquals("the opponent plays at its level",Game.teamStrengths[opponent],field(GameScreen.class,hostScreen(),"difficulty"));
		press(OK);
		assertEquals("the match is on",2,Game.state);
	}
}
