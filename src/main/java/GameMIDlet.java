import com.a.a.bi.k;

import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
  static GameMIDlet instance;
  GameScreen canvas;

  public GameMIDlet() {
    canvas = new GameScreen(this);
    instance = this;
  }

  public static void shutdown() {
    instance.c(true);
    instance.lc();
    // Clearing the static handle means any later shutdown call throws NullPointerException.
    instance = null;
  }

  @Override
  public void c(boolean unconditional) {
  }

  @Override
  public void o() {
    com.a.a.bi.j.a(this).a((k) canvas);
  }

  @Override
  public void p() {
  }
}
