/*
 * Places the human or a board piece on known cells, rolls with a fixed face and seed, and checks
 * each event's effect on the player's score, timers, cards and position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Events: news tiles, the gods, the dog and roadblocks. */
public class EventsTest extends GameHarness {

	/** Walks from the lot road (20,8) east three steps to the news tile (23,8); the news draws nextRandom(38) first. */
	private static void toNews(int draw) throws Exception {
		newGame(3);
		hand(0, new int[0]);
		place(0, 20, 8, 1);
		// seedFor makes the first nextRandom(38) after the dice return draw, which fixes the news
		// item.
		roll(3, seedFor(38, draw));
		waitMode(90);
	}

	@Test
	public void aNewsTileDrawsItsEventAndMaySendToPrison() throws Exception {
		toNews(12);
		// Draw 12 gives event 5 and a gain of 5000 over the start score of 50000.
		assertEquals(5, game().eventCode);
		assertEquals(55000, players()[0].score);

		// A second toNews starts a fresh game over the first one.
		toNews(28);
		assertEquals(18, game().eventCode);
		waitFor("the trip to prison", 10000, new Condition() {
			public boolean met() throws Exception {
				return players()[0].prisonDays == 3;
			}
		});
		// Both coordinates are checked at once as x * 100 + y: the prison cell (11,26) gives 1126.
		assertEquals(11 * 100 + 26, players()[0].gridX * 100 + players()[0].gridY);
	}

	@Test
	public void theGodsOfWealthAndPovertyTakeHoldAndGiveOrTake() throws Exception {
		// god 0 and god 1 each get a fresh game; the piece of that kind is set at (25,8), five
		// steps east of (20,8).
		for (int god = 0; god < 2; god++) {
			newGame(3);
			hand(0, new int[] { 5 });
			Board board = game().pieces;
			board.resetKind(god);
			board.moveTo(god, 25, 8);
			place(0, 20, 8, 1);
			roll(5, 1);
			waitMode(80);
			// Meeting the god sets effectKind to god + 1 with a timer of 7 and takes the piece off
			// the board.
			assertEquals(god + 1, players()[0].effectKind);
			assertEquals(7, players()[0].effectTimer);
			assertFalse(board.isPieceAt(25, 8));
			int change = players()[0].score - 50000;
			if (god == 0) {
				// The first god adds 1000 to 5000 and one card to the single held card; the second
				// takes 1000 to 5000 and that card.
				assertTrue(change >= 1000 && change <= 5000);
				assertEquals(2, players()[0].itemCount);
			}
			else {
				assertTrue(change <= -1000 && change >= -5000);
				assertEquals(0, players()[0].itemCount);
			}
		}
	}

	@Test
	public void theDogBitesAndSendsToHospital() throws Exception {
		newGame(3);
		hand(0, new int[0]);
		game().pieces.resetKind(3);
		// Piece 3 stands four steps east of (19,36), so the roll of 4 ends on it.
		game().pieces.moveTo(3, 23, 36);
		place(0, 19, 36, 1);
		roll(4, 1);
		waitMode(550);
		waitFor("the trip to hospital", 10000, new Condition() {
			public boolean met() throws Exception {
				return players()[0].hospitalDays == 3;
			}
		});
		assertEquals(41 * 100 + 15, players()[0].gridX * 100 + players()[0].gridY);
	}

	@Test
	public void aRoadblockStopsTheWalk() throws Exception {
		newGame(3);
		// Piece 4 at x 21 stops a roll of 4 from x 19 after two steps and clears the steps left;
		// once play goes on to mode 2, the piece is gone.
		game().pieces.moveTo(4, 21, 36);
		place(0, 19, 36, 1);
		roll(4, 1);
		waitMode(4440);
		assertEquals(21, players()[0].gridX);
		assertEquals(0, game().board.stepsLeft);
		waitMode(2);
		assertFalse(game().pieces.isPieceAt(21, 36));
	}
}
