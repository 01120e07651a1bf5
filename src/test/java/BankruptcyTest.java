import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A player below zero is out; the game ends with the lose or the win screen. */
public class BankruptcyTest extends GameHarness {

	@Test
	public void theHumanOutOfMoneyLosesAndTheMainMenuComesBack() throws Exception {
		newGame(3);
		hand(0, new int[0]);
		players()[0].score = 1000;
		// Lot 34 goes to player 1 (owner + 1 = 2) at level 3. The human's two steps from (19,36)
		// stop beside it with only 1000 left to pay.
		lots()[34] = 0x32;
		place(0, 19, 36, 1);
		roll(2, 1);
		waitMode(40);
		waitMode(50);
		assertTrue(players()[0].eliminated);
		waitState(99);
	}

	@Test
	public void theLastPlayerLeftWins() throws Exception {
		newGame(3);
		players()[2].eliminated = true;
		players()[3].eliminated = true;
		// Players 2 and 3 are out, so taking 60000 from player 1's 50000 start leaves the human as
		// the last one in.
		players()[1].subtractScore(60000);
		waitMode(40);
		waitMode(60);
		assertTrue(players()[1].eliminated);
		waitState(99);
		assertEquals(0, getInt("mainIndex"));
	}
}
