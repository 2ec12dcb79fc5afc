/*
 * Opens the quit question from the top menu and confirms it, then reads back the three record
 * stores written on the way out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.junit.Test;

/** Job 10: the quit question; yes saves the options, language and game record and ends the MIDlet. */
public class QuitTest extends GameDriver
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		startAtTopMenu();
	}

	@Test
	public void confirmingSavesTheRecordsAndEndsTheMidlet() throws Exception
	{
		// Digit 0 is pressed before quitting so that the saved sound byte is expected to read 0.
		press(digit(0));
		press(BACK);
		assertEquals(9,GameState.state);
		tap(OK);
		waitFor("the MIDlet ends",() -> MIDletBridge.getCurrentMIDlet()!=midlet);
		assertEquals(10,GameState.state);

		byte[] options=MenuScreen.readRecord("OPTIONS",1);
		assertNotNull(options);
		assertEquals("sound off",0,options[0]);
		assertEquals("",Codec.readString(options,(short)1));
		assertEquals("English",0,MenuScreen.readRecord("LANGUAGE",1)[0]);
		byte[] game=MenuScreen.readRecord("Globulos",1);
		// The game record is 98 bytes long, with the level first and the unlocked puzzle count
		// second.
		assertEquals(98,game.length);
		assertEquals("level",1,game[0]);
		assertEquals("unlocked puzzles",1,game[1]);
	}
}
