/*
 * Marks the computers out so that every human turn closes a round, then checks what a round does:
 * stock prices, income, assets, the ranking every fifteen rounds, and hospital days running down.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Rounds. The computer players are marked out first, so that the round closes as soon as the
 * human's turn ends; the human walks from (19,36) four steps to a card tile.
 */
public class RoundTest extends GameHarness {

	/**
	 * A round counts only once the counter matches and the turn menu is idle again.
	 */
	private static void waitRound(final int round) throws Exception {
		waitFor("round " + round, 30000, new Condition() {
			public boolean met() throws Exception {
				return game().board.turnCount == round && humanIdle();
			}
		});
	}

	@Test
	public void aRoundMovesStockPricesPaysLandmarkIncomeAndTotalsAssets() throws Exception {
		newGame(3);
		computersOut();
		Character human = players()[0];
		// Lot states 55 and 34 are both set to owner 1, the human, so lotCount must come to 2.
		lots()[55] = 1;
		lots()[34] = 0x21;
		human.addAverage(0, 2, 500);
		place(0, 19, 36, 1);
		roll(4, 1);
		waitRound(1);
		Scoreboard market = game().stockMarket;
		// Both share rates move off 500 and their sum is the total; the human gains a fifth of it,
		// so a total of 1100 would add 220.
		assertTrue(market.rate0 != 500 && market.rate1 != 500);
		assertEquals(market.rate0 + market.rate1, market.total);
		assertEquals(50000 + market.total / 5, human.score);
		assertEquals(50000 + market.payout(0, 2) + 10000 + 5 * 500 + 2 * 100, human.assets);
		assertEquals(2, human.lotCount);
	}

	@Test
	public void everyFifteenRoundsTheAssetRankingShows() throws Exception {
		newGame(3);
		computersOut();
		players()[1].score = 60000;
		players()[2].score = 40000;
		players()[3].score = 55000;
		// From 14, one round reaches 15; the counter goes back to 0 and the ranking (5550) shows.
		game().board.turnCount = 14;
		place(0, 19, 36, 1);
		roll(4, 1);
		waitMode(5550);
		assertEquals(0, game().board.turnCount);
		// Ranking by score: player 1 (60000), player 3 (55000), the human (about 50000), player 2
		// (40000).
		assertArrayEquals(new int[] { 1, 3, 0, 2 }, game().rankOrder);
		press(SELECT);
		assertEquals(1, game().mode);
	}

	@Test
	public void aMineSendsToHospitalForThreeDays() throws Exception {
		newGame(3);
		computersOut();
		hand(0, new int[0]);
		// Piece 2 is four steps east of (19,36); stepping on it sends the human to the hospital
		// cell (41,15) for 3 days.
		game().pieces.moveTo(2, 23, 36);
		place(0, 19, 36, 1);
		roll(4, 1);
		waitFor("the trip to hospital", 10000, new Condition() {
			public boolean met() throws Exception {
				return players()[0].hospitalDays == 3;
			}
		});
		assertEquals(41, players()[0].gridX);
		assertEquals(15, players()[0].gridY);
		waitFor("round 1", 10000, new Condition() {
			public boolean met() throws Exception {
				return game().board.turnCount == 1;
			}
		});
		// Each closing round takes one day off: 2 after round 1 and 0 by round 3, and the human is
		// still on the hospital cell.
		assertEquals(2, players()[0].hospitalDays);
		waitRound(3);
		assertEquals(0, players()[0].hospitalDays);
		assertEquals(41 * 100 + 15, players()[0].gridX * 100 + players()[0].gridY);
	}
}
