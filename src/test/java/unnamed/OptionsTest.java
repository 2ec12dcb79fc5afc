/*
 * Goes through the options menu with real key presses. Each setting is checked both in GameState
 * and in what the menu or texts show.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8: sound on/off (also the 0 key), credits, nickname entry and language. */
public class OptionsTest extends GameDriver
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		startAtTopMenu();
	}

	private static String soundLabel() throws Exception
	{
		// The first options label carries the sound state text.
		return ((String[])field(MainMenu.class,"optionLabels"))[0];
	}

	@Test
	public void soundCreditsNicknameAndLanguageWorkFromTheKeys() throws Exception
	{
		pick(3);
		assertEquals(4,GameState.state);
		assertEquals(Strings.get("menu.item_sound")+Strings.get("text.yes"),soundLabel());

		press(OK);
		assertFalse(GameState.soundOn);
		assertEquals(Strings.get("menu.item_sound")+Strings.get("text.no"),soundLabel());
		assertEquals("the menu music stops",-1,field(Analytics.class,"currentTrack"));
		press(digit(0));
		assertTrue("the 0 key turns the sound on again",GameState.soundOn);
		assertEquals("and the music plays",GameState.menuTrack,field(Analytics.class,"currentTrack"));

		pick(1);
		assertEquals(6,GameState.state);
		assertEquals(0,canvas.creditsPage);
		hold(DOWN,10);
		assertTrue("the credits scroll",canvas.scrollOffset>0);
		// Sixty more frames run the credits to the end of their range, where scrollStep clamps.
		hold(DOWN,60);
		int glyphHeight=((BitmapFont)field(GlobulosCanvas.class,"smallFont")).glyphHeight;
		assertEquals("at the end, the last line (10 pixels a line) meets the bottom",canvas.scrollPos,(canvas.lineCount-2)*10+glyphHeight-canvas.scrollOffset);
		press(RIGHT);
		assertEquals("right switches to the second text",1,canvas.creditsPage);
		press(BACK);
		assertEquals(4,GameState.state);

		pick(2);
		assertEquals(5,GameState.state);
		// Pressing 5 three times cycles j, k, l, and pressing 6 three times cycles m, n, o,
		// leaving lo.
		for(int key : new int[] {5,5,5,6,6,6})
		{
			press(digit(key));
		}
		assertEquals("repeated presses of one key cycle its letters","lo",canvas.entry.toString());
		press(digit(0));
		assertTrue("0 types, it does not toggle the sound",GameState.soundOn);
		// After lo0, the alternating 2 and 3 add a, d, a, d, a. Once 8 characters are reached, the
		// other three presses add nothing, since a different key only appends.
		for(int i=0;i<8;i++)
		{
			press(digit(i%2==0 ? 2 : 3));
		}
		assertEquals("at most 8 characters","lo0adada",canvas.entry.toString());
		// Left drops the last a, so the saved nickname is lo0adad.
		press(LEFT);
		press(OK);
		assertEquals(4,GameState.state);
		assertEquals("lo0adad",GameState.nickname);

		pick(3);
		assertEquals(7,GameState.state);
		// Down then OK picks the second language, index 1.
		press(DOWN);
		press(OK);
		assertEquals(4,GameState.state);
		assertEquals(1,GameState.languageIndex);
		assertEquals("the texts change at once","Options",Strings.get("title.options"));
		assertEquals("Langue",Strings.get("title.language"));

		press(BACK);
		assertEquals(2,GameState.state);
		assertFalse("the top menu releases the credits images",GlobulosCanvas.creditsShown);
	}
}
