/*
 * Runs the main menu's screens through key presses on the running MIDlet and reads back the view's
 * fields: splash, menu cursor, help and about dialogs, and the sound setting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** The screens of the main menu, driven through the running MIDlet's keys. */
public class MenusTest extends GameHarness {

	@Test
	public void startShowsSplashThenMainMenuWhoseSixEntriesCycle() throws Exception {
		// firstState is recorded by GameHarness.start as the MIDlet comes up; the splash counter
		// reaches 20 before the menu (99) shows.
		assertEquals(20, firstState);
		waitState(99);
		assertTrue(getInt("splashCounter") >= 20);
		while (getInt("mainIndex") != 0) {
			press(RIGHT);
		}
		// RIGHT from entry 5 wraps to 0, so i % 6 gives 1 to 5 and then 0; LEFT from 0 wraps back
		// to 5.
		for (int i = 1; i <= 6; i++) {
			press(RIGHT);
			assertEquals(i % 6, getInt("mainIndex"));
		}
		press(LEFT);
		assertEquals(5, getInt("mainIndex"));
		press(RIGHT);
		assertEquals(0, getInt("mainIndex"));
	}

	@Test
	public void helpScrollsAndAboutOpensAndBothClose() throws Exception {
		mainMenu(3);
		// Help (entry 3) opens a scrollable dialog whose page goes 1 to 2 on DOWN and back on UP;
		// About (entry 2) closes on SELECT.
		assertEquals(30, view.state);
		assertTrue(view.dialog.scrollable);
		press(DOWN);
		assertEquals(2, view.dialog.pageIndex);
		press(UP);
		assertEquals(1, view.dialog.pageIndex);
		press(SOFT_RIGHT);
		assertEquals(99, view.state);

		mainMenu(2);
		assertEquals(31, view.state);
		press(SELECT);
		assertEquals(99, view.state);
	}

	@Test
	public void settingsSoundOnStartsThenPausesThenResumesTheTune() throws Exception {
		mainMenu(4);
		assertEquals(32, view.state);
		MidiPlayer sound = (MidiPlayer) get("sound");
		// RIGHT turns the sound item to "1" and starts the tune; LEFT sets "0" and stops it, and
		// the next RIGHT resumes the same Player object rather than making a new one.
		press(RIGHT);
		assertEquals("1", view.settings.getItemValue(0, 1));
		assertEquals("/res/sound.mid", sound.currentPath);
		Player player = sound.player;
		assertEquals(Player.STARTED, player.getState());
		press(LEFT);
		assertEquals("0", view.settings.getItemValue(0, 1));
		assertNotSame(Integer.valueOf(Player.STARTED), Integer.valueOf(player.getState()));
		press(RIGHT);
		assertSame(player, sound.player);
		assertEquals(Player.STARTED, player.getState());
		// Sound is turned off again before the settings close.
		press(LEFT);
		press(SOFT_RIGHT);
		assertEquals(99, view.state);
	}
}
