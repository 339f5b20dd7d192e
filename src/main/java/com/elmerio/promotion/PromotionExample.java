package com.elmerio.promotion;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Example of the promotion module in a game: shows PromotionCanvas's entry screen, where FIRE or
 * a tap opens the promotion page.
 */
public final class PromotionExample extends MIDlet
{
    protected void startApp()
    {
        // getCurrent is null only on the first start, so a resume keeps the canvas already shown
        // instead of building another.
        if (Display.getDisplay(this).getCurrent() == null)
        {
            PromotionCanvas canvas = new PromotionCanvas(this);
            canvas.start();
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
