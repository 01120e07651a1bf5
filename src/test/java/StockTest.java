/*
 * Puts the human three steps before the electric company's tile and checks the market screen:
 * buying and selling lots of shares, the price paid, the shares left and the chairman. Chairman
 * values are player index + 1, and 0 means none.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The stock market: the human walks east from the lot road (16,8) three steps to the electric
 * company's tile (19,8).
 */
public class StockTest extends GameHarness {

	/** Gives a player lots of the electric company's shares, taken from those on sale. */
	private static void holdShares(int player, int count) throws Exception {
		// Shares are taken from those on sale as well, so the market's count agrees with what the
		// player holds.
		players()[player].addAverage(1, count, 500);
		game().stockMarket.deduct(1, count);
	}

	private static void toMarket() throws Exception {
		place(0, 16, 8, 1);
		roll(3, 1);
	}

	@Test
	public void theMarketBuysAndSellsLotsOfSharesAndNamesTheChairman() throws Exception {
		newGame(3);
		toMarket();
		waitMode(7);
		Scoreboard market = game().stockMarket;
		// The buy count starts at 2 and UP raises it to 3; 3 lots at 500 x 5 cost 7500, and 20
		// shares on sale become 17.
		assertEquals(2, game().shareCount);
		press(UP);
		press(SELECT);
		assertEquals(50000 - 3 * 500 * 5, players()[0].score);
		assertEquals(3, players()[0].getCount(1));
		assertEquals(17, market.sharesLeft1);
		assertEquals(10, game().mode);
		// With the only shares, the human (index 0) becomes chairman 1.
		assertEquals(1, market.leader1);

		newGame(3);
		holdShares(0, 4);
		toMarket();
		waitMode(7);
		// RIGHT switches to selling and shows the 4 held; DOWN lowers it to 3, which pays 7500,
		// and the 16 on sale become 19.
		press(RIGHT);
		assertEquals(4, game().shareCount);
		press(DOWN);
		press(SELECT);
		assertEquals(50000 + 3 * 500 * 5, players()[0].score);
		assertEquals(1, players()[0].getCount(1));
		assertEquals(19, game().stockMarket.sharesLeft1);
	}

	@Test
	public void sellingTheLastSharesWhenTheCompanyHasNoChairmanLeavesItWithout() throws Exception {
		newGame(3);
		holdShares(0, 1);
		toMarket();
		waitMode(7);
		press(RIGHT);
		assertEquals(1, game().shareCount);
		press(SELECT);
		assertEquals(0, players()[0].getCount(1));
		// Selling the only share leaves no chairman (0).
		assertEquals(0, game().stockMarket.leader1);
		assertEquals(10, game().mode);
	}

	@Test
	public void theFourthPlayerCanBecomeChairman() throws Exception {
		newGame(3);
		holdShares(3, 4);
		toMarket();
		waitMode(7);
		press(SELECT);
		// The human buys the default 2, player 3 keeps more with 4, and chairman 4 is index 3 + 1.
		assertEquals(2, players()[0].getCount(1));
		assertEquals(4, game().stockMarket.leader1);
		assertEquals(10, game().mode);
	}

	@Test
	public void aPlayerStoppingOnTheCompanysTilePaysTheChairman() throws Exception {
		newGame(3);
		holdShares(1, 4);
		// Chairman 2 is player 1; stopping on the tile moves 1000 from the human to player 1
		// before the market (7) opens.
		game().stockMarket.leader1 = 2;
		toMarket();
		waitMode(6);
		assertEquals(49000, players()[0].score);
		assertEquals(51000, players()[1].score);
		waitMode(7);
	}
}
