import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the real mainMidLet in MicroEmulator without a window, on the project's phone
 * (src/main/resources/device/device.xml), and presses its keys as a player would.
 */
public class GameHarness {
	/**
	 * Negative key codes for the phone's two soft keys, the pad and select, as the device hands
	 * them to the view.
	 */
	public static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SELECT = -26;

	public static mainMidLet midlet;
	public static GameView view;
	/** The screen shown when the MIDlet had just started. */
	public static int firstState;

	/** Reads a private field of the view, such as its players or its game. */
	public static Object get(String name) throws Exception {
		Field field = GameView.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(view);
	}

	public static Character[] players() throws Exception {
		return (Character[]) get("players");
	}

	public static RichManGame game() throws Exception {
		return (RichManGame) get("game");
	}

	public static int getInt(String name) throws Exception {
		return ((Integer) get(name)).intValue();
	}

	/** Waits until the view shows the given screen. */
	public static void waitState(int state) throws Exception {
		// Polls every 25 ms, up to 200 times: about 5 s in all.
		for (int i = 0; i < 200 && view.state != state; i++) {
			Thread.sleep(25);
		}
		if (view.state != state) {
			throw new AssertionError("screen " + view.state + ", not " + state);
		}
	}

	/** Moves the main menu's cursor to an entry with the right key and selects it. */
	public static void mainMenu(int entry) throws Exception {
		waitState(99);
		// Moves only rightward. The menu wraps, so any entry is reached, but an entry that never
		// comes up loops forever.
		while (getInt("mainIndex") != entry) {
			press(RIGHT);
		}
		press(SELECT);
	}

	public interface Condition {
		boolean met() throws Exception;
	}

	/** Waits up to the given time for a condition; fails when it is not met by then. */
	public static void waitFor(String what, long millis, Condition condition) throws Exception {
		// The condition is checked before the clock, so one that is met at once never sleeps. A
		// last check may run just past the deadline.
		long end = System.currentTimeMillis() + millis;
		while (!condition.met()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	/** A seed whose first RandomUtil.nextRandom(bound) is the given value. */
	public static long seedFor(int bound, int value) {
		// Searches from 0 for the first fitting seed. The formula must match
		// RandomUtil.nextRandom, and a value outside 0..bound-1 never ends the loop.
		for (long seed = 0;; seed++) {
			if ((new Random(seed).nextInt() & 0x7fffffff) % bound == value) {
				return seed;
			}
		}
	}

	/**
	 * Starts a new game from the main menu with the given character (down presses on the choice
	 * screen), as a player does; a game left running by an earlier test is dropped first.
	 */
	public static void newGame(int character) throws Exception {
		// Forcing the main menu drops a running game or open screen without passing through its
		// menus.
		if (view.state != 99) {
			view.state = 99;
		}
		mainMenu(0);
		waitState(1);
		for (int i = 0; i < character; i++) {
			press(DOWN);
		}
		press(SELECT);
		waitState(2);
	}

	/** The human's turn menu is up: its turn, the game idle. */
	public static boolean humanIdle() throws Exception {
		RichManGame game = game();
		// Every part must hold, so keys only go in once the game takes them for the human.
		return game.board.currentPlayer == 0 && game.mode == 1 && !game.busy && players()[0].state == Character.STATE_IDLE;
	}

	/** Puts a player on a cell, facing a direction (0 +y, 1 +x, 2 -y, 3 -x). */
	public static void place(int player, int x, int y, int direction) throws Exception {
		players()[player].setGrid(x, y);
		players()[player].direction = direction;
	}

	/** Leaves the player with only the given cards. */
	public static void hand(int player, int[] cards) throws Exception {
		Character character = players()[player];
		// Empties the hand first, then pushes in order, so the first card listed is the first in
		// the card list.
		while (character.itemCount > 0) {
			character.popItem();
		}
		for (int i = 0; i < cards.length; i++) {
			character.pushItem(cards[i]);
		}
	}

	/** Marks the three computer players as out of the game, so that a round closes after each human turn. */
	public static void computersOut() throws Exception {
		for (int i = 1; i < 4; i++) {
			players()[i].eliminated = true;
		}
	}

	/**
	 * Rolls the dice from the turn menu with the given face; then, once the dice stand still
	 * (500 ms) and before the walk (2000 ms), seeds RandomUtil so what the tile draws is known.
	 */
	public static void roll(int face, long seed) throws Exception {
		waitFor("the human's turn menu", 30000, new Condition() {
			public boolean met() throws Exception {
				return humanIdle();
			}
		});
		// Entry 0 is the dice; left presses stop there.
		while (game().choice != 0) {
			press(LEFT);
		}
		// The dice face comes from a 0-based nextRandom(6), so face 4 needs the value 3.
		RandomUtil.random = new Random(seedFor(6, face - 1));
		press(SELECT);
		// The 1000 ms lies after the dice stop (500 ms) and before the walk (2000 ms). The second
		// seed then drives the tile's draws.
		Thread.sleep(1000);
		RandomUtil.random = new Random(seed);
	}

	/** Waits until the human's walk is over. */
	public static void waitWalked() throws Exception {
		waitFor("the walk to end", 15000, new Condition() {
			public boolean met() throws Exception {
				return players()[0].state != Character.STATE_ROLL && game().board.stepsLeft == 0;
			}
		});
	}

	/** Moves the turn menu's cursor to an entry (0 dice, 1 cards, 2 info, 3 save, 4 load) and selects it. */
	public static void turnMenu(int entry) throws Exception {
		waitFor("the human's turn menu", 30000, new Condition() {
			public boolean met() throws Exception {
				return humanIdle();
			}
		});
		while (game().choice > entry) {
			press(LEFT);
		}
		while (game().choice < entry) {
			press(RIGHT);
		}
		press(SELECT);
	}

	public static void waitMode(final int mode) throws Exception {
		waitFor("mode " + mode, 15000, new Condition() {
			public boolean met() throws Exception {
				return game().mode == mode;
			}
		});
	}

	/**
	 * Presses and releases a key through the host's display, which hands it to the view on its
	 * event thread, between paints, as the phone's keypad does; returns once it was handled.
	 */
	public static void press(int code) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		// The empty task queued after both key events runs only once they were handled. The extra
		// 40 ms give the view time before the next check.
		display.keyPressed(code);
		display.keyReleased(code);
		onEventThread(new Runnable() {
			public void run() {
			}
		});
		Thread.sleep(40);
	}

	/** Runs a task on the host's event thread, between paints, and waits until it has run. */
	public static void onEventThread(final Runnable task) throws Exception {
		final Object handled = new Object();
		// The lock is held before queueing, so notify cannot come before wait starts. The wait
		// gives up after 5 s without failing.
		synchronized (handled) {
			Display.getDisplay(midlet).callSerially(new Runnable() {
				public void run() {
					task.run();
					synchronized (handled) {
						handled.notify();
					}
				}
			});
			handled.wait(5000);
		}
	}

	/** The 132x176 pixels of the frame the game last drew. */
	public static int[] screen() throws Exception {
		final int[] pixels = new int[132 * 176];
		onEventThread(new Runnable() {
			public void run() {
				// Copied on the event thread between paints, so no half-drawn frame is read.
				view.buffer.getRGB(pixels, 0, 132, 0, 0, 132, 176);
			}
		});
		return pixels;
	}

	/** What the game threw while a test ran, as the host printed it. */
	public static final StringBuffer thrown = new StringBuffer();

	@After
	public void nothingThrown() {
		// Cleared before failing, so the next test starts with nothing recorded.
		String text = thrown.toString();
		thrown.setLength(0);
		if (text.length() > 0) {
			throw new AssertionError("the game threw: " + text);
		}
	}

	/** The lot states of the board: owner + 1 in bits 0-3, level in bits 4-7, price event above. */
	public static int[] lots() throws Exception {
		return game().board.tileState;
	}

	/** Each test class runs in a JVM of its own, with the MIDlet started once. */
	@BeforeClass
	public static void start() throws Exception {
		final PrintStream err = System.err;
		// Every byte still reaches the real stderr. Whole lines naming an Exception are kept for
		// nothingThrown.
		System.setErr(new PrintStream(new OutputStream() {
			private final StringBuffer line = new StringBuffer();

			public void write(int b) {
				err.write(b);
				if (b != '\n') {
					line.append((char) b);
					return;
				}
				// this machine has no sound device: the tune's player reports it and goes on
				if (line.indexOf("Exception") >= 0 && line.indexOf("MidiUnavailable") < 0 && line.indexOf("SourceDataLine") < 0) {
					thrown.append(line).append('\n');
				}
				line.setLength(0);
			}
		}, true));
		Headless headless = new Headless();
		// Headless keeps its emulator private. Reflection reaches it so the MIDlet can start with
		// these parameters.
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		Common emulator = (Common) field.get(headless);
		// --rms memory keeps saves in memory only, so each JVM starts with no save, as
		// SaveLoadTest's first test needs.
		emulator.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--usesystemclassloader", "mainMidLet" })),
				new DeviceEntry("phone", null, "device/device.xml", true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		midlet = (mainMidLet) MIDletBridge.getCurrentMIDlet();
		// Waits up to 5 s (100 x 50 ms) for the MIDlet to show its view.
		for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() == null; i++) {
			Thread.sleep(50);
		}
		view = (GameView) Display.getDisplay(midlet).getCurrent();
		// Read at once, before the splash moves on.
		firstState = view.state;
	}
}
