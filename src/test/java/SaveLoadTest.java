/*
 * The methods run in name order, so the "a" test sees an empty record store in this JVM; the "b"
 * test saves, spoils and loads a game, then continues it from the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Save and load in the game, and continue from the main menu (the first test runs with no save). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest extends GameHarness {

	@Test
	public void aWithNoSaveContinueStaysOnTheMenuAndLoadSaysSo() throws Exception {
		// Continue (entry 1) with no save stays on the main menu (99), and load from the turn menu
		// gives the notice mode 8880.
		mainMenu(1);
		assertEquals(99, view.state);
		newGame(3);
		turnMenu(4);
		assertEquals(8880, game().mode);
		// the notice box spans x 13..117: its title's dark ink is centred on it
		Thread.sleep(200);
		int[] pixels = screen();
		int first = 132, last = 0;
		for (int y = 26; y < 44; y++) {
			for (int x = 21; x < 110; x++) {
				// A pixel counts as dark ink when each colour channel is below 64; the middle of
				// the first and last dark columns must be within 2 of 65, the middle of 13..117.
				if ((pixels[y * 132 + x] & 0xC0C0C0) == 0) {
					first = Math.min(first, x);
					last = Math.max(last, x);
				}
			}
		}
		assertEquals(65, (first + last) / 2, 2);
		waitMode(1);
	}

	/**
	 * Every value set before the save in the "b" test must come back after a load.
	 */
	private static void assertSavedGame() throws Exception {
		Character human = players()[0];
		assertEquals(21, human.gridX);
		assertEquals(36, human.gridY);
		assertEquals(12345, human.score);
		assertEquals(2, human.itemCount);
		assertTrue(human.hasItem(5) && human.hasItem(9));
		assertEquals(0x21, lots()[34]);
		assertEquals(4, game().board.turnCount);
		assertEquals(4, players()[0].kind);
		assertEquals(1, players()[3].kind);
	}

	@Test
	public void bSaveThenLoadInTheGameAndContinueBringTheSavedGameBack() throws Exception {
		newGame(3);
		place(0, 21, 36, 1);
		players()[0].score = 12345;
		hand(0, new int[] { 5, 9 });
		lots()[34] = 0x21;
		game().board.turnCount = 4;
		turnMenu(3);
		// Save is turn menu entry 3 (mode 6660); the fields are then changed, and load, entry 4
		// (mode 7770), must restore them.
		assertEquals(6660, game().mode);
		press(SELECT);

		players()[0].score = 1;
		place(0, 19, 36, 1);
		lots()[34] = 0;
		game().board.turnCount = 0;
		turnMenu(4);
		assertEquals(7770, game().mode);
		press(SELECT);
		assertSavedGame();

		// The view is forced back to the main menu; Continue then goes straight to the board (2)
		// with the saved game.
		view.state = 99;
		mainMenu(1);
		assertEquals(2, view.state);
		assertSavedGame();
	}
}
