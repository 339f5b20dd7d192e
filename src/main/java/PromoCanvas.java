/*
 * Shows a full-screen promotion screen in one of two layouts: a banner image with like and exit
 * buttons, or a fallback image with buy and skip buttons. The screen reacts to taps and soft keys.
 * The constructor loads every image from the JAR and starts a thread that requests a repaint every
 * 80 ms; configure picks the layout, the buy URL and the canvas to switch to afterwards. Button
 * positions are computed once, on the first unpaused paint, from the canvas size. In the banner
 * layout a button acts as soon as it is pressed. In the fallback layout a press only marks the
 * button, and the matching release acts on it. The paused flag, set by hideNotify and cleared by
 * showNotify, stops both drawing and repaint requests.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class PromoCanvas extends Canvas implements Runnable
{
    // Screen types
    private static final int SCREEN_FULL_IMAGE = 0;
    private static final int SCREEN_NO_FULL = 1;

    // Screen size
    private int screenWidth;
    private int screenHeight;

    // Images
    private Image bannerImage = null;
    private Image likeOnImage = null;
    private Image exitOnImage = null;
    private Image likeImage = null;
    private Image exitImage = null;
    private static Image noAdImage = null;
    private static Image normalButtonImage = null;
    private static Image selectedButtonImage = null;
    private static Image buyTextImage = null;
    private static Image skipTextImage = null;

    // Fields
    private MIDlet midlet = null;
    private boolean finished = false;
    private int likeX, likeY;
    private int exitX, exitY;
    private int normalButtonX, normalButtonY;
    private int skipButtonX, skipButtonY;
    private boolean likePressed = false;
    private boolean exitPressed = false;
    private boolean normalButtonPressed = false;
    private boolean skipPressed = false;
    /**
     * Stays true until the first paint that is not paused. The coordinates are then fixed, so a
     * later size change does not move the buttons.
     */
    private boolean layoutPending = true;
    private int screenType = SCREEN_NO_FULL;
    private Canvas nextCanvas = null;
    private String targetUrl = null;
    private String platformName;
    private boolean paused = false;

    /**
     * Constructor
     * @param midlet MIDlet 
     */
    public PromoCanvas(MIDlet midlet)
    {	
        // initialize runs before detectPlatform, and the detected name is kept for the platform
        // check in showWithAd.
        PlatformDetector.initialize(this);
        platformName = PlatformDetector.detectPlatform(this);
        this.midlet = midlet;


        // Full-screen mode is set before any paint, so the first layout uses the full-screen width
        // and height.
        this.setFullScreenMode(true);
        // Loading stops at the first resource that fails, which leaves that image and every later
        // one null.
        try
        {
            bannerImage = Image.createImage("/twistcanvas/banner.png");
            likeOnImage = Image.createImage("/twistcanvas/likeon.png");
            exitOnImage = Image.createImage("/twistcanvas/exiton.png");
            likeImage = Image.createImage("/twistcanvas/like.png");
            exitImage = Image.createImage("/twistcanvas/exit.png");
            noAdImage = Image.createImage("/twistcanvas/no_ad_screen.png");
            buyTextImage = Image.createImage("/twistcanvas/buy_text.png");
            skipTextImage = Image.createImage("/twistcanvas/skip_text.png");
            normalButtonImage = Image.createImage("/twistcanvas/normal_button.png");
            selectedButtonImage = Image.createImage("/twistcanvas/selected_button.png");
        }
        catch (IOException error)
        {
            error.printStackTrace();
        }
        // The repaint thread starts here, before configure has been called, so the default layout
        // is drawn until configure changes it.
        new Thread(this).start();
    }
    
    /**
     * Clearing finished lets one instance be reused for another promotion after the skip button
     * has set it.
     */
    public final void configure(int type, String url, Canvas next)
    {
    	this.screenType = type;
    	this.targetUrl = url;
    	this.nextCanvas = next;
    	this.finished = false;
    }
    
    protected final void paint(Graphics graphics)
    {
        if(paused)
        {
            return;
        }
        
        // Example: on a 240x320 canvas with 60x30 button images, buy sits at (4, 286) and skip at
        // (240-4-60, 286) = (176, 286), each 4 px inside a bottom corner.
        if(layoutPending)
        {
            this.screenWidth = this.getWidth();
            this.screenHeight = this.getHeight();
            normalButtonX= 4;
            normalButtonY= screenHeight - normalButtonImage.getHeight()- 4; 
            skipButtonX= screenWidth - 4 - normalButtonImage.getWidth();
            skipButtonY= screenHeight - normalButtonImage.getHeight()- 4;
            exitX = 4;
            exitY = screenHeight - exitOnImage.getHeight() - 4;
            likeX = screenWidth - 4 - likeOnImage.getWidth();
            likeY = screenHeight - likeOnImage.getHeight()- 4;
            
            layoutPending = false;
        }
        
        // The whole canvas is cleared to white on each frame, so a button's previous state never
        // shows through.
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        
        switch (screenType)
        {
        case SCREEN_FULL_IMAGE:
        	graphics.drawImage(bannerImage, screenWidth/2, screenHeight/2, Graphics.HCENTER| Graphics.VCENTER);
            drawButtons(graphics);
        	break;
            
        case SCREEN_NO_FULL:
        	graphics.drawImage(noAdImage, screenWidth/2, screenHeight/2, Graphics.HCENTER| Graphics.VCENTER);
            drawButtons(graphics);
        	break;
        }
    }
    
    private void drawButtons(Graphics graphics)
    {
        switch (screenType)
        {
        case SCREEN_FULL_IMAGE:
            if(likePressed)
            {
                graphics.drawImage(likeOnImage, likeX, likeY, 0);
            }
            else
            {
                graphics.drawImage(likeImage, likeX, likeY, 0);
            }
            
            if(exitPressed)
            {
                graphics.drawImage(exitOnImage, exitX, exitY, 0);
            }
            else
            {
                graphics.drawImage(exitImage, exitX, exitY, 0);
            }
            break;
        case SCREEN_NO_FULL:
            if(normalButtonPressed == false)
            {
                graphics.drawImage(normalButtonImage, normalButtonX, normalButtonY, 0);
            }
            else
            {
                graphics.drawImage(selectedButtonImage, normalButtonX, normalButtonY, 0);
            }
            // Centres the label on the button. For a 60-wide button and a 40-wide label, x = 4 +
            // 30 - 20 = 14; y is found the same way.
            graphics.drawImage(buyTextImage, normalButtonX + normalButtonImage.getWidth()/2 - buyTextImage.getWidth()/2, normalButtonY+normalButtonImage.getHeight()/2 - buyTextImage.getHeight()/2, 0);
            if(skipPressed)
            {
                graphics.drawImage(selectedButtonImage, skipButtonX, skipButtonY, 0);
            }
            else
            {
                graphics.drawImage(normalButtonImage, skipButtonX, skipButtonY, 0);
            }
            graphics.drawImage(skipTextImage, skipButtonX + normalButtonImage.getWidth()/2 - skipTextImage.getWidth()/2, skipButtonY+normalButtonImage.getHeight()/2 - skipTextImage.getHeight()/2, 0);
            break;
        }
    }
    public static void switchTo(MIDlet midlet, Canvas canvas)
    {
        Display.getDisplay(midlet).setCurrent(canvas);
    }
    
    /**
     * The given canvas is shown only while this promotion is unfinished on the matching platform.
     * Otherwise the display goes straight to nextCanvas, which also marks the promotion finished.
     */
    public final void showWithAd(MIDlet midlet, Canvas canvas)
    {
        if(!finished && platformName.compareTo("nokia") == 0)
        {
            switchTo(midlet, canvas);
        }
        else
        {
            switchTo(midlet, nextCanvas);
        	showNextCanvas();
        }
    }
    
    /**
     * This is the only place where finished becomes true, and it happens before the switch to
     * nextCanvas.
     */
    private void showNextCanvas()
    {
    	finished= true;
    	switchTo(midlet, nextCanvas);
    }
    
    final boolean isFinished()
    {
        if(finished == true)
        {
            return true;
        }
        return false;
    }
    
    /**
     * The hit tests use strict inequalities, so a tap on a button's edge pixel misses it. The like
     * box takes its size from likeOnImage, and the exit box from exitOnImage.
     */
    protected final void pointerPressed(int x, int y)
    {
    	switch (screenType)
        {
        case SCREEN_FULL_IMAGE:
        	if(x > likeX && x < likeX+likeOnImage.getWidth() && y > likeY && y < likeY+likeOnImage.getHeight())
            {
                try
                {
                    // The flag makes the next paint draw the "on" image. The page request and the
                    // 1.5 s sleep run on the calling thread, and one catch handles failures of
                    // both.
                    likePressed = true; // Like is Clicked
                    // Redirect to Facebook
                    midlet.platformRequest("http://m.facebook.com/examplepage");
                    Thread.sleep(1500);
                }
                catch (Exception error)
                {
                    error.printStackTrace();
                }
            }
            if(x > exitX && x < exitX+exitOnImage.getWidth() && y > exitY && y < exitY+exitOnImage.getHeight())
            {
                exitPressed = true; // Exit is clicked
                // Ends the MIDlet
                midlet.notifyDestroyed();
            }
        	break;
        // In this layout a press only sets a flag; pointerReleased does the action, so a press
        // that does not land on a button does nothing.
        case SCREEN_NO_FULL:
        	if(x > skipButtonX && x < skipButtonX+normalButtonImage.getWidth()&& y > skipButtonY && y < skipButtonY+normalButtonImage.getHeight())
            {
            	skipPressed = true;
            	
            }
            if(x > normalButtonX && x < normalButtonX+normalButtonImage.getWidth()&& y > normalButtonY && y < normalButtonY+normalButtonImage.getHeight())
            {
            	normalButtonPressed = true;
            }
        	break;
        }       
    }
    
    /**
     * The release coordinates are not checked. Whichever button was flagged by the press acts,
     * even if the finger has moved off it.
     */
    protected final void pointerReleased(int x, int y)
    {       
        switch (screenType)
        {
        case SCREEN_NO_FULL:
                
            if(skipPressed)
            {
                skipPressed = false;
                showNextCanvas();
            }
            if(normalButtonPressed)
            {
                normalButtonPressed = false;
                try
                {
                	this.midlet.platformRequest(targetUrl);
                }
                catch (ConnectionNotFoundException error)
                {
                    error.printStackTrace();
                }
            }
            break;
        }
    }
    
    /**
     * The QWERTY letters are remapped only when none of the number keys has a game action. The
     * remapped code then goes through the same soft-key checks as any other key.
     */
    protected final void keyPressed(int keyCode)
    {
        
        // when no number key has a game action, map QWERTY letter keys to keypad codes
        if (getGameAction(KEY_NUM0) == 0
         && getGameAction(KEY_NUM1) == 0
         && getGameAction(KEY_NUM2) == 0
         && getGameAction(KEY_NUM3) == 0
         && getGameAction(KEY_NUM4) == 0
         && getGameAction(KEY_NUM5) == 0
         && getGameAction(KEY_NUM6) == 0
         && getGameAction(KEY_NUM7) == 0
         && getGameAction(KEY_NUM8) == 0
         && getGameAction(KEY_NUM9) == 0
         )
        {
            boolean assigned = false;
            if (keyCode == 106) { assigned = true; keyCode = KEY_POUND;     }                                   //j             106 -> 35
            if (keyCode == 117) { assigned = true; keyCode = KEY_STAR;      }                                   //u             117 -> 42
            if (keyCode == 109) { assigned = true; keyCode = KEY_NUM0;      }                                   //m             109 -> 48
            if (keyCode == 114) { assigned = true; keyCode = KEY_NUM1;      }                                   //r             114 -> 49
            if (keyCode == 116) { assigned = true; keyCode = KEY_NUM2;      }                                   //t             116 -> 50
            if (keyCode == 121) { if (!assigned) { assigned = true; keyCode = KEY_NUM3;      }  }                  //y             121 -> 51
            if (keyCode == 102) { if (!assigned) { assigned = true; keyCode = KEY_NUM4;      }  }                  //f             102 -> 52
            if (keyCode == 103) { if (!assigned) { assigned = true; keyCode = KEY_NUM5;      }  }                  //g             103 -> 53
            if (keyCode == 104) { if (!assigned) { assigned = true; keyCode = KEY_NUM6;      }  }                  //h             104 -> 54
            if (keyCode == 118) { if (!assigned) { assigned = true; keyCode = KEY_NUM7;      }  }                  //v             118 -> 55
            if (keyCode == 98) { if (!assigned) { assigned = true; keyCode = KEY_NUM8;      }   }                  //b             98-> 56
            if (keyCode == 110) { if (!assigned) { assigned = true; keyCode = KEY_NUM9;      }  }                  //n             110 -> 57
        }

        getGameAction(keyCode);
        
        // The soft keys match the on-screen positions. The right key works the right-hand button
        // (like or skip) and the left key works the left-hand button (exit or buy).
        switch (screenType)
        {
        case SCREEN_FULL_IMAGE:
        	
        	if(keyCode == PlatformDetector.getRightSoftKeyCode(this))
        	{
            	try
                {
                    likePressed = true; // Like is Clicked
                    // Redirect to Facebook
                    midlet.platformRequest("http://m.facebook.com/examplepage");
                    Thread.sleep(1500);
                }
                catch (Exception error)
                {
                    error.printStackTrace();
                }
        	}
        	if(keyCode == PlatformDetector.getLeftSoftKeyCode(this))
            {
                exitPressed= true;
                midlet.notifyDestroyed();
            }
                
            break;
        case SCREEN_NO_FULL:
            
        	// As with touch, a key press only flags the button, and keyReleased carries out the
        	// action.
        	if(keyCode == PlatformDetector.getRightSoftKeyCode(this))
        	{
            	skipPressed= true;
        	}
            if(keyCode == PlatformDetector.getLeftSoftKeyCode(this))
            {
                
            	normalButtonPressed= true;
            }
                
            break;
        }
    }
    
    protected final void keyReleased(int keyCode)
    {       
        switch (screenType)
        {
        case SCREEN_NO_FULL:
        	// Release acts only after the matching press on this canvas.
        	if(keyCode == PlatformDetector.getRightSoftKeyCode(this) && skipPressed)
            {    
                skipPressed= false;
                showNextCanvas();
            }
            if(keyCode == PlatformDetector.getLeftSoftKeyCode(this) && normalButtonPressed)
            {        
                normalButtonPressed= false;
                try
                {
                	this.midlet.platformRequest(targetUrl);
                }
                catch (ConnectionNotFoundException error)
                {
                    error.printStackTrace();
                }
            }

            break;
        }
    }
    
    /**
     * The loop never ends; while shown it calls repaint every 80 ms, so a pressed button is drawn,
     * and while hidden it only sleeps.
     */
    public final void run()
    {
        while(true)
        {
            if(!paused)
            {
                try
                {
                    Thread.sleep(80);
                }
                catch (InterruptedException error)
                {
                    error.printStackTrace();
                }
                repaint();
            }
            else
            {
                // While paused, the thread checks every 20 ms, so repainting resumes quickly after
                // showNotify.
                try
                {
                    Thread.sleep(20);
                }
                catch (Exception e)
                {
                    continue;
                }
            }
        }
    }
    
    /**
     * This is paired with hideNotify. paint returns early while paused is true, so nothing is
     * drawn while the canvas is hidden.
     */
    protected final void showNotify()
    {
        paused = false;
    }

    protected final void hideNotify()
    {
        paused = true;
    }
}
