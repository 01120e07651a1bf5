import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;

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
	public static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SELECT = -26;

	public static mainMidLet midlet;
	public static GameView view;
	/** The screen shown when the MIDlet had just started. */
	public static int firstState;

	/** Reads a private field of the view, such as its players or its table. */
	public static Object get(String name) throws Exception {
		Field field = GameView.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(view);
	}

	public static Character[] players() throws Exception {
		return (Character[]) get("players");
	}

	public static RichManGame table() throws Exception {
		return (RichManGame) get("table");
	}

	public static int getInt(String name) throws Exception {
		return ((Integer) get(name)).intValue();
	}

	/** Waits until the view shows the given screen. */
	public static void waitState(int state) throws Exception {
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
		while (getInt("mainIndex") != entry) {
			press(RIGHT);
		}
		press(SELECT);
	}

	public static void press(int code) throws Exception {
		view.keyPressed(code);
		Thread.sleep(80);
	}

	public static void start() throws Exception {
		Headless headless = new Headless();
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		Common emulator = (Common) field.get(headless);
		emulator.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--usesystemclassloader", "mainMidLet" })),
				new DeviceEntry("phone", null, "device/device.xml", true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		midlet = (mainMidLet) MIDletBridge.getCurrentMIDlet();
		for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() == null; i++) {
			Thread.sleep(50);
		}
		view = (GameView) Display.getDisplay(midlet).getCurrent();
		firstState = view.state;
	}
}
