import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the main menu ends the MIDlet (a JVM of its own, as the MIDlet is gone after). */
public class ExitTest extends GameHarness {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		mainMenu(5);
		// Exit ends the view's thread, and up to 3 s are allowed for it.
		view.thread.join(3000);
		assertFalse(view.thread.isAlive());
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof mainMidLet);
	}
}
