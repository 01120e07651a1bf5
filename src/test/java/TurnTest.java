/*
 * Plays a game set up by newGame(3) through the harness. The first test rolls for the human and
 * checks the walk, the extra card, mode 440 and the hand-over to player 1. The second gives the
 * other players empty hands and waits for their turns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The human's turn from the turn menu, and the computer players' turns after it. */
public class TurnTest extends GameHarness {

	@Test
	public void diceWalkTheRolledStepsAlongTheRoadAndTheCardTileGivesACard() throws Exception {
		newGame(3);
		place(0, 19, 36, 1);
		int cards = players()[0].itemCount;
		roll(4, 1);
		assertEquals(4, game().board.stepsLeft);
		waitWalked();
		// Four rolled steps from x 19 along row 36 end at x 23.
		assertEquals(23, players()[0].gridX);
		assertEquals(36, players()[0].gridY);
		assertEquals(440, game().mode);
		assertEquals(cards + 1, players()[0].itemCount);
		waitFor("the next player's turn", 5000, new Condition() {
			public boolean met() throws Exception {
				return game().board.currentPlayer == 1;
			}
		});
	}

	@Test
	public void computerPlayersTakeTheirTurnsAndTheTurnComesBack() throws Exception {
		newGame(3);
		final Character[] players = players();
		int[] before = new int[4];
		for (int i = 1; i < 4; i++) {
			hand(i, new int[0]);
			// Packs both coordinates into one int so a single comparison detects movement, for
			// example (19, 36) becomes 1936.
			before[i] = players[i].gridX * 100 + players[i].gridY;
		}
		place(0, 19, 36, 1);
		roll(4, 1);
		waitFor("three computer turns", 60000, new Condition() {
			public boolean met() throws Exception {
				return game().board.turnCount == 1 && humanIdle();
			}
		});
		// A detained player passes even without moving.
		for (int i = 1; i < 4; i++) {
			assertTrue("player " + i + " moved", players[i].gridX * 100 + players[i].gridY != before[i]
					|| players[i].isDetained());
		}
	}
}
