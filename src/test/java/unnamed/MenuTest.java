/*
 * Walks the top menu and the game-modes submenu with the emulator's keys, reading the menu arrays
 * by reflection.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 2: the top menu, the game-modes submenu, back, and the quit question that back asks. */
public class MenuTest extends GameDriver
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		startAtTopMenu();
	}

	@Test
	public void upDownMoveOkPicksAndBackReturnsOrAsksToQuit() throws Exception
	{
		// poll moves the cursor modulo the item count, so up from item 0 lands on the last item.
		press(UP);
		press(DOWN);
		press(FIRE);
		assertEquals("up from the first item wraps to help, down comes back to game modes, fire picks",3,GameState.state);
		assertEquals(103,GameState.lastCommand);
		assertArrayEquals("quick match, cup, puzzles",new int[] {100,104,102},(int[])field(MenuScreen.class,canvas,"menuIds"));
		assertEquals(Strings.get("title.game_modes"),field(MenuScreen.class,canvas,"menuTitle"));

		press(BACK);
		assertEquals(2,GameState.state);
		// A second back, now on the top menu, opens the quit question; a third closes it.
		press(BACK);
		assertEquals("back on the top menu asks to quit",9,GameState.state);
		press(BACK);
		assertEquals(2,GameState.state);
	}
}
