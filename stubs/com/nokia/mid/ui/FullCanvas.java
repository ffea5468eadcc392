// Stand-in for the Nokia UI API's FullCanvas (com.nokia.mid.ui), which no registry serves:
// a MIDP Canvas that takes the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas also defines soft-key codes and refuses commands; this stub does neither.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
