/*
 * Checks the start of a game and the pause menu by keys alone: the character choice, the players'
 * start cells, hands and control, the board's pieces, and when the pause menu opens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** A new game from the main menu, and the pause menu over it. */
public class GameStartTest extends GameHarness {

	@Test
	public void newGameOpensTheBoardWithFourPlayersTheirCardsAndThePieces() throws Exception {
		mainMenu(0);
		waitState(1);
		// The choice screen's hint text must change after two DOWN presses, and SOFT_LEFT confirms
		// the choice.
		String hint = view.dialog.text;
		press(DOWN);
		press(DOWN);
		assertFalse(hint.equals(view.dialog.text));
		press(SOFT_LEFT);
		waitState(2);

		Character[] players = players();
		assertEquals(3, players[0].kind);
		assertFalse(players[0].computer);
		// Start cells are kept as "x,y" strings in a set, so the player order does not matter, but
		// two players sharing a cell would leave only three entries.
		Set cells = new HashSet();
		for (int i = 0; i < 4; i++) {
			cells.add(players[i].gridX + "," + players[i].gridY);
			assertEquals(5, players[i].itemCount);
			assertEquals(i > 0, players[i].computer);
		}
		Set starts = new HashSet();
		starts.add("41,18");
		starts.add("27,8");
		starts.add("33,14");
		starts.add("15,36");
		assertEquals(starts, cells);

		// All 17 piece slots are filled, only 3 are shown, and pieces 0, 1 and 3 have a positive
		// x.
		Board board = game().pieces;
		int shown = 0;
		for (int i = 0; i < 17; i++) {
			assertNotNull(board.slots[i]);
			if (board.slots[i].visible) {
				shown++;
			}
		}
		assertEquals(3, shown);
		assertTrue(board.getPieceX(0) > 0 && board.getPieceX(1) > 0 && board.getPieceX(3) > 0);
		GameScreen screen = game().board;
		// The hospital (41,15) and the prison (11,26) are compared as x * 100 + y.
		assertEquals(41 * 100 + 15, screen.hospitalX * 100 + screen.hospitalY);
		assertEquals(11 * 100 + 26, screen.prisonX * 100 + screen.prisonY);
	}

	@Test
	public void pauseMenuOpensOnTheHumansIdleTurnAndItsEntriesWork() throws Exception {
		newGame(0);
		// SOFT_RIGHT on the human's idle turn opens the pause menu (133), and SELECT on its first
		// entry returns to the board (2).
		press(SOFT_RIGHT);
		assertEquals(133, view.state);
		press(SELECT);
		assertEquals(2, view.state);

		press(SOFT_RIGHT);
		// The entries after it lead to the help screen (30) and the settings screen (32); each
		// returns to the pause menu, and the last sequence ends on the main menu (99).
		press(RIGHT);
		press(SELECT);
		assertEquals(30, view.state);
		press(SOFT_RIGHT);
		assertEquals(133, view.state);
		press(RIGHT);
		press(RIGHT);
		press(SELECT);
		assertEquals(32, view.state);
		press(SELECT);
		assertEquals(133, view.state);
		press(LEFT);
		press(SELECT);
		assertEquals(99, view.state);

		newGame(0);
		// Once a roll is under way, SOFT_RIGHT leaves the board state at 2, so the pause menu
		// opens only on the idle turn.
		roll(6, 1);
		press(SOFT_RIGHT);
		assertEquals(2, view.state);
	}
}
