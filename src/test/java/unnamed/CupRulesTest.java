/*
 * Drives GameScreen's cup logic without the menus, using a fresh GameScreen on its own
 * GlobulosCanvas, static Game fields written by hand, and confirm() to play one OK press through
 * one game-screen frame. @Before restores mode 1, both states to 2 and an identity draw, and one
 * test calls it again midway.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cup's rules as GameScreen runs them: the other pairings played out, the next round, the
 * score with its time bonus, and a new high score among eight. A second canvas, not shown, takes
 * the key presses, and the game screen's frame (tick) runs the match states.
 */
public class CupRulesTest extends GameDriver
{
	private static GlobulosCanvas keys;

	private static GameScreen screen;

	@BeforeClass
	public static void startGame() throws Exception
	{
		start();
		keys=new GlobulosCanvas();
		screen=new GameScreen();
		screen.attachCanvas(keys);
	}

	@Before
	public void cupMatchScreen()
	{
		Game.gameMode=1;
		Game.currentState=2;
		Game.requestedState=2;
		for(byte i=0;i<16;i++)
		{
			// With pairOrder[i]==i, pairing i holds teams 2i and 2i+1, which the first test's
			// checks depend on.
			Game.pairOrder[i]=i;
		}
	}

	/** OK pressed on the hidden canvas, then one frame of the game screen. */
	private static void confirm()
	{
		// keyReleased clears only the key state, so the press stays queued. keys.tick hands it to
		// the frame and screen.tick reads it. The second keys.tick drops it so the next call
		// starts clean.
		keys.keyPressed(OK);
		keys.keyReleased(OK);
		keys.tick();
		screen.tick();
		keys.tick();
	}

	@Test
	public void eachPairingSendsOneTeamOnAndTheWinnerMeetsThePartnerNext() throws Exception
	{
		Game.roundsLeft=3;
		Game.awayPoints=1;
		Game.homePoints=3;
		screen.pairTeams(true);
		for(int i=0;i<8;i++)
		{
			byte winner=Game.pairBuffer[i];
			assertTrue("pairing "+i+" sends one of its two teams on",winner==2*i||winner==2*i+1);
			int loser=winner^1;
			// Pairing 0 is the player's, so team 0 must hold the 3 points; in every other pairing
			// the winner has 3 and the loser fewer.
			assertEquals(3,Game.teamPoints[i==0 ? 0 : winner]);
			assertTrue(Game.teamPoints[loser]<3);
		}
		assertEquals("the player's match counts its real points",1,Game.teamPoints[1]);
		assertEquals(0,Game.pairBuffer[0]);

		Game.state=9;
		Game.turnResult=0;
		// From state 9 after the player's point, the frame advances the round: roundsLeft 3
		// becomes 2, and the winners become the new pairOrder.
		confirm();
		assertEquals("the quarter-finals",2,Game.roundsLeft);
		assertEquals(0,Game.state);
		for(int i=0;i<8;i++)
		{
			assertEquals(Game.pairBuffer[i],Game.pairOrder[i]);
		}
		assertEquals("the next opponent is the winner beside the player",Game.pairBuffer[1],Game.teamIndex);

		screen.pairTeams(false);
		assertEquals("a lost match sends the partner on",Game.pairOrder[1],Game.pairBuffer[0]);
	}

	@Test
	public void theScoreCountsRoundsAndPointsAndTheFinalsTimeBonus() throws Exception
	{
		resetHighScores(new int[8]);
		Game.roundsLeft=0;
		Game.turnResult=0;
		screen.ownScore=4;
		screen.opponentScore=10;
		screen.penalties=2;
		screen.moveCount=400;
		Game.state=9;
		confirm();
		assertEquals(12,Game.state);
		// In a won final with 4 against 10 and 2 penalties, 1500 for rounds plus 120 for 6 points,
		// minus 100 per penalty, plus 1000 of bonus gives 2420.
		assertEquals("3 rounds, 6 points, 2 penalties and 1000 of bonus",1500+120-200+1000,Game.score);

		Game.roundsLeft=2;
		Game.turnResult=1;
		screen.moveCount=0;
		Game.state=9;
		confirm();
		assertEquals("a lost quarter-final: one round, no bonus",500+120-200,Game.score);

		screen.opponentScore=0;
		screen.penalties=9;
		Game.state=9;
		confirm();
		assertEquals("never below 0",0,Game.score);
	}

	@Test
	public void aNewHighScoreTakesItsPlaceAmongEight() throws Exception
	{
		resetHighScores(new int[] {1400,1200,1000,800,600,400,200,100});
		GameState.nickname="";
		Game.roundsLeft=1;
		Game.turnResult=1;
		screen.ownScore=0;
		screen.opponentScore=0;
		screen.penalties=0;
		Game.state=9;
		confirm();
		assertEquals(1000,Game.score);
		assertEquals("ahead of the equal score",2,GameScreen.highScoreSlot);
		assertEquals(16,Game.highScores.size());
		// Slot 2 occupies elements 4 (name) and 5 (score) of the name/score list.
		assertEquals("an empty name is kept as *","*",Game.highScores.elementAt(4));
		assertEquals(1000,Game.highScores.elementAt(5));
		assertEquals("the old 1000 moves down","n2",Game.highScores.elementAt(6));
		assertEquals("the lowest falls off",200,Game.highScores.elementAt(15));

		confirm();
		assertEquals("on to the high-score screen",3,Game.requestedState);

		// The confirm above changed the states, so the per-test setup is rerun by hand.
		cupMatchScreen();
		Game.roundsLeft=3;
		Game.state=9;
		confirm();
		assertEquals("below the lowest: not entered",-1,GameScreen.highScoreSlot);
	}

	private static void resetHighScores(int[] scores)
	{
		Game.highScores.removeAllElements();
		for(int i=0;i<8;i++)
		{
			Game.highScores.addElement("n"+i);
			Game.highScores.addElement(new Integer(scores[i]));
		}
	}
}
