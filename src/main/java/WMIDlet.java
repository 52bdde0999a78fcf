import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WMIDlet extends MIDlet {

	/** Instance of the screen on which we draw the graphics. */
 	public GameScreen screen = null;
	
 	/** Method called to start or resume the application. */
 	@Override
 	public final void startApp() {
 		if(screen == null) { // Created only once.
			screen = new GameScreen(this);
			Display.getDisplay(this).setCurrent(screen);
		}
 	}
	
 	/**
 	 * Only the screen is paused. It is kept, so the next startApp resumes it rather than building
 	 * a new one.
 	 */
 	@Override
 	public final void pauseApp() {
 		screen.hideNotify();
 	}
	
 	@Override
 	public final void destroyApp(boolean unconditional) {
 	}
 	
 	public final void exitGame() {
    this.notifyDestroyed();
 	}

}
