/*
 * A full-screen canvas that paints black and draws "Loading..." in the bottom-right corner, using
 * the screen size read when it was built.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class LoadingScreen extends FullCanvas
{
  public int screenWidth = getWidth();
  public int screenHeight = getHeight();
  public static Font font = Font.getDefaultFont();

  public LoadingScreen() {}

  public final void paint(Graphics g)
  {
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    g.clipRect(0, 0, this.screenWidth, this.screenHeight);
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
    g.setColor(106, 124, 164);

    int x = this.screenWidth;
    // The text's top is placed one font height above the bottom so the whole line stays on screen.
    int y = this.screenHeight - font.getHeight();
    g.drawString("Loading...", x, y, Graphics.RIGHT|Graphics.TOP);
  }
}
