/*
 * Walks the turn menu's info entry through its three items: the map cursor, the price notice and a
 * toggle of the view.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The turn menu's info menu: map view, stock prices and its third item. */
public class InfoMenuTest extends GameHarness {

	@Test
	public void infoMenuScrollsTheMapShowsStockPricesAndTogglesItsThirdItem() throws Exception {
		newGame(3);
		place(0, 19, 36, 1);
		turnMenu(2);
		assertEquals(9990, game().mode);
		press(SELECT);
		// Two UP presses from y 36 and one RIGHT from x 19 move the map view to (20,34); the pause
		// lets the scroll finish.
		assertEquals(6662, game().mode);
		GameScreen screen = game().board;
		press(UP);
		press(UP);
		press(RIGHT);
		Thread.sleep(100);
		assertEquals(34, screen.tileY);
		assertEquals(20, screen.tileX);
		press(SELECT);
		assertEquals(9990, game().mode);

		press(DOWN);
		press(SELECT);
		assertEquals(6661, game().mode);
		assertTrue(game().noticeDialog.text.indexOf("5") >= 0);
		press(SELECT);

		Toggle toggle = (Toggle) get("toggle");
		// The third item flips the toggle's enabled flag, and SOFT_RIGHT returns to the turn menu
		// (mode 1).
		boolean enabled = toggle.enabled;
		press(DOWN);
		assertEquals(2, game().choice);
		press(SELECT);
		assertEquals(!enabled, toggle.enabled);
		press(SOFT_RIGHT);
		assertEquals(1, game().mode);
	}
}
