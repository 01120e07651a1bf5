import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Land: the human walks east from (19,36) on the road y=36; two steps stop beside lot 34, the
 * middle lot of the city whose lots are 33, 34 and 35.
 */
public class LandTest extends GameHarness {

	@Test
	public void aFreeLotIsBoughtAtItsPrice() throws Exception {
		newGame(3);
		place(0, 19, 36, 1);
		roll(2, 1);
		waitMode(2);
		press(SELECT);
		assertEquals(1, lots()[34] & 0xF);
		// The price paid is the lot's tile score times 500.
		assertEquals(50000 - game().board.tileScores[34] * 500, players()[0].score);
		assertEquals(1, players()[0].lotCount);
	}

	@Test
	public void anOwnLotIsBuiltOnUpToLevelFive() throws Exception {
		newGame(3);
		// Lot 34 is already the human's (owner + 1 = 1) at level 1. Building costs 100 and lifts
		// it to level 2.
		lots()[34] = 0x11;
		place(0, 19, 36, 1);
		roll(2, 1);
		waitMode(20);
		press(SELECT);
		assertEquals(0x21, lots()[34]);
		assertEquals(50000 - 100, players()[0].score);

		newGame(3);
		// At level 5 no building is offered: the player just waits and the lot stays as it is.
		lots()[34] = 0x51;
		place(0, 19, 36, 1);
		roll(2, 1);
		waitWalked();
		Thread.sleep(300);
		assertEquals(Character.STATE_WAIT, players()[0].state);
		assertEquals(0x51, lots()[34]);
	}

	@Test
	public void rentOnAnothersLotGrowsWithTheLevelsOfItsCityAndThePriceEvent() throws Exception {
		newGame(3);
		hand(0, new int[0]);
		lots()[33] = 0x02;
		// Bits 8 and up of lot 34 carry a price event, 0x87. Lot 35 belongs to player 2, so it
		// adds nothing to player 1's rent.
		lots()[34] = 0x8712;
		lots()[35] = 0x03;
		place(0, 19, 36, 1);
		roll(2, 1);
		waitMode(30);
		waitFor("the rent to be paid", 5000, new Condition() {
			public boolean met() throws Exception {
				return game().mode != 30;
			}
		});
		// a fifth of the price (500) for the level-0 lot, 500 / 2 * 5 for the level-1 one, then x1.3
		assertEquals(50000 - 2275, players()[0].score);
		// (500 + 1250) x 1.3 = 2275, all of it paid to the owner.
		assertEquals(50000 + 2275, players()[1].score);
	}

	@Test
	public void anOwnerInHospitalCollectsNoRent() throws Exception {
		newGame(3);
		hand(0, new int[0]);
		lots()[34] = 0x02;
		// With player 1 in hospital the rent step is skipped and no money moves.
		players()[1].setTimer(0, 3);
		place(0, 19, 36, 1);
		roll(2, 1);
		waitMode(660);
		assertEquals(50000, players()[0].score);
		assertEquals(50000, players()[1].score);
	}
}
