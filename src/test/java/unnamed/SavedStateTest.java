/*
 * A first session picks language item 2, turns sound off, enters a nickname and raises the level
 * to 3, then quits with unlocked puzzles and a high score set by hand. Every saved static is reset
 * to its default, the MIDlet is restarted through the emulator, and each value must come back from
 * the records.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Job 11: sound, nickname, language, level, unlocked puzzles and high scores come back at the next start. */
public class SavedStateTest extends GameDriver
{
	@Test
	public void whatWasSavedOnQuitIsReadAtTheNextStart() throws Exception
	{
		start();
		waitForMenuState(7);
		pick(2);
		waitForMenuState(2);
		press(digit(0));
		enterNickname(2,3);

		quickMatchOnFirstTable();
		press(OK);
		// Two RIGHT presses move the level choice from its default of 1 to 3.
		press(RIGHT);
		press(RIGHT);
		press(OK);
		assertEquals(3,GameScreen.level);
		press(BACK);
		press(OK);
		waitForMenuState(2);

		Game.unlockedLevels=7;
		Game.highScores.setElementAt("ad",0);
		Game.highScores.setElementAt(new Integer(1234),1);
		press(BACK);
		tap(OK);
		waitFor("the MIDlet ends",() -> MIDletBridge.getCurrentMIDlet()!=midlet);

		// A phone starts the next run with every value at its default.
		GameState.soundOn=true;
		GameState.nickname="";
		GameState.languageIndex=0;
		GameScreen.level=1;
		Game.unlockedLevels=1;
		Game.highScores.setElementAt("",0);
		Game.highScores.setElementAt(new Integer(0),1);
		// English strings are reloaded so that the options title checked after the restart can
		// come only from the saved language.
		Strings.load("en","/en.txt");
		((Common)field(Common.class,"instance")).initMIDlet(true);
		waitFor("the second run",() -> MIDletBridge.getCurrentMIDlet()!=midlet&&GameState.state==2);

		assertFalse("no language question the second time",MainMenu.usingDefaultLanguage);
		assertEquals(2,GameState.languageIndex);
		assertEquals("Opciones",Strings.get("title.options"));
		assertFalse(GameState.soundOn);
		assertEquals("ad",GameState.nickname);
		assertEquals(3,GameScreen.level);
		assertEquals(7,Game.unlockedLevels);
		assertEquals("ad",Game.highScores.elementAt(0));
		assertEquals(1234,((Integer)Game.highScores.elementAt(1)).intValue());
	}
}
