/*
 * Creates the game canvas when the MIDlet is built and shows it on start. The static shutdown
 * destroys the single stored instance, notifies the platform and clears the reference.
 */
import javax.microedition.lcdui.Display;

import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
  static GameMIDlet instance;
  GameScreen canvas;

  public GameMIDlet() {
    canvas = new GameScreen(this);
    instance = this;
  }

  public static void shutdown() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }

  @Override
  public void destroyApp(boolean unconditional) {
  }

  @Override
  public void startApp() {
    Display.getDisplay(this).setCurrent(canvas);
  }

  @Override
  public void pauseApp() {
  }
}
