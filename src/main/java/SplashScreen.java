/*
 * A full-screen canvas that loads /logo.png again on every paint and draws it at the top-left
 * corner.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

class SplashScreen extends FullCanvas {

    public SplashScreen() {
    }

    public void paint(Graphics g) {
        g.drawImage(UiHelper.loadImage("/logo.png"), 0, 0,
                Graphics.LEFT | Graphics.TOP);
    }
}
