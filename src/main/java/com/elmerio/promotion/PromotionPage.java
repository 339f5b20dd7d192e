/*
 * Fetches a list of games over HTTP on a thread started by the constructor and draws it as
 * scrolling rows, with a Back button at the bottom right. run parses the text into parallel
 * titles, links and icons arrays, downloading each icon when online or reading the kept copy when
 * offline, then installs the arrays, clears loading and repaints. paint, keyPressed and
 * pointerPressed share selected and the offset from scrollTop. open adds an app_store parameter to
 * the chosen link and hands it to the platform.
 */
package com.elmerio.promotion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The list of promoted games from the promotion server: one game a line, as title|link|icon
 * address, each icon a 50x50 PNG. The list and the icons are kept with ImageStore, and the kept
 * list is shown when the server can't be reached. UP/DOWN or a tap selects a game, FIRE or a tap
 * on the selected one opens its link; the right soft key or the back button returns.
 */
public final class PromotionPage extends Canvas implements Runnable
{
    private static final String LIST_STORE = "promotion_list";
    /**
     * A prefix: the row index is appended, so row 0's icon is kept as promotion_icon0 and row 1's
     * as promotion_icon1.
     */
    private static final String ICON_STORE = "promotion_icon";
    /**
     * Row pitch; each row is drawn 4 pixels shorter, which leaves a gap between rows.
     */
    private static final int ROW_HEIGHT = 58;
    private static final int BUTTON_WIDTH = 48;
    private static final int BUTTON_HEIGHT = 17;
    /**
     * Compared with the raw key code, not with a game action.
     */
    private static final int RIGHT_SOFT_KEY = -7;

    private final String url;
    private final Canvas returnPage;
    private final MIDlet midlet;
    private final String appStore;
    private final ImageStore store = new ImageStore();
    /**
     * Each colour starts at 0, black, until its setter is called; paint reads them at every draw,
     * so setting them after loading has begun still takes effect.
     */
    private int linkColor;
    private int buttonColor;
    private int highlightColor;
    private int backgroundColor;
    private int borderColor;

    /**
     * These start empty so paint can run before loading ends; run replaces all three, and index i
     * of each is the same game.
     */
    private String[] titles = new String[0];
    private String[] links = new String[0];
    private Image[] icons = new Image[0];
    private boolean loading = true;
    /**
     * Starts at 0 even when the list is empty, which open's bounds check covers.
     */
    private int selected;

    public PromotionPage(String url, Canvas returnPage, MIDlet midlet, String appStore)
    {
        // Full screen makes getHeight the whole display, which scrollTop and the Back button's
        // place depend on.
        setFullScreenMode(true);
        this.url = url;
        this.returnPage = returnPage;
        this.midlet = midlet;
        this.appStore = appStore;
        new Thread(this).start();
    }

    public void setLinkColor(int color) { linkColor = color; }
    public void setButtonColor(int color) { buttonColor = color; }
    public void setHighlightColor(int color) { highlightColor = color; }
    public void setBackgroundColor(int color) { backgroundColor = color; }
    public void setBorderColor(int color) { borderColor = color; }

    /**
     * Loads the list and its icons from the server and keeps them; without the server, reads the
     * kept ones.
     */
    public void run()
    {
        String list;
        boolean online;
        try
        {
            // Any IOException, including the non-OK status that download throws, falls back to the
            // kept list.
            list = new String(download(url), "UTF-8");
            online = true;
        }
        catch (IOException error)
        {
            list = store.loadText(LIST_STORE);
            online = false;
        }
        Vector lines = new Vector();
        // The list can be null here; the page then ends up with no games.
        if (list != null)
        {
            int start = 0;
            while (start < list.length())
            {
                int end = list.indexOf('\n', start);
                if (end < 0) end = list.length();
                // Trimming drops "\r" endings and blank lines; "A|a|i\n\nB|b|j" gives two lines,
                // and a last line with no newline is ended at the text's length.
                String line = list.substring(start, end).trim();
                if (line.length() > 0) lines.addElement(line);
                start = end + 1;
            }
        }
        String[] newTitles = new String[lines.size()];
        String[] newLinks = new String[lines.size()];
        Image[] newIcons = new Image[lines.size()];
        for (int i = 0; i < lines.size(); i++)
        {
            String line = (String) lines.elementAt(i);
            int first = line.indexOf('|');
            int second = line.indexOf('|', first + 1);
            newTitles[i] = line.substring(0, first);
            newLinks[i] = line.substring(first + 1, second);
            if (online)
            {
                try
                {
                    // A failed icon leaves its entry null, which paint skips, and the other rows
                    // still load.
                    byte[] png = download(line.substring(second + 1));
                    newIcons[i] = Image.createImage(png, 0, png.length);
                    // Kept under the row's index, so offline icons pair with the kept list by
                    // position.
                    store.saveImage(ICON_STORE + i, newIcons[i]);
                }
                catch (IOException error)
                {
                    error.printStackTrace();
                }
            }
            else
            {
                newIcons[i] = store.loadImage(ICON_STORE + i, 50, 50);
            }
        }
        if (online)
        {
            // The list is kept only after a successful download, once its icons have been saved.
            store.saveText(list, LIST_STORE);
        }
        titles = newTitles;
        links = newLinks;
        icons = newIcons;
        // Cleared only after the arrays are installed, and the repaint then shows the rows.
        loading = false;
        repaint();
    }

    /**
     * Throws IOException on any status other than 200; the finally block closes the connection on
     * success and on failure alike.
     */
    private static byte[] download(String address) throws IOException
    {
        HttpConnection connection = (HttpConnection) Connector.open(address);
        try
        {
            if (connection.getResponseCode() != HttpConnection.HTTP_OK)
            {
                throw new IOException(address + ": " + connection.getResponseCode());
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;)
            {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
        finally
        {
            connection.close();
        }
    }

    // Keeps the selected row above the back button
    private int scrollTop()
    {
        // With a height of 240, rows must end above 240 - 17 - 4 = 219; for selected 3 the row
        // ends at 4 + 4 * 58 = 236, so the scroll is 17, while for selected 2 the row ends at 178
        // and the scroll is 0.
        return Math.max(0, 4 + (selected + 1) * ROW_HEIGHT - (getHeight() - BUTTON_HEIGHT - 4));
    }

    protected void paint(Graphics g)
    {
        Font font = Font.getDefaultFont();
        g.setFont(font);
        g.setColor(backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The message sits over the background; with no titles the row loop below then draws
        // nothing.
        if (loading || titles.length == 0)
        {
            g.setColor(borderColor);
            g.drawString(loading ? "Loading..." : "No games", getWidth() / 2, getHeight() / 2,
                    Graphics.HCENTER | Graphics.BASELINE);
        }
        int y = 4 - scrollTop();
        for (int i = 0; i < titles.length; i++, y += ROW_HEIGHT)
        {
            g.setColor(i == selected ? highlightColor : buttonColor);
            // drawRect covers one pixel more than its width and height, so the border uses width -
            // 9 and ROW_HEIGHT - 5 to match the fill.
            g.fillRect(4, y, getWidth() - 8, ROW_HEIGHT - 4);
            g.setColor(borderColor);
            g.drawRect(4, y, getWidth() - 9, ROW_HEIGHT - 5);
            if (icons[i] != null)
            {
                g.drawImage(icons[i], 6, y + 2, Graphics.TOP | Graphics.LEFT);
            }
            // Text starts at x 62, which is 6 past the right edge of a 50-pixel icon drawn at x 6.
            g.drawString(titles[i], 62, y + 6, Graphics.TOP | Graphics.LEFT);
            g.setColor(linkColor);
            g.drawString(links[i], 62, y + 8 + font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(buttonColor);
        // The button is drawn last, so it covers any row that has scrolled beneath it.
        g.fillRect(getWidth() - BUTTON_WIDTH, getHeight() - BUTTON_HEIGHT, BUTTON_WIDTH, BUTTON_HEIGHT);
        g.setColor(borderColor);
        g.drawRect(getWidth() - BUTTON_WIDTH, getHeight() - BUTTON_HEIGHT, BUTTON_WIDTH - 1, BUTTON_HEIGHT - 1);
        g.drawString("Back", getWidth() - BUTTON_WIDTH / 2, getHeight() - 1, Graphics.HCENTER | Graphics.BOTTOM);
    }

    private void open()
    {
        if (selected < links.length)
        {
            String link = links[selected];
            try
            {
                midlet.platformRequest(link + (link.indexOf('?') < 0 ? "?" : "&") + "app_store=" + appStore);
            }
            catch (ConnectionNotFoundException error)
            {
                error.printStackTrace();
            }
        }
    }

    private void back()
    {
        Display.getDisplay(midlet).setCurrent(returnPage);
    }

    protected void keyPressed(int keyCode)
    {
        int action = getGameAction(keyCode);
        // The soft key is checked first; UP and DOWN stop at the ends instead of wrapping, so
        // selected stays in 0..length-1.
        if (keyCode == RIGHT_SOFT_KEY)
        {
            back();
        }
        else if (action == UP && selected > 0)
        {
            selected--;
        }
        else if (action == DOWN && selected < titles.length - 1)
        {
            selected++;
        }
        else if (action == FIRE)
        {
            open();
        }
        repaint();
    }

    protected void pointerPressed(int x, int y)
    {
        if (x > getWidth() - BUTTON_WIDTH && y > getHeight() - BUTTON_HEIGHT)
        {
            back();
            return;
        }
        // With scroll 0, a tap at y 100 gives (100 - 4) / 58 = 1; a y of 1 to 3 would also round
        // to row 0, which the y >= 4 check rules out, and taps in a row's bottom gap count as that
        // row.
        int row = (y - 4 + scrollTop()) / ROW_HEIGHT;
        if (y >= 4 && row < titles.length)
        {
            // A tap on the row already selected opens it, while a first tap on another row only
            // selects it.
            if (row == selected)
            {
                open();
            }
            selected = row;
        }
        repaint();
    }
}
