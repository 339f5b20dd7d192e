/*
 * Provides a blank full-screen canvas from which a promotion web page can be opened. Until start
 * is called, state is 0, so paint draws nothing and input is ignored. start sets state 1 and
 * launches a loop that requests a repaint about every 83 ms. In state 1 the FIRE action or any tap
 * calls openPromotion with fixed arguments. openPromotion builds a query URL, wraps it in a
 * PromotionPage that returns to the given canvas, applies the five colours and makes that page
 * current.
 */
package com.elmerio.promotion;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class PromotionCanvas extends Canvas implements Runnable
{
    /**
     * Only the value 1 is handled; 0 is the value before start.
     */
    private int state;

//	Promotion settings
    private PromotionPage promoView;
    /**
     * The colours are 0x00RRGGBB values and are passed to the page by openPromotion.
     */
    private int linkColor = 0x00023457;
    private int borderColor = 0x00023457;
    private int backgroundColor = 0x00ffffff;
    private int buttonColor = 0x00ccd4d7;
    private int highlightColor = 0x00dbedf9;
	
//  midlet where this canvas is from   
    private MIDlet midlet;

    public PromotionCanvas(MIDlet midlet)
	{
        this.setFullScreenMode(true);

        // Remember midlet reference
		this.midlet= midlet;
	}

	protected final void paint(Graphics graphics)
	{
        switch (state)
        {
        case 1:
        	graphics.setColor(255, 255, 255);
    		graphics.fillRect(0, 0, getWidth(), getHeight());
            break;
        }
    }
	
    
    final void start()
    {
    	state = 1;
    	Thread thread= new Thread(this);
    	thread.start();
    }
    
    public final void run()
    {
		while(true)
		{
			repaint();
			// Keep the CPU Happy.
			long oldTime= System.currentTimeMillis();	
			// Waits at least 83 ms by yielding in a loop instead of sleeping.
			while (System.currentTimeMillis()-oldTime<83)
			{
				Thread.yield();
			}
		}
	}	
    
    /**
     * Opens the promotion page
     */
    public final void openPromotion(Canvas returnPage, MIDlet midlet, String categories_a, String language_a, String appStore, String appId)
    {
        // The parameters go into the URL without encoding, and the app_store parameter is always
        // sent empty; appStore is passed to the page separately.
        // The system property promotion.server (e.g. http://127.0.0.1:8080) points at another server.
        String server = System.getProperty("promotion.server");
        // Example with the default server and the arguments used below:
        // "/promotion/newpromotion1.aspx?screentype=1&categories_a=Puzzle&language_a=English&app_id=101&app_store=".
        promoView = new PromotionPage(
        		(server != null ? server : "http://203.0.113.10") + "/promotion/newpromotion1.aspx?"+
        		"screentype="+"1"+ "&"+
        		"categories_a="+categories_a+ "&"+
        		"language_a="+language_a+ "&"+
        		"app_id="+appId+ "&"+
        		"app_store="+ ""
        		,returnPage,midlet, appStore);
        promoView.setLinkColor(linkColor);
        promoView.setButtonColor(buttonColor);
        promoView.setHighlightColor(highlightColor);
        promoView.setBackgroundColor(backgroundColor);
        promoView.setBorderColor(borderColor);
        
        Display.getDisplay(this.midlet).setCurrent(promoView);
    }
    
    protected final void keyPressed(int keyCode)
    {
	    int action= getGameAction(keyCode);	
        switch(state)
        {
        case 1:
            
        	if(action == FIRE)
        	{
        		// The category, language, store and app id are fixed; appStore "3" goes to the
        		// page, not into the URL.
        		openPromotion(this, midlet, "Puzzle", "English", "3", "101");
        	}
	   
        	break;
        }
    }

	protected final void pointerPressed(int x, int y)
	{
		super.pointerPressed(x, y);
		
        switch(state)
        {
        case 1:
        	
	        // A tap anywhere opens the page, except on the top row or left column, where x or y is
	        // 0.
	        if(x > 0 && y > 0)
	        {
	        	try
				{
					openPromotion(this, midlet, "Puzzle", "English", "3", "101");
				}
				catch (Exception error)
				{
					error.printStackTrace();
				}
	        }
	        
	        break;
        }
    }
}
