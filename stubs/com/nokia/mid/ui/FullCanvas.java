// Stand-in for the Nokia UI class com.nokia.mid.ui.FullCanvas, which no registry serves:
// a plain MIDP Canvas put into full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
