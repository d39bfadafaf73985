import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
  static long seedValue = 305419896L;
  static cMIDlet instance;
  static GameCanvas canvas;

  public cMIDlet() {
    this.instance = this;

    this.canvas = new GameCanvas();
  }

  public final void startApp() {
    Display.getDisplay(this.instance).setCurrent(this.canvas);
    this.canvas.startGame();
  }

  public final void pauseApp() {
    Display.getDisplay(this.instance).setCurrent(null);
    this.canvas.hideNotify();
  }

  public final void destroyApp(boolean cond) {
    this.canvas.exitGame();
    notifyDestroyed();
  }
}
