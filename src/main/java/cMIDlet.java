/*
 * MIDlet entry point: the constructor stores the instance and builds the canvas. startApp shows
 * the canvas and starts the game, pauseApp hides it, and destroyApp stops the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
  static long seedValue = 305419896L;
  static cMIDlet instance;
  static GameCanvas canvas;

  public cMIDlet() {
    instance = this;

    canvas = new GameCanvas();
  }

  public final void startApp() {
    Display.getDisplay(instance).setCurrent(canvas);
    canvas.startGame();
  }

  public final void pauseApp() {
    Display.getDisplay(instance).setCurrent(null);
    canvas.hideNotify();
  }

  public final void destroyApp(boolean unconditional) {
    canvas.exitGame();
    notifyDestroyed();
  }
}
