/*
 * Base for screens: subclasses handle keys and painting and may override the empty packet and tick
 * hooks. refresh flags a repaint through GameScreen.needsRepaint.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
  public abstract void onKey(int key);

  public abstract void paint(Graphics g);

  public void onPacket(short type, DataInputStream stream) {
  }

  public void onTick(long time) {
  }

  public final void refresh() {
    GameScreen.needsRepaint = true;
  }
}
