// Stands in for the phone's Nokia UI API: MicroEmulator has no com.nokia classes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that covers the whole screen, as the phone's full-screen canvas does.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
