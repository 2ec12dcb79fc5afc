/*
 * A fresh start shows the language question (state 7), which refuses BACK. Choosing the second
 * entry loads its strings and moves to state 1. The splash then runs two steps to the top menu,
 * which releases the splash and plays the menu track with sound on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: loading, the first-run language choice, the two splash steps, the top menu and its music. */
public class StartTest extends GameDriver
{
	@Test
	public void firstRunChoosesALanguageThenPassesTheSplashToTheTopMenu() throws Exception
	{
		start();
		waitForMenuState(7);
		assertTrue(MainMenu.usingDefaultLanguage);
		assertEquals("English",Strings.get("english"));

		press(BACK);
		assertEquals("back is refused until a language is chosen",7,GameState.state);

		// DOWN selects the second entry, read back below as languageIndex 1.
		press(DOWN);
		press(OK);
		waitForMenuState(1);
		assertEquals(1,GameState.languageIndex);
		assertEquals("2 joueurs",Strings.get("help.title4"));

		waitFor("the logos give way to the intro",() -> GameState.splashStep==1);
		assertTrue(GlobulosCanvas.splashShown);
		waitForMenuState(2);
		assertEquals(2,GameState.splashStep);
		waitFrames(2);
		assertFalse("the top menu releases the splash",GlobulosCanvas.splashShown);
		assertTrue(GameState.soundOn);
		assertEquals("the menu music plays",GameState.menuTrack,field(Analytics.class,"currentTrack"));
	}
}
