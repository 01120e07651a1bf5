/*
 * Drives card use through the running MIDlet with key presses. Each test starts a new game, sets a
 * player's cell, hand and lot states directly, then opens the card list from the turn menu or
 * rolls so that a computer's turn follows. The results are read back from the players, the lot
 * states and the piece board. The computer tests wait only until the card has left the hand, then
 * check what it did.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Cards: the card list from the turn menu, their targets and their effects. */
public class CardsTest extends GameHarness {

	/** A new game with the human at (19,36) holding only the card, which is chosen from the turn menu. */
	private static void useCard(int card) throws Exception {
		newGame(3);
		place(0, 19, 36, 1);
		// The card is the only one in hand, so the list's first entry is that card and the single
		// SELECT picks it.
		hand(0, new int[] { card });
		turnMenu(1);
		press(SELECT);
	}

	@Test
	public void theCardListMovesRefusesWhatCannotBeUsedAndAPlayerCardTakesItsTarget() throws Exception {
		newGame(3);
		// With an empty hand the card entry gives mode 770 rather than the list, and the game
		// returns to the turn menu on its own.
		hand(0, new int[0]);
		turnMenu(1);
		assertEquals(770, game().mode);
		waitMode(1);

		hand(0, new int[] { 3, 9 });
		turnMenu(1);
		assertEquals(880, game().mode);
		// Card 3 comes first; selecting it gives mode 990 and then the list (880) again, so the
		// card stays unused here.
		press(SELECT);
		assertEquals(990, game().mode);
		waitMode(880);
		// DOWN moves to card 9, SELECT opens the target choice (1110), and RIGHT moves the target
		// from the human (0) to player 1.
		press(DOWN);
		assertEquals(1, game().selection);
		press(SELECT);
		assertEquals(1110, game().mode);
		press(RIGHT);
		assertEquals(1, game().targetPlayer);
		press(SELECT);
		// Player 1 drops from the start score of 50000 to 40000, and the used card leaves the
		// human's hand.
		assertEquals(40000, players()[1].score);
		assertFalse(players()[0].hasItem(9));
	}

	@Test
	public void landCardsActOnTheLotBesideThePlayerAndOnItsStreet() throws Exception {
		newGame(3);
		place(0, 21, 36, 1);
		hand(0, new int[] { 2, 4 });
		// Lot states hold owner + 1 and level: 0x02 is player 1 at level 0, 0x22 player 1 at level
		// 2, 0x03 player 2 at level 0.
		lots()[33] = 0x02;
		lots()[34] = 0x22;
		lots()[35] = 0x03;
		turnMenu(1);
		press(SELECT);
		// Card 2 lowers the lot beside the player by one level: 0x22 becomes 0x12, and the owner
		// is kept.
		assertEquals(0x12, lots()[34]);
		turnMenu(1);
		press(SELECT);
		// Card 4 raises every lot of the street by one level: 33 goes 0x02 to 0x12, 34 goes 0x12
		// back to 0x22, and 35 goes 0x03 to 0x13.
		assertEquals(0x12, lots()[33]);
		assertEquals(0x22, lots()[34]);
		assertEquals(0x13, lots()[35]);
		assertEquals(0, lots()[0] | lots()[1] | lots()[2]);
	}

	@Test
	public void theTurnCardSendsTheWalkBack() throws Exception {
		useCard(1);
		// Card 1 turns the player to direction 3 (-x), so a roll of 2 from x 19 ends at x 17.
		assertEquals(3, players()[0].direction);
		roll(2, 1);
		waitWalked();
		assertEquals(17, players()[0].gridX);
	}

	@Test
	public void aCellCardPlacesItsPieceWhereTheCursorIsSet() throws Exception {
		useCard(20);
		assertEquals(1110, game().mode);
		// The cursor starts on the player's cell; one step up is not a lot, so SELECT leaves the
		// mode at 1110.
		press(UP);
		press(SELECT);
		assertEquals("not on a lot", 1110, game().mode);
		// Down and right move the cursor to (20,36), and piece slot 2 is placed there.
		press(DOWN);
		press(RIGHT);
		press(SELECT);
		Board board = game().pieces;
		assertEquals(20, board.getPieceX(2));
		assertEquals(36, board.getPieceY(2));
		assertFalse(players()[0].hasItem(20));
	}

	@Test
	public void theDiceCardWalksTheChosenFace() throws Exception {
		useCard(19);
		press(RIGHT);
		press(DOWN);
		// RIGHT then DOWN sets the face choice to 4, and the walk of 5 steps from x 19 ends at 24.
		assertEquals(4, game().choice);
		press(SELECT);
		waitWalked();
		assertEquals(24, players()[0].gridX);
		waitMode(2);
	}

	@Test
	public void aComputerUsesALandCardOnTheLotItStandsBy() throws Exception {
		newGame(3);
		place(1, 21, 8, 1);
		hand(1, new int[] { 2 });
		// 0x23 is player 2's lot at level 2; the computer's card 2 lowers it to 0x13, and lot 0 is
		// left untouched.
		lots()[4] = 0x23;
		place(0, 19, 36, 1);
		roll(4, 1);
		waitFor("the computer's card", 20000, new Condition() {
			public boolean met() throws Exception {
				return !players()[1].hasItem(2);
			}
		});
		assertEquals(0x13, lots()[4]);
		assertEquals(0, lots()[0]);
		assertTrue(game().board.currentPlayer == 1);
	}

	@Test
	public void aComputerWithNoCashSharesTheWealthOfAPlayerBesideIt() throws Exception {
		newGame(3);
		// The human walks 4 steps from x 19 to x 23, next to the computer at x 24; with no cash,
		// the computer's card 7 leaves both with the same score.
		place(1, 24, 36, 1);
		hand(1, new int[] { 7 });
		players()[1].score = 0;
		place(0, 19, 36, 1);
		roll(4, 1);
		waitFor("the computer's card", 20000, new Condition() {
			public boolean met() throws Exception {
				return !players()[1].hasItem(7);
			}
		});
		assertEquals(players()[0].score, players()[1].score);
	}
}
