import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet entry point. It shows the single game view created in the constructor.
 */
public class mainMidLet extends MIDlet {

	private GameView screen; // 游戏视图实例
	private boolean notInit; // 初始化标志位

	public mainMidLet() {
		this.notInit = true;
		this.screen = new GameView(this); // 创建游戏视图
	}

	// An event is triggered and we run startApp as a response
	public final void startApp() throws MIDletStateChangeException {
		// startApp also runs when resuming from pause, so the view is set as current only on the
		// first call.
		if (!this.notInit)
			return;
		this.notInit = false;
		Display.getDisplay(this).setCurrent(this.screen); // 显示游戏视图
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
	}

	/**
	 * Tells the application manager the MIDlet has ended. destroyApp does nothing, so there is no
	 * cleanup.
	 */
	public final void exitApp() {
		notifyDestroyed();
	}

}
