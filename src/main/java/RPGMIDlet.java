/*
 * Starts the game: the first startApp builds the single RpgCanvas, and every startApp records this
 * MIDlet in instance and shows that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RPGMIDlet extends MIDlet {
  public static RPGMIDlet instance;
  private RpgCanvas canvas;

  protected void startApp() {
    instance = this;
    if (canvas == null) {
      canvas = new RpgCanvas();
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }
}
