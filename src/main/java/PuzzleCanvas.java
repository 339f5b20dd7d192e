/*
 * Runs a path-tracing puzzle on a MIDP full-screen canvas. The player links the nodes of a fixed
 * route one edge at a time, with a keypad cursor or by touch, against a count-up clock in timed
 * mode or a countdown in survival mode. A single int, screen, selects what paint draws and how
 * keyPressed, pointerPressed and pointerReleased react, while mode picks which menuLabels list the
 * menu shows. The input handlers only change fields and screen; the background run loop repaints
 * about every 60 ms and advances the tick-driven screens (logo, splash, demo steps, completion
 * delay, error flash). Progress lives in per-puzzle arrays here and in the link flags of
 * GameAssets.pathMarks, and unlocks, best times and the theme are written through SaveData.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import com.elmerio.promotion.PromotionCanvas;

public final class PuzzleCanvas extends Canvas implements Runnable {

    /**
     * Owning MIDlet: supplies the version property, platformRequest and notifyDestroyed, and is
     * passed to the promotion and store canvases.
     */
    private MIDlet midlet;
    /**
     * Current run of the puzzle timer, read through elapsedSeconds and elapsedMinutes after
     * update(). It is replaced by a fresh ElapsedTimer whenever a puzzle starts, restarts or
     * pauses, so on its own it only holds time since the last of those events; sessionTime
     * supplies the rest.
     */
    private ElapsedTimer clock;
    /**
     * Created once in the constructor; every SaveData call in this class goes through static
     * methods.
     */
    private SaveData save;
    /**
     * Loaded from textBundle on the first About paint and then rewritten by loadAbout; null means
     * it has not been loaded yet.
     */
    private String aboutText = null;
    /**
     * Screen state: 0 logo, 1 splash, 2 menu, 3 level map, 4 draws nothing, 6 puzzle, 7 failure
     * result, 8 success result, 9 theme picker, 10 help or about, 11 a pressed menu item, 12
     * solution demo.
     */
    private int screen = 0;
    /**
     * Indexed by level number 1..50, so index 0 stays unused; filled by drawLevelMap and read
     * by the pointer hit tests on the map.
     */
    private int[] tileX = new int[51];
    private int[] tileY = new int[51];
    /**
     * In timed mode this holds the solved puzzle's total seconds, carried time included. In
     * survival mode drawPathAndNodes overwrites it every frame with the current clock alone, even
     * during the completion delay, which is why screen 8 subtracts sessionTime separately.
     */
    private int elapsedTime;
    private int textScroll = 0;
    /**
     * Stepped by one lineSpacing with UP/DOWN or the edge taps on screen 10. DOWN only acts while
     * it is under 20, so it stays between 0 and 20 + lineSpacing; it is reset when the key handler
     * leaves the screen.
     */
    private int panOffset = 0;
    /**
     * Row position, in 10-pixel units, of the menu item being hit-tested. It advances by 3 per
     * item, the same step paint uses for itemRow.
     */
    private int itemOffset;
    /**
     * itemOffset of the item pressed on screen 2, so that screen 11 redraws the highlight at the
     * same row.
     */
    private int selectedOffset;
    /**
     * Selects the menu list on screen 2 and indexes menuLabels: 0 main menu, 1 game type, 2 timed
     * pause, 3 survival pause, 4 level set choice.
     */
    private int mode = 0;
    /**
     * Survival seconds left over when a puzzle is solved. drawPathAndNodes adds it to timeLimit
     * for the next countdown, and it is reset to 0 whenever a survival run starts.
     */
    private int remainingTime = 0;
    /**
     * Survival seconds granted per puzzle. The constructor sets 50 on devices without pointer
     * events and 20 on devices with them.
     */
    private int timeLimit;
    /**
     * Countdown budget for the current survival puzzle, recomputed each frame in drawPathAndNodes
     * as timeLimit + remainingTime.
     */
    private int totalTime;
    /**
     * Seconds carried over from earlier runs of the clock on this puzzle. They are added to the
     * live clock both by the timer display and by the completion time. drawTimers copies them from
     * savedTime while timeSyncPending is set.
     */
    private int sessionTime = 0;
    /**
     * Running total of clock seconds banked at each pause: left soft key, pointer release on the
     * left button, or hideNotify. Example: 40 already banked plus 25 more seconds before the next
     * pause gives 65.
     */
    private int savedTime = 0;
    /**
     * Number of route nodes the solution demo currently shows. It starts at 1, run advances it
     * every 16 ticks, and one past the node count ends the cycle.
     */
    private int demoStep = 1;
    /**
     * Extra top margin for the menu list: 27 in mode 0 and 0 otherwise. paint, drawMenuItem and
     * both pointer hit tests share it.
     */
    private int layoutOffset = 0;
    /**
     * Half-height of the menu block in 10-pixel units. paint computes it from the item count, and
     * the hit tests reuse it; the resulting values are traced in paint.
     */
    private int rowSpan = 1;
    /**
     * Index of the menu item pressed on screen 2; screen 11 draws that item alone.
     */
    private int selectedItem = 0;
    /**
     * Active theme, 0..2. Every change also rewrites themeSelected so the matching entry is the
     * true one.
     */
    private int theme;
    /**
     * Cell of the newest node shown by the solution demo, where its blinking cursor is drawn.
     */
    private int cursorCol = 0;
    private int cursorRow = 0;
    /**
     * Cell that carried the marker on the last drawPuzzle pass. A new tap clears the marker there
     * before setting it on the new cell, so only the latest tapped node shows it.
     */
    private int lastTileX = 0;
    private int lastTileY = 0;
    /**
     * Ticks of the error flash. Its parity alternates the wrong segment's colour, and after 11
     * ticks run moves to the failure screen.
     */
    private int flashCounter = 0;
    /**
     * Position of the last pointer press or release. Together with buttonHeld, the drawing code
     * uses it to show a soft key as pressed when the position lies inside that key.
     */
    private int pointerX;
    private int pointerY;
    /**
     * Game action of the key being handled, taken after the keypad remap.
     */
    private int gameAction = 0;
    /**
     * Row offset of the keypad highlight in 10-pixel units. The UP/DOWN handling keeps it at 3
     * times menuSelection.
     */
    private int scrollDelta = 0;
    /**
     * Keypad-selected item of the current menu; it wraps at both ends.
     */
    private int menuSelection = 0;
    /**
     * Keypad cursor on the level map, as an index 0..24 within the current set of 25. cursorIndex
     * always moves together with it and is the one that indexes nodeX and nodeY.
     */
    private int cursorLevel = 0;
    /**
     * 0 for the first level set and 25 for the second; it is added to cursorLevel whenever the
     * cursor is compared with levelCount.
     */
    private int levelOffset = 0;
    /**
     * Highest unlocked level number, 1-based, found while drawLevelMap draws the nodes; for the
     * second set it lies in 26..50. Forward cursor moves stop at index levelCount - 1.
     */
    private int levelCount = 0;
    private int cursorIndex = 0;
    /**
     * Puzzle cursor cell. xPos is the column and yPos the row, matching entries [1] and [0] of a
     * pathCoords item.
     */
    private int xPos = 0;
    private int yPos = 0;
    /**
     * Limits the keypad cursor may reach, recomputed from the route's node columns (X) and rows
     * (Y) on each arrow press; boundSoFar and nextCoord are that loop's scratch values.
     */
    private int minY = 0;
    private int boundSoFar = 0;
    private int nextCoord = 0;
    private int maxX = 0;
    private int minX = 0;
    private int maxY = 0;
    /**
     * Scratch values for drawPathAndNodes' search for the starting cursor cell.
     */
    private int leftCol = 0;
    private int leftRow = 0;
    private int nextCol = 0;
    private int nextRow = 0;
    /**
     * Loop counter of drawLevelMap for the first set, running over level numbers 1..25.
     */
    private int mapLevel = 0;
    /**
     * Theme the picker applies after a key press, 0..2.
     */
    private int selectedIndex = 0;
    /**
     * Moves by ±50 together with panOffset on screen 10 and is reset when the key handler leaves
     * that screen.
     */
    private int score = 0;
    /**
     * Pixels the help and about text moves up per paint.
     */
    private int scrollSpeed = 4;
    /**
     * Node index 0..24 under a held pointer on the level map. While buttonHeld is set, this node
     * is drawn highlighted instead of the keypad cursor.
     */
    private int selectedLevel = 0;
    /**
     * Each icon table holds one sprite frame per theme, indexed by theme 0..2 through
     * themeSelected.
     */
    private static int[] themeTabIcons = { 26, 27, 28 };
    /**
     * Route nodes not yet tapped on the board, and locked nodes on the map.
     */
    private static int[] nodeIcons = { 18, 67, 69 };
    /**
     * Unlocked nodes on the level map.
     */
    private static int[] selectedNodeIcons = { 75, 76, 77 };
    /**
     * Highlight halves for the keypad selection in modes 2 and 3, and for pressed items in modes 2
     * to 4.
     */
    private static int[] altHighlightLeftIcons = { 21, 31, 32 };
    private static int[] altHighlightRightIcons = { 15, 31, 32 };
    /**
     * Highlight halves for the keypad selection in the other modes, and for pressed items in modes
     * 0 and 1.
     */
    private static int[] highlightLeftIcons = { 7, 25, 24 };
    private static int[] highlightRightIcons = { 14, 25, 24 };
    /**
     * Background halves drawn under every menu label.
     */
    private static int[] itemLeftIcons = { 6, 22, 23 };
    private static int[] itemRightIcons = { 13, 22, 23 };
    /**
     * Header art drawn at the top of the main menu, the game type menu and the theme picker.
     */
    private static int[] headerLeftIcons = { 8, 33, 35 };
    private static int[] headerRightIcons = { 9, 34, 36 };
    /**
     * Marker drawn over the last tapped node.
     */
    private static int[] markerIcons = { 33, 57, 56 };
    /**
     * Route nodes already tapped, and the nodes the demo has reached.
     */
    private static int[] visitedNodeIcons = { 20, 19, 21 };
    /**
     * Soft key backgrounds; frame 73 replaces them while pressed, whatever the theme.
     */
    private static int[] softKeyIcons = { 74, 72, 71 };
    /**
     * Must stay above pathCells, pathLength, visitedCells and markedCells, because instance
     * initializers run in textual order and those arrays are sized by it.
     */
    private int puzzleCount = GameAssets.pathCoords.length;
    /**
     * Index of the puzzle on the board into the GameAssets tables and the per-puzzle arrays.
     * drawPathAndNodes sets it from the drawn level, and resetPuzzle and the restart paths read it
     * back.
     */
    private static int currentPuzzle;
    /**
     * Which 25-level half of the map is shown, 0 or 1. Besides the menu choice, solving level
     * index 0 or 24 also sets it.
     */
    private static int levelSet;
    /**
     * Level being played, 0-based. It is incremented on completion unless it is already 50, so
     * during the completion delay and on screen 8 it already names the next level.
     */
    private static int currentLevel;
    /**
     * Sized 51 because drawLevelMap reads nodeUnlocked[mapLevel + 1] up to index 50.
     */
    private boolean[] nodeUnlocked = new boolean[51];
    /**
     * Choosing a game type in mode 1 sets one of these two and clears the other. They decide
     * countdown versus count-up timing and which soft keys appear.
     */
    private boolean survivalMode = false;
    private boolean timedMode = false;
    /**
     * Select what screen 10 shows; the menu always sets them as a pair.
     */
    private boolean showingHelp;
    private boolean showingAbout;
    /**
     * Asks the next drawTimers, or a completion, to reload sessionTime from savedTime. Resume, the
     * demo and showNotify set it, and drawTimers clears it.
     */
    private boolean timeSyncPending = false;
    /**
     * Scratch flag for the node test of a tap; it is cleared before the tap is processed.
     */
    private boolean cellHit = false;
    /**
     * Set when a survival countdown runs out, so screen 7 shows the time-up text instead of the
     * wrong-move text.
     */
    private boolean timeUp = false;
    /**
     * Set when the last link of the route is made. While it is set, taps are ignored, the clock
     * stands still and run counts the delay before screen 8.
     */
    private boolean levelComplete = false;
    /**
     * Set by a wrong link. While it is set, taps are ignored, the clock stands still and
     * drawPuzzle flashes the last segment until run moves to screen 7.
     */
    private boolean animating = false;
    /**
     * Set on each press on screen 2 and required by the mode 0 exit test. It is cleared when a
     * release leaves mode 1 or opens the promotion, so that same release is not also taken as a
     * tap on the exit key.
     */
    private boolean pressedMenu = true;
    /**
     * Set by drawSolutionDemo after the last step; run then returns to the puzzle at its next step
     * boundary.
     */
    private boolean cycleDone = false;
    /**
     * Set by run from the eighth tick of each demo step. drawSolutionDemo draws the alternate
     * cursor frame once and then clears it.
     */
    private boolean blinkFlag = false;
    /**
     * Set when a pointer press lands on a soft key or a map node. The drawing code then shows the
     * pressed frame, and releases clear it.
     */
    private boolean buttonHeld = false;
    /**
     * Set by drawPuzzle during the error flash or the completion delay, so drawPathAndNodes skips
     * clock.update and the shown time freezes.
     */
    private boolean clockStopped = false;
    private boolean[] themeSelected = { false, false, false };
    /**
     * Set once the player moves or fires the keypad cursor. Until then drawPathAndNodes re-places
     * the cursor on the leftmost node every frame.
     */
    private boolean tileMoved = false;
    /**
     * True when the device reports pointer events. It hides the keypad highlight and cursor and
     * selects the shorter survival timeLimit.
     */
    private boolean hasPointer = false;
    /**
     * Scratch result of the press test on screen 2: false for the second level set while level
     * index 25 is locked.
     */
    private boolean itemEnabled = true;
    /**
     * Asks drawLevelMap to put the map cursor on the highest unlocked level on its next paint.
     */
    private boolean positionReset = false;
    /**
     * Large and small text renderers, each built in the constructor right after its GlyphFont.
     */
    private TextRenderer largeFont;
    private TextRenderer smallFont;
    /**
     * Replaced in the constructor by the MIDlet-Version property, then substituted into the about
     * text by loadAbout.
     */
    private String version = "1.1.1";
    private String[] aboutLines;
    /**
     * Strings from the language file. The about text is read from here, while the other lookups go
     * through StringTable.getInstance().
     */
    private StringTable textBundle;
    /**
     * One label list per mode, filled from the string table in the constructor. The list lengths,
     * 6, 2, 4, 3 and 2, are the item counts that the menu key bounds and hit tests rely on.
     */
    private String[][] menuLabels = { { "", "", "", "", "", "" },
            { "", "" }, { "", "", "", "" }, { "", "", "" }, { "", "" } };
    /**
     * Left edge of the puzzle grid. (screenWidth - 252) / 2 centres six 42-pixel column steps; for
     * example, a 320-wide screen gives 34.
     */
    private int boardLeft;
    /**
     * Height of the large font; menu text and result lines are placed in multiples of it.
     */
    private int lineSpacing = 0;
    private int smallTextHeight;
    /**
     * Top edge of the puzzle grid. (screenHeight - 180) / 2 centres four 45-pixel row steps; for
     * example, a 240-high screen gives 30.
     */
    private int boardTop;
    /**
     * Canvas size, read once in the constructor after full-screen mode is set.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Help text wrapped on its first display and reused afterwards.
     */
    private String[] wrappedHelp = null;
    /**
     * Per puzzle, the cells the player has tapped in order, with [i][1] the column and [i][0] the
     * row as in pathCoords; there is room for 48 taps.
     */
    private int[][][] pathCells = new int[puzzleCount][48][2];
    /**
     * Entries used in pathCells for each puzzle. It also counts the wrong tap that ends a run,
     * which is how drawPuzzle gets that last segment to flash.
     */
    private int[] pathLength = new int[puzzleCount];
    /**
     * Per puzzle, the cells tapped at least once; drawPuzzle draws these with the visited node
     * frame.
     */
    private boolean[][][] visitedCells = new boolean[puzzleCount][8][6];
    /**
     * Per puzzle, the cell carrying the marker sprite; each tap moves it.
     */
    private boolean[][][] markedCells = new boolean[puzzleCount][8][6];
    /**
     * Main sprite sheet for corners, nodes, buttons and menu art; digits holds the timer font.
     */
    private SpriteSheet sprites;
    private SpriteSheet digits;
    /**
     * 0 until the theme picker has been shown once after the splash; the constructor reads it from
     * SaveData.
     */
    private int firstRun;
    private PromotionCanvas promotion;
    /**
     * Platform name reported by PlatformDetector; one value of it selects which store page the
     * main menu opens.
     */
    private String phoneVendor = "ovi";
    /**
     * Created only when isFullVersion is false, and every use of it sits behind the same test.
     */
    private PromoCanvas storeDialog;
    private boolean isFullVersion = true;
    /**
     * Spacing of level-map nodes, three half cells. Integer division comes first, so cellWidth 26
     * and 27 both give colStep 39.
     */
    private int rowStep = GameAssets.cellHeight / 2 * 3;
    private int colStep = GameAssets.cellWidth / 2 * 3;
    /**
     * Map origin, set so the map spans around the centre. For example, width 320 with cellWidth 26
     * gives 160 - 13 * 8 = 56. It must be declared before nodeX, which reads it.
     */
    private int originX = GameAssets.width / 2 - (GameAssets.cellWidth / 2 << 3);
    /**
     * Vertical map origin, seven half cells above centre; for example, height 240 with cellHeight
     * 26 gives 120 - 91 = 29.
     */
    private int originY = GameAssets.height / 2 - GameAssets.cellHeight / 2 * 7;
    /**
     * Node positions for the 25 levels of a set, forming an inward clockwise spiral on a 5 by 5
     * grid: the top row left to right, down the right side, back along the bottom, up the left
     * side, then inward to the centre at index 24. Consecutive nodes differ along one axis only,
     * and the map key navigation depends on this order.
     */
    private int[] nodeX = { originX, originX + colStep, originX + 2 * colStep,
            originX + 3 * colStep, originX + 4 * colStep, originX + 4 * colStep,
            originX + 4 * colStep, originX + 4 * colStep, originX + 4 * colStep,
            originX + 3 * colStep, originX + 2 * colStep, originX + colStep,
            originX, originX, originX, originX, originX + colStep,
            originX + 2 * colStep, originX + 3 * colStep,
            originX + 3 * colStep, originX + 3 * colStep, originX + 2 * colStep,
            originX + colStep, originX + colStep, originX + 2 * colStep };
    private int[] nodeY = { originY, originY, originY, originY, originY,
            originY + rowStep, originY + 2 * rowStep, originY + 3 * rowStep,
            originY + 4 * rowStep, originY + 4 * rowStep, originY + 4 * rowStep,
            originY + 4 * rowStep, originY + 4 * rowStep, originY + 3 * rowStep,
            originY + 2 * rowStep, originY + rowStep, originY + rowStep,
            originY + rowStep, originY + rowStep, originY + 2 * rowStep,
            originY + 3 * rowStep, originY + 3 * rowStep,
            originY + 3 * rowStep, originY + 2 * rowStep,
            originY + 2 * rowStep };
    // Corners of the last drawn path segment, used for the error flash
    private int segX1;
    private int segX4;
    private int segX2;
    private int segY1;
    private int segY4;
    private int segY2;
    private int segX3;
    private int segY3;
    /**
     * Makes the store dialog open only once after the logo when isFullVersion is false.
     */
    private boolean firstFrame = true;
    /**
     * Set by hideNotify and cleared by showNotify.
     */
    private boolean hidden = false;

    static {
        levelSet = 0;
    }

    /**
     * Loads settings, sprites, fonts and strings, measures the screen, probes for pointer support
     * and then starts the run thread. Every field that the thread and paint read is assigned
     * before t.start().
     */
    PuzzleCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        // Overrides the field default with the deployed MIDlet-Version property.
        version = midlet.getAppProperty("MIDlet-Version");
        if (save == null) {
            save = new SaveData();
        }
        // Theme 0..2 from storage; it selects which themeSelected entry is set further down.
        theme = SaveData.getThemeValue(0);
        // The stored flag read here stays 0 until run writes 1 after the first splash, and that is
        // what sends the first launch to the theme picker.
        firstRun = SaveData.getThemeSetting(0);

        sprites = new SpriteSheet();
        digits = new SpriteSheet();
        new SpriteSheet();
        // Must run before PlatformDetector.platform is read below and before any soft key code is
        // requested.
        PlatformDetector.initialize(this);

        phoneVendor = PlatformDetector.platform;

        promotion = new PromotionCanvas(this.midlet);
        // With isFullVersion true, storeDialog stays null, and every later use of it is guarded by
        // the same test.
        if (!isFullVersion) {
            storeDialog = new PromoCanvas(this.midlet);
            storeDialog.configure(1, "http://store.ovi.com/content/333553", this);
        }

        // Level index 0 is unlocked on every start, so the map always has a playable first node.
        SaveData.unlockLevel(0, true);

        // Any exception here is printed and skips the rest of the block, leaving later images,
        // fonts and labels unset.
        try {
            GameAssets.logoImage = Image.createImage("/twistlogo.png");
            GameAssets.splashImage = Image.createImage("/splash.png");
            sprites.load(SpriteSheet.readBytes("/newgtgt.GT"), true);
            // digits only gets glyphs for the ten digits and ':', which are the characters
            // drawTimers draws.
            digits.loadFont(SpriteSheet.readBytes("/newdigi.GT"), "0123456789:", true);
            Image.createImage("/up.png");

            String[] files = new String[3];
            files[0] = "/lang_RU/fontSize_16/TMFont";
            files[1] = "/lang_RU/fontSize_12/TMFont";
            files[2] = "/lang_RU/text_RU.bin";

            // Each GlyphFont is built before its TextRenderer, which takes no arguments and so
            // depends on the glyph data loaded just before it.
            new GlyphFont(files[0]);
            largeFont = new TextRenderer();

            new GlyphFont(files[1]);
            textBundle = new StringTable(files[2]);
            smallFont = new TextRenderer();
            smallFont.enableLetterSpacing(1);
            largeFont.enableLetterSpacing(1);
            lineSpacing = largeFont.getHeight();
            smallTextHeight = smallFont.getHeight();
            StringTable uiStrings = StringTable.getInstance();
            // Mode 0 gets strings 1..6 in menu order, and the key and pointer handlers act on
            // these positions.
            menuLabels[0][0] = uiStrings.getString(1);
            menuLabels[0][1] = uiStrings.getString(2);
            menuLabels[0][2] = uiStrings.getString(3);
            menuLabels[0][3] = uiStrings.getString(4);
            menuLabels[0][4] = uiStrings.getString(5);
            menuLabels[0][5] = uiStrings.getString(6);
            menuLabels[1][0] = uiStrings.getString(7);
            menuLabels[1][1] = uiStrings.getString(8);
            menuLabels[2][0] = uiStrings.getString(9);
            menuLabels[2][1] = uiStrings.getString(10);
            menuLabels[2][2] = uiStrings.getString(11);
            menuLabels[2][3] = uiStrings.getString(12);
            // Mode 3 reuses strings 9, 10 and 12, so it is the mode 2 list without its third
            // entry, the level map choice.
            menuLabels[3][0] = uiStrings.getString(9);
            menuLabels[3][1] = uiStrings.getString(10);
            menuLabels[3][2] = uiStrings.getString(12);
            menuLabels[4][0] = uiStrings.getString(13);
            menuLabels[4][1] = uiStrings.getString(14);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Marks the stored theme. A stored value outside 0..2 leaves every entry false, and then
        // the theme-driven drawing loops draw nothing.
        for (int i = 0; i < 3; i++) {
            if (theme == i) {
                themeSelected[i] = true;
            }
        }
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Grid offsets for the puzzle board; see boardLeft and boardTop.
        boardLeft = (screenWidth - 252) / 2;
        boardTop = (screenHeight - 180) / 2;
        // Check device support
        Canvas c = new BlankCanvas(this);
        // Pointer and repeat support are read from a separate BlankCanvas instance; hasPointer
        // ends up true exactly when pointer events are reported.
        boolean pointerEvents = c.hasPointerEvents();
        boolean repeatEvents = c.hasRepeatEvents();
        if (pointerEvents) {
            hasPointer = true;
        }
        if (repeatEvents && pointerEvents) {
            hasPointer = true;
        }
        if (!hasPointer) {
            menuSelection = 0;
        }
        // Keypad devices get 50 seconds per survival puzzle and touch devices 20; totalTime starts
        // equal to that value.
        if (!hasPointer) {
            timeLimit = 50;
            totalTime = timeLimit;
        } else {
            timeLimit = 20;
            totalTime = timeLimit;
        }
        // The run loop starts last. If creating the thread throws, the constructor returns without
        // a repaint loop.
        try {
            Thread t = new Thread(this);
            t.start();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Draws the state selected by screen. Several cases also change state: screen 1 drops the logo
     * image, drawLevelMap resets the puzzle, and drawPathAndNodes can switch to the failure
     * screen.
     */
    protected final void paint(Graphics g) {
        switch (screen) {
        case 0:
            // Show startup logo
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(GameAssets.logoImage, screenWidth / 2, screenHeight / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
            return;
        case 1:
            // Clear startup logo
            GameAssets.logoImage = null;
            // The splash image is drawn at the top-left corner with no background fill.
            g.drawImage(GameAssets.splashImage, 0, 0, 0);
            return;
        case 2: {
            // Menu screen: corners first, then mode-specific art and soft keys, then each label of
            // menuLabels[mode] on its themed background.
            drawCorners(g, theme);
            String title = StringTable.getInstance().getString(15);
            // Modes 2 and 3 get the centre emblem and bottom corners behind the list, mode 4 gets
            // a centred title from string 16 at y 15, and modes 0 and 1 get the header art below.
            if (mode != 0 && mode != 1 && mode != 4) {
                drawCenterEmblem(g, theme);
                drawBottomCorners(g, theme);
            } else if (mode == 4) {
                if (mode == 4) {
                    title = StringTable.getInstance().getString(16);
                }
                largeFont.drawAligned(g, title,
                        getWidth() / 2 - largeFont.measureWidth(title) / 2, 15, 0);
            }
            if (mode == 4) {
                drawRightButtons(g);
            }
            int menu = mode;
            // Draw title emblem
            if (mode == 0 || mode == 1) {
                for (int i = 0; i < 3; i++) {
                    if (themeSelected[i]) {
                        sprites.drawFrame(g, headerLeftIcons[i], screenWidth / 2 - 129, 5, 0);
                        sprites.drawFrame(g, headerRightIcons[i], screenWidth / 2 + 129 - 154, 5, 0);
                    }
                }
            }
            // Mode 0 shows the exit soft key on the right, labelled with string 36 and centred 24
            // pixels from the right edge. Frame 73 replaces the themed background while a held
            // pointer lies inside the 48 by 17 box at the bottom-right; every soft key below uses
            // the same pressed-key test.
            if (mode == 0) {
                for (int i = 0; i < 3; i++) {
                    if (themeSelected[i]) {
                        if (buttonHeld && pointerX > getWidth() - 48 && pointerX < getWidth()
                                && pointerY > getHeight() - 17 && pointerY < getHeight()) {
                            sprites.drawFrameAlt(g, 73, getWidth() - 48, getHeight() - 17, 0);
                        } else {
                            sprites.drawFrameAlt(g, softKeyIcons[i], getWidth() - 48, getHeight() - 17, 0);
                        }
                        String exit = StringTable.getInstance().getString(36);
                        smallFont.drawAligned(g, exit, getWidth() - smallFont.measureWidth(exit) / 2 - 24,
                                getHeight() - smallTextHeight / 2 - 8, 0);
                    }
                }
            }
            if (mode == 1) {
                drawRightButtons(g);
            }
            int itemRow = 0;
            int column = 0;
            // Reset on every menu paint, so drawMenuItem and the hit tests always use the layout
            // of the list last drawn.
            layoutOffset = 0;
            rowSpan = 1;
            if (mode == 0) {
                layoutOffset = 27;
            } else {
                layoutOffset = 0;
            }
            // rowSpan grows by 1, 1, 2, 1, 2 for each item after the first, giving 2 for two
            // items, 3 for three, 5 for four and 8 for six. The first item's top is then (height -
            // layoutOffset) / 2 + layoutOffset - rowSpan * 10; for example, height 240 in mode 0
            // gives 106 + 27 - 80 = 53, and the items follow every 30 pixels.
            for (int i = 2; i <= menuLabels[menu].length; i++) {
                if (column == 2) {
                    rowSpan += 2;
                    column = 1;
                } else {
                    rowSpan++;
                    column++;
                }
            }
            for (int i = 0; i < menuLabels[menu].length; i++) {
                int labelWidth = largeFont.measureWidth(menuLabels[menu][i]);
                int textOffset = lineSpacing / 3;
                // For each set theme flag, the left and right halves of the item background are
                // drawn. Themes 1 and 2 reuse their left frame for the right half, placed at +88
                // and drawn with transform 1, while theme 0 has a separate right frame placed at
                // the centre.
                for (int j = 0; j < 3; j++) {
                    int rightOffset = 0;
                    int highlightOffset = 0;
                    int flip = 0;
                    if (themeSelected[j]) {
                        if (j != 0) {
                            rightOffset = 88;
                            highlightOffset = 94;
                            flip = 1;
                        }
                        sprites.drawFrame(g, itemLeftIcons[j], getWidth() / 2 - 88,
                                (getHeight() - layoutOffset) / 2 + layoutOffset - rowSpan * 10 + itemRow * 10, 0);
                        sprites.drawFrame(g, itemRightIcons[j], getWidth() / 2 + rightOffset,
                                (getHeight() - layoutOffset) / 2 + layoutOffset - rowSpan * 10 + itemRow * 10, flip);
                        // The keypad highlight is placed at scrollDelta rows rather than itemRow,
                        // so it lands on the selected item; it is drawn only without pointer
                        // support, and modes 2 and 3 use the alternate frames.
                        if (i == menuSelection && !hasPointer) {
                            if (mode != 2 && mode != 3) {
                                sprites.drawFrame(g, highlightLeftIcons[j], getWidth() / 2 - 94,
                                        (getHeight() - layoutOffset) / 2 + layoutOffset - rowSpan * 10
                                                + scrollDelta * 10 - 8, 0);
                                sprites.drawFrame(g, highlightRightIcons[j], getWidth() / 2 + highlightOffset,
                                        (getHeight() - layoutOffset) / 2 + layoutOffset - rowSpan * 10
                                                + scrollDelta * 10 - 8, flip);
                            } else {
                                sprites.drawFrame(g, altHighlightLeftIcons[j], getWidth() / 2 - 94,
                                        (getHeight() - layoutOffset) / 2 + layoutOffset - rowSpan * 10
                                                + scrollDelta * 10 - 8, 0);
                                sprites.drawFrame(g, altHighlightRightIcons[j], getWidth() / 2 + highlightOffset,
                                        (getHeight() - layoutOffset) / 2 + layoutOffset - rowSpan * 10
                                                + scrollDelta * 10 - 8, flip);
                            }
                        }
                    }
                    // Lock icon on the second level set until it is unlocked
                    if (menu == 4 && i > 0 && !SaveData.isLevelUnlocked(25)) {
                        sprites.drawFrame(g, 52, getWidth() / 2 + getWidth() / 6,
                                (getHeight() - layoutOffset) / 2 + layoutOffset - rowSpan * 10 + itemRow * 10
                                        + sprites.frameHeight(52) / 4, 0);
                    }
                }
                // Label centred horizontally and lowered by a third of lineSpacing inside its
                // 20-pixel band.
                largeFont.drawText(g, menuLabels[menu][i], getWidth() / 2 - labelWidth / 2,
                        (getHeight() - layoutOffset) / 2 + layoutOffset - rowSpan * 10 + itemRow * 10 + textOffset,
                        0, 0);
                // Each item takes 3 rows of 10 pixels, and the pointer tests advance itemOffset by
                // the same step.
                itemRow += 3;
            }
            if (!hasPointer) {
                return;
            }
            break;
        }
        // Level map; the back button on the left is drawn only for keypad devices, which use the
        // soft key codes instead of taps.
        case 3:
            drawCorners(g, theme);
            drawLevelMap(g);
            drawRightButtons(g);
            if (!hasPointer) {
                drawBackButton(g);
                return;
            }
            break;
        case 4:
            return;
        // Puzzle screen: board, route, player path, timers and soft keys.
        case 6:
            drawPuzzle(g, currentLevel);
            drawFooter(g);
            return;
        // Failure screen. In survival mode it shows the time-up or the wrong-move text with the
        // level reached; in timed mode it shows the time spent. Both modes offer a right and a
        // left soft key.
        case 7:
            drawCorners(g, theme);
            // Clearing tileMoved here makes the cursor start on the leftmost node when a puzzle is
            // next shown.
            tileMoved = false;
            drawBottomCorners(g, theme);
            drawCenterEmblem(g, theme);
            if (survivalMode) {
                if (timeUp) {
                    String ranOut = StringTable.getInstance().getString(18);
                    largeFont.drawAligned(g, ranOut, screenWidth / 2 - largeFont.measureWidth(ranOut) / 2,
                            115 - 4 * lineSpacing, 0);
                } else {
                    String ranOut = StringTable.getInstance().getString(17);
                    largeFont.drawAligned(g, ranOut, getWidth() / 2 - largeFont.measureWidth(ranOut) / 2,
                            115 - 4 * lineSpacing, 0);
                }
                String scoreMsg = StringTable.getInstance().getString(25);
                String passedAt;
                if (currentPuzzle <= 1) {
                    // currentLevel starts at 0 in a survival run and rises by one per solved
                    // puzzle, so here it equals the number of puzzles solved before the run ended.
                    passedAt = "" + currentLevel + " " + StringTable.getInstance().getString(20);
                } else {
                    passedAt = "" + currentLevel + " " + StringTable.getInstance().getString(20);
                }
                largeFont.drawAligned(g, scoreMsg, getWidth() / 2 - largeFont.measureWidth(scoreMsg) / 2,
                        50 * screenHeight / 100 - lineSpacing, 0);
                largeFont.drawAligned(g, passedAt, getWidth() / 2 - largeFont.measureWidth(passedAt) / 2,
                        50 * screenHeight / 100 + lineSpacing, 0);
                // Right soft key with string 21; keyPressed case 7 treats it as a retry.
                String retryLabel = StringTable.getInstance().getString(21);
                for (int i = 0; i < 3; i++) {
                    if (themeSelected[i]) {
                        if (buttonHeld && pointerX > getWidth() - 48 && pointerX < getWidth()
                                && pointerY > getHeight() - 17 && pointerY < getHeight()) {
                            sprites.drawFrameAlt(g, 73, getWidth() - 48, getHeight() - 17, 0);
                        } else {
                            sprites.drawFrameAlt(g, softKeyIcons[i], getWidth() - 48, getHeight() - 17, 0);
                        }
                        smallFont.drawAligned(g, retryLabel, getWidth() - smallFont.measureWidth(retryLabel) / 2 - 24,
                                getHeight() - smallTextHeight / 2 - 8, 0);
                    }
                }
                // Left soft key with string 12; it leads back out of the run.
                for (int i = 0; i < 3; i++) {
                    String menuLabel = StringTable.getInstance().getString(12);
                    if (themeSelected[i]) {
                        if (buttonHeld && pointerX > 0 && pointerX < 48
                                && pointerY > getHeight() - 17 && pointerY < getHeight()) {
                            sprites.drawFrameAlt(g, 73, 0, getHeight() - 17, 0);
                        } else {
                            sprites.drawFrameAlt(g, softKeyIcons[i], 0, getHeight() - 17, 0);
                        }
                        smallFont.drawAligned(g, menuLabel, 24 - smallFont.measureWidth(menuLabel) / 2,
                                getHeight() - smallTextHeight / 2 - 8, 0);
                    }
                }
            }
            if (timedMode) {
                String failed = StringTable.getInstance().getString(17);
                largeFont.drawAligned(g, failed, screenWidth / 2 - largeFont.measureWidth(failed) / 2,
                        115 - 4 * lineSpacing, 0);
                String timeMsg = StringTable.getInstance().getString(22);
                String minString = StringTable.getInstance().getString(23);
                // Four branches pick the zero padding for minutes and seconds under 10. Saved
                // seconds that take the sum past 59 carry a minute, as on the puzzle's timer.
                if (clock.elapsedSeconds + sessionTime % 60 > 59) {
                    // Example: a clock at 0:55 with 70 carried seconds becomes -5 seconds and 1
                    // minute here, so the line reads 02:05, which is 125 seconds. The change is
                    // written into clock, and nothing updates the clock on this screen, so it
                    // happens once and later paints see a sum under 60.
                    clock.elapsedSeconds -= 60;
                    clock.elapsedMinutes++;
                }
                if (clock.elapsedSeconds + sessionTime % 60 < 10
                        && clock.elapsedMinutes + sessionTime / 60 < 10) {
                    largeFont.drawAligned(g,
                            timeMsg + " 0" + (clock.elapsedMinutes + sessionTime / 60) + ":0"
                                    + (clock.elapsedSeconds + sessionTime % 60) + " " + minString,
                            screenWidth / 2 - largeFont.measureWidth(timeMsg + " 0"
                                    + (clock.elapsedMinutes + sessionTime / 60) + ":0"
                                    + (clock.elapsedSeconds + sessionTime % 60) + " " + minString) / 2,
                            50 * screenHeight / 100 - lineSpacing, 0);
                } else if (clock.elapsedMinutes + sessionTime / 60 < 10
                        && clock.elapsedSeconds + sessionTime % 60 >= 10) {
                    largeFont.drawAligned(g,
                            timeMsg + " 0" + (clock.elapsedMinutes + sessionTime / 60) + ":"
                                    + (clock.elapsedSeconds + sessionTime % 60) + " " + minString,
                            screenWidth / 2 - largeFont.measureWidth(timeMsg + " 0"
                                    + (clock.elapsedMinutes + sessionTime / 60) + ":"
                                    + (clock.elapsedSeconds + sessionTime % 60) + " " + minString) / 2,
                            50 * screenHeight / 100 - lineSpacing, 0);
                } else if (clock.elapsedMinutes + sessionTime / 60 >= 10
                        && clock.elapsedSeconds + sessionTime % 60 >= 10) {
                    largeFont.drawAligned(g,
                            timeMsg + " " + (clock.elapsedMinutes + sessionTime / 60) + ":"
                                    + (clock.elapsedSeconds + sessionTime % 60) + " " + minString,
                            screenWidth / 2 - largeFont.measureWidth(timeMsg + " "
                                    + (clock.elapsedMinutes + sessionTime / 60) + ":"
                                    + (clock.elapsedSeconds + sessionTime % 60) + " " + minString) / 2,
                            50 * screenHeight / 100 - lineSpacing, 0);
                } else {
                    largeFont.drawAligned(g,
                            timeMsg + " " + (clock.elapsedMinutes + sessionTime / 60) + ":0"
                                    + (clock.elapsedSeconds + sessionTime % 60) + " " + minString,
                            screenWidth / 2 - largeFont.measureWidth(timeMsg + " "
                                    + (clock.elapsedMinutes + sessionTime / 60) + ":0"
                                    + (clock.elapsedSeconds + sessionTime % 60) + " " + minString) / 2,
                            50 * screenHeight / 100 - lineSpacing, 0);
                }
                for (int i = 0; i < 3; i++) {
                    if (themeSelected[i]) {
                        if (buttonHeld && pointerX > getWidth() - 48 && pointerX < getWidth()
                                && pointerY > getHeight() - 17 && pointerY < getHeight()) {
                            sprites.drawFrameAlt(g, 73, getWidth() - 48, getHeight() - 17, 0);
                        } else {
                            sprites.drawFrameAlt(g, softKeyIcons[i], getWidth() - 48, getHeight() - 17, 0);
                        }
                        String label = StringTable.getInstance().getString(21);
                        smallFont.drawAligned(g, label,
                                getWidth() - smallFont.measureWidth(label) / 2 - 24,
                                getHeight() - smallTextHeight / 2 - 8, 0);
                    }
                }
                for (int i = 0; i < 3; i++) {
                    if (themeSelected[i]) {
                        if (buttonHeld && pointerX > 0 && pointerX < 48
                                && pointerY > getHeight() - 17 && pointerY < getHeight()) {
                            sprites.drawFrameAlt(g, 73, 0, getHeight() - 17, 0);
                        } else {
                            sprites.drawFrameAlt(g, softKeyIcons[i], 0, getHeight() - 17, 0);
                        }
                        String label = StringTable.getInstance().getString(24);
                        smallFont.drawAligned(g, label, 24 - smallFont.measureWidth(label) / 2,
                                getHeight() - smallTextHeight / 2 - 8 + 1, 0);
                    }
                }
                return;
            }
            break;
        // Success screen. In timed mode currentLevel has already moved to the next level, so
        // currentLevel - 1 is the level just solved, and its stored best time is shown under the
        // time taken.
        case 8:
            drawCorners(g, theme);
            tileMoved = false;
            drawCenterEmblem(g, theme);
            drawBottomCorners(g, theme);
            if (timedMode) {
                if (currentLevel < 50) {
                    String completed = StringTable.getInstance().getString(25);
                    largeFont.drawAligned(g, completed, screenWidth / 2 - largeFont.measureWidth(completed) / 2,
                            115 - 4 * lineSpacing, 0);
                    String timeMsg = StringTable.getInstance().getString(22);
                    String minString = StringTable.getInstance().getString(23);
                    // The four branches only choose zero padding for minutes and seconds, with
                    // minString appended directly. Example: 75 seconds take the second branch and
                    // read 01:15, while 605 seconds fall through to the last one and read 10:05.
                    if (elapsedTime % 60 < 10 && elapsedTime / 60 < 10) {
                        largeFont.drawAligned(g,
                                timeMsg + " 0" + elapsedTime / 60 + ":0" + elapsedTime % 60 + minString,
                                screenWidth / 2 - largeFont.measureWidth(timeMsg + " 0" + elapsedTime / 60
                                        + ":0" + elapsedTime % 60 + minString) / 2,
                                50 * screenHeight / 100 - lineSpacing, 0);
                    } else if (elapsedTime / 60 < 10 && elapsedTime % 60 >= 10) {
                        largeFont.drawAligned(g,
                                timeMsg + " 0" + elapsedTime / 60 + ":" + elapsedTime % 60 + minString,
                                screenWidth / 2 - largeFont.measureWidth(timeMsg + " 0" + elapsedTime / 60
                                        + ":" + elapsedTime % 60 + minString) / 2,
                                50 * screenHeight / 100 - lineSpacing, 0);
                    } else if (elapsedTime / 60 >= 10 && elapsedTime % 60 >= 10) {
                        largeFont.drawAligned(g,
                                timeMsg + " " + elapsedTime / 60 + ":" + elapsedTime % 60 + minString,
                                screenWidth / 2 - largeFont.measureWidth(timeMsg + " " + elapsedTime / 60
                                        + ":" + elapsedTime % 60 + minString) / 2,
                                50 * screenHeight / 100 - lineSpacing, 0);
                    } else {
                        largeFont.drawAligned(g,
                                timeMsg + " " + elapsedTime / 60 + ":0" + elapsedTime % 60 + minString,
                                screenWidth / 2 - largeFont.measureWidth(timeMsg + " " + elapsedTime / 60
                                        + ":0" + elapsedTime % 60 + minString) / 2,
                                50 * screenHeight / 100 - lineSpacing, 0);
                    }
                    // The stored best for the solved level is formatted with the same four padding
                    // cases one line lower.
                    String timeMsg2 = StringTable.getInstance().getString(26);
                    if (SaveData.getHighScore(currentLevel - 1) % 60 < 10
                            && SaveData.getHighScore(currentLevel - 1) / 60 < 10) {
                        largeFont.drawAligned(g,
                                timeMsg2 + " 0" + SaveData.getHighScore(currentLevel - 1) / 60 + ":0"
                                        + SaveData.getHighScore(currentLevel - 1) % 60 + minString,
                                screenWidth / 2 - largeFont.measureWidth(timeMsg2 + " 0"
                                        + SaveData.getHighScore(currentLevel - 1) / 60 + ":0"
                                        + SaveData.getHighScore(currentLevel - 1) % 60 + minString) / 2,
                                50 * screenHeight / 100 + lineSpacing, 0);
                    } else if (SaveData.getHighScore(currentLevel - 1) / 60 < 10
                            && SaveData.getHighScore(currentLevel - 1) % 60 >= 10) {
                        largeFont.drawAligned(g,
                                timeMsg2 + " 0" + SaveData.getHighScore(currentLevel - 1) / 60 + ":"
                                        + SaveData.getHighScore(currentLevel - 1) % 60 + minString,
                                screenWidth / 2 - largeFont.measureWidth(timeMsg2 + " 0"
                                        + SaveData.getHighScore(currentLevel - 1) / 60 + ":"
                                        + SaveData.getHighScore(currentLevel - 1) % 60 + minString) / 2,
                                50 * screenHeight / 100 + lineSpacing, 0);
                    } else if (SaveData.getHighScore(currentLevel - 1) / 60 >= 10
                            && SaveData.getHighScore(currentLevel - 1) % 60 >= 10) {
                        largeFont.drawAligned(g,
                                timeMsg2 + " " + SaveData.getHighScore(currentLevel - 1) / 60 + ":"
                                        + SaveData.getHighScore(currentLevel - 1) % 60 + minString,
                                screenWidth / 2 - largeFont.measureWidth(timeMsg2 + " "
                                        + SaveData.getHighScore(currentLevel - 1) / 60 + ":"
                                        + SaveData.getHighScore(currentLevel - 1) % 60 + minString) / 2,
                                50 * screenHeight / 100 + lineSpacing, 0);
                    } else {
                        largeFont.drawAligned(g,
                                timeMsg2 + " " + SaveData.getHighScore(currentLevel - 1) / 60 + ":0"
                                        + SaveData.getHighScore(currentLevel - 1) % 60 + minString,
                                screenWidth / 2 - largeFont.measureWidth(timeMsg2 + " "
                                        + SaveData.getHighScore(currentLevel - 1) / 60 + ":0"
                                        + SaveData.getHighScore(currentLevel - 1) % 60 + minString) / 2,
                                50 * screenHeight / 100 + lineSpacing, 0);
                    }
                } else {
                    // When currentLevel is 50, the closing text from string 27 is drawn with
                    // drawWrappedText, and both times move two lines lower to make room.
                    String completed = StringTable.getInstance().getString(27);
                    largeFont.drawWrappedText(g, completed, 0, 66, 180, 5 * lineSpacing, 0);
                    String timeMsg = StringTable.getInstance().getString(22);
                    String minString = StringTable.getInstance().getString(23);
                    if (elapsedTime % 60 < 10 && elapsedTime / 60 < 10) {
                        largeFont.drawAligned(g,
                                timeMsg + " 0" + elapsedTime / 60 + ":0" + elapsedTime % 60 + minString,
                                screenWidth / 2 - largeFont.measureWidth(timeMsg + " 0" + elapsedTime / 60
                                        + ":0" + elapsedTime % 60 + minString) / 2,
                                50 * screenHeight / 100 + lineSpacing, 0);
                    } else if (elapsedTime / 60 < 10 && elapsedTime % 60 >= 10) {
                        largeFont.drawAligned(g,
                                timeMsg + " 0" + elapsedTime / 60 + ":" + elapsedTime % 60 + minString,
                                screenWidth / 2 - largeFont.measureWidth(timeMsg + " 0" + elapsedTime / 60
                                        + ":" + elapsedTime % 60 + minString) / 2,
                                50 * screenHeight / 100 + lineSpacing, 0);
                    } else if (elapsedTime / 60 >= 10 && elapsedTime % 60 >= 10) {
                        largeFont.drawAligned(g,
                                timeMsg + " " + elapsedTime / 60 + ":" + elapsedTime % 60 + minString,
                                screenWidth / 2 - largeFont.measureWidth(timeMsg + " " + elapsedTime / 60
                                        + ":" + elapsedTime % 60 + minString) / 2,
                                50 * screenHeight / 100 + lineSpacing, 0);
                    } else {
                        largeFont.drawAligned(g,
                                timeMsg + " " + elapsedTime / 60 + ":0" + elapsedTime % 60 + minString,
                                screenWidth / 2 - largeFont.measureWidth(timeMsg + " " + elapsedTime / 60
                                        + ":0" + elapsedTime % 60 + minString) / 2,
                                50 * screenHeight / 100 + lineSpacing, 0);
                    }
                    String timeMsg2 = StringTable.getInstance().getString(26);
                    if (SaveData.getHighScore(currentLevel - 1) % 60 < 10
                            && SaveData.getHighScore(currentLevel - 1) / 60 < 10) {
                        largeFont.drawAligned(g,
                                timeMsg2 + " 0" + SaveData.getHighScore(currentLevel - 1) / 60 + ":0"
                                        + SaveData.getHighScore(currentLevel - 1) % 60 + minString,
                                screenWidth / 2 - largeFont.measureWidth(timeMsg2 + " 0"
                                        + SaveData.getHighScore(currentLevel - 1) / 60 + ":0"
                                        + SaveData.getHighScore(currentLevel - 1) % 60 + minString) / 2,
                                50 * screenHeight / 100 + 3 * lineSpacing, 0);
                    } else if (SaveData.getHighScore(currentLevel - 1) / 60 < 10
                            && SaveData.getHighScore(currentLevel - 1) % 60 >= 10) {
                        largeFont.drawAligned(g,
                                timeMsg2 + " 0" + SaveData.getHighScore(currentLevel - 1) / 60 + ":"
                                        + SaveData.getHighScore(currentLevel - 1) % 60 + minString,
                                screenWidth / 2 - largeFont.measureWidth(timeMsg2 + " 0"
                                        + SaveData.getHighScore(currentLevel - 1) / 60 + ":"
                                        + SaveData.getHighScore(currentLevel - 1) % 60 + minString) / 2,
                                50 * screenHeight / 100 + 3 * lineSpacing, 0);
                    } else if (SaveData.getHighScore(currentLevel - 1) / 60 >= 10
                            && SaveData.getHighScore(currentLevel - 1) % 60 >= 10) {
                        largeFont.drawAligned(g,
                                timeMsg2 + " " + SaveData.getHighScore(currentLevel - 1) / 60 + ":"
                                        + SaveData.getHighScore(currentLevel - 1) % 60 + minString,
                                screenWidth / 2 - largeFont.measureWidth(timeMsg2 + " "
                                        + SaveData.getHighScore(currentLevel - 1) / 60 + ":"
                                        + SaveData.getHighScore(currentLevel - 1) % 60 + minString) / 2,
                                50 * screenHeight / 100 + 3 * lineSpacing, 0);
                    } else {
                        largeFont.drawAligned(g,
                                timeMsg2 + " " + SaveData.getHighScore(currentLevel - 1) / 60 + ":0"
                                        + SaveData.getHighScore(currentLevel - 1) % 60 + minString,
                                screenWidth / 2 - largeFont.measureWidth(timeMsg2 + " "
                                        + SaveData.getHighScore(currentLevel - 1) / 60 + ":0"
                                        + SaveData.getHighScore(currentLevel - 1) % 60 + minString) / 2,
                                50 * screenHeight / 100 + 3 * lineSpacing, 0);
                    }
                }
                // Right soft key with string 21 (replay) and left soft key with string 28
                // (continue), handled in keyPressed case 8.
                for (int i = 0; i < 3; i++) {
                    if (themeSelected[i]) {
                        if (buttonHeld && pointerX > getWidth() - 48 && pointerX < getWidth()
                                && pointerY > getHeight() - 17 && pointerY < getHeight()) {
                            sprites.drawFrameAlt(g, 73, getWidth() - 48, getHeight() - 17, 0);
                        } else {
                            sprites.drawFrameAlt(g, softKeyIcons[i], getWidth() - 48, getHeight() - 17, 0);
                        }
                        String label = StringTable.getInstance().getString(21);
                        smallFont.drawAligned(g, label,
                                getWidth() - smallFont.measureWidth(label) / 2 - 24,
                                getHeight() - smallTextHeight / 2 - 8, 0);
                    }
                }
                for (int i = 0; i < 3; i++) {
                    if (themeSelected[i]) {
                        if (buttonHeld && pointerX > 0 && pointerX < 48
                                && pointerY > getHeight() - 17 && pointerY < getHeight()) {
                            sprites.drawFrameAlt(g, 73, 0, getHeight() - 17, 0);
                        } else {
                            sprites.drawFrameAlt(g, softKeyIcons[i], 0, getHeight() - 17, 0);
                        }
                        String label = StringTable.getInstance().getString(28);
                        smallFont.drawAligned(g, label, 24 - smallFont.measureWidth(label) / 2,
                                getHeight() - smallTextHeight / 2 - 8, 0);
                    }
                }
            }
            if (survivalMode) {
                // Time left for the next puzzle
                remainingTime = totalTime - elapsedTime - sessionTime;
                String timeMsg = StringTable.getInstance().getString(29);
                String minString = StringTable.getInstance().getString(23);
                String timeLeft;
                // Minutes are never zero-padded here; the branches only decide whether the seconds
                // get a leading 0. Example: 65 seconds read 1:05 and 9 seconds read 0:09.
                if (remainingTime % 60 < 10 && remainingTime / 60 < 10) {
                    timeLeft = timeMsg + remainingTime / 60 + ":0" + remainingTime % 60 + minString;
                } else if (remainingTime / 60 < 10 && remainingTime % 60 >= 10) {
                    timeLeft = timeMsg + remainingTime / 60 + ":" + remainingTime % 60 + minString;
                } else if (remainingTime / 60 >= 10 && remainingTime % 60 >= 10) {
                    timeLeft = timeMsg + remainingTime / 60 + ":" + remainingTime % 60 + minString;
                } else {
                    timeLeft = timeMsg + remainingTime / 60 + ":0" + remainingTime % 60 + minString;
                }
                String finished = StringTable.getInstance().getString(25);
                largeFont.drawAligned(g, finished, screenWidth / 2 - largeFont.measureWidth(finished) / 2,
                        115 - 3 * lineSpacing, 0);
                largeFont.drawAligned(g, timeLeft, (screenWidth - largeFont.measureWidth(timeLeft)) / 2,
                        50 * screenHeight / 100 - lineSpacing / 2, 0);
                // Survival success offers only the left key, which continues with the next puzzle
                // and the leftover time.
                for (int i = 0; i < 3; i++) {
                    if (themeSelected[i]) {
                        if (buttonHeld && pointerX > 0 && pointerX < 48
                                && pointerY > getHeight() - 17 && pointerY < getHeight()) {
                            sprites.drawFrameAlt(g, 73, 0, getHeight() - 17, 0);
                        } else {
                            sprites.drawFrameAlt(g, softKeyIcons[i], 0, getHeight() - 17, 0);
                        }
                        String label = StringTable.getInstance().getString(28);
                        smallFont.drawAligned(g, label, 24 - smallFont.measureWidth(label) / 2,
                                getHeight() - smallTextHeight / 2 - 8, 0);
                    }
                }
                return;
            }
            break;
        // Theme picker: header, emblem, theme tabs and a left key labelled with string 31. On a
        // first launch, string 30 is shown above the tabs.
        case 9:
            drawCorners(g, theme);
            for (int i = 0; i < 3; i++) {
                if (themeSelected[i]) {
                    sprites.drawFrame(g, headerLeftIcons[i], screenWidth / 2 - 129, 5, 0);
                    sprites.drawFrame(g, headerRightIcons[i], screenWidth / 2 + 129 - 154, 5, 0);
                }
            }
            drawCenterEmblem(g, theme);
            if (firstRun == 0) {
                String hint = StringTable.getInstance().getString(30);
                largeFont.drawAligned(g, hint, screenWidth / 2 - largeFont.measureWidth(hint) / 2,
                        screenHeight / 3 - lineSpacing, 0);
            }
            drawThemeTabs(g);
            for (int i = 0; i < 3; i++) {
                if (themeSelected[i]) {
                    if (buttonHeld && pointerX > 0 && pointerX < 48
                            && pointerY > getHeight() - 17 && pointerY < getHeight()) {
                        sprites.drawFrameAlt(g, 73, 0, getHeight() - 17, 0);
                    } else {
                        sprites.drawFrameAlt(g, softKeyIcons[i], 0, getHeight() - 17, 0);
                    }
                    String quit = StringTable.getInstance().getString(31);
                    smallFont.drawAligned(g, quit, 24 - smallFont.measureWidth(quit) / 2,
                            getHeight() - smallTextHeight / 2 - 8, 0);
                }
            }
            return;
        case 10:
            drawCorners(g, theme);
            if (showingHelp) {
                textScroll--;
                // Built once: strings 32 and 34 are joined with a newline, "//n" markers are
                // turned into "/n", and the result is wrapped to screenWidth - 10.
                if (wrappedHelp == null) {
                    String help = StringTable.getInstance().getString(32);
                    String withBreak = help + "\n";
                    String joined = withBreak + StringTable.getInstance().getString(34);
                    String replaced = largeFont.replaceAll(joined, "//n", "/n");
                    wrappedHelp = largeFont.wrapText(replaced, screenWidth - 10);
                }
                drawWrappedText(g, wrappedHelp);
            }
            if (showingAbout) {
                // The about text is loaded and prepared on first display and reused afterwards.
                if (aboutText == null) {
                    aboutText = textBundle.getString(33);
                    loadAbout(GameAssets.aboutWidth);
                }
                drawAboutText(g);
            }
            // The top corner frames are drawn again after the scrolling text, so any lines that
            // have scrolled under the top edge are covered by them.
            for (int i = 0; i < 3; i++) {
                switch (theme) {
                case 0:
                    sprites.drawFrame(g, 0, 0, 0, 0);
                    sprites.drawFrame(g, 0, screenWidth, 0, 1);
                    break;
                case 1:
                    sprites.drawFrame(g, 4, 0, 0, 0);
                    sprites.drawFrame(g, 4, screenWidth, 0, 1);
                    break;
                case 2:
                    sprites.drawFrame(g, 2, 0, 0, 0);
                    sprites.drawFrame(g, 2, screenWidth, 0, 1);
                    break;
                default:
                    break;
                }
            }
            if (showingAbout) {
                String about = StringTable.getInstance().getString(5);
                largeFont.drawAligned(g, about, getWidth() / 2 - largeFont.measureWidth(about) / 2, 5, 0);
            }
            if (showingHelp) {
                String help = StringTable.getInstance().getString(4);
                largeFont.drawAligned(g, help, getWidth() / 2 - largeFont.measureWidth(help) / 2, 5, 0);
            }
            drawRightButtons(g);
            return;
        case 11:
            // Pressed-item screen: only the item pressed on screen 2 is drawn, with its highlight,
            // until pointerReleased handles the release.
            drawMenuItem(g, selectedOffset, mode, selectedItem);
            return;
        case 12: {
            // Solution demo with the title from string 10 and the right soft key that returns to
            // the puzzle.
            drawSolutionDemo(g, currentLevel);
            String mapTitle = StringTable.getInstance().getString(10);
            largeFont.drawAligned(g, mapTitle, getWidth() / 2 - largeFont.measureWidth(mapTitle) / 2, 5, 0);
            drawRightButtons(g);
            break;
        }
        default:
            break;
        }
    }

    // Draws a single menu item as pressed
    private void drawMenuItem(Graphics g, int offset, int menu, int index) {
        // Redraws one item with its highlight at offset rows. It relies on layoutOffset and
        // rowSpan left by the last screen 2 paint. Modes 2, 3 and 4 use the alternate highlight
        // frames; themes 1 and 2 mirror the right half at +94.
        if (mode != 0 && mode != 1) {
            for (int j = 0; j < 3; j++) {
                int rightOffset = 0;
                int flip = 0;
                if (themeSelected[j]) {
                    if (j != 0) {
                        rightOffset = 94;
                        flip = 1;
                    }
                    sprites.drawFrame(g, altHighlightLeftIcons[j], getWidth() / 2 - 94,
                            (getHeight() - layoutOffset) / 2 + layoutOffset - rowSpan * 10 + offset * 10 - 8, 0);
                    sprites.drawFrame(g, altHighlightRightIcons[j], getWidth() / 2 + rightOffset,
                            (getHeight() - layoutOffset) / 2 + layoutOffset - rowSpan * 10 + offset * 10 - 8, flip);
                }
            }
        } else {
            for (int j = 0; j < 3; j++) {
                int rightOffset = 0;
                int flip = 0;
                if (themeSelected[j]) {
                    if (j != 0) {
                        rightOffset = 94;
                        flip = 1;
                    }
                    sprites.drawFrame(g, highlightLeftIcons[j], getWidth() / 2 - 94,
                            (getHeight() - layoutOffset) / 2 + layoutOffset - rowSpan * 10 + offset * 10 - 8, 0);
                    sprites.drawFrame(g, highlightRightIcons[j], getWidth() / 2 + rightOffset,
                            (getHeight() - layoutOffset) / 2 + layoutOffset - rowSpan * 10 + offset * 10 - 8, flip);
                }
            }
        }
        // The label is placed exactly as in the full menu paint, so it overlays the same position.
        int labelWidth = largeFont.measureWidth(menuLabels[menu][index]);
        int textOffset = lineSpacing / 3;
        largeFont.drawAligned(g, menuLabels[menu][index], getWidth() / 2 - labelWidth / 2,
                (getHeight() - layoutOffset) / 2 + layoutOffset - rowSpan * 10 + offset * 10 + textOffset, 0);
    }

    // Draws back button
    private void drawBackButton(Graphics g) {
        // Left soft key with string 35, shown pressed while a held pointer lies within its 48 by
        // 17 box.
        for (int j = 0; j < 3; j++) {
            if (themeSelected[j]) {
                if (buttonHeld && pointerX > 0 && pointerX < 48
                        && pointerY > getHeight() - 17 && pointerY < getHeight()) {
                    sprites.drawFrameAlt(g, 73, 0, getHeight() - 17, 0);
                } else {
                    sprites.drawFrameAlt(g, softKeyIcons[j], 0, getHeight() - 17, 0);
                }
                String back = StringTable.getInstance().getString(35);
                smallFont.drawAligned(g, back, 24 - smallFont.measureWidth(back) / 2,
                        getHeight() - smallTextHeight / 2 - 8, 0);
            }
        }
    }

    // Draws theme tiles
    private void drawThemeTabs(Graphics g) {
        // width is the emblem's overall width. Each tab lies 60 + (width - 180) / 4 pixels right
        // of the previous one, and the first sits (width - 180) / 4 right of where a centred block
        // of that width would start; for example, width 200 gives steps of 65. pointerReleased
        // repeats this arithmetic, so the two must change together.
        int width = 2 * sprites.frameWidth(19) + sprites.frameWidth(20);
        int tabX = (width - 180) / 4 + (getWidth() / 2 - width / 2);
        int firstTabX = tabX;
        for (int i = 0; i < 3; i++) {
            // Draw shadow behind the selected theme
            if (themeSelected[i]) {
                // The shadow rectangle is 64 by 72, reaching 2 pixels beyond the 60 by 68 box that
                // the release test uses for a tab.
                g.setColor(205, 181, 205);
                g.fillRect(tabX - 2, getHeight() / 2 - 34 - 2, 64, 72);
            }
            sprites.drawFrameAlt(g, themeTabIcons[i], tabX, getHeight() / 2 - 34, 0);
            tabX = tabX - (getWidth() / 2 - width / 2) + (firstTabX + 60);
        }
    }

    // Draws right corner buttons
    private void drawRightButtons(Graphics g) {
        // Right soft key: string 31 on screen 9, otherwise string 37.
        for (int j = 0; j < 3; j++) {
            if (themeSelected[j]) {
                if (buttonHeld && pointerX > getWidth() - 48 && pointerX < getWidth()
                        && pointerY > getHeight() - 17 && pointerY < getHeight()) {
                    sprites.drawFrameAlt(g, 73, getWidth() - 48, getHeight() - 17, 0);
                } else {
                    sprites.drawFrameAlt(g, softKeyIcons[j], getWidth() - 48, getHeight() - 17, 0);
                }
                if (screen == 9) {
                    String back = StringTable.getInstance().getString(31);
                    smallFont.drawAligned(g, back, smallFont.measureWidth(back) / 2 - 24,
                            getHeight() - smallTextHeight / 2 - 8, 0);
                } else {
                    String label = StringTable.getInstance().getString(37);
                    smallFont.drawAligned(g, label, getWidth() - smallFont.measureWidth(label) / 2 - 24,
                            getHeight() - smallTextHeight / 2 - 8, 0);
                }
            }
        }
    }

    // Draws the corner sprites of the current theme
    private void drawCorners(Graphics g, int theme) {
        // The same frame is drawn at all four screen corners with transforms 0..3, then a second
        // frame 30 pixels in from the top and bottom edges. The theme selects frame pairs 0/1, 4/5
        // or 2/3, and any other value draws nothing.
        switch (theme) {
        case 0:
            sprites.drawFrame(g, 0, 0, 0, 0);
            sprites.drawFrame(g, 0, screenWidth, 0, 1);
            sprites.drawFrame(g, 0, 0, screenHeight, 2);
            sprites.drawFrame(g, 0, screenWidth, screenHeight, 3);
            sprites.drawFrame(g, 1, 0, 30, 0);
            sprites.drawFrame(g, 1, screenWidth, 30, 1);
            sprites.drawFrame(g, 1, 0, screenHeight - 30, 2);
            sprites.drawFrame(g, 1, screenWidth, screenHeight - 30, 3);
            return;
        case 1:
            sprites.drawFrame(g, 4, 0, 0, 0);
            sprites.drawFrame(g, 4, screenWidth, 0, 1);
            sprites.drawFrame(g, 4, 0, screenHeight, 2);
            sprites.drawFrame(g, 4, screenWidth, screenHeight, 3);
            sprites.drawFrame(g, 5, 0, 30, 0);
            sprites.drawFrame(g, 5, screenWidth, 30, 1);
            sprites.drawFrame(g, 5, 0, screenHeight - 30, 2);
            sprites.drawFrame(g, 5, screenWidth, screenHeight - 30, 3);
            return;
        case 2:
            sprites.drawFrame(g, 2, 0, 0, 0);
            sprites.drawFrame(g, 2, screenWidth, 0, 1);
            sprites.drawFrame(g, 2, 0, screenHeight, 2);
            sprites.drawFrame(g, 2, screenWidth, screenHeight, 3);
            sprites.drawFrame(g, 3, 0, 30, 0);
            sprites.drawFrame(g, 3, screenWidth, 30, 1);
            sprites.drawFrame(g, 3, 0, screenHeight - 30, 2);
            sprites.drawFrame(g, 3, screenWidth, screenHeight - 30, 3);
            break;
        default:
            break;
        }
    }

    // Draws bottom left and right corner sprites
    private void drawBottomCorners(Graphics g, int theme) {
        // Replaces the two bottom corners with frame 46, 47 or 48 by theme, using the same
        // transforms as drawCorners.
        switch (theme) {
        case 0:
            sprites.drawFrame(g, 46, 0, screenHeight, 2);
            sprites.drawFrame(g, 46, screenWidth, screenHeight, 3);
            return;
        case 1:
            sprites.drawFrame(g, 47, 0, screenHeight, 2);
            sprites.drawFrame(g, 47, screenWidth, screenHeight, 3);
            return;
        case 2:
            sprites.drawFrame(g, 48, 0, screenHeight, 2);
            sprites.drawFrame(g, 48, screenWidth, screenHeight, 3);
            break;
        default:
            break;
        }
    }

    // Draws the soft key buttons of the puzzle screen
    private void drawFooter(Graphics g) {
        // Puzzle soft keys: the left key with string 38 is always drawn. The right key with string
        // 21 is drawn only outside survival mode, matching the restart handling that requires
        // timedMode.
        for (int j = 0; j < 3; j++) {
            if (themeSelected[j]) {
                if (buttonHeld && pointerX > 0 && pointerX < 48
                        && pointerY > getHeight() - 17 && pointerY < getHeight()) {
                    sprites.drawFrameAlt(g, 73, 0, getHeight() - 17, 0);
                } else {
                    sprites.drawFrameAlt(g, softKeyIcons[j], 0, getHeight() - 17, 0);
                }
                String label = StringTable.getInstance().getString(38);
                smallFont.drawAligned(g, label, 24 - smallFont.measureWidth(label) / 2,
                        getHeight() - smallTextHeight / 2 - 8, 0);
            }
        }
        // On screen 8 this shows string 28 on the right instead and ends there.
        if (screen == 8) {
            for (int j = 0; j < 3; j++) {
                if (themeSelected[j]) {
                    if (buttonHeld && pointerX > getWidth() - 48 && pointerX < getWidth()
                            && pointerY > getHeight() - 17 && pointerY < getHeight()) {
                        sprites.drawFrameAlt(g, 73, getWidth() - 48, getHeight() - 17, 0);
                    } else {
                        sprites.drawFrameAlt(g, softKeyIcons[j], getWidth() - 48, getHeight() - 17, 0);
                    }
                    String label = StringTable.getInstance().getString(28);
                    smallFont.drawAligned(g, label, getWidth() - 24 - smallFont.measureWidth(label) / 2,
                            getHeight() - smallTextHeight / 2 - 8, 0);
                }
            }
            return;
        }
        if (!survivalMode) {
            for (int j = 0; j < 3; j++) {
                if (themeSelected[j]) {
                    if (buttonHeld && pointerX > getWidth() - 48 && pointerX < getWidth()
                            && pointerY > getHeight() - 17 && pointerY < getHeight()) {
                        sprites.drawFrameAlt(g, 73, getWidth() - 48, getHeight() - 17, 0);
                    } else {
                        sprites.drawFrameAlt(g, softKeyIcons[j], getWidth() - 48, getHeight() - 17, 0);
                    }
                    String label = StringTable.getInstance().getString(21);
                    smallFont.drawAligned(g, label, getWidth() - smallFont.measureWidth(label) / 2 - 24,
                            getHeight() - smallTextHeight / 2 - 8, 0);
                }
            }
        }
    }

    /**
     * Draws the clock at the top right in the digits font: timed mode counts up from sessionTime,
     * and survival mode counts down from totalTime. The seconds are right-aligned to the screen
     * edge, the minutes are placed to their left by measured widths, and the colon is drawn at a
     * fixed spot 14 pixels plus its own width from the right.
     */
    private void drawTimers(Graphics g) {
        // Reloading here, and clearing the flag at the end, keeps sessionTime equal to the banked
        // seconds after each resume or showNotify.
        if (timeSyncPending) {
            sessionTime = savedTime;
        }
        digits.drawAligned(g, ":", screenWidth - 7 - 7 - digits.measureWidth(":"), 5, 0);
        // Elapsed time
        if (timedMode) {
            int secondsWrap;
            int minuteCarry;
            // Example: sessionTime 70 and a clock at 0:55 give 55 + 10 = 65, which is over 59, so
            // 60 is taken from the seconds and 1 is added to the minutes. That shows 05 and 0 + 1
            // + 1 = 02, that is 02:05.
            if (clock.elapsedSeconds + sessionTime % 60 > 59) {
                secondsWrap = 60;
                minuteCarry = 1;
            } else {
                secondsWrap = 0;
                minuteCarry = 0;
            }
            // Seconds under 10 get a leading 0, and the minute position then depends on the padded
            // seconds width.
            if (clock.elapsedSeconds + sessionTime % 60 - secondsWrap < 10) {
                digits.drawAligned(g, "0" + (clock.elapsedSeconds + sessionTime % 60 - secondsWrap),
                        screenWidth - digits.measureWidth("0"
                                + (clock.elapsedSeconds + sessionTime % 60 - secondsWrap)), 5, 0);
                if (minuteCarry + clock.elapsedMinutes + sessionTime / 60 < 10) {
                    digits.drawAligned(g, "0" + (minuteCarry + clock.elapsedMinutes + sessionTime / 60),
                            screenWidth
                                    - digits.measureWidth("0" + (clock.elapsedSeconds + sessionTime % 60 - secondsWrap))
                                    - digits.measureWidth("0" + (minuteCarry + (clock.elapsedMinutes + sessionTime / 60)))
                                    - digits.measureWidth(":"), 5, 0);
                } else {
                    // For two-digit minutes, one measurement of ':' plus the minutes stands in for
                    // the separate colon and minute widths.
                    digits.drawAligned(g, "" + (minuteCarry + (clock.elapsedMinutes + sessionTime / 60)),
                            screenWidth
                                    - digits.measureWidth("0" + (clock.elapsedSeconds + sessionTime % 60 - secondsWrap))
                                    - digits.measureWidth(":" + (minuteCarry + clock.elapsedMinutes + sessionTime / 60)),
                            5, 0);
                }
            } else {
                digits.drawAligned(g, "" + (clock.elapsedSeconds + sessionTime % 60 - secondsWrap),
                        screenWidth - digits.measureWidth(""
                                + (clock.elapsedSeconds + sessionTime % 60 - secondsWrap)), 5, 0);
                if (minuteCarry + (clock.elapsedMinutes + sessionTime / 60) < 10) {
                    digits.drawAligned(g, "0" + (minuteCarry + (clock.elapsedMinutes + sessionTime / 60)),
                            screenWidth
                                    - digits.measureWidth("" + (clock.elapsedSeconds + sessionTime % 60 - secondsWrap))
                                    - digits.measureWidth("0" + (minuteCarry + (clock.elapsedMinutes + sessionTime / 60)))
                                    - digits.measureWidth(":"), 5, 0);
                } else {
                    digits.drawAligned(g, "" + (minuteCarry + (clock.elapsedMinutes + sessionTime / 60)),
                            screenWidth
                                    - digits.measureWidth("" + (clock.elapsedSeconds + sessionTime % 60 - secondsWrap))
                                    - digits.measureWidth(":" + (minuteCarry + clock.elapsedMinutes + sessionTime / 60)),
                            5, 0);
                }
            }
        }

        // Countdown timer
        if (survivalMode) {
            // limitSeconds and limitMinutes split totalTime, and two borrows keep the seconds from
            // going negative. secondsBorrow applies when the clock's seconds exceed limitSeconds;
            // secondsWrap applies when sessionTime % 60 still takes the value below zero. Each
            // borrow takes one minute.
            int secondsBorrow = 0;
            int minuteBorrow = 0;
            int secondsWrap = 0;
            int minuteWrap = 0;
            int limitSeconds = totalTime % 60;
            int limitMinutes = totalTime / 60;
            // Example: totalTime 70 with a clock at 0:25: 10 < 25, so the seconds are 60 + 10 - 25
            // = 45 and the minutes 1 - 0 - 1 = 0, shown as 00:45.
            if (limitSeconds < clock.elapsedSeconds) {
                secondsBorrow = 60;
                minuteBorrow = 1;
            }
            // Example: totalTime 70, a clock at 0:05 and sessionTime 20: 10 - 5 - 20 = -15,
            // wrapped to 45 with one minute taken, again shown as 00:45.
            if (secondsBorrow + (limitSeconds - clock.elapsedSeconds - sessionTime % 60) < 0) {
                secondsWrap = 60;
                minuteWrap = 1;
            }
            if (secondsWrap + (secondsBorrow + (limitSeconds - clock.elapsedSeconds - sessionTime % 60)) < 10) {
                digits.drawAligned(g,
                        "0" + (secondsWrap + (secondsBorrow + (limitSeconds - clock.elapsedSeconds - sessionTime % 60))),
                        screenWidth - digits.measureWidth("0"
                                + (secondsWrap + (secondsBorrow + (limitSeconds - clock.elapsedSeconds - sessionTime % 60)))),
                        5, 0);
                // Minutes under 10 get a leading 0 and are placed left of the seconds and the
                // colon.
                if (limitMinutes - clock.elapsedMinutes - sessionTime / 60 - minuteBorrow - minuteWrap < 10) {
                    digits.drawAligned(g,
                            "0" + (limitMinutes - clock.elapsedMinutes - sessionTime / 60 - minuteBorrow - minuteWrap),
                            screenWidth
                                    - digits.measureWidth("0" + (secondsWrap + (secondsBorrow
                                            + (limitSeconds - clock.elapsedSeconds - sessionTime % 60))))
                                    - digits.measureWidth("0" + (limitMinutes - clock.elapsedMinutes
                                            - sessionTime / 60 - minuteBorrow - minuteWrap))
                                    - digits.measureWidth(":"), 5, 0);
                } else {
                    digits.drawAligned(g,
                            "" + (limitMinutes - clock.elapsedMinutes - sessionTime / 60 - minuteBorrow - minuteWrap),
                            screenWidth
                                    - digits.measureWidth("0" + (secondsWrap + (secondsBorrow
                                            + (limitSeconds - clock.elapsedSeconds - sessionTime % 60))))
                                    - digits.measureWidth(":" + (limitMinutes - clock.elapsedMinutes
                                            - sessionTime / 60 - minuteBorrow - minuteWrap)), 5, 0);
                }
            } else {
                digits.drawAligned(g,
                        "" + (secondsWrap + (secondsBorrow + (limitSeconds - clock.elapsedSeconds - sessionTime % 60))),
                        screenWidth - digits.measureWidth(""
                                + (secondsWrap + (secondsBorrow + (limitSeconds - clock.elapsedSeconds - sessionTime % 60)))),
                        5, 0);
                if (limitMinutes - clock.elapsedMinutes - sessionTime / 60 - minuteBorrow - minuteWrap < 10) {
                    digits.drawAligned(g,
                            "0" + (limitMinutes - clock.elapsedMinutes - sessionTime / 60 - minuteBorrow - minuteWrap),
                            screenWidth
                                    - digits.measureWidth("" + (secondsWrap + (secondsBorrow
                                            + (limitSeconds - clock.elapsedSeconds - sessionTime % 60))))
                                    - digits.measureWidth("0" + (limitMinutes - clock.elapsedMinutes
                                            - sessionTime / 60 - minuteBorrow - minuteWrap))
                                    - digits.measureWidth(":"), 5, 0);
                } else {
                    digits.drawAligned(g,
                            "" + (limitMinutes - clock.elapsedMinutes - sessionTime / 60 - minuteBorrow - minuteWrap),
                            screenWidth
                                    - digits.measureWidth("" + (secondsWrap + (secondsBorrow
                                            + (limitSeconds - clock.elapsedSeconds - sessionTime % 60))))
                                    - digits.measureWidth(":" + (limitMinutes - clock.elapsedMinutes
                                            - sessionTime / 60 - minuteBorrow - minuteWrap)), 5, 0);
                }
            }
        }
        timeSyncPending = false;
    }

    // Draws the center emblem of the current theme
    private void drawCenterEmblem(Graphics g, int theme) {
        // Six frames around the screen centre: two centre frames above and below, and four side
        // frames mirrored by transforms 0..3. Mode 2 lowers the whole emblem by 5 pixels and mode
        // 3 by 10. Themes 1 and 2 swap frames 20/19 for 27/26 or 29/28 but still place them using
        // the sizes of frames 20 and 19.
        int emblemOffsetY = 0;
        if (mode == 2) {
            emblemOffsetY = 5;
        }
        if (mode == 3) {
            emblemOffsetY = 10;
        }
        switch (theme) {
        case 0:
            sprites.drawFrame(g, 20, screenWidth / 2 - sprites.frameWidth(20) / 2,
                    screenHeight / 2 - sprites.frameHeight(20) + emblemOffsetY, 0);
            sprites.drawFrame(g, 20, screenWidth / 2 - sprites.frameWidth(20) / 2,
                    screenHeight / 2 + sprites.frameHeight(20) + emblemOffsetY, 2);
            sprites.drawFrame(g, 19, screenWidth / 2 - sprites.frameWidth(19) - sprites.frameWidth(20) / 2,
                    screenHeight / 2 - sprites.frameHeight(19) + emblemOffsetY, 0);
            sprites.drawFrame(g, 19, screenWidth / 2 + sprites.frameWidth(19) + sprites.frameWidth(20) / 2,
                    screenHeight / 2 - sprites.frameHeight(19) + emblemOffsetY, 1);
            sprites.drawFrame(g, 19, screenWidth / 2 - sprites.frameWidth(19) - sprites.frameWidth(20) / 2,
                    screenHeight / 2 + sprites.frameHeight(19) + emblemOffsetY, 2);
            sprites.drawFrame(g, 19, screenWidth / 2 + sprites.frameWidth(19) + sprites.frameWidth(20) / 2,
                    screenHeight / 2 + sprites.frameHeight(19) + emblemOffsetY, 3);
            return;
        case 1:
            sprites.drawFrame(g, 27, screenWidth / 2 - sprites.frameWidth(20) / 2,
                    screenHeight / 2 - sprites.frameHeight(20) + emblemOffsetY, 0);
            sprites.drawFrame(g, 27, screenWidth / 2 - sprites.frameWidth(20) / 2,
                    screenHeight / 2 + sprites.frameHeight(20) + emblemOffsetY, 2);
            sprites.drawFrame(g, 26, screenWidth / 2 - sprites.frameWidth(19) - sprites.frameWidth(20) / 2,
                    screenHeight / 2 - sprites.frameHeight(19) + emblemOffsetY, 0);
            sprites.drawFrame(g, 26, screenWidth / 2 + sprites.frameWidth(19) + sprites.frameWidth(20) / 2,
                    screenHeight / 2 - sprites.frameHeight(19) + emblemOffsetY, 1);
            sprites.drawFrame(g, 26, screenWidth / 2 - sprites.frameWidth(19) - sprites.frameWidth(20) / 2,
                    screenHeight / 2 + sprites.frameHeight(19) + emblemOffsetY, 2);
            sprites.drawFrame(g, 26, screenWidth / 2 + sprites.frameWidth(19) + sprites.frameWidth(20) / 2,
                    screenHeight / 2 + sprites.frameHeight(19) + emblemOffsetY, 3);
            return;
        case 2:
            sprites.drawFrame(g, 29, screenWidth / 2 - sprites.frameWidth(20) / 2,
                    screenHeight / 2 - sprites.frameHeight(20) + emblemOffsetY, 0);
            sprites.drawFrame(g, 29, screenWidth / 2 - sprites.frameWidth(20) / 2,
                    screenHeight / 2 + sprites.frameHeight(20) + emblemOffsetY, 2);
            sprites.drawFrame(g, 28, screenWidth / 2 - sprites.frameWidth(19) - sprites.frameWidth(20) / 2,
                    screenHeight / 2 - sprites.frameHeight(19) + emblemOffsetY, 0);
            sprites.drawFrame(g, 28, screenWidth / 2 + sprites.frameWidth(19) + sprites.frameWidth(20) / 2,
                    screenHeight / 2 - sprites.frameHeight(19) + emblemOffsetY, 1);
            sprites.drawFrame(g, 28, screenWidth / 2 - sprites.frameWidth(19) - sprites.frameWidth(20) / 2,
                    screenHeight / 2 + sprites.frameHeight(19) + emblemOffsetY, 2);
            sprites.drawFrame(g, 28, screenWidth / 2 + sprites.frameWidth(19) + sprites.frameWidth(20) / 2,
                    screenHeight / 2 + sprites.frameHeight(19) + emblemOffsetY, 3);
            break;
        default:
            break;
        }
    }

    /**
     * Clears the play state of currentPuzzle: the tap count, the visited and marked cells along
     * its route, both link flags of every route node, and any pending completion or error flash.
     * It also starts a fresh clock. Because it acts on currentPuzzle, callers that move to another
     * level afterwards reset the puzzle just left, not the one about to be shown.
     */
    private void resetPuzzle() {
        elapsedTime = 0;
        // A restart, or the level map, during the completion delay or the error flash drops that
        // pending step.
        levelComplete = false;
        animating = false;
        flashCounter = 0;
        // Only the count is cleared; old pathCells entries stay in place but are not read past
        // pathLength.
        pathLength[currentPuzzle] = 0;
        for (int i = 0; i < GameAssets.pathCoords[currentPuzzle].length; i++) {
            int row = GameAssets.pathCoords[currentPuzzle][i][1];
            int col = GameAssets.pathCoords[currentPuzzle][i][0];
            if (visitedCells[currentPuzzle][row][col]) {
                visitedCells[currentPuzzle][row][col] = false;
                markedCells[currentPuzzle][row][col] = false;
            }
        }
        // pathMarks lives in GameAssets, outside this object, so these link flags have to be
        // cleared here or a replay would start with links already counted.
        for (int i = 0; i < GameAssets.pathCoords[currentPuzzle].length; i++) {
            if (GameAssets.pathMarks[currentPuzzle][i][1]) {
                GameAssets.pathMarks[currentPuzzle][i][1] = false;
            }
            if (GameAssets.pathMarks[currentPuzzle][i][0]) {
                GameAssets.pathMarks[currentPuzzle][i][0] = false;
            }
        }
        clock = new ElapsedTimer();
    }

    /**
     * Handles keypad input for the current screen. gameAction gives the direction or FIRE, and the
     * soft keys are compared by raw code from PlatformDetector. The handlers only change fields
     * and screen; the next repaint from run shows the result.
     */
    public final void keyPressed(int keyCode) {
        boolean assigned = false;
        // Map QWERTY letters onto the phone keypad when the number keys have no game action
        if (getGameAction(Canvas.KEY_NUM0) == 0 && getGameAction(Canvas.KEY_NUM1) == 0
                && getGameAction(Canvas.KEY_NUM2) == 0 && getGameAction(Canvas.KEY_NUM3) == 0
                && getGameAction(Canvas.KEY_NUM4) == 0 && getGameAction(Canvas.KEY_NUM5) == 0
                && getGameAction(Canvas.KEY_NUM6) == 0 && getGameAction(Canvas.KEY_NUM7) == 0
                && getGameAction(Canvas.KEY_NUM8) == 0 && getGameAction(Canvas.KEY_NUM9) == 0) {
            // Each listed raw code becomes one keypad constant; the later tests also check
            // assigned, so a code is converted at most once.
            if (keyCode == 106) {
                keyCode = Canvas.KEY_POUND;
                assigned = true;
            }
            if (keyCode == 117) {
                keyCode = Canvas.KEY_STAR;
                assigned = true;
            }
            if (keyCode == 109) {
                keyCode = Canvas.KEY_NUM0;
                assigned = true;
            }
            if (keyCode == 114) {
                keyCode = Canvas.KEY_NUM1;
                assigned = true;
            }
            if (keyCode == 116) {
                keyCode = Canvas.KEY_NUM2;
                assigned = true;
            }
            if (keyCode == 121 && !assigned) {
                keyCode = Canvas.KEY_NUM3;
                assigned = true;
            }
            if (keyCode == 102 && !assigned) {
                keyCode = Canvas.KEY_NUM4;
                assigned = true;
            }
            if (keyCode == 103 && !assigned) {
                keyCode = Canvas.KEY_NUM5;
                assigned = true;
            }
            if (keyCode == 104 && !assigned) {
                keyCode = Canvas.KEY_NUM6;
                assigned = true;
            }
            if (keyCode == 118 && !assigned) {
                keyCode = Canvas.KEY_NUM7;
                assigned = true;
            }
            if (keyCode == 98 && !assigned) {
                keyCode = Canvas.KEY_NUM8;
                assigned = true;
            }
            if (keyCode == 110 && !assigned) {
                keyCode = Canvas.KEY_NUM9;
            }
        }
        gameAction = getGameAction(keyCode);
        switch (screen) {
        // Menu keys: DOWN and UP move menuSelection with wrap-around while scrollDelta follows in
        // steps of 3. FIRE or the left soft key acts on the selection for the current mode, and
        // the right soft key goes back one level or leaves the application from mode 0.
        case 2:
            if (gameAction == Canvas.DOWN) {
                menuSelection++;
                screen = 2;
                scrollDelta += 3;
                // The bounds 5, 1, 3, 2 and 1 are the last indices of the menuLabels lists for
                // modes 0 to 4.
                if (mode == 0 && menuSelection > 5) {
                    scrollDelta = 0;
                    menuSelection = 0;
                }
                if (mode == 1 && menuSelection > 1) {
                    scrollDelta = 0;
                    menuSelection = 0;
                }
                if (mode == 2 && menuSelection > 3) {
                    scrollDelta = 0;
                    menuSelection = 0;
                }
                if (mode == 3 && menuSelection > 2) {
                    scrollDelta = 0;
                    menuSelection = 0;
                }
                if (mode == 4 && menuSelection > 1) {
                    scrollDelta = 0;
                    menuSelection = 0;
                }
            }
            if (gameAction == Canvas.UP) {
                if (menuSelection != 0) {
                    menuSelection--;
                    screen = 2;
                    scrollDelta -= 3;
                } else {
                    // Wrapping from the top sets scrollDelta to 3 times the last index. Starting
                    // from 0, that is (0 + 3) * 5 = 15 for mode 0, 9 for mode 2, 6 for mode 3, and
                    // 3 for modes 1 and 4.
                    if (mode == 0) {
                        menuSelection = 5;
                        scrollDelta = (scrollDelta + 3) * 5;
                    } else if (mode == 1) {
                        menuSelection = 1;
                        scrollDelta += 3;
                    } else if (mode == 2) {
                        menuSelection = 3;
                        scrollDelta = (scrollDelta + 3) * 3;
                    } else if (mode == 3) {
                        menuSelection = 2;
                        scrollDelta = (scrollDelta + 3) * 2;
                    } else if (mode == 4) {
                        menuSelection = 1;
                        scrollDelta += 3;
                    }
                    screen = 2;
                }
            }
            if (gameAction == Canvas.FIRE || keyCode == PlatformDetector.getLeftSoftKeyCode(this)) {
                switch (menuSelection) {
                case 0:
                    if (mode == 0) {
                        mode = 1;
                        scrollDelta = 0;
                        menuSelection = 0;
                        screen = 2;
                        break;
                    }
                    // Timed play: sets the mode flags, then shows the level set menu.
                    if (mode == 1) {
                        timedMode = true;
                        survivalMode = false;
                        mode = 4;
                        scrollDelta = 0;
                        menuSelection = 0;
                        screen = 2;
                        break;
                    }
                    // Resume from the pause menu: timeSyncPending makes the next timer draw load
                    // the banked seconds into sessionTime.
                    if (mode == 2) {
                        timeSyncPending = true;
                        screen = 6;
                        break;
                    }
                    if (mode == 3) {
                        timeSyncPending = true;
                        clock.update();
                        screen = 6;
                        break;
                    }
                    // First level set; positionReset puts the map cursor on the highest unlocked
                    // level.
                    if (mode == 4) {
                        scrollDelta = 0;
                        menuSelection = 0;
                        positionReset = true;
                        levelSet = 0;
                        screen = 3;
                    }
                    break;
                case 1:
                    if (mode == 0) {
                        screen = 9;
                        break;
                    }
                    // Survival start: level 0 with a fresh clock and no leftover seconds, so the
                    // first countdown is exactly timeLimit.
                    if (mode == 1) {
                        survivalMode = true;
                        timedMode = false;
                        currentLevel = 0;
                        clock = new ElapsedTimer();
                        remainingTime = 0;
                        screen = 6;
                        break;
                    }
                    if (mode == 2) {
                        // Solution demo of the current puzzle from its first node; the banked time
                        // is reloaded on the first timer draw.
                        timeSyncPending = true;
                        demoStep = 1;
                        screen = 12;
                        break;
                    }
                    if (mode == 3) {
                        timeSyncPending = true;
                        demoStep = 1;
                        screen = 12;
                        break;
                    }
                    // The second set opens only once level index 25 is unlocked; otherwise the key
                    // does nothing.
                    if (mode == 4 && SaveData.isLevelUnlocked(25)) {
                        positionReset = true;
                        levelSet = 1;
                        screen = 3;
                    }
                    break;
                case 2:
                    if (mode == 0) {
                        // Opens a store page through platformRequest, with the address chosen by
                        // the detected platform name; a ConnectionNotFoundException is only
                        // printed.
                        if (phoneVendor.compareTo("nokia") == 0) {
                            try {
                                midlet.platformRequest("http://store.ovi.com/content/269034");
                            } catch (ConnectionNotFoundException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            try {
                                midlet.platformRequest("http://www.getjar.com/GlowPuzzle");
                            } catch (ConnectionNotFoundException ex) {
                                ex.printStackTrace();
                            }
                        }
                        mode = 0;
                        screen = 2;
                        break;
                    }
                    // Back to the level map from the timed pause, dropping the carried and banked
                    // time.
                    if (mode == 2) {
                        positionReset = true;
                        tileMoved = false;
                        sessionTime = 0;
                        savedTime = 0;
                        screen = 3;
                        break;
                    }
                    // Quit from the survival pause to the main menu: the time is dropped and the
                    // board is reset.
                    if (mode == 3) {
                        scrollDelta = 0;
                        menuSelection = 0;
                        tileMoved = false;
                        sessionTime = 0;
                        savedTime = 0;
                        mode = 0;
                        resetPuzzle();
                        screen = 2;
                    }
                    break;
                case 3:
                    if (mode == 0) {
                        showingHelp = true;
                        showingAbout = false;
                        screen = 10;
                        break;
                    }
                    if (mode == 2) {
                        scrollDelta = 0;
                        menuSelection = 0;
                        tileMoved = false;
                        sessionTime = 0;
                        savedTime = 0;
                        mode = 0;
                        resetPuzzle();
                        screen = 2;
                    }
                    break;
                case 4:
                    if (mode == 0) {
                        showingHelp = false;
                        showingAbout = true;
                        screen = 10;
                    }
                    break;
                case 5:
                    if (mode == 0) {
                        // Hands control to the promotion canvas.
                        promotion.openPromotion(this, midlet, "Puzzle", "English", "3", "102");
                    }
                    break;
                default:
                    break;
                }
            }
            if (keyCode == PlatformDetector.getRightSoftKeyCode(this)) {
                scrollDelta = 0;
                menuSelection = 0;
                // The tests run in the order 0, 1, 4, so going back from mode 1 to 0 happens after
                // the exit test has already been passed, and going back from mode 4 to 1 returns
                // at once. Each press therefore goes back exactly one level.
                if (mode == 0) {
                    // Without the full version flag, the store dialog is shown instead of exiting.
                    if (!isFullVersion) {
                        storeDialog.configure(0, "", this);
                        PromoCanvas.switchTo(midlet, storeDialog);
                    } else {
                        midlet.notifyDestroyed();
                    }
                }
                if (mode == 1) {
                    mode = 0;
                    screen = 2;
                }
                if (mode == 4) {
                    mode = 1;
                    screen = 2;
                    return;
                }
            }
            break;
        case 3:
            // levelOffset lets the same 0..24 cursor work for both sets when it is compared with
            // levelCount.
            if (levelSet == 0) {
                levelOffset = 0;
            }
            if (levelSet == 1) {
                levelOffset = 25;
            }
            // Navigation follows the shape of the level map path
            if (gameAction == Canvas.RIGHT) {
                // RIGHT moves forward along the spiral from indices 0-3, 15-17 and 23, where the
                // next node lies to the right, and backward from 9-12 and 21-22, where the
                // previous node does; other indices do not move. Forward moves stop at levelCount
                // - 1, the highest unlocked node, and backward moves stop at cursorIndex 0.
                if (cursorLevel >= 4 && (cursorLevel <= 14 || cursorLevel >= 18)
                        && (cursorLevel <= 22 || cursorLevel >= 24)) {
                    if ((cursorLevel > 8 && cursorLevel < 13 || cursorLevel > 20 && cursorLevel < 23)
                            && cursorIndex != 0 && cursorLevel + levelOffset <= levelCount - 1) {
                        cursorLevel--;
                        cursorIndex--;
                        screen = 3;
                    }
                } else if (cursorLevel + levelOffset < levelCount - 1) {
                    cursorLevel++;
                    cursorIndex++;
                    screen = 3;
                }
            }
            if (gameAction == Canvas.LEFT) {
                // LEFT mirrors RIGHT: it moves backward from 0-4, 16-18 and 24 and forward from
                // 8-11 and 20-21.
                if (cursorLevel >= 5 && (cursorLevel <= 15 || cursorLevel >= 19)
                        && (cursorLevel <= 23 || cursorLevel >= 25)) {
                    if ((cursorLevel > 7 && cursorLevel < 12 || cursorLevel > 19 && cursorLevel < 22)
                            && cursorLevel + levelOffset < levelCount - 1) {
                        cursorLevel++;
                        cursorIndex++;
                        screen = 3;
                    }
                } else if (cursorIndex != 0 && cursorLevel + levelOffset <= levelCount - 1) {
                    cursorLevel--;
                    cursorIndex--;
                    screen = 3;
                }
            }
            if (gameAction == Canvas.DOWN) {
                // DOWN moves forward from 4-7 and 18-19 and backward from 13-15 and 23, following
                // the vertical legs of the spiral.
                if (cursorLevel > 3 && cursorLevel < 8 || cursorLevel > 17 && cursorLevel < 20) {
                    if (cursorLevel + levelOffset < levelCount - 1) {
                        cursorLevel++;
                        cursorIndex++;
                        screen = 3;
                    }
                } else if ((cursorLevel > 12 && cursorLevel < 16 || cursorLevel > 22 && cursorLevel < 24)
                        && cursorIndex != 0 && cursorLevel + levelOffset <= levelCount - 1) {
                    cursorLevel--;
                    cursorIndex--;
                    screen = 3;
                }
            }
            if (gameAction == Canvas.UP) {
                // UP moves backward from 5-8 and 19-20 and forward from 12-14 and 22.
                if (cursorLevel > 4 && cursorLevel < 9 || cursorLevel < 21 && cursorLevel > 18) {
                    if (cursorIndex != 0 && cursorLevel + levelOffset <= levelCount - 1) {
                        cursorLevel--;
                        cursorIndex--;
                        screen = 3;
                    }
                } else if ((cursorLevel > 11 && cursorLevel < 15 || cursorLevel > 21 && cursorLevel < 23)
                        && cursorLevel + levelOffset < levelCount - 1) {
                    cursorLevel++;
                    cursorIndex++;
                    screen = 3;
                }
            }
            if (gameAction == Canvas.FIRE || keyCode == PlatformDetector.getLeftSoftKeyCode(this)) {
                // Launches the level under the cursor if it is unlocked; for the second set, 25 is
                // added to get the level index. Each launch starts a new clock.
                if (levelSet == 0 && SaveData.isLevelUnlocked(cursorLevel)) {
                    currentLevel = cursorLevel;
                    clock = new ElapsedTimer();
                    screen = 6;
                }
                if (levelSet == 1 && SaveData.isLevelUnlocked(cursorLevel + 25)) {
                    currentLevel = cursorLevel + 25;
                    clock = new ElapsedTimer();
                    screen = 6;
                }
            }
            if (keyCode == PlatformDetector.getRightSoftKeyCode(this)) {
                // Back to the level set menu.
                mode = 4;
                scrollDelta = 0;
                menuSelection = 0;
                screen = 2;
                return;
            }
            break;
        case 6:
            if (gameAction == Canvas.RIGHT) {
                // The running maximum of the node columns ([1]) bounds the cursor; for example,
                // columns 2, 5, 3 give maxX 5. With a one-node route the loop does not run, and
                // the bound from the previous press stays.
                for (int i = 0; i < GameAssets.pathCoords[currentPuzzle].length - 1; i++) {
                    if (i == 0) {
                        boundSoFar = GameAssets.pathCoords[currentPuzzle][i][1];
                    } else {
                        boundSoFar = maxX;
                    }
                    nextCoord = GameAssets.pathCoords[currentPuzzle][i + 1][1];
                    if (boundSoFar < nextCoord) {
                        maxX = nextCoord;
                    } else if (boundSoFar > nextCoord) {
                        maxX = boundSoFar;
                    } else if (boundSoFar == nextCoord) {
                        maxX = boundSoFar;
                    }
                }
                if (xPos < maxX) {
                    xPos++;
                    tileMoved = true;
                }
            }
            if (gameAction == Canvas.LEFT) {
                // The running minimum of the node columns gives minX, the leftmost column the
                // cursor may reach.
                for (int i = 0; i < GameAssets.pathCoords[currentPuzzle].length - 1; i++) {
                    if (i == 0) {
                        boundSoFar = GameAssets.pathCoords[currentPuzzle][i][1];
                    } else {
                        boundSoFar = minX;
                    }
                    nextCoord = GameAssets.pathCoords[currentPuzzle][i + 1][1];
                    if (boundSoFar < nextCoord) {
                        minX = boundSoFar;
                    } else if (boundSoFar > nextCoord) {
                        minX = nextCoord;
                    } else if (boundSoFar == nextCoord) {
                        minX = boundSoFar;
                    }
                }
                if (xPos > minX) {
                    xPos--;
                    tileMoved = true;
                }
            }
            if (gameAction == Canvas.DOWN) {
                // The same running maximum over the node rows ([0]) gives maxY for DOWN.
                for (int i = 0; i < GameAssets.pathCoords[currentPuzzle].length - 1; i++) {
                    if (i == 0) {
                        boundSoFar = GameAssets.pathCoords[currentPuzzle][i][0];
                    } else {
                        boundSoFar = maxY;
                    }
                    nextCoord = GameAssets.pathCoords[currentPuzzle][i + 1][0];
                    if (boundSoFar < nextCoord) {
                        maxY = nextCoord;
                    } else if (boundSoFar > nextCoord) {
                        maxY = boundSoFar;
                    } else if (boundSoFar == nextCoord) {
                        maxY = boundSoFar;
                    }
                }
                if (yPos < maxY) {
                    yPos++;
                    tileMoved = true;
                }
            }
            if (gameAction == Canvas.UP) {
                // The running minimum over the node rows gives minY for UP.
                for (int i = 0; i < GameAssets.pathCoords[currentPuzzle].length - 1; i++) {
                    if (i == 0) {
                        boundSoFar = GameAssets.pathCoords[currentPuzzle][i][0];
                    } else {
                        boundSoFar = minY;
                    }
                    nextCoord = GameAssets.pathCoords[currentPuzzle][i + 1][0];
                    if (boundSoFar < nextCoord) {
                        minY = boundSoFar;
                    } else if (boundSoFar > nextCoord) {
                        minY = nextCoord;
                    } else if (boundSoFar == nextCoord) {
                        minY = boundSoFar;
                    }
                }
                if (yPos > minY) {
                    yPos--;
                    tileMoved = true;
                }
            }
            if (gameAction == Canvas.FIRE) {
                // tileMoved is set even if nothing is added, which stops drawPathAndNodes from
                // moving the cursor back. Taps are ignored during the error flash and the
                // completion delay.
                tileMoved = true;
                if (!animating && !levelComplete) {
                    // cellHit turns true if any pathCoords entry is this cell, and it is reset
                    // right after the test.
                    for (int i = 0; i < GameAssets.pathCoords[currentPuzzle].length; i++) {
                        if (GameAssets.pathCoords[currentPuzzle][i][1] == xPos
                                && GameAssets.pathCoords[currentPuzzle][i][0] == yPos) {
                            cellHit = true;
                        }
                    }
                    if (cellHit) {
                        cellHit = false;
                        boolean repeated = false;
                        // Tapping the same node twice in a row adds nothing.
                        if (pathLength[currentPuzzle] > 0
                                && pathCells[currentPuzzle][pathLength[currentPuzzle] - 1][1] == xPos
                                && pathCells[currentPuzzle][pathLength[currentPuzzle] - 1][0] == yPos) {
                            repeated = true;
                        }
                        if (!repeated) {
                            // The cell is recorded before the link check, so a wrong tap is kept
                            // as the last entry and drawn as the flashing segment.
                            pathCells[currentPuzzle][pathLength[currentPuzzle]][1] = xPos;
                            pathCells[currentPuzzle][pathLength[currentPuzzle]][0] = yPos;
                            visitedCells[currentPuzzle][xPos][yPos] = true;
                            if (visitedCells[currentPuzzle][xPos][yPos]) {
                                // The marker moves from the cell that drawPuzzle last marked to
                                // this one.
                                markedCells[currentPuzzle][xPos][yPos] = true;
                                markedCells[currentPuzzle][lastTileX][lastTileY] = false;
                            }
                            // From the second tap on, the move must follow an unused link of the
                            // route. Each occurrence of this cell in pathCoords is tried. If route
                            // node i - 1 is the last tapped cell, flag [i][1] is set; if route
                            // node i + 1 is, flag [i][0] is set. A link counts as used when the
                            // flag on either of its ends is set, so no link can be drawn twice in
                            // either direction.
                            if (pathLength[currentPuzzle] > 0) {
                                boolean connected = false;
                                for (int i = 0; i < GameAssets.pathCoords[currentPuzzle].length; i++) {
                                    if (GameAssets.pathCoords[currentPuzzle][i][1] == xPos
                                            && GameAssets.pathCoords[currentPuzzle][i][0] == yPos) {
                                        int lastX = pathCells[currentPuzzle][pathLength[currentPuzzle] - 1][1];
                                        int lastY = pathCells[currentPuzzle][pathLength[currentPuzzle] - 1][0];
                                        if (i > 0 && GameAssets.pathCoords[currentPuzzle][i - 1][1] == lastX
                                                && GameAssets.pathCoords[currentPuzzle][i - 1][0] == lastY
                                                && !GameAssets.pathMarks[currentPuzzle][i][1]
                                                && !GameAssets.pathMarks[currentPuzzle][i - 1][0]) {
                                            GameAssets.pathMarks[currentPuzzle][i][1] = true;
                                            connected = true;
                                            break;
                                        }
                                        if (i < GameAssets.pathCoords[currentPuzzle].length - 1
                                                && GameAssets.pathCoords[currentPuzzle][i + 1][1] == lastX
                                                && GameAssets.pathCoords[currentPuzzle][i + 1][0] == lastY
                                                && !GameAssets.pathMarks[currentPuzzle][i][0]
                                                && !GameAssets.pathMarks[currentPuzzle][i + 1][1]) {
                                            GameAssets.pathMarks[currentPuzzle][i][0] = true;
                                            connected = true;
                                            break;
                                        }
                                    }
                                }
                                // Wrong move: flash the segment and fail the puzzle
                                if (!connected && !levelComplete) {
                                    // The clock is updated once so the frozen display shows the
                                    // moment of the error. pathLength still counts the wrong tap
                                    // so drawPuzzle draws it as the last segment.
                                    clock.update();
                                    animating = true;
                                    levelComplete = false;
                                    pathLength[currentPuzzle]++;
                                    return;
                                }
                            }
                            // Each link made sets exactly one flag, so the count equals the number
                            // of links drawn. Example: route A, B, C tapped in that order sets
                            // [1][1] on B and [2][1] on C; joined is 2 = 3 - 1, and the puzzle is
                            // complete.
                            int joined = 0;
                            for (int i = 0; i < GameAssets.pathCoords[currentPuzzle].length; i++) {
                                if (GameAssets.pathMarks[currentPuzzle][i][1]) {
                                    joined++;
                                }
                                if (GameAssets.pathMarks[currentPuzzle][i][0]) {
                                    joined++;
                                }
                            }
                            // All links of the path are drawn
                            if (joined == GameAssets.pathCoords[currentPuzzle].length - 1) {
                                // Solving level index 0 or 24 switches the map to the first or the
                                // second set, so the map opens where play continues.
                                if (currentLevel == 0) {
                                    levelSet = 0;
                                }
                                if (currentLevel == 24) {
                                    levelSet = 1;
                                }
                                if (timeSyncPending) {
                                    sessionTime = savedTime;
                                }
                                // Completion time in seconds is the clock plus the carried
                                // sessionTime. Example: clock 1:20 with 70 carried gives 20 + 10 +
                                // (1 + 1) * 60 = 150. It is saved for the solved level before
                                // currentLevel moves on.
                                elapsedTime = clock.elapsedSeconds + sessionTime % 60
                                        + (clock.elapsedMinutes + sessionTime / 60) * 60;
                                SaveData.saveHighScore(currentLevel, elapsedTime, "");
                                // currentLevel does not go past 50. In timed mode the next level
                                // is unlocked so it appears on the map.
                                if (currentLevel != 50) {
                                    currentLevel++;
                                    if (timedMode) {
                                        SaveData.unlockLevel(currentLevel, true);
                                    }
                                }
                                // Starts the completion delay counted in run; drawPuzzle keeps
                                // showing the solved puzzle by drawing level - 1.
                                levelComplete = true;
                                animating = false;
                            }
                            pathLength[currentPuzzle]++;
                        }
                    }
                }
            }
            // Restart in timed mode. resetPuzzle drops a pending completion, and currentLevel is
            // set back from currentPuzzle because a completion may already have advanced it.
            if (keyCode == PlatformDetector.getRightSoftKeyCode(this) && timedMode) {
                tileMoved = false;
                sessionTime = 0;
                resetPuzzle();
                currentLevel = currentPuzzle;
                screen = 6;
            }
            // Pause: the clock's seconds are banked into savedTime and a new clock is started,
            // then the pause menu for the running game type is shown. Example: 40 banked and a
            // clock at 0:25 give savedTime 65.
            if (keyCode == PlatformDetector.getLeftSoftKeyCode(this)) {
                scrollDelta = 0;
                menuSelection = 0;
                clock.update();
                savedTime = clock.elapsedSeconds + clock.elapsedMinutes * 60 + savedTime;
                clock = new ElapsedTimer();
                if (timedMode) {
                    mode = 2;
                }
                if (survivalMode) {
                    mode = 3;
                }
                screen = 2;
                return;
            }
            break;
        case 7:
            // Retry. Timed mode replays the same level, since currentLevel does not advance on
            // failure. Survival restarts the run from level 0 with a full timeLimit.
            if (keyCode == PlatformDetector.getRightSoftKeyCode(this)) {
                sessionTime = 0;
                savedTime = 0;
                if (timedMode) {
                    resetPuzzle();
                    screen = 6;
                }
                if (survivalMode) {
                    resetPuzzle();
                    currentLevel = 0;
                    clock = new ElapsedTimer();
                    remainingTime = 0;
                    timeUp = false;
                    screen = 6;
                }
            }
            // Timed mode goes to the level map, and survival returns to the main menu.
            if (keyCode == PlatformDetector.getLeftSoftKeyCode(this)) {
                sessionTime = 0;
                savedTime = 0;
                if (timedMode) {
                    positionReset = true;
                    screen = 3;
                }
                if (survivalMode) {
                    resetPuzzle();
                    timeUp = false;
                    mode = 0;
                    menuSelection = 0;
                    scrollDelta = 0;
                    screen = 2;
                }
            }
            break;
        case 8:
            // Timed replay of the level just solved: currentPuzzle still names it, while
            // currentLevel names the next one.
            if (keyCode == PlatformDetector.getRightSoftKeyCode(this)) {
                sessionTime = 0;
                savedTime = 0;
                if (timedMode) {
                    tileMoved = false;
                    resetPuzzle();
                    currentLevel = currentPuzzle;
                    screen = 6;
                }
            }
            // Continue. After the last level the level set menu is shown. Otherwise the board is
            // reset and screen 6 plays currentLevel, which already points to the next level; in
            // survival the leftover remainingTime lengthens the next countdown.
            if (keyCode == PlatformDetector.getLeftSoftKeyCode(this)) {
                sessionTime = 0;
                savedTime = 0;
                if (currentLevel == 50) {
                    mode = 4;
                    scrollDelta = 0;
                    menuSelection = 0;
                    screen = 2;
                    return;
                }
                if (timedMode && currentLevel != 50) {
                    sessionTime = 0;
                    resetPuzzle();
                    screen = 6;
                }
                if (survivalMode) {
                    resetPuzzle();
                    screen = 6;
                    return;
                }
            }
            break;
        case 9:
            // The picker starts from the theme in use, so a key that is not LEFT or RIGHT keeps it.
            selectedIndex = theme;
            if (keyCode == PlatformDetector.getLeftSoftKeyCode(this)) {
                mode = 0;
                screen = 2;
            }
            // RIGHT steps to the next theme, wrapping 2 to 0, and LEFT steps back, wrapping 0 to
            // 2. The current index is first read back from themeSelected.
            if (gameAction == Canvas.RIGHT) {
                if (themeSelected[0]) {
                    selectedIndex = 0;
                }
                if (themeSelected[1]) {
                    selectedIndex = 1;
                }
                if (themeSelected[2]) {
                    selectedIndex = 2;
                }
                selectedIndex++;
                if (selectedIndex > 2) {
                    selectedIndex = 0;
                }
            }
            if (gameAction == Canvas.LEFT) {
                if (themeSelected[0]) {
                    selectedIndex = 0;
                }
                if (themeSelected[1]) {
                    selectedIndex = 1;
                }
                if (themeSelected[2]) {
                    selectedIndex = 2;
                }
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 2;
                }
            }
            // Every key on this screen ends here and rewrites theme, the stored value and
            // themeSelected, even when the theme is unchanged.
            switch (selectedIndex) {
            case 0:
                theme = 0;
                SaveData.saveThemeValue(0, 0);
                themeSelected[0] = true;
                themeSelected[1] = false;
                themeSelected[2] = false;
                return;
            case 1:
                theme = 1;
                SaveData.saveThemeValue(0, 1);
                themeSelected[0] = false;
                themeSelected[1] = true;
                themeSelected[2] = false;
                return;
            case 2:
                theme = 2;
                SaveData.saveThemeValue(0, 2);
                themeSelected[0] = false;
                themeSelected[1] = false;
                themeSelected[2] = true;
                break;
            default:
                break;
            }
            return;
        case 10:
            // Leaving help or about resets the shared scroll state in GameAssets, so the text
            // starts again from the bottom next time.
            if (keyCode == PlatformDetector.getRightSoftKeyCode(this)) {
                mode = 0;
                textScroll = 0;
                score = 0;
                panOffset = 0;
                GameAssets.scrollOffset = 0;
                GameAssets.lineY = 0;
                screen = 2;
            }
            // DOWN adds one lineSpacing to panOffset while it is under 20, and UP removes one
            // while it is above 0; score moves by 50 alongside.
            if (gameAction == Canvas.DOWN && panOffset < 20) {
                score += 50;
                panOffset += lineSpacing;
            }
            if (gameAction == Canvas.UP && panOffset > 0) {
                score -= 50;
                panOffset -= lineSpacing;
                return;
            }
            break;
        case 12:
            // Leaves the demo for the puzzle, with the demo reset to its first step.
            if (keyCode == PlatformDetector.getRightSoftKeyCode(this)) {
                demoStep = 1;
                screen = 6;
                return;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Records the press position and either marks a control as held or, on the puzzle screen,
     * processes a node tap directly. Most other actions wait for pointerReleased, and buttonHeld
     * gives the pressed look until then.
     */
    protected final void pointerPressed(int x, int y) {
        super.pointerPressed(x, y);
        pointerX = x;
        pointerY = y;
        switch (screen) {
        case 2:
            // Same layout as the menu paint: item i covers the 176-pixel band centred on the
            // screen and the 20 pixels below its row top. A hit on an enabled item switches to
            // screen 11, and the action happens on release.
            itemOffset = 0;
            for (int i = 0; i < menuLabels[mode].length; i++) {
                itemEnabled = true;
                if (x > getWidth() / 2 - 88 && x < getWidth() / 2 + 88
                        && y > (getHeight() - layoutOffset) / 2 + layoutOffset - rowSpan * 10 + itemOffset * 10
                        && y < (getHeight() - layoutOffset) / 2 + layoutOffset - rowSpan * 10 + itemOffset * 10 + 20) {
                    // The second level set cannot be pressed while level index 25 is locked;
                    // selectedItem is still recorded, but screen 11 is not entered.
                    if (mode == 4 && i > 0) {
                        itemEnabled = false;
                        if (SaveData.isLevelUnlocked(25)) {
                            itemEnabled = true;
                        }
                    }
                    selectedOffset = itemOffset;
                    selectedItem = i;
                    if (itemEnabled) {
                        screen = 11;
                    }
                }
                itemOffset += 3;
            }
            // Arms the mode 0 exit key for the matching release.
            pressedMenu = true;
            if (mode == 1 && x > getWidth() - 48 && x < getWidth() && y > getHeight() - 17 && y < getHeight()) {
                buttonHeld = true;
            }
            if (mode == 4 && x > getWidth() - 48 && x < getWidth() && y > getHeight() - 17 && y < getHeight()) {
                buttonHeld = true;
            }
            if (pressedMenu && mode == 0 && x > getWidth() - 48 && x < getWidth()
                    && y > getHeight() - 17 && y < getHeight()) {
                buttonHeld = true;
                return;
            }
            break;
        case 3:
            // Map taps register only in timed mode. A node's box is cellWidth by cellHeight at the
            // same offset from tileX and tileY that drawLevelMap uses for the node sprite, and
            // only unlocked levels count. selectedLevel stores the node index, 0..24 in both sets.
            if (timedMode) {
                if (levelSet == 0) {
                    for (int i = 1; i < 26; i++) {
                        if (x > tileX[i] + colStep / 3 && x < tileX[i] + colStep / 3 + GameAssets.cellWidth
                                && y > tileY[i] + colStep / 6 && y < tileY[i] + colStep / 6 + GameAssets.cellHeight
                                && SaveData.isLevelUnlocked(i - 1)) {
                            buttonHeld = true;
                            selectedLevel = i - 1;
                        }
                    }
                }
                if (levelSet == 1) {
                    for (int i = 26; i < 51; i++) {
                        if (x > tileX[i] + colStep / 3 && x < tileX[i] + colStep / 3 + GameAssets.cellWidth
                                && y > tileY[i] + colStep / 6 && y < tileY[i] + colStep / 6 + GameAssets.cellHeight
                                && SaveData.isLevelUnlocked(i - 1)) {
                            buttonHeld = true;
                            selectedLevel = i - 1 - 25;
                        }
                    }
                }
                if (x > getWidth() - 48 && x < getWidth() && y > getHeight() - 17 && y < getHeight()) {
                    buttonHeld = true;
                    return;
                }
            }
            break;
        case 6:
            // Each node is a 26 by 26 box centred on (boardLeft + col * 42, boardTop + row * 45),
            // for col 0..7 and row 0..5. A hit runs the same link test as the FIRE key in
            // keyPressed.
            for (int col = 0; col < 8; col++) {
                for (int row = 0; row < 6; row++) {
                    if (boardLeft + col * 42 - 13 < x && boardLeft + col * 42 - 13 + 26 > x
                            && boardTop + row * 45 - 13 < y && boardTop + row * 45 - 13 + 26 > y
                            && !animating && !levelComplete) {
                        for (int k = 0; k < GameAssets.pathCoords[currentPuzzle].length; k++) {
                            if (GameAssets.pathCoords[currentPuzzle][k][1] == col
                                    && GameAssets.pathCoords[currentPuzzle][k][0] == row) {
                                cellHit = true;
                            }
                        }
                        if (cellHit) {
                            cellHit = false;
                            boolean repeated = false;
                            if (pathLength[currentPuzzle] > 0
                                    && pathCells[currentPuzzle][pathLength[currentPuzzle] - 1][1] == col
                                    && pathCells[currentPuzzle][pathLength[currentPuzzle] - 1][0] == row) {
                                repeated = true;
                            }
                            if (!repeated) {
                                pathCells[currentPuzzle][pathLength[currentPuzzle]][1] = col;
                                pathCells[currentPuzzle][pathLength[currentPuzzle]][0] = row;
                                visitedCells[currentPuzzle][col][row] = true;
                                if (visitedCells[currentPuzzle][col][row]) {
                                    markedCells[currentPuzzle][col][row] = true;
                                    markedCells[currentPuzzle][lastTileX][lastTileY] = false;
                                }
                                if (pathLength[currentPuzzle] > 0) {
                                    boolean connected = false;
                                    for (int m = 0; m < GameAssets.pathCoords[currentPuzzle].length; m++) {
                                        if (GameAssets.pathCoords[currentPuzzle][m][1] == col
                                                && GameAssets.pathCoords[currentPuzzle][m][0] == row) {
                                            int lastX = pathCells[currentPuzzle][pathLength[currentPuzzle] - 1][1];
                                            int lastY = pathCells[currentPuzzle][pathLength[currentPuzzle] - 1][0];
                                            if (m > 0 && GameAssets.pathCoords[currentPuzzle][m - 1][1] == lastX
                                                    && GameAssets.pathCoords[currentPuzzle][m - 1][0] == lastY
                                                    && !GameAssets.pathMarks[currentPuzzle][m][1]
                                                    && !GameAssets.pathMarks[currentPuzzle][m - 1][0]) {
                                                GameAssets.pathMarks[currentPuzzle][m][1] = true;
                                                connected = true;
                                                break;
                                            }
                                            if (m < GameAssets.pathCoords[currentPuzzle].length - 1
                                                    && GameAssets.pathCoords[currentPuzzle][m + 1][1] == lastX
                                                    && GameAssets.pathCoords[currentPuzzle][m + 1][0] == lastY
                                                    && !GameAssets.pathMarks[currentPuzzle][m][0]
                                                    && !GameAssets.pathMarks[currentPuzzle][m + 1][1]) {
                                                GameAssets.pathMarks[currentPuzzle][m][0] = true;
                                                connected = true;
                                                break;
                                            }
                                        }
                                    }
                                    // Wrong move: flash the segment and fail the puzzle
                                    if (!connected && !levelComplete) {
                                        clock.update();
                                        animating = true;
                                        levelComplete = false;
                                        pathLength[currentPuzzle]++;
                                        // This break leaves the row loop after the wrong tap is
                                        // recorded, which skips the completion count. With
                                        // animating now set, no other cell can pass the hit test.
                                        break;
                                    }
                                }
                                int joined = 0;
                                for (int m = 0; m < GameAssets.pathCoords[currentPuzzle].length; m++) {
                                    if (GameAssets.pathMarks[currentPuzzle][m][1]) {
                                        joined++;
                                    }
                                    if (GameAssets.pathMarks[currentPuzzle][m][0]) {
                                        joined++;
                                    }
                                }
                                // All links of the path are drawn
                                if (joined == GameAssets.pathCoords[currentPuzzle].length - 1) {
                                    if (currentLevel == 0) {
                                        levelSet = 0;
                                    }
                                    if (currentLevel == 24) {
                                        levelSet = 1;
                                    }
                                    if (timeSyncPending) {
                                        sessionTime = savedTime;
                                    }
                                    elapsedTime = clock.elapsedSeconds + sessionTime % 60
                                            + (clock.elapsedMinutes + sessionTime / 60) * 60;
                                    SaveData.saveHighScore(currentLevel, elapsedTime, "");
                                    if (currentLevel != 50) {
                                        currentLevel++;
                                    }
                                    // In timed mode the next level is unlocked unless the
                                    // increment has reached 50.
                                    if (currentLevel < 50 && timedMode) {
                                        SaveData.unlockLevel(currentLevel, true);
                                    }
                                    levelComplete = true;
                                    animating = false;
                                }
                                pathLength[currentPuzzle]++;
                            }
                        }
                    }
                }
            }
            // Press feedback for the left pause key and the right restart key.
            if (x > 0 && x < 48 && y > getHeight() - 17 && y < getHeight()) {
                buttonHeld = true;
            }
            if (x > getWidth() - 48 && x < getWidth() && y > getHeight() - 17 && y < getHeight()) {
                buttonHeld = true;
                return;
            }
            break;
        case 7:
            if (timedMode) {
                if (x > getWidth() - 48 && x < getWidth() && y > getHeight() - 17 && y < getHeight()) {
                    buttonHeld = true;
                }
                if (x < 48 && x > 0 && y > getHeight() - 17 && y < getHeight()) {
                    buttonHeld = true;
                }
            }
            if (survivalMode && x > getWidth() - 48 && x < getWidth() && y > getHeight() - 17 && y < getHeight()) {
                buttonHeld = true;
            }
            if (x > 0 && x < 48 && y > getHeight() - 17 && y < getHeight()) {
                buttonHeld = true;
                return;
            }
            break;
        case 8:
            if (timedMode) {
                if (x > getWidth() - 48 && x < getWidth() && y > getHeight() - 17 && y < getHeight()) {
                    buttonHeld = true;
                }
                if (currentLevel > 100 && x > 0 && x < 48 && y > getHeight() - 17 && y < getHeight()) {
                    buttonHeld = true;
                }
            }
            if (survivalMode && x > 0 && x < 48 && y > getHeight() - 17 && y < getHeight()) {
                buttonHeld = true;
                return;
            }
            break;
        case 9:
            if (x > 0 && x < 48 && y > getHeight() - 17 && y < getHeight()) {
                buttonHeld = true;
                return;
            }
            break;
        case 10:
            // Taps in a 20-pixel strip at the right edge step panOffset: a tap just above the
            // bottom soft key acts like DOWN, and one near the top corner frame's height acts like
            // UP.
            if (x > screenWidth - 20 && x < screenWidth && y > screenHeight - 17 - 40 && y < screenHeight - 17
                    && panOffset < 20) {
                score += 50;
                panOffset += lineSpacing;
            }
            if (x > screenWidth - 20 && x < screenWidth && y > sprites.frameHeight(0) - 10
                    && y < sprites.frameHeight(0) + 10 && panOffset > 0) {
                score -= 50;
                panOffset -= lineSpacing;
            }
            if (x > getWidth() - 48 && x < getWidth() && y > getHeight() - 17 && y < getHeight()) {
                buttonHeld = true;
                return;
            }
            break;
        case 12:
            if (x > getWidth() - 48 && x < getWidth() && y > getHeight() - 17 && y < getHeight()) {
                buttonHeld = true;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Acts on the release position. Soft keys fire when the release is inside their box whether or
     * not the press was; map nodes also need a held press; screen 11 runs whichever item the
     * release lands on.
     */
    protected final void pointerReleased(int x, int y) {
        super.pointerReleased(x, y);
        pointerX = x;
        pointerY = y;
        switch (screen) {
        case 2:
            if (mode == 1 && x > getWidth() - 48 && x < getWidth() && y > getHeight() - 17 && y < getHeight()) {
                buttonHeld = false;
                mode = 0;
                screen = 2;
                // Cleared so the mode 0 exit test below does not fire on this same release, now
                // that mode is 0.
                pressedMenu = false;
            }
            if (mode == 4 && x > getWidth() - 48 && x < getWidth() && y > getHeight() - 17 && y < getHeight()) {
                buttonHeld = false;
                screen = 2;
                mode = 1;
            }
            if (pressedMenu && mode == 0 && x > getWidth() - 48 && x < getWidth()
                    && y > getHeight() - 17 && y < getHeight()) {
                buttonHeld = false;
                if (!isFullVersion) {
                    storeDialog.configure(0, "", this);
                    PromoCanvas.switchTo(midlet, storeDialog);
                    break;
                }
                midlet.notifyDestroyed();
                return;
            }
            break;
        case 3:
            // The right key returns to the level set menu. A held node launches its level when the
            // release is also inside an unlocked node; for the second set, i - 1 is already the
            // full level index 25..49.
            if (x > getWidth() - 48 && x < getWidth() && y > getHeight() - 17 && y < getHeight()) {
                buttonHeld = false;
                mode = 4;
                screen = 2;
            }
            if (buttonHeld && timedMode) {
                buttonHeld = false;
                if (levelSet == 0) {
                    for (int i = 1; i < 26; i++) {
                        if (x > tileX[i] + colStep / 3 && x < tileX[i] + colStep / 3 + GameAssets.cellWidth
                                && y > tileY[i] + colStep / 6 && y < tileY[i] + colStep / 6 + GameAssets.cellHeight
                                && SaveData.isLevelUnlocked(i - 1)) {
                            currentLevel = i - 1;
                            clock = new ElapsedTimer();
                            screen = 6;
                        }
                    }
                }
                if (levelSet == 1) {
                    for (int i = 26; i < 51; i++) {
                        if (x > tileX[i] + colStep / 3 && x < tileX[i] + colStep / 3 + GameAssets.cellWidth
                                && y > tileY[i] + colStep / 6 && y < tileY[i] + colStep / 6 + GameAssets.cellHeight
                                && SaveData.isLevelUnlocked(i - 1)) {
                            currentLevel = i - 1;
                            clock = new ElapsedTimer();
                            screen = 6;
                        }
                    }
                    return;
                }
            }
            break;
        case 6:
            // Same pause and restart as the soft keys in keyPressed, triggered by a release inside
            // the 48 by 17 corner boxes.
            if (x > 0 && x < 48 && y > getHeight() - 17 && y < getHeight()) {
                buttonHeld = false;
                clock.update();
                savedTime = clock.elapsedSeconds + clock.elapsedMinutes * 60 + savedTime;
                clock = new ElapsedTimer();
                if (timedMode) {
                    mode = 2;
                }
                if (survivalMode) {
                    mode = 3;
                }
                screen = 2;
            }
            if (x > getWidth() - 48 && x < getWidth() && y > getHeight() - 17 && y < getHeight()) {
                buttonHeld = false;
                if (timedMode) {
                    sessionTime = 0;
                    resetPuzzle();
                    currentLevel = currentPuzzle;
                    screen = 6;
                    return;
                }
            }
            break;
        case 7:
            // Any release on this screen clears the carried and banked time before the buttons are
            // checked.
            sessionTime = 0;
            savedTime = 0;
            if (timedMode) {
                if (x > getWidth() - 48 && x < getWidth() && y > getHeight() - 17 && y < getHeight()) {
                    buttonHeld = false;
                    resetPuzzle();
                    screen = 6;
                }
                if (x < 48 && x > 0 && y > getHeight() - 17 && y < getHeight()) {
                    buttonHeld = false;
                    positionReset = true;
                    screen = 3;
                }
            }
            if (survivalMode) {
                if (x > getWidth() - 48 && x < getWidth() && y > getHeight() - 17 && y < getHeight()) {
                    buttonHeld = false;
                    resetPuzzle();
                    currentLevel = 0;
                    clock = new ElapsedTimer();
                    remainingTime = 0;
                    timeUp = false;
                    screen = 6;
                }
                if (x > 0 && x < 48 && y > getHeight() - 17 && y < getHeight()) {
                    buttonHeld = false;
                    resetPuzzle();
                    timeUp = false;
                    mode = 0;
                    screen = 2;
                    return;
                }
            }
            break;
        case 8:
            // Same replay and continue choices as keyPressed case 8; here too the carried time is
            // cleared on any release.
            sessionTime = 0;
            savedTime = 0;
            if (timedMode) {
                if (x > getWidth() - 48 && x < getWidth() && y > getHeight() - 17 && y < getHeight()) {
                    buttonHeld = false;
                    sessionTime = 0;
                    resetPuzzle();
                    currentLevel = currentPuzzle;
                    screen = 6;
                }
                if (x > 0 && x < 48 && y > getHeight() - 17 && y < getHeight()) {
                    buttonHeld = false;
                    if (currentLevel != 50) {
                        sessionTime = 0;
                        resetPuzzle();
                        screen = 6;
                    }
                    if (currentLevel == 50) {
                        mode = 4;
                        scrollDelta = 0;
                        menuSelection = 0;
                        screen = 2;
                    }
                }
            }
            if (survivalMode && x > 0 && x < 48 && y > getHeight() - 17 && y < getHeight()) {
                buttonHeld = false;
                resetPuzzle();
                screen = 6;
                return;
            }
            break;
        case 9: {
            // Same tab geometry as drawThemeTabs. A release inside a tab's 60 by 68 box selects
            // and stores that theme; the loop runs SaveData.themeCount times, while the switch
            // handles tabs 1 to 3.
            int width = 2 * sprites.frameWidth(19) + sprites.frameWidth(20);
            int tabX = (width - 180) / 4 + (getWidth() / 2 - width / 2);
            int firstTabX = tabX;
            for (int i = 0; i < SaveData.themeCount; i++) {
                if (x > tabX && x < tabX + 60 && y > getHeight() / 2 - 34 && y < getHeight() / 2 + 34) {
                    theme = i;
                    switch (i + 1) {
                    case 1:
                        theme = 0;
                        SaveData.saveThemeValue(0, 0);
                        themeSelected[0] = true;
                        themeSelected[1] = false;
                        themeSelected[2] = false;
                        break;
                    case 2:
                        theme = 1;
                        SaveData.saveThemeValue(0, 1);
                        themeSelected[0] = false;
                        themeSelected[1] = true;
                        themeSelected[2] = false;
                        break;
                    case 3:
                        theme = 2;
                        SaveData.saveThemeValue(0, 2);
                        themeSelected[0] = false;
                        themeSelected[1] = false;
                        themeSelected[2] = true;
                        break;
                    default:
                        break;
                    }
                }
                tabX = tabX - (getWidth() / 2 - width / 2) + (firstTabX + 60);
            }
            if (x > 0 && x < 48 && y > getHeight() - 17 && y < getHeight()) {
                buttonHeld = false;
                mode = 0;
                screen = 2;
                return;
            }
            break;
        }
        case 10:
            if (x > getWidth() - 48 && x < getWidth() && y > getHeight() - 17 && y < getHeight()) {
                buttonHeld = false;
                mode = 0;
                GameAssets.scrollOffset = 0;
                GameAssets.lineY = 0;
                screen = 2;
                return;
            }
            break;
        case 11: {
            // Runs the action of the item the release lands on, using the same bands as the press
            // test. A release outside every item returns to screen 2 without acting.
            int found = 0;
            int last = menuLabels[mode].length - 1;
            itemOffset = 0;
            for (int i = 0; i < menuLabels[mode].length; i++) {
                if (x > getWidth() / 2 - 88 && x < getWidth() / 2 + 88
                        && y > (getHeight() - layoutOffset) / 2 + layoutOffset - rowSpan * 10 + itemOffset * 10
                        && y < (getHeight() - layoutOffset) / 2 + layoutOffset - rowSpan * 10 + itemOffset * 10 + 20) {
                    found++;
                    if (mode == 0) {
                        switch (i) {
                        case 0:
                            mode = 1;
                            screen = 2;
                            break;
                        case 1:
                            screen = 9;
                            break;
                        case 2:
                            if (phoneVendor.compareTo("nokia") == 0) {
                                try {
                                    midlet.platformRequest("http://store.ovi.com/content/269034");
                                } catch (ConnectionNotFoundException ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                try {
                                    midlet.platformRequest("http://www.getjar.com/GlowPuzzle");
                                } catch (ConnectionNotFoundException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            mode = 0;
                            screen = 2;
                            break;
                        case 3:
                            showingHelp = true;
                            showingAbout = false;
                            screen = 10;
                            break;
                        case 4:
                            showingHelp = false;
                            showingAbout = true;
                            screen = 10;
                            break;
                        case 5:
                            mode = 0;
                            screen = 2;
                            pressedMenu = false;
                            promotion.openPromotion(this, midlet, "Puzzle", "English", "3", "102");
                            break;
                        default:
                            break;
                        }
                    } else if (mode == 1) {
                        // Timed play leads to the level set menu; survival starts at level 0 with
                        // a fresh clock and no leftover time.
                        switch (i) {
                        case 0:
                            mode = 0;
                            timedMode = true;
                            survivalMode = false;
                            mode = 4;
                            screen = 2;
                            break;
                        case 1:
                            survivalMode = true;
                            timedMode = false;
                            currentLevel = 0;
                            clock = new ElapsedTimer();
                            remainingTime = 0;
                            screen = 6;
                            break;
                        default:
                            break;
                        }
                    } else if (mode == 2) {
                        // Timed pause menu: resume, solution demo, level map, or quit to the main
                        // menu.
                        switch (i) {
                        case 0:
                            timeSyncPending = true;
                            screen = 6;
                            break;
                        case 1:
                            timeSyncPending = true;
                            demoStep = 1;
                            screen = 12;
                            break;
                        case 2:
                            positionReset = true;
                            sessionTime = 0;
                            savedTime = 0;
                            screen = 3;
                            break;
                        case 3:
                            sessionTime = 0;
                            savedTime = 0;
                            mode = 0;
                            resetPuzzle();
                            screen = 2;
                            break;
                        default:
                            break;
                        }
                    } else if (mode == 3) {
                        // Survival pause menu: resume, solution demo, or quit to the main menu.
                        switch (i) {
                        case 0:
                            timeSyncPending = true;
                            clock.update();
                            screen = 6;
                            break;
                        case 1:
                            timeSyncPending = true;
                            demoStep = 1;
                            screen = 12;
                            break;
                        case 2:
                            sessionTime = 0;
                            savedTime = 0;
                            mode = 0;
                            resetPuzzle();
                            screen = 2;
                            break;
                        default:
                            break;
                        }
                    } else if (mode == 4) {
                        // Level set choice; the second set opens only once level index 25 is
                        // unlocked.
                        positionReset = true;
                        switch (i) {
                        case 0:
                            levelSet = 0;
                            screen = 3;
                            break;
                        case 1:
                            if (SaveData.isLevelUnlocked(25)) {
                                levelSet = 1;
                                screen = 3;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
                // Released outside every item
                if (i == last && found == 0) {
                    screen = 2;
                }
                itemOffset += 3;
            }
            return;
        }
        case 12:
            if (x > getWidth() - 48 && x < getWidth() && y > getHeight() - 17 && y < getHeight()) {
                buttonHeld = false;
                demoStep = 1;
                screen = 6;
            }
            break;
        default:
            break;
        }
    }

    // Draws the level map
    private void drawLevelMap(Graphics g) {
        // Draws the set chosen by levelSet, only in timed mode: links between consecutive nodes,
        // each node locked or unlocked with its number, and the cursor. Along the way it fills
        // nodeUnlocked, tileX, tileY and levelCount for the input handlers. resetPuzzle on every
        // map paint also drops a pending completion or flash and replaces the clock.
        resetPuzzle();
        if (levelSet == 0) {
            String mapTitle = StringTable.getInstance().getString(39);
            largeFont.drawAligned(g, mapTitle, screenWidth / 2 - largeFont.measureWidth(mapTitle) / 2, 10, 0);
            if (timedMode) {
                // mapLevel runs over the 1-based level numbers 1..25. Node mapLevel - 1 is drawn,
                // and for mapLevel below 25 the link to node mapLevel is drawn first.
                mapLevel = 1;
                while (mapLevel < 26) {
                    if (mapLevel != 25) {
                        int dx;
                        // dx and dy are absolute distances between the two nodes; consecutive
                        // spiral nodes differ along one axis only, so one of the two is 0.
                        if (nodeX[mapLevel] >= nodeX[mapLevel - 1]) {
                            dx = nodeX[mapLevel] + colStep / 3 - (nodeX[mapLevel - 1] + colStep / 3);
                        } else {
                            dx = nodeX[mapLevel - 1] + colStep / 3 - (nodeX[mapLevel] + colStep / 3);
                        }
                        int dy;
                        if (nodeY[mapLevel] >= nodeY[mapLevel - 1]) {
                            dy = nodeY[mapLevel] + colStep / 6 - (nodeY[mapLevel - 1] + colStep / 6);
                        } else {
                            dy = nodeY[mapLevel - 1] + colStep / 6 - (nodeY[mapLevel] + colStep / 6);
                        }
                        // Links are drawn bright when the next level is unlocked; nodeUnlocked is
                        // filled later in the loop, so this reads the previous frame's values.
                        if (nodeUnlocked[mapLevel + 1]) {
                            switch (theme) {
                            case 0:
                                g.setColor(26, 126, 152);
                                break;
                            case 1:
                                g.setColor(145, 42, 42);
                                break;
                            case 2:
                                g.setColor(117, 145, 42);
                                break;
                            default:
                                break;
                            }
                        } else {
                            switch (theme) {
                            case 0:
                                g.setColor(24, 55, 64);
                                break;
                            case 1:
                                g.setColor(59, 19, 19);
                                break;
                            case 2:
                                g.setColor(27, 59, 19);
                                break;
                            default:
                                break;
                            }
                        }
                        // A 6-pixel bar starts at whichever node is further left, 13 pixels into
                        // its sprite where the number is centred, and runs dx pixels. For a
                        // vertical link dx is 0, so this call has no width; the vertical bar below
                        // works the same way with dy.
                        if (dy == 0 && nodeX[mapLevel] >= nodeX[mapLevel - 1]) {
                            g.fillRect(nodeX[mapLevel - 1] + colStep / 3 + 13,
                                    nodeY[mapLevel - 1] + colStep / 6 - 3 + 13, dx, 6);
                        } else {
                            g.fillRect(nodeX[mapLevel] + colStep / 3 + 13,
                                    nodeY[mapLevel - 1] + colStep / 6 - 3 + 13, dx, 6);
                        }
                        if (dx == 0 && nodeY[mapLevel] >= nodeY[mapLevel - 1]) {
                            g.fillRect(nodeX[mapLevel - 1] + colStep / 3 - 3 + 13,
                                    nodeY[mapLevel - 1] + colStep / 6 + 13, 6, dy);
                        } else {
                            g.fillRect(nodeX[mapLevel - 1] + colStep / 3 - 3 + 13,
                                    nodeY[mapLevel] + colStep / 6 + 13, 6, dy);
                        }
                    }
                    // Whether level mapLevel - 1 is unlocked decides node mapLevel's frame.
                    // levelCount ends as the highest unlocked number; for example, levels 0-3
                    // unlocked give 4.
                    nodeUnlocked[mapLevel] = SaveData.isLevelUnlocked(mapLevel - 1);
                    for (int j = 0; j < 3; j++) {
                        if (themeSelected[j]) {
                            if (nodeUnlocked[mapLevel]) {
                                levelCount = mapLevel;
                                sprites.drawFrameAlt(g, selectedNodeIcons[j], nodeX[mapLevel - 1] + colStep / 3,
                                        nodeY[mapLevel - 1] + colStep / 6, 0);
                            } else {
                                sprites.drawFrameAlt(g, nodeIcons[j], nodeX[mapLevel - 1] + colStep / 3,
                                        nodeY[mapLevel - 1] + colStep / 6, 0);
                            }
                        }
                        largeFont.drawAligned(g, "" + mapLevel,
                                nodeX[mapLevel - 1] + colStep / 3 + 13 - largeFont.measureWidth("" + mapLevel) / 2,
                                nodeY[mapLevel - 1] + colStep / 6 + 5 + 3, 0);
                    }
                    // tileX and tileY keep each node's position by level number for the pointer
                    // hit tests.
                    tileX[mapLevel] = nodeX[mapLevel - 1];
                    tileY[mapLevel] = nodeY[mapLevel - 1];
                    mapLevel++;
                }
                // The cursor jumps to the highest unlocked node once per request.
                if (positionReset) {
                    cursorIndex = levelCount - 1;
                    cursorLevel = levelCount - 1;
                    positionReset = false;
                }
                // While a pointer holds a node, frame 23 highlights that node instead of the
                // keypad cursor.
                if (buttonHeld) {
                    sprites.drawFrameAlt(g, 23, nodeX[selectedLevel] + colStep / 3,
                            nodeY[selectedLevel] + colStep / 6, 0);
                    largeFont.drawAligned(g, "" + (selectedLevel + 1),
                            nodeX[selectedLevel] + colStep / 3 + 13
                                    - largeFont.measureWidth("" + (selectedLevel + 1)) / 2,
                            nodeY[selectedLevel] + colStep / 6 + 5 + 3, 0);
                } else {
                    sprites.drawFrameAlt(g, 23, nodeX[cursorIndex] + colStep / 3,
                            nodeY[cursorIndex] + colStep / 6, 0);
                    largeFont.drawAligned(g, "" + (cursorLevel + 1),
                            nodeX[cursorIndex] + colStep / 3 + 13 - largeFont.measureWidth("" + (cursorLevel + 1)) / 2,
                            nodeY[cursorIndex] + colStep / 6 + 5 + 3, 0);
                }
            }
        }
        if (levelSet == 1) {
            // The second set reuses the same 25 positions with level numbers 26..50: level L is
            // drawn at node L - 26, and its link goes to node L - 25.
            String mapTitle = StringTable.getInstance().getString(40);
            largeFont.drawAligned(g, mapTitle, screenWidth / 2 - largeFont.measureWidth(mapTitle) / 2, 10, 0);
            if (timedMode) {
                for (int level = 26; level < 51; level++) {
                    if (level != 50) {
                        int dx;
                        if (nodeX[level - 25] >= nodeX[level - 25 - 1]) {
                            dx = nodeX[level - 25] + colStep / 3 - (nodeX[level - 25 - 1] + colStep / 3);
                        } else {
                            dx = nodeX[level - 25 - 1] + colStep / 3 - (nodeX[level - 25] + colStep / 3);
                        }
                        int dy;
                        if (nodeY[level - 25] >= nodeY[level - 25 - 1]) {
                            dy = nodeY[level - 25] + colStep / 6 - (nodeY[level - 25 - 1] + colStep / 6);
                        } else {
                            dy = nodeY[level - 25 - 1] + colStep / 6 - (nodeY[level - 25] + colStep / 6);
                        }
                        // nodeUnlocked[level + 1] reaches index 50 when level is 49.
                        if (nodeUnlocked[level + 1]) {
                            switch (theme) {
                            case 0:
                                g.setColor(26, 126, 152);
                                break;
                            case 1:
                                g.setColor(145, 42, 42);
                                break;
                            case 2:
                                g.setColor(117, 145, 42);
                                break;
                            default:
                                break;
                            }
                        } else {
                            switch (theme) {
                            case 0:
                                g.setColor(24, 55, 64);
                                break;
                            case 1:
                                g.setColor(59, 19, 19);
                                break;
                            case 2:
                                g.setColor(27, 59, 19);
                                break;
                            default:
                                break;
                            }
                        }
                        if (dy == 0 && nodeX[level - 25] >= nodeX[level - 25 - 1]) {
                            g.fillRect(nodeX[level - 25 - 1] + colStep / 3 + 13,
                                    nodeY[level - 25 - 1] + colStep / 6 - 3 + 13, dx, 6);
                        } else {
                            g.fillRect(nodeX[level - 25] + colStep / 3 + 13,
                                    nodeY[level - 25 - 1] + colStep / 6 - 3 + 13, dx, 6);
                        }
                        if (dx == 0 && nodeY[level - 25] >= nodeY[level - 25 - 1]) {
                            g.fillRect(nodeX[level - 25 - 1] + colStep / 3 - 3 + 13,
                                    nodeY[level - 25 - 1] + colStep / 6 + 13, 6, dy);
                        } else {
                            g.fillRect(nodeX[level - 25 - 1] + colStep / 3 - 3 + 13,
                                    nodeY[level - 25] + colStep / 6 + 13, 6, dy);
                        }
                    }
                    nodeUnlocked[level] = SaveData.isLevelUnlocked(level - 1);
                    for (int j = 0; j < 3; j++) {
                        if (themeSelected[j]) {
                            if (nodeUnlocked[level]) {
                                levelCount = level;
                                sprites.drawFrameAlt(g, selectedNodeIcons[j], nodeX[level - 26] + colStep / 3,
                                        nodeY[level - 26] + colStep / 6, 0);
                            } else {
                                sprites.drawFrameAlt(g, nodeIcons[j], nodeX[level - 26] + colStep / 3,
                                        nodeY[level - 26] + colStep / 6, 0);
                            }
                        }
                        largeFont.drawAligned(g, "" + level,
                                nodeX[level - 26] + colStep / 3 + 13 - largeFont.measureWidth("" + level) / 2,
                                nodeY[level - 26] + colStep / 6 + 5 + 3, 0);
                    }
                    tileX[level] = nodeX[level - 26];
                    tileY[level] = nodeY[level - 26];
                }
                // The cursor is drawn only once level index 25 is unlocked, and its number adds 26
                // to the 0-based cursor index.
                if (SaveData.isLevelUnlocked(25)) {
                    if (positionReset) {
                        cursorIndex = levelCount - 25 - 1;
                        cursorLevel = levelCount - 25 - 1;
                        positionReset = false;
                    }
                    if (buttonHeld) {
                        sprites.drawFrameAlt(g, 23, nodeX[selectedLevel] + colStep / 3,
                                nodeY[selectedLevel] + colStep / 6, 0);
                        largeFont.drawAligned(g, "" + (selectedLevel + 26),
                                nodeX[selectedLevel] + colStep / 3 + 13
                                        - largeFont.measureWidth("" + (selectedLevel + 26)) / 2,
                                nodeY[selectedLevel] + colStep / 6 + 5 + 3, 0);
                        return;
                    }
                    sprites.drawFrameAlt(g, 23, nodeX[cursorIndex] + colStep / 3,
                            nodeY[cursorIndex] + colStep / 6, 0);
                    largeFont.drawAligned(g, "" + (cursorLevel + 26),
                            nodeX[cursorIndex] + colStep / 3 + 13 - largeFont.measureWidth("" + (cursorLevel + 26)) / 2,
                            nodeY[cursorIndex] + colStep / 6 + 5 + 3, 0);
                }
            }
        }
    }

    // Draws the outline of the puzzle path
    private void drawPathAndNodes(Graphics g, int level) {
        // Draws the corners and the whole route in the dim theme colour, advances and shows the
        // clock, and in survival mode ends the puzzle when time runs out. It also sets
        // currentPuzzle from level and, until the cursor is moved, places the cursor on the
        // leftmost route node.
        drawCorners(g, theme);
        if (!clockStopped) {
            clock.update();
        }
        if (timedMode) {
            drawTimers(g);
        }
        // Survival: elapsedTime is the live clock alone, and the run fails once it reaches
        // totalTime - sessionTime. Example: timeLimit 50 with 20 seconds left over gives totalTime
        // 70; with 10 carried seconds the screen switches at a clock of 60.
        if (survivalMode) {
            elapsedTime = clock.elapsedSeconds + clock.elapsedMinutes * 60;
            totalTime = timeLimit + remainingTime;
            drawTimers(g);
            if (elapsedTime >= totalTime - sessionTime) {
                screen = 7;
                timeUp = true;
            }
        }
        switch (theme) {
        case 0:
            g.setColor(24, 55, 64);
            break;
        case 1:
            g.setColor(59, 19, 19);
            break;
        case 2:
            g.setColor(27, 59, 19);
            break;
        default:
            break;
        }
        // currentPuzzle is only taken from level while currentLevel is not 50, so after the final
        // solve the board keeps its last puzzle.
        if (currentLevel != 50) {
            currentPuzzle = level;
        }
        for (int i = 0; i < GameAssets.pathCoords[currentPuzzle].length - 1; i++) {
            int col1 = GameAssets.pathCoords[currentPuzzle][i][1];
            int row1 = GameAssets.pathCoords[currentPuzzle][i][0];
            int col2 = GameAssets.pathCoords[currentPuzzle][i + 1][1];
            int row2 = GameAssets.pathCoords[currentPuzzle][i + 1][0];
            // Place the cursor on the leftmost node until the player moves it
            if (!tileMoved) {
                // The running choice starts from the first node and keeps the node with the
                // smaller column, or the smaller row on a tie, so xPos ends on the leftmost node.
                // Example: columns 3, 1, 4 leave xPos at 1, and minX is set to it.
                if (i == 0) {
                    leftCol = col1;
                    leftRow = row1;
                } else {
                    leftCol = xPos;
                    leftRow = yPos;
                }
                nextCol = col2;
                nextRow = row2;
                if (leftCol < nextCol) {
                    xPos = leftCol;
                    yPos = leftRow;
                } else if (leftCol > nextCol) {
                    xPos = nextCol;
                    yPos = nextRow;
                } else if (leftCol == nextCol) {
                    if (leftRow < nextRow) {
                        xPos = leftCol;
                        yPos = leftRow;
                    } else if (leftRow > nextRow) {
                        xPos = nextCol;
                        yPos = nextRow;
                    }
                }
                minX = xPos;
            }
            int offsetY;
            int offsetX;
            // Each segment becomes a band 6 pixels wide, with its corners offset 3 pixels to each
            // side. offsetY is sin(90° + angle) * 3 and offsetX is cos(90° + angle) * 3, so an
            // angle of 0 gives 3 and 0. A vertical segment, where the division would fail, is set
            // directly to offsetX 3 and offsetY 0.
            if (col2 - col1 != 0) {
                double pathAngle = GlyphFont.atan((double) (row1 - row2) / (col1 - col2));
                offsetY = (int) (Math.sin(Math.toRadians(90.0 + Math.toDegrees(pathAngle))) * 3.0);
                offsetX = (int) (Math.cos(Math.toRadians(90.0 + Math.toDegrees(pathAngle))) * 3.0);
            } else {
                offsetX = 3;
                offsetY = 0;
            }
            // x1a to y2b are the four corners, and the two triangles together fill the
            // quadrilateral between them.
            int x1a = boardLeft + col1 * 42 + offsetX;
            int x1b = boardLeft + col1 * 42 - offsetX;
            int y1a = boardTop + row1 * 45 + offsetY;
            int y1b = boardTop + row1 * 45 - offsetY;
            int x2a = boardLeft + col2 * 42 + offsetX;
            int x2b = boardLeft + col2 * 42 - offsetX;
            int y2a = boardTop + row2 * 45 + offsetY;
            int y2b = boardTop + row2 * 45 - offsetY;
            g.fillTriangle(x1a, y1a, x2a, y2a, x2b, y2b);
            g.fillTriangle(x2b, y2b, x1b, y1b, x1a, y1a);
        }
    }

    // Draws the puzzle with the player's path and the nodes
    private void drawPuzzle(Graphics g, int level) {
        // Draws the route through drawPathAndNodes, then the player's segments in the bright theme
        // colour, the flashing wrong segment, every route node as visited or not, the marker, the
        // level label and, on keypad devices, the cursor. While completing, level - 1 is drawn
        // because currentLevel has already moved on; during an error flash the level is unchanged.
        if (!levelComplete && !animating) {
            clockStopped = false;
            drawPathAndNodes(g, level);
        }
        if (animating || levelComplete) {
            clockStopped = true;
            if (animating) {
                drawPathAndNodes(g, level);
            } else {
                drawPathAndNodes(g, level - 1);
            }
        }
        // Segments join consecutive tapped cells, and the corners of the last one drawn are kept
        // in the seg fields for the flash.
        for (int i = 0; i < pathLength[currentPuzzle] - 1; i++) {
            int col1 = pathCells[currentPuzzle][i][1];
            int row1 = pathCells[currentPuzzle][i][0];
            int col2 = pathCells[currentPuzzle][i + 1][1];
            int row2 = pathCells[currentPuzzle][i + 1][0];
            int offsetY;
            int offsetX;
            if (col2 - col1 != 0) {
                double pathAngle = GlyphFont.atan((double) (row1 - row2) / (col1 - col2));
                offsetY = (int) (Math.sin(Math.toRadians(90.0 + Math.toDegrees(pathAngle))) * 3.0);
                offsetX = (int) (Math.cos(Math.toRadians(90.0 + Math.toDegrees(pathAngle))) * 3.0);
            } else {
                offsetX = 3;
                offsetY = 0;
            }
            int x1a = boardLeft + col1 * 42 + offsetX;
            int x1b = boardLeft + col1 * 42 - offsetX;
            int y1a = boardTop + row1 * 45 + offsetY;
            int y1b = boardTop + row1 * 45 - offsetY;
            int x2a = boardLeft + col2 * 42 + offsetX;
            int x2b = boardLeft + col2 * 42 - offsetX;
            int y2a = boardTop + row2 * 45 + offsetY;
            int y2b = boardTop + row2 * 45 - offsetY;
            switch (theme) {
            case 0:
                g.setColor(26, 126, 152);
                break;
            case 1:
                g.setColor(145, 42, 42);
                break;
            case 2:
                g.setColor(117, 145, 42);
                break;
            default:
                break;
            }
            g.fillTriangle(x1a, y1a, x2a, y2a, x2b, y2b);
            g.fillTriangle(x2b, y2b, x1b, y1b, x1a, y1a);
            segX1 = x1a;
            segY1 = y1a;
            segX3 = x2a;
            segY3 = y2a;
            segX2 = x2b;
            segY2 = y2b;
            segX4 = x1b;
            segY4 = y1b;
        }
        // Flash the wrong segment
        if (animating) {
            // Even flashCounter values paint red and odd ones the normal colour, so the segment
            // changes colour on every run tick. The counter is 0 on the first frames, so the flash
            // starts red.
            if (flashCounter % 2 == 0) {
                g.setColor(255, 59, 59);
            } else {
                switch (theme) {
                case 0:
                    g.setColor(26, 126, 152);
                    break;
                case 1:
                    g.setColor(145, 42, 42);
                    break;
                case 2:
                    g.setColor(117, 145, 42);
                    break;
                default:
                    break;
                }
            }
            g.fillTriangle(segX1, segY1, segX3, segY3, segX2, segY2);
            g.fillTriangle(segX2, segY2, segX4, segY4, segX1, segY1);
        }
        // Every route node is drawn with the unvisited or the visited frame according to
        // visitedCells.
        for (int i = 0; i < GameAssets.pathCoords[currentPuzzle].length; i++) {
            int col = GameAssets.pathCoords[currentPuzzle][i][1];
            int row = GameAssets.pathCoords[currentPuzzle][i][0];
            if (!visitedCells[currentPuzzle][col][row]) {
                for (int j = 0; j < 3; j++) {
                    if (themeSelected[j]) {
                        sprites.drawFrameAlt(g, nodeIcons[j], boardLeft + col * 42 - 13, boardTop + row * 45 - 13, 0);
                    }
                }
            } else {
                for (int j = 0; j < 3; j++) {
                    if (themeSelected[j]) {
                        sprites.drawFrameAlt(g, visitedNodeIcons[j], boardLeft + col * 42 - 13,
                                boardTop + row * 45 - 13, 0);
                    }
                }
            }
            if (markedCells[currentPuzzle][col][row]) {
                // lastTileX and lastTileY are refreshed here from the marked cell, which is how
                // the next tap knows where to clear the marker.
                lastTileX = col;
                lastTileY = row;
                for (int j = 0; j < 3; j++) {
                    if (themeSelected[j]) {
                        sprites.drawFrameAlt(g, markerIcons[j], boardLeft + lastTileX * 42 - 17,
                                boardTop + lastTileY * 45 - 17, 0);
                    }
                }
            }
        }
        switch (theme) {
        case 0:
            g.setColor(26, 126, 152);
            break;
        case 1:
            g.setColor(145, 42, 42);
            break;
        case 2:
            g.setColor(117, 145, 42);
            break;
        default:
            break;
        }
        String levelLabel = StringTable.getInstance().getString(20);
        // Shows the 1-based number of the puzzle on the board after string 20.
        largeFont.drawAligned(g, levelLabel + "#" + (currentPuzzle + 1), 1, 5, 0);
        // The keypad cursor is drawn only without pointer support.
        if (!hasPointer) {
            sprites.drawFrameAlt(g, 32, boardLeft + xPos * 42 - 8, boardTop + yPos * 45 - 4, 0);
        }
    }

    // Shows the solution step by step
    private void drawSolutionDemo(Graphics g, int level) {
        // Plays the route back one node per step. For demoStep n it draws the first n nodes as
        // visited, the n - 1 segments between them, and a blinking cursor on node n. Once demoStep
        // passes the node count, it sets cycleDone, holds demoStep one past the end and draws no
        // route. Example: a 5-node route shows steps 1 to 5, then waits at 6.
        if (demoStep <= GameAssets.pathCoords[currentPuzzle].length) {
            drawPathAndNodes(g, level);
        }
        if (demoStep > GameAssets.pathCoords[currentPuzzle].length) {
            cycleDone = true;
            demoStep = 1 + GameAssets.pathCoords[currentPuzzle].length;
        }
        if (demoStep <= GameAssets.pathCoords[currentPuzzle].length) {
            for (int i = 0; i < GameAssets.pathCoords[currentPuzzle].length; i++) {
                int col = GameAssets.pathCoords[currentPuzzle][i][1];
                int row = GameAssets.pathCoords[currentPuzzle][i][0];
                for (int j = 0; j < 3; j++) {
                    if (themeSelected[j]) {
                        sprites.drawFrameAlt(g, nodeIcons[j], boardLeft + col * 42 - 13, boardTop + row * 45 - 13, 0);
                    }
                }
            }
        }
        if (demoStep <= GameAssets.pathCoords[currentPuzzle].length) {
            // Pass i draws segment i - 1 to i, redraws node i - 1 as visited and draws node i as
            // visited; the last pass leaves cursorCol and cursorRow on node demoStep - 1.
            for (int i = 0; i < demoStep; i++) {
                if (i > 0) {
                    int col1 = GameAssets.pathCoords[currentPuzzle][i - 1][1];
                    int row1 = GameAssets.pathCoords[currentPuzzle][i - 1][0];
                    int col2 = GameAssets.pathCoords[currentPuzzle][i][1];
                    int row2 = GameAssets.pathCoords[currentPuzzle][i][0];
                    int offsetY;
                    int offsetX;
                    if (col2 - col1 != 0) {
                        double pathAngle = GlyphFont.atan((double) (row1 - row2) / (col1 - col2));
                        offsetY = (int) (Math.sin(Math.toRadians(90.0 + Math.toDegrees(pathAngle))) * 3.0);
                        offsetX = (int) (Math.cos(Math.toRadians(90.0 + Math.toDegrees(pathAngle))) * 3.0);
                    } else {
                        offsetX = 3;
                        offsetY = 0;
                    }
                    int x1a = boardLeft + col1 * 42 + offsetX;
                    int x1b = boardLeft + col1 * 42 - offsetX;
                    int y1a = boardTop + row1 * 45 + offsetY;
                    int y1b = boardTop + row1 * 45 - offsetY;
                    int x2a = boardLeft + col2 * 42 + offsetX;
                    int x2b = boardLeft + col2 * 42 - offsetX;
                    int y2a = boardTop + row2 * 45 + offsetY;
                    int y2b = boardTop + row2 * 45 - offsetY;
                    switch (theme) {
                    case 0:
                        g.setColor(26, 126, 152);
                        break;
                    case 1:
                        g.setColor(145, 42, 42);
                        break;
                    case 2:
                        g.setColor(117, 145, 42);
                        break;
                    default:
                        break;
                    }
                    g.fillTriangle(x1a, y1a, x2a, y2a, x2b, y2b);
                    g.fillTriangle(x2b, y2b, x1b, y1b, x1a, y1a);
                }
                int col = GameAssets.pathCoords[currentPuzzle][i][1];
                int row = GameAssets.pathCoords[currentPuzzle][i][0];
                if (i > 0) {
                    int prevCol = GameAssets.pathCoords[currentPuzzle][i - 1][1];
                    int prevRow = GameAssets.pathCoords[currentPuzzle][i - 1][0];
                    for (int j = 0; j < 3; j++) {
                        if (themeSelected[j]) {
                            sprites.drawFrameAlt(g, visitedNodeIcons[j], boardLeft + prevCol * 42 - 13,
                                    boardTop + prevRow * 45 - 13, 0);
                        }
                    }
                }
                for (int j = 0; j < 3; j++) {
                    if (themeSelected[j]) {
                        sprites.drawFrameAlt(g, visitedNodeIcons[j], boardLeft + col * 42 - 13,
                                boardTop + row * 45 - 13, 0);
                        cursorCol = col;
                        cursorRow = row;
                    }
                }
            }
            // run sets blinkFlag in the second half of each step, and it is cleared after one
            // alternate frame.
            if (!blinkFlag) {
                sprites.drawFrameAlt(g, 31, boardLeft + cursorCol * 42 - 8, boardTop + cursorRow * 45 - 4, 0);
                return;
            }
            sprites.drawFrameAlt(g, 32, boardLeft + cursorCol * 42 - 8, boardTop + cursorRow * 45 - 4, 0);
            blinkFlag = false;
        }
    }

    public final void hideNotify() {
        hidden = true;
        // Pause a running puzzle
        if (screen == 6 || screen == 12) {
            // Same banking as the pause key: the elapsed seconds are added to savedTime and a new
            // clock is started. Screen 12 is paused the same way and also lands on the pause menu.
            clock.update();
            savedTime = clock.elapsedSeconds + clock.elapsedMinutes * 60 + savedTime;
            clock = new ElapsedTimer();
            if (timedMode) {
                mode = 2;
            }
            if (survivalMode) {
                mode = 3;
            }
            screen = 2;
        }
    }

    public final void showNotify() {
        // Any return to view asks the next drawTimers to reload sessionTime from savedTime. While
        // the logo is up and isFullVersion is false, the splash waits until the store dialog
        // reports finished.
        timeSyncPending = true;
        hidden = false;
        if (screen == 0 && !isFullVersion) {
            if (storeDialog.isFinished()) {
                screen = 1;
                return;
            }
            screen = 0;
        }
    }

    public final void run() {
        // The loop never ends. Each pass advances the tick-driven screens, sleeps 60 ms and calls
        // repaint. The counters are locals of this thread, so they keep their values between
        // screens.
        int logoTicks = 0;
        int splashTicks = 0;
        int demoTicks = 0;
        int completionTicks = 0;
        while (true) {
            // Logo screen
            if (screen == 0) {
                logoTicks++;
            }
            // After 51 ticks, roughly 3 seconds, the logo gives way to the splash. Without the
            // full version flag, the store dialog is opened once and the splash waits until it
            // reports finished.
            if (logoTicks > 50) {
                logoTicks = 0;
                if (isFullVersion) {
                    screen = 1;
                } else {
                    if (firstFrame) {
                        firstFrame = false;
                        storeDialog.showWithAd(midlet, storeDialog);
                    }
                    if (storeDialog.isFinished()) {
                        screen = 1;
                    }
                }
            }
            // Splash screen
            if (screen == 1) {
                splashTicks++;
            }
            // After the splash, the first launch goes to the theme picker and stores 1, so later
            // launches go straight to the menu.
            if (splashTicks > 50) {
                splashTicks = 0;
                if (firstRun == 0) {
                    screen = 9;
                    SaveData.saveThemeSetting(0, 1);
                } else {
                    screen = 2;
                }
            }
            // Solution demo steps
            if (screen == 12) {
                demoTicks++;
            }
            // From tick 8 of each 16-tick step, blinkFlag is set on every pass. At tick 16 the
            // demo shows one more node, and after a finished cycle play resumes on screen 6 at
            // step 1.
            if (demoTicks > 7) {
                blinkFlag = true;
            }
            if (demoTicks > 15) {
                demoTicks = 0;
                demoStep++;
                if (cycleDone) {
                    cycleDone = false;
                    demoStep = 1;
                    screen = 6;
                }
            }
            // Level completion; the delay runs only while the puzzle is shown.
            if (levelComplete && screen == 6) {
                completionTicks++;
            } else if (!levelComplete) {
                completionTicks = 0;
            }
            if (completionTicks > 7) {
                completionTicks = 0;
                screen = 8;
                levelComplete = false;
            }
            // Error flash
            if (animating && screen == 6) {
                flashCounter++;
            }
            if (flashCounter > 10) {
                flashCounter = 0;
                screen = 7;
                animating = false;
            }
            try {
                // An interrupted sleep is ignored, and the loop goes on to repaint.
                Thread.sleep(60L);
            } catch (Exception ex) {
            }
            repaint();
        }
    }

    private void loadAbout(int width) {
        // Turns escaped backslash-n sequences into line breaks, puts the MIDlet version in place
        // of the X.X.X placeholder, and wraps the result to width.
        aboutText = largeFont.replaceAll(aboutText, "\\n", "\n");
        aboutText = largeFont.replaceAll(aboutText, "X.X.X", version);
        aboutLines = largeFont.wrapText(aboutText, width);
    }

    private void drawAboutText(Graphics g) {
        // Scrolls the wrapped lines up from the bottom edge. Line i sits at height + i *
        // fontHeight - scrollOffset and is drawn only between three times getTextHeight(aboutText)
        // from the top and the bottom edge. GameAssets holds the scroll state, which is shared
        // with the help text and reset when the screen is left.
        for (int i = 0; i < aboutLines.length; i++) {
            GameAssets.lineY = getHeight() + i * largeFont.getHeight() - GameAssets.scrollOffset;
            if (GameAssets.lineY + largeFont.getTextHeight(aboutText) >= 4 * largeFont.getTextHeight(aboutText)
                    && GameAssets.lineY <= getHeight()) {
                largeFont.drawAligned(g, aboutLines[i], (getWidth() - largeFont.measureWidth(aboutLines[i])) / 2,
                        GameAssets.lineY, 0);
            }
        }
        GameAssets.scrollOffset += scrollSpeed;
        // Restart scrolling
        if (GameAssets.lineY + largeFont.getTextHeight(aboutText) <= 4 * largeFont.getTextHeight(aboutText)) {
            GameAssets.scrollOffset = 0;
        }
    }

    private void drawWrappedText(Graphics g, String[] lines) {
        // Same scrolling as drawAboutText, with the first line's text height as the unit. Example:
        // height 240, font height 16, a unit of 16 and 10 lines put the last line at 384 -
        // scrollOffset. The cycle restarts once scrollOffset reaches 336, after 84 paints at 4
        // pixels each.
        for (int i = 0; i < lines.length; i++) {
            GameAssets.lineY = getHeight() + i * largeFont.getHeight() - GameAssets.scrollOffset;
            if (GameAssets.lineY + largeFont.getTextHeight(lines[0]) >= 4 * largeFont.getTextHeight(lines[0])
                    && GameAssets.lineY <= getHeight()) {
                largeFont.drawAligned(g, lines[i], (getWidth() - largeFont.measureWidth(lines[i])) / 2,
                        GameAssets.lineY, 0);
            }
        }
        // Advances the text by scrollSpeed pixels per paint; the repaint rate from run sets the
        // scrolling speed.
        GameAssets.scrollOffset += scrollSpeed;
        // Restart scrolling
        if (GameAssets.lineY + largeFont.getTextHeight(lines[0]) <= 4 * largeFont.getTextHeight(lines[0])) {
            GameAssets.scrollOffset = 0;
        }
    }
}
