import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * A full-screen canvas that is also a Runnable. Nearly all state is static, so constructing a
 * second instance re-creates and overwrites the arrays and the shared instance reference.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static GloftCSIN midlet;
    public static GameCanvas instance;
    public static Thread gameThread;
    private static Graphics screenGraphics;

	private static final int FPS			= 15;
	/**
	 * Integer division gives 66 ms per frame, so the real rate is about 15.15 fps.
	 */
	private static final int MSPF 			= 1000 / FPS;

    private static boolean suspended = false;
    private static int frameCounter = 0;
    private static int frameDelta = 0;
    private static long lastFrameTime = 0L;
    private static boolean needsRepaint = true;
    private static int[] tileIds;
    private static int stackTop;
    private static int[] slotFlags;
    private static int[] frameAddresses;
    private static byte[] scriptBytes;
    private static int writePos;
    private static boolean scriptRunning = false;
    private static byte[][][] mapLayers;
    private static byte[][][] archiveCache;
    public static byte[] saveData;
    private static int[] scriptValues;
    private static BitmapFont[] fonts = new BitmapFont[1];
    private static int keysPressed;
    private static int keysHeld;
    private static int pendingHeld;
    private static int pendingPressed;
    private static int pendingReleased;
    private static boolean cursorVisible;
    private static byte animMode;
    private static byte[] layerFlags;
    private static byte[] layerOrder;
    private static boolean layersDirty = false;
    private static Graphics backBuffer;
    private static byte[] dataBuffer;
    private static boolean bufferReady;
    private static short[] cellX2;
    private static short[] cellY2;
    private static int scrollX;
    private static int scrollY;
    private static byte[][] cellBytes;
    private static short[] actionCodes;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    private static int scrollSpeedX;
    private static int scrollSpeedY;
    private static boolean scrolling;
    public static int currentLevel;
    public static int nextLevel = -1;
    private static int cameraX;
    private static int cameraY;
    private static boolean cameraLocked;
    public static int[] measuredBounds;
    private static int redrawFlags;
    private static short[] animFrames;
    public static int stageIndex;
    private static BitmapFont[] hudSprites;
    private static BitmapFont[] effects;
    private static short[] itemFlags;
    private static short[] shortcutTable;
    private static short[] cellHeights;
    private static short[][] bestScores;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean musicPlaying;
    private static boolean menuOpen;
    private static boolean dialogOpen;
    private static short[] bonusValues;
    private static boolean hudDirty;
    private static byte menuState;
    private static byte menuSelection;
    private static byte menuCount;
    private static int eventTimer;
    private static int eventDelay;
    private static int rightSoftKey;
    private static int leftSoftKey;
    private static int[] cellIndexes;
    private static int columnCount;
    private static int rowCount;
    private static int mapWidth;
    private static int mapHeight;
    static int activeItem;
    private static int actionId;
    private static boolean actionPending;
    private static int targetX;
    private static int targetY;
    private static int targetIndex;
    public static int difficulty;
    private static int animFrame;
    private static String hintText;
    private static int hintTimer;
    private static int lastTime;
    private static int hintIndex;
    private static byte[] cellMask;
    private static byte[] cellTypes;
    private static int cellTotal;
    private static short[] attackTable;
    private static short[] defenseTable;
    private static short[] healthTable;
    private static short[][] levelTable;
    private static short[] frameOffsets;
    private static short[][] spriteFrames;
    private static short[][] spriteOffsetsX;
    private static short[][] spriteOffsetsY;
    private static short[] spriteIds;
    private static short[][] spriteRects;
    public static int[] colorTable;
    public static int[] colorTableAlt;
    private static short[][] moduleTable;
    private static short[][][] frameModules;
    private static short actionCount;
    private static short[] commandList;
    public static byte[] packedData;
    private static byte currentChannel;
    private static short activeTile;
    private static int tileCounter;
    private static boolean hasSave;
    private static int blinkTimer;
    private static Display display;
    public static boolean interrupted;
    private static int[] pixelBuffer;
    private static int[] scaledPixelBuffer;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    private static int spriteCount;
    private static short[] spriteIdPool;
    private static BitmapFont[] spriteFonts;
    private static byte[] spriteFontLayers;
    private static short[] spriteX;
    private static short[] spriteY;
    private static byte[] spriteAnimations;
    private static byte[] spriteFrameIndices;
    private static byte[] spriteFrameTimers;
    private static byte[] spriteDrawLayers;
    private static byte[] spritePlayModes;
    private static short[] spriteDrawnX;
    private static short[] spriteDrawnY;
    private static short[] spriteBoxX;
    private static short[] spriteBoxY;
    private static short[] spriteBoxWidth;
    private static short[] spriteBoxHeight;
    private static byte[] spriteNextAnimations;
    private static byte[] spriteNextPlayModes;
    private static short[] particleWidth;
    private static short[] particleHeight;
    private static short[] particleValue;
    private static byte[] spriteStatus;
    private static byte[] spriteAnchors;
    private static int[] spriteTickSteps;
    private static int[] spriteTickFractions;
    private static byte[] spriteClipPresets;
    private static int[] spritePrevOwners;
    private static int[] spriteOwners;
    private static int[] spritePrevOwnerParams;
    private static int[] spriteOwnerParams;
    private static byte[] spriteGroups;
    private static int[] frameBox;
    private static int[] keyStates;
    private static int keyPressed;
    private static int keyReleased;
    private static byte[][][] levelData;
    private static short[] levelOffsets;
    private static short[] levelSizes;
    private static int[][] enemyTable;
    private static int[][] enemyPositions;
    private static int[][] enemyStats;
    private static int enemyCount;
    private static int[] enemyFlags;
    private static int enemyTimer;
    private static byte[] enemyKinds;
    private static byte[][] enemyPaths;
    private static boolean enemiesActive;
    private static int[] scoreTable;
    private static int scoreTotal;
    private static int[] slotX;
    private static int[] slotY;
    private static int[] slotWidth;
    private static int[] slotHeight;
    public static int[] slotValues;
    public static int[] slotMaxValues;
    private static int[] slotTimers;
    private static int[] slotStates;
    private static int[] slotFrames;
    private static int[] slotColors;
    private static int[] slotTargets;
    private static int[] slotOffsets;
    private static int[] slotSpeeds;
    public static int slotCount;
    private static Image backgroundImage;
    private static Graphics backgroundGraphics;
    private static int backgroundX;
    private static int backgroundY;
    private static short entityCount;
    public static Actor[] actors;
    private static Actor[] enemies;
    public static Actor[] allies;
    private static Actor[] projectiles;
    private static Actor[] pickups;
    private static Actor[] obstacles;
    private static Actor[] triggers;
    private static Actor[] decorations;
    private static Actor[] spawners;
    private static Actor[] doors;
    private static Actor[] platforms;
    public static Actor[] activeActors;
    public static Actor[] visibleActors;
    public static Actor player;
    public static int fieldOfView;
    public static int fieldOfViewScaled;
    public static int horizonY;
    public static int horizonX;
    private static int nextActor;
    private static int sheetCount;
    private static short[] sheetImageIds;
    private static BitmapFont[] iconSprites;
    private static long[][] recordTimes;
    private static long[][] bestTimes;
    private static int[] rankTable;
    public static int[] unlockedLevels;
    public static boolean[] levelCompleted;
    private static int[] levelScores;
    public static boolean fadeOut;
    private static BitmapFont[] tileSprites;
    private static short[][][][][] animationData;
    private static short[][] animationFrames;
    private static int[][] animationTimes;
    private static byte animationState;
    private static int[] animationIds;
    private static int cursorSpeedX;
    private static int cursorSpeedY;
    private static int[] cursorX;
    private static int[] cursorY;
    private static int[] cursorPriority;
    private static int[] cursorMinX;
    private static int[] cursorMaxX;
    private static int[] cursorMinY;
    private static int[] cursorMaxY;
    private static int[] cursorFlags;
    private static int cursorMaxSpeedX;
    private static int cursorMaxSpeedY;
    private static short[][] cursorSprites;
    private static int cursorTop;
    private static byte[] sequenceIds;
    private static byte[][] animSequences;
    private static boolean[] sequenceFlags;
    private static boolean sequencePlaying;
    private static boolean blink;
    private static boolean sequenceLooped;
    private static int[] eventQueue;
    private static int eventIndex;
    private static boolean eventsLocked;
    private static boolean eventsPending;
    private static BitmapFont[] menuSprites;
    private static int[] menuX;
    private static int[] menuY;
    private static byte menuMode;
    private static short[] pathBuffer;
    private static int pathLength;
    private static int pathIndex;
    private static int[] playerX;
    private static int[] playerY;
    private static byte[] playerDirection;
    private static int[] playerSpeedX;
    private static int[] playerSpeedY;
    private static byte[] playerState;
    private static byte[] playerFrame;
    private static byte[] playerLives;
    private static short[][] playerAnims;
    private static short playerAnimIndex;
    private static int playerTargetX;
    private static int playerTargetY;
    private static int playerHealth;
    private static int playerScore;
    private static BitmapFont[] playerSprites;
    private static int[] playerPower;
    private static int[] playerMaxPower;
    private static int[][] playerStats;
    private static int[][] playerBounds;
    private static int turnCounter;
    private static int turnOwner;
    private static int turnPrevious;
    private static boolean turnEnded;
    private static boolean turnActive;
    private static int turnTimer;
    private static byte turnPhase;
    private static byte[] musicNotes;
    private static int musicTempo;
    private static boolean musicLoop;
    private static boolean musicMuted;
    private static int musicPosition;
    private static boolean musicPaused;
    private static int currentTrack;
    private static int nextTrack;
    private static int trackVolume;
    private static int trackLength;
    private static int trackTimer;
    public static int selectedOption;
    private static int optionCount;
    private static int optionScroll;
    private static boolean optionsVisible;
    private static boolean optionsChanged;
    private static int highlightedOption;
    private static int scopeTarget;
    private static int scopeMinX;
    private static int scopeMaxX;
    private static int scopeMinY;
    private static int scopeMaxY;
    private static int scopeScreenX;
    private static int scopeScreenY;
    private static BitmapFont scopeSprite;
    private static int swayPause;
    private static int scopeElapsed;
    private static int swayStep;
    private static int swaySteps;
    private static int[][] swayOffsets;
    private static int swayCycleTime;
    private static int swayTime;
    private static int swayStepTime;
    private static int swayStopRequested;
    private static int scopeRound;
    private static int shotCooldown;
    private static int shotCooldownTime;
    private static int textLineWidth;
    private static int textLines;
    private static int textScroll;
    private static int textStart;
    private static int textEnd;
    private static int textOffset;
    private static int textCursor;
    private static int brushKind;
    private static int brushRadius;
    private static int brushThreshold;
    private static int brushEnteredId;
    private static Actor brushActor;
    private static int brushLastTarget;
    private static int brushRecord;
    private static int screenCenterX;
    private static int screenCenterY;
    private static int pointerX;
    private static int pointerY;
    private static int[] pointerHistory;
    private static int maskX;
    private static int maskY;
    private static int maskWidth;
    private static int maskHeight;
    private static boolean[] brushMask;
    private static int brushedCount;
    private static BitmapFont printFont;
    private static int printAnimation;
    private static int printPart;
    private static int[] printFrames;
    private static int[][] printRects;
    private static BitmapFont cursorSprite;
    private static int[][] gridCells;
    private static boolean gridVisible;
    private static boolean gridLocked;
    private static boolean gridDirty;
    private static Actor[] printActors;
    private static BitmapFont[] printSprites;
    private static int gridSize;
    private static BitmapFont shadowSprite;
    private static byte shadowMode;
    private static int shadowOffset;
    private static int loadProgress;
    private static int loadStep;
    private static int loadDelay;
    private static int loadTotal;
    private static boolean loadingDone;
    private static boolean menuActive;
    private static boolean confirmPending;
    private static int confirmTimer;
    private static int[] confirmOptions;
    private static int confirmIndex;
    private static int actionType;
    private static int actionX;
    private static int actionY;
    private static boolean actionLocked;
    private static byte actionPhase;
    private static int actionTimer;
    private static byte actionDirection;
    private static BitmapFont actionSprite;
    private static short actionFrame;
    private static int[] actionParams;
    private static boolean actionHit;
    private static byte hitType;
    private static int hitTimer;
    private static int hitTarget;
    private static long startTime;
    private static long pauseTime;
    private static BitmapFont pauseFont;
    private static byte pauseState;
    private static int pauseSelection;
    private static int prevSelection;
    private static int savedSelection;
    private static boolean firstFrame;
    private static boolean canInput;
    private static boolean autoScroll;
    private static int talkMode;
    private static int lastTalkMode;
    private static int shownEvidence;
    private static int currentTopic;
    private static int pendingScript;
    private static int currentQuestion;
    private static int questionCount;
    private static int topicCount;
    private static int retortCount;
    private static boolean showingEvidence;
    private static long lastTick;
    private static BitmapFont popupFont;
    private static short popupMessage;
    public static boolean popupVisible;
    private static int[] popupValues;
    private static short[] topicActors;
    private static short[] questionKeys;
    private static int solvedTopic;
    private static short[] loadSteps;
    private static int[] loadArgs;
    private static short loadCount;
    private static short loadPosition;
    private static int loadMode;
    private static int enemyBaseY;
    private static boolean enemyAlert;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int hudOffsetX;
    private static int hudOffsetY;
    private static boolean hudVisible;
    private static byte hudMode;
    private static int statusX;
    private static int statusY;
    private static int statusValue;
    private static boolean statusChanged;
    // Nothing sets it, so its two checks never pass. It is not the item list's
    // statusChanged, which stays set once an item is chosen and would leave Statistics without Back.
    private static boolean menuFlag;
    private static int statusTimer;
    private static boolean statusBlink;
    private static int playerAttack;
    private static boolean attackReady;
    private static int[] attackX;
    private static int[] attackY;
    private static int attackRange;
    private static int attackPowerValue;
    private static int attackDelay;
    private static BitmapFont attackSprite;
    private static int comboTimer;
    private static int comboStep;
    private static int comboBonus;
    private static int[] comboTable;
    private static int comboMax;
    private static boolean levelStarted;
    private static boolean levelFinished;
    private static boolean levelFailed;
    private static boolean showHud;
    private static boolean showMap;
    private static byte[] mapFlags;
    private static int mapIndex;
    private static short[] popupTemplates;
    private static short[] creditY;
    private static short[] creditSpeed;
    private static int endingStep;
    private static short[][] menuRows;
    private static boolean[] creditShown;
    private static boolean endingDone;
    private static int endingTimer;
    private static int[][] spawnTable;
    private static int spawnCount;
    private static boolean spawnEnabled;
    private static short spawnIndex;
    private static short[][] panelSoftKeys;
    private static short[][] panelCells;
    private static int[][] cellOffsets;
    private static int[] actionIndex;
    private static short actionDelay;
    private static int panelX;
    private static int panelY;
    private static int[] dirtyCounts;
    private static int[] bitFlags;
    private static short[] softKeyButtons;
    private static boolean waveActive;
    private static int currentWave;
    private static short[][] animTable;
    private static short[][] itemOptions;
    private static short[][] frameTable;
    private static int[] frameCounts;
    private static int[] frameCursors;
    private static int[] animFrameMax;
    private static int[] levelMaxes;
    private static int[] lastVisible;
    private static byte activeSlot;
    private static byte slotMode;
    private static byte slotPhase;
    private static int selectedSlot;
    private static int slotScroll;
    private static int lastSlot;
    private static boolean slotsEnabled;
    private static int slotCounter;
    private static boolean slotChanged;
    private static int[] slotRewards;
    private static int[] slotCosts;

    static {
        new Random();
        vibrationEnabled = false;
        menuOpen = false;
        currentChannel = -1;
        interrupted = false;
        // one full screen of pixels (176 x 208) and four times that
        pixelBuffer = new int[36608];
        scaledPixelBuffer = new int[146432];
        offscreenGraphics = (offscreenImage = Image.createImage(176, 208)).getGraphics();
        // All particle arrays are parallel and hold 150 entries. A particle index must stay below
        // 150 and refer to the same particle in every array.
        spriteIdPool = new short[150];
        spriteFonts = new BitmapFont[150];
        spriteFontLayers = new byte[150];
        spriteX = new short[150];
        spriteY = new short[150];
        spriteAnimations = new byte[150];
        spriteFrameIndices = new byte[150];
        spriteFrameTimers = new byte[150];
        spriteDrawLayers = new byte[150];
        spritePlayModes = new byte[150];
        spriteDrawnX = new short[150];
        spriteDrawnY = new short[150];
        spriteBoxX = new short[150];
        spriteBoxY = new short[150];
        spriteBoxWidth = new short[150];
        spriteBoxHeight = new short[150];
        spriteNextAnimations = new byte[150];
        spriteNextPlayModes = new byte[150];
        particleWidth = new short[150];
        particleHeight = new short[150];
        particleValue = new short[150];
        spriteStatus = new byte[150];
        spriteAnchors = new byte[150];
        spriteTickSteps = new int[150];
        spriteTickFractions = new int[150];
        spriteClipPresets = new byte[150];
        spritePrevOwners = new int[150];
        spriteOwners = new int[150];
        spritePrevOwnerParams = new int[150];
        spriteOwnerParams = new int[150];
        spriteGroups = new byte[150];
        resetSpriteTables();
        // Four entries only, so any index into frameBox must stay in 0..3.
        frameBox = new int[4];
        enemyCount = 0;
        enemiesActive = false;
        scoreTable = new int[25];
        // The slot arrays are parallel with room for 5 entries. slotCount starts at 0 below and
        // must not exceed 5.
        slotX = new int[5];
        slotY = new int[5];
        slotWidth = new int[5];
        slotHeight = new int[5];
        slotValues = new int[5];
        slotMaxValues = new int[5];
        slotTimers = new int[5];
        slotStates = new int[5];
        slotFrames = new int[5];
        slotColors = new int[5];
        slotTargets = new int[5];
        slotOffsets = new int[5];
        slotSpeeds = new int[5];
        slotCount = 0;
        fieldOfView = 90;
        // Integer arithmetic truncates: 90 * 240 = 21600, and 21600 / 320 = 67.
        fieldOfViewScaled = 90 * 240 / 320;
        cursorMaxSpeedX = 160;
        cursorMaxSpeedY = 160;
        sequenceIds = new byte[16];
        animSequences = new byte[16][];
        sequenceFlags = new boolean[16];
        sequencePlaying = false;
        eventQueue = new int[250];
        eventIndex = -1;
        eventsLocked = false;
        eventsPending = false;
        // Per-player arrays sized for two players, indexed 0 and 1. playerStats gives each player
        // 6 values and playerBounds gives each player 2.
        playerX = new int[2];
        playerY = new int[2];
        playerDirection = new byte[2];
        playerSpeedX = new int[2];
        playerSpeedY = new int[2];
        playerState = new byte[2];
        playerFrame = new byte[2];
        playerLives = new byte[2];
        playerSprites = new BitmapFont[2];
        playerPower = new int[2];
        playerMaxPower = new int[2];
        playerStats = new int[2][6];
        playerBounds = new int[2][2];
        turnCounter = 0;
        // The two start at different negative values, so they compare unequal, and neither matches
        // a player index 0 or 1, until a turn is assigned.
        turnOwner = -1;
        turnPrevious = -2;
        turnEnded = false;
        turnActive = true;
        musicPosition = 0;
        currentTrack = -1;
        nextTrack = -1;
        trackVolume = 0;
        selectedOption = -1;
        optionScroll = 0;
        optionsVisible = false;
        optionsChanged = false;
        highlightedOption = -1;
        scopeSprite = null;
        shotCooldownTime = 200;
        textLineWidth = 41;
        textLines = 3;
        textScroll = 0;
        textStart = -1;
        textEnd = -1;
        textOffset = 0;
        textCursor = -1;
        // Half of the 176 x 208 screen size used for the buffers: 176 / 2 = 88 and 208 / 2 = 104.
        screenCenterX = 88;
        screenCenterY = 104;
        pointerX = -1;
        pointerY = -1;
        loadProgress = 0;
        loadDelay = 1250;
        menuActive = false;
        confirmPending = false;
        hitTarget = -1;
        startTime = 0L;
        pauseTime = 0L;
        pauseFont = null;
        pauseState = 0;
        pauseSelection = 0;
        savedSelection = -1;
        popupFont = null;
        popupMessage = -1;
        popupValues = new int[6];
        solvedTopic = -1;
        showHud = true;
        // Fixed at 16 rows of 4 ints each. spawnCount starts at 0 and must stay at or below 16 to
        // index these rows.
        spawnTable = new int[16][4];
        spawnCount = 0;
        spawnEnabled = true;
        lastSlot = -1;
        slotsEnabled = true;
    }

    // Fills a triangle with horizontal lines after sorting its corners by y.
    private static void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        // Only one of these branches runs, and it moves a corner with the smallest y into slot 1.
        // On a tie the earlier slot wins, and either choice gives the same rows.
        if (y2 <= y1 && y2 <= y3) {
            int temp = x1;
            x1 = x2;
            x2 = temp;
            int tempY = y1;
            y1 = y2;
            y2 = tempY;
        } else if (y3 <= y1 && y3 <= y2) {
            int temp = x1;
            x1 = x3;
            x3 = temp;
            int tempY = y1;
            y1 = y3;
            y3 = tempY;
        }
        // After the first swap, y1 is the smallest. This swap ensures y2 <= y3, so the order is y1
        // <= y2 <= y3.
        if (y3 < y2) {
            int temp = x2;
            x2 = x3;
            x3 = temp;
            int tempY = y2;
            y2 = y3;
            y3 = tempY;
        }
        int y = y1;
        // The long edge runs from corner 1 to corner 3. Every row pairs one point on it with one
        // point on whichever short edge covers that row.
        int longDx = x3 - x1;
        int longDy = y3 - y1;
        // Each loop runs only when its divisor is positive. Since y1 <= y2 <= y3, a positive y2 -
        // y1 or y3 - y2 also makes longDy positive, so none of the divisions can divide by zero.
        // When all three y values are equal, no line is drawn.
        if (y2 > y1) {
            for (; y <= y2; y++) {
                // Integer division truncates. For corners (0,0), (10,10), (0,20), at y = 5 the
                // short edge gives x = 10 * 5 / 10 = 5, and the long edge gives x = 0.
                graphics.drawLine(x1 + (x2 - x1) * (y - y1) / (y2 - y1), y, x1 + longDx * (y - y1) / longDy, y);
            }
        }
        if (y3 > y2) {
            // y carries on from the first loop, so row y2 is drawn once, not twice. When y1 == y2,
            // this loop starts at y1 and draws the flat top edge.
            for (; y <= y3; y++) {
                graphics.drawLine(x2 + (x3 - x2) * (y - y2) / (y3 - y2), y, x1 + longDx * (y - y1) / longDy, y);
            }
        }
    }

    /**
     * midlet must be assigned before construction because Display.getDisplay takes it here.
     * instance is set first so that the setup call below already sees this canvas through the
     * static field.
     */
    public GameCanvas() {
        instance = this;
        display = Display.getDisplay(midlet);
        slotFlags = new int[16];
        frameAddresses = new int[16];
        scriptBytes = new byte[64];
        stackTop = -1;
        writePos = 0;
        currentLevel = -1;
        cameraY = -1;
        cameraLocked = false;
        // Copies the reference screenGraphics holds at this moment. A later assignment to
        // screenGraphics does not change backBuffer.
        backBuffer = screenGraphics;
        // Passes the same 176 x 208 size the static buffers and off-screen image were built with.
        CanvasSetup.init(midlet, instance, 176, 208);
        dataBuffer = new byte[8];
        actionCodes = new short[32];
        // Every action code slot starts at -1, not 0, so a zero read from this array was written
        // after construction.
        for (int index = 0; index < 32; index++)
            actionCodes[index] = -1;
        firstFrame = true;
        autoScroll = true;
        canInput = true;
        topicActors = new short[64];
        questionKeys = new short[64];
        pathBuffer = new short[12];
        resetQueue();
        musicNotes = new byte[12];
        resetSequence();
        initClipRegions();
        measuredBounds = new int[4];
        entityCount = 0;
        fadeOut = false;
        Actor actor = new Actor();
        player = actor;
        int capacity = 16;
        // The player's arrays are allocated only when Actor left them null, so arrays the Actor
        // constructor already created are kept.
        if (actor.attrs == null) {
            actor.attrs = new int[8];
        }
        if (actor.props == null) {
            actor.props = new int[16];
        }
        animFrames = new short[4];
        hudX = 0;
        hudY = 0;
        hudSprites = new BitmapFont[11];
        effects = new BitmapFont[6];
        bonusValues = new short[3];
        hudDirty = false;
        initCache();
        prevSelection = -1;
        endingDone = false;
        hintText = null;
        itemFlags = new short[27];
        activeTile = 0;
        shortcutTable = new short[3];
        for (int index = 0; index < shortcutTable.length; index++)
            shortcutTable[index] = 0;
        cellHeights = new short[6];
        for (int index = 0; index < 6; index++)
            cellHeights[index] = 0;
        bestScores = new short[3][6];
        for (int row = 0; row < 3; row++) {
            for (int index = 0; index < 6; index++)
                bestScores[row][index] = 0;
        }
        selectedSlot = -1;
        slotScroll = 0;
        hintIndex = -1;
        levelStarted = false;
        levelFinished = false;
        levelFailed = false;
        actionIndex = new int[16];
        // Every entry starts at -1, unlike the zero-filled arrays around it.
        for (int i = 0; i < actionIndex.length; i++) {
            actionIndex[i] = -1;
        }

        actionDelay = 0;
        dirtyCounts = new int[26];
        bitFlags = new int[26];
        cellOffsets = new int[26][2];
        // 26 rows, each holding two offsets, both starting at 0. dirtyCounts and bitFlags have the
        // same 26-entry length.
        for (int i = 0; i < 26; i++) {
            cellOffsets[i][0] = 0;
            cellOffsets[i][1] = 0;
        }
        currentWave = -1;
        animTable = new short[5][64];
        itemOptions = new short[5][64];
        frameTable = new short[5][64];
        frameCounts = new int[5];
        frameCursors = new int[5];
        animFrameMax = new int[5];
        levelMaxes = new int[5];
        lastVisible = new int[5];
        activeSlot = 0;
        rightSoftKey = -1;
        leftSoftKey = -1;
        cellIndexes = new int[16];
        activeItem = -1;
        actionId = -1;
        animFrame = -1;
        actionType = -1;
        lastTime = -1;
        hasSave = false;
        playerAttack = 0;
        // loadSteps and loadArgs both hold 200 entries and are read with the same index
        // range.
        loadSteps = new short[200];
        loadArgs = new int[200];
        // The compound assignment always leaves actionCount at -1 (all 16 bits set), whatever it
        // held before, and the mask then clears bit 5. The stored result is (short)0xFFDF, which
        // is -33.
        actionCount = (short) ((actionCount |= 0xffff) & ~0x20);

        creditY = new short[224];
        creditSpeed = new short[16];
        endingStep = 0;
        attackTable = new short[29];
        attackTable[0] = 0;
        attackTable[1] = 0;
        attackTable[2] = 0;
        attackTable[3] = 0;
        attackTable[4] = 0;
        attackTable[5] = 0;
        attackTable[6] = 0;
        attackTable[7] = 0;
        defenseTable = new short[9];
        defenseTable[0] = 0;
        defenseTable[0] = 0;
        defenseTable[2] = 0;
        defenseTable[5] = 0;
        defenseTable[0] = 0;
        defenseTable[2] = 0;
        defenseTable[2] = 0;
        defenseTable[2] = 0;
        defenseTable[2] = 0;
        cellX2 = new short[25];
        cellY2 = new short[25];
        // All 25 cell coordinates start at -1 on both axes, which keeps them apart from any
        // non-negative cell position.
        for (int index = 0; index < 25; index++) {
            cellX2[index] = -1;
            cellY2[index] = -1;
        }
        menuActive = false;
        blinkTimer = 0;
        loadArchiveIndex();
        pushState(6);
        // animSequences has 16 rows, allocated in the static initializer. This block fills rows 0
        // to 8 and 10 to 14 with six bytes each, so rows 9 and 15 stay null after construction.
        // Rows 4 and 5 are assigned out of order, which has no effect on the result.
        byte[] tmp = { 3, 0, 7, 4, 0, 6 };
        animSequences[0] = tmp;
        blink = false;
        tmp = new byte[] { 3, 1, 3, 1, 2, 8 };
        animSequences[1] = tmp;
        tmp = new byte[] { 0, 7, 3, 1, 9, 0 };
        animSequences[2] = tmp;
        tmp = new byte[] { 7, 6, 4, 3, 7, 6 };
        animSequences[3] = tmp;
        tmp = new byte[] { 3, 9, 7, 1, 0, 0 };
        animSequences[5] = tmp;
        tmp = new byte[] { 1, 7, 9, 3, 0, 0 };
        animSequences[4] = tmp;
        // Rows 6 to 8 share their first five bytes and differ only in the last one. Rows 10 to 14
        // follow the same pattern.
        tmp = new byte[] { 2, 4, 7, 3, 0, 1 };
        animSequences[6] = tmp;
        tmp = new byte[] { 2, 4, 7, 3, 0, 2 };
        animSequences[7] = tmp;
        tmp = new byte[] { 2, 4, 7, 3, 0, 3 };
        animSequences[8] = tmp;
        tmp = new byte[] { 9, 0, 3, 7, 1, 2 };
        animSequences[10] = tmp;
        tmp = new byte[] { 9, 0, 3, 7, 1, 3 };
        animSequences[11] = tmp;
        tmp = new byte[] { 9, 0, 3, 7, 1, 4 };
        animSequences[12] = tmp;
        tmp = new byte[] { 9, 0, 3, 7, 1, 0 };
        animSequences[13] = tmp;
        tmp = new byte[] { 9, 0, 3, 7, 1, 9 };
        animSequences[14] = tmp;
    }

    /**
     * Empty, so nothing is resumed when the canvas comes back on screen. Whatever pauseApp stopped
     * has to be restarted elsewhere.
     */
    public final synchronized void showNotify() {
    }

    /**
     * The platform calls this when the canvas leaves the screen. Here that always pauses the whole
     * application.
     */
    public final void hideNotify() {
        midlet.pauseApp();
    }

	public final void run()
	{
		// Seeds the clock on the first call so the first dt is near zero instead of the whole
		// epoch.
		if( lastFrameTime <= 0L )
		{
			lastFrameTime = System.currentTimeMillis();
		}

		if( gameThread != null )
		{
			long now;
			frameDelta = (int)((now = System.currentTimeMillis()) - lastFrameTime);
			lastFrameTime = now;

			int wait;
			if( needsRepaint && frameDelta < MSPF && (wait = MSPF - frameDelta) > 0 )
			{
				try
				{
					Thread.sleep(wait);
					// Moves time to when the sleep was due to end, so the next dt includes the
					// sleep.
					lastFrameTime = now + wait;
					frameDelta += wait;
				}
				catch(Exception ex){}
			}

			repaint();
			serviceRepaints();

			try
			{
				long interval;
				// Pads the rest of the frame after painting, measured from the adjusted time.
				if( (interval = System.currentTimeMillis() - lastFrameTime) < (long)MSPF )
				{
					Thread.sleep((long)MSPF - interval);
				}
			}
			catch(Exception ex){}

			// The loop keeps going by queueing itself again, and only while gameThread is
			// non-null.
			display.callSerially(this);

			return;
		}

		// Clearing gameThread (as key sequence 1 does) ends the loop and destroys the midlet here.
		midlet.destroyApp(true);
	}

	public final void paint(Graphics graphics)
	{
		keysPressed = pendingPressed;
		keysHeld = pendingHeld;
		pendingPressed = 0;
		pendingReleased = 0;

		// advance each key sequence; a completed sequence toggles its flag
		for (int i = 0; i < 16; i++)
		{
			if( animSequences[i] == null )
				continue;

			// The value at the current position is a bit index, tested as a one-bit mask. A wrong
			// key while any is held restarts the sequence.
			if( isKeyPressed(1 << animSequences[i][sequenceIds[i]]) )
			{
				sequenceIds[i]++;
				if( sequenceIds[i] >= animSequences[i].length )
				{
					sequenceFlags[i] = !sequenceFlags[i];
					sequenceIds[i] = 0;
				}
			}
			else if( anyKeyPressed() )
			{
				sequenceIds[i] = 0;
			}
		}

		if( sequenceFlags[0] )
		{
			blink = !blink;
			sequenceFlags[0] = false;
		}

		if( sequenceFlags[1] )
		{
			resetSaveData();
			saveRecords();
			gameThread = null;
		}

		if( sequenceFlags[2] )
		{
			// The top bit of a stack entry is a flag, and the low 31 bits are the state id.
			if( (slotFlags[stackTop] & 0x7FFFFFFF) == 18 )
				showHint(true, 520);

			sequenceFlags[2] = false;
		}

		if( sequenceFlags[3] )
		{
			if( currentLevel == 0 )
			{
				for (int i = 0; i < frameOffsets.length / 12; i++)
					frameOffsets[i * 12] = 2;

				for (int i = 0; i < allies.length; i++)
				{
					Actor e = allies[i];

					final short itemId = (short)e.attrs[1];

					switch( itemId )
					{
						case 48:
						case 19:
						case 4:
						case 39:
							setEntryState(nextLevel, e.index, 6, itemId, true);
							break;
					}
				}

				selectTarget();
			}
			sequenceFlags[3] = false;
		}

		if( sequenceFlags[4] )
		{
			if( menuFlag )
				actionCount |= 32;

			sequenceFlags[4] = false;
		}

		if( sequenceFlags[5] )
		{
			for (int i = 0; i < spriteIds.length / 6; i++)
				setTileState(i * 6, 1);

			buildVisibleList();

			sequenceFlags[5] = false;

			writeSection(7);
		}

		if( sequenceFlags[6] )
		{
			for (int i = 2; i < healthTable.length / 3; i++)
			{
				final short pskills = healthTable[i * 3];

				// Only records 4 to 98 whose low byte has neither bit 4 nor bit 2 set. 516 is
				// 0x204: bit 4 plus 0x200 in the high nibble. A 0x400 nibble is kept instead.
				if( i > 3 && i < 99 && (pskills & 0xFF & 4) != 4 && (pskills & 0xFF & 2) != 2 )
				{
					if( (pskills & 0xF00) != 1024 )
						healthTable[i * 3] = (short)516;
					else
						healthTable[i * 3] = (short)(4 | (pskills & 0xF00));
				}
			}

			sequenceFlags[6] = false;

			writeSection(8);
			writeSection(9);
		}

		if( sequenceFlags[7] )
		{
			for (int i = 2; i < healthTable.length / 3; i++)
			{
				if( i > 99 && i < 104 )
					healthTable[i * 3] = 4;
			}

			sequenceLooped = true;

			sequenceFlags[7] = false;

			writeSection(8);
			writeSection(9);
		}

		if( sequenceFlags[8] )
		{
			for (int i = 0; i < healthTable.length / 3; i++)
			{
				// The short is sign-extended, so an upper byte of 0xFF shifts to -1, which marks a
				// record with no item table.
				final int type = healthTable[(i * 3) + 1] >> 8;

				if( type != -1 )
				{
					for (short j = 10; j < levelTable[type].length / 2; j++)
					{
						// Entries come in pairs. Starting at pair 10, the low byte of each pair's
						// first short is set to 1.
						levelTable[type][j << 1] &= ~0xFF;
						levelTable[type][j << 1] |= 1;
					}
				}
			}

			sequenceFlags[8] = false;

			writeSection(8);
			writeSection(9);
		}

		if( sequenceFlags[9] )
		{
			runTriggers(recordTimes, -1L, -1);
			sequenceFlags[9] = false;
		}

		if( sequenceFlags[10] )
		{
			// currentChannel is set only for the load, then reset to -1 before saving.
			currentChannel = 2;
			loadSave();
			disableAll();
			currentChannel = -1;
			saveRecords();
			sequenceFlags[10] = false;
		}
		if( sequenceFlags[11] )
		{
			currentChannel = 3;
			loadSave();
			disableAll();
			currentChannel = -1;
			saveRecords();
			sequenceFlags[11] = false;
		}
		if( sequenceFlags[12] )
		{
			currentChannel = 4;
			loadSave();
			disableAll();
			currentChannel = -1;
			saveRecords();
			sequenceFlags[12] = false;
		}
		if( sequenceFlags[13] )
		{
			sequencePlaying = true;
			sequenceFlags[13] = false;
		}
		if( CanvasSetup.isLoaded() )
		{
			if( sequenceFlags[14] )
				sequenceFlags[14] = false;
		}
		if( sequenceFlags[15] )
		{
			sequenceFlags[15] = false;
		}

		screenGraphics = offscreenGraphics;
		runStateAction(stackTop, 2);
		runStateAction(stackTop, 3);

		if( pixelBuffer == null )
		{
			// 36608 = 176 * 208. The back buffer holds the 2x frame, 352 * 416, which is four
			// times as many pixels.
			pixelBuffer = new int[36608];
			scaledPixelBuffer = new int[pixelBuffer.length << 2];
		}

		if( offscreenImage != null )
		{
			try
			{
				offscreenImage.getRGB(pixelBuffer, 0, 176, 0, 0, 176, 208);

				// scale the 176x208 frame up 2x: double each pixel, then copy the row below
				for (int row = 0; row < 208; row++)
				{
					int src = row * 176;
					// Each source row fills two output rows of 352, so dst = src * 4. Row 1 gives
					// src 176 and dst 704.
					int dst = src << 2;
					for (int col = 0; col < 176; col++)
					{
						int pixel = pixelBuffer[src + col];
						scaledPixelBuffer[dst + (col << 1)] = pixel;
						scaledPixelBuffer[dst + (col << 1) + 1] = pixel;
					}
					System.arraycopy(scaledPixelBuffer, dst, scaledPixelBuffer, dst + 352, 352);
				}
			}
			catch(ArrayIndexOutOfBoundsException ex)
			{
				System.out.println("Error !!!");
			}
			drawPixels(graphics, scaledPixelBuffer, 0, 352, 0, 0, 352, 416, false);
		}

		// The indicator blinks, drawn only during the second half of each 2-second period.
		if( sequencePlaying && lastFrameTime % 2000L > 1000L )
		{
			screenGraphics.setClip(0, 0, 176, 208);
			screenGraphics.setColor(0xFF0000);
			screenGraphics.fillArc(86, 1, 3, 3, 0, 360);
			screenGraphics.drawString("Rec", 88, 7, Graphics.HCENTER | Graphics.BASELINE);
		}

		frameCounter++;
		if( interrupted )
		{
			interrupted = false;

			clearInput();

			if( popupVisible )
			{
				if( popupValues != null )
				{
					for (int i = 0; i < popupValues.length; i++)
						popupValues[i] = 6;
				}

				applyTiles(prevSelection, popupValues);
			}

			clearInput();

			runStateAction(stackTop, 7);

			// Resolving needs a non-negative target, and it runs only after state action 7.
			if( popupVisible && prevSelection >= 0 && popupValues != null )
				resolveTiles(prevSelection, popupValues);
		}
	}

	private static void drawIconBar()
	{
		backBuffer.setClip(0, 192, 176, 16);
		backBuffer.setColor(0);
		backBuffer.fillRect(0, 192, 176, 16);

		applyFontGlyph(fonts[0], 0);
		screenGraphics.setClip(0, 193, 176, 15);

		if( layerFlags != null )
		{
			fonts[0].setCurrentLayer(animMode);
			fonts[0].drawString(screenGraphics, layerFlags, 1, 206, 36);
		}

		if( layerOrder != null )
		{
			fonts[0].setCurrentLayer(animMode);
			fonts[0].drawString(screenGraphics, layerOrder, 175, 206, 40);
		}

		cursorVisible = false;
	}

	private static void setSoftKeyLabels(
		int	softKeyRight   ,
		int	softKeyLeft
	)
	{
		byte[]	left, right;
		// Only the low 16 bits count, so both -1 and 0xFFFF mean no label.
		right = ((short)softKeyRight) != -1 ? getChunk( (short)softKeyRight ) : null;
		left = ((short)softKeyLeft) != -1 ? getChunk( (short)softKeyLeft ) : null;

		// The bar is marked dirty only when a label reference changes, not its contents.
		if( layerFlags != left || layerOrder != right )
			cursorVisible = true;

		layerFlags = left;
		layerOrder = right;
	}

	static int readUint16LE(byte[] data, int offset)
	{
		// Bytes 0x34, 0x12 give 0x1234.
		return (data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8);
	}

	private static int readInt32BE(byte[] data, int offset)
	{
		return ((data[offset] & 0xFF) << 24) + ((data[offset + 1] & 0xFF) << 16)
				+ ((data[offset + 2] & 0xFF) << 8) + (data[offset + 3] & 0xFF);
	}

	static int readInt32LE(byte[] data, int offset)
	{
		return ((data[offset + 3] & 0xFF) << 24) + ((data[offset + 2] & 0xFF) << 16)
				+ ((data[offset + 1] & 0xFF) << 8) + (data[offset] & 0xFF);
	}

	/**
	 * Returns the offset just past the written bytes, so writes can be chained.
	 */
	private static int writeInt32BE(byte[] data, int offset, int val)
	{
		data[offset] = (byte)(val >>> 24);
		data[offset + 1] = (byte)(val >> 16);
		data[offset + 2] = (byte)(val >> 8);
		data[offset + 3] = (byte)val;

		return offset + 4;
	}

	private static int writeInt16LE(byte[] data, int offset, int val)
	{
		data[offset] = (byte)val;
		data[offset + 1] = (byte)(val >> 8);
		return offset + 2;
	}

	private static short[] readShortArray(DataInputStream dis, int multi)
	{
		try
		{
			// The stored count is multiplied by multi. A negative count, or a failed read of the
			// count, returns null.
			short[] arr = new short[dis.readInt() * multi];

			// a short read keeps what was read so far
			try
			{
				for (int i = 0; i < arr.length; i++)
					arr[i] = dis.readShort();
			}
			catch(Exception ex){}

			return arr;
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	private static int[] readIntArray(DataInputStream dis, int multi)
	{
		try
		{
			int[] arr = new int[dis.readInt()];

			// a short read keeps what was read so far
			try
			{
				for (int i = 0; i < arr.length; i++)
					arr[i] = dis.readInt();
			}
			catch(Exception ex){}

			return arr;
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	private static byte[] readByteArray(DataInputStream dis, int n)
	{
		try
		{
			byte[] arr = new byte[dis.readInt()];
			dis.readFully(arr);
			return arr;
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	/**
	 * Before a new state goes on top, a flagged top entry has its flag cleared and runs action 4.
	 * The new entry then runs action 0.
	 */
	private static void pushState(int state)
	{
		if( stackTop >= 0 && (slotFlags[stackTop] & 0x80000000) != 0 )
		{
			slotFlags[stackTop] &= 0x7FFFFFFF;
			runStateAction(stackTop, 4);
		}

		slotFlags[++stackTop] = state;
		// Saves writePos one slot above the new level so popState can restore it.
		frameAddresses[stackTop + 1] = writePos;
		runStateAction(stackTop, 0);
	}

	private static void popState()
	{
		if( (slotFlags[stackTop] & 0x80000000) != 0 )
		{
			slotFlags[stackTop] &= 0x7FFFFFFF;
			runStateAction(stackTop, 4);
		}

		// Action 1 runs before the slot is cleared to -1.
		runStateAction(stackTop, 1);
		slotFlags[stackTop--] = -1;
		writePos = frameAddresses[stackTop + 1];
	}

	private static void replaceState(int state, boolean resetStack)
	{
		if( stackTop >= 0 )
			popState();

		if( resetStack )
		{
			// Empties the stack so the pushed state becomes the only entry.
			while( stackTop >= 0 )
				popState();
		}

		pushState(state);
	}

	public static final void popUntil(int state)
	{
		// Never pops the bottom entry. It stops at the first entry whose id matches.
		while( stackTop > 0 && (slotFlags[stackTop] & 0x7FFFFFFF) != state )
			popState();
	}

	private static int currentStateId()
	{
		// Assumes the stack is not empty.
		return slotFlags[stackTop] & 0x7FFFFFFF;
	}

    private static void runStateAction(int slot, int event) {
        // backBuffer is pointed at screenGraphics on every call, so the layer drawing below goes
        // to the same Graphics as paintClipRegions.
        backBuffer = screenGraphics;
        // the high bit of a state's flags marks that its entry (event 5) has already run
        if (event == 3 && (slotFlags[stackTop] & 0x80000000) == 0) {
            return;
        }
        // The high bit is set before the nested entry call, so entry runs once per state and paint
        // (event 3) is allowed from then on. The state's own update below then runs in the same
        // call.
        if (event == 2 && (slotFlags[stackTop] & 0x80000000) == 0) {
            slotFlags[stackTop] |= 0x80000000;
            runStateAction(slot, 5);
        }
        // The isKeyPressed test sits outside the event check, so when that menu is active
        // targetX and actionPending are reset on every event, not only on events 0 and 4.
        if ((event == 0 || event == 4) && ((slotFlags[stackTop] & 0x7FFFFFFF) == 1 || (slotFlags[stackTop] & 0x7FFFFFFF) == 2 || (slotFlags[stackTop] & 0x7FFFFFFF) == 3 || (slotFlags[stackTop] & 0x7FFFFFFF) == 27) || isKeyPressed(393248)) {
            targetX = 0;
            actionPending = false;
        }
        // The state's own handler sees every event before the shared handling below.
        handleState(slotFlags[stackTop] & 0x7FFFFFFF, slot, event);
        switch (event) {
        case 1:
            actionIndex[slot] = -1;
            break;
        case 2:
            // Update-time selection runs only when dialogOpen is clear, or when the state is 14, or
            // when the top action is 18.
            if (!dialogOpen || (slotFlags[stackTop] & 0x7FFFFFFF) == 14 || actionIndex[stackTop] == 18) {
                switch (slotFlags[stackTop] & 0x7FFFFFFF) {
                case 0:
                    if (turnEnded) {
                        // The cast is applied before the mask. setSoftKeys(2, 8) runs only when
                        // bit 2 of attribute 6 is clear.
                        int selection = (short) pickups[topicActors[currentTopic]].attrs[6] & 2;
                        if (selection == 0) {
                            setSoftKeys(2, 8);
                        }
                    }
                    break;
                case 7:
                    if (actionIndex[stackTop] != -1 && actionDelay == 0 && !turnEnded && (currentLevel == 3 || currentLevel == 4 || currentLevel == 5 || currentLevel == 8) && questionCount > 1) {
                        if (talkMode == 2) {
                            setSoftKeys(panelSoftKeys[actionIndex[stackTop]][0], panelSoftKeys[actionIndex[stackTop]][1]);
                        } else {
                            setSoftKeys(0, panelSoftKeys[actionIndex[stackTop]][1]);
                        }
                    }
                    break;
                case 18:
                    if (shadowMode == 99) {
                        setSoftKeys(0, 0);
                    } else if (shadowMode == 0) {
                        setSoftKeys(0, 9);
                    }
                    if (highlightedOption == 1) {
                        if (shadowMode != 6 || hasActiveEntry()) {
                            setSoftKeys(0, 9);
                        } else {
                            setSoftKeys(24, 9);
                        }
                    } else if (highlightedOption != 6 && highlightedOption == 8) {
                        if (shadowMode == 1) {
                            setSoftKeys(2, 9);
                        }
                    }
                    // The last setSoftKeys wins. For shadowMode 99 the result is (0, 0),
                    // whatever the highlightedOption branch chose.
                    if (shadowMode != 99) {
                        break;
                    }
                    setSoftKeys(0, 0);
                }
            }
            int focusedIndex = -1;
            // rightSoftKey takes precedence over leftSoftKey. softKeyButtons holds 3 shorts per button, and
            // the middle one is the opcode run here. For example, index 2 reads softKeyButtons[7].
            if (isKeyPressed(65536) && rightSoftKey != -1) {
                focusedIndex = rightSoftKey;
            } else if (isKeyPressed(131072) && leftSoftKey != -1) {
                focusedIndex = leftSoftKey;
            }
            if (focusedIndex != -1) {
                executeOpcode(softKeyButtons[focusedIndex * 3 + 1], 0);
            }
            if (currentStateId() != 15 && currentStateId() != 14 && currentStateId() != 5 && currentStateId() != 4) {
                int delta = frameDelta;
                if (slotsEnabled) {
                    if (slotRewards != null && slotCosts != null) {
                        for (int player = 0; player < 2; player++) {
                            // slotRewards has 7 ints per player and slotCosts has 8. For
                            // player 1, A uses indices 7..13 and B uses 8..15.
                            int playerBase = player * 7;
                            int sliderBase = player << 3;
                            if (slotRewards[playerBase + 6] == 1 && slotCosts[sliderBase + 5] == 1) {
                                slotRewards[playerBase + 5] += delta;
                                // The two limits are pulled up to the accumulated value once it
                                // passes them. The equality test below therefore succeeds on the
                                // first frame the value has reached both limits.
                                if (slotRewards[playerBase + 5] >= slotCosts[sliderBase + 6]) {
                                    slotCosts[sliderBase + 6] = slotRewards[playerBase + 5];
                                }
                                if (slotRewards[playerBase + 5] >= slotCosts[sliderBase + 7]) {
                                    slotCosts[sliderBase + 7] = slotRewards[playerBase + 5];
                                }
                                if (slotRewards[playerBase + 5] == slotCosts[sliderBase + 6] && slotRewards[playerBase + 5] == slotCosts[sliderBase + 7]) {
                                    // The + binds tighter than |, so the key is 256 | (player +
                                    // 4): 260 for player 0 and 261 for player 1. Both enable flags
                                    // are cleared right after, so the key is pushed only once per
                                    // region.
                                    pushKey(256 | player + 4);
                                    slotRewards[playerBase + 6] = 0;
                                    slotCosts[sliderBase + 5] = 0;
                                } else if (!dialogOpen) {
                                    setFlag(10, 1);
                                    setFlag(8, 1);
                                }
                            }
                        }
                    }
                }
            }
            if (actors != null) {
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i] != null && actors[i].active) {
                        final Actor actor = actors[i];
                        if (actor.active) {
                            // Only actors with attribute bit 4 go through the filters. Each one is
                            // enabled first, and any failing test disables it again. Actors
                            // without the bit are always disabled.
                            if (((short) actor.attrs[6] & 4) != 0) {
                                actor.enable();
                                // A stageIndex of -1 turns off the level mask test.
                                if (stageIndex != -1 && ((short) actor.attrs[4] & stageIndex) == 0) {
                                    actor.disable();
                                }
                                if (actor.kind == 1 || actor.kind == 2) {
                                    // For kinds 1 and 2, when difficulty bit 1 is set the actor
                                    // needs a matching bit in params[4]. When it is clear, either
                                    // a matching bit or the 65536 bit in params[4] keeps the actor
                                    // enabled.
                                    if ((difficulty & 1) != 0 && (difficulty & actor.props[4]) == 0) {
                                        actor.disable();
                                    } else if ((difficulty & actor.props[4]) == 0 && (actor.props[4] & 65536) == 0) {
                                        actor.disable();
                                    }
                                } else if (actor.kind == 4) {
                                    if ((difficulty & 1) == 0) {
                                        actor.disable();
                                    }
                                } else if (actor.kind == 3 && (difficulty & actor.props[3]) == 0) {
                                    actor.disable();
                                }
                                if (selectedOption == 1 || selectedOption == 4) {
                                    if (((short) actor.attrs[6] & 32) == 0) {
                                        actor.disable();
                                    }
                                }
                                if (selectedOption == 2 && ((short) actor.attrs[6] & 32) != 0) {
                                    actor.disable();
                                }
                            } else {
                                actor.disable();
                            }
                            // The update runs even for actors that were just disabled. Attribute
                            // bit 2 picks the fixed update.
                            if (((short) actor.attrs[6] & 2) != 0) {
                                actor.updateFixed();
                            } else {
                                actor.update();
                            }
                        }
                    }
                }
            }
            // Animations do not advance in batch mode or in states 15, 5 and 4.
            if (!levelFailed) {
                if ((slotFlags[stackTop] & 0x7FFFFFFF) != 15) {
                    if ((slotFlags[stackTop] & 0x7FFFFFFF) != 5) {
                        if ((slotFlags[stackTop] & 0x7FFFFFFF) != 4) {
                            advanceAnimations(-1, false, frameDelta);
                        }
                    }
                }
            }
            if (selectedSlot > 0) {
                selectedSlot--;
                requestRedraw(slot);
            }
            if (slotScroll > 0) {
                // At most 75 is taken off per frame, so one long frame cannot end the countdown
                // early. Once the count reaches zero or below, the outer test stops both branches,
                // so stop or play happens only once.
                if ((slotScroll -= Math.min(frameDelta, 75)) <= 0 && waveActive) {
                    if (lastSlot == 86) {
                        Sound.stop(lastSlot);
                    }
                    waveActive = false;
                } else if (slotScroll <= 0 && lastSlot >= 0) {
                    Sound.play(lastSlot, 2);
                }
            }
            if (hasCursor() && (getCursorMode() == 512 || getCursorMode() == 1024 || getCursorMode() == 2048)) {
                setCellValue(1, 8, 7, -1);
                break;
            }
            break;
        case 3:
            if (currentLevel != 0) {
                if (!levelFailed) {
                    paintClipRegions(screenGraphics);
                }
                if (cursorVisible && (slotFlags[stackTop] & 0x7FFFFFFF) != 6) {
                    drawIconBar();
                }
            }
            int layer = 9;
            // The pre-decrement means the loop visits layers 8 down to 2. Layers 8 and 3 are never
            // drawn here. Layer 7 is drawn later, after the highlight step, and layer 4 is skipped
            // in state 0. That leaves 6, 5, 4 and 2, in that order.
            while (layer > 2) {
                if (--layer != 7) {
                    if ((slotFlags[stackTop] & 0x7FFFFFFF) != 0 || layer != 4) {
                        if (layer != 3 && layer != 8) {
                            if (layer == 4) {
                                // The clip set here stays on backBuffer for every layer drawn
                                // after it in this pass.
                                backBuffer.setClip(0, 16, 176, 144);
                                drawLayer(backBuffer, layer, false);
                            } else {
                                drawLayer(backBuffer, layer, true);
                            }
                        }
                    }
                }
            }
            // All queued copies of key 20 are dropped, so highlights are repainted at most once
            // per paint.
            if (removeKey(20)) {
                removeAllKeys(20);
                if (actionIndex[slot] != 23) {
                    setFlag(8, 1);
                    repaintHighlights();
                } else {
                    setFlag(10, 1);
                    if (canInput) {
                        paintPanel(10, 0, 0);
                        if (!levelFailed) {
                            paintClipRegions(screenGraphics);
                        }
                    }
                }
            }
            // Layer 7 is drawn after the highlight repaint, so it ends up above it.
            drawLayer(backBuffer, 7, true);
            if (removeKey(21)) {
                removeAllKeys(21);
                if (playerTargetY == 0) {
                    paintPanel(4, 0, 0);
                } else {
                    paintPanel(4, -82, 0);
                }
                setFlag(4, 1);
                drawLayer(backBuffer, 2, true);
            }
            if (currentLevel == 0 && cursorVisible) {
                drawIconBar();
                setFlag(10, 1);
                break;
            }
            break;
        case 4:
            // The cursor is saved before input is cleared. Events 4 and 6 hide the same ten
            // sprites.
            saveCursor();
            clearInput();
            setSpriteFlag(actionCodes[24], false);
            setSpriteFlag(actionCodes[25], false);
            setSpriteFlag(actionCodes[16], false);
            setSpriteFlag(actionCodes[17], false);
            setSpriteFlag(actionCodes[18], false);
            setSpriteFlag(actionCodes[19], false);
            setSpriteFlag(actionCodes[12], false);
            setSpriteFlag(actionCodes[13], false);
            setSpriteFlag(actionCodes[14], false);
            setSpriteFlag(actionCodes[15], false);
            break;
        case 5:
            requestRedraw(slot);
            // An actionIndex of -1 (set by event 1) means no action is bound. The selection then
            // comes from the state alone. Otherwise it comes from the action's panelSoftKeys row, as
            // [0] and [1], but only while actionDelay is 0.
            if (actionIndex[slot] == -1) {
                switch (slotFlags[stackTop] & 0x7FFFFFFF) {
                case 0:
                    if ((getCursorMode() & 0x80) == 128) {
                        setSoftKeys(0, 0);
                    } else {
                        final int currentLevel = GameCanvas.currentLevel;
                        int n;
                        if (currentLevel == 0) {
                            n = 9;
                        } else {
                            n = 8;
                        }
                        setSoftKeys(0, n);
                    }
                    break;
                case 1:
                    setSoftKeys(player.props[11], player.props[10]);
                    break;
                case 2:
                    if (optionsVisible) {
                        if (selectedOption != 2 && selectedOption != 4 && selectedOption != 5) {
                            if (optionCount == 1) {
                                setSoftKeys(3, 9);
                            } else {
                                setSoftKeys(0, 9);
                            }
                        } else {
                            setSoftKeys(0, 9);
                        }
                    } else if (optionCount == 1) {
                        setSoftKeys(3, 9);
                    } else {
                        setSoftKeys(0, 9);
                    }
                    break;
                case 3:
                    setSoftKeys(3, 9);
                    break;
                case 7:
                    if (!turnEnded) {
                        setSoftKeys(player.props[11], player.props[10]);
                    }
                    break;
                case 8:
                    setSoftKeys(-1, -1);
                    break;
                case 12:
                    setSoftKeys(0, 0);
                    break;
                case 15:
                    setSoftKeys(getLastCommandParam(12), getLastCommandParam(13));
                    break;
                case 18:
                    if (highlightedOption == 5) {
                        setSoftKeys(player.props[11], player.props[10]);
                    } else {
                        setSoftKeys(0, 9);
                    }
                    break;
                case 24:
                    setSoftKeys(0, 9);
                    break;
                case 25:
                    setSoftKeys(3, 9);
                    break;
                case 27:
                    setSoftKeys(3, 9);
                    break;
                case 29:
                    setSoftKeys(0, 9);
                    break;
                case 31:
                    setSoftKeys(0, 5);
                    break;
                }
            } else if (actionDelay == 0) {
                if ((slotFlags[stackTop] & 0x7FFFFFFF) == 7) {
                    if (!turnEnded) {
                        if (currentLevel == 3 || currentLevel == 4 || currentLevel == 5 || currentLevel == 8) {
                            setSoftKeys(0, panelSoftKeys[actionIndex[slot]][1]);
                        } else if (talkMode == 1) {
                            setSoftKeys(0, panelSoftKeys[actionIndex[slot]][1]);
                        } else {
                            setSoftKeys(panelSoftKeys[actionIndex[slot]][0], panelSoftKeys[actionIndex[slot]][1]);
                        }
                    } else {
                        setSoftKeys(panelSoftKeys[actionIndex[slot]][0], panelSoftKeys[actionIndex[slot]][1]);
                    }
                } else if ((slotFlags[stackTop] & 0x7FFFFFFF) == 4) {
                    if ((actionPhase != 0 && actionX != -1) || actionType == 3) {
                        setSoftKeys(panelSoftKeys[actionIndex[slot]][0], panelSoftKeys[actionIndex[slot]][1]);
                    } else {
                        setSoftKeys(panelSoftKeys[actionIndex[slot]][0], 0);
                    }
                } else if ((slotFlags[stackTop] & 0x7FFFFFFF) == 5) {
                    if (actionHit) {
                        setSoftKeys(panelSoftKeys[actionIndex[slot]][0], 0);
                    } else {
                        setSoftKeys(panelSoftKeys[actionIndex[slot]][0], panelSoftKeys[actionIndex[slot]][1]);
                    }
                } else if ((slotFlags[stackTop] & 0x7FFFFFFF) == 9) {
                    if (cameraLocked) {
                        setSoftKeys(0, 1);
                    } else {
                        setSoftKeys(panelSoftKeys[actionIndex[slot]][0], panelSoftKeys[actionIndex[slot]][1]);
                    }
                } else if ((slotFlags[stackTop] & 0x7FFFFFFF) == 14) {
                    if (actionIndex[slot] == 21 && menuFlag) {
                        setSoftKeys(0, 1);
                    } else {
                        setSoftKeys(panelSoftKeys[actionIndex[slot]][0], panelSoftKeys[actionIndex[slot]][1]);
                    }
                } else {
                    setSoftKeys(panelSoftKeys[actionIndex[slot]][0], panelSoftKeys[actionIndex[slot]][1]);
                }
            }
            clearInput();
            break;
        case 6:
            saveCursor();
            clearInput();
            setSpriteFlag(actionCodes[24], false);
            setSpriteFlag(actionCodes[25], false);
            setSpriteFlag(actionCodes[16], false);
            setSpriteFlag(actionCodes[17], false);
            setSpriteFlag(actionCodes[18], false);
            setSpriteFlag(actionCodes[19], false);
            setSpriteFlag(actionCodes[12], false);
            setSpriteFlag(actionCodes[13], false);
            setSpriteFlag(actionCodes[14], false);
            setSpriteFlag(actionCodes[15], false);
            // waveActive records that sound 86 was started, so it is not started twice. The countdown
            // in the update event stops it and clears the flag.
            if (!waveActive) {
                waveActive = Sound.play(86);
            }
            break;
        case 7:
            scriptRunning = true;
            frameCursors[activeSlot] = animFrameMax[activeSlot];
            // Animation slots are normally jumped to their last frame. A row whose first entry is
            // 5380 is rewound to frame 0 instead.
            if (animTable[activeSlot][0] == 5380) {
                frameCursors[activeSlot] = 0;
            }
            if ((slotFlags[stackTop] & 0x7FFFFFFF) != 4) {
                if ((slotFlags[stackTop] & 0x7FFFFFFF) != 5) {
                    if ((slotFlags[stackTop] & 0x7FFFFFFF) != 8) {
                        if ((slotFlags[stackTop] & 0x7FFFFFFF) != 15) {
                            if ((slotFlags[stackTop] & 0x7FFFFFFF) != 14) {
                                if ((slotFlags[stackTop] & 0x7FFFFFFF) != 9) {
                                    if ((slotFlags[stackTop] & 0x7FFFFFFF) != 11) {
                                        if ((slotFlags[stackTop] & 0x7FFFFFFF) != 31) {
                                            if ((slotFlags[stackTop] & 0x7FFFFFFF) != 12) {
                                                if ((slotFlags[stackTop] & 0x7FFFFFFF) != 17) {
                                                    if ((slotFlags[stackTop] & 0x7FFFFFFF) != 10) {
                                                        if (currentLevel != -1) {
                                                            if (currentLevel == 0 && scriptRunning) {
                                                                activeItem = actionId;
                                                            }
                                                            executeOpcode(25, 0);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Four update frames each request a redraw of the slot through the selectedSlot
            // countdown.
            selectedSlot = 4;
            if ((slotFlags[stackTop] & 0x7FFFFFFF) == 14) {
                if (actionIndex[slot] == 23 || actionIndex[slot] == 22 || actionIndex[slot] == 21) {
                    setSpriteFlag(actionCodes[16], true);
                    setSpriteFlag(actionCodes[17], true);
                }
                // An immediate update and paint is forced for state 14. levelFailed is briefly
                // cleared for action 22 so animations advance and clip regions are painted in that
                // pass, then it is set again.
                if (levelFailed && actionIndex[slot] == 22) {
                    levelFailed = false;
                    runStateAction(slot, 2);
                    runStateAction(slot, 3);
                    levelFailed = true;
                } else {
                    runStateAction(slot, 2);
                    runStateAction(slot, 3);
                }
                // The state is checked again because the update just run may have moved to another
                // state. The sprites are hidden only if state 14 is still current, and only when
                // their codes are not -1.
                if ((slotFlags[stackTop] & 0x7FFFFFFF) == 14) {
                    if (actionCodes[22] != -1) {
                        setSpriteFlag(actionCodes[22], false);
                    }
                    if (actionCodes[23] != -1) {
                        setSpriteFlag(actionCodes[23], false);
                    }
                }
                break;
            }
            break;
        }
    }

    private static void resetSpriteTables() {
        spriteCount = 0;
        // Restores spriteIdPool to the order 0..149 and clears every slot, so the next ids handed
        // out start again from 0.
        for (short index = 0; index < 150; index += 1) {
            spriteIdPool[index] = index;
            spriteFonts[index] = null;
            spriteTickSteps[index] = 65536;
            spriteTickFractions[index] = 0;
            spriteOwners[index] = -1;
            spritePrevOwners[index] = -2;
            spriteOwnerParams[index] = -1;
            spritePrevOwnerParams[index] = -2;
        }
    }

    private static short createSpriteInternal(BitmapFont font, int sequence, int x, int y, int animation, int layer, int flags, boolean visible, boolean ignoredFlag, int ignoredFirst, int ignoredSecond, int priority, int rotation, int group) {
        // Returns -1 once all 150 ids are taken. Every sprite setter ignores negative ids, so
        // callers can pass the result on unchecked.
        if (spriteCount >= 150) {
            return -1;
        }
        // spriteIdPool is a pool of ids. Its first spriteCount entries are in use, and the next
        // create takes the entry at spriteCount.
        final short id = spriteIdPool[spriteCount];
        spriteCount += 1;
        spriteDrawnX[id] = 0;
        spriteDrawnY[id] = 0;
        spriteBoxX[id] = 0;
        spriteBoxY[id] = 0;
        spriteBoxWidth[id] = 0;
        spriteBoxHeight[id] = 0;
        particleHeight[id] = 0;
        particleValue[id] = 0;
        spriteStatus[id] = 0;
        spriteAnchors[id] = 0;
        if (id >= 0) {
            spriteFonts[id] = font;
            spriteFontLayers[id] = (byte)sequence;
            spriteX[id] = (short)x;
            spriteY[id] = (short)y;
            spriteAnchors[id] = (byte)rotation;
            // The font has to be stored first, because setSpriteAnimation reads the frame duration
            // from spriteFonts[id].
            setSpriteAnimation(id, animation, 0);
            spriteDrawLayers[id] = (byte)layer;
            spritePlayModes[id] = (byte)flags;
            // Bit 1 carries the visible argument, and bit 64 is the same enable bit that
            // setSpriteFlag toggles. Arguments are narrowed: x and y to short, the rest to byte,
            // so values outside those ranges wrap.
            spriteStatus[id] |= (byte)(visible ? 1 : 0);
            spriteStatus[id] |= 64;
            spriteNextAnimations[id] = -1;
            spriteNextPlayModes[id] = -1;
            particleWidth[id] = (short)priority;
            spriteTickSteps[id] = 65536;
            spriteTickFractions[id] = 0;
            setSpriteClipPreset(id, 0);
            spriteGroups[id] = (byte)group;
        }
        return id;
    }

    /**
     * Creates with priority and rotation 0. Returns -1 when no id is free.
     */
    public static final short createSprite(BitmapFont bitmapFont, int sequence, int x, int y, int animation, int layer, int flags, boolean visible, int group) {
        return createSpriteInternal(bitmapFont, 0, x, y, animation, layer, flags, visible, false, -1, -1, 0, 0, group);
    }

    private static void moveSprite(short id, int sequence, int flags, int ignored) {
        // Always restarts the sequence and uses group 2.
        placeSprite(id, sequence, flags, true, 2);
    }

    public static final void placeSprite(short id, int sequence, int flags, boolean restart, int group) {
        if (id < 0) {
            return;
        }
        // When restart is false and the sequence is unchanged, the current frame and timer are
        // kept. Otherwise the sprite goes back to frame 0.
        if (restart || spriteAnimations[id] != sequence) {
            setSpriteAnimation(id, sequence, 0);
        }
        spritePlayModes[id] = (byte)flags;
        spriteNextAnimations[id] = -1;
        spriteNextPlayModes[id] = 0;
        particleWidth[id] = 0;
        spriteGroups[id] = (byte)group;
    }

    public static final void setSpriteFlag(short id, boolean enabled) {
        if (id < 0) {
            return;
        }
        if (enabled) {
            spriteStatus[id] |= 0x40;
        } else {
            // -65 is ~0x40 as a byte, so only the enable bit is cleared.
            spriteStatus[id] &= (byte)-65;
        }
        // The 0x20 bit is set on every change, as setSpriteAnimation also does.
        spriteStatus[id] |= 0x20;
    }

    private static void setSpritePriority(short id, int priority) {
        if (id >= 0) {
            particleWidth[id] = (short)priority;
        }
    }

    private static void setSpriteAnimation(short id, int sequence, int frame) {
        if (id < 0) {
            return;
        }
        spriteAnimations[id] = (byte)sequence;
        spriteFrameIndices[id] = (byte)frame;
        spriteFrameTimers[id] = 0;
        if (spriteFonts[id] != null) {
            // With no font, the frame timer stays at 0. The duration is cast to byte, so values
            // above 127 wrap to negative.
            spriteFrameTimers[id] = (byte)spriteFonts[id].getPartValue(sequence, frame);
        }
        spriteStatus[id] |= 0x20;
    }

    private static void setSpriteVisible(short id) {
        if (id < 0) {
            return;
        }
        spriteStatus[id] |= 0x8;
    }

    public static final void lockSprite(short id) {
        if (id < 0) {
            return;
        }
        spriteStatus[id] |= 0x4;
    }

    public static final void unlockSprite(short id) {
        if (id < 0) {
            return;
        }
        // -5 is ~0x4 as a byte, so this clears only the bit that lockSprite sets.
        spriteStatus[id] &= (byte)-5;
    }

    public static final void setSpritePosition(short id, int x, int y) {
        if (id < 0) {
            return;
        }
        spriteX[id] = (short)x;
        spriteY[id] = (short)y;
    }

    public static final void setSpriteFontLayer(short id, int index) {
        if (id < 0) {
            return;
        }
        spriteFontLayers[id] = (byte)index;
    }

    public static final short releaseSprite(short id) {
        // Returns -1 so the caller can write id = releaseSprite(id). An id of -1 goes through
        // unchanged.
        if (id != -1) {
            setSpriteVisible(id);
            unlockSprite(id);
            id = -1;
        }
        return id;
    }

	public static final void advanceAnimations(int layer, boolean skipUpdate, int speed) {
		int i = 0;
		// i is not advanced after a removal, so the slot swapped in from the end is checked at the
		// same index. The removed slot is parked just past spriteCount.
		while (i < spriteCount) {
			short slot = spriteIdPool[i];
			if ((spriteStatus[slot] & 0x10) != 0) {
				// remove a finished sprite by swapping it with the last active one
				if (spriteCount > 0) {
					spriteCount--;
					short removed = spriteIdPool[i];
					spriteIdPool[i] = spriteIdPool[spriteCount];
					spriteIdPool[spriteCount] = removed;
					spriteFonts[removed] = null;
					// Owner fields go back to -1 (no owner), and the previous values become -2 so
					// they can never equal a current -1.
					spriteOwners[removed] = -1;
					spritePrevOwners[removed] = -2;
					spriteOwnerParams[removed] = -1;
					spritePrevOwnerParams[removed] = -2;
				}
				continue;
			}
			i++;
		}
		if (!skipUpdate) {
			for (int j = 0; j < spriteCount; j++) {
				short slot = spriteIdPool[j];
				if ((layer == -1 || layer == spriteDrawLayers[slot]) && (layer != -1 || layer != 8)) {
					// Held sprites (flag 4) and negative slots are not advanced.
					if (slot >= 0 && (spriteStatus[slot] & 4) == 0) {
						// An ended sprite (flag 8) is only marked with 0x10 here. The sweep at the
						// top of the next call frees it, so it stays listed for one more pass.
						boolean ended = (spriteStatus[slot] & 8) != 0;
						if (ended) {
							spriteStatus[slot] |= 0x10;
						}
						BitmapFont sprite = spriteFonts[slot];
						if (!ended) {
							// speed is a percentage turned into a 16.16 fixed-point step per call,
							// speed * 65536 / 100. So 100 gives 65536, one frame tick per call,
							// and 50 gives 32768, one tick every second call.
							spriteTickSteps[slot] = (int) (((long) (speed << 16) << 32) / 6553600L >> 16);
							spriteTickFractions[slot] += spriteTickSteps[slot];
							int steps;
							// Whole ticks are taken out and the fraction is carried to the next
							// call. With speed 150 the first call yields 1 tick and keeps 32768;
							// the second yields 2 ticks and keeps 0.
							if (spriteTickFractions[slot] >= 65536) {
								steps = spriteTickFractions[slot] >> 16;
								spriteTickFractions[slot] -= steps << 16;
							} else {
								steps = 0;
							}
							// -1 means no owner. Nothing is repositioned while the top state, with
							// the sign bit masked off, is 8.
							if (spriteOwners[slot] != -1 && (slotFlags[stackTop] & 0x7fffffff) != 8) {
								int owner = spriteOwners[slot];
								Actor actor;
								// The actor is followed only for group 0 and only while it still
								// points back at this slot, so a stale owner id moves nothing.
								if (spriteGroups[slot] == 0 && actors != null && owner < actors.length
										&& actors[owner].spriteId == slot && (actor = actors[owner]).active) {
									if (((short) actor.attrs[6] & 2) != 0) {
										if (actor.kind == 4) {
											// positioned when drawn
										} else if (actor.kind == 3 && actor.sheet != null) {
											int worldX = actor.getX();
											int worldY = actor.getY();
											int screenX = toScreenX(worldX);
											int screenY = toScreenY(worldY);
											setSpritePriority(actor.spriteId, actor.props[2]);
											if (((short) actor.attrs[6] & 1) != 0) {
												// Attribute bit 1 shifts the sprite right by
												// measuredBounds[2], the width last measured into
												// measuredBounds.
												screenX += measuredBounds[2];
											}
											setSpritePosition(actor.spriteId, screenX, screenY);
											if (containsId(actor.index) && actor.index == 1
													&& !(slotValues[0] == slotX[0] && slotMaxValues[0] == slotY[0])) {
												drawMap(backgroundGraphics, true);
											}
										}
									}
								}
							}
							if (sprite != null) {
								while (steps > 0) {
									spriteFrameTimers[slot]--;
									// The frame timer counts ticks. Every time it runs out, flag
									// 0x20 is set.
									if (spriteFrameTimers[slot] <= 0) {
										int nextFrame = spriteFrameIndices[slot] + 1;
										byte sequence = spriteAnimations[slot];
										int frameCount = sprite.getFrameValue(sequence);
										spriteStatus[slot] |= 0x20;
										// Mode 4 restarts at frame 0 each time its timer runs out
										// and fires the end key every time.
										if (spritePlayModes[slot] == 4) {
											spriteFrameTimers[slot] = (byte) sprite.getPartValue(sequence, 0);
											spriteFrameIndices[slot] = 0;
											pushKey(particleWidth[slot]);
										} else if (nextFrame >= frameCount) {
											// Mode 1 switches to the queued next sequence and mode
											// at frame 0, or marks the sprite ended when nothing
											// is queued.
											if (spritePlayModes[slot] == 1) {
												if (spriteNextAnimations[slot] != -1) {
													byte next = spriteAnimations[slot] = spriteNextAnimations[slot];
													spritePlayModes[slot] = spriteNextPlayModes[slot];
													spriteNextAnimations[slot] = -1;
													nextFrame = 0;
													spriteFrameTimers[slot] = (byte) sprite.getPartValue(next, 0);
												} else {
													spriteStatus[slot] |= 8;
													pushKey(particleWidth[slot]);
												}
											} else if (spritePlayModes[slot] == 2) {
												nextFrame = 0;
												spriteFrameTimers[slot] = (byte) sprite.getPartValue(sequence, 0);
												pushKey(particleWidth[slot]);
											} else if (spritePlayModes[slot] == 3) {
												nextFrame = frameCount - 1;
												spriteFrameTimers[slot] = (byte) sprite.getPartValue(sequence, nextFrame);
												spriteStatus[slot] |= 4;
												pushKey(particleWidth[slot]);
											}
											spriteFrameIndices[slot] = (byte) nextFrame;
										} else {
											int frameFlags = sprite.getPartFlags(sequence, nextFrame);
											// Frame flags 0x10 and 0x20 fire separate keys when
											// this frame is entered.
											if ((frameFlags & 0x10) != 0) {
												pushKey(particleHeight[slot]);
											}
											if ((frameFlags & 0x20) != 0) {
												pushKey(particleValue[slot]);
											}
											spriteFrameIndices[slot] = (byte) nextFrame;
											spriteFrameTimers[slot] = (byte) sprite.getPartValue(sequence, nextFrame);
										}
									}
									// Once a sprite is held or ended, the remaining ticks of this
									// call are dropped.
									if (--steps > 0 && (spriteStatus[slot] & 0xc) != 0) {
										steps = 0;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private static void drawLayer(Graphics graphics, int layer, boolean clip) {
		for (int i = 0; i < spriteCount; i++) {
			short slot = spriteIdPool[i];
			if (spriteDrawLayers[slot] == layer) {
				// Only visible (0x40), not-ended, owned sprites get special handling; the rest go
				// straight to drawSprite.
				if ((spriteStatus[slot] & 8) == 0 && (spriteStatus[slot] & 0x40) != 0 && spriteOwners[slot] != -1) {
					int owner = spriteOwners[slot];
					byte group = spriteGroups[slot];
					// false when the sprite was handled here and needs no default drawing
					boolean drawDefault;
					if (group == 0) {
						if (actors != null && owner < actors.length && actors[owner].spriteId == slot) {
							Actor actor = actors[owner];
							Graphics buffer = backBuffer;
							if (actor.active) {
								if (((short) actor.attrs[6] & 4) != 0) {
									// Kinds 1 and 2 reach the final else and are not drawn at all.
									if (actor.kind != 1 && actor.kind != 2 && actor.kind != 2) {
										if (actor.kind == 4) {
											slotValues[0] = slotX[0];
											slotMaxValues[0] = slotY[0];
											int screenX = toScreenX(actor.getX());
											int screenY = toScreenY(actor.getY());
											drawMapLayer(buffer, 0, 176,
													screenX + viewX - (slotX[0] - (slotWidth[0] >> 1)), screenY, 0);
											if (!fadeOut) {
												slotValues[0] = slotX[0];
												slotMaxValues[0] = slotY[0];
												drawRegion(clipX, clipY, clipWidth, clipHeight);
											}
											drawDefault = false;
										} else if (actor.kind == 3 && (actor.sheet != null || actor.drawMode == 3)) {
											if (actor.drawMode == 2) {
												if ((short) actor.attrs[7] == 0) {
													short posX = (short) actor.attrs[2];
													short posY = (short) actor.attrs[3];
													int depth = actor.props[0];
													// Perspective projection: x is offset from
													// slotX[0], scaled by fieldOfViewScaled / depth and
													// centred in the view. y divides by -depth, so a
													// larger posY lands higher. depth must be nonzero.
													int x = (posX - slotX[0]) * fieldOfViewScaled / depth + (viewWidth >> 1)
															+ viewX;
													int y = posY * fieldOfView / -depth + (viewHeight >> 1) + viewY;
													setClipArea(buffer, 1);
													actor.sheet.drawPart(buffer, getSpriteAnimation(actor.spriteId),
															getSpriteFrame(actor.spriteId), x, y, getSpriteAnchor(actor.spriteId));
												} else {
													int x1 = actor.props[5];
													int y1 = actor.props[6];
													int depth1 = actor.props[7];
													int x2 = actor.props[8];
													int y2 = actor.props[9];
													int depth2 = actor.props[10];
													int shiftX1 = actor.props[11];
													int shiftY1 = actor.props[12];
													int shiftX2 = actor.props[13];
													int shiftY2 = actor.props[14];
													measureBounds(actor.sheet, getSpriteAnimation(actor.spriteId),
															getSpriteFrame(actor.spriteId));
													int height = measuredBounds[3];
													int width = measuredBounds[2];
													boolean vertical = (short) actor.attrs[7] == 1;
													int left = (x1 - slotX[0]) * fieldOfViewScaled / depth1 + (viewWidth >> 1)
															+ viewX;
													int right = (x2 - slotX[0]) * fieldOfViewScaled / depth2
															+ (viewWidth >> 1) + viewX;
													int top = y1 * fieldOfView / -depth1 + (viewHeight >> 1) + viewY;
													int bottom = y2 * fieldOfView / -depth2 + (viewHeight >> 1) + viewY;
													int span;
													if (vertical) {
														span = bottom - top;
													} else {
														span = right - left;
													}
													// draw one line at a time, interpolating between both ends
													for (int k = 0; k < span; k++) {
														// t = k * 256 / span, an 8-bit fraction; span 4, k 2
														// gives 128, the halfway point.
														int t = (int) (((long) (k << 8) << 16) / (span << 8) >> 8);
														// Each slice moves from the first end toward the
														// second by t/256 of the end-to-end distance, less
														// the difference of the two shifts.
														int drawX = left - shiftX1 + ((int) ((long) (right - left
																- (shiftX2 - shiftX1) << 8) * t >> 8) >> 8);
														int drawY = top - shiftY1 + ((int) ((long) (bottom - top
																- (shiftY2 - shiftY1) << 8) * t >> 8) >> 8);
														// The clip is one pixel row (vertical) or one
														// column, so each draw leaves only a single slice of
														// the frame.
														if (vertical) {
															buffer.setClip(drawX, top + k, width, 1);
														} else {
															buffer.setClip(left + k, drawY, 1, height);
														}
														actor.sheet.drawPart(buffer, getSpriteAnimation(actor.spriteId),
																getSpriteFrame(actor.spriteId), drawX, drawY,
																getSpriteAnchor(actor.spriteId));
													}
												}
												drawDefault = false;
											} else if (actor.drawMode != 3) {
												if (containsId(actor.index) && actor.index == 1) {
													slotValues[0] = slotX[0];
													slotMaxValues[0] = slotY[0];
													drawRegion(clipX, clipY, clipWidth, clipHeight);
													drawDefault = false;
												} else if (containsId(actor.index)) {
													drawDefault = false;
												} else {
													drawDefault = true;
												}
											} else {
												drawDefault = true;
											}
										} else {
											drawDefault = true;
										}
									} else {
										drawDefault = false;
									}
								} else {
									drawDefault = true;
								}
							} else {
								drawDefault = true;
							}
						} else {
							drawDefault = true;
						}
					} else if (group == 4) {
						if (spriteFonts[slot] != null) {
							if (clip) {
								// Group 4 always draws to backBuffer, not the passed graphics,
								// with a full 176x208 clip and priority 0.
								backBuffer.setClip(0, 0, 176, 208);
							}
							if (spritePrevOwners[slot] != spriteOwners[slot]) {
								spritePrevOwners[slot] = spriteOwners[slot];
							}
							setSpritePriority(slot, 0);
							drawSprite(backBuffer, slot, clip);
						}
						drawDefault = false;
					} else {
						drawDefault = true;
					}
					if (!drawDefault) {
						continue;
					}
				}
				drawSprite(graphics, slot, clip);
			}
		}
	}

	private static void drawSprite(Graphics graphics, int slot, boolean clip) {
		BitmapFont sprite;
		if ((sprite = spriteFonts[slot]) != null && (spriteStatus[slot] & 8) == 0 && (spriteStatus[slot] & 0x40) != 0) {
			byte spriteLayer = spriteFontLayers[slot];
			int currentLayer = sprite.getCurrentLayer();
			// The font's current layer is switched for this draw and restored afterwards, so other
			// slots sharing the font keep their layer.
			sprite.setCurrentLayer(spriteLayer);
			if (clip) {
				setClipArea(graphics, spriteClipPresets[slot]);
			}
			sprite.drawPart(graphics, spriteAnimations[slot], spriteFrameIndices[slot], spriteX[slot], spriteY[slot], spriteAnchors[slot]);
			if (spriteLayer != currentLayer) {
				sprite.setCurrentLayer(currentLayer);
			}
			spriteDrawnX[slot] = spriteX[slot];
			spriteDrawnY[slot] = spriteY[slot];
			sprite.measureFrame(frameBox, spriteAnimations[slot], spriteFrameIndices[slot], 0, 0, 0);
			// measureFrame values carry 8 fractional bits. The box is shifted to pixels and offset
			// by the draw position.
			spriteBoxX[slot] = (short) (spriteX[slot] + (frameBox[0] >> 8));
			spriteBoxY[slot] = (short) (spriteY[slot] + (frameBox[1] >> 8));
			spriteBoxWidth[slot] = (short) (frameBox[2] - frameBox[0] >> 8);
			spriteBoxHeight[slot] = (short) (frameBox[3] - frameBox[1] >> 8);
			return;
		}
		// A sprite that was not drawn gets an empty box.
		spriteBoxX[slot] = 0;
		spriteBoxY[slot] = 0;
		spriteBoxWidth[slot] = 0;
		spriteBoxHeight[slot] = 0;
	}

	private static short findSpriteBySequence(BitmapFont bitmapFont, int n) {
		for (int i = 0; i < spriteCount; ++i) {
			short slot = spriteIdPool[i];
			if (spriteFonts[slot] == bitmapFont && spriteAnimations[slot] == 0) {
				return slot;
			}
		}
		return -1;
	}

	public static final void setSpriteClipPreset(short slot, int preset) {
		if (slot < 0) {
			return;
		}
		spriteClipPresets[slot] = (byte) preset;
	}

	public static final void setSpriteOwner(short slot, int owner, int param) {
		if (slot < 0) {
			return;
		}
		// A -1 never overwrites the remembered previous owner or parameter.
		if (spriteOwners[slot] != -1) {
			spritePrevOwners[slot] = spriteOwners[slot];
		}
		spriteOwners[slot] = owner;
		if (spriteOwnerParams[slot] != -1) {
			spritePrevOwnerParams[slot] = spriteOwnerParams[slot];
		}
		spriteOwnerParams[slot] = param;
	}

	private static boolean isQueueEmpty() {
		// The queue fills downward from index 4. keyPressed 5 means empty and 0 means full; index
		// 4 holds the oldest entry.
		return keyPressed == 5;
	}

	private static void resetEntryQueue() {
		if (keyStates == null) {
			keyStates = new int[5];
		}
		for (int i = 0; i < 5; ++i) {
			keyStates[i] = -1;
		}
		keyPressed = 5;
		keyReleased = -1;
	}

	/**
	 * Negative entries, entries already queued and a full queue are all rejected with false.
	 */
	private static boolean enqueueEntry(int entry) {
		if (entry >= 0) {
			boolean queued = false;
			for (int i = 4; i >= keyPressed; --i) {
				if (keyStates[i] == entry) {
					queued = true;
					break;
				}
			}
			if (!queued && keyPressed != 0) {
				keyStates[--keyPressed] = entry;
				return true;
			}
			return false;
		}
		return false;
	}

	private static void computeFrameSizes(int entry) {
		// enemyTable[entry] must be at least as long as levelData[entry], and each part must be
		// at least 2 bytes.
		byte[][] array = levelData[entry];
		for (int i = 0; i < array.length; ++i) {
			byte[] data = array[i];
			// little-endian 16-bit value stored in the last two bytes
			enemyTable[entry][i] = (data[data.length - 2] & 0xFF) + ((data[data.length - 1] & 0xFF) << 8);
		}
	}

	private static void processQueue() {
		enemyCount |= 8;
		// Scripts keep running until no entry is active; then everything left is released.
		while (hasActiveEntry()) {
			enemyCount |= 8;
			runScripts(frameDelta);
		}
		releaseAll();
	}

	private static boolean startNextEntry() {
		if (!hasActiveEntry() && !isQueueEmpty()) {
			if ((keyReleased = keyPressed >= 0 && keyPressed < 5 ? keyStates[4] : -1) >= 0) {
				computeFrameSizes(keyReleased);
				// The redraw flag is read before enemyCount = 1 wipes it.
				boolean pending = isRedrawPending();
				int entry;
				if ((entry = keyReleased) >= 0) {
					cameraX = currentLevel;
					levelSizes[entry] = 0;
					enemyCount = 1;
					enemyTimer = 83;
				}
				if (pending) {
					processQueue();
				}
				return true;
			}
		}
		// While an entry runs, a met row only queues its script (the event's own check does that).
		if (!hasActiveEntry())
			runTriggers(recordTimes, -1L, -1);
		return false;
	}

	private static void releaseEntry(int entry) {
		// Nothing is released unless flushMoves(false) returns true.
		if (flushMoves(false)) {
			if (keyPressed < 5) {
				for (int i = 4; i >= keyPressed; --i) {
					if (keyStates[i] == entry) {
						// Newer entries shift up one place toward index 4, index 0 is emptied, and
						// keyPressed grows by one.
						for (int k = i; k >= keyPressed; --k) {
							if (k == 0) {
								keyStates[0] = -1;
							} else {
								keyStates[k] = keyStates[k - 1];
							}
						}
						++keyPressed;
						break;
					}
				}
			}
			// The redraw flag is captured before enemyCount is cleared. It is restored only if
			// more entries wait.
			boolean pending = isRedrawPending();
			// Any negative state counts as inactive.
			levelSizes[entry] = -2;
			for (int j = 0; j < enemyPositions[entry].length; ++j) {
				enemyPositions[entry][j] = 0;
			}
			enemyCount = 0;
			if (pending && !isQueueEmpty()) {
				enemyCount |= 8;
			}
			clearPending();
			if (actors != null) {
				int level = currentLevel;
				// enableGroup runs with the level saved when the entry started, then the current
				// level is put back.
				currentLevel = cameraX;
				enableGroup();
				currentLevel = level;
			}
		}
	}

	private static void updateBusyFlag() {
		// The busy bit is set only when not already busy and an entry is active. It is cleared
		// only once no event is pending.
		if (shouldWait()) {
			enemyCount |= 2;
		}
	}

	private static void clearBusyFlag() {
		if (enemyFlags[0] == -1) {
			enemyCount &= ~2;
		}
	}

	private static boolean isBusy() {
		return (enemyCount & 0x2) != 0x0;
	}

	private static boolean isRedrawPending() {
		return (enemyCount & 0x8) != 0x0;
	}

	private static int indexOfEntry(int key) {
		for (int j = 0; j < levelOffsets.length; ++j) {
			if (levelOffsets[j] == key) {
				return j;
			}
		}
		return -1;
	}

	private static boolean hasActiveEntry() {
		if (levelSizes != null) {
			for (int i = 0; i < levelSizes.length; ++i) {
				if (levelSizes[i] >= 0) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isEntryActive(int n) {
		return n > -1 && levelSizes != null && n < levelSizes.length && levelSizes[n] >= 0;
	}

	private static boolean shouldWait() {
		return !isBusy() && hasActiveEntry();
	}

	private static void setPending(int n, int n2) {
		updateBusyFlag();
		enemyFlags[0] = n;
		enemyFlags[1] = n2;
	}

	private static void clearPending() {
		for (int i = 0; i < 2; ++i) {
			enemyFlags[i] = -1;
		}
		clearBusyFlag();
		targetY = -1;
	}

	private static void releaseAll() {
		if (!isQueueEmpty()) {
			resetEntryQueue();
		}
		if (levelData == null) {
			return;
		}
		// levelSizes is indexed with levelOffsets' length. Because the queue was just reset,
		// releaseEntry finds nothing to shift.
		for (int i = 0; i < levelOffsets.length; ++i) {
			if (levelSizes[i] >= 0) {
				releaseEntry(i);
			}
		}
	}

	private static boolean isLocked() {
		return (enemyCount & 0x4) != 0x0;
	}

   /**
    * Opcodes start at 100 and index enemyKinds from 0.
    */
   private static int lookupOpcode(int opcode) {
      return enemyKinds[opcode - 100];
   }

   /**
    * Replays or drops every queued move and always empties the queue. Returns true when the queue
    * was already empty; otherwise returns the discard argument.
    */
   private static boolean flushMoves(boolean discard) {
      if (spawnCount > 0) {
         if (!discard) {
            // replay the queued moves, newest first
            for(int index = spawnCount - 1; index >= 0; --index) {
               loadCommandTemplate(0);
               setCommandParam(0, spawnTable[index][0]);
               setCommandParam(1, spawnTable[index][1]);
               setCommandParam(2, spawnTable[index][2]);
               setCommandParam(3, spawnTable[index][3]);
               setCommandParam(8, viewY + 25);
               // Records each replayed move's age: the newest move gets 0 and the oldest gets
               // spawnCount - 1.
               creditSpeed[endingStep] = (short)(spawnCount - 1 - index);
               pushState(15);
            }
         }

         spawnCount = 0;
         return discard;
      } else {
         return true;
      }
   }

   /**
    * Reads condition entries from the cached blocks of one set. Returns null when levelOffsets is
    * null or when no block has room for its header. Array slots past the written entries stay 0.
    */
   private static long[] buildTileEffects(int set, int extra) {
      if (levelOffsets == null) {
         return null;
      } else {
         long[] effects = null;
         byte[][] blocks = levelData[set];

         for(int block = 0; block < blocks.length; ++block) {
            byte[] data = blocks[block];
            // The block is read only when enemyTable leaves room for the two skipped bytes and
            // the count byte.
            if (enemyTable[set][block] < data.length - 2) {
               int pos = enemyTable[set][block];
               pos += 2;
               byte count = data[pos++];
               int written = 0;
               effects = new long[count + extra];

               for(int n = 0; n < count; ++n) {
                  // Opcodes are 16-bit little-endian. Opcodes other than 145 to 148 consume only
                  // these two bytes.
                  short opcode = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                  pos += 2;
                  // The kind is 1 for 145, 2 for 146, 4 for 147 and 5 for 148.
                  if (opcode == 145 || opcode == 146 || opcode == 147 || opcode == 148) {
                     int kind = 1;
                     int value = (short)readUint16LE(data, pos);
                     pos += 2;
                     short mask = (short)readUint16LE(data, pos);
                     pos += 2;
                     if (opcode == 146) {
                        kind = 2;
                        short extraMask = (short)readUint16LE(data, pos);
                        pos += 2;
                        mask |= extraMask;
                        // Opcode 146 has a second mask word, which is OR-ed in. Its value keeps
                        // only its low 8 bits.
                        value &= 255;
                     } else if (opcode == 145) {
                        short high = (short)readUint16LE(data, pos);
                        pos += 2;
                        // Value is sign-extended and the high word is shifted by 12, so bits 12 to
                        // 15 overlap. For example, 0x0005 with a high word of 3 gives 0x3005.
                        value |= high << 12;
                     } else if (opcode == 147) {
                        kind = 4;
                     } else if (opcode == 148) {
                        kind = 5;
                     }

                     effects[written++] = packCondition(kind, value, mask);
                  }
               }
            }
         }

         return effects;
      }
   }

   /**
    * A negative index gives 0.
    */
   public static final int getSpriteAnimation(int index) {
      return index <= -1 ? 0 : spriteAnimations[index];
   }

   public static final int getSpriteFrame(int index) {
      return index <= -1 ? 0 : spriteFrameIndices[index];
   }

   public static final int getSpriteAnchor(int index) {
      return index <= -1 ? 0 : spriteAnchors[index];
   }

   /**
    * Modes other than 0 to 5 leave the clip unchanged.
    */
   public static final void setClipArea(Graphics g, int mode) {
      if (mode == 0) {
         g.setClip(0, 0, 177, 209);
         return;
      }

      if (mode == 1) {
         // Adding 1 makes the right and bottom edges part of the clip.
         g.setClip(clipX, clipY, clipWidth + 1, clipHeight + 1);
         return;
      }

      if (mode == 2) {
         g.setClip(0, 16, 176, 144);
         return;
      }

      if (mode == 3) {
         g.setClip(hudWidth + 1, hudHeight + 1, 24, 130);
         return;
      }

      if (mode == 4) {
         g.setClip(animFrames[0], animFrames[1], animFrames[2], animFrames[3]);
         return;
      }

      if (mode == 5) {
         g.setClip(6, playerTargetX, 164, 45);
      }
   }

   private static boolean isSolid(short sprite) {
      return sprite < 0 ? false : (spriteStatus[sprite] & 64) != 0;
   }

   /**
    * Sets bit 16 of the sprite's flags. Negative sprites are ignored.
    */
   public static final void markSolid(short sprite) {
      if (sprite >= 0) {
         spriteStatus[sprite] |= 16;
      }

   }

   /**
    * Holds at most 25 entries; further keys are dropped. Key code 0 is never stored.
    */
   private static void pushKey(int key) {
      if (scoreTotal < 25) {
         if ((key & 255) == 0) {
            return;
         }

         // keys flagged 0x100 are queued only once
         if ((key & 256) != 0 && findKey(key) >= 0) {
            return;
         }

         scoreTable[scoreTotal] = key;
         ++scoreTotal;
      }

   }

   /**
    * Returns true whenever a match is found, even when the matching entry carries 0x200 and stays
    * in the buffer.
    */
   private static boolean removeKey(int key) {
      int index;
      if ((index = findKey(key)) == -1) {
         return false;
      } else {
         // keys flagged 0x200 stay in the buffer
         if ((scoreTable[index] & 512) == 0) {
            --scoreTotal;

            // Shifts later entries down one place so the buffer stays contiguous and in order.
            for(int n = index; n < scoreTotal; ++n) {
               scoreTable[n] = scoreTable[n + 1];
            }
         }

         return true;
      }
   }

   private static void removeAllKeys(int key) {
      while(removeKey(key)) {
         ;
      }

   }

   /**
    * Matches on the low 8 bits only and returns the first match.
    */
   private static int findKey(int key) {
      int code = key & 255;

      for(int index = 0; index < scoreTotal; ++index) {
         if ((scoreTable[index] & 255) == code) {
            return index;
         }
      }

      return -1;
   }

   public static final int getViewX() {
      return slotX[0];
   }

   public static final int getViewY() {
      return slotY[0];
   }

   public static final int getViewW() {
      return slotWidth[0];
   }

   public static final int getViewH() {
      return slotHeight[0];
   }

   /**
    * Takes fixed-point coordinates. For example, 0x1A80 gives pixel 26. It also resets the view
    * size to 176x144 on every call.
    */
   private static void setViewPos(int fixedX, int fixedY) {
      slotTimers[0] = fixedX;
      slotStates[0] = fixedY;
      slotX[0] = slotTimers[0] >> 8;
      slotY[0] = slotStates[0] >> 8;
      slotWidth[0] = 176;
      slotHeight[0] = 144;
   }

   /**
    * Moves the view centre towards the top cursor on each axis, then clamps the centre.
    * Positions are fixed point with 8 fractional bits. slotSpeeds[0] picks the mode: 0 snaps, 1
    * holds, 2 scrolls smoothly, 3 shifts by the cursorSpeedX amount.
    */
   private static void updateView() {
      int targetX = cursorX[cursorTop] >> 8;
      if (slotX[0] != targetX) {
         if (slotSpeeds[0] == 0) {
            slotX[0] = targetX;
            slotTimers[0] = cursorX[cursorTop];
         } else if (slotSpeeds[0] == 1) {
            ;
         } else if (slotSpeeds[0] == 2) {
            // scroll towards the target at a speed scaled by the frame time
            int speed = (int)(24576L * (long)frameDelta / 1000L);
            int target = targetX << 8;
            int distance = Math.abs(target - slotTimers[0]);
            // Clamping the step to the remaining distance stops the scroll at the target instead
            // of passing it.
            int step = clamp(slotTimers[0] < target ? speed : -speed, -distance, distance);
            slotTimers[0] += step;
            slotX[0] = slotTimers[0] >> 8;
            if (actionId != -1) {
               focusEntity(actionId);
            }
         } else if (slotSpeeds[0] == 3) {
            int delta = targetX - slotX[0];
            int shift = cursorSpeedX >> 8;
            if (delta < 0) {
               delta -= 43;
               // Shifts only when the target is beyond half the view width, counting a 43-pixel
               // margin, and cursorSpeedX points the same way. Top slot flag 24 forces the shift. The
               // addition happens before the shift, so this is (slotX + shift) << 8.
               if (delta < -(viewWidth >> 1) && shift < 0 || (slotFlags[stackTop] & 0x7FFFFFFF) == 24) {
                  setViewPos(slotX[0] + shift << 8, slotY[0] << 8);
               }
            } else {
               delta += 43;
               if (delta > viewWidth >> 1 && shift > 0 || (slotFlags[stackTop] & 0x7FFFFFFF) == 24) {
                  setViewPos(slotX[0] + shift << 8, slotY[0] << 8);
               }
            }
         }
      }

      int targetY = cursorY[cursorTop] >> 8;
      if (slotY[0] != targetY) {
         if (slotSpeeds[0] == 0) {
            slotY[0] = targetY;
            slotStates[0] = cursorY[cursorTop];
         } else if (slotSpeeds[0] == 1) {
            ;
         } else if (slotSpeeds[0] == 2) {
            int speed = (int)(24576L * (long)frameDelta / 1000L);
            int target = targetY << 8;
            int distance = Math.abs(target - slotStates[0]);
            int step = clamp(slotStates[0] < target ? speed : -speed, -distance, distance);
            slotStates[0] += step;
            slotY[0] = slotStates[0] >> 8;
            if (actionId != -1) {
               focusEntity(actionId);
            }
         } else if (slotSpeeds[0] == 3) {
            int delta = targetY - slotY[0];
            int shift = cursorSpeedY >> 8;
            if (delta < 0) {
               delta -= 32;
               // The vertical margin is 32 pixels.
               if (delta < -(viewHeight >> 1) && shift < 0 || (slotFlags[stackTop] & 0x7FFFFFFF) == 24) {
                  setViewPos(slotX[0] << 8, slotY[0] + shift << 8);
               }
            } else {
               delta += 32;
               if (delta > viewHeight >> 1 && shift > 0 || (slotFlags[stackTop] & 0x7FFFFFFF) == 24) {
                  setViewPos(slotX[0] << 8, slotY[0] + shift << 8);
               }
            }
         }
      }

      // The centre must stay half a view away from each bound, so the view never shows past the
      // limits.
      int minX = slotFrames[0] + (slotWidth[0] >> 1);
      int maxX = slotColors[0] - (slotWidth[0] >> 1);
      int minY = slotTargets[0] + (slotHeight[0] >> 1);
      int maxY = slotOffsets[0] - (slotHeight[0] >> 1);
      slotTimers[0] = clamp(slotTimers[0], minX << 8, maxX << 8);
      slotStates[0] = clamp(slotStates[0], minY << 8, maxY << 8);
      // This re-derives the whole-pixel position from the clamped fixed-point values.
      setViewPos(slotTimers[0], slotStates[0]);
   }

   /**
    * The view's left edge is the centre minus half the width. For example, with centre 200 and
    * width 176 the edge is 112, so world 150 maps to 38 + viewX.
    */
   public static final int toScreenX(int worldX) {
      return worldX - (slotX[0] - (slotWidth[0] >> 1)) + viewX;
   }

   public static final int toScreenY(int worldY) {
      return worldY - (slotY[0] - (slotHeight[0] >> 1)) + viewY;
   }

   /**
    * Unlike toScreenX, this does not remove viewX.
    */
   public static final int toWorldX(int screenX) {
      return screenX + (slotX[0] - (slotWidth[0] >> 1));
   }

   public static final int toWorldY(int screenY) {
      return screenY + (slotY[0] - (slotHeight[0] >> 1));
   }

   private static void drawBackground(Graphics g, int x, int y) {
      if (backgroundImage != null) {
         // Anchor 20 is TOP | LEFT.
         g.drawImage(backgroundImage, x, y, 20);
      }

   }

   /**
    * Releases each active actor's state before clearing its references. After this call actors is
    * null, so it cannot run again until actors is rebuilt.
    */
   private static void reset() {
      for(int index = 0; index < scoreTotal; ++index) {
         scoreTable[index] = 0;
      }

      scoreTotal = 0;
      entityCount = 0;

      for(int index = 0; index < actors.length; ++index) {
         Actor actor = actors[index];
         if (actor.stateId != -1) {
            pushState(actor.stateId);
            actor.stateId = -1;
            actor.active = false;
         }

         advanceAnimations(0, true, 0);
         actor.attrs = null;
         actor.props = null;
         actor.sheet = null;
         actor.active = false;
      }

      actors = null;
      player = null;
      enemies = null;
      allies = null;
      projectiles = null;
      pickups = null;
      obstacles = null;
      triggers = null;
      decorations = null;
      spawners = null;
      doors = null;
      platforms = null;
      activeActors = null;
      visibleActors = null;
      horizonY = 0;
      animationIds = null;
      fadeOut = false;
   }

   /**
    * Layers 16 and above always report a size. Lower layers report 0 while animationState is 0. Size is
    * cell count times cell size.
    */
   private static int getCellPixelWidth(int layer) {
      if (animationState > 0 || layer >= 16) {
         return animationFrames[layer][0] * animationTimes[layer][0];
      } else {
         return 0;
      }
   }

   private static int getCellPixelHeight(int layer) {
      if (animationState > 0 || layer >= 16) {
         return animationFrames[layer][1] * animationTimes[layer][1];
      } else {
         return 0;
      }
   }

   private static int getTileCode(int layer, int row, int column) {
      return animationData[layer][row][column][0][2];
   }

   private static boolean sameTiles(int spare1, int spare2) {
      if (getCellPixelWidth(16) == getCellPixelWidth(17) && getCellPixelHeight(16) == getCellPixelHeight(17)) {
         // This assumes 16-pixel cells on both layers.
         int rows = getCellPixelHeight(16) / 16;
         int columns = getCellPixelWidth(16) / 16;

         for(int row = 0; row < rows; ++row) {
            for(int column = 0; column < columns; ++column) {
               if (getTileCode(16, row, column) != getTileCode(17, row, column)) {
                  return false;
               }
            }
         }

         return true;
      } else {
         return false;
      }
   }

   private static void loadMapInfo() {
      // The division fails when attributes[1] or attributes[2] is 0. frameModules must hold at
      // least rows * columns cells, stored row by row.
      short columns = (short)(player.props[13] / player.props[1]);
      short rows = (short)(player.props[14] / player.props[2]);
      animationData[0] = new short[rows][columns][][];
      short[][][][] cells = animationData[0];

      for(int row = 0; row < rows; ++row) {
         for(int column = 0; column < columns; ++column) {
            int layers = frameModules[row * columns + column].length;
            cells[row][column] = new short[layers][];

            for(int layer = 0; layer < layers; ++layer) {
               int length = frameModules[row * columns + column][layer].length;
               cells[row][column][layer] = new short[length];

               for(int n = 0; n < length; ++n) {
                  // This is a deep copy, so later changes to frameModules do not reach layer 0.
                  cells[row][column][layer][n] = frameModules[row * columns + column][layer][n];
               }
            }
         }
      }

      animationFrames[0][0] = columns;
      animationFrames[0][1] = rows;
      animationTimes[0][0] = player.props[1];
      animationTimes[0][1] = player.props[2];
   }

   public static final boolean containsId(int id) {
      if (animationIds == null) {
         return false;
      } else {
         for(int index = 0; index < animationIds.length; ++index) {
            if (animationIds[index] == id) {
               return true;
            }
         }

         return false;
      }
   }

   private static void unloadLayer(int layer) {
      // Does nothing when the layer has no font, and then animationData is left as it is.
      if (tileSprites[layer] != null) {
         tileSprites[layer].clearPixelData();
         tileSprites[layer] = null;
         animationData[layer] = null;
      }

   }

   private static void drawTileRow(Graphics g, int firstColumn, int endColumn, int row, int layer) {
      for(int column = firstColumn; column < endColumn; ++column) {
         for(int n = 0; n < animationData[layer][row][column].length; ++n) {
            short sequence = animationData[layer][row][column][n][2];
            // Source offsets wrap within one backgroundX by backgroundY image.
            drawTile(g, animationData[layer][row][column][n][0], animationData[layer][row][column][n][1], 0, sequence, column * animationTimes[layer][0] % backgroundX, row * animationTimes[layer][1] % backgroundY, true, column * animationTimes[layer][0], row * animationTimes[layer][1]);
         }
      }

   }

   private static void drawTile(Graphics g, int actorIndex, int frame, int spare, int sequence, int clipX, int clipY, boolean spareFlag, int worldX, int worldY) {
      // The clip is changed even when nothing is drawn.
      g.setClip(clipX, clipY, 16, 16);
      if (actorIndex != -1 && sequence != -1 && frame != -1) {
         // Rounds the world position down to a multiple of the cell size and negates it. For
         // example, worldX 50 with backgroundX 32 gives -32.
         int baseX = -(worldX / backgroundX) * backgroundX;
         int baseY = -(worldY / backgroundY) * backgroundY;
         // The sprite is drawn only when bit 4 of flags[6] is set.
         if (((short)actors[actorIndex].attrs[6] & 4) != 0) {
            int drawX = baseX + actors[actorIndex].getX();
            int drawY = baseY + actors[actorIndex].getY();
            BitmapFont.setGraphics(g);
            actors[actorIndex].sheet.drawPartElement(frame, 0, sequence, drawX, drawY, 0);
         }
      }
   }

   public static final void drawMapLayer(Graphics g, int spare1, int spare2, int originX, int originY, int layer) {
      int cellWidth = animationTimes[layer][0];
      int cellHeight = animationTimes[layer][1];
      int screenWidth = Math.abs(176);
      int x = originX;

      for(int column = 0; column < animationFrames[layer][0]; ++column) {
         // skip columns outside the screen
         if (x + cellWidth >= 0 && x <= screenWidth + cellWidth) {
            int y = originY;

            for(int row = 0; row < animationFrames[layer][1]; ++row) {
               for(int n = 0; n < animationData[layer][row][column].length; ++n) {
                  short tile = animationData[layer][row][column][n][2];
                  g.setClip(x, y, animationTimes[layer][0], animationTimes[layer][1]);
                  if (tile != -1) {
                     // low 14 bits select the glyph, top 2 bits the transform
                     tileSprites[layer].drawGlyphSlot(g, tile & 16383, x, y, (tile & 0xC000) >> 14);
                  }
               }

               y += cellHeight;
            }
         }

         x += cellWidth;
      }

   }

   /**
    * Format: an int count, then for each entry an int length followed by that many unsigned bytes.
    * On a read error, entries already read are kept and the rest stay null.
    */
   private static void loadTileTable(int archiveId) {
      byte[] data = getArchive(archiveId);
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

      try {
         int count = stream.readInt();
         moduleTable = new short[count][];

         for(int index = 0; index < count; ++index) {
            int length = stream.readInt();
            moduleTable[index] = new short[length];

            for(int n = 0; n < length; ++n) {
               moduleTable[index][n] = (short)(stream.readByte() & 255);
            }
         }
      } catch (Exception ignored) {
         return;
      }
   }

   /**
    * Collects each distinct first value of every layer of every cell into animationIds. Returns 1 when
    * any was found, and 0 only when the grid holds no layers.
    */
   private static int initTiles() {
      int result = 0;

      for(int cell = 0; cell < frameModules.length; ++cell) {
         for(int layer = 0; layer < frameModules[cell].length; ++layer) {
            short id;
            if (!containsId(id = frameModules[cell][layer][0])) {
               int[] grown;
               if (animationIds == null) {
                  // On the first id, grown and animationIds are the same array, so the copy below writes
                  // element 0 onto itself.
                  animationIds = grown = new int[1];
               } else {
                  grown = new int[animationIds.length + 1];
               }

               for(int n = 0; n < animationIds.length; ++n) {
                  grown[n] = animationIds[n];
               }

               grown[grown.length - 1] = id;
               animationIds = grown;
            }
         }
      }

      if (animationIds != null) {
         result = 1;
      }

      animationState = (byte)result;
      tileSprites = new BitmapFont[19];
      animationData = new short[19][][][][];
      animationFrames = new short[19][4];
      animationTimes = new int[19][4];
      return result;
   }

   /**
    * Cells are fixed at 16x16. Format: a byte column count, a byte row count, then an int count of
    * 16-bit codes. The sizes are signed bytes, so values over 127 come out negative.
    */
   private static void loadTileset(int fontId, int mapId, int spare1, int spare2, int spare3, int layer) {
      animationTimes[layer][0] = 16;
      animationTimes[layer][1] = 16;
      tileSprites[layer] = loadSprite(fontId, -1, true, 0);
      tileSprites[layer].setCurrentLayer(0);
      byte[] data = null;
      short columns = 0;
      short rows = 0;

      try {
         DataInputStream stream = openDataStream(mapId);
         columns = (short)stream.readByte();
         rows = (short)stream.readByte();
         data = new byte[stream.readInt() << 1];
         stream.readFully(data);
         stream.close();
      } catch (Exception ignored) {
         ;
      }

      // If reading failed before the sizes, rows and columns are 0 and the table is empty. Each
      // cell holds one entry, and only its index 2 is filled.
      animationData[layer] = new short[rows][columns][1][3];
      short[][][][] cells = animationData[layer];
      int pos = 0;

      for(int row = 0; row < rows; ++row) {
         for(int column = 0; column < columns; ++column) {
            // tile codes are stored big-endian
            cells[row][column][0][2] = (short)(((data[pos] & 255) << 8) + (data[pos + 1] & 255));
            pos += 2;
         }
      }

      animationFrames[layer][0] = columns;
      animationFrames[layer][1] = rows;
   }

    /**
     * Makes two passes over the same record stream. The first counts records per group
     * (colorTable[colorTableAlt[type] + 2]) so the array for the requested type can be sized exactly; the
     * second creates and loads the entities. Only the array matching type is built; other arrays
     * are left as they were.
     */
    private static void buildSprites(int imageId, int type) {
        int n;
        byte[] data = getArchive(imageId);
        int[] counts = new int[14];
        int i = 0;
        while (i < data.length) {
            n = (byte)((data[i + 8] & 0xFF) + 4);
            short entityType = (short)readUint16LE(data, i);
            counts[colorTable[colorTableAlt[entityType] + 2]] = counts[colorTable[colorTableAlt[entityType] + 2]] + 1;
            // Each record's length comes from the byte at offset 8: n = that byte + 4, and the
            // record spans 16 + ((n - 8) << 2) + 1 bytes, because subtraction binds tighter than
            // the shift. For example, a byte of 6 gives n = 10 and a 25-byte record.
            i += 16 + (n - 8 << 2) + 1;
        }
        nextActor = entityCount;
        // The actors array is sized once from entityCount and kept across later calls, as is
        // sheetCount.
        if (actors == null) {
            sheetCount = 0;
            actors = new Actor[nextActor];
        }
        if (activeActors == null) {
            activeActors = new Actor[20];
        }
        if (visibleActors == null) {
            visibleActors = new Actor[20];
        }
        if (type == 25) {
            enemies = new Actor[counts[3]];
        }
        if (type == 26) {
            // This array takes group 1 and group 2 records together, which is why it is sized by
            // both counts.
            allies = new Actor[counts[1] + counts[2]];
        }
        if (type == 27) {
            projectiles = new Actor[counts[6]];
        }
        if (type == 28) {
            pickups = new Actor[counts[7]];
        }
        if (type == 29) {
            obstacles = new Actor[counts[8]];
        }
        if (type == 30) {
            triggers = new Actor[counts[13]];
        }
        if (type == 32) {
            decorations = new Actor[counts[5]];
        }
        if (type == 33) {
            spawners = new Actor[counts[9]];
        }
        if (type == 34) {
            doors = new Actor[counts[10]];
        }
        if (type == 35) {
            platforms = new Actor[counts[11]];
        }
        // The second pass restarts nextActor at 0 and advances it for every record, built or not.
        // So actors[k] always belongs to the k-th record, and calls for different types fill
        // separate slots of the same actors array.
        nextActor = 0;
        // The per-group totals have already sized the arrays. The counts now restart as write
        // cursors into those arrays.
        for (int k = 0; k < 14; ++k) {
            counts[k] = 0;
        }
        int offset = 0;
        while (offset < data.length) {
            n = (byte)((data[offset + 8] & 0xFF) + 4);
            short entityType = (short)readUint16LE(data, offset);
            int group = colorTable[colorTableAlt[entityType] + 2];
            switch (type) {
                case 25: {
                    // A group 0 record becomes the player. If there are several, the last one read
                    // stays as player.
                    if (group == 0) {
                        actors[nextActor] = new Actor();
                        player = actors[nextActor];
                        player.load(data, offset);
                        ++nextActor;
                        if (player.hasSheet()) {
                            ++sheetCount;
                        }
                        break;
                    }
                    if (group == 4) {
                        actors[nextActor] = new Actor();
                        // group 4 has no backing array, so this branch ends in a NullPointerException
                        ((Object[]) null)[counts[4]] = actors[nextActor];
                        ((Actor) null).load(data, offset);
                        ++nextActor;
                        counts[4] = counts[4] + 1;
                        if (((Actor) null).hasSheet()) {
                            ++sheetCount;
                        }
                        break;
                    }
                    addActor(offset, enemies, 3, group, counts, data);
                    break;
                }
                case 26: {
                    // addActor accepts both group 1 and group 2 here, sharing cursor counts[1],
                    // so the entity just stored is at counts[1] - 1. Group 2 entries are marked
                    // attached.
                    if (addActor(offset, allies, 1, group, counts, data)) {
                        allies[counts[1] - 1].attached = group == 2;
                    }
                    break;
                }
                case 27: {
                    addActor(offset, projectiles, 6, group, counts, data);
                    break;
                }
                case 28: {
                    addActor(offset, pickups, 7, group, counts, data);
                    break;
                }
                case 29: {
                    addActor(offset, obstacles, 8, group, counts, data);
                    break;
                }
                case 30: {
                    addActor(offset, triggers, 13, group, counts, data);
                    break;
                }
                case 32: {
                    addActor(offset, decorations, 5, group, counts, data);
                    break;
                }
                case 33: {
                    addActor(offset, spawners, 9, group, counts, data);
                    break;
                }
                case 34: {
                    addActor(offset, doors, 10, group, counts, data);
                    break;
                }
                case 35: {
                    addActor(offset, platforms, 11, group, counts, data);
                }
            }
            offset += 16 + (n - 8 << 2) + 1;
        }
    }

    /**
     * Stores the record only when group equals type, or when type is 1 and group is 2. Either way
     * nextActor advances, keeping actors aligned with record order. Returns whether an entity was
     * created.
     */
    private static boolean addActor(int offset, Actor[] list, int type, int group, int[] counts, byte[] data) {
        if (type != group && (type != 1 || group != 2)) {
            ++nextActor;
            return false;
        }
        actors[nextActor] = new Actor();
        list[counts[type]] = actors[nextActor];
        list[counts[type]].load(data, offset);
        counts[type] = counts[type] + 1;
        ++nextActor;
        if (actors[nextActor-1].hasSheet()) {
            ++sheetCount;
        }
        return true;
    }

    /**
     * Renumbers sheetId to dense slots in order of first appearance, and keeps the original ids in
     * sheetImageIds. For example, sheet ids 7, 3, 7 become 0, 1, 0 with sheetImageIds {7, 3}. tmp is
     * sized by sheetCount, the number of sheeted actors, which is never less than the number of
     * distinct ids.
     */
    private static void compactIds() {
        short[] tmp = new short[sheetCount];
        sheetCount = 0;
        for (int i = 0; i < actors.length; ++i) {
            int j;
            if (actors[i] == null) continue;
            Actor actor = actors[i];
            if (!actor.hasSheet()) continue;
            // look for a slot already holding this sheet id
            for (j = 0; j < sheetCount && tmp[j] != actor.sheetId; ++j) {
            }
            if (j < sheetCount) {
                actor.sheetId = (short)j;
                continue;
            }
            tmp[sheetCount] = actor.sheetId;
            actor.sheetId = (short)sheetCount;
            ++sheetCount;
        }
        sheetImageIds = new short[sheetCount];
        System.arraycopy(tmp, 0, sheetImageIds, 0, sheetCount);
    }

    private static void releasePending() {
        // Each image is released once, then the array is cleared so a second call does nothing.
        if (iconSprites != null) {
            for (int i = 0; i < iconSprites.length; ++i) {
                iconSprites[i].clearPixelData();
            }
            iconSprites = null;
        }
    }

    private static void buildLinks() {
        int i;
        Actor actor = null;
        for (i = 0; i < actors.length; ++i) {
            if (actors[i] == null || actors[i].initialized) continue;
            actor = actors[i];
            actor.index = i;
            // sheetId is used here as an index into iconSprites, so the ids must already be
            // compacted and iconSprites filled in sheetImageIds order.
            if (actor.kind == 3 && actor.hasSheet()) {
                actor.sheet = iconSprites[actor.sheetId];
            }
            if (actor.sheet == null) {
                actor.spriteId = createSprite(null, 0, 0, 0, 0, 0, 0, true, 0);
            } else {
                int flags;
                // props[4] chooses the createSprite argument: 1 gives 2, 2 or 4 give 1, 0 gives 4,
                // and any other value gives 3.
                if (actor.props[4] == 1) {
                    flags = 2;
                } else if (actor.props[4] == 2) {
                    flags = 1;
                } else if (actor.props[4] == 4) {
                    flags = 1;
                } else {
                    flags = actor.props[4] == 0 ? 4 : 3;
                }
                // The old handle is released before a new one replaces it.
                actor.spriteId = releaseSprite(actor.spriteId);
                actor.spriteId = createSprite(actor.sheet, 0, (short)actor.attrs[2], (short)actor.attrs[3], (short)actor.attrs[5], 0, flags, true, 0);
            }
            int clipPreset = 4;
            if (actor.kind == 3 && actor.props[3] == 1) {
                clipPreset = 1;
            } else if (actor.kind == 3 && actor.props[3] == 65536) {
                clipPreset = 1;
            }
            setSpriteClipPreset(actor.spriteId, clipPreset);
            setSpriteOwner(actor.spriteId, actor.index, 0);
            actor.show();
            actor.refresh();
            actor.needsUpdate = false;
        }
        actor = null;
        for (i = 0; i < allies.length; ++i) {
            if (allies[i] == null || allies[i].initialized) continue;
            actor = allies[i];
            int rec = findRecord(moduleTable, (short)actor.attrs[1]);
            if (actor.attached) {
                // An attached entity's props grow to 12. The loop copies old entries 0..6 into
                // slots 4..10, so the old array needs at least 7 entries. Slots 9 to 11 are then
                // overwritten below.
                int[] temp = new int[actor.props.length];
                for (int j = 0; j < actor.props.length; ++j) {
                    temp[j] = actor.props[j];
                }
                actor.props = new int[12];
                for (int j = 0; j + 4 < actor.props.length - 1; ++j) {
                    actor.props[j + 4] = temp[j];
                }
                // Binding slot 2 indexes another binding record whose first field is the parent's
                // id. The parent's layer, position, props 0 and 1, and frame width and height are
                // copied onto the child.
                short parentRecord = moduleTable[rec][2];
                short parentId = moduleTable[parentRecord][0];
                Actor parent = findSpriteById(parentId);
                actor.layer = parent.layer;
                actor.setAttr(2, (short)parent.attrs[2]);
                actor.setAttr(3, (short)parent.attrs[3]);
                actor.props[0] = parent.props[0];
                actor.props[1] = parent.props[1];
                measureBounds(parent.sheet, (short)parent.attrs[5], 0);
                actor.props[2] = measuredBounds[2];
                actor.props[3] = measuredBounds[3];
                actor.props[11] = parentId;
            } else {
                // Unattached entities keep their own props, which must already have at least 12
                // entries for slots 9 to 11.
                actor.props[11] = -1;
            }
            short firstScript = -1;
            short secondScript = -1;
            // Slots 3 and 4 of the binding record are optional. When the record is too short,
            // props[9] and props[10] stay -1.
            if (moduleTable[rec].length - 1 >= 4) {
                short record = moduleTable[rec][4];
                secondScript = moduleTable[record][0];
            }
            if (moduleTable[rec].length - 1 >= 3) {
                short record = moduleTable[rec][3];
                firstScript = moduleTable[record][0];
            }
            actor.props[9] = firstScript;
            actor.props[10] = secondScript;
            actor.initialized = true;
        }
        // The first pass counts the matching entities so that printActors and sheets can be
        // sized exactly before the second pass fills them in the same order.
        int count = 0;
        for (i = 0; i < allies.length; ++i) {
            if (allies[i].props[4] != 8388608) continue;
            ++count;
        }
        printActors = new Actor[count];
        printSprites = new BitmapFont[count];
        int idx = 0;
        for (i = 0; i < allies.length; ++i) {
            if (allies[i].props[4] != 8388608) continue;
            actor = allies[i];
            System.out.println("------------ LHS id = " + (short)actor.attrs[1]);
            short parentRecord = moduleTable[(short)actor.attrs[1]][2];
            short parentId = moduleTable[parentRecord][0];
            System.out.println("------------ parent = " + parentId);
            actor = findSpriteById(parentId);
            printActors[idx] = actor;
            System.out.println("------------ sprite ID = " + actor.getImageId());
            printSprites[idx] = loadSprite(actor.getImageId(), -1, false, 0);
            ++idx;
        }
    }

    /**
     * Script layout, all little-endian: a 2-byte action count, then for each action a 2-byte key,
     * a 1-byte op count and 2 skipped bytes. For each op: a type byte, a skipped byte, a 2-byte
     * value only when the type is 2, and a 2-byte block count. Each block has 2 skipped bytes, a
     * 1-byte instruction count, and instructions made of a 2-byte opcode plus operands. Count
     * bytes are signed, so a value above 127 reads as negative.
     */
    private static void loadScripts(int spriteId) {
        byte[] data = getArchive(spriteId);
        if (data != null && data.length > 0) {
            int idx = 0;
            int act = data[idx] & 0xFF;
            short actions = (short)(act + ((data[idx + 1] & 0xFF) << 8));
            idx += 2;
            levelData = new byte[actions][][];
            levelOffsets = new short[actions];
            enemyTable = new int[actions][];
            enemyStats = new int[actions][];
            enemyPositions = new int[actions][];
            for (int k = 0; k < actions; ++k) {
                levelOffsets[k] = (short)((data[idx] & 0xFF) + ((data[idx + 1] & 0xFF) << 8));
                idx += 2;
                byte opCount = data[idx];
                ++idx;
                idx += 2;
                levelData[k] = new byte[opCount][];
                enemyTable[k] = new int[opCount];
                enemyStats[k] = new int[opCount];
                enemyPositions[k] = new int[opCount];
                for (int op = 0; op < opCount; ++op) {
                    int opStart = idx;
                    byte opType = data[idx];
                    ++idx;
                    ++idx;
                    if (opType == 2) {
                        enemyStats[k][op] = (data[idx] & 0xFF) + ((data[idx + 1] & 0xFF) << 8);
                        idx += 2;
                    }
                    short blockCount = (short)((data[idx] & 0xFF) + ((data[idx + 1] & 0xFF) << 8));
                    idx += 2;
                    int firstBlock = idx;
                    for (int block = 0; block < blockCount; ++block) {
                        idx += 2;
                        int instructionCount = data[idx++];
                        for (int instruction = 0; instruction < instructionCount; ++instruction) {
                            short opcode = (short)((data[idx] & 0xFF) + ((data[idx + 1] & 0xFF) << 8));
                            idx += 2;
                            idx += operandLength(opcode);
                        }
                    }
                    // Each opCount is copied from its type byte to its end, with two extra bytes
                    // holding the little-endian offset of its first block. That offset is 6 for
                    // type 2 and 4 otherwise.
                    int opLength = idx - opStart;
                    levelData[k][op] = new byte[opLength + 2];
                    enemyTable[k][op] = firstBlock - opStart;
                    System.arraycopy(data, opStart, levelData[k][op], 0, opLength);
                    levelData[k][op][opLength] = (byte)enemyTable[k][op];
                    levelData[k][op][opLength + 1] = (byte)(enemyTable[k][op] >> 8);
                }
            }
            levelSizes = new short[actions];
            if (enemyFlags == null) {
                enemyFlags = new int[2];
            }
            enemyCount = 0;
            // A levelSizes value of -1 marks an action with no entry yet.
            for (int k = 0; k < levelSizes.length; ++k) {
                levelSizes[k] = -1;
            }
            for (int k = 0; k < levelOffsets.length; ++k) {
                byte[][] ops = levelData[k];
                for (int op = 0; op < ops.length; ++op) {
                    int low = ops[op][ops[op].length - 2] & 0xFF;
                    int high = ((ops[op][ops[op].length - 1] << 8) & 0xFF);
                    enemyTable[k][op] = low + high;
                }
            }
            enemyFlags[0] = -1;
            resetEntryQueue();
            enemiesActive = false;
        }
        Actor actor = null;
        int last = 0;
        int rec = 0;
        // This step runs even when the script data is empty or missing. The last two longs of each
        // bridge's array receive its index and the id from binding slot 4, so buildTileEffects
        // must return at least two entries.
        if (obstacles != null) {
            recordTimes = new long[obstacles.length][];
            for (int i = 0; i < obstacles.length; ++i) {
                actor = obstacles[i];
                rec = findRecord(moduleTable, (short)actor.attrs[1]);
                short script = moduleTable[moduleTable[rec][3]][0];
                short slot4Id = moduleTable[moduleTable[rec][4]][0];
                recordTimes[i] = buildTileEffects(indexOfEntry(script), 2);
                last = recordTimes[i].length - 2;
                recordTimes[i][last] = i;
                recordTimes[i][last + 1] = slot4Id;
            }
        }
        if (triggers != null) {
            bestTimes = new long[triggers.length][];
            for (int i = 0; i < triggers.length; ++i) {
                actor = triggers[i];
                rec = findRecord(moduleTable, (short)actor.attrs[1]);
                short script = moduleTable[moduleTable[rec][3]][0];
                short slot4Id = moduleTable[moduleTable[rec][4]][0];
                short slot5Id = moduleTable[moduleTable[rec][5]][0];
                bestTimes[i] = buildTileEffects(indexOfEntry(script), 3);
                // The last three longs receive the index and the ids from binding slots 4 and 5.
                last = bestTimes[i].length - 3;
                bestTimes[i][last] = i;
                bestTimes[i][last + 1] = slot4Id;
                bestTimes[i][last + 2] = slot5Id;
            }
        }
    }

    /**
     * Runs once; a non-null levelScores skips the work. frameOffsets holds records of 12 shorts. Field
     * 3 is shifted so that the smallest becomes 0, so values 5, 7, 5 give 0, 2, 0. The starting
     * min of 99999 is above any short.
     */
    private static void buildSlotIndex() {
        if (levelScores != null) {
            return;
        }
        levelScores = new int[frameOffsets.length / 12];
        int min = 99999;
        for (int i = 0; i < frameOffsets.length / 12; ++i) {
            if (min <= frameOffsets[i * 12 + 3]) continue;
            min = frameOffsets[i * 12 + 3];
        }
        for (int i = 0; i < frameOffsets.length / 12; ++i) {
            levelScores[i] = frameOffsets[i * 12 + 3] - min;
        }
    }

    /**
     * Sums rankTable for levelScores entries before the first one equal to type, skipping entries
     * beyond rankTable. For example, levelScores {0, 2, 1}, rankTable {3, 4, 5} and type 1 give 3
     * + 5 = 8. If type is absent, the whole list is summed.
     */
    private static int countBefore(int type) {
        int offset = 0;
        for (int j = 0; j < levelScores.length && levelScores[j] != type; ++j) {
            if (levelScores[j] >= rankTable.length) continue;
            offset += rankTable[levelScores[j]];
        }
        return offset;
    }

    private static void paintScene(Graphics g) {
        // Camera 0 is reset to the start position before layer 0 is drawn, and only while
        // clipHeight is positive.
        if (clipHeight > 0) {
            slotValues[0] = slotX[0];
            slotMaxValues[0] = slotY[0];
            setClipArea(backBuffer, 1);
            drawLayer(g, 0, true);
        }
    }

    /**
     * Compares only the low 16 bits of attrs[1] and returns the first match, or null. Every actors
     * slot must be non-null here.
     */
    private static Actor findSpriteById(int id) {
        for (int i = 0; i < actors.length; ++i) {
            if ((short)actors[i].attrs[1] != id) continue;
            return actors[i];
        }
        return null;
    }

    private static int findSpawnerIndex(int id) {
        for (int i = 0; i < spawners.length; ++i) {
            if ((short)spawners[i].attrs[1] != id) continue;
            return i;
        }
        return -1;
    }

    /**
     * Walks backward from the actor before startAfter, or from the last actor when startAfter is
     * null, looking for kind 3 with props[3] equal to group. If nothing matches, it returns
     * actors[0] rather than null, so callers must check the result again. It returns null once
     * startAfter has index 0, which ends callers' loops. It relies on index as set in buildLinks.
     */
    private static Actor findPrevSprite(Actor startAfter, int group) {
        if (actors != null && (startAfter == null || startAfter.index > 0)) {
            Actor actor = null;
            if (startAfter == null) {
                startAfter = actors[actors.length - 1];
            } else {
                startAfter = actors[startAfter.index - 1];
            }
            for (int k = startAfter.index; k >= 0; --k) {
                actor = actors[k];
                if (actor.kind != 3 || actor.kind != 3 || actor.props[3] != group) continue;
                return actor;
            }
            return actor;
        }
        return null;
    }

    private static int[] computeBounds(int type) {
        Actor actor = null;
        actor = findPrevSprite(null, type);
        // Holds min x, min y, right and bottom. 65536 is above any short coordinate, so the first
        // matching actor replaces it. The method returns null when no sheeted actor of this type
        // exists.
        int[] bounds = new int[]{65536, 65536, 0, 0};
        while (actor != null) {
            int h3;
            // findPrevSprite can return a non-matching actors[0], so the type is checked again
            // here.
            if (actor.sheet == null || actor.kind != 3 || actor.props[3] != type) {
                actor = findPrevSprite(actor, type);
                continue;
            }
            if ((short)actor.attrs[2] < bounds[0]) {
                bounds[0] = (short)actor.attrs[2];
            }
            if ((short)actor.attrs[3] < bounds[1]) {
                bounds[1] = (short)actor.attrs[3];
            }
            measureBounds(actor.sheet, (short)actor.attrs[5], 0);
            // measuredBounds[2] is used as the width and measuredBounds[3] as the height.
            int h2 = measuredBounds[3];
            h3 = measuredBounds[2];
            if (bounds[2] < bounds[0] + h3) {
                bounds[2] = bounds[0] + h3;
            }
            if (bounds[3] < bounds[1] + h2) {
                bounds[3] = bounds[1] + h2;
            }
            actor = findPrevSprite(actor, type);
        }
        if (bounds[0] == 65536 && bounds[0] == 65536) {
            return null;
        }
        return bounds;
    }

    private static int findLineIndex(int id) {
        for (int i = 0; i < allies.length; ++i) {
            if ((short)allies[i].attrs[1] != id) continue;
            return i;
        }
        return -1;
    }

    private static void setAllVisible(boolean visible) {
        if (actors != null) {
            if (visible) {
                for (int i = 0; i < actors.length; ++i) {
                    if (actors[i] == null) continue;
                    actors[i].show();
                }
            } else {
                for (int i = 0; i < actors.length; ++i) {
                    if (actors[i] == null) continue;
                    actors[i].hide();
                }
            }
        }
    }

    private static void updateSprites(boolean force) {
        if (actors != null) {
            for (int i = 0; i < actors.length; ++i) {
                if (actors[i] == null) continue;
                actors[i].update();
            }
        }
    }

    private static void markAllDirty() {
        if (actors != null) {
            for (int i = 0; i < actors.length; ++i) {
                if (actors[i] == null) continue;
                actors[i].needsUpdate = true;
            }
        }
    }

  private static int getCharacterIndex(int entity)
  {
    int i = -1;
    // Only levels 1, 12 and 14 map entities to characters; otherwise, and when nothing matches, -1
    // is returned. Actors are tested in a fixed order and the first match wins, so
    // getCharacterTextId must keep the same order.
    if (((currentLevel != 1) && (currentLevel != 12) && (currentLevel != 14)) || (entity <= -1))
      return -1;
    if ((short)actors[13].attrs[1] == (short)allies[entity].attrs[1])
      i = 0;
    else if ((short)actors[18].attrs[1] == (short)allies[entity].attrs[1])
      i = 3;
    else if ((short)actors[14].attrs[1] == (short)allies[entity].attrs[1])
      i = 2;
    else if ((short)actors[12].attrs[1] == (short)allies[entity].attrs[1])
      i = 1;
    else if ((short)actors[15].attrs[1] == (short)allies[entity].attrs[1])
      i = 4;
    else if ((short)actors[10].attrs[1] == (short)allies[entity].attrs[1])
      i = 5;
    else if ((short)actors[17].attrs[1] == (short)allies[entity].attrs[1])
      i = 6;
    else if ((short)actors[16].attrs[1] == (short)allies[entity].attrs[1])
      i = 7;
    else {
      if ((short)actors[11].attrs[1] != (short)allies[entity].attrs[1])
        return i;
      i = 9;
    }
    return i;
  }

  private static int getCharacterTextId(int entity)
  {
    int i = -1;
    if (((currentLevel != 1) && (currentLevel != 12) && (currentLevel != 14)) || (entity <= -1))
      return -1;
    if ((short)actors[13].attrs[1] == (short)allies[entity].attrs[1])
      i = 10508;
    else if ((short)actors[18].attrs[1] == (short)allies[entity].attrs[1])
      i = 10505;
    else if ((short)actors[14].attrs[1] == (short)allies[entity].attrs[1])
      i = 10506;
    else if ((short)actors[12].attrs[1] == (short)allies[entity].attrs[1])
      i = 10507;
    else if ((short)actors[15].attrs[1] == (short)allies[entity].attrs[1])
      i = 10528;
    else if ((short)actors[10].attrs[1] == (short)allies[entity].attrs[1])
      i = 10546;
    else if ((short)actors[17].attrs[1] == (short)allies[entity].attrs[1])
      i = 10574;
    else if ((short)actors[16].attrs[1] == (short)allies[entity].attrs[1])
      i = 10609;
    else {
      if ((short)actors[11].attrs[1] != (short)allies[entity].attrs[1])
        return i;
      i = 10692;
    }
    return i;
  }

  private static void triggerActorsOfType(int type, int animation, int state)
  {
    if (actors == null)
      return;
    for (int j = 0; j < actors.length; j++)
    {
      if (actors[j] == null)
        continue;
      // Null slots are skipped. An actor triggers only when both its type, looked up through
      // colorTableAlt, and its attrs[5] match.
      if ((short)colorTable[colorTableAlt[((short)actors[j].attrs[0])]] != type)
        continue;
      if ((short)actors[j].attrs[5] != animation)
        continue;
      setEntryState(nextLevel, actors[j].index, state, (short)actors[j].attrs[1], false);
    }
  }

  private static void resetLayerScroll(int unused)
  {
    for (int i = 0; i < animationState; i++)
    {
      // Storing minus the visible tile count makes the next drawMap treat every on-screen column
      // and row as new. Example: 11 visible columns and col 5 give colStart 0, raised to 5, and
      // colEnd 16, so the full width is redrawn.
      animationTimes[i][2] = (-backgroundX / animationTimes[i][0]);
      animationTimes[i][3] = (-backgroundY / animationTimes[i][1]);
    }
    // -1 makes isCameraStill false on the next check, as long as the camera is not at -1.
    slotValues[0] = -1;
    slotMaxValues[0] = -1;
  }

  public static final void drawMap(Graphics g, boolean unused)
  {
    boolean drawEdges = true;
    // Column and row under the view's top-left corner, clamped at 0.
    int col = (slotX[0] - (viewWidth >> 1)) / animationTimes[0][0];
    int row = (slotY[0] - (viewHeight >> 1)) / animationTimes[0][1];
    if (col < 0)
      col = 0;
    if (row < 0)
      row = 0;
    int layer = 0;
    int tileWidth = animationTimes[layer][0];
    int tileHeight = animationTimes[layer][1];
    int colsVisible = backgroundX / tileWidth;
    int rowsVisible = backgroundY / tileHeight;
    int colStart = col;
    int colEnd = col;
    int rowStart = row;
    int rowEnd = row;
    // work out which columns and rows scrolled into view since the last frame
    if (animationTimes[layer][2] < col)
    {
      colStart = animationTimes[layer][2] + colsVisible;
      colEnd = col + colsVisible;
      if (colStart < colEnd - colsVisible)
        colStart = colEnd - colsVisible;
      if (colEnd > animationFrames[layer][0])
        colEnd = animationFrames[layer][0];
    }
    else if (col < animationTimes[layer][2])
    {
      // Scrolling left, the new columns run from col up to the old left edge, capped at one
      // screen.
      colEnd = animationTimes[layer][2];
      colStart = col;
      if (colEnd > colStart + colsVisible)
        colEnd = colStart + colsVisible;
      if (colStart < 0)
        colStart = 0;
    }
    if (animationTimes[layer][3] < row)
    {
      rowStart = animationTimes[layer][3] + rowsVisible;
      rowEnd = row + rowsVisible;
      if (rowStart < rowEnd - rowsVisible)
        rowStart = rowEnd - rowsVisible;
      if (rowEnd > animationFrames[layer][1])
        rowEnd = animationFrames[layer][1];
    }
    else if (row < animationTimes[layer][3])
    {
      rowEnd = animationTimes[layer][3];
      rowStart = row;
      if (rowEnd > rowStart + rowsVisible)
        rowEnd = rowStart + rowsVisible;
      if (rowStart < 0)
        rowStart = 0;
    }
    animationTimes[layer][2] = col;
    animationTimes[layer][3] = row;
    if (drawEdges)
    {
      // The new column strip is drawn in three parts: rows above the new row strip, then the new
      // rows at full width, then rows below. This draws corner tiles once. With no vertical
      // scroll, rowStart and rowEnd both equal row, and the third part covers the whole strip.
      if (colStart < colEnd)
      {
        int last = rowStart;
        if (rowStart > animationFrames[layer][1])
          last = animationFrames[layer][1];
        int first = row;
        if (row < 0)
          first = 0;
        for (int r = first; r < last; r++)
          drawTileRow(g, colStart, colEnd, r, layer);
      }
      if (rowStart < rowEnd)
      {
        int last;
        if ((last = col + colsVisible) > animationFrames[layer][0])
          last = animationFrames[layer][0];
        for (int r = rowStart; r < rowEnd; r++)
          drawTileRow(g, col, last, r, layer);
      }
      if (colStart < colEnd)
      {
        int last;
        if ((last = row + rowsVisible) > animationFrames[layer][1])
          last = animationFrames[layer][1];
        int first = rowEnd;
        if (rowEnd < 0)
          first = 0;
        for (int r = first; r < last; r++)
          drawTileRow(g, colStart, colEnd, r, layer);
      }
    }
    else {
      int x = -((slotX[0] - (viewWidth >> 1)) % tileWidth);
      int startY = -((slotY[0] - (viewHeight >> 1)) % tileHeight);
      for (int c = colStart; c < colEnd; c++)
      {
        int y = startY;
        for (int r = rowStart; r < rowEnd; r++)
        {
          for (int t = 0; t < animationData[layer][r][c].length; t++)
          {
            short tileXOffset = animationData[layer][r][c][t][2];
            drawTile(g, animationData[layer][r][c][t][0], animationData[layer][r][c][t][1], 0, tileXOffset, x, y, true, 0, 0);
          }
          y += tileHeight;
        }
        x += tileWidth;
      }
    }
  }

  public static final void drawRegion(int x, int y, int width, int height)
  {
    int i = -(slotY[0] - (viewHeight >> 1)) % backgroundY;
    i += viewY;
    int j = -(slotX[0] - 88) % backgroundX;
    // Keeps the clip inside the view vertically, with its top between clipY and clipY +
    // viewHeight - height.
    int top = clamp(y, clipY, clipY + viewHeight - height);
    backBuffer.setClip(x, top, width, height);
    // Java's % keeps the dividend's sign, so j lies in (-backgroundX, 0] once the camera is right of
    // 88. The second copy, one map width further right, fills the rest.
    drawBackground(backBuffer, j, i);
    drawBackground(backBuffer, j + backgroundX, i);
  }

  private static int getCharEntry(int id)
  {
    // Entries are three shorts wide; only the first is read.
    return healthTable[(id * 3)];
  }

  private static int getItemEntry(int key)
  {
    // The high bits pick the table and the low byte the entry. Entries are two shorts wide, and
    // only the low byte of the first is returned. Example: 0x0203 reads levelTable[2][6].
    int table = key >> 8;
    int entry = key & 0xFF;
    return levelTable[table][(entry << 1)] & 0xFF;
  }

  private static int maskTileFlag(int value, int mask)
  {
    // Mask 32 needs the low byte to be exactly 32. Masks 8 and 4 accept any low byte at or above
    // them, so 12 reads as 8 for mask 8. Other values pass through unchanged.
    if (mask == 32)
    {
      if ((value & 0xFF) == 32)
        return 32;
    }
    else if (mask == 8)
    {
      if ((value & 0xFF) >= 8)
        return 8;
    }
    else if ((mask == 4) && ((value & 0xFF) >= 4))
      return 4;
    return value;
  }

  // condition layout: type in bits 60-63, parameter in bits 32-59, value in the low 32 bits
  private static boolean checkCondition(long condition)
  {
    // The type is shifted arithmetically, so types 8 to 15 come out negative and match no branch;
    // such conditions always evaluate false. Only types 0 to 7 are usable.
    int type = (int)((condition & 0xF000000000000000L) >> 60);
    int param = (int)((condition & 0xFFFFFFF00000000L) >> 32);
    int value = (int)condition;
    int secondMask = -1;
    int secondEntry = -1;
    if (type == 1)
    {
      secondMask = (param >> 12) & 0xFFF;
      param &= 0xFFF;
    }
    int entry = -1;
    if (type == 1)
    {
      // Type 1 packs two 12-bit masks into the parameter; the condition passes if the entry
      // matches either one.
      entry = maskTileFlag(getCharEntry(value), param);
      secondEntry = maskTileFlag(getCharEntry(value), secondMask);
    }
    else if (type == 2)
      entry = getItemEntry(value);
    else
    {
      if (type == 3)
        return (actionCount & param) == param;
      if (type == 4)
      {
        Actor actor;
        // A missing actor yields -1, which never equals the parameter, since the parameter is
        // never negative.
        if ((actor = findSpriteById(value)) != null)
          entry = (short)actor.attrs[6];
        else
          entry = -1;
      }
      else if (type == 5)
      {
        // The value is stored one higher than the tile it is compared to, so a value or
        // parameter of 0 tests the talk mode alone.
        if ((value > 0) && (param != 0))
          return (param == talkMode) && (currentTopic >= 0) && (value - 1 == topicActors[currentTopic]);
        return param == talkMode;
      }
    }
    return (entry == param) || ((type == 1) && (secondEntry == secondMask));
  }

  private static long packCondition(int type, int param, int value)
  {
    // value is sign-extended before the OR, so a negative value overwrites the type and
    // parameter fields. Values must be non-negative; the parameter keeps only its low 28 bits and
    // the type its low 4.
    return ((long)type << 60 & 0xF000000000000000L) | ((long)param << 32 & 0xFFFFFFF00000000L) | value;
  }

  // each row: conditions..., actor index, script id
  private static void runTriggers(long[][] rows, long event, int unused)
  {
    if (rows == null)
      return;
    boolean eventMatched = event == -1L;
    int last = rows.length - 1;
    for (int i = 0; i <= last; i++)
    {
      int actorColumn = rows[i].length - 2;
      boolean met = true;
      if (obstacles[(int)rows[i][actorColumn]].isActive())
      {
        for (int n = 0; n < actorColumn; n++)
        {
          if (!checkCondition(rows[i][n])) {
            met = false;
            break;
          }
          // Only bits 0-27 are masked off, so the event is compared on type, parameter and the
          // value's top four bits; for values below 2^28 that means type and parameter alone. An
          // event of -1 lets any row whose conditions all hold fire.
          if ((event & ~0xFFFFFFFL) == (rows[i][n] & ~0xFFFFFFFL))
            eventMatched = true;
        }
      }
      else
        met = false;
      // Scripts start only while isBusy is false.
      if (met && eventMatched && (!isBusy()))
        startScript((int)rows[i][(actorColumn + 1)]);
    }
  }

  // each row: conditions..., actor index, script id if met, script id if not met
  private static void runSwitches(long[][] rows, long event, int unused)
  {
    if (rows == null)
      return;
    int last = rows.length - 1;
    for (int i = 0; i <= last; i++)
    {
      int k = rows[i].length - 3;
      // A row is considered only when targetIndex contains every bit of the actor's props[5]; a
      // props[5] of 0 always passes. An inactive actor counts as not met and runs the second
      // script.
      if ((targetIndex & triggers[((int)rows[i][k])].props[5]) == triggers[((int)rows[i][k])].props[5])
      {
        boolean met = true;
        if (triggers[((int)rows[i][k])].isActive())
        {
          for (int n = 0; n < k; n++)
            if (!checkCondition(rows[i][n]))
            {
              met = false;
              break;
            }
        }
        else
          met = false;
        if (met && (!isBusy()))
          startScript((int)rows[i][(k + 1)]);
        else if (!met && (!isBusy()))
          startScript((int)rows[i][(k + 2)]);
      }
    }
  }

  private static boolean hasCursor()
  {
    return (cursorFlags != null) && (cursorTop >= 0) && (cursorTop < cursorFlags.length);
  }

  private static void setCursorFlags(int flags)
  {
    if (cursorTop >= 0)
      cursorFlags[cursorTop] = flags;
  }

  private static void addCursorFlags(int flags)
  {
    if (cursorTop >= 0)
      cursorFlags[cursorTop] |= flags;
  }

  private static void clearCursorFlags(int flags)
  {
    if (cursorTop >= 0)
      cursorFlags[cursorTop] &= ~flags;
  }

  /**
   * Requires cursorTop of 0 or more; -1 indexes out of bounds.
   */
  private static int getCursorType()
  {
    return cursorFlags[cursorTop] & 0xF;
  }

  private static int getCursorMode()
  {
    return cursorFlags[cursorTop] & 0xFFF0;
  }

  private static int getCursorExtra()
  {
    return cursorFlags[cursorTop] & 0xF0000;
  }

  private static void setCursorPosition(int x, int y)
  {
    cursorX[cursorTop] = x;
    cursorY[cursorTop] = y;
  }

  private static void releaseCursorSprites()
  {
    if (cursorTop >= 0)
    {
      for (int i = 0; i < 6; i++)
      {
        markSolid(cursorSprites[cursorTop][i]);
        cursorSprites[cursorTop][i] = -1;
      }
    }
    advanceAnimations(-1, true, 0);
  }

  private static void pushCursor(int x, int y, int flags, int minX, int maxX, int minY, int maxY, int unused)
  {
    // Sprites of the cursor being covered are freed first, so only the top cursor holds sprites.
    releaseCursorSprites();
    // The stack holds five cursors; pushing onto a full stack replaces the top entry.
    if (++cursorTop >= 5)
      cursorTop = 4;
    cursorFlags[cursorTop] = flags;
    setCursorPosition(x, y);
    cursorMinX[cursorTop] = minX;
    cursorMaxX[cursorTop] = maxX;
    cursorMinY[cursorTop] = minY;
    cursorMaxY[cursorTop] = maxY;
    cursorPriority[cursorTop] = 0;
    createCursorSprites();
    updateSpriteVisibility();
  }

  private static void popCursor(boolean keepPosition, boolean closeLinked)
  {
    if (cursorTop < 0)
      return;

    // closing a cursor of priority 15 also closes the one beneath it unless flag 271 is set
    boolean closeParent = closeLinked && ((cursorPriority[cursorTop] & 0xFF) == 15) && !removeKey(271);
    releaseCursorSprites();
    // Read before the decrement so that the parent can take over the closed cursor's position.
    int cx = cursorX[cursorTop];
    int cy = cursorY[cursorTop];
    if (--cursorTop >= 0)
    {
      if (keepPosition)
        setCursorPosition(cx, cy);
      createCursorSprites();
      updateSpriteVisibility();
    }
    if (closeParent)
      popCursor(keepPosition, closeLinked);
  }

  private static void setCursorActive(boolean active)
  {
    if (active)
    {
      // Bit value 1 lies inside the type nibble read by getCursorType, so marking a menu active
      // changes its type value.
      addCursorFlags(1);
      return;
    }
    clearCursorFlags(1);
  }

  private static void createCursorSprites()
  {
    for (int i = 0; i < 6; i++)
    {
      markSolid(cursorSprites[cursorTop][i]);
      cursorSprites[cursorTop][i] = -1;
    }
    advanceAnimations(-1, true, 0);
    cursorSprites[cursorTop][0] = createSpriteInternal(hudSprites[2], 0, 0, 0, 0, 4, 2, false, false, -1, -1, cursorPriority[cursorTop], 0, 2);

    cursorSprites[cursorTop][1] = createSprite(hudSprites[2], 0, 0, 0, 0, 4, 2, false, 2);

    cursorSprites[cursorTop][2] = createSprite(hudSprites[2], 0, 0, 0, 4, 3, 2, false, 2);

    cursorSprites[cursorTop][3] = createSprite(hudSprites[2], 0, 0, 0, 5, 3, 2, false, 2);
    cursorSprites[cursorTop][4] = createSprite(hudSprites[2], 0, 0, 0, 6, 3, 2, false, 2);

    cursorSprites[cursorTop][5] = createSprite(hudSprites[2], 0, 0, 0, 7, 3, 2, false, 2);

    for (int i = 0; i < 6; i++) {
      setSpriteFlag(cursorSprites[cursorTop][i], false);
    }
  }

  private static void focusEntity(int entity)
  {
    int centerX = allies[entity].getX() + (allies[entity].props[2] >> 1);
    int centerY = allies[entity].getY() + (allies[entity].props[3] >> 1);
    // The position is stored in 8.8 fixed point at the entity's centre. Example: x 40 with width
    // 16 gives 48, stored as 12288.
    setCursorPosition(centerX << 8, centerY << 8);
    if (currentLevel == 0)
    {
      updateSelectionState();
      setCurrentSlot(allies[entity].props[6], 1);
      return;
    }
    setCurrentSlot(allies[entity].props[6], 0);
  }

  private static boolean isCameraStill()
  {
    return (slotValues[0] == slotX[0]) && (slotMaxValues[0] == slotY[0]);
  }

	/**
	 * Shows or hides the six sprite states of the top cursor according to its flags.
	 */
	private static void updateSpriteVisibility() {
		boolean itemVisible;
		
		if ((getCursorType() & 1) == 1) {
			int flags = getCursorMode();

			setSpriteFlag(cursorSprites[cursorTop][0],
					(flags & 0x10) == 16 || (flags & 0x40) == 64 || (flags & 0x80) == 128
					|| (flags & 0x100) == 256 || (flags & 0x200) == 512 || (flags & 0x400) == 1024
					|| (flags & 0x1000) == 4096 || (flags & 0x800) == 2048 || (flags & 0x2000) == 8192
					|| (flags & 0x4000) == 16384 || (flags & 0x5000) == 20480 || (flags & 0x3000) == 12288
					|| (flags & 0x6000) == 24576 || (flags & 0x7000) == 28672);
			setSpriteFlag(cursorSprites[cursorTop][1], (flags & 0x40) == 64);

			// Corner sprites need both flag 0x20 and an active item.
			itemVisible = (flags & 0x20) == 32 && activeItem != -1;
			setSpriteFlag(cursorSprites[cursorTop][2], itemVisible);
			setSpriteFlag(cursorSprites[cursorTop][3], itemVisible);
			setSpriteFlag(cursorSprites[cursorTop][4], itemVisible);
			setSpriteFlag(cursorSprites[cursorTop][5], itemVisible);

			return;
		}

		// Without bit 0 of the low flags, every state is hidden.
		for (int i = 0; i < 6; i++) {
			setSpriteFlag(cursorSprites[cursorTop][i], false);
		}
	}

	/**
	 * Positions the visible sprite states of the top cursor.
	 * Same flag layout as {@link #updateSpriteVisibility()}; with 0x20 the
	 * four corner sprites frame the active item.
	 */
	private static void layoutSpriteFrames() {
		
		if ((getCursorType() & 1) == 1) {
			int flags = getCursorMode();

			// Positions are 8-bit fixed point.
			if ((flags & 0x10) == 16 || (flags & 0x80) == 128 || (flags & 0x100) == 256
					|| (flags & 0x200) == 512 || (flags & 0x400) == 1024
					|| (flags & 0x1000) == 4096 || (flags & 0x800) == 2048
					|| (flags & 0x2000) == 8192 || (flags & 0x4000) == 16384
					|| (flags & 0x5000) == 20480 || (flags & 0x3000) == 12288
					|| (flags & 0x6000) == 24576 || (flags & 0x7000) == 28672) {
				setSpritePosition(cursorSprites[cursorTop][0],
						toScreenX(cursorX[cursorTop] >> 8), toScreenY(cursorY[cursorTop] >> 8));
			}

			if ((flags & 0x20) == 32) {
				// With no active item the method ends here, and the corner sprites keep their old
				// positions.
				if (activeItem == -1)
					return;

				computeItemBounds(activeItem);
				int w2 = measuredBounds[2];
				int h2 = measuredBounds[3];
				int x2 = measuredBounds[0];
				int y2 = measuredBounds[1];

				setSpritePosition(cursorSprites[cursorTop][2], x2, y2);
				// Corners are inset by 6 pixels. For example, an item at x 20 with width 40 puts
				// the right-hand corners at x 54.
				setSpritePosition(cursorSprites[cursorTop][3], x2, y2 + h2 - 6);
				setSpritePosition(cursorSprites[cursorTop][4], x2 + w2 - 6, y2);
				setSpritePosition(cursorSprites[cursorTop][5], x2 + w2 - 6, y2 + h2 - 6);

				// With more than one selectable entity, place the first two sprites at the item's sides.
				if (((flags & 0x40) == 64 || (flags & 0x100) == 256)
						&& (currentLevel == 0 || currentLevel == 1 || currentLevel == 12 || currentLevel == 14)) {
					int count = 0;

					for (int i = allies.length - 1; i >= 0; i--) {
						if (allies[i].props[4] != 16 && ((short) allies[i].attrs[6] & 2) == 2)
							count++;
					}

					if (count > 1) {
						// Side sprites sit at the item's left and right edges, 7 pixels above its
						// vertical centre.
						setSpritePosition(cursorSprites[cursorTop][0], x2, y2 + (h2 >> 1) - 7);
						setSpritePosition(cursorSprites[cursorTop][1], x2 + w2, y2 + (h2 >> 1) - 7);
					}
				}
			}
		}
	}

	/**
	 * Moves all sprite states of the top cursor off-screen.
	 */
	private static void hideSpriteFrames() {
		for (int i = 0; i < 6; i++) {
			// Slots holding -1 have no sprite; the others are moved 130 pixels past the top-left
			// corner.
			if (cursorSprites[cursorTop][i] == -1)
				continue;

			setSpritePosition(cursorSprites[cursorTop][i], -130, -130);
		}
	}

	/**
	 * Moves the top cursor according to its flags, clamps it to its
	 * bounds, switches the selection and updates its sprite animations.
	 */
	private static void moveTopCursor() {
		// A negative cursorTop means there is no cursor; every array below is indexed by
		// it.
		if (cursorTop < 0)
			return;

		if (removeKey(271)) {
			popCursor(true, false);
		}

		updateSpriteVisibility();

		int flags = getCursorExtra();

		if ((flags & 0x10000) == 65536) {
			cursorSpeedX = computeAxisSpeed(cursorSpeedX, 8776, 2194, 8192, cursorMaxSpeedX << 8);
			cursorSpeedY = computeAxisSpeed(cursorSpeedY, 4992, 1038, 8192, cursorMaxSpeedY << 8);

			if ((slotFlags[stackTop] & 0x7fffffff) == 24) {
				// Positions are 8-bit fixed point: pixel = value >> 8, so pixel 100 is 25600.
				int tmpX = cursorX[cursorTop] + cursorSpeedX;
				int tmpY = cursorY[cursorTop] + cursorSpeedY;

				if ((cursorX[cursorTop] + cursorSpeedX) >> 8 >= scopeMaxX && cursorSpeedX > 0) {
					tmpX = scopeMaxX << 8;
				}
				else if ((cursorX[cursorTop] + cursorSpeedX) >> 8 <= scopeMinX && cursorSpeedX < 0) {
					cursorSpeedX = 0;
					tmpX = scopeMinX << 8;
				}
				if ((cursorY[cursorTop] + cursorSpeedY) >> 8 >= scopeMaxY && cursorSpeedY > 0) {
					cursorSpeedY = 0;
					tmpY = scopeMaxY << 8;
				}
				else if ((cursorY[cursorTop] + cursorSpeedY) >> 8 <= scopeMinY && cursorSpeedY < 0) {
					cursorSpeedY = 0;
					tmpY = scopeMinY << 8;
				}

				setCursorPosition(tmpX, tmpY);
			}
			else if ((slotFlags[stackTop] & 0x7fffffff) == 27) {
				// While gridLocked is set, no vertical clamp applies.
				if (gridLocked) {
					setCursorPosition(cursorX[cursorTop] + cursorSpeedX, cursorY[cursorTop] + cursorSpeedY);
				}
				else {
					// Clamp vertically between brushRadius and viewHeight - brushRadius.
					if ((cursorY[cursorTop] + cursorSpeedY) >> 8 >= viewHeight - brushRadius && cursorSpeedY > 0) {
						cursorSpeedY = 0;
						setCursorPosition(cursorX[cursorTop] + cursorSpeedX,
								(viewHeight - brushRadius) << 8);
					}
					else if ((cursorY[cursorTop] + cursorSpeedY) >> 8 <= brushRadius && cursorSpeedY < 0) {
						cursorSpeedY = 0;
						setCursorPosition(cursorX[cursorTop] + cursorSpeedX, brushRadius << 8);
					}
					else {
						setCursorPosition(cursorX[cursorTop] + cursorSpeedX, cursorY[cursorTop] + cursorSpeedY);
					}
				}
			}
			else {
				setCursorPosition(cursorX[cursorTop] + cursorSpeedX, cursorY[cursorTop] + cursorSpeedY);
			}
		}
		else if ((flags & 0x80000) == 524288) {
			cursorSpeedX = computeAxisSpeed(cursorSpeedX, 8256, 2064, 8192, cursorMaxSpeedX << 8);
			cursorSpeedY = computeAxisSpeed(cursorSpeedY, 4352, 1028, 8192, cursorMaxSpeedY << 8);

			setCursorPosition(cursorX[cursorTop] + cursorSpeedX, cursorY[cursorTop] + cursorSpeedY);
		}
		else if ((flags & 0x20000) == 131072) {
			// Switch the selection to another selectable entity.
			int nextEntity = activeItem;

			if (isKeyPressed(8256)) {
				nextEntity = findTargetIndex(activeItem);
				markAllDirty();
			}
			else if (isKeyPressed(2064)) {
				// Previous selectable entity, wrapping around to the last one.
				int wrapTo = -1;
				nextEntity = -1;

				// Scans downward, so the first hit below activeItem is the nearest previous
				// entity, and wrapTo ends up as the highest selectable index. With activeItem at
				// -1 nothing is below it, so the selection wraps to the last entity.
				for (int i = allies.length - 1; i >= 0; i--) {
					// Selectable means props[4] is not 16 and flag 2 of state[6] is set. This is
					// the same test as the count in layoutSpriteFrames.
					if (allies[i].props[4] != 16 && ((short) allies[i].attrs[6] & 2) == 2) {
						if (i < activeItem) {
							nextEntity = i;
							break;
						}
						if (wrapTo == -1) {
							wrapTo = i;
						}
					}
				}

				if (nextEntity == -1) {
					nextEntity = wrapTo;
				}
				markAllDirty();
			}

			// When no entity qualifies, focus and selection stay unchanged.
			if (nextEntity != -1) {
				actionId = nextEntity;
				focusEntity(nextEntity);
			}
		}

		// Only bits 24 to 27 of the mode select a clamp, and the first set bit in this order wins.
		flags = cursorFlags[cursorTop] & 0xf000000;

		if ((flags & 0x1000000) == 16777216) {
			// X stays within half of slotWidth[0] on either side of slotX[0]. For example, slotX 88
			// and slotWidth 160 give 8 to 168.
			cursorX[cursorTop] = clamp(cursorX[cursorTop] >> 8, slotX[0] - (slotWidth[0] >> 1),
					slotX[0] + (slotWidth[0] >> 1)) << 8;

			if (getCursorMode() == 512 || getCursorMode() == 1024) {
				if (getCursorMode() == 512) {
					measureBounds(hudSprites[2], 12, 0);
				}

				if (getCursorMode() == 1024) {
					measureBounds(hudSprites[2], 13, 0);
				}

				cursorY[cursorTop] = clamp(cursorY[cursorTop] >> 8, slotY[0] - (slotHeight[0] >> 1) - measuredBounds[1],
						slotY[0] + (slotHeight[0] >> 1)) << 8;
			}
			else {
				cursorY[cursorTop] = clamp(cursorY[cursorTop] >> 8, slotY[0] - (slotHeight[0] >> 1),
						slotY[0] + 94) << 8;

				// Caps the fixed-point Y at pixel 155 (155 << 8 = 39680). This is tighter than
				// slotY[0] + 94 whenever slotY[0] exceeds 61.
				if (cursorY[cursorTop] > 39680)
					cursorY[cursorTop] = 39680;
			}

			setCursorPosition(cursorX[cursorTop], cursorY[cursorTop]);
		}
		else if ((flags & 0x2000000) == 33554432) {
			cursorX[cursorTop] = clamp(cursorX[cursorTop] >> 8, cursorMinX[cursorTop], cursorMaxX[cursorTop]) << 8;
			cursorY[cursorTop] = clamp(cursorY[cursorTop] >> 8, cursorMinY[cursorTop], cursorMaxY[cursorTop]) << 8;

			setCursorPosition(cursorX[cursorTop], cursorY[cursorTop]);
		}
		else if ((flags & 0x4000000) == 67108864) {
			cursorX[cursorTop] = clamp(cursorX[cursorTop] >> 8, slotX[0] - 88, slotX[0] + 88) << 8;
			cursorY[cursorTop] = clamp(cursorY[cursorTop] >> 8, slotY[0] - 104, slotY[0] + 94) << 8;

			setCursorPosition(cursorX[cursorTop], cursorY[cursorTop]);
		}

		flags = getCursorMode();

		if ((flags & 0x10) == 16) {
			if (getSpriteAnimation(cursorSprites[cursorTop][0]) != 0) {
				moveSprite(cursorSprites[cursorTop][0], 0, 2, 2);
			}
		}

		if ((flags & 0x40) == 64) {
			if (getSpriteAnimation(cursorSprites[cursorTop][0]) != 8) {
				moveSprite(cursorSprites[cursorTop][0], 8, 2, 2);
			}

			if (getSpriteAnimation(cursorSprites[cursorTop][1]) != 9) {
				moveSprite(cursorSprites[cursorTop][1], 9, 2, 2);
			}
		}

		if ((flags & 0x100) == 256) {
			if (getSpriteAnimation(cursorSprites[cursorTop][0]) != 11) {
				moveSprite(cursorSprites[cursorTop][0], 11, 2, 2);
			}
		}

		if ((flags & 0x200) == 512) {
			if (getSpriteAnimation(cursorSprites[cursorTop][0]) != 12) {
				moveSprite(cursorSprites[cursorTop][0], 12, 2, 2);
			}
		}

		if ((flags & 0x400) == 1024) {
			if (getSpriteAnimation(cursorSprites[cursorTop][0]) != 13) {
				moveSprite(cursorSprites[cursorTop][0], 13, 2, 2);
			}
		}

		setSpritePriority(cursorSprites[cursorTop][0], cursorPriority[cursorTop]);

		// Runs last so the sprites follow the position clamped above.
		layoutSpriteFrames();
	}

	/**
	 * Loads a sprite from the given resource.
	 *
	 * @param reqId   palette to build, or -1 for all of them
	 * @param indices whether to build palettes now; some resources override it
	 * @return the loaded sprite
	 */
	public static BitmapFont loadSprite(int index, int reqId, boolean indices, int flag2) {
		BitmapFont sprite = new BitmapFont();
		sprite.loadFont(getArchive(index), 0);

		// Per-resource overrides.
		if (index == 131)
			indices = false;
		if (index == 135)
			indices = false;
		if (index == 134)
			indices = false;
		if (index == 96)
			indices = true;

		if (index == 109)
			reqId = 1;

		if (index == 112)
			indices = false;
		if (index == 108)
			indices = false;
		if (index == 114)
			indices = false;
		if (index == 127)
			indices = false;

		// Resource 42 always gets only palette 0 built, with fixed arguments, and keeps its source
		// data whatever indices says.
		if (index == 42) {
			sprite.cacheLayer(0, 0x0D, 54, -1);

			return sprite;
		}

		if (indices) {
			if (reqId == -1) {
				// All palettes.
				for (int i = 0; i < sprite.layerCount; i++) {
					sprite.cacheLayer(i, 0, 0xFFFFFFFF, -1);
				}
				sprite.clearPixelData();
			}
			else {
				sprite.cacheLayer(reqId, 0, 0xFFFFFFFF, -1);
			}
			// Raw and palette data are dropped unless keepSource is set.
			if (!sprite.hasAlpha) {
				sprite.pixelData = null;
				sprite.offsets = null;
			}
		}

		return sprite;
	}

	public static final void selectFontGlyph(BitmapFont imgs, int idx) {
		if (imgs == null)
			return;

		// idx counts four per palette, so idx 20 selects palette 5. An idx past the end falls back
		// to the last palette.
		int offset = idx >> 2;

		if (offset < imgs.layerCount) {
			imgs.setCurrentLayer(offset);
		} else {
			imgs.setCurrentLayer(imgs.layerCount - 1);
		}

		applyFontGlyph(imgs, idx);
	}

	private static void applyFontGlyph(BitmapFont imgs, int idx) {
		if (imgs == null)
			return;

		int offset = idx >> 2;
		if (offset >= imgs.layerCount)
			offset = imgs.layerCount - 1;

		if (imgs == fonts[0]) {
			// Only fonts[0] gets a colour key, so attackTable needs one entry per palette of that
			// font.
			imgs.setCharGap(attackTable[offset]);
			return;
		}
	}

	/**
	 * Paints the state below targetCell again with the given redraw flags added,
	 * clearing the flags afterwards.
	 */
	private static void paintStateBelow(int targetCell, int mask) {
		// The mask is visible only during the nested call. Afterwards redrawFlags is cleared to 0,
		// not restored to its earlier value.
		redrawFlags |= mask;
		actionDelay++;
		// With targetCell 0 nothing runs, but redrawFlags is still cleared.
		if (targetCell - 1 >= 0) {
			if (actionIndex[targetCell - 1] != -1) {
				setFlag(actionIndex[targetCell - 1], 1);
			}

			handleState(slotFlags[targetCell - 1] & 0x7fffffff, targetCell - 1, 3);
		}
		actionDelay--;
		redrawFlags = 0;
	}

	/**
	 * Returns the state id of the entry before targetCell, or -1 if there is none.
	 */
	private static int prevStateId(int targetCell) {
		if (targetCell - 1 >= 0) {
			// The top bit of slotFlags is masked off, leaving only the state id.
			return slotFlags[targetCell - 1] & 0x7fffffff;
		}

		return -1;
	}

	/**
	 * Returns the state id of the entry after targetCell, or -1 if there is none.
	 */
	private static int nextStateId(int targetCell) {
		// stackTop is the last valid entry, inclusive.
		if (targetCell + 1 <= stackTop) {
			return slotFlags[targetCell + 1] & 0x7fffffff;
		}

		return -1;
	}

	/**
	 * Creates, moves or removes the marker sprite of each selectable entity
	 * that passes the current filter, depending on whether it is on screen.
	 */
	private static void updateEntityTargets() {
		int frameOffset = 0;
		int count = allies.length;
		int next = 0;
		Random rnd = null;

		for (; next < count; next++) {
			if (((short) allies[next].attrs[6] & 2) == 0)
				continue;
			// With bit 0 of targetIndex set, entities whose props[4] is 65536 also pass the filter.
			if ((targetIndex & 1) == 0) {
				if ((targetIndex & allies[next].props[4]) == 0)
					continue;
			}
			else if ((targetIndex & allies[next].props[4]) == 0 && allies[next].props[4] != 65536) {
				continue;
			}
			// A marker exists only while actionPending is set and the entity's vertical centre is
			// strictly between screen rows 16 and 160. Otherwise an existing marker is hidden and
			// released.
			if (actionPending && toScreenY(allies[next].getY()) + (allies[next].props[3] >> 1) < 160
					&& toScreenY(allies[next].getY()) + (allies[next].props[3] >> 1) > 16) {
				if (currentLevel == 1 || currentLevel == 12 || currentLevel == 14) {
					int result = getCharacterIndex(next);

					if (result != -1 && countMatchesFor(2, 516, result) <= 0 && result != 9) {
						continue;
					}
				}
				if ((short) allies[next].attrs[5] == -1) {
					if (rnd == null) {
						// Seeded at most once per call, and only when a marker has to be created.
						rnd = new Random(System.currentTimeMillis());
					}
					BitmapFont marker = hudSprites[6];
					int txtX = toScreenX(allies[next].getX())
							+ (allies[next].props[2] >> 1);
					int down = toScreenY(allies[next].getY());

					// Stores the sprite id plus one, so -1 means no marker yet and only values
					// above 0 name a sprite to move or remove.
					allies[next].setAttr(5, createSpriteInternal(marker, 0, txtX, down
							+ (allies[next].props[3] >> 1), 2, 5, 2, false, false,
							-1, -1, 0, 0, 2) + 1);
					setSpriteAnimation((short) ((short) allies[next].attrs[5] - 1), 2, frameOffset);

					// Start the next marker at a random later frame.
					int nextInt = rnd.nextInt();
					int step = (nextInt < 0 ? -nextInt : nextInt) % 3 + 1;
					int length = marker.getFrameValue(2);
					// The offset advances by length / step modulo length. With a 12-frame sequence
					// and step 2, the next marker starts 6 frames later. Sequence 2 must not be
					// empty, or the modulo divides by zero.
					frameOffset = (frameOffset + (length / step + length)) % length;
				}
				else {
					if ((short) allies[next].attrs[5] > 0) {
						setSpritePosition((short) ((short) allies[next].attrs[5] - 1),
								toScreenX(allies[next].getX())
										+ (allies[next].props[2] >> 1),
								toScreenY(allies[next].getY()) + (allies[next].props[3] >> 1));
					}
				}
			}
			else {
				if ((short) allies[next].attrs[5] > 0) {
					setSpriteVisible((short) ((short) allies[next].attrs[5] - 1));
					unlockSprite((short) ((short) allies[next].attrs[5] - 1));
					allies[next].setAttr(5, -1);
				}
			}
		}
	}

	/**
	 * Fills the given rectangle with horizontal lines on every other row.
	 */
	private static void drawScanlines(int color, int x, int y, int width,
			int height, int extra, Graphics graphics) {
		graphics.setColor(color);
		// The clip stays set on graphics after return.
		graphics.setClip(x, y, width, height);
		// Draws rows y, y+2 and so on, below y + height; a height of 5 draws three lines.
		for (int i = x, j = x + width, k = y, l = y + height; k < l; k += 2) {
			graphics.drawLine(i, k, j, k);
		}
	}

	private static int drawTextLines(BitmapFont font, Graphics graphics, byte[] text,
			int x, int y, int anchor, int firstLine, int lineCount, int totalLines) {
		return drawTextBlock(font, graphics, text, x, y, anchor, firstLine, lineCount, totalLines, null, null, null);
	}

	/**
	 * Draws text split into lines at '\n' and '\r'.
	 *
	 * @param anchor     bit 0x20 moves the block up by its full height, bit 0x2 by half of it
	 * @param firstLine  first line to draw
	 * @param lineCount  number of lines to draw; -1 for all
	 * @param totalLines lines used for the vertical anchoring; -1 for all
	 * @return number of lines in the text
	 */
	private static int drawTextBlock(BitmapFont font, Graphics graphics, byte[] text,
			int x, int y, int anchor, int firstLine, int lineCount, int totalLines,
			byte[] color, byte[] height, byte[] range3) {
		// Zero or other negative counts draw nothing and return 0, not the text's line count.
		if (lineCount < 1 && lineCount != -1)
			return 0;

		int length = text.length;

		// eventQueue[n] holds the index just before line n starts.
		eventQueue[0] = -1;
		int pos = 1;

		for (int i = 0; i < length; i++) {
			byte ch = text[i];

			// Each '\n' and '\r' ends a line on its own, so "\r\n" yields an empty line between
			// them.
			if (ch == '\n' || ch == '\r') {
				eventQueue[pos++] = i;
			}
		}

		eventQueue[pos] = length;

		if (lineCount == -1) {
			lineCount = pos;
		}

		if (totalLines == -1) {
			totalLines = pos;
		}

		// Draws at most lineCount lines and never past the last line. For example, 5 lines with
		// firstLine 3 and lineCount 4 draws lines 3 and 4.
		int rendered = (pos - firstLine) < lineCount ? (pos - firstLine) : lineCount;

		int lineHeight = font.getLineSpacing() + (font.pGlyphHeight[0] & 255);

		// Anchoring uses totalLines, not the drawn count. With lineHeight 10 and 3 lines, bit 0x20
		// lifts y by 20 and bit 0x2 lifts it by 10.
		if ((anchor & 32) != 0) {
			y -= lineHeight * (totalLines - 1);
		} else if ((anchor & 2) != 0) {
			y -= (lineHeight * (totalLines - 1)) >> 1;
		}

		for (int line = firstLine; line < firstLine + rendered; line++) {
			BitmapFont.rangeStart = eventQueue[line] + 1;
			BitmapFont.rangeEnd = eventQueue[line + 1];

			// Replay the '^' style codes that come before this line.
			int end = BitmapFont.rangeStart;
			if (end > text.length) {
				end = text.length;
			}
			// Style codes are not carried from line to line, so each line replays every '^' code
			// from the start of the text. The byte after '^' is the code and is skipped as text.
			for (int i = 0; i < end; i++) {
				if ((text[i] & 0xff) == '^') {
					i++;
					font.applyControlCode(text[i]);
				}
			}

			font.drawStringEx(graphics, text, x, y, anchor, color,
					height, range3);
			y += lineHeight;
		}

		// Resets the shared line range and palette, so later draws with this font see the whole
		// text in its default palette.
		BitmapFont.rangeStart = -1;
		BitmapFont.rangeEnd = -1;
		setFontAlignment(font, false);
		restoreFontAlignment(font, false);

		return pos;
	}

	/**
	 * Switches the sprite's palette: on selects 4 (12 when the current one is 8),
	 * off selects 0 (8 when the current one is 12).
	 */
	public static final void setFontAlignment(BitmapFont imgs, boolean backup) {
		if (imgs == null) {
			return;
		}

		// getPalette() << 2 turns the palette back into idx units, so 8 and 12 mean palettes 2 and
		// 3.
		int info = imgs.getCurrentLayer() << 2;
		int offset = 0;

		if (backup) {
			offset = 4;
			if (info == 8) {
				offset = 0x0C;
			}
		} else if (info == 12) {
			offset = 0x08;
		}

		selectFontGlyph(imgs, offset);
	}

	/**
	 * Switches the sprite to palette 20, remembering the current one,
	 * or back to the remembered palette.
	 */
	public static final void restoreFontAlignment(BitmapFont imgs, boolean backup) {
		if (imgs == null)
			return;
		int info = imgs.getCurrentLayer() << 2;

		int offset = 0;
		if (backup) {
			// Saving is skipped while already on 20, so a repeated call does not overwrite the
			// remembered value.
			if (info != 0x14) {
				cellTotal = info;
			}
			offset = 0x14;
		} else {
			// cellTotal holds the idx saved by the last call with backup set.
			offset = cellTotal;
		}

		selectFontGlyph(imgs, offset);
	}

	/**
	 * Builds the glyph lookup tables and loads the font only on the first call; later calls only
	 * reselect glyph 0 and reset the line spacing.
	 */
	private static void initGame() {
		// Maps character codes to glyph indices (control characters map to 0)
		if (cellMask == null) {
			cellMask = new byte[256];
			// With this mapping 'A' (65) becomes glyph 33 and a space (32) becomes glyph 0, the
			// same glyph as a control character.
			int idx = 0;
			for (int b = 0; b < 32; b++) {
				cellMask[b] = 0;
			}
			for (int b = 32; b < 256; b++) {
				cellMask[b] = (byte) (b - 32);
			}
		}
		// Glyph table for extended characters
		if (cellTypes == null) {
			cellTypes = new byte[256];
			for (int j = 0; j < 256; j++) {
				cellTypes[j] = 0;
			}
			cellTypes[0] = -107;
			cellTypes[8] = -109;
			cellTypes[9] = -111;
			cellTypes[15] = -112;
			cellTypes[25] = -112;
			cellTypes[30] = -108;
			cellTypes[31] = -64;
			cellTypes[32] = -63;
			cellTypes[33] = -62;
			cellTypes[34] = -61;
			cellTypes[35] = -60;
			cellTypes[38] = -57;
			cellTypes[39] = -56;
			cellTypes[40] = -55;
			cellTypes[41] = -54;
			cellTypes[42] = -53;
			cellTypes[43] = -52;
			cellTypes[44] = -51;
			cellTypes[45] = -50;
			cellTypes[46] = -49;
			cellTypes[48] = -47;
			cellTypes[49] = -46;
			cellTypes[50] = -45;
			cellTypes[51] = -44;
			cellTypes[52] = -43;
			cellTypes[53] = -42;
			cellTypes[56] = -39;
			cellTypes[57] = -38;
			cellTypes[58] = -37;
			cellTypes[59] = -36;
			cellTypes[60] = 124;
			cellTypes[62] = 125;
			cellTypes[68] = -31;
			cellTypes[70] = -30;
			cellTypes[82] = -29;
			cellTypes[111] = -28;
			cellTypes[128] = -27;
			cellTypes[136] = -26;
			cellTypes[140] = -25;
			cellTypes[150] = -24;
			cellTypes[165] = -23;
			cellTypes[80] = 126;
			cellTypes[86] = -123;
			cellTypes[104] = -120;
			cellTypes[105] = 127;
			cellTypes[107] = -128;
			cellTypes[130] = -126;
			cellTypes[161] = -125;
			cellTypes[163] = -124;
			cellTypes[134] = -121;
			cellTypes[169] = 91;

			// This runs after the single entries above but writes only indexes 184..215 (b + 40),
			// so none of them are overwritten; for example b = 144 stores 92 at index 184.
			for (int b = 144; b <= 175; b++) {
				cellTypes[b - -40] = (byte) (b - 52);
			}

		}
		// The glyph tables and widths are handed to BitmapFont only together with the first font
		// load.
		if (fonts[0] == null) {
			fonts[0] = loadSprite(42, -1, false, 0);
			BitmapFont.ASCII_TABLE = cellMask;
			BitmapFont.EXT_TABLE = cellTypes;
			BitmapFont.ATLAS[0] = 0;
			BitmapFont.ATLAS[1] = 5;
			BitmapFont.ATLAS[2] = 6;
			BitmapFont.ATLAS[3] = 5;
			BitmapFont.ATLAS[4] = 5;
			BitmapFont.ATLAS[5] = 5;
			BitmapFont.ATLAS[6] = 5;
			BitmapFont.ATLAS[7] = 5;
			BitmapFont.ATLAS[8] = 5;
			BitmapFont.ATLAS[9] = 5;
			BitmapFont.ATLAS[10] = 4;
			BitmapFont.ATLAS[11] = 4;
			BitmapFont.ATLAS[12] = 4;
			BitmapFont.ATLAS[13] = 5;
			BitmapFont.ATLAS[14] = 5;
			BitmapFont.ATLAS[15] = 5;
			BitmapFont.ATLAS[16] = 6;
			BitmapFont.ATLAS[17] = 6;
			BitmapFont.ATLAS[18] = 5;
			BitmapFont.ATLAS[19] = 4;
			BitmapFont.ATLAS[20] = 5;
			BitmapFont.ATLAS[21] = 6;
			BitmapFont.ATLAS[22] = 5;
			BitmapFont.ATLAS[23] = 5;
			BitmapFont.ATLAS[24] = 5;
			BitmapFont.ATLAS[25] = 6;
			BitmapFont.ATLAS[26] = 5;
			BitmapFont.ATLAS[27] = 5;
			BitmapFont.ATLAS[28] = 5;
			BitmapFont.ATLAS[29] = 5;
			BitmapFont.ATLAS[30] = 5;
			BitmapFont.ATLAS[31] = 5;
			BitmapFont.ATLAS[32] = 6;
			BitmapFont.ATLAS[33] = 6;
			BitmapFont.ATLAS[34] = 5;
		}
		// Runs on every call, even when the tables and font already exist.
		selectFontGlyph(fonts[0], 0);
		applyFontGlyph(fonts[0], 0);
		fonts[0].setLineSpacing(3);
	}

	/**
	 * Counts the row's entries whose attribute bit 0 is clear and writes that count and the row
	 * length into panel 10. Cell 1 is set to 11 only when at least one such entry exists;
	 * otherwise it keeps its previous value.
	 */
	private static void loadRowTiles(int row) {
		int hidden = 0;
		int length = spriteFrames[row].length;
		int total = 0;
		for (int i = 0; i < length; i++) {
			if ((0xff & getCharEntry(spriteFrames[row][i]) & 1) != 1) {
				hidden++;
			}
			total++;
		}
		int count = total;
		setCellValue(1, 10, 2, hidden);
		setCellValue(1, 10, 4, count);
		if (hidden > 0) {
			setCellValue(1, 10, 1, 11);
		}
		// Cells 1..4 are disabled on levels 1, 2, 12 and 14. On level 0 they are also disabled
		// while an entry is active, for rows 1, 2, 12 and 14, and while nothing is selected.
		boolean enabled = currentLevel != 2 && currentLevel != 1 && currentLevel != 12 && currentLevel != 14
				&& (currentLevel != 0 || !hasActiveEntry())
				&& (currentLevel != 0 || row != 1 && row != 12 && row != 14 && row != 2)
				&& (currentLevel != 0 || activeItem >= 0);
		// An empty row always disables the cells, whatever the level.
		if (count == 0) {
			enabled = false;
		}
		for (int i = 1; i <= 4; i++) {
			setCellHighlight(10, i, enabled);
		}
	}

	/**
	 * Scans slots 14 down to 10 and returns i - 9 for the first solid one, so the result is 1..5
	 * (slot 14 gives 5). It returns 0 when none is solid.
	 */
	private static int findTopSlot() {
		for (int i = 14; i > 9; i--) {
			if (isTileSolid(0, i, 1)) {
				i -= 8;
				return i - 1;
			}
		}
		return 0;
	}

	private static void refreshColumnTiles() {
		int level = findTopSlot();
		// Turns findTopSlot's 1..5 into record index 0..4.
		if (--level > 4) {
			level = 4;
		}
		int twos = 0;
		int ones = 0;
		int length = spriteOffsetsX[level].length;
		// Only layer values 1 and 2 are counted. Cell 6 gets the count of 2s, and cell 8 gets the
		// 1s and 2s together.
		for (int i = 0; i < length; i++) {
			if (getItemEntry(spriteOffsetsX[level][i]) == 1) {
				ones++;
			} else if (getItemEntry(spriteOffsetsX[level][i]) == 2) {
				twos++;
			}
		}
		setCellValue(1, 10, 6, twos);
		setCellValue(1, 10, 8, ones + twos);
		if (twos > 0) {
			setCellValue(1, 10, 5, 14);
		}
		for (int i = 5; i <= 8; i++) {
			setCellHighlight(10, i, true);
		}
	}

	/**
	 * Acts only during combat. slotCounter is refreshed unless batch mode is on.
	 */
	private static void updateSelection() {
		if (!firstFrame) {
			return;
		}
		if (!levelFailed) {
			slotCounter = frameCounter;
		}
		if (activeItem != -1) {
			setPanelMode(7);
			Actor actor = allies[activeItem];
			int itemId = actor.props[5];
			// spriteIds holds 6 shorts per item. Bit 0 of an item's first short sends the selection
			// to its params[7] slot instead of its params[9] item.
			if (itemId != -1 && (spriteIds[itemId * 6] & 1) == 1) {
				setCurrentSlot(actor.props[7], 0);
				resetCursor();
				pushState(17);
			} else {
				startScript(actor.props[9]);
				// actionTimer works as a countdown: while it is positive it drops by one per call, and
				// on reaching 0 it is set to -1 so pauseSelection is selected exactly once.
				if (actionTimer > 0 && --actionTimer == 0) {
					actionTimer = -1;
					startScript(pauseSelection);
				}
			}
		}
	}

	private static void showBonusHints() {
		setCellHighlight(8, 5, true);
		setCellHighlight(8, 7, true);
		setCellHighlight(8, 6, true);
	}

	private static void showLeftPanel() {
		setCellHighlight(8, 1, true);
		setCellHighlight(8, 4, true);
		setCellValue(1, 8, 4, 3);
		soundEnabled = true;
		// The sprite flag is set even when slot 1 holds -1. Cell (8,4) is switched back off only
		// when a sprite exists.
		setSpriteFlag(actionCodes[1], true);
		if (actionCodes[1] != -1) {
			setCellHighlight(8, 4, false);
			setCellValue(1, 8, 4, 3);
		}
	}

	private static void showRightPanel() {
		setCellHighlight(8, 2, true);
		setCellHighlight(8, 3, true);
		musicPlaying = true;
		setSpriteFlag(actionCodes[2], true);
		if (actionCodes[2] != -1) {
			setCellHighlight(8, 3, false);
			setCellValue(1, 8, 3, 4);
		}
	}

	private static void hideBonusHints() {
		setCellHighlight(8, 5, false);
		setCellHighlight(8, 7, false);
		setCellHighlight(8, 6, false);
	}

	private static void hideLeftPanel() {
		setCellHighlight(8, 1, false);
		setCellHighlight(8, 4, false);
		setCellValue(1, 8, 4, 3);
		soundEnabled = false;
		setSpriteFlag(actionCodes[1], false);
	}

	private static void hideRightPanel() {
		setCellHighlight(8, 2, false);
		setCellHighlight(8, 3, false);
		musicPlaying = false;
		setSpriteFlag(actionCodes[2], false);
		if (actionCodes[2] != -1) {
			setCellHighlight(8, 3, false);
		}
	}

	private static void resetLeftButton() {
		// The handle returned by releaseSprite replaces the old one, so the slot never keeps a
		// released handle.
		actionCodes[1] = releaseSprite(actionCodes[1]);
		clearBit(8, 1);
		setBit(8, 4);
		eventsLocked = false;
	}

	private static void resetRightButton() {
		actionCodes[2] = releaseSprite(actionCodes[2]);
		clearBit(8, 2);
		setBit(8, 3);
	}

	private static void resetAuxSprite() {
		setSpriteFlag(actionCodes[28], false);
		actionCodes[28] = releaseSprite(actionCodes[28]);
	}

	private static void resetAltSprite() {
		setSpriteFlag(actionCodes[29], false);
		actionCodes[29] = releaseSprite(actionCodes[29]);
	}

	/**
	 * Creates the sprite hidden and returns its handle; the caller decides when to show it.
	 */
	private static short readSlotState(int index) {
		short result;
		setSpriteFlag(result = createSpriteInternal(hudSprites[5], 0, 0, 0, index, 2, 2, false, false, -1, -1, 0, 0, 2),
				false);
		return result;
	}

	// Positions and shows the marker sprite pair that belongs to the given style
	private static void placeMarkers(int leftX, int leftY, int rightX, int rightY, int style) {
		if (style == 0) {
			setSpritePosition(actionCodes[24], leftX + 3, leftY);
			setSpritePosition(actionCodes[25], rightX + 3, rightY);
			setSpriteFlag(actionCodes[24], true);
			setSpriteFlag(actionCodes[25], true);
			return;
		}
		if (style == 1) {
			setSpritePosition(actionCodes[16], rightX + 3, leftY);
			setSpritePosition(actionCodes[17], leftX + 3, rightY);
			setSpriteFlag(actionCodes[16], true);
			setSpriteFlag(actionCodes[17], true);
			return;
		}
		if (style == 2) {
			setSpritePosition(actionCodes[16], leftX + 3, leftY);
			setSpritePosition(actionCodes[17], rightX + 3, rightY);
			setSpriteFlag(actionCodes[16], true);
			setSpriteFlag(actionCodes[17], true);
			return;
		}
		if (style == 3) {
			setSpritePosition(actionCodes[18], leftX + 3, leftY);
			setSpritePosition(actionCodes[19], rightX + 3, rightY);
			setSpriteFlag(actionCodes[18], true);
			setSpriteFlag(actionCodes[19], true);
			return;
		}
		if (style == 4) {
			setSpritePosition(actionCodes[20], leftX + 3, leftY);
			setSpritePosition(actionCodes[21], rightX + 3, rightY);
			setSpriteFlag(actionCodes[20], true);
			setSpriteFlag(actionCodes[21], true);
		}
	}

	private static void showMarkers(int leftX, int leftY, int rightX, int rightY, int style) {
		placeMarkers(leftX, leftY, rightX, rightY, style);
	}

	private static void setPanelMode(int mode) {
		setCellValue(1, 8, 5, mode);
		setBit(8, 7);
	}

	private static void updateControlHints() {
		if (currentLevel != 1 && currentLevel != 12 && currentLevel != 14 && currentLevel != 2) {
			setCellHighlight(10, 3, true);
			setCellHighlight(10, 4, true);
		} else {
			setCellHighlight(10, 3, false);
			setCellHighlight(10, 4, false);
		}
	}

	private static void selectSlot(int slot) {
		setCurrentSlot(slot, 0);
		setFlag(10, 1);
	}

	private static void setSlotPanels(int slot, int spare, int leftOn, int rightOn) {
		setPanelMode(5);
		setCellValue(1, 8, 7, slot);
		if (slot != -1) {
			showBonusHints();
		} else {
			hideBonusHints();
		}
		if (leftOn == 1) {
			showLeftPanel();
		} else {
			hideLeftPanel();
		}
		if (rightOn == 1) {
			showRightPanel();
		} else {
			hideRightPanel();
		}
		setCellHighlight(8, 6, false);
	}

	private static void handleFireInput() {
		if (!firstFrame) {
			return;
		}
		// The auto-fire check comes first, so when both are possible in one frame only opcode 24
		// runs.
		if (musicPlaying && isKeyPressed(16384)) {
			executeOpcode(24, 0);
		} else if (soundEnabled && isKeyPressed(32768)) {
			if (currentLevel == 0) {
				// The sign bit is masked off before the top state is compared; the same masking is
				// used wherever slotFlags[stackTop] is tested.
				if ((slotFlags[stackTop] & 0x7fffffff) == 18) {
					executeOpcode(48, 0);
				} else {
					executeOpcode(49, 0);
				}
			} else if (!isKeyPressed(262176) || !hasActiveEntry()) {
				executeOpcode(7, 0);
			}
		}
	}

	/**
	 * Both panels may repaint in one call. In batch mode only the cells are painted, and the clip
	 * regions are not flushed to the screen.
	 */
	private static void repaintHighlights() {
		if (canInput) {
			paintPanel(10, 0, 0);
			if (!levelFailed) {
				paintClipRegions(screenGraphics);
			}
		}
		if (autoScroll) {
			paintPanel(8, 0, 0);
			if (!levelFailed) {
				paintClipRegions(screenGraphics);
			}
		}
	}

	private static void setHintVisible(boolean visible) {
		// The highlight flag is the inverse of visibility. The value resets to -1 only when
		// hiding, so showing again keeps whatever value was set later.
		setCellHighlight(10, 9, !visible);
		if (!visible) {
			setCellValue(1, 10, 9, -1);
		}
	}

	private static void setCurrentSlot(int slot, int sub) {
		// Text measured wider than 102 selects flag set 768 instead of 2560 under mask 768. Slot
		// -1 is never measured and always takes the 2560 branch.
		if (slot != -1 && fonts[0].measureRange(getChunk(slot), -1, -1, false, false) > 102) {
			setCellValue(1, 8, 8, slot);
			setCellValue(0, 8, 8, sub);
			setCellFlags(8, 8, 768, 768);
		} else {
			setCellValue(1, 8, 8, slot);
			setCellValue(0, 8, 8, sub);
			setCellFlags(8, 8, 2560, 768);
		}
		if (eventIndex != slot) {
			eventIndex = slot;
		}
	}

	/**
	 * Data is read as a big-endian int group count, then for each group an int row count, then for
	 * each row an int column count followed by that many shorts.
	 */
	private static void loadTileGrid(int id) {
		byte[] data = getArchive(id);
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
		try {
			int count;
			frameModules = new short[count = stream.readInt()][][];
			for (int i = 0; i < count; i++) {
				int rows = stream.readInt();
				frameModules[i] = new short[rows][];
				for (int j = 0; j < rows; j++) {
					int cols = stream.readInt();
					frameModules[i][j] = new short[cols];
					for (int k = 0; k < cols; k++) {
						frameModules[i][j][k] = (short) stream.readShort();
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	private static void startGame() {
		// One-shot: bufferReady is cleared first, so a second call does nothing until bufferReady is set
		// again.
		if (bufferReady) {
			bufferReady = false;
			popCursor(false, true);
			clearOverlay(1);
			firstFrame = true;
			setFlag(10, 1);
			setFlag(8, 1);
		}
	}

	private static void clearOverlay(int layer) {
		// Does its work only once per time dialogOpen is set.
		if (!dialogOpen) {
			return;
		}
		dialogOpen = false;
		copyClipRegionA(1, 1, 0);
		setClipRegionB(1, layer, layer, 0, 0, 176, 0, 0);
		copyClipRegionA(0, 0, 0);
		setClipRegionB(0, layer, layer, 0, 192, 176, 0, 0);
		updateFontHeight(0);
	}

	private static boolean setTileState(int index, int value) {
		// The new value is always stored; the result only reports whether it differed from the old
		// one.
		short old = spriteIds[index];
		spriteIds[index] = (short) value;
		if (old != value) {
			return true;
		}
		return false;
	}

	private static void updateScore(int packed, int value) {
		// packed holds the group in its high bits and the cell in its low 8 bits. Each cell takes
		// two shorts: the level in the low byte of the first, and an event argument in the second.
		// For example 0x10A gives group 1, cell 10 and offset 20.
		int group = packed >> 8;
		int cell;
		int offset = (cell = packed & 0xff) << 1;
		// The level only rises; a value equal to or below the current one changes nothing and
		// triggers no conditions.
		if ((levelTable[group][offset] & 0xff) < value) {
			levelTable[group][offset] &= ~0xff;
			levelTable[group][offset] |= value;
			long packed2 = packCondition(2, value, packed);
			runTriggers(recordTimes, packed2, -1);
			int base = group << 8;
			// Group 0 and cells 0..9 stop after the conditions have run, with no event or column
			// refresh. A base of 256 means group 1.
			if (cell <= 9 || base == 0) {
				return;
			}
			if (value == 1) {
				if (base == 256) {
					if (!isRedrawPending()) {
						queueCommand(8453, levelTable[group][(cell << 1) + 1], 133, 22);
					}
				} else if (!isRedrawPending()) {
					queueCommand(8451, levelTable[group][(cell << 1) + 1], 133, 12);
				}
				refreshColumnTiles();
			} else if (value == 2 && base == 256) {
				refreshColumnTiles();
				if (!isRedrawPending()) {
					queueCommand(8456, levelTable[group][(cell << 1) + 1], 133, 22);
				}
			}
		}
	}

	private static void setEntryState(int entry, int slot, int value, int arg, boolean flag) {
		if (entry == -1) {
			return;
		}
		// Entries are laid out flat: each entry's slots follow the slot counts of all entries
		// before it.
		int index = countBefore(entry) + slot;
		// The dirty flag is written even when the value is unchanged.
		levelCompleted[index] = flag;
		if (unlockedLevels[index] != value) {
			unlockedLevels[index] = value;
			if (nextLevel == entry) {
				Actor actor = actors[slot];
				if (actor.kind == 7) {
					// For a kind-7 actor with attribute bit 4 set, value 4 is already stored in
					// unlockedLevels but is neither applied to the actor nor passed to the
					// conditions.
					if (((short) actor.attrs[6] & 4) != 0 && value == 4) {
						return;
					}
				}
				actor.setAttr(6, unlockedLevels[index]);
				runTriggers(recordTimes, packCondition(4, value, arg), -1);
				if (talkMode == 1 || talkMode == 5) {
					buildQueue();
				}
			}
		}
	}

	private static void updateEntries() {
		if (allies == null) {
			return;
		}
		if (!bufferReady && !hasActiveEntry()) {
			int previousSelection = activeItem;
			activeItem = -1;
			int hits = 0;
			// frameOffsets holds 12 shorts per level.
			int stride = currentLevel * 12;
			boolean bonusMatched = false;
			if ((slotFlags[stackTop] & 0x7fffffff) != 7) {
				// targetX accumulates frame time only until it reaches 10000, or 20000 when
				// itemFlags[26] is nonzero. After that actionPending stays set and accumulation stops.
				// None of this runs while the top state is 7.
				if (!actionPending) {
					targetX += frameDelta;
				}
				if (targetX >= (itemFlags[26] == 0 ? 10000 : 20000)) {
					actionPending = true;
				}
			}
			for (int idx = 0; idx < allies.length; idx++) {
				boolean hit = false;
				Actor entity = allies[idx];
				int type = entity.props[4];
				// Only entities with attribute bit 2 are candidates. Their type param must share a
				// bit with targetIndex, except that type 65536 also passes when targetIndex bit 0 is
				// set.
				if (((short) entity.attrs[6] & 2) != 0) {
					if ((targetIndex & 1) == 0) {
						if ((targetIndex & entity.props[4]) == 0) {
							continue;
						}
					} else {
						if ((targetIndex & entity.props[4]) == 0) {
							if (entity.props[4] != 65536) {
								continue;
							}
						}
					}
					// The cell coordinates carry 8 fractional bits; 0x1A80 gives tile 26.
					int tileX = cursorX[cursorTop] >> 8;
					int tileY = cursorY[cursorTop] >> 8;
					// Type-16 entities are counted rather than hit-tested. Only the (frameOffsets -
					// 1)th one matches, and only once, because enemiesActive latches and hits jumps
					// to 1000.
					if (type == 16) {
						if ((targetIndex & 0x10) != 0 && frameOffsets[stride] > 1 && !enemiesActive && frameOffsets[stride]
								- 1 > 0) {
							hits++;
							if (hits == frameOffsets[stride] - 1) {
								hits = 1000;
								hit = true;
								bonusMatched = true;
								enemiesActive = true;
							}
						}
					} else if ((slotFlags[stackTop] & 0x7fffffff) != 24) {
						// The test box is 9x9 and centred on the tile point, spanning tileX - 4 to
						// tileX + 4.
						hit = rectsIntersect(tileX - 4, tileY - 4, 9, 9, entity.getX(), entity.getY(), entity.props[2], entity.props[3]);
					}
					if (hit
							&& ((targetIndex & type) != 0 || type == 65536 && (targetIndex & 1) != 0)) {
						activeItem = idx;
						// The first matching entity wins; later ones are not checked.
						break;
					}
				}
			}
			// Bit 0x10 lasts for a single pass; afterwards targetIndex falls back to 1.
			if ((targetIndex & 0x10) != 0) {
				targetIndex = 1;
			}
			if (activeItem != -1) {
				Actor selected = allies[activeItem];
				int newItem = selected.props[6];
				if (previousSelection != activeItem) {
					setCurrentSlot(newItem, 0);
					hintText = null;
					int kind;
					if ((currentLevel == 1 || currentLevel == 12 || currentLevel == 14)
							&& (kind = getCharacterIndex(activeItem)) != -1) {
						if (kind == 9) {
							hintText = "1";
						} else {
							hintText = new StringBuffer().append("").append(countMatchesFor(2, 516, kind)).toString();
						}
						hintTimer = activeItem;
					}
					if ((targetIndex & 1) != 0 || (targetIndex & 0x10000) != 0 || (targetIndex & 0x40) != 0
							|| (targetIndex & 0x80) != 0 || (targetIndex & 0x100) != 0 || (targetIndex & 0x200) != 0
							|| (targetIndex & 0x400) != 0 || (targetIndex & 0x800) != 0
							|| (targetIndex & 0x1000) != 0) {
						if ((targetIndex & 0x40) == 0 && (targetIndex & 0x80) == 0 && (targetIndex & 0x100) == 0
								&& (targetIndex & 0x200) == 0 && (targetIndex & 0x400) == 0 && (targetIndex & 0x800) == 0
								&& (targetIndex & 0x1000) == 0) {
							if (selected.props[4] == 65536) {
								int target = selected.props[7];
								// hintIndex saves the panel value that was there before, so it
								// can be restored when the selection moves off a type-65536
								// entity. -1 means nothing is saved.
								if (target != -1 && hintIndex == -1) {
									hintIndex = getCellValue(1, 8, 7);
									setCellValue(1, 8, 7, target);
								}
							} else if (hintIndex != -1) {
								setCellValue(1, 8, 7, hintIndex);
								hintIndex = -1;
							} else if (currentLevel == 1 || currentLevel == 12 || currentLevel == 14
									|| currentLevel == 0) {
								setCellValue(1, 8, 7, selected.props[7]);
							}
						} else {
							int target = selected.props[7];
							if (target != -1 && newItem == -1) {
								setCellValue(1, 8, 7, target);
							} else {
								setCellValue(1, 8, 7, 6405);
							}
						}
						setPanelMode(6);
						setCellHighlight(8, 6, true);
						if (currentLevel == 0) {
							updateSelectionState();
							setCurrentSlot(newItem, 1);
						}
					}
					if (currentLevel == 1 || currentLevel == 12 || currentLevel == 14) {
						slotCounter = frameCounter;
					}
					startScript(selected.props[10]);
					// A bonus match performs its selection actions and then restores the previous
					// selection, so the bonus entity does not stay selected.
					if (bonusMatched) {
						activeItem = previousSelection;
					}
				} else {
					int kind;
					if (hintText == null && (currentLevel == 1 || currentLevel == 12 || currentLevel == 14)
							&& (kind = getCharacterIndex(activeItem)) != -1) {
						if (kind == 9) {
							hintText = "1";
						} else {
							hintText = new StringBuffer().append("").append(countMatchesFor(2, 516, kind)).toString();
						}
						hintTimer = activeItem;
					}
				}
			} else {
				if (previousSelection != -1
						&& ((targetIndex & 1) != 0 || (targetIndex & 0x10000) != 0 || (targetIndex & 0x40) != 0
								|| (targetIndex & 0x80) != 0 || (targetIndex & 0x100) != 0 || (targetIndex & 0x200) != 0
								|| (targetIndex & 0x400) != 0 || (targetIndex & 0x800) != 0
								|| (targetIndex & 0x1000) != 0)) {
					setPanelMode(5);
				}
				hintIndex = -1;
				setCurrentSlot(-1, 0);
				setCellValue(1, 8, 7, 6405);
				setCellHighlight(8, 6, false);
			}
		}
	}

    private static int getSelectedItemValue() {
        return activeItem != -1 && allies[activeItem].props[9] != -1 ? (allies[activeItem].props[5] >= 0 ? spriteIds[(allies[activeItem].props[5] * 6) + 4] : -1) : -1;
    }

    private static int swapSlotValue(int id, int newValue) {
        int offset = id * 3;
        int oldValue = healthTable[offset];
        healthTable[offset] = (short) newValue;
        runTriggers(recordTimes, packCondition(1, newValue, id), -1);
        return oldValue;
    }

    public static final void startScript(int script) {
        if (script != -1) {
            enqueueEntry(indexOfEntry(script));
            startNextEntry();
        }
    }

    private static void computeItemBounds(int entity) {
        measuredBounds[0] = toScreenX(allies[entity].getX());
        measuredBounds[1] = toScreenY(allies[entity].getY());
        measuredBounds[2] = allies[entity].props[2];
        if (measuredBounds[2] < 10) {
            measuredBounds[0] -= 10 - measuredBounds[2] >> 1;
            measuredBounds[2] = 10;
        }

        measuredBounds[3] = allies[entity].props[3];
        if (measuredBounds[3] < 10) {
            measuredBounds[1] -= 10 - measuredBounds[3] >> 1;
            measuredBounds[3] = 10;
        }

    }

    private static void queueItem(int action) {
        if (panelSoftKeys != null && action != -1) {
            actionIndex[stackTop] = action;
            dispatchQueued(stackTop);
        }

    }

    private static void dispatchQueued(int slot) {
        if (actionIndex[slot] != -1) {
            setFlag(actionIndex[slot], 1);
        }

    }

    private static void findAndSelectCell(int panel, int type) {
        int offset = 0;

        for (int i = 0; i < panelCells[panel].length; i += 8) {
            if (panelCells[panel][i] == type) {
                setBit(panel, offset);
                return;

            }

            offset++;
        }

    }

    private static void setCellValue(int field, int panel, int cell, int newValue) {
        if (panelCells[panel][(cell << 3) + field] != newValue) {
            panelCells[panel][(cell << 3) + field] = (short) newValue;
            setCellFlags(panel, cell, 8192, 0);
        }

    }

    private static int getCellValue(int field, int panel, int cell) {
        return panelCells[panel][(cell << 3) + field];
    }


    private static void setCellFlags(int panel, int cell, int set, int clear) {
        int offset = (cell << 3) + 2;
        setBit(panel, cell);
        panelCells[panel][offset] &= ~((short) (clear & 0xFFFF));
        panelCells[panel][offset] |= (short) (set & 0xFFFF);
    }

    private static void setCellRect(int panel, int cell, int x, int y, int width, int height) {
        setCellValue(3, panel, cell, x);
        setCellValue(4, panel, cell, y);
        setCellValue(5, panel, cell, width);
        setCellValue(6, panel, cell, height);
    }

    private static void loadCellRect(int panel, int cell) {
        measuredBounds[0] = getCellValue(3, panel, cell);
        measuredBounds[1] = getCellValue(4, panel, cell);
        measuredBounds[2] = getCellValue(5, panel, cell);
        measuredBounds[3] = getCellValue(6, panel, cell);
    }

    private static int getCellSpan(int panel) {
        int minimum = 65536;
        int maximum = -65536;

        for (int i = 0; i < panelCells[panel].length / 8; i++) {
            int bottom = getCellValue(4, panel, i) + getCellValue(6, panel, i);
            if (minimum > getCellValue(4, panel, i)) {
                minimum = getCellValue(4, panel, i);
            }

            if (maximum < bottom) {
                maximum = bottom;
            }
        }

        return maximum - minimum;
    }

    private static void setCellOffset(int panel, int x, int y) {
        cellOffsets[panel][0] = x;
        cellOffsets[panel][1] = y;
    }

    private static void clearCellFlags(int panel, int cell, int flags) {
        int offset = (cell << 3) + 2;
        panelCells[panel][offset] &= ~((short) (flags & 0xFFFF));
    }

    private static void setCellHighlight(int panel, int cell, boolean highlighted) {
        int offset = (cell << 3) + 2;
        if (panel == 8 && (highlighted || !highlighted && (panelCells[panel][offset] & 4096) != 4096)) {
            setFlag(8, 1);
        }

        if ((panelCells[panel][offset] & 4096) == 4096 && highlighted || (panelCells[panel][offset] & 4096) != 4096 && !highlighted) {
            setBit(panel, cell);
            if ((panelCells[panel][offset] & 4096) == 4096 && highlighted) {
                panelCells[panel][offset] &= ~4096;
            } else {
                panelCells[panel][offset] |= 4096;
            }
        }

    }

    private static void paintPanel(int panel, int x, int y) {
        boolean clipped = false;
        panelX = x;
        panelY = y;
        if (hasItemFlag(panel, 1)) {
            backBuffer.setClip(0, 0, 176, 208);
            bitFlags[panel] = -1;
            cursorVisible = (slotFlags[stackTop] & 0x7FFFFFFF) != 10;
        } else if (hasItemFlag(panel, 2)) {
            backBuffer.setClip(0, 0, 176, 208);
            bitFlags[panel] = -1;
            cursorVisible = true;
        } else if (hasItemFlag(panel, 4)) {
            backBuffer.setClip(measuredBounds[0], measuredBounds[1], measuredBounds[2], measuredBounds[3]);
            clipped = true;
            bitFlags[panel] = -1;
        }

        if (panelCells != null) {
            int length = panelCells[panel].length;
            int clipX = 0;
            int clipY = 0;
            int clipWidth = 0;
            int clipHeight = 0;
            if (clipped) {
                clipX = backBuffer.getClipX();
                clipY = backBuffer.getClipY();
                clipWidth = backBuffer.getClipWidth();
                clipHeight = backBuffer.getClipHeight();
            }

            int cellIndex = 0;

            for (int i = 0; i < length; i += 8) {
                if (hasBit(panel, cellIndex)) {
                    if (clipped) {
                        backBuffer.setClip(clipX, clipY, clipWidth, clipHeight);
                    }

                    drawCell(panel, cellIndex, clipped);
                } else if (panelCells[panel][i + 7] != -1 && hasBit(panel, panelCells[panel][i + 7])) {
                    if (clipped) {
                        backBuffer.setClip(clipX, clipY, clipWidth, clipHeight);
                    }

                    drawCell(panel, cellIndex, clipped);
                }

                cellIndex++;
            }
        }

        dirtyCounts[panel] = 0;
    }

    private static BitmapFont getSpriteForId(int id, int layer) {
        if (id == 16) {
            return effects[1];
        } else if (id == 19) {
            return hudSprites[3];
        } else if (id == 20) {
            return hudSprites[5];
        } else if (id == 21) {
            return effects[2];
        } else if (id == 23) {
            return null;
        } else if (id == 24) {
            return layer != -1 ? acquireCache(spriteOffsetsY[layer][3 + (spriteOffsetsY[layer][0] << 1)]) : null;
        } else if (id == 25) {
            return hudSprites[2];
        } else if (id == 18) {
            return hudSprites[0];
        } else if (id == 17) {
            return hudSprites[1];
        } else {
            return id == 22 ? effects[3] : null;

        }
    }

    // A cell record is 8 shorts: type, parameter, flags, x, y, width, height, parent cell.
    private static void drawCell(int panel, int cell, boolean clipped) {
        int offset = cell << 3;
        short type = panelCells[panel][offset];
        short param = panelCells[panel][offset + 1];
        short x = (short) (panelCells[panel][offset + 3] + (panelX + cellOffsets[panel][0]));
        short y = (short) (panelCells[panel][offset + 4] + (panelY + cellOffsets[panel][1]));
        short width = panelCells[panel][offset + 5];
        short height = panelCells[panel][offset + 6];
        short flags = panelCells[panel][offset + 2];
        short parent = panelCells[panel][offset + 7];
        if (clipped && (flags & 8192) != 8192 && (flags & 16384) != 16384 && (flags & 0x8000) != 0x8000) {
            int clipX = backBuffer.getClipX();
            int clipY = backBuffer.getClipY();
            int clipWidth = backBuffer.getClipWidth();
            int clipHeight = backBuffer.getClipHeight();
            int left = clamp(x - 2, clipX, clipX + clipWidth);
            int top = clamp(y - 2, clipY, clipY + clipHeight);
            int visibleWidth = clamp(x + width + 2, clipX, clipX + clipWidth) - left;
            int visibleHeight = clamp(y + height + 2, clipY, clipY + clipHeight) - top;
            if (visibleWidth <= 0 || visibleHeight <= 0) {
                return;
            }

            backBuffer.setClip(left, top, visibleWidth, visibleHeight);
        } else {
            backBuffer.setClip(x, y, width, height);
        }

        if (parent >= 0) {
            drawCell(panel, parent, true);
        }

        boolean hidden;
        if ((flags & 4096) != 0) {
            clearBit(panel, cell);
            hidden = true;
        } else {
            // blinking cells are hidden during the second half of every second
            hidden = (flags & 16384) != 0 && (panel != 10 || !levelFailed) && lastFrameTime % 1000L > 500L;
        }

        if (hidden) {
            return;
        }

        switch (type) {
            case 0:
                drawTextById(param, x, y, width, height, flags, false);
                break;
            case 1:
                if (param >= 0) {
                    byte[] text = getChunk(param);
                    int textX = x;
                    int textY = y;
                    if (text != null) {
                        int clipX = backBuffer.getClipX();
                        int clipY = backBuffer.getClipY();
                        int clipWidth = backBuffer.getClipWidth();
                        int clipHeight = backBuffer.getClipHeight();
                        backBuffer.setClip(textX, textY - 3, width, height + 6);
                        int fontIndex = flags & 3;
                        int align;
                        if ((flags & 768) == 0) {
                            align = 4;
                        } else if ((flags & 768) == 256) {
                            align = 8;
                            textX += width;
                        } else {
                            align = 1;
                            textX += width >> 1;
                        }

                        int anchor;
                        if ((flags & 3072) == 0) {
                            anchor = align | 16;
                        } else if ((flags & 3072) == 1024) {
                            anchor = align | 32;
                            textY += height;
                        } else {
                            anchor = align | 2;
                            textY += height >> 1;
                        }

                        int lines = 1;
                        selectFontGlyph(fonts[fontIndex], flags & 60);
                        if ((flags & 64) == 64) {
                            lines = (byte) fonts[fontIndex].wrapText(text, width);
                        }

                        for (; lines * ((fonts[fontIndex].pGlyphHeight[0] & 255) + fonts[fontIndex].getLineSpacing()) - fonts[fontIndex].getLineSpacing() > height; lines--) {
                        }

                        drawTextLines(fonts[fontIndex], backBuffer, text, textX, textY, anchor, 0, lines, lines);
                        backBuffer.setClip(clipX, clipY, clipWidth, clipHeight);
                    }

                    flags &= ~0x8000;
                }
                break;
            case 2:
                formatNumber(param, dataBuffer, 2, '\u0000');
                drawTextLine(dataBuffer, x, y, width, height, flags, 0, false);
                break;
            case 3:
                formatNumber(param, dataBuffer, 1, ',');
                drawTextLine(dataBuffer, x, y, width, height, flags, 0, false);
                break;
            case 4:
                drawItemList(x, y, width, height, flags);
                break;
            case 5:
                drawButtonFrame(x, y, width, height, -1, -1, false, 0, -2236963);
                break;
            case 6: {
                boolean scrollable = !(levelMaxes[activeSlot] == 0 && lastVisible[activeSlot] + 1 == frameCounts[activeSlot]);
                drawSelector(x, y + 3, height - 6 - 1, scrollable && frameCursors[activeSlot] > 0, scrollable && lastVisible[activeSlot] + 1 < frameCounts[activeSlot], actionCodes[12], actionCodes[13]);
                break;
            }
            case 7:
                if (!levelFailed) {
                    boolean showFirst = true;
                    boolean showSecond = true;
                    if ((slotFlags[stackTop] & 0x7FFFFFFF) == 7) {
                        showSecond = showFirst = frameCounts[activeSlot] != 1;
                    }

                    drawSelector(x, y, (short) (((frameCounts[activeSlot] + 1 > 4 ? 4 : frameCounts[activeSlot] + 1) << 4) - (frameCounts[activeSlot] + 1 > 4 ? 4 : frameCounts[activeSlot] + 1)), showFirst, showSecond, actionCodes[22], actionCodes[23]);
                }
                break;
            case 8:
                if (param != -1) {
                    int style = flags & 60;
                    int fontIndex = flags & 3;
                    selectFontGlyph(fonts[fontIndex], style);
                    applyFontGlyph(fonts[fontIndex], style);
                    byte[] text = getChunk(param);
                    byte totalLines = (byte) fonts[flags & 3].wrapText(text, width - 11);
                    byte shownLines = (byte) drawTextLine(text, x, y + 4, width - 11, height, flags, slotMode, false);
                    slotPhase = (byte) (totalLines - shownLines);
                    drawSelector(x + width - 11, y, height, slotMode > 0, slotMode + shownLines < totalLines, actionCodes[14], actionCodes[15]);
                }
                break;
            case 9:
                if (param >= 0) {
                    backBuffer.setColor(expandColor(param));
                    if ((flags & 15) == 1) {
                        backBuffer.fillRect(x, y, width, height);
                    } else if ((flags & 15) == 2) {
                        backBuffer.drawRect(x, y, width - 1, height - 1);
                    }
                }
                break;
            case 10:
                fillBand(x, y, width, height, flags, false);
                break;
            case 11:
                fillBand(x, y, width, height, flags, false);
                break;
            case 12:
                fillBand(x, y, width, height, flags, true);
                break;
            case 13:
                fillBand(x, y, width, height, flags, true);
                break;
            case 14: {
                BitmapFont icons = getSpriteForId(16, -1);
                int iconX = x;
                int step = width / 10;

                for (int n = 0; n < param; n++) {
                    icons.drawFrame(backBuffer, n < tileCounter ? 0 : 1, iconX, y, 0);
                    iconX += step;
                }
                break;
            }
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
                drawImageAt(getSpriteForId(type, -1), param, x, y, width, height, flags);
                break;
            case 22:
                if ((slotFlags[stackTop] & 0x7FFFFFFF) == 11) {
                    drawImageAt(getSpriteForId(type, -1), param, x, y, width, height, flags);
                }
                break;
            case 23: {
                BitmapFont bar = getSpriteForId(type, -1);
                if (bar != null) {
                    int frames = bar.getFrameValue(param);
                    int frame = (loadPosition + 1) * frames / loadCount;
                    if (frame >= frames) {
                        frame = frames - 1;
                    }

                    measureBounds(bar, param, frame);
                    backBuffer.setClip(x, y, width, height);
                    bar.drawPart(backBuffer, param, frame, x, y, 0);
                }
                break;
            }
            case 24: {
                if (actionCodes[3] != -1) {
                    releaseCache(spriteFonts[actionCodes[3]]);
                }

                BitmapFont sprite = getSpriteForId(type, param);
                if (sprite != null && actionCodes[3] == -1) {
                    int frame = enemyBaseY <= -1 ? 0 : enemyBaseY;
                    measureBounds(sprite, frame, 0);
                    int left = x - measuredBounds[2];
                    int top = y - measuredBounds[3];
                    backBuffer.setClip(left, top, measuredBounds[2], measuredBounds[3]);
                    actionCodes[3] = releaseSprite(actionCodes[3]);
                    actionCodes[3] = createSpriteInternal(sprite, 0, left, top, frame, 5, 2, false, false, -1, -1, 0, 0, 2);
                }
                break;
            }
            case 25: {
                BitmapFont sprite = getSpriteForId(type, flags);
                if (sprite != null && actionCodes[6] == -1) {
                    measureBounds(sprite, flags, 0);
                    backBuffer.setClip(x, y, measuredBounds[2], measuredBounds[3]);
                    actionCodes[6] = releaseSprite(actionCodes[6]);
                    actionCodes[6] = createSpriteInternal(sprite, 0, x, y, flags, 1, 2, false, false, -1, -1, 0, 0, 2);
                }
                break;
            }
            case 26:
                if (frameCounts[activeSlot] > 0) {
                    int pages = frameCounts[activeSlot];
                    int pageWidth = width / pages;
                    int indicatorWidth = pageWidth + (pageWidth / 3 + 3);
                    drawItemRow(y, height, flags, x + width - indicatorWidth, y, indicatorWidth, pages, 0);
                    drawItemRow(y, height, flags, x + width - indicatorWidth, y, indicatorWidth, pages, frameCursors[activeSlot]);
                }
                break;
            default:
                break;
        }

        clearBit(panel, cell);
        clearCellFlags(panel, cell, 8192);
        if ((flags & 16384) == 16384 || (flags & 0x8000) == 0x8000) {
            setBit(panel, cell);
        }

    }

    private static int drawTextById(int textId, int x, int y, int width, int height, int flags, boolean measureOnly) {
        if (textId < 0) {
            return 0;
        }

        return drawTextLine(getChunk((short) textId), x, y, width, height, flags, 0, false);
    }

    private static int drawTextLine(byte[] text, int x, int y, int width, int height, int flags, int firstLine, boolean measureOnly) {
        if (text == null) {
            return 0;
        }

        int clipX = backBuffer.getClipX();
        int clipY = backBuffer.getClipY();
        int clipWidth = backBuffer.getClipWidth();
        int clipHeight = backBuffer.getClipHeight();
        backBuffer.setClip(x, y - 3, width, height + 6);
        int scrollWidth = 0;
        int fontIndex = flags & 3;
        boolean repeat = false;
        int align;
        if ((flags & 768) == 0) {
            align = 4;
        } else if ((flags & 768) == 256) {
            align = 8;
            x += width;
        } else if ((flags & 768) == 768) {
            // scrolling text: shift left over time and draw a second copy where the first one ends
            align = 4;
            scrollWidth = fonts[fontIndex].measureRange(text, -1, -1, false, false) + 20;
            int scroll = (frameCounter - slotCounter) % (scrollWidth + 20);
            x -= scroll;
            repeat = width + 20 > scrollWidth - scroll + 20;
            x += 20;
        } else {
            align = 1;
            x += width >> 1;
        }

        int anchor;
        if ((flags & 3072) == 0) {
            anchor = align | 16;
        } else if ((flags & 3072) == 1024) {
            anchor = align | 32;
            y += height;
        } else {
            anchor = align | 2;
            y += height >> 1;
        }

        int lines = 1;
        int style = flags & 60;
        selectFontGlyph(fonts[fontIndex], style);
        if ((flags & 64) == 64) {
            lines = (byte) fonts[fontIndex].wrapText(text, width);
        }

        if (!measureOnly) {
            for (; lines * ((fonts[fontIndex].pGlyphHeight[0] & 255) + fonts[fontIndex].getLineSpacing()) - fonts[fontIndex].getLineSpacing() > height; lines--) {
            }

            drawTextBlock(fonts[fontIndex], backBuffer, text, x, y, anchor, firstLine, lines, lines, null, null, null);
            if (repeat) {
                selectFontGlyph(fonts[fontIndex], style);
                drawTextBlock(fonts[fontIndex], backBuffer, text, x + scrollWidth + 20, y, anchor, firstLine, lines, lines, null, null, null);
            }
        }

        backBuffer.setClip(clipX, clipY, clipWidth, clipHeight);
        return lines;
    }

    private static int drawItem(int style, int[] rect, int flags, int index)
    {
        boolean selected = index == frameCursors[activeSlot];
        int x = rect[0];
        int y = rect[1];
        int w = rect[2];
        int h = rect[3];

        if(h <= 0){
            return 0;
        }
        // Unselected style 8/16 rows of type 8 get the icon here. Selected rows draw it inside
        // their case, after the band, so the band does not cover it.
        if(!selected &&( style==8 ||style==16) &&frameTable[activeSlot][index] == 8){
            drawIconLabel(x, y, w, h, fonts[0], animTable[activeSlot][index]);
        }

        switch(style){
            // Returns before the write-back, leaving rect as given.
            case 0:
                return flags;
            case 1:
                // The indent is applied only if the row is tall enough for the font's first glyph
                // height.
                if((fonts[flags & 3].pGlyphHeight[0] & 255) <= h){
                    hudSprites[5].drawFrame(backBuffer,16, x, y, 0);
                    x += 15;
                    w -= 15;
                }

                break;
            case 2:
            case 4:
                if((fonts[flags & 3].pGlyphHeight[0] & 255) <= h){
                    hudSprites[5].drawFrame(backBuffer, 4, x, y, 0);
                    x += 8;
                    w -= 8;
                }

                break;
            case 8:
                if(selected){
                    fillBand(x,  y + (h >> 1) - 6,  w, 13, 1079, true);
                    if(frameTable[activeSlot][index] == 8){
                        drawIconLabel(x, y, w, h, fonts[0], animTable[activeSlot][index]);
                    }

                    byte[] text = getChunk(animTable[activeSlot][index]);
                    int textWidth = fonts[0].measureRange(text, -1, -1, false, false);
                    // '-' binds tighter than '>>', so this is (176 - textWidth) / 2. The pair is
                    // centred on the 176-pixel width; with textWidth 60 the ends are 53 and 117.
                    showMarkers((176 - textWidth >> 1) - 5, y + (h >> 1) - 6 + 2, (textWidth + 176 >> 1) - 6 + 5, y + (h >> 1) - 6 + 2, 1);

                    if(animTable[activeSlot][index] == 8192 && levelFailed && eventsLocked){

                        // blinkTimer is shared and grows by frameDelta for each qualifying row
                        // drawn. Above 500 it picks the highlight, and the reset after 1000 makes
                        // a two-phase cycle.
                        if((blinkTimer=blinkTimer+frameDelta) > 500 ){
                            flags =2568;
                        }else{
                            flags=2560;
                        }
                        if(blinkTimer>1000){
                            blinkTimer=0;
                        }

                    }else{
                        flags=2560;
                    }

                }else if(animTable[activeSlot][index] == 8192 && levelFailed && eventsLocked){

                    if((blinkTimer=blinkTimer+frameDelta) > 500 ){
                        flags =2580;
                    }else{
                        flags=2560;
                    }
                    if(blinkTimer>1000){
                        blinkTimer=0;
                    }

                }
                break;
            case 16: {
                boolean tooWide = false;
                if(selected){
                    if((slotFlags[stackTop] & 0x7FFFFFFF) == 11){
                        byte[] text = getChunk(animTable[activeSlot][index]);
                        fillBand(x + 2, y + (h >> 1) - 6, 176 - 4, 13, 1079, true);
                        if(frameTable[activeSlot][index] == 8){
                            drawIconLabel(x, y, w, h, fonts[0], animTable[activeSlot][index]);
                        }

                        if(animTable[activeSlot][index] != 4867 && animTable[activeSlot][index] != 4887 && animTable[activeSlot][index] != 4888){
                            int textWidth = fonts[0].measureRange(text, -1, -1, true, false);
                            showMarkers((176 - textWidth >> 1) - 5, y + (h >> 1) - 6 + 2, (textWidth + 176 >> 1) - 6 + 5, y + (h >> 1) - 6 + 2, 1);
                        }else if((actionCount & 16) == 16){
                            int boxWidth = fonts[0].measureRange(text, -1, -1, true, false) + 29 + 2;
                            if(boxWidth + 12 + 2 > 156){
                                // A box wider than 156 is capped, and the flag selects different
                                // return flags.
                                tooWide = true;
                                boxWidth = 156;
                            }
                            showMarkers((176 - boxWidth >> 1) - 6, y + (h >> 1) - 6 + 2, (boxWidth + 176 >> 1) - 6 + 6, y + (h >> 1) - 6 + 2, 1);
                        }else{
                            int textWidth = fonts[0].measureRange(text, -1, -1, true, false);
                            if(textWidth + 12 + 2 > 156){
                                tooWide = true;
                                textWidth = 156;
                            }
                            showMarkers((176 - textWidth >> 1) - 6, y + (h >> 1) - 6 + 2, (textWidth + 176 >> 1) - 6 + 6, y + (h >> 1) - 6 + 2, 1);
                        }
                    }else{
                        fillBand(x + 2, y + (h >> 1) - 6, 176 - 4, 13, 1079, true);
                    }

                    if(animTable[activeSlot][index] != 4867 && animTable[activeSlot][index] != 4887 && animTable[activeSlot][index] != 4888){
                        flags = 2560;
                        break;
                    }
                    if(tooWide){
                        flags = 2840;
                        break;
                    }
                    flags = 2584;
                    break;
                }
                byte[] text = getChunk(animTable[activeSlot][index]);
                if(animTable[activeSlot][index] != 4867 && animTable[activeSlot][index] != 4887 && animTable[activeSlot][index] != 4888){
                    break;
                }

                if((actionCount & 16) == 16){
                    if(fonts[0].measureRange(text, -1, -1, true, false) + 29 + 2 > 156){
                        tooWide = true;
                    }
                } else if(fonts[0].measureRange(text, -1, -1, true, false) > 156){
                    tooWide = true;
                }

                if(tooWide){
                    flags = 2840;
                    break;
                }
                flags = 2584;
                break;
            }
            case 32: {
                fonts[0].setCharGap(0);
                byte[] label = getChunk(animTable[activeSlot][index]);
                fonts[0].measureText(label, false);

                if(selected){
                    // When action 4 flags the row, selected and unselected rows blink in opposite
                    // phases of the 1000-unit lastFrameTime cycle.
                    if(actionIndex[stackTop] == 4 && creditShown[index] && lastFrameTime%1000 <= 500){
                        backBuffer.setColor(expandColor(1111));
                    }else{
                        backBuffer.setColor(expandColor(1691));
                    }
                    backBuffer.fillRect(x + 2, y + (h >> 1) - 9 + 2, w - 4, 13);
                }else{
                    if(actionIndex[stackTop] == 4 && creditShown[index]){
                        if(lastFrameTime%1000 > 500 ){
                            backBuffer.setColor(expandColor(1691));
                        }else{
                            backBuffer.setColor(expandColor(1111));
                        }
                    }else{
                        backBuffer.setColor(expandColor(1111));
                    }
                    backBuffer.fillRect(x + 2, y + (h >> 1) - 9 + 2, w - 4, 13);
                }

                backBuffer.setColor(0);
                backBuffer.drawRect(x + 2, y + (h >> 1) - 9 + 2, w - 4, 13);
                break;
            }
            case 64: {
                // The arrow head is 1.5h wide; with h 8 the bar starts 12 pixels right of x.
                int arrowWidth = h + (h >> 1);
                int barX = x + arrowWidth;
                int barWidth = w - arrowWidth;
                int tipX = x + arrowWidth;
                flags = 2568;
                int fillColor = expandColor(616);
                int lineColor = expandColor(0);
                if(selected){
                    fillColor = expandColor(1691);
                    lineColor = expandColor(0);
                }
                if(frameTable[activeSlot][index] == 16){
                    flags = 2576;
                    fillColor = expandColor(616);
                    lineColor = expandColor(0);
                }

                // Arrow head pointing left: outline first, then the fill one pixel inside it
                int centerY = y + h;
                backBuffer.setClip(0, 0, 176, 208);
                int baseX = tipX;
                int bottomY = centerY + h;
                int pointX = tipX - h;
                int topX = tipX;
                int topY = centerY - h;
                // The clip keeps rows y+1 to y+h, so only the upper half of the triangle spanning
                // y to y+2h shows.
                backBuffer.setClip(0, centerY - h + 1, 176, h);
                backBuffer.setColor(lineColor);
                fillTriangle(backBuffer, baseX, bottomY, pointX, centerY, topX, topY);
                baseX--;
                bottomY -= 2;
                pointX++;
                topX--;
                topY += 2;
                backBuffer.setColor(fillColor);
                fillTriangle(backBuffer, baseX, bottomY, pointX, centerY, topX, topY);
                backBuffer.setColor(lineColor);
                backBuffer.drawLine(pointX, centerY, baseX, centerY);

                backBuffer.setClip(barX, y, barWidth, h + 2);
                backBuffer.setColor(fillColor);
                backBuffer.fillRect(barX, y, barWidth, h);
                backBuffer.setColor(lineColor);
                backBuffer.drawRect(barX - 1, y, barWidth, h);
                // A zero-height rect draws the bottom edge at y+h as one line.
                backBuffer.drawRect(barX - 1, y + h, barWidth, 0);
                break;
            }
            default:
                break;
        }

        // x and w go back to the caller as the text area; y and h stay unchanged.
        rect[0] = x;
        rect[2] = w;
        return flags;
    }

    /**
     * Draws a small icon to the right of a centred slot label.
     */
    private static void drawIconLabel(int x, int y, int width, int height, BitmapFont font, int textId)
    {
        font.setCharGap(0);
        font.measureText(getChunk(textId), false);
        // Reads BitmapFont.lastTextWidth left by the measureText call above, so the two calls must
        // stay together. The icon sits 8 pixels past half the label width.
        int offset = (BitmapFont.maxWidth >> 1) + 8;
        drawImageAt(getSpriteForId(20, -1), 19, x + (width >> 1) + offset, y + (height >> 1) - 6, 10, 12, 0);
    }

    private static void drawImageAt(BitmapFont sprite, int frameIdx, int x, int y, int rotCx, int rotCy, int alignFlags)
    {
        if(sprite == null) return;

        if(frameIdx >= 0){
            measureBounds(sprite, -1, frameIdx);

            if((alignFlags & 256) == 256){
                // The offsets assume measuredBounds[2] and [3] hold this frame's width and height
                // after measureBounds. 256 aligns to the right edge of a rotCx-wide box and 1024 to
                // the bottom of rotCy.
                x += rotCx - measuredBounds[2];
            }else if((alignFlags & 512) == 512){
                // The shift applies to the whole difference, so 512 centres the frame: rotCx 10
                // and width 6 add 2.
                x += rotCx - measuredBounds[2] >> 1;
            }

            if((alignFlags & 1024) == 1024){
                y += rotCy - measuredBounds[3];
            }else if((alignFlags & 2048) == 2048){
                y += rotCy - measuredBounds[3] >> 1;
            }

            sprite.drawFrame(backBuffer, frameIdx, x, y, 0);
        }
    }

    private static void drawButtonFrame(int x, int y, int width, int height, int iconX, int iconY, boolean pressed, int innerColor, int borderColor)
    {
        // The border is filled one pixel larger on every side, then the black body covers it,
        // leaving a one-pixel rim.
        backBuffer.setClip(x - 1, y - 1, width + 2, height + 2);
        backBuffer.setColor(borderColor);
        backBuffer.fillRoundRect(x - 1, y - 1, width + 2, height + 2, 8, 8);
        backBuffer.setClip(x, y, width, height + 10);
        backBuffer.setColor(0);
        backBuffer.fillRoundRect(x, y, width, height, 8, 8);
        // Either coordinate at -1 skips the icon. Frame 5 is used when pressed, 6 otherwise.
        if(iconX != -1 && iconY != -1){
            int frame = pressed ? 5 : 6;
            hudSprites[5].drawFrame(backBuffer, frame, iconX, iconY, 0);
        }

    }

    private static void drawItemList(int x, int top, int width, int height, int style)
    {
        if(frameCounts[activeSlot] <= 0){
            return;
        }

        top += 4;
        height -= 4;
        int rowY = top;

        if(style == 16){
            // Centres the block vertically: with height 100, glyph height 10 and 3 rows, rowY
            // starts 50 - 20 - 4 = 26 below top.
            rowY = top + height / 2 - (fonts[itemOptions[activeSlot][0] & 3].pGlyphHeight[0] & 255) * (frameCounts[activeSlot] + 1) / 2 - 3 * frameCounts[activeSlot] / 2;
            setCellFlags(6, 5, 4096, -1);
        }

        for(int i = levelMaxes[activeSlot]; i < frameCounts[activeSlot]; i++){
            int itemX = x;
            int itemY = rowY;
            int itemWidth = width;
            int itemHeight = height - (rowY - top);
            int options = itemOptions[activeSlot][i];
            // Option bit 2048 caps the row height at 9.
            if((options & 2048) == 2048 && 9 < itemHeight){
                itemHeight = 9;
            }

            measuredBounds[0] = itemX;
            measuredBounds[1] = rowY;
            measuredBounds[2] = itemWidth;
            measuredBounds[3] = itemHeight;
            // While actionDelay is nonzero, row decorations are skipped but the text is still laid
            // out.
            if(actionDelay == 0){
                options = drawItem(style, measuredBounds, options, i);
            }

            int textX = measuredBounds[0];
            int textWidth = measuredBounds[2];
            // Slot 3 text is drawn one pixel lower.
            if(activeSlot == 3){
                ++itemY;
            }
            if((options & 2048) == 2048 && 9 < itemHeight){
                itemHeight = 9;
            }

            // -1 ends the list; resetPanel fills unused entries with it.
            if(animTable[activeSlot][i] == -1){
                return;
            }

            // Rewrites the stored id in place to the variant's text, so later draws and
            // findCommandIndex see 4887 or 4888. Other variants keep 4867.
            if(animTable[activeSlot][i] == 4867){
                switch(Settings.getVariant()){
                    case 0:
                        animTable[activeSlot][i] = 4887;
                        break;
                    case 1:
                        animTable[activeSlot][i] = 4888;
                        break;
                    default:
                        break;
                }
            }

            byte[] text = getChunk(animTable[activeSlot][i]);
            int lines;
            if(animTable[activeSlot][i] != 4867 && animTable[activeSlot][i] != 4887 && animTable[activeSlot][i] != 4888){
                lines = drawTextLine(text, textX, itemY, textWidth, itemHeight, options, 0, false);
            }else if((actionCount & 16) == 16){
                // For these ids the text starts at x 10. The width of 125 leaves room for the
                // 29-pixel box placed after the label.
                textWidth = 125;
                textX = 10;
                lines = drawTextLine(text, 10, itemY, 125, itemHeight, options, 0, false);
            }else{
                // 156 is the 176-pixel width less 10 on each side.
                textWidth = 156;
                textX = 10;
                lines = drawTextLine(text, 10, itemY, 156, itemHeight, options, 0, false);
            }

            // lastVisible is set before the check and stepped back if the row gives no lines or
            // the two drawTextLine calls disagree on line count. So it always names the last row
            // laid out in full.
            lastVisible[activeSlot] = i;
            int fittedLines = drawTextLine(text, textX, itemY, textWidth, itemHeight, options, 0, true);
            if(lines == 0 || fittedLines != lines){
                --lastVisible[activeSlot];
                return;
            }

            if((animTable[activeSlot][i] == 4867 || animTable[activeSlot][i] == 4887 || animTable[activeSlot][i] == 4888) && (actionCount & 16) == 16){
                int labelWidth = fonts[options & 3].measureRange(text, -1, -1, true, false);
                int boxWidth = labelWidth + 29 + 2;
                if((slotFlags[stackTop] & 0x7FFFFFFF) == 11){
                    setCellFlags(6, 5, 16384, -1);
                    if(boxWidth > 156){
                        setCellRect(6, 5, 137, itemY - (i == frameCursors[activeSlot] ? 0 : 1), 156, 11);
                    } else {
                        setCellRect(6, 5, (176 - boxWidth) / 2 + labelWidth + 2, itemY - (i == frameCursors[activeSlot] ? 0 : 1), 29, 11);
                    }
                }
            }

            // Row advance is glyph height times lines, plus 3 between lines, then 5 (7 for style
            // 32). Glyph height 10 with 2 lines advances 28. The height always comes from the
            // first row's font.
            rowY += (fonts[itemOptions[activeSlot][0] & 3].pGlyphHeight[0] & 255) * lines;
            rowY += 3 * (lines - 1);
            if(style == 32){
                rowY += 7;
            }else{
                rowY += 5;
            }
        }
    }

    private static void drawItemRow(int top, int height, int style, int x, int y, int width, int start, int end) {
        // Walks from start-1 down to end.
        for(int i = start - 1; i >= end; --i) {
            int textY = y;
            int itemWidth = width;
            int itemHeight = height - (y - top);
            short options = itemOptions[activeSlot][i];
            measuredBounds[0] = x;
            measuredBounds[1] = y;
            measuredBounds[2] = itemWidth;
            measuredBounds[3] = itemHeight;
            int drawnFlags = drawItem(style, measuredBounds, options, i);
            // Text starts past the arrow head, 1.5 times the item height in from x.
            int textX = measuredBounds[0] + (measuredBounds[3] + (measuredBounds[3] >> 1));
            int textWidth = measuredBounds[2] - (measuredBounds[3] + (measuredBounds[3] >> 1));
            byte[] text;
            int lines = drawTextLine(text = getChunk(animTable[activeSlot][i]), textX, textY + 1, textWidth, itemHeight, drawnFlags, 0, false);
            lastVisible[activeSlot] = i;
            byte wrappedLines = (byte)fonts[drawnFlags & 3].wrapText(text, textWidth);
            if (lines == 0 || wrappedLines != lines) {
                --lastVisible[activeSlot];
                return;
            }

            // Each row is placed two thirds of width further left; width 90 steps 60.
            x -= width / 3 << 1;
        }
    }

    private static void fillBand(int x, int y, int width, int height, int color, boolean filled) {
        int rgb = expandColor(color);
        backBuffer.setColor(rgb);
        backBuffer.fillRect(x, y, width, height);
    }

    /** Expands a 12-bit 0xRGB colour to 24-bit 0xRRGGBB. */
    private static int expandColor(int color) {
        // Example: 0x437 spreads to 0x43437, and the two masks then give 0x400370 | 0x43007 =
        // 0x443377, so each nibble is doubled. Input must be in 0..0xFFF, because higher bits
        // spill into the other channels.
        int spread = (color & ~0xf) << 8 | color;
        return (spread & ~0xff00) << 4 | spread & ~0xff0;
    }

    private static void setSoftKeys(int right, int left)
    {
        rightSoftKey = right;
        leftSoftKey = left;
        // -1 for both keys clears the labels.
        if(right == -1 && left == -1) {
            setSoftKeyLabels(-1, -1);
        } else {
            // softKeyButtons has a stride of 3, and the first word of each entry is used.
            setSoftKeyLabels(softKeyButtons[rightSoftKey * 3], softKeyButtons[leftSoftKey * 3]);
        }
    }

    private static void requestRedraw(int event) {
        dispatchQueued(event);
        if(canInput) {
            setFlag(10, 1);
        }

        if(autoScroll) {
            setFlag(8, 1);
        }

        // Sets both low bits, whereas moveCursor sets only bit 0.
        redrawFlags |= 3;
        cursorVisible = true;
    }

    private static void resetPanel(int slot)
    {
        // Each slot array must hold at least 64 entries.
        for(int i = 0; i < 64; ++i) {
            animTable[slot][i] = -1;
            itemOptions[slot][i] = 0;
            frameTable[slot][i] = 4;
        }

        frameCounts[slot] = 0;
        if(actionIndex[stackTop] != -1) {
            findAndSelectCell(actionIndex[stackTop], 4);
            findAndSelectCell(actionIndex[stackTop], 26);
            findAndSelectCell(actionIndex[stackTop], 6);
        }

    }

    private static boolean moveCursor(int dir, boolean clampToEdge) {
        if (frameCounts[activeSlot] == 0) {
            return false;
        }

        int direction = dir;
        int visibleCap = lastVisible[activeSlot];
        boolean changed = false;

        int target;
        int current;
        // Masking with 0x7FFFFFFF ignores the top bit of slotFlags, so the mode compares
        // the same with or without that bit.
        if ((slotFlags[stackTop] & 0x7FFFFFFF) == 4) {
            // In mode 4 the upper bound is the last index only while rows beyond lastVisible
            // remain. Otherwise it is the current selection.
            int nextBound = visibleCap + 1;
            int maxIndex = frameCounts[activeSlot] - 1;
            int fallback = frameCursors[activeSlot];
            dir = clamp(direction, 0, nextBound < frameCounts[activeSlot] ? maxIndex : fallback);
        } else {
            dir = clamp(direction, 0, frameCounts[activeSlot] - 1);
        }

        // Wrapping replaces the clamp computed above.
        if (clampToEdge) {
            dir = wrapIndex(direction, 0, frameCounts[activeSlot] - 1);
        }

        current = dir;
        target = frameCursors[activeSlot];
        // Entries of type 2 are skipped by repeating the step (direction - target) from the
        // requested index. The loop ends on an entry whose type is not 2, or, where a clamped step
        // stays on a type 2 entry at the list's end, on the entry the cursor was on.
        if (frameTable[activeSlot][current] == 2) {
            if (clampToEdge) {
                frameCursors[activeSlot] = wrapIndex(direction + (direction - target), 0, frameCounts[activeSlot] - 1);
            } else {
                frameCursors[activeSlot] = clamp(direction + (direction - target), 0, frameCounts[activeSlot] - 1);
            }

            while (frameTable[activeSlot][frameCursors[activeSlot]] == 2) {
                if (clampToEdge) {
                    frameCursors[activeSlot] = wrapIndex(frameCursors[activeSlot] + (direction - target), 0, frameCounts[activeSlot] - 1);
                } else {
                    int next = clamp(frameCursors[activeSlot] + (direction - target), 0, frameCounts[activeSlot] - 1);
                    if (next == frameCursors[activeSlot]) {
                        frameCursors[activeSlot] = target;
                        break;
                    }
                    frameCursors[activeSlot] = next;
                }
            }
        } else {
            frameCursors[activeSlot] = current;
        }

        // Only a real change notifies. Slot 1 sets redrawFlags bit 0, and other slots refresh the
        // cells of the current action.
        if (target != frameCursors[activeSlot]) {
            if (activeSlot == 1) {
                redrawFlags |= 1;
            } else if (actionIndex[stackTop] != -1) {
                findAndSelectCell(actionIndex[stackTop], 4);
                findAndSelectCell(actionIndex[stackTop], 26);
                findAndSelectCell(actionIndex[stackTop], 6);
            }

            changed = true;
        }

        // Mode 4 puts the selection at the top. Otherwise the window moves just enough to show it:
        // with top 0, last visible 4 and selection 6, the top becomes 2.
        if ((slotFlags[stackTop] & 0x7FFFFFFF) == 4) {
            levelMaxes[activeSlot] = frameCursors[activeSlot];
        } else if (frameCursors[activeSlot] < levelMaxes[activeSlot]) {
            levelMaxes[activeSlot] = frameCursors[activeSlot];
        } else if (frameCursors[activeSlot] > lastVisible[activeSlot]) {
            levelMaxes[activeSlot] = frameCursors[activeSlot] - (lastVisible[activeSlot] - levelMaxes[activeSlot]);
        }

        return changed;
    }

    private static void addItem(int speciesId, int tileSet, int flags, int slot)
    {
        // Appends at frameCounts[slot] with no bound check; resetPanel assumes 64 entries per
        // slot.
        animTable[slot][frameCounts[slot]] = (short) speciesId;
        itemOptions[slot][frameCounts[slot]] = (short) tileSet;
        frameTable[slot][frameCounts[slot]]  = (short) flags;
        frameCounts[slot]++;
    }

    private static void drawSelector(int x, int y, int h,
                                     boolean topShown, boolean bottomShown, short topSprite, short bottomSprite)
    {
        // Nothing is drawn while an action delay is pending
        if (actionDelay > 0) return;

        setSpritePosition(topSprite, x, y);
        setSpriteFlag(topSprite, topShown);
        measureBounds(spriteFonts[bottomSprite], getSpriteAnimation(bottomSprite), 0);
        setSpritePosition(bottomSprite, x, y + h - measuredBounds[3]);
        setSpriteFlag(bottomSprite, bottomShown);
    }

    private static void buildPanel(int tab, int uiStyle, int slot)
    {
        resetPanel(slot);
        resetListState(slot);

        // For tab 2 the initial selection comes from menuSelection, or from itemFlags[26] while an
        // action delay is pending.
        if (tab == 2)
            frameCursors[slot] = (actionDelay == 0 ? (int) menuSelection : (int) itemFlags[26]);

        for (int i = 0; i < menuRows[tab].length / 4; i++) {
            // Puts tab in the high half and the entry offset i*4 in the low half. Each command is
            // four shorts: word 0 holds the flags and word 1 the text id. The mask limits i to
            // 16383.
            int key = (tab << 16) | (i << 2 & 0xFFFF);
            short alt = menuRows[key >> 16][key & 0xFFFF];
            // Flag bit 1 hides the entry. Flag bit 2 forces style 0x10, and 0xFFC3 clears bits 2
            // to 5 so the font bits (&3) and the upper option bits stay.
            if ((alt & 1) == 1) continue;
            if ((alt & 2) != 2)
                addItem(menuRows[key >> 16][(key & 0xFFFF) + 1],
                        uiStyle, alt, slot);
            else
                addItem(menuRows[key >> 16][(key & 0xFFFF) + 1],
                        0x0010 | (uiStyle & 0xFFC3), alt, slot);
        }
    }

    private static int findCommandIndex(int list)
    {
        for (int i = 0; i < menuRows[list].length / 4; i++) {
            int raw = (list << 16) | (i << 2 & 0xFFFF);

            // A command stored as 4867 matches when the current entry holds either variant id,
            // 4887 or 4888.
            if (menuRows[raw >> 16][(raw & 0xFFFF) + 1] == 4867
                    && (currentEntry() == 4888 || currentEntry() == 4887))
                return i;
            else if (menuRows[raw >> 16][(raw & 0xFFFF) + 1] == currentEntry()) {
                // The first matching id decides. Its index is returned only if flag 4 or 8 is set;
                // otherwise -1 is returned without searching further.
                if ((menuRows[raw >> 16][raw & 0xFFFF] & 4) == 4
                        || (menuRows[raw >> 16][raw & 0xFFFF] & 8) == 8)
                    return i;
                else if ((menuRows[raw >> 16][raw & 0xFFFF] & 16) == 16)
                    return -1;
                else if ((menuRows[raw >> 16][raw & 0xFFFF] & 2) == 2)
                    return -1;
                else
                    return -1;
            }
        }
        return -1;
    }

  // Bit 0x1000 in flags selects an item directly; bit 0x2000 pops the state afterwards.
  private static boolean executeOpcode(int cmd, int flags) {
   if((flags & 0x1000) == 4096) {
      startScript(cmd);
    } else {
      switch(cmd) {
        case 1:
         pushState(9);
          break;

        case 2:
          for(int i = 0; i < 3; i++) {
            if(i == 2 && (actionCount & 0x20) != 32) {
             setState(2, i + 0, 2);
              continue;
            }
           setState(2, i + 0, (short)(shortcutTable[i] != 1 ? 4 : 8));
          }

         buildPanel(2, 2560, 0);
         writeCommand(25, 0, false);
          break;

        case 3: {
          int i = findCommandIndex(2);
          if(i == -1) {
            break;
          }

          // High half selects the table row, low half the entry offset.
          int id = 0x20000 | i << 2 & 0xffff;
         // The nested call may pop a state through its own 0x2000 bit before this call returns.
         executeOpcode(menuRows[id >> 16][(id & 0xffff) + 2], menuRows[id >> 16][(id & 0xffff) + 3]);
          break;
        }

        case 4:
         loadCommandTemplate(6);
         pushState(15);
          break;

        case 6:
         loadCommandTemplate(4);
         pushState(15);
         levelFinished = true;
          break;

        case 7:
          if(currentLevel == 1 || currentLevel == 12 || currentLevel == 14) {
           setCurrentSlot(-1, 0);
          }
         loadCommandTemplate(3);
         pushState(15);
          break;

        case 8:
         activeTile = (short)(flags & 0xfff);
          if(hasSaveData()) {
           loadCommandTemplate(10);
           pushState(15);
          } else {
           // Falls into case 40 with the same flags. Case 40 reads the activeTile stored just
           // above.
           executeOpcode(40, flags);
          }
          break;

        case 9:
         loadCommandTemplate(5);
         pushState(15);
          break;

        case 10:
         updateControlHints();
         setCellHighlight(10, 3, true);
         setCellHighlight(10, 4, true);
         setCellHighlight(10, 7, true);
         setCellHighlight(10, 8, true);
         cameraY = -1;
         queueLoadStep(45, -1);
         queueLoadStep(55, -1);
         storeOpcode(1, currentLevel);
          break;

        case 11:
         saveRecords();
         // Records are saved before the thread reference is cleared.
         gameThread = null;
          break;

        case 13:
         initRound();
          break;

        case 14:
         loadCommandTemplate(11);
         pushState(15);
          break;

        case 15:
         popState();
         updateScore(4869, 0);
          break;

        case 16:
         popState();
         updateScore(5384, 1);
          break;

        case 17:
         popState();
         updateScore(6182, 2);
          break;

        case 18:
         popState();
         loadCommandTemplate(11);
         pushState(15);
          break;

        case 19:
         disableGroup();
         storeOpcode(1, flags & 0xfff);
          break;

        case 23:
         replaceState(12, true);
          break;

        case 24:
          // Arguments go into the area of the slot above the current top before pushState. The 3,
          // 0, -1 are 4-byte big-endian ints, followed by a 0 byte, 13 bytes in all.
          writePos = frameAddresses[stackTop + 1];
         writeInt32BE(scriptBytes, writePos, 3);
          writePos += 4;
         writeInt32BE(scriptBytes, writePos, 0);
          writePos += 4;
         writeInt32BE(scriptBytes, writePos, -1);
          writePos += 4;
          scriptBytes[writePos++] = 0;
         pushState(5);
         optionsChanged = true;
          break;

        case 25:
         blinkTimer = 0;
         Sound.stopAll();
         setState(1, 2, soundEnabled && firstFrame && currentLevel != 3 && currentLevel != 4 && currentLevel != 5 && currentLevel != 8 ? 4 : 1);
         setState(1, 3, musicPlaying && firstFrame ? 4 : 1);
         setState(1, 1, currentLevel != 3 && currentLevel != 4 && currentLevel != 5 && currentLevel != 8 ? 1 : 4);
          if(currentLevel == 1 || currentLevel == 12 || currentLevel == 14) {
            setCurrentSlot(-1, 0);
          }

         loadCommandTemplate(9);
         updateBusyFlag();
         levelFailed = true;
         pushState(15);
         layersDirty = true;
          break;

        case 27:
         setCellValue(1, 22, 8, Sound.enabled ? 5385 : 5380);
         setCellValue(1, 22, 9, (actionCount & 4) == 4 ? 5385 : 5380);
         setCellValue(1, 22, 10, (actionCount & 8) == 8 ? 5385 : 5380);
          handleMenu(22, 0, 0);
         writeCommand(22, 0, false);
          break;

        case 29:
          // (8 << 3) + 1 = 65 is field 1 of row 8 in menu 22, with rows 8 shorts wide. 5385 is the
          // value case 27 writes for an enabled option. showHud keeps the accepted value for
          // case 30 to compare against.
          showHud = Sound.enabled = panelCells[22][(8 << 3) + 1] == 5385;
          if(panelCells[22][(9 << 3) + 1] == 5385) {
            actionCount |= 4;
          } else {
            actionCount &= ~4;
          }
          if(panelCells[22][(10 << 3) + 1] == 5385) {
            actionCount |= 8;
          } else {
            actionCount &= ~8;
          }
         writeSection(1);
         saveRecords();
         popState();
          return true;

        case 30:
          if(showHud != Sound.enabled) {
            // The assignment is the condition. Toggling once makes enabled equal showHud
            // again, since the two differed.
            if(Sound.enabled = !Sound.enabled) {
             levelFinished = true;
            } else {
             levelFinished = false;
            }
          }
          flags |= 0x2000;
          break;

        case 31: {
          // Only row 8 changes sound straight away. Other rows only flip their cell value.
          int i = 8 + menuSelection;
          // The new state is the opposite of the stored one: true when the row is currently not
          // 5385.
          boolean turnOn = panelCells[22][(i << 3) + 1] != 5385;
         setFlag(22, 1);
         setCellValue(1, 22, i, turnOn ? 5385 : 5380);
          if(i == 8) {
            if(turnOn) {
             levelFinished = true;
              Sound.enabled = true;
            } else {
             Sound.stopAll();
              Sound.enabled = false;
            }
          }
          if(Sound.enabled) Sound.play(87);
          break;
        }

        case 32:
         pushKey(269);
          break;

        case 33:
         Sound.stopAll();
          // Battle states not listed leave shadowMode unchanged.
          switch(highlightedOption) {
            case 1:
             shadowMode = 3;
              break;

            case 2:
             shadowMode = 0;
              break;

            case 3:
             shadowMode = 0;
              break;

            case 4:
             shadowMode = 0;
              break;

            case 6:
             shadowMode = 0;
              break;

            case 10:
             shadowMode = 0;
              break;
          }
          break;

        case 34:
         popState();
          // popState runs first, so stackTop + 1 is the slot just vacated, and pushState(18) takes
          // that slot with the argument written here.
          writePos = frameAddresses[stackTop + 1];
         writeInt32BE(scriptBytes, writePos, 1);
          writePos += 4;
         pushState(18);
          break;

        case 35:
         pushKey(272);
          break;

        case 36:
         levelStarted = (flags & 0xfff) == 1;
         shadowMode = 7;
          break;

        case 37:
          // Only a zero flags value reloads the level's sections before the script argument is
          // written.
          if(flags == 0) {
           disableGroup();
          }
          writePos = frameAddresses[stackTop + 1];
         writeInt32BE(scriptBytes, writePos, 0);
          writePos += 4;
         replaceState(11, true);
          break;

        case 38:
         enableAll();
         enableGroup();
         saveRecords();
         queueCommand(7171, -1, 133, -1);
          break;

        case 39:
          if(bufferReady) processQueue();
          break;

        case 40:
         itemFlags[26] = activeTile;
         clearStats();
          if(itemFlags[26] == 2) {
           actionCount &= ~(4 | 8);
           actionCount &= ~2;
          } else {
           actionCount |= (4 | 8);
           actionCount |= 2;
          }
         updateControlHints();
         cameraY = -1;
         setCellHighlight(10, 3, true);
         setCellHighlight(10, 4, true);
         setCellHighlight(10, 7, true);
         setCellHighlight(10, 8, true);
         queueLoadStep(45, -1);
         queueLoadStep(16, -1);
         queueStartupSteps();
         storeOpcode(1, 6);
          break;

        case 41:
          if(endingStep > 0 && getLastCommandParam(11) == 4 && isLocked()) {
           pushKey(13);
          }
          flags |= 0x2000;
          break;

        case 42:
         setCellHighlight(3, 0, false);
         setSpriteFlag(actionCodes[22], false);
         setSpriteFlag(actionCodes[23], false);
          if(isLocked()) pushKey(13);
         popState();
          int record = findRecord(moduleTable, (short)pickups[topicActors[currentTopic]].attrs[1]);
          // Column 3 is only read when the row has at least 4 entries. Its value is itself a row
          // index into moduleTable.
          if(moduleTable[record].length - 1 >= 3) {
           startScript(moduleTable[moduleTable[record][3]][0]);
          }
         talkMode = 3;
         itemFlags[25]++;
          break;

        case 44:
         setCellHighlight(4, 0, false);
         setSpriteFlag(actionCodes[22], false);
         setSpriteFlag(actionCodes[23], false);
         showingEvidence = true;
          break;

        case 45:
        case 46:
        case 47:
          // Commands 45, 46 and 47 map to 0, 1 and 2. That value becomes both loadDelay and the
          // first script argument.
          int category = 0;
          if(cmd == 46) {
            category = 1;
          } else if(cmd == 47) {
            category = 2;
          }
          loadDelay = category;
          writePos = frameAddresses[stackTop + 1];
         writeInt32BE(scriptBytes, writePos, category);
          writePos += 4;
         writeInt32BE(scriptBytes, writePos, 0);
          writePos += 4;
         writeInt32BE(scriptBytes, writePos, -1);
          writePos += 4;
          scriptBytes[writePos++] = 0;
         pushState(4);
          break;

        case 48:
         releaseAll();
         removeAllKeys(11);
         pushKey(267);
          break;

        case 49:
          writePos = frameAddresses[stackTop + 1];
         writeInt32BE(scriptBytes, writePos, 5);
          writePos += 4;
         pushState(18);
          break;
      }
    }

    // Returns true only when a state was popped, whether through the caller's flags or a case that
    // set the bit.
    if((flags & 0x2000) == 8192) {
     popState();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Type 1 unwinds to state 1 and replaces it with the handler as argument. Type 2 is type 1 with
   * handler 0. Other types not listed do nothing.
   */
  private static void storeOpcode(int type, int handler) {
    if(type == 0) {
     pushState(handler);
    } else if(type == 4) {
     executeOpcode(7, 0);
    } else if(type == 2) {
     storeOpcode(1, 0);
    } else if(type == 1) {
     popUntil(1);
      writePos = frameAddresses[stackTop + 1];
     writeInt32BE(scriptBytes, writePos, handler);
      writePos += 4;
     replaceState(1, false);
    }
  }

  // Next selectable entity after the given index, else the first selectable one.
  private static int findTargetIndex(int after) {
    int indexes = -1;

    for(int e = 0, count = allies.length; e < count; e++) {
      if(allies[e].props[4] == 16 || (allies[e].attrs[6] & 2) != 2) continue;
      if(e > after) return e;
      if(indexes == -1) indexes = e;
    }

    return indexes;
  }

  private static void selectTarget() {
    int newIndex = -1;

    if(cameraY != -1) {
      // frameOffsets rows are 12 shorts wide. Field 9 holds a sprite id, or -1, and field 0 must be
      // at least 1. For cameraY = 2, fields 0 and 9 sit at 24 and 33.
      int index = cameraY * 12;
      short slot = frameOffsets[index + 9];
      if(slot != -1 && frameOffsets[index] >= 1) {
        Actor sprite = findSpriteById(slot);
        newIndex = (short)findLineIndex((short)sprite.attrs[1]);
      }
    }

    if(newIndex == -1) newIndex = findTargetIndex(newIndex);
    if(newIndex <= -1) return;
    // An existing selection overrides the candidate, but only once some candidate was found.
    // Otherwise nothing is placed.
    if(activeItem != -1) newIndex = activeItem;
    actionId = newIndex;
    focusEntity(newIndex);
  }

  private static void updateSelectionState() {
    if(currentLevel == 0) {
      if(!hasActiveEntry() && activeItem >= 0) {
        for(int row = 0; row < frameOffsets.length / 12; row ++) {
          int index = row * 12;
          if(frameOffsets[index + 9] != -1 && frameOffsets[index] > 0) {
            short line = -1;
            Actor sprite = findSpriteById(frameOffsets[index + 9]);
            if(sprite != null) line = (short)findLineIndex((short)sprite.attrs[1]);
            // A row is shown only when its sprite's line equals the current selection, and either
            // isCameraStill() holds or dirty was set.
            if(line != -1 && line == activeItem && (isCameraStill() || scriptRunning)) {
              loadRowTiles(row);
              refreshColumnTiles();
              setHintVisible(true);
              setFlag(10, 1);
              // This return skips clearing dirty and leaves the hint visible.
              return;
            }
          }
        }
      } else {
        loadRowTiles(0);
      }
      setHintVisible(false);
      setFlag(10, 1);
    }
    scriptRunning = false;
  }

  // Save slots above 0 use the record store name with an "_0<slot>" suffix.
  private static void loadSave() {
    packedData = null;
    RecordStore store = null;
    try {
      // Slot 12 opens "CSI_012", and slot 0 or below opens "CSI". Any exception is swallowed, so
      // packedData stays null if the store cannot be opened or read.
      store = RecordStore.openRecordStore(currentChannel <= 0 ?
        "CSI" : "CSI" + "_0" + currentChannel, true);
      // A new store gets one record sized by all 35 sections. Record ids start at 1, so later
      // reads and writes use record 1.
      if(store.getNumRecords() == 0) {
        int totalSize = sumRecordSizes(35);
        packedData = new byte[totalSize];
        resetSaveData();
        store.addRecord(packedData, 0, totalSize);
      } else {
        packedData = store.getRecord(1);
      }
      store.closeRecordStore();
    } catch(Exception e) {
    }
  }

  private static void saveRecords() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(currentChannel <= 0 ?
        "CSI" : "CSI" + "_0" + currentChannel, true);
      // setRecord needs record 1 to exist, which loadSave guarantees after a successful first
      // open. Failures are ignored.
      store.setRecord(1, packedData, 0, sumRecordSizes(35));
      store.closeRecordStore();
    } catch(Exception e) {
    }
  }

  private static boolean hasSaveData() {
      // Bit 1 of actionCount reports no save regardless of content.
      if((actionCount & 1) == 1) return false;
      // The first commandList[0] bytes are per-section written flags. writeSection sets byte id -
      // 1, so any nonzero flag counts as saved data.
      int count = commandList[0];
      for(int i = 0; i < count; i++) {
        if(packedData[i] != 0) return true;
      }
      return false;
  }

  private static void resetSaveData() {
    int count = commandList[0];
    for(int i = 0; i < count; i++) packedData[i] = 0;
    if(unlockedLevels != null) {
      // -1 stored as a byte becomes 0xFF. Marking every entry dirty makes the next group write
      // store it.
      for(int i = 0; i < unlockedLevels.length; i++) {
        unlockedLevels[i] = -1;
        levelCompleted[i] = true;
      }
    }
  }

  private static void enableAll() {
    for(int index = 1; index < 11; index++) {
      writeSection(index);
    }
  }

  private static void disableAll() {
    for(int index = 1; index < 11; index++) {
      loadSection(index);
    }
  }

  private static void enableGroup() {
      // Levels 0 to 15 map to sections 12 to 27. Any other level writes nothing.
      if(currentLevel < 0 || currentLevel >= 16) return;

      writeSection(2);
      writeSection(12 + currentLevel);
      writeSection(5);
      writeSection(6);
      writeSection(7);
      writeSection(8);
      writeSection(9);
      writeSection(10);
      writeSection(3);
      writeSection(4);
  }

  private static void disableGroup() {
    // Loads in the same order enableGroup writes.
    if(currentLevel >= 0 && currentLevel < 16) {
      loadSection(2);
      loadSection(12 + currentLevel);
      loadSection(5);
      loadSection(6);
      loadSection(7);
      loadSection(8);
      loadSection(9);
      loadSection(10);
      loadSection(3);
      loadSection(4);
    }
  }

  /**
   * A section's offset is the sum of the sizes before it. Section 3 starts at commandList[0] +
   * commandList[1] + commandList[2].
   */
  private static int sumRecordSizes(int count) {
    int sum = 0;
    for(int i = 0; i < count; i++) sum += commandList[i];
    return sum;
  }

  /**
   * count is in bytes, and only the low 8 bits of each short are kept.
   */
  private static void copyShortsToBytes(short src[], int srcPos, int step, int dstPos, int count) {
    for(int limit = dstPos + count; dstPos < limit; srcPos += step) packedData[dstPos++] = (byte)src[srcPos];
  }

  /**
   * count is in bytes, 2 per value. The return value is the next free offset.
   */
  private static int writeShortPairs(short src[], int srcPos, int step, int dstPos, int count) {
    for(int limit = dstPos + count; dstPos < limit; srcPos += step) {
      writeInt16LE(packedData, dstPos, src[srcPos]);
      dstPos+=2;
    }
    return dstPos;
  }

  // A stored value of 66 leaves the target entry unchanged.
  private static int readShorts(short dst[], int dstPos, int step, int srcPos, int count) {
    for(int limit = srcPos + count; srcPos < limit; dstPos+=step) {
      short value = (short)readUint16LE(packedData, srcPos);
      if(value != 66) dst[dstPos] = value;
      srcPos+=2;
    }
    return srcPos;
  }

  /**
   * Only the low byte is replaced; the high byte of the target is kept. 66 again leaves the entry
   * untouched.
   */
  private static void readBytesIntoShorts(short dst[], int dstPos, int step, int srcPos, int count) {
    for(int limit = srcPos + count; srcPos < limit; dstPos+=step) {
      int value = packedData[srcPos] & 0xff;
      if(value != 66) dst[dstPos] = (short)(dst[dstPos] & 0xff00 | value);
      srcPos++;
    }
  }

  private static void writeSection(int id) {
    int pos = sumRecordSizes(id);
    short size = commandList[id];

    if(id == 1) {
      writeInt16LE(packedData, pos, actionCount);
    } else if(id == 2) {
      writeInt16LE(packedData, pos, currentLevel);
    } else if(id == 3) {
      for(int i = 0; i < itemFlags.length; i++) {
        writeInt16LE(packedData, pos, itemFlags[i]);
        pos += 2;
      }

      for(int i = 0; i < 6; i++) {
        writeInt16LE(packedData, pos, cellHeights[i]);
        pos += 2;
      }

      for(int row = 0; row < 3; row++) {
        for(int col = 0; col < 6; col++) {
          writeInt16LE(packedData, pos, bestScores[row][col]);
          pos += 2;
        }
      }

    } else if(id == 4) {
      copyShortsToBytes(shortcutTable, 0, 1, pos, size);

    } else if(id == 5) {
      copyShortsToBytes(frameOffsets, 0, 12, pos, size);

    } else if(id == 6) {
      copyShortsToBytes(frameOffsets, 1, 12, pos, size);

    } else if(id == 7) {
      copyShortsToBytes(spriteIds, 0, 6, pos, size);

    } else if(id == 8) {
      // Field 2 of 100 three-short entries is stored as bytes, field 0 as 100 shorts, then 12
      // shorts from index 300. That is 100 + 200 + 24 = 324 bytes.
      copyShortsToBytes(healthTable, 2, 3, pos, 100);
      pos += 100;
      pos = writeShortPairs(healthTable, 0, 3, pos, 200);
      pos = writeShortPairs(healthTable, 300, 1, pos, 24);

    } else if(id == 9) {
      for(int slot = 0; slot < levelTable.length; slot++) {
        if(levelTable[slot] != null) {
          for(int i = 0; i < levelTable[slot].length; i++) {
            writeInt16LE(packedData, pos, levelTable[slot][i]);
            pos += 2;
          }
        }
      }

    } else if(id >= 12 && id < 28) {
      // Any id from 12 to 27 writes every group from the start of section 12 and marks each
      // group's flag byte, 11 onward.
      int off = sumRecordSizes(12);

      for(int i = 0; i < rankTable.length; i++) {
        packedData[i + 12 - 1] = 1;
        int base = countBefore(i);

        for(int j = 0; j < enemyPaths[i].length; j++) {
          packedData[off++] = enemyPaths[i][j];
        }

        for(int j = 0; j < rankTable[i]; j++) {
          // Entries not marked dirty keep whatever byte the record already holds, and nothing is
          // written while nextLevel is -1.
          if(nextLevel != -1 && i != -1 && levelCompleted[base + j]) {
            packedData[off] = (byte)unlockedLevels[base + j];
          }
          off++;
        }
      }
    }

    packedData[id - 1] = 1;
  }

  private static void writeHeaderSection() {
    int pos = sumRecordSizes(3);
    // Skips itemFlags and the 6 cellHeights, 12 bytes, so only bestScores in section 3 is
    // rewritten.
    pos += 2 * itemFlags.length;

    for(int i = 0; i < 6; i++) pos += 2;
    for(int row = 0; row < 3; row++) {
      for(int col = 0; col < 6; col++) {
        writeInt16LE(packedData, pos, bestScores[row][col]);
        pos += 2;
      }
    }

    // Flag bytes 2 and 3 mark sections 3 and 4 as written.
    packedData[2] = 1;
    pos = sumRecordSizes(4);
    copyShortsToBytes(shortcutTable, 0, 1, pos, commandList[4]);
    packedData[3] = 1;
  }

    private static void loadSection(int id) {
        // A zero flag means the section is absent and nothing is read.
        if (packedData[id - 1] == 0)
            return;
        int offset = sumRecordSizes(id);
        short len = commandList[id];
        if (id == 1) {
            short value;
            // A stored 66 leaves the current value untouched.
            if ((value = (short) readUint16LE(packedData, offset)) != 66)
                actionCount = (short) ((actionCount & 0xffff0000) | value);
        } else if (id == 2) {
            short value;
            if ((value = (short) readUint16LE(packedData, offset)) != 66)
                currentLevel = value;
        } else if (id == 3) {
            // Layout: itemFlags.length shorts, then 6 cellHeights, then 3 rows of 6 bestScores,
            // two bytes each, little-endian; the writer must use the same order.
            int i;
            for (i = 0; i < itemFlags.length; i++) {
                itemFlags[i] = (short) readUint16LE(packedData, offset);
                offset += 2;
            }
            for (i = 0; i < 6; i++) {
                cellHeights[i] = (short) readUint16LE(packedData, offset);
                offset += 2;
            }
            for (i = 0; i < 3; i++)
                for (int j = 0; j < 6; j++) {
                    bestScores[i][j] = (short) readUint16LE(packedData, offset);
                    offset += 2;
                }
        } else if (id == 4)
            readBytesIntoShorts(shortcutTable, 0, 1, offset, len);
        else if (id == 5)
            readBytesIntoShorts(frameOffsets, 0, 12, offset, len);
        else if (id == 6)
            readBytesIntoShorts(frameOffsets, 1, 12, offset, len);
        else if (id == 7)
            readBytesIntoShorts(spriteIds, 0, 6, offset, len);
        else if (id == 8) {
            readBytesIntoShorts(healthTable, 2, 3, offset, 100);
            // The byte block is stepped over by hand; readShorts returns the advanced offset.
            offset += 100;
            offset = readShorts(healthTable, 0, 3, offset, 200);
            readShorts(healthTable, 300, 1, offset, 24);
        } else if (id == 9) {
            if (levelTable == null)
                return;
            // Null rows consume no bytes, so the writer must skip the same rows.
            for (int i = 0; i < levelTable.length; i++)
                if (levelTable[i] != null)
                    for (int j = 0; j < levelTable[i].length; j++) {
                        levelTable[i][j] = (short) readUint16LE(packedData, offset);
                        offset += 2;
                    }
        } else if (id >= 12 && id < (12 + 16)) {
            offset = sumRecordSizes(12);
            for (int i = 0; i < rankTable.length; i++) {
                int index = countBefore(i);
                for (int j = 0; j < enemyPaths[i].length; j++) {
                    enemyPaths[i][j] = packedData[offset++];
                }
                for (int j = 0; j < rankTable[i]; j++) {
                    // The i != -1 test always holds; entries are read only while some group is
                    // selected.
                    if (nextLevel != -1 && i != -1) {
                        unlockedLevels[index + j] = packedData[offset];
                        if (nextLevel == i) {
                            // A stored 66 or -1 means "no value": the actor's attribute 6 is kept
                            // and, if that entry is dirty, written back into packedData.
                            if (unlockedLevels[index + j] != 66 && unlockedLevels[index + j] != -1)
                                actors[j].setAttr(6, (byte) unlockedLevels[index + j]);
                            else {
                                unlockedLevels[index + j] = (short) actors[j].attrs[6];
                                if (levelCompleted[index + j])
                                    packedData[offset] = (byte) unlockedLevels[index + j];
                            }
                        }
                    }
                    // The offset advances for every entry, even unread ones, so the following
                    // groups stay aligned.
                    offset++;
                }
            }
        }
    }

    private static void clearStats() {
        // Index 26 keeps the selected slot used by initRound.
        for (int i = 0; i < itemFlags.length; i++)
            if (i != 26)
                itemFlags[i] = 0;
    }

    private static void countAttempt(boolean flag) {
        // Index 24 counts every attempt; index 23 counts only flagged ones.
        if (flag)
            itemFlags[23]++;
        itemFlags[24]++;
    }

    private static void recordResult(boolean flag) {
        if (flag)
            itemFlags[4]++;
        else
            itemFlags[5]++;
    }

    private static void computeAccuracy() {
        short value = 0;
        if (itemFlags[4] + itemFlags[5] > 0)
            value = (short) ((itemFlags[4] * 100) / (itemFlags[4] + itemFlags[5]));
        itemFlags[18] = value;
    }

    private static void initRound() {
        slotsEnabled = false;
        writeCommand(21, 0, false);
        menuSelection = (byte) itemFlags[26];
        drawRoundStats();
        handleMenu(21, menuSelection, 0);
    }

    private static void drawRoundStats() {
        setCellValue(1, 21, 7, 6663 + menuSelection);
        setCellValue(1, 21, 9, bestScores[menuSelection][1]);
        setCellValue(1, 21, 12, bestScores[menuSelection][2]);
        setCellValue(1, 21, 15, bestScores[menuSelection][3]);
        setCellValue(1, 21, 18, bestScores[menuSelection][4]);
        setCellValue(1, 21, 21, bestScores[menuSelection][5]);
        // The last row shows the sum of columns 1 to 5.
        setCellValue(1, 21, 24, bestScores[menuSelection][1] + bestScores[menuSelection][2] + bestScores[menuSelection][3] + bestScores[menuSelection][4] + bestScores[menuSelection][5]);
    }

    private static short[][] readShortTable(DataInputStream in, int l) {
        try {
            // Reads a count followed by that many rows; any failure discards partial rows and
            // returns null.
            int points = in.readInt();
            short[][] flagArray = new short[points][];
            for (int i = 0; i < points; i++)
                flagArray[i] = readShortArray(in, l);
            return flagArray;
        } catch (Exception e) {
            return null;
        }
    }

    // Writes the number right-aligned into an 8-byte digit buffer, optionally grouping with a separator.
    private static void formatNumber(int number, byte[] ar, int digits, char ch) {
        for (int i = 0; i < ar.length; i++)
            ar[i] = 0;
        if (number == 0 && digits == 1) {
            ar[7] = 48;
            return;
        }
        for (int i = 7; i >= 0; i--) {
            // Unused leading positions stay 0 bytes rather than spaces.
            if ((number <= 0) && (i < 8 - digits)) {
                ar[i] = 0;
            } else if ((ch != 0) && (((8 - i) % 4) == 0)) {
                ar[i] = (byte) ch;
            } else {
                ar[i] = (byte) (48 + (number % 10));
                number /= 10;
            }
        }
    }

    private static boolean rectsIntersect(int xA, int yA, int wA, int hA, int xB, int yB, int wB, int hB) {
        // Strict comparisons: touching edges, or a zero width or height, never intersect.
        return xB < xA + wA && xB + wB > xA && yB < yA + hA && yB + hB > yA;
    }

    private static int computeAxisSpeed(int speed, int minKey, int maxKey, int unusedKey, int maxSpeed) {
        // speed and limit scale with sample per 1000: with sample 50 the step is 409 and maxSpeed
        // 4000 gives a limit of 200.
        int limit = (maxSpeed * frameDelta) / 1000;
        if (isKeyHeld(minKey)) {
            // Reversing direction drops speed to zero first; releasing both keys stops at once.
            if (speed < 0)
                speed = 0;
            speed += ((8192 * frameDelta) / 1000);
        } else if (isKeyHeld(maxKey)) {
            if (speed > 0)
                speed = 0;
            speed -= ((8192 * frameDelta) / 1000);
        } else
            speed = 0;
        return clamp(speed, -limit, limit);
    }

    public static final void measureBounds(BitmapFont sprite, int frame, int anim) {
        if (frame >= 0)
            sprite.measureFrame(measuredBounds, frame, anim, 0, 0, 0);
        else
            sprite.measureSprite(measuredBounds, anim, 0, 0, 0);
        // The measure calls fill corners; these lines turn them into width and height.
        measuredBounds[2] -= measuredBounds[0];
        measuredBounds[3] -= measuredBounds[1];
    }

    private static int wrapIndex(int i, int min, int max) {
        // Wraps one step past either end: with max 4, -1 gives 4 and 5 gives 0. Further out it is
        // clamped, so 10 gives 4.
        if (i < 0) {
            int offset = i + 1;
            offset = max + offset;
            i = clamp(offset, 0, max);
        } else if (i > max) {
            int offset = i - 1 - max;
            i = clamp(offset, 0, max);
        }
        return i;
    }

    private static int clamp(int i, int min, int max) {
        if (i < min)
            i = min;
        else if (i > max)
            i = max;
        return i;
    }

    public static final void drawPixels(Graphics graphics, int target[], int unused, int stride, int x, int y, int w, int h, boolean alpha) {
        graphics.drawRGB(target, 0, stride, x, y, w, h, alpha);
    }

    /**
     * Three font slots with reference counts; key -1 marks an empty slot.
     */
    private static void initCache() {
        menuSprites = new BitmapFont[3];
        menuX = new int[3];
        menuY = new int[3];
        menuMode = 0;
        for (int i = 0; i < 3; i++) {
            menuX[i] = -1;
            menuY[i] = 0;
        }
    }

    private static BitmapFont acquireCache(int key) {
        int i, k, cursor;
        i = -1;
        for (int iAux = 0; iAux < menuX.length; iAux++) {
            if (key == menuX[iAux]) {
                i = iAux;
                break;
            }
        }
        if (i != -1) {
            for (int iAux = 0; iAux < menuX.length; iAux++) {
                if (key == menuX[iAux]) {
                    menuY[iAux]++;
                    return menuSprites[iAux];
                }
            }
            return null;
        }
        BitmapFont sprite = null;
        k = -1;
        for (int iAux = 0; iAux < menuY.length; iAux++) {
            if (menuY[iAux] == 0) {
                k = iAux;
                break;
            }
        }
        cursor = k;
        if (k != -1)
            menuMode = (byte) cursor;
        // If every slot is still referenced, the slot at menuMode is reused. The old font's
        // pixels are dropped and collected before the new load, so two fonts never occupy memory
        // at once.
        menuX[menuMode] = -1;
        if (menuSprites[menuMode] != null)
            menuSprites[menuMode].clearPixelData();
        menuSprites[menuMode] = null;
        System.gc();
        menuX[menuMode] = key;
        menuSprites[menuMode] = loadSprite(key, -1, false, 0);
        menuY[menuMode]++;
        sprite = menuSprites[menuMode];
        // (cursor + 4) % 3 equals (cursor + 1) % 3, so slot 2 is followed by slot 0.
        menuMode = (byte) ((menuMode + 4) % 3);
        return sprite;
    }

    private static void releaseCache(BitmapFont sprite) {
        int i, j;
        i = -1;
        for (int iAux = 0; iAux < menuX.length; iAux++) {
            if (sprite == menuSprites[iAux] && sprite != null) {
                i = iAux;
                break;
            }
        }
        j = i;
        // Null or unknown fonts are ignored, and the count never goes below zero.
        if (i != -1 && menuY[j] > 0)
            menuY[j]--;
    }

    private static void resetQueue() {
        pathLength = 0;
        pathIndex = 0;
    }

    private static boolean hasPending() {
        // Items between pathIndex and pathLength have been queued but not yet consumed.
        if (pathIndex < pathLength)
            return true;
        return false;
    }

    private static void initBattle(int type, int route, int mode, int dir) {
        playerFrame[0] = 2;
        playerLives[0] = 0;
        measureBounds(hudSprites[10], -1, playerFrame[0]);
        playerX[0] = measuredBounds[2];
        playerY[0] = measuredBounds[3];
        playerSpeedX[0] = 5000;
        playerSpeedY[0] = 0;
        playerDirection[0] = -1;
        playerState[0] = 0;
    }

    /**
     * Returns the row whose first short equals key, or -1. The key is truncated to a short, and
     * the table and key live in statics, so two searches must not overlap.
     */
    private static int findRecord(short[][] ar, int key) {
        playerAnims = ar;
        playerAnimIndex = (short) key;
        return binarySearch(0, ar.length - 1);
    }

    private static int binarySearch(int left, int right) {
        if (right < left)
            return -1;
        // The addition binds before the shift, so this is (left + right) >> 1; the recursion needs
        // playerAnims sorted ascending on column 0.
        int i = left + right >> 1;
        short s = playerAnims[i][0];
        if (s == playerAnimIndex)
            return i;
        if (s < playerAnimIndex)
            return binarySearch(i + 1, right);
        return binarySearch(left, i - 1);
    }

    private static void writeHeader(int searchScore, int search, int gang, int unlocked, int character, int platform) {
        // Seven big-endian ints, 28 bytes, with the last always 1.
        writePos = frameAddresses[stackTop + 1];
        writeInt32BE(scriptBytes, writePos, searchScore);
        writePos += 4;
        writeInt32BE(scriptBytes, writePos, search);
        writePos += 4;
        writeInt32BE(scriptBytes, writePos, gang);
        writePos += 4;
        writeInt32BE(scriptBytes, writePos, unlocked);
        writePos += 4;
        writeInt32BE(scriptBytes, writePos, character);
        writePos += 4;
        writeInt32BE(scriptBytes, writePos, platform);
        writePos += 4;
        writeInt32BE(scriptBytes, writePos, 1);
        writePos += 4;
        pushState(0);
    }

    private static int getEntryA(int group, int entry) {
        if (group < 0)
            group = 0;
        if (entry < 0)
            entry = 0;
        // Row layout: [0] is a count n, followed by n type/variant pairs; entries of three shorts
        // follow. With n = 2, entry 0 reads B at 9 and A at 10. Negative arguments are treated as
        // 0.
        return spriteOffsetsY[group][6 + (spriteOffsetsY[group][0] << 1) + entry * 3];
    }

    private static int getEntryB(int group, int entry) {
        if (group < 0)
            group = 0;
        if (entry < 0)
            entry = 0;
        return spriteOffsetsY[group][5 + (spriteOffsetsY[group][0] << 1) + entry * 3];
    }

    private static boolean drawHeader(int x, int y, int w, int areaWidth, int areaHeight) {
        if (spawnIndex < 0)
            return true;
        selectFontGlyph(fonts[0], 0);
        applyFontGlyph(fonts[0], 0);
        byte chunkData[] = getChunk(spawnIndex);
        y += 17;
        drawTextLines(fonts[0], backBuffer, chunkData, 20, y, 6, areaWidth, areaHeight, 3);
        return false;
    }

    private static void updateFrames() {
        short entryId;
        if (pathIndex > 0 && pathIndex > 0 && pathIndex <= pathLength)
            entryId = pathBuffer[pathIndex - 1];
        else
            entryId = -1;
        if (entryId >= 0) {
            spawnIndex = entryId;
            byte chunkData[] = getChunk(entryId);
            selectFontGlyph(fonts[0], 0);
            applyFontGlyph(fonts[0], 0);
            musicTempo = fonts[0].wrapText(chunkData, 136);
            int length = musicTempo;
            boolean mod0 = (length % 3 == 0);
            int lines = (mod0 ? length / 3 : length / 3 + 1);
            int total = 0;
            turnPhase = 0;
            // Lines are grouped into pages of three. A lone line on the last page borrows one from
            // the previous page: 4 lines give pages 2,2; 7 give 3,2,2; 1 line stays a single page
            // of 3.
            for (int j = 0; j < lines; j++) {
                musicNotes[j] = 3;
                if (j == lines - 1 && length % 3 == 1 && j > 0) {
                    musicNotes[j] = (byte) (length % 3 + 1);
                    musicNotes[j - 1] = 2;
                }
                // turnPhase is rebuilt by counting pages until their total reaches consumed;
                // musicNotes must hold at least lines entries.
                if (total < turnTimer) {
                    total += musicNotes[j];
                    turnPhase++;
                }
            }
        }
        if (hasMoreSteps()) {
            // Indicators are created only while their handle is -1, so repeated calls never create
            // duplicates.
            if (actionCodes[26] == -1)
                actionCodes[26] = createSpriteInternal(hudSprites[5], 0, 0, 0, 13, 5, 2, false, false, -1, -1, 0, 0, 2);
            if (canAdvance()) {
                if (actionCodes[27] == -1)
                    actionCodes[27] = createSpriteInternal(hudSprites[5], 0, 0, 0, 11, 5, 2, false, false, -1, -1, 0, 0, 2);
            } else
                actionCodes[27] = releaseSprite(actionCodes[27]);
        } else {
            actionCodes[26] = releaseSprite(actionCodes[26]);
            if (canAdvance()) {
                if (actionCodes[27] == -1)
                    actionCodes[27] = createSpriteInternal(hudSprites[5], 0, 0, 0, 11, 5, 2, false, false, -1, -1, 0, 0, 2);
            } else
                actionCodes[27] = releaseSprite(actionCodes[27]);
        }
    }

    private static void resetSequence() {
        musicTempo = 0;
        turnTimer = 0;
        turnPhase = 0;
        musicNotes[0] = 3;
    }

    /**
     * Only consumed moves here; turnPhase is rebuilt from it in updateFrames.
     */
    private static boolean advanceSequence() {
        if (turnTimer + musicNotes[turnPhase] < musicTempo) {
            turnTimer += musicNotes[turnPhase];
            return true;
        } else
            return false;
    }

    private static boolean hasMoreSteps() {
        boolean flag = turnTimer != 0 || hasPending();
        if (flag)
            return true;
        return false;
    }

    private static boolean canAdvance() {
        // True while another page follows the current one, e.g. 7 lines, 0 consumed, page of 3: 3
        // < 7.
        boolean flag = turnTimer + musicNotes[turnPhase] < musicTempo;
        if (flag)
            return true;
        return false;
    }

    private static void resolveTiles(int group, int ar[]) {
        if (group < 0)
            return;
        for (int i = 0; i < spriteOffsetsY[group][0]; i++) {
            short tileType = spriteOffsetsY[group][1 + (i << 1)];
            short tileVariant = spriteOffsetsY[group][1 + (i << 1) + 1];
            ar[i] = -1;
            if (actors != null) {
                for (int j = 0; j < actors.length; j++)
                    if (actors[j] != null && (short) colorTable[colorTableAlt[(short) actors[j].attrs[0]]] == tileType && ((short) actors[j].attrs[5] == tileVariant)) {
                        int selected = nextLevel;
                        if (selected != -1)
                            ar[i] = unlockedLevels[countBefore(selected) + actors[j].index];
                        break;
                    }
            }
            triggerActorsOfType(spriteOffsetsY[group][1 + (i << 1)], spriteOffsetsY[group][1 + (i << 1) + 1], 0);
        }
    }

    private static void applyTiles(int group, int ar[]) {
        if (group < 0)
            return;
        for (int i = 0; i < spriteOffsetsY[group][0]; i++)
            if (ar[i] != -1) {
                triggerActorsOfType(spriteOffsetsY[group][1 + (i << 1)], spriteOffsetsY[group][1 + (i << 1) + 1], ar[i]);
                // Each value is replayed once; resetting to -1 makes a second call do nothing.
                ar[i] = -1;
            }
    }

    private static void setViewport(int x, int y, int width, int height) {
        // x and width are not used; the horizontal extent is fixed at 0..176.
        viewX = 0;
        viewY = y;
        viewWidth = 176;
        viewHeight = height;
        clipX = 0;
        clipY = y;
        clipWidth = 176;
        clipHeight = height;
    }

    private static boolean navigateSelection(boolean markLinked, boolean overwriteLinked) {
        for (int i = 0; i < 95; i++) {
            int slot = i + 3 + 1;
            // Each slot takes three shorts in healthTable; both bits of the mask must be set. The
            // first linked entry that is not yet active is started and the scan stops, so later
            // slots stay unmarked.
            if ((healthTable[slot * 3] & 0x208) == 520) {
                if (markLinked)
                    swapSlotValue(slot, 264);
                if (overwriteLinked) {
                    // The link row is taken from the high byte of the slot's second short.
                    int row = healthTable[slot * 3 + 1] >> 8;
                    if ((row = levelTable[row][5]) != -1 && !isEntryActive(row)) {
                        enqueueEntry(row);
                        startNextEntry();
                        return true;
                    }
                }
            } else if ((healthTable[slot * 3] & 0x210) == 528) {
                if (markLinked)
                    swapSlotValue(slot, 516);
                if (overwriteLinked) {
                    int row = healthTable[slot * 3 + 1] >> 8;
                    if ((row = levelTable[row][7]) != -1 && !isEntryActive(row)) {
                        enqueueEntry(row);
                        startNextEntry();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void updateLinks() {
        for (int i = 0; i < allies.length; i++)
            setEntryState(nextLevel, allies[i].index, 6, (short) allies[i].attrs[1], true);
    }

    // Computes the highlight rectangle in screen space as x, y, width, height.
    private static void updateHighlight(int index) {
        if ((tileIds = computeBounds(index)) != null) {
            tileIds[0] = tileIds[0] + viewX;
            tileIds[1] = tileIds[1] + viewY;
            // [0] is already shifted, so this yields the corner difference. Example: corners 10,20
            // and 50,40 with offsets 0,30 give x 10, y 50, w 40, h 20.
            tileIds[2] = tileIds[2] + viewX - tileIds[0];
            tileIds[3] = tileIds[3] + viewY - tileIds[1];
        }
    }

    // Dims the view around the highlight rectangle.
    private static void drawBorder() {
        if (tileIds != null) {
            Graphics graphics = backBuffer;
            int x = viewX;
            int y = viewY;
            int w = viewWidth;
            int h = viewHeight;
            int x1 = tileIds[0];
            int y1 = tileIds[1];
            int x2 = tileIds[0] + tileIds[2];
            int y2 = tileIds[1] + tileIds[3];
            // Left and right bands span the full height; top and bottom fill only between x1 and
            // x2, so no area is dimmed twice.
            drawScanlines(-2142220160, x, y, x1 - x, h, 2, graphics);
            drawScanlines(-2142220160, x2, y, (x + w) - x2, h, 2, graphics);
            drawScanlines(-2142220160, x1, y, x2 - x1, y1 - y, 2, graphics);
            drawScanlines(-2142220160, x1, y2, x2 - x1, (y + h) - y2, 2, graphics);
        }
    }

    private static boolean hasTriggeredEvent() {
        boolean found = false;
        if (bestTimes != null) {
            for (int i = 0; i < bestTimes.length; i++) {
                // The third short from the end indexes triggers. A definition fires when all its
                // masks[5] bits are set in targetIndex, so a zero mask always fires.
                int last = bestTimes[i].length - 3;
                Actor def = triggers[(int) bestTimes[i][last]];
                if ((targetIndex & def.props[5]) == def.props[5])
                    found = true;
            }
        }
        return found;
    }

	private static void runScope(int phase) {
		if (phase == 2) {
			// Phase 0 sets this to -1, so the player's screen position is captured once, on the
			// first active tick.
			if (scopeScreenX == -1) {
				scopeScreenX = toScreenX(cursorX[cursorTop] >> 8);
				scopeScreenY = toScreenY(cursorY[cursorTop] >> 8);
			}

			scopeElapsed = frameDelta;
			// Key 9 (command 108) leaves the scope; the session below runs on from the next frame.
			if (removeKey(9)) {
				popState();
				return;
			}

			// shotCooldown is a countdown between actions. It is clamped at 0 so the test below can
			// compare for equality.
			if (shotCooldown > 0 && (shotCooldown -= scopeElapsed) < 0) {
				shotCooldown = 0;
			}

			if (swayPause > 0) {
				swayPause -= scopeElapsed;
			} else if ((swayTime += scopeElapsed) >= swayStepTime) {
				int steps = swayTime / swayStepTime;
				swayTime -= steps * swayStepTime;
				// Past the end, the index wraps by the overshoot, so 17 becomes 1. While
				// swayStopRequested is 1 it instead stops at 0 and starts a 2000-unit cooldown.
				if ((swayStep += steps) >= swaySteps) {
					int overflow = swayStep - swaySteps;
					swayStep = 0;
					if (swayStopRequested == 1) {
						swayStopRequested = 0;
						swayPause = 2000;
					} else {
						swayStep += overflow;
					}
				}

				// Index 8 is the table's other zero point, so a pending stop can also happen
				// halfway through the cycle, again resetting to index 0.
				if (swayStep == swaySteps / 2 && swayStopRequested == 1) {
					swayStopRequested = 0;
					swayStep = 0;
					swayPause = 2000;
				}
			}

			moveTopCursor();
			updateView();
			updateEntries();
			runScripts(frameDelta);
			handleFireInput();
			int playerX = cursorX[cursorTop] >> 8;
			int playerY = (cursorY[cursorTop] >> 8) + viewY;
			int screenX = toScreenX(playerX);
			int screenY = toScreenY(playerY);
			// Sway is added only outside the cooldown, so the aim holds still for 2000 units after
			// each stop.
			if (swayPause <= 0) {
				playerX += swayOffsets[swayStep][0];
				playerY += swayOffsets[swayStep][1];
			}

			// The world/screen difference of the player carries the screen point captured on the
			// first tick into world space, sway included.
			int probeX = playerX - screenX + scopeScreenX;
			int probeY = playerY - screenY + scopeScreenY + 87;
			if (isKeyPressed(1)) {
				swayStopRequested = 1;
			}

			if (isKeyPressed(262176) && shotCooldown == 0 && !hasActiveEntry()) {
				shotCooldown = shotCooldownTime;
				scopeTarget = -1;
				for (int idx = 0; idx < allies.length; ++idx) {
					Actor ent = allies[idx];
					short typeValue = (short) ent.attrs[6];
					// Only entities with props[4] equal to 4194304 and both bits of 6 set in
					// attrs[6] are hit-tested. The box includes its edges, and the last matching
					// entity wins.
					if (ent.props[4] == 4194304 && (typeValue & 6) == 6) {
						int boxX = ent.getX();
						int boxY = ent.getY();
						if (probeX >= boxX && probeY >= boxY && probeX <= boxX + ent.props[2] && probeY <= boxY + ent.props[3]) {
							scopeTarget = idx;
						}
					}
				}

				// scopeRound picks the item for a miss (2, 11, 17) or a hit (10, 20, then 15 or
				// 40). A miss leaves scopeRound unchanged.
				if (scopeTarget <= -1) {
					switch (scopeRound) {
						case 0:
							startScript(2);
							return;
						case 1:
							startScript(11);
							return;
						case 2:
							startScript(17);
					}

					return;
				}

				switch (scopeRound) {
					case 0:
						startScript(10);
						break;
					case 1:
						startScript(20);
						break;
					case 2:
						// A hit 24 or more units right of the entity's x selects 40 and cancels
						// the increment below, so state 2 repeats.
						if (probeX >= allies[scopeTarget].getX() + 24) {
							startScript(40);
							--scopeRound;
						} else {
							startScript(15);
						}
				}

				if (++scopeRound == 3) {
					scopeRound = 0;
					return;
				}
			}
		} else {
			if (phase == 3) {
				paintScene(backBuffer);
				// 88 and 104 are the centre of the 176 by 208 screen; the crosshair follows the
				// current sway offset.
				int centerX = 88 + swayOffsets[swayStep][0];
				int centerY = 104 + swayOffsets[swayStep][1];
				backBuffer.setClip(0, 0, 176, 208);
				backBuffer.setColor(0xFF00);
				backBuffer.drawLine(centerX - 5, centerY, centerX + 5, centerY);
				backBuffer.drawLine(centerX, centerY - 5, centerX, centerY + 5);
				// The sheet is loaded on the first paint and drawn only if loading returned one.
				if (scopeSprite == null) {
					scopeSprite = loadSprite(164, 0, true, 0);
				}

				// offX and offY are the negated sway, so the black bands move the opening with the
				// crosshair: x from 24 - offX to 154 - offX, y from 46 - offY to 163 - offY.
				int offX = 88 - centerX;
				int offY = 104 - centerY;
				backBuffer.setColor(0);
				backBuffer.fillRect(0, 16, 176, 104 - offY - 58 - 16);
				backBuffer.fillRect(0, 104 - offY - 58 + 117, 176, 104);
				backBuffer.fillRect(0, 46 - offY, 22 - offX + 2, 117);
				backBuffer.fillRect(22 - offX + 132, 46 - offY, offX + 22, 117);
				if (scopeSprite != null) {
					scopeSprite.drawFrame(0, centerX, centerY, 0);
				}

				drawIconBar();
			} else if (phase == 0) {
				writePos = frameAddresses[stackTop];
				// The state's script record starts at frameAddresses[stackTop] with a big-endian
				// 32-bit value, and writePos is left just past it.
				targetIndex = readInt32BE(scriptBytes, writePos);
				writePos += 4;
				scopeTarget = -1;
				scopeRound = 0;
				scopeMinX = 44;
				scopeMaxX = player.props[13] - 44;
				scopeMinY = 52;
				scopeMaxY = player.props[14] - 52;
				scopeScreenX = -1;
				scopeScreenY = -1;
				swayPause = 0;
				scopeElapsed = 0;
				swayStep = 0;
				swaySteps = 16;
				swayOffsets = new int[16][2];
				swayCycleTime = 1600;
				swayTime = 0;
				// 1600 / 16 gives 100 units per sway step, so a full cycle takes 1600 units of
				// frameDelta.
				swayStepTime = swayCycleTime / swaySteps;
				swayStopRequested = 0;
				scopeRound = 0;
				setCursorPosition(slotTimers[0], slotStates[0]);
				int stepX = 0;
				int stepY = 0;

				// Build the 16-step sway offset table
				for (int i = 0; i < 16; ++i) {
					// The steps trace a figure eight. x runs 0, 3, 6, 9, 12 and back to 0 at index
					// 8, then out to -12 at index 12 and back, while y stays within -4 to 4.
					// Indexes 0 and 8 are the (0, 0) points.
					switch (i) {
						case 0:
						case 8:
							stepX = 0;
							stepY = 0;
							break;
						case 1:
						case 2:
						case 15:
							stepX += 3;
							stepY += 2;
							break;
						case 3:
						case 4:
							stepX += 3;
							stepY -= 2;
							break;
						case 5:
						case 6:
							stepX -= 3;
							stepY -= 2;
							break;
						case 7:
						case 9:
						case 10:
							stepX -= 3;
							stepY += 2;
							break;
						case 11:
						case 12:
							stepX -= 3;
							stepY -= 2;
							break;
						case 13:
						case 14:
							stepX += 3;
							stepY -= 2;
					}

					swayOffsets[i][0] = stepX;
					swayOffsets[i][1] = stepY;
				}
			} else if (phase == 1) {
				scopeTarget = -1;
				scopeRound = 0;
				pushKey(266);
			} else if (phase == 5) {
				hideLeftPanel();
				hideRightPanel();
			} else if (phase == 4) {
				showLeftPanel();
				showRightPanel();
			}
		}

	}

	private static void runBrush(int arg, int phase) {
		if (phase == 2) {
			if ((getCursorType() & 1) == 1) {
				setCursorActive(false);
				updateSpriteVisibility();
			}

			moveTopCursor();
			updateEntries();
			runScripts(frameDelta);
			handleFireInput();
			if (isKeyPressed(65536)) {
				popState();
			}

			int cellXValue = cursorX[cursorTop] >> 8;
			int cellYValue = cursorY[cursorTop] >> 8;
			screenCenterX = toScreenX(cellXValue);
			screenCenterY = toScreenY(cellYValue);
			if (brushActor != null) {
				int rx = cellXValue - brushRadius;
				int ry = cellYValue - brushRadius;
				int rw = brushRadius << 1;
				int rh = brushRadius << 1;
				// The brush is a square of side 2 * brushRadius centred on the player. Overlapping
				// the target's box records the target's attrs[1] in brushEnteredId on entry.
				if (rectsIntersect(rx, ry, rw, rh, brushActor.getX(), brushActor.getY(), brushActor.props[2], brushActor.props[3])) {
					if (brushEnteredId < 0) {
						brushEnteredId = (short) brushActor.attrs[1];
						// The slot 31 sprite is released and recreated with a different fifth
						// argument on each entry and exit, unless the camera is locked.
						if (actionCodes[31] > -1 && !gridDirty) {
							actionCodes[31] = releaseSprite(actionCodes[31]);
							actionCodes[31] = createSpriteInternal(null, 0, screenCenterX, screenCenterY, 2, 5, 2, false, false, -1, -1, 0, 0, 2);
						}
					}
				} else if (brushEnteredId != -1) {
					if (actionCodes[31] > -1 && !gridDirty) {
						actionCodes[31] = releaseSprite(actionCodes[31]);
						actionCodes[31] = createSpriteInternal(null, 0, screenCenterX, screenCenterY, 0, 5, 2, false, false, -1, -1, 0, 0, 2);
					}

					brushLastTarget = brushEnteredId;
					brushEnteredId = -1;
				}
			} else {
				brushEnteredId = -1;
			}

			if (brushEnteredId > -1) {
				maskX = brushActor.getX();
				maskY = brushActor.getY();
				maskWidth = brushActor.props[2];
				maskHeight = brushActor.props[3];
				// The mask holds one flag per unit of the target's box. It is rebuilt when missing
				// or when a different target was entered, which also resets brushedCount.
				if (brushMask == null || brushLastTarget != -1 && brushEnteredId != brushLastTarget) {
					brushedCount = 0;
					brushMask = new boolean[maskWidth * maskHeight];
					int targetBase = brushRecord;
					int scan = 0;

					int found;
					while (true) {
						// The sheet index is the position in printActors whose attrs[1] equals
						// brushRecord; sheets is indexed alongside printActors.
						if (scan >= printActors.length) {
							found = -1;
							break;
						}

						if ((short) printActors[scan].attrs[1] == targetBase) {
							found = scan;
							break;
						}

						++scan;
					}

					printFont = printSprites[found];
					printAnimation = (short) printActors[found].attrs[5];
					printPart = printFont.getPartIndex(printAnimation, 0);
					printFrames = new int[printFont.getFrameCount(printAnimation)];
					printRects = new int[printFrames.length][];

					for (int k = 0; k < printFrames.length; ++k) {
						printFrames[k] = printFont.getFrameElement(printPart, k);
					}
				}

				if (brushMask == null) {
					System.out.println("ARRAY IS NULL!!!");
					return;
				}

				// Mark every mask cell covered by the brush square around the player
				int areaW = brushRadius << 1;
				int areaH = brushRadius << 1;
				boolean[] cells = brushMask;
				int stride = maskWidth;
				int centerY = cellYValue;
				int centerX = cellXValue;
				int rectH = maskHeight;
				int rectW = maskWidth;
				int rectY = maskY;
				int rectX = maskX;
				if (cells != null) {
					// Ranges are half-open, so brushRadius 8 gives offsets -8 to 7, up to 256 cells
					// per tick. Cells outside the mask are skipped, and set cells are not counted
					// twice.
					for (int dx = -(areaW / 2); dx < areaW / 2; ++dx) {
						if (centerX + dx >= rectX && centerX + dx < rectX + rectW) {
							for (int dy = -(areaH / 2); dy < areaH / 2; ++dy) {
								// The mask is row-major with stride maskWidth: cell (x, y) is (x
								// - maskX) + (y - maskY) * maskWidth.
								if (centerY + dy >= rectY && centerY + dy < rectY + rectH && !cells[centerX + dx - rectX + (centerY + dy - rectY) * stride]) {
									++brushedCount;
									cells[centerX + dx - rectX + (centerY + dy - rectY) * stride] = true;
								}
							}
						}
					}
				}

				int visitedTotal;
				if (brushMask == null) {
					visitedTotal = -1;
				} else {
					visitedTotal = 0;

					// The percentage comes from a full recount of the mask, not from brushedCount.
					for (int j = 0; j < brushMask.length; ++j) {
						if (brushMask[j]) {
							++visitedTotal;
						}
					}
				}

				// Integer division rounds down. In a 200-cell mask, 139 marked gives 69 and misses
				// a threshold of 70, while 140 reaches it. The target's props[9] event then fires
				// if not negative, and the state ends.
				if (visitedTotal * 100 / (maskWidth * maskHeight) >= brushThreshold) {
					if (brushActor.props[9] >= 0) {
						startScript(brushActor.props[9]);
					}

					popState();
					return;
				}
			}
		} else if (phase == 3) {
			paintStateBelow(arg, 3);
			if (itemFlags[26] != 2 && (actionCount & 8) == 8) {
				updateEntityTargets();
			}

			pushKey(20);
			backBuffer.setClip(0, 0, 176, 208);
			// The top bit of the slot flags is masked off before comparing with 27.
			if ((slotFlags[stackTop] & 0x7FFFFFFF) == 27) {
				if (brushKind == 11) {
					backBuffer.setColor(2013265817);
				} else if (brushKind == 12) {
					backBuffer.setColor(2013200384);
				} else if (brushKind == 8) {
					backBuffer.setColor(2009871359);
				} else if (brushKind == 13) {
					backBuffer.setColor(12591221);
				}

				// With arcs equal to the size, this fills a circle of diameter 2 * brushRadius
				// around the player's screen position.
				backBuffer.fillRoundRect(screenCenterX - brushRadius, screenCenterY - brushRadius, brushRadius << 1, brushRadius << 1, brushRadius << 1, brushRadius << 1);
			}

			setFlag(10, 1);
		} else if (phase == 0) {
			writePos = frameAddresses[stackTop];
			targetIndex = readInt32BE(scriptBytes, writePos);
			writePos += 4;
			brushKind = readInt32BE(scriptBytes, writePos);
			writePos += 4;
			brushRecord = readInt32BE(scriptBytes, writePos);
			writePos += 4;
			// The target is reached through two moduleTable lookups: column 3 of brushRecord's row,
			// then column 0 of that row.
			short stateRef = moduleTable[brushRecord][3];
			brushActor = findSpriteById(moduleTable[stateRef][0]);
			releaseSprite(actionCodes[31]);
			swaySteps = 16;
			// Only brushKind 11 is configured, with radius 8 and 70 percent. Any other kind pops
			// the state, but the rest of this setup still runs.
			if (brushKind == 11) {
				brushRadius = 8;
				brushThreshold = 70;
			} else {
				popState();
			}

			if (prevStateId(arg) == 2) {
				gridLocked = true;
			}

			brushEnteredId = -1;
			brushLastTarget = -1;
			printAnimation = -1;
			setCursorActive(false);
			updateSpriteVisibility();
		} else if (phase == 1) {
			setCursorActive(true);
			updateSpriteVisibility();

			// Only the first entity sharing the target's attrs[1] is restored: sprite attrs[5] - 1
			// is made visible and attrs[5] is set to -1.
			for (int idx = 0; idx < allies.length; ++idx) {
				if ((short) allies[idx].attrs[1] != (short) brushActor.attrs[1]) {
					continue;
				}

				setSpriteVisible((short)((short) allies[idx].attrs[5] - 1));
				allies[idx].setAttr(5, -1);
				targetX = 0;
				actionPending = false;
				break;
			}

			brushEnteredId = -1;
			brushLastTarget = -1;
			brushMask = null;
			printFrames = null;
			printRects = null;
			pointerHistory = null;
			gridCells = null;
			brushActor = null;
			gridVisible = false;
			if (actionCodes[31] > -1) {
				actionCodes[31] = releaseSprite(actionCodes[31]);
			}

			gridLocked = false;
			gridDirty = false;
			pointerX = -1;
			pointerY = -1;
		} else if (phase == 5) {
			autoScroll = true;
			showLeftPanel();
			showRightPanel();
			if (actionCodes[31] > -1) {
				setSpriteFlag(actionCodes[31], true);
			}

			// With no saved camera target, the position is slotX[0] minus half of slotWidth[0] plus
			// half the view width. viewHeight - (viewHeight >> 1) rounds up, so 207 gives 104.
			// Both are shifted left 8 into the fixed-point form that cursorX and cursorY use.
			int startX = slotX[0] - (slotWidth[0] >> 1) + (viewWidth >> 1);
			if (pointerX >= 0) {
				startX = pointerX;
			}

			int startY = slotY[0] - (slotHeight[0] >> 1) + (viewHeight - (viewHeight >> 1));
			if (pointerY >= 0) {
				startY = pointerY;
			}

			if (prevStateId(arg) == 2) {
				pointerHistory = computeBounds(trackTimer);
				int probe = toScreenY(tileIds[1]) - toWorldY(tileIds[1]);
				pushCursor(startX << 8, startY << 8, cursorFlags[cursorTop], toWorldX(tileIds[0]), toWorldX(tileIds[0] + tileIds[2]), toWorldY(tileIds[1]) - probe, toWorldY(tileIds[1] + tileIds[3]) - probe, 0);
				clearCursorFlags(251658240);
				addCursorFlags(33554432);
			} else {
				pushCursor(startX << 8, startY << 8, cursorFlags[cursorTop], 0, 0, 0, 0, 0);
			}

			gridDirty = false;
			setCursorActive(true);
			updateSpriteVisibility();
		} else if (phase == 4) {
			gridDirty = true;
			if (actionCodes[31] > -1) {
				setSpriteFlag(actionCodes[31], false);
			}

			// The player position in whole units is saved so phase 5 can restore the camera to it.
			pointerX = cursorX[cursorTop] >> 8;
			pointerY = cursorY[cursorTop] >> 8;
			popCursor(true, false);
			setCursorActive(false);
			updateSpriteVisibility();
		}

	}

	private static void triggerObjectEvent(int event) {
		if (platforms == null) {
			return;
		}
		// Only the first crate whose attrs[7] matches fires, through the moduleTable chain from
		// its attrs[1]. A null crates array does nothing.
		for (int idx = 0; idx < platforms.length; idx++) {
			if ((short) platforms[idx].attrs[7] == event) {
				int recordIndex = findRecord(moduleTable,
						(short) platforms[idx].attrs[1]);
				int keyRef = moduleTable[moduleTable[recordIndex][3]][0];
				startScript(keyRef);
				return;
			}
		}
	}

	private static void showHint(boolean pushEvent, int value) {
		// -1 in value or loadStep means no field is written; the key is pushed either way.
		if (loadStep > -1 && value != -1) {
			setCommandParam(loadStep + 4, value);
		}

		if (pushEvent) {
			pushKey(272);
		}
	}

	private static boolean matchesTileRule(int rule, int value, int index) {
		if (rule == 1) {
			// healthTable is read as three-short records: flags at index, an levelTable row in the
			// high byte of index + 1. Rule 1 needs flag 0x400 set, bits 0x1 and 0x2 clear, and
			// column 13 of that row equal to value.
			if (levelTable[healthTable[index + 1] >> 8][13] == value
					&& (0xFF & healthTable[index] & 0x2) != 2
					&& (0xFF & healthTable[index] & 0x1) != 1
					&& (0xF00 & healthTable[index] & 0x400) == 0x400) {
				return true;
			} else {
				return false;
			}
		} else if (rule == 2) {
			// Rule 2 accepts flags with 0x402 fully set, or the rule 1 pattern only when value is
			// 2. Other rule numbers never match.
			if (levelTable[healthTable[index + 1] >> 8][13] == value
					&& (healthTable[index] & 0x402) == 0x402
					|| (levelTable[healthTable[index + 1] >> 8][13] == value
							&& (0xFF & healthTable[index] & 0x2) != 2
							&& (0xFF & healthTable[index] & 0x1) != 1
							&& (0xF00 & healthTable[index] & 0x400) == 0x400 && levelTable[healthTable[index + 1] >> 8][13] == 2)) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	private static int countMatchingTiles(int rule, int value) {
		int count = 0;
		// Records 4 through 98 are checked, meaning indices 12 to 294 in steps of 3.
		for (int i = 0; i < 72 + 23; i++) {
			if (matchesTileRule(rule, value, (i + 3 + 1) * 3)) {
				count++;
			}
		}
		return count;
	}

	private static boolean isTileSolid(int row, int col, int unused) {
		// Each column takes two entries, so column 3 reads entry 6; it is solid when the low byte
		// is 1. The third argument is ignored.
		if ((levelTable[row][col << 1] & 0xFF) == 1) {
			return true;
		}
		return false;
	}

    // Opens the menu that chooses a command.
    private static void drawSelection(int cursor, int row) {
        actionSprite = null;
        actionFrame = 0;
        confirmIndex = -1;
        resetPanel(4);
        resetListState(4);
        activeSlot = 4;
        setCellFlags(actionIndex[row], getRowHeight(actionType), 2, 65535);

        if (confirmTimer > 0) {
            // wrapIndex keeps the cursor inside 0..confirmTimer-1. With no matches, only the reset
            // above runs and confirmIndex stays -1.
            confirmIndex = wrapIndex(cursor, 0, confirmTimer - 1);
            loadCellRect(actionIndex[row], 3);

            if (confirmTimer > 1) {
                // `measuredBounds[3] - 11 >> 1` is (height - 11) / 2, which vertically centres an
                // 11-pixel item. A height of 31 gives an offset of 10. The pair is drawn only when
                // there is more than one unit to cycle through.
                showMarkers(measuredBounds[0] + 3, measuredBounds[1] + (measuredBounds[3] - 11 >> 1), measuredBounds[0] + measuredBounds[2] - 3, measuredBounds[1] + (measuredBounds[3] - 11 >> 1), 4);
            }

            int unit;
            // Each unit has three shorts, and the high byte of the second one is its levelTable
            // row.
            int itemRow = (unit = confirmOptions[confirmIndex]) * 3 + 1;
            itemRow = healthTable[itemRow] >> 8;
            int cell = actionIndex[row];
            short value;
            int slot;
            int last;

            if (actionType == 0) {
                setCellValue(1, cell, 4, levelTable[itemRow][1]);
            } else if (actionType == 1) {
                value = levelTable[itemRow][3];
                addItem(value, 72, 4, 4);
                value = levelTable[itemRow][5];
                addItem(value, 72, 4, 4);
                value = levelTable[itemRow][7];
                addItem(value, 72, 4, 4);
                // Unit 103 uses the same font resource as 102. The font id equals the unit number.
                if (unit == 103) {
                    unit = 102;
                }
                actionSprite = loadSprite(100 + (unit - 100), 0, false, 0);
                actionFrame = 6;
                setCellValue(1, cell, 4, levelTable[itemRow][1]);
            } else if (actionType >= 2) {
                animFrame = confirmOptions[confirmIndex];
                // -1 in column 11 means no popup for this unit, so actionSprite stays null.
                if ((value = levelTable[itemRow][11]) != -1) {
                    actionSprite = loadSprite(108, 0, false, 0);
                    actionFrame = value;
                }

                setCellValue(1, cell, 4, levelTable[itemRow][1]);
                setCellValue(1, cell, 5, confirmIndex + 1);
                setCellValue(1, cell, 7, confirmTimer);
            }

            // Flags are applied again after the values above have been written into the cell.
            setCellFlags(actionIndex[row], getRowHeight(actionType), 2, 65535);

            // Slots 10 and up are stored as pairs. The value shown for slot n is at column 2n + 1.
            for (slot = 10; slot <= (last = levelTable[itemRow].length / 2 - 1); ++slot) {
                if (isTileSolid(itemRow, slot, 1)) {
                    value = levelTable[itemRow][(slot << 1) + 1];
                    addItem(value, 72, 4, 4);
                }
            }

            moveCursor(frameCursors[activeSlot] >= 0 ? frameCursors[activeSlot] : 0, false);
            if (actionX == 0) {
                setPanelMode(6);
                setCellValue(1, 8, 7, 5907);
            } else if (actionX == 2) {
                setPanelMode(6);
                setCellValue(1, 8, 7, 5909);
            } else if (actionX == 1) {
                // Recomputes the selected unit's levelTable row, then uses column 13 to choose
                // between panel mode 6 and 5.
                if (countMatchingTiles(actionX, levelTable[healthTable[confirmOptions[confirmIndex] * 3 + 1] >> 8][13]) > 0) {
                    setPanelMode(6);
                } else {
                    setPanelMode(5);
                }

                setCellValue(1, 8, 7, 5906);
            } else if (actionX == 3) {
                setPanelMode(6);
                setCellValue(1, 8, 7, 5908);
            }

            setFlag(actionIndex[row], 1);
            redrawFlags |= 3;
        }

    }

    private static int getRowHeight(int mode) {
        // List mode 0 uses 7 rows, every other mode uses 10.
        return mode == 0 ? 7 : 10;
    }

    // Collects the units that pass the filter.
    private static int[] collectMatches(int flags, int group, int from, int to, boolean storeCount) {
        int bits;
        int base;
        int index;
        int entry;
        int found;
        found = 0;
        // One slot per three-short record. Slots after the first found entries stay 0, so callers
        // must read confirmTimer (set only when storeCount is true) rather than the array length.
        int[] result = new int[healthTable.length / 3];
        // If either bound is past the record count, nothing is scanned, the result is all zeros
        // and found is 0.
        if (result.length >= to && result.length >= from) {
            for (index = from; index < to; ++index) {
                base = index * 3;
                if (flags == 0) {
                    if (confirmPending) {
                        // Low byte of the first short holds the flags. With flags == 0, a unit
                        // qualifies if bit 4 or bit 8 is set.
                        if (((bits = 255 & healthTable[base]) & 4) == 4 || (bits & 8) == 8) {
                            // Under confirmPending the third short must equal 1. Ranges ending
                            // at 3 or 104 (categories 0 and 1 in countMatchesFor) are exempt, so
                            // only category 2 applies this check.
                            if (healthTable[base + 2] == 1 || to == 3 || to == 104) {
                                result[found++] = (byte) index;
                            }
                        }
                    } else if (((bits = 255 & healthTable[base]) & 4) == 4 || (bits & 8) == 8) {
                        result[found++] = (byte) index;
                    }
                } else if (((entry = healthTable[base]) & flags) == flags) {
                    if (group == -1) {
                        result[found++] = (byte) index;
                    } else {
                        // High byte of the second short is the row into levelTable. Column 9 of
                        // that row holds the group compared against.
                        bits = healthTable[base + 1] >> 8;
                        if (group == levelTable[bits][9]) {
                            result[found++] = (byte) index;
                        }
                    }
                }
            }
        }

        if (storeCount) {
            confirmTimer = found;
        }

        return result;
    }

    /**
     * Counting twin of collectMatches with the same range check and filters, apart from the group
     * 0 rule. It leaves confirmTimer untouched.
     */
    private static int countMatches(int flags, int group, int from, int to) {
        int entry;
        int bits;
        int found;
        int index;
        int base;
        found = 0;
        if (healthTable.length / 3 >= to && healthTable.length / 3 >= from) {
            for (index = from; index < to; ++index) {
                base = index * 3;
                if (flags == 0) {
                    if (confirmPending) {
                        if (((bits = 255 & healthTable[base]) & 4) == 4 || (bits & 8) == 8) {
                            if (healthTable[base + 2] == 1 || to == 3 || to == 104) {
                                ++found;
                            }
                        }
                    } else if (((bits = 255 & healthTable[base]) & 4) == 4 || (bits & 8) == 8) {
                        ++found;
                    }
                } else if (((entry = healthTable[base]) & flags) == flags) {
                    int kind;
                    // group 0 counts a unit when column 17 is not -1 and column 16 is 1. Otherwise
                    // it falls back to matching column 9 against 0. This branch exists only here
                    // and not in collectMatches, so the two can disagree for group 0.
                    if (group == 0) {
                        bits = healthTable[base + 1] >> 8;
                        short linked = levelTable[bits][17];
                        kind = levelTable[bits][16];
                        if (linked != -1 && kind == 1) {
                            ++found;
                        } else {
                            bits = healthTable[base + 1] >> 8;
                            if (group == levelTable[bits][9]) {
                                ++found;
                            }
                        }
                    } else if (group == -1) {
                        ++found;
                    } else {
                        kind = healthTable[base + 1] >> 8;
                        if (group == levelTable[kind][9]) {
                            ++found;
                        }
                    }
                }
            }
        }

        return found;
    }

    private static int countMatchesFor(int category, int flags, int group) {
        // Category 0 scans only record 2, category 1 records 100 to 103, category 2 records 4 to
        // 98. Any other category counts 0.
        return category == 0 ? countMatches(flags, group, 2, 3) : (category == 1 ? countMatches(flags, group, 100, 104) : (category == 2 ? countMatches(flags, group, 4, 99) : 0));
    }

    private static void runCategoryMenu(final int row, final int phase) {
        if (phase == 2) {
            if (hitType == 0) {
                setCellOffset(actionIndex[row], 0, getCellSpan(actionIndex[row]));
                hitType = 1;
                hitTimer = 0;
                redrawFlags |= 3;
            } else if (hitType == 1) {
                hitTimer += frameDelta;
                final int cellSpan = getCellSpan(actionIndex[row]);
                if (hitTimer > 1) {
                    hitTimer = 1;
                    hitType = 2;
                }
                // hitTimer is clamped to 0 or 1, so the offset is either the full span or 0.
                // With a span of 40, progress 0 gives 40 (hidden) and progress 1 gives 0 (in
                // place).
                final int offset = cellSpan - cellSpan * hitTimer;
                setCellOffset(actionIndex[row], cellOffsets[actionIndex[row]][0], offset);
                redrawFlags |= 3;
            }
            if (hitType == 2) {
                if (isKeyPressed(8256) && !actionHit) {
                    final int start = frameCursors[activeSlot];
                    int j = 0;
                    int previous;
                    // Skips the entries whose state is 16.
                    do {
                        previous = frameCursors[activeSlot];
                        canMoveNext(1);
                        if (frameCursors[activeSlot] >= frameCounts[activeSlot]) {
                            break;
                        }
                        if (previous == frameCursors[activeSlot]) {
                            break;
                        }
                    } while (frameTable[activeSlot][frameCursors[activeSlot]] == 16);
                    if (frameCursors[activeSlot] >= frameCounts[activeSlot] || previous == frameCursors[activeSlot]) {
                        frameCursors[activeSlot] = start;
                    }
                    else {
                        redrawFlags |= 0x3;
                    }
                }
                else if (isKeyPressed(2064) && !actionHit) {
                    final int start = frameCursors[activeSlot];
                    int previous;
                    // Skips the entries whose state is 16.
                    while (true) {
                        previous = frameCursors[activeSlot];
                        canMovePrevious(1);
                        if (frameCursors[activeSlot] < 0) {
                            break;
                        }
                        if (previous == frameCursors[activeSlot]) {
                            break;
                        }
                        if (frameTable[activeSlot][frameCursors[activeSlot]] != 16) {
                            break;
                        }
                    }
                    if (frameCursors[activeSlot] < 0 || previous == frameCursors[activeSlot]) {
                        frameCursors[activeSlot] = start;
                    }
                    else {
                        redrawFlags |= 0x3;
                    }
                }
                else if (isKeyPressed(393248) && !actionHit) {
                    final int entry = findCommandIndex(13);
                    if (entry != -1) {
                        // Shifts bind before the masks, so this is 0xD0000 | ((entry << 2) &
                        // 0xFFFF): table row 13 in the high half, entry * 4 in the low half.
                        // For example, entry = 3 gives 0xD000C, and the opcode and argument
                        // come from columns 14 and 15 of row 13.
                        final int commandRef = 0xD0000 | entry << 2 & 0xFFFF;
                        executeOpcode(menuRows[commandRef >> 16][(commandRef & 0xFFFF) + 2], menuRows[commandRef >> 16][(commandRef & 0xFFFF) + 3]);
                    }
                }
                else if (isKeyPressed(81920)) {
                    hitType = 3;
                }
            }
            else if (hitType == 3) {
                hitTimer -= frameDelta;
                final int cellSpan = getCellSpan(actionIndex[row]);
                if (hitTimer < 0) {
                    hitTimer = 0;
                    hitType = 4;
                }
                // Same formula as the slide-in, run in reverse. Once progress reaches 0 the cell
                // is back at the full span, and state 4 pops the frame on the next call.
                final int offset = cellSpan - cellSpan * hitTimer;
                setCellOffset(actionIndex[row], cellOffsets[actionIndex[row]][0], offset);
                redrawFlags |= 3;
            }
            else if (hitType == 4) {
                popState();
            }
            handleFireInput();
            if ((cursorFlags[cursorTop] & 0x200) != 0x200 && (cursorFlags[cursorTop] & 0x400) != 0x400 && (cursorFlags[cursorTop] & 0x800) != 0x800) {
                return;
            }
        }
        else {
            if (phase == 3) {
                if ((redrawFlags & 0x3) == 0x3) {
                    updateHighlight(row);
                    paintStateBelow(row, 3);
                    activeSlot = 2;
                    pushKey(20);
                    // the scene was just painted over the panel, so all of it is drawn again
                    setFlag(actionIndex[row], 1);
                    paintPanel(actionIndex[row], 0, 0);
                    return;
                }
            }
            else if (phase == 0) {
                resetRightButton();
                // Skips three 4-byte fields at the start of this frame's script data, then reads
                // the item count from the following byte.
                writePos = frameAddresses[stackTop];
                writePos += 4;
                writePos += 4;
                writePos += 4;
                actionPhase = scriptBytes[writePos++];
                actionHit = false;
                if (shouldWait()) {
                    setPending(5, 0);
                }
                queueItem(2);
                hitType = 0;
                if (levelFailed) {
                    endingDone = false;
                    return;
                }
            }
            else if (phase == 1) {
                if (isLocked()) {
                    pushKey(13);
                }
                resetPanel(2);
                resetListState(2);
                hitTarget = -1;
                actionParams = null;
                autoScroll = true;
                if (levelFailed) {
                    endingDone = true;
                }
                if (menuActive) {
                    menuActive = false;
                    return;
                }
            }
            else {
                if (phase != 5) {
                    if (phase == 4) {
                        popCursor(false, true);
                    }
                    return;
                }
                // Each category entry is set to state 4 (selectable) or 16 (skipped by
                // navigation). Category 0 is selectable only if its unit also has at least one
                // solid slot from 10 upward.
                if (countMatchesFor(0, 0, -1) > 0) {
                    actionParams = collectMatches(0, -1, 2, 3, false);
                    int itemRow = healthTable[actionParams[0] * 3 + 1] >> 8;
                    int solidCount = 0;
                    for (int slot = levelTable[itemRow].length / 2 - 1; slot >= 10; --slot) {
                        if (isTileSolid(itemRow, slot, 1)) {
                            ++solidCount;
                        }
                    }
                    if (solidCount > 0) {
                        setState(13, 0, 4);
                    }
                    else {
                        setState(13, 0, 16);
                    }
                }
                else {
                    setState(13, 0, 16);
                }
                if (countMatchesFor(1, 0, -1) > 0) {
                    setState(13, 1, 4);
                }
                else {
                    setState(13, 1, 16);
                }
                if (countMatchesFor(2, 0, -1) > 0) {
                    setState(13, 2, 4);
                }
                else {
                    setState(13, 2, 16);
                }
                // With all three entries disabled, actionHit blocks up, down and confirm input
                // in phase 2.
                actionHit = (getState(13, 0) == 16 && getState(13, 1) == 16 && getState(13, 2) == 16);
                activeSlot = 2;
                buildPanel(13, 2560, 2);
                if (!actionHit) {
                    if (getState(13, 0) == 4) {
                        frameCursors[activeSlot] = 0;
                    }
                    else if (getState(13, 1) == 4) {
                        frameCursors[activeSlot] = 1;
                    }
                    else if (getState(13, 2) == 4) {
                        frameCursors[activeSlot] = 2;
                    }
                }
                // A cursor remembered from an earlier visit overrides the first-enabled default.
                // Phase 1 resets it to -1.
                if (hitTarget > -1) {
                    frameCursors[activeSlot] = hitTarget;
                }
                autoScroll = true;
                hideLeftPanel();
                hideRightPanel();
                setCellValue(1, 8, 7, 6412);
                if (popupVisible) {
                    autoScroll = true;
                    if (!menuActive) {
                        setCellValue(1, 8, 7, 6408);
                    }
                }
                if (currentLevel == 1 || currentLevel == 12 || currentLevel == 14) {
                    setCurrentSlot(-1, 0);
                }
                // Coordinates are passed shifted left by 8. viewHeight - (viewHeight >> 1) rounds
                // the half up for odd heights, e.g. 177 gives 89.
                pushCursor(slotX[0] - (slotWidth[0] >> 1) + (viewWidth >> 1) << 8, slotY[0] - (slotHeight[0] >> 1) + (viewHeight - (viewHeight >> 1)) << 8, cursorFlags[cursorTop], 0, scrollSpeedX, 16, 208, 0);
                setCursorActive(false);
                return;
            }
        }
    }

    private static void startScene(int sceneId, int bg, int scrollSpeed) {
        measureBounds(pauseFont = loadSprite(sceneId, 0, false, 0), 0, 0);
        // Centres the scene sprite on the point (88, 104) using its width and height from
        // measuredBounds.
        createSpriteInternal(pauseFont, 0, 88 - (measuredBounds[2] >> 1), 104 - (measuredBounds[3] >> 1), 0, 5, 3, false, false, -1, -1, 258, 0, 2);
        startTime = 0L;
        loadPosition = 0;
        pauseState = (byte) scrollSpeed;
    }

    private static void applySelection() {
        if (talkMode == 2) {
            // Only talkMode 2 passes column 0. Every other mode passes 0 in its place.
            setSoftKeys(panelSoftKeys[actionIndex[stackTop]][0], panelSoftKeys[actionIndex[stackTop]][1]);
        } else {
            setSoftKeys(0, panelSoftKeys[actionIndex[stackTop]][1]);
        }
    }

    private static void buildQueue() {
        resetPanel(3);
        resetListState(3);
        pendingScript = -1;
        int idx = 0;

        if (talkMode == 2) {
            int unitId = topicActors[currentTopic];
            int posIndex = -1;

            short key = (short) pickups[unitId].attrs[1];

            // Columns from 3 to the end of the binding record are row indices. Column 0 of each
            // referenced row is the key that is looked up.
            int r = findRecord(moduleTable, key);
            int k = moduleTable[r].length - 1;

            for (; k >= 3; k--) {
                int idxA = moduleTable[r][k];
                int compositeKey = (short) moduleTable[idxA][0];
                int clueIndex = findSpawnerIndex(compositeKey);

                if (clueIndex >= 0) {
                    addItem((short) spawners[clueIndex].props[0], 2568, 4, 3);
                    questionKeys[idx++] = (short) compositeKey;
                    posIndex = clueIndex;
                } else if (posIndex > -1 && pendingScript == -1) {
                    pendingScript = compositeKey;
                }
            }

            // questionCount counts only keys that have a clue, and those are the entries written to
            // questionKeys.
            questionCount = idx;
        } else {
            int check = savedSelection;
            // This branch starts from column 2 of the record found for savedSelection, and its loop
            // stops above column 3.
            short r = moduleTable[findRecord(moduleTable, check)][2];
            int k = moduleTable[r].length - 1;

            retortCount = 0;
            topicCount = 0;
            int plainCount = 0;
            int flaggedCount = 0;

            // Sized to topicActors because their contents are copied back into topicActors, which
            // caps how many entries can be listed.
            int[] plainTopics = new int[topicActors.length];
            int[] flaggedTopics = new int[topicActors.length];

            for (; k > 3; k--) {
                int idxA = moduleTable[r][k];
                int compositeKey = (short) moduleTable[idxA][0];

                int clueIndex = -1;
                for (int j = 0; j < pickups.length; j++) {
                    Actor actor = pickups[j];
                    if ((short) actor.attrs[1] == compositeKey) {
                        clueIndex = j;
                        break;
                    }
                }

                if (clueIndex >= 0) {
                    topicCount++;
                    Actor actor = pickups[clueIndex];
                    short flag = (short) actor.attrs[6];
                    // Only actors with flag bit 4 are listed. They still count toward topicCount
                    // without it. Bit 2 moves an actor into the second group.
                    if ((flag & 4) != 0) {
                        if ((flag & 2) != 0) {
                            flaggedTopics[flaggedCount++] = clueIndex;
                        } else {
                            plainTopics[plainCount++] = clueIndex;
                        }
                    }
                } else {
                    retortCount++;
                }
            }

            // Unflagged actors are listed before flagged ones, and topicActors is overwritten from
            // index 0 in that order.
            for (int j = 0; j < plainCount; j++) {
                addItem((short) pickups[plainTopics[j]].props[0], 2632, 4, 3);
                topicActors[idx++] = (short) plainTopics[j];
            }

            for (int j = 0; j < flaggedCount; j++) {
                addItem((short) pickups[flaggedTopics[j]].props[0], 2652, 4, 3);
                topicActors[idx++] = (short) flaggedTopics[j];
            }
        }

        if (talkMode == 1) {
            enableGroup();
            saveRecords();
        }
    }


    private static boolean isTimeUp() {
        // True once 500 ms or more have passed since lastTick.
        return System.currentTimeMillis() - lastTick >= 500L;
    }

    /**
     * Handler for one slot, dispatched by phase. Phase 0 sets up from the script, 2 runs input and
     * the per-frame mode machine, and 3 draws. Phases 1 and 4 tear down, and 5 reloads level tiles
     * and pushes a frame at the player position.
     */
    private static void runInterrogation(int slot, int phase) {
        if (phase == 2) {
            moveTopCursor();
            updateEntries();
            // The mode machine advances only on a frame with no busy flag, no active entry and an
            // empty stack, so each step waits for pending work. Movement and entries still update
            // every frame.
            if (!bufferReady && !hasActiveEntry() && isQueueEmpty()) {
                // lastTick is stamped only on the frame that enters mode 1 or 2, because
                // lastTalkMode is updated right after. Staying in a mode keeps the old stamp.
                if (talkMode != lastTalkMode) {
                    if ((talkMode == 1) || (talkMode == 2) ) {
                        lastTick = System.currentTimeMillis();
                    }
                }
                lastTalkMode = talkMode;
                setCurrentSlot(-1, 0);
                // This consumes, once, the actor stored by mode 4 on an earlier frame.
                if (solvedTopic != -1) {
                    setEntryState(nextLevel, pickups[solvedTopic].index, 6, -1, true);
                    buildQueue();
                    solvedTopic = -1;
                }
                // Transitions: 1 goes to 2; 2 goes to 3 or back to 1; 3 goes to 4, 2 or 1; 4 goes
                // to 3 or 1. Mode 0 does nothing, and mode 5 only hides the highlight and the two
                // sprites.
                switch (talkMode) {
                    case 0: {
                        break;
                    }
                    case 1: {
                        // With one match or none, the menu is skipped and mode 2 starts from slot
                        // 0.
                        if (topicCount > 1) {
                            setCellHighlight(3,0,true);
                            setCellHighlight(actionIndex[stackTop],1,true);
                            setCellValue(1,8,7,5892);
                            if (isTimeUp()) {
                                if (isKeyPressed(4352)) {
                                    canMoveNext(1);
                                } else
                                if (isKeyPressed(1028)) {
                                    canMovePrevious(1);
                                } else if (isKeyPressed(262176)) {
                                    setCellHighlight(3,0,false);
                                    setCellHighlight(3,1,false);
                                    setSpriteFlag(actionCodes[22],false);
                                    setSpriteFlag(actionCodes[23],false);
                                    currentTopic = frameCursors[activeSlot];
                                    talkMode = 2;
                                    updateLinks();
                                    buildQueue();
                                    runTriggers(recordTimes,-1L,-1);
                                } else if (isKeyPressed(65536)) {

                                }
                            }
                        } else {
                            setCellHighlight(3,0,false);
                            setCellHighlight(3,1,false);
                            setSpriteFlag(actionCodes[22],false);
                            setSpriteFlag(actionCodes[23],false);
                            currentTopic = 0;
                            talkMode = 2;
                            updateLinks();
                            buildQueue();
                            runTriggers(recordTimes,-1L,-1);
                        }
                        break;
                    }
                    case 2: {
                        // With one filtered choice or none, currentQuestion is forced to 0 and mode 3
                        // starts without a menu.
                        if (questionCount <= 1) {
                            setCellHighlight(3,0,false);
                            setSpriteFlag(actionCodes[22],false);
                            setSpriteFlag(actionCodes[23],false);
                            currentQuestion = 0;
                            short i = questionKeys[currentQuestion];
                            int j = findRecord(moduleTable,i);
                            short k = moduleTable[j][3];
                            short l;
                            // Fields of a moduleTable record hold indices of other records. Field
                            // 0 of the linked record is the value given to startScript, and only
                            // values above 0 are used.
                            if ((l = moduleTable[k][0]) > 0) {
                                startScript(l);
                            }
                            talkMode = 3;
                            runTriggers(recordTimes,-1L,-1);
                        } else if (pendingScript > -1) {
                            startScript(pendingScript);
                            pendingScript = -1;
                        } else {
                            setCellHighlight(3,0,true);
                            setCellHighlight(actionIndex[stackTop],1,true);
                            setCellValue(1,8,7,5892);
                            short i = topicActors[currentTopic];
                            Actor ent = pickups[i];
                            setCurrentSlot(ent.props[0],0);
                            if (isTimeUp()) {
                                if (isKeyPressed(4352)) {
                                    canMoveNext(1);
                                } else
                                if (isKeyPressed(1028)) {
                                    canMovePrevious(1);
                                } else if (isKeyPressed(262176)) {
                                    setCellHighlight(3,0,false);
                                    setCellHighlight(actionIndex[stackTop],1,false);
                                    setSpriteFlag(actionCodes[22],false);
                                    setSpriteFlag(actionCodes[23],false);
                                    setCurrentSlot(-1,0);
                                    currentQuestion = frameCursors[activeSlot];
                                    short j = questionKeys[currentQuestion];
                                    int k = findRecord(moduleTable,j);
                                    short l = moduleTable[k][3];
                                    short m;
                                    if ((m = moduleTable[l][0]) > 0) {
                                        startScript(m);
                                    }
                                    talkMode = 3;
                                    runTriggers(recordTimes,-1L,-1);
                                } else if (isKeyPressed(65536)) {
                                    talkMode = 1;
                                    updateLinks();
                                    buildQueue();
                                }
                            }
                        }
                        break;
                    }
                    case 3: {
                        boolean right = spawners[findSpawnerIndex(questionKeys[currentQuestion])].props[1] == 1;
                        if (questionCount > 1) {
                            // recordResult runs only after a menu with several filtered choices, and
                            // only when attrs[6] bit value 2 is clear.
                            if (((short) pickups[topicActors[currentTopic]].attrs[6] & 2) == 0) {
                                recordResult(right);
                            }
                        }
                        if (right) {
                            int record = findRecord(moduleTable, questionKeys[currentQuestion]);
                            // More than 4 fields means field 4 exists. When it does, talkMode is
                            // left unchanged here; otherwise mode 4 follows.
                            if (moduleTable[record].length-1 > 3) {
                                startScript(moduleTable[moduleTable[record][4]][0]);
                            } else {
                                talkMode = 4;
                            }
                        } else {
                            // A wrong question returns to mode 2 if several filtered choices
                            // remain, else to mode 1.
                            talkMode = questionCount > 1 ? 2 : 1;
                        }
                        runTriggers(recordTimes,-1L,-1);
                        break;
                    }
                    case 4: {
                        boolean matched;
                        int record = findRecord(moduleTable, (short) pickups[topicActors[currentTopic]].attrs[1]);
                        int last = moduleTable[record].length-1;
                        if (last >= 3) {
                            short doorId = moduleTable[moduleTable[record][last]][0];
                            int door = -1;
                            // look up the door entry with this id
                            for (int d = 0; d < decorations.length; d++) {
                                if ((short) decorations[d].attrs[1] == doorId) {
                                    door = d;
                                    break;
                                }
                            }
                            // With a matching door, matched holds only when shownEvidence equals that
                            // door's values[0]. With no matching door, it holds whatever shownEvidence
                            // holds. Records with fewer than 4 fields never match.
                            if (door >= 0) {
                                matched = shownEvidence == decorations[door].props[0];
                            } else {
                                matched = true;
                            }
                        } else {
                            matched = false;
                        }
                        // Both counters move only for a real choice (shownEvidence not -1) on an actor
                        // whose attrs[6] bit value 2 is clear. Index 21 counts matches and index
                        // 22 counts every such choice.
                        if ((shownEvidence != -1) && (((short) pickups[topicActors[currentTopic]].attrs[6] & 2) == 0)) {
                            if (matched) {
                                itemFlags[21]++;
                            }
                            itemFlags[22]++;
                        }
                        if (!matched) {
                            short link = moduleTable[findRecord(moduleTable, savedSelection)][2];
                            // This counts back from the last field of the linked record by
                            // frameCounter modulo retortCount. With 6 fields and a remainder of 1,
                            // the field at index 4 is used. retortCount must be nonzero, and the
                            // remainder must stay below the field count.
                            int field = moduleTable[link].length-1 - frameCounter % retortCount;
                            int id = moduleTable[moduleTable[link][field]][0];
                            int boss = -1;
                            // look up the boss entry with this id
                            for (int d = 0; d < doors.length; d++) {
                                if ((short) doors[d].attrs[1] == id) {
                                    boss = d;
                                    break;
                                }
                            }
                            // The id read from the record must be present in doors, because boss
                            // is used here without a check.
                            int score = doors[boss].props[1];
                            if (prevSelection >= 0) {
                                writeHeader(score,(doors[boss].props[2]==0) ? 16 : 0,prevSelection,0,0,0);
                            }
                            talkMode = 3;
                            shownEvidence = -1;
                        } else {
                            // The actor is stored here rather than acted on. The next quiet frame
                            // of phase 2 passes it to setEntryState with 6 and then clears it.
                            solvedTopic = topicActors[currentTopic];
                            if (moduleTable[record].length-1 >= 4) {
                                startScript(moduleTable[moduleTable[record][4]][0]);
                            }
                            talkMode = 1;
                            updateLinks();
                            shownEvidence = -1;
                        }
                        runTriggers(recordTimes,-1L,-1);
                        break;
                    }
                    case 5: {
                        setCellHighlight(3,0,false);
                        setSpriteFlag(actionCodes[22],false);
                        setSpriteFlag(actionCodes[23],false);
                        break;
                    }
                }
            }
            runScripts(frameDelta);
            handleFireInput();
        } else if (phase == 3) {
            if ((talkMode == 1) || (talkMode == 2)) {
                // activeSlot selects the frameCursors entry: 3 while mode 1 or 2 is active, else 0.
                activeSlot = 3;
            } else {
                activeSlot = 0;
            }
            paintStateBelow(slot, 3);
            int compare = 0;
            if (talkMode == 2) {
                int i = questionKeys[frameCursors[activeSlot]];
                Actor ent = findSpriteById(i);
                compare = ent.props[2];
            }
            if (actionIndex[stackTop] == 3) {
                if (talkMode != 2) {
                    compare = 0;
                }
                if (prevSelection >= 0) {
                    setClipArea(backBuffer,0);
                    int j = doors[0].props[2];
                    // With doors[0].values[2] equal to 0, x is measured back from 176;
                    // otherwise it is measured forward from 0. An offset of 40 gives 136 or 40.
                    int i = (j == 0) ? 176 - getEntryB(prevSelection,compare) : 0 + getEntryB(prevSelection,compare);
                    // y is aligned to the bottom: viewY 0, viewHeight 160 and an entry of 30
                    // give 131.
                    int k = viewY + viewHeight - getEntryA(prevSelection,compare) + 1;
                    if (popupMessage < 0) {
                        // The sprite is created once and afterwards only moved. Its frame is reset
                        // only when getSpriteAnimation differs from compare, and phase 4 releases it.
                        popupMessage = createSpriteInternal(popupFont,0,i,k,compare,5,3,false,false,-1,-1,0,(j == 0) ? 0 : 1,4);
                    } else {
                        setSpritePosition(popupMessage,i,k);
                        if (getSpriteAnimation(popupMessage) != compare) {
                            setSpriteAnimation(popupMessage,compare,0);
                        }
                    }
                    setSpriteOwner(popupMessage,0,-1);
                }
            }
            setFlag(3,1);
            paintPanel(actionIndex[slot],0,0);
            pushKey(20);
        } else if (phase == 0) {
            queueItem(3);
            resetPanel(3);
            resetListState(3);
            setSpriteFlag(actionCodes[22],false);
            setSpriteFlag(actionCodes[23],false);
            setCellHighlight(actionIndex[stackTop],1,false);
            // Two big-endian 32-bit values are read at this stack frame's address: prevSelection, then
            // savedSelection. writePos ends 8 bytes further on.
            writePos = frameAddresses[stackTop];
            prevSelection = readInt32BE(scriptBytes,writePos);
            writePos += 4;
            savedSelection = readInt32BE(scriptBytes,writePos);
            writePos += 4;
            talkMode = 1;
            shownEvidence = -1;
            currentTopic = -1;
            pendingScript = -1;
            // A cache is acquired only when none is held. Phase 1 releases it and sets it to null,
            // so the next entry acquires a new one. popupMessage is reset only together with a new
            // acquisition.
            if ((popupFont == null) && (prevSelection >= 0)) {
                popupFont = acquireCache(spriteOffsetsY[prevSelection][3 + (spriteOffsetsY[prevSelection][0] << 1)]);
                popupMessage = -1;
            }
            popupVisible = true;
            resolveTiles(prevSelection,popupValues);
            setSoftKeys(0,panelSoftKeys[actionIndex[slot]][1]);
        } else if (phase == 1) {
            int i;
            if (popupValues != null) {
                for (i = 0; i < popupValues.length; i++) {
                    // Every entry is set to 6 before applyTiles; a null array is skipped.
                    popupValues[i] = 6;
                }
            }
            applyTiles(prevSelection,popupValues);
            releaseCache(popupFont);
            talkMode = 0;
            prevSelection = -1;
            savedSelection = -1;
            shownEvidence = -1;
            currentTopic = -1;
            popupFont = null;
            solvedTopic = -1;
            // Records are saved only when nextLevel equals currentLevel.
            if (nextLevel == currentLevel) {
                enableGroup();
                saveRecords();
            }
            canInput = true;
            autoScroll = true;
            popupVisible = false;
            clearOverlay(1);
            slotsEnabled = false;
        } else if (phase == 5) {
            resolveTiles(prevSelection,popupValues);
            canInput = true;
            autoScroll = true;
            setSpriteFlag(actionCodes[22],false);
            setSpriteFlag(actionCodes[23],false);
            setCellHighlight(actionIndex[stackTop],1,false);
            loadRowTiles(currentLevel);
            refreshColumnTiles();
            // On level 0 the first panel value is 0 instead of player.values[8].
            int i = currentLevel != 0 ? player.props[8] : 0;
            int j = player.props[9];
            setSlotPanels(5892,5,i,j);
            // buildQueue runs only when leaving from mode 1 or 5.
            if ((talkMode == 1) || (talkMode == 5)) {
                buildQueue();
            }
            activeItem = -1;
            // Position values are shifted left 8 bits, so 10 becomes 2560.
            i = player.props[4] << 8;
            j = player.props[5] << 8;
            int k = player.props[6];
            int l = 0;
            pushCursor(i,j,k,l,scrollSpeedX,0,scrollSpeedY + viewY,0);
            // This clears the four bits 16 to 19, then sets bit 18 alone.
            clearCursorFlags(983040);
            addCursorFlags(262144);
            setCursorActive(false);
        } else if (phase == 4) {
            setSpriteFlag(actionCodes[22],false);
            setSpriteFlag(actionCodes[23],false);
            setCellHighlight(actionIndex[stackTop],1,false);
            setCellHighlight(3,0,false);
            popCursor(false,true);
            if (popupMessage >= 0) {
                popupMessage = releaseSprite(popupMessage);
            }
        }
    }

    /**
     * Appends one step and its argument at loadCount and advances it. There is no bound check, so
     * both arrays need room for every step queued. The step is narrowed to byte, so steps above
     * 127 would be stored negative; all steps used here are at most 57.
     */
    private static void queueLoadStep(int step, int arg) {
        loadSteps[loadCount] = (byte) step;
        loadArgs[loadCount] = arg;
        loadCount++;
    }

    /**
     * Shared list appended by mode 0 of buildLoadQueue, in this order.
     */
    private static void queueStartupSteps() {
        queueLoadStep(23,-1);
        queueLoadStep(55,-1);
        queueLoadStep(42,-1);
        queueLoadStep(43,-1);
        queueLoadStep(40,-1);
        queueLoadStep(54,-1);
    }

    /**
     * Modes 0 and 2 append fixed lists, and mode 1 appends one event 6 per short in archive 94.
     * Other modes append nothing. Only mode 2 sets loadMode, to 0.
     */
    private static void buildLoadQueue(int mode) {
        if (mode == 0) {
            queueLoadStep(22,-1);
            queueLoadStep(8,-1);
            queueLoadStep(46,1);
            queueLoadStep(46,2);
            queueLoadStep(46,4);
            queueLoadStep(3,7);
            queueLoadStep(4,-1);
            queueLoadStep(0,-1);
            queueLoadStep(9,-1);
            queueStartupSteps();
            queueLoadStep(14,-1);
            queueLoadStep(15,-1);
            queueLoadStep(13,-1);
        } else if (mode == 1) {
            byte[] bytes = getArchive(94);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
            short[] data = readShortArray(dis,1);
            for (int i = 0; i < data.length; ++i) {
                // The low half is masked with 0xFFFF so a negative short does not sign-extend over
                // the index. Since & binds tighter than |, entry 2 holding -1 packs as 0x2FFFF.
                queueLoadStep(6,i << 16 | data[i] & 0xFFFF);
            }
        } else if (mode == 2) {
            queueLoadStep(51,7);
            queueLoadStep(5,-1);
            queueLoadStep(1,-1);
            queueLoadStep(53,-1);
            queueLoadStep(7,-1);
            queueLoadStep(50,-1);
            loadMode = 0;
        }
    }

    /**
     * frameOffsets holds 12 shorts per level, so level 3 starts at 36 and w comes from index 39. This
     * sets entityCount from field 10 and loadMode to 1.
     */
    private static void queueLevelEvents(int levelIndex, boolean i) {
        int j = levelIndex*12;
        short w = frameOffsets[j+3];
        short m = frameOffsets[j+5];
        short f = frameOffsets[j+6];
        short v = frameOffsets[j+4];
        entityCount = frameOffsets[j+10];
        // This event is queued only when cameraY is 0 or more.
        if (cameraY > -1) {
            queueLoadStep(45,-1);
        }

        // The arithmetic shift keeps the upper byte of field 7 with its sign.
        queueLoadStep(48,frameOffsets[j+7] >> 8);
        queueLoadStep(55,-1);
        queueLoadStep(3,26);

        queueLoadStep(38,0);
        queueLoadStep(24, m);

        queueLoadStep(25,w);
        queueLoadStep(26,w);
        queueLoadStep(27,w);
        queueLoadStep(28,w);
        queueLoadStep(29,w);
        queueLoadStep(30,w);
        queueLoadStep(32,w);
        queueLoadStep(33,w);
        queueLoadStep(34,w);
        queueLoadStep(35,w);
        queueLoadStep(37,w);

        // One event 20 is queued per entity, numbered from 0, using the count just read.
        for (int k = 0; k < entityCount; k++) {
            queueLoadStep(20,k);
        }
        queueLoadStep(39,f);
        queueLoadStep(21,-1);
        queueLoadStep(41,v);
        queueLoadStep(51,26);
        // This is checked against currentLevel, not the levelIndex argument.
        if ((currentLevel == 1) || (currentLevel == 12) || (currentLevel == 14)) {
            queueLoadStep(10,-1);
        }
        queueLoadStep(17,-1);
        queueLoadStep(38,0);
        queueLoadStep(18,-1);
        queueLoadStep(19,-1);
        queueLoadStep(57,-1);
        queueLoadStep(12,-1);
        loadMode = 1;
    }

    /**
     * Frees an effect's pixel data if an effect is present. The slot is set to null either way, so
     * a second call only sets null again.
     */
    private static void releaseEffect(int i) {
        if (effects[i] != null) {
            effects[i].clearPixelData();
        }
        effects[i] = null;
    }

    // Loading state: phase 2 runs one load step per call, phase 3 paints the progress screen,
    // phases 0, 1, 4 and 5 handle entering, resetting and leaving the state.
    private static void runLoader(int state, int phase) {
        if (phase == 2) {
            short stateId = loadSteps[loadPosition];
            // Each call runs the step picked by loadPosition; loadSteps holds the step ids and
            // loadArgs holds the matching argument, both read at the same index.
            int param = loadArgs[loadPosition];
            switch (stateId) {
                case 0:
                    // The back buffer is created once and reused; backgroundX and backgroundY follow its
                    // 192x144 size.
                    if (backgroundImage == null) {
                        backgroundImage = Image.createImage(192, 144);
                        backgroundX = 192;
                        backgroundY = 144;
                    }
                    if (backgroundGraphics == null) {
                        backgroundGraphics = backgroundImage.getGraphics();
                    }
                    break;
                case 1:
                    actionCodes[24] = readSlotState(3);
                    actionCodes[25] = readSlotState(1);
                    actionCodes[20] = readSlotState(25);
                    actionCodes[21] = readSlotState(26);
                    actionCodes[18] = readSlotState(14);
                    actionCodes[19] = readSlotState(15);
                    actionCodes[22] = readSlotState(16);
                    actionCodes[23] = readSlotState(17);
                    actionCodes[16] = readSlotState(2);
                    actionCodes[17] = readSlotState(0);
                    actionCodes[13] = readSlotState(8);
                    actionCodes[12] = readSlotState(7);
                    actionCodes[15] = readSlotState(21);
                    actionCodes[14] = readSlotState(20);
                    cursorSprites = new short[5][6];
                    cursorMinX = new int[5];
                    cursorMaxX = new int[5];
                    cursorMinY = new int[5];
                    cursorMaxY = new int[5];
                    cursorX = new int[5];
                    cursorY = new int[5];
                    cursorPriority = new int[5];
                    cursorFlags = new int[5];
                    // All 30 cursor sprite slots start at -1, and the top index starts at -1.
                    for (int i = 0; i < 5; i++) {
                        for (int j = 0; j < 6; j++) {
                            cursorSprites[i][j] = -1;
                        }
                        cursorFlags[i] = 0;
                    }
                    cursorTop = -1;
                    break;
                case 2:
                    for (int i = 0; i < archiveCache.length; i++) {
                        loadDataBlock(i);
                    }
                    break;
                case 3:
                    loadDataBlock(param);
                    break;
                case 4:
                    initGame();
                    break;
                case 5:
                    targetIndex = 1;
                    animFrames[0] = 0;
                    animFrames[1] = 16;
                    animFrames[2] = (short) 176;
                    animFrames[3] = (short) 144;
                    // Bit 3 of actionCount selects 19; otherwise 3.
                    stageIndex = (actionCount & 8) == 8 ? 19 : 3;
                    break;
                case 6:
                    // param packs the target slot in its high 16 bits and the resource id in its
                    // low 16 bits; (2 << 16) | 40 loads id 40 into hudSprites[2].
                    hudSprites[param >> 16] = loadSprite(param & 0xffff, -1, true, 0);
                    break;
                case 7:
                    Sound.reset();
                    loadDataBlock(13);
                    Sound.load(84);
                    Sound.load(85);
                    Sound.load(86);
                    Sound.load(87);
                    Sound.load(88);
                    // Block 13 is loaded only for these sound loads and cleared right after, so it
                    // is not kept in archiveCache.
                    archiveCache[13] = null;
                    break;
                case 8:
                    initChunkTable();
                    break;
                case 9: {
                    byte[] commData = getArchive(43);
                    // The reads below must follow the order in which the values sit in the block.
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(commData));
                    panelSoftKeys = readShortTable(stream, 3);
                    panelCells = readShortTable(stream, 8);
                    popupTemplates = readShortArray(stream, 14);
                    menuRows = readShortTable(stream, 4);
                    softKeyButtons = readShortArray(stream, 3);
                    creditShown = new boolean[2];
                    break;
                }
                case 10:
                    if (cursorSprite == null) {
                        cursorSprite = loadSprite(117, 0, true, 0);
                    }
                    break;
                case 11: {
                    // Same packing as step 6: the slot is in the high half and the id in the low
                    // half.
                    int effectIdx = param >> 16;
                    int effectId = param & 0xffff;
                    if (effects[effectIdx] == null) {
                        effects[effectIdx] = loadSprite(effectId, 0, true, 0);
                    }
                    break;
                }
                case 12:
                    if (enemyAlert) {
                        if (isKeyPressed(262176)) {
                            popState();
                        }
                        // Returning here skips loadPosition++, so this step repeats on every call
                        // until the key press pops the state.
                        return;
                    }
                    if (actionIndex[state] == 12) {
                        setCellHighlight(12, 13, true);
                        setCellHighlight(12, 12, true);
                        setCellHighlight(12, 14, false);
                        enemyAlert = true;
                        needsRepaint = true;
                        // The returns below also skip the bar advance and the setBit after the
                        // switch.
                        return;
                    } else {
                        popState();
                        return;
                    }
                case 13:
                    disableAll();
                    break;
                case 14: {
                    byte[] data = getArchive(49);
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                    commandList = readShortArray(dis, 1);
                    int size = 0;
                    // Relies on step 23 having filled rankTable and enemyPaths, so step 23 must
                    // run before this one. Entries 12 onward of commandList get group size plus
                    // page length. The total is the sum of the group sizes; {3, 5} gives 8
                    // entries.
                    for (int i = 0; i < rankTable.length; i++) {
                        size += rankTable[i];
                        commandList[i + 12] = (short) (rankTable[i] + enemyPaths[i].length);
                    }
                    unlockedLevels = new int[size];
                    levelCompleted = new boolean[size];
                    for (int i = 0; i < size; i++) {
                        unlockedLevels[i] = -1;
                        levelCompleted[i] = true;
                    }
                    buildSlotIndex();
                    break;
                }
                case 15:
                    loadSave();
                    break;
                case 16:
                    resetSaveData();
                    writeHeaderSection();
                    saveRecords();
                    break;
                case 17:
                    // Clears bit 0 of actionCount before the save is written, so the saved flags
                    // have that bit off.
                    actionCount = (short) (actionCount & ~1);
                    enableAll();
                    saveRecords();
                    break;
                case 18:
                    buildLinks();
                    writeSection(2);
                    disableGroup();
                    enableGroup();
                    buildVisibleList();
                    // fadeOut makes the overlay redraw happen only the first time this step runs.
                    if (!fadeOut) {
                        resetLayerScroll(-1);
                        drawMap(backgroundGraphics, true);
                        fadeOut = true;
                    }
                    break;
                case 19:
                    if (player.props[12] != -1) {
                        Sound.load(player.props[12]);
                        layersDirty = true;
                    }
                    break;
                case 20: {
                    Actor a = actors[param];
                    if (iconSprites == null) {
                        iconSprites = new BitmapFont[sheetCount];
                    }
                    if (a.hasSheet()) {
                        short slot = a.sheetId;
                        BitmapFont image = iconSprites[a.sheetId];
                        int imageId = a.getImageId();
                        if (a.hasSheet() && image == null) {
                            image = loadSprite(imageId, -1, true, 0);
                            image.setCurrentLayer(0);
                        }
                        iconSprites[slot] = image;
                    }
                    sheetCount = 0;
                    sheetImageIds = null;
                    break;
                }
                case 21: {
                    initTiles();
                    int sprIdx = 0;
                    loadMapInfo();
                    break;
                }
                case 22: {
                    byte[] commData = getArchive(50);
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(commData));
                    try {
                        // A failed read is swallowed, so fields not yet reassigned keep their
                        // earlier values.
                        colorTable = readIntArray(dis, 1);
                        colorTableAlt = readIntArray(dis, 1);
                        enemyKinds = readByteArray(dis, 1);
                    } catch (Exception e) {
                    }
                    byte[] extraTable = getArchive(83);
                    DataInputStream extraDis = new DataInputStream(new ByteArrayInputStream(extraTable));
                    try {
                        readShortArray(extraDis, 1);
                    } catch (Exception e) {
                    }
                    break;
                }
                case 23: {
                    byte[] commData = getArchive(44);
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(commData));
                    frameOffsets = readShortArray(dis, 12);
                    spriteFrames = readShortTable(dis, 1);
                    spriteOffsetsX = readShortTable(dis, 1);
                    // frameOffsets is read as 12-short records: field 10 is a group's entry count and
                    // field 11 its page size in bytes. Group 2 uses frameOffsets[34] and
                    // frameOffsets[35]. A trailing partial record is dropped by the division.
                    rankTable = new int[frameOffsets.length / 12];
                    enemyPaths = new byte[rankTable.length][];
                    for (int i = 0; i < rankTable.length; i++) {
                        rankTable[i] = frameOffsets[i * 12 + 10];
                        enemyPaths[i] = new byte[frameOffsets[i * 12 + 11]];
                    }
                    break;
                }
                case 24:
                    loadTileTable(param);
                    break;
                case 25:
                    buildSprites(param, 25);
                    break;
                case 26:
                    buildSprites(param, 26);
                    break;
                case 27:
                    buildSprites(param, 27);
                    break;
                case 28:
                    buildSprites(param, 28);
                    break;
                case 29:
                    buildSprites(param, 29);
                    break;
                case 30:
                    buildSprites(param, 30);
                    break;
                case 32:
                    buildSprites(param, 32);
                    break;
                case 33:
                    buildSprites(param, 33);
                    break;
                case 34:
                    buildSprites(param, 34);
                    break;
                case 35:
                    buildSprites(param, 35);
                    break;
                case 37:
                    compactIds();
                    break;
                case 39:
                    loadTileGrid(param);
                    break;
                case 40: {
                    byte[] commData = getArchive(47);
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(commData));
                    spriteRects = readShortTable(dis, 4);
                    resetCursor();
                    break;
                }
                case 41:
                    loadScripts(param);
                    nextLevel = currentLevel;
                    break;
                case 42: {
                    byte[] commData = getArchive(45);
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(commData));
                    levelTable = readShortTable(dis, 2);
                    healthTable = readShortArray(dis, 3);
                    readShortTable(dis, 1);
                    break;
                }
                case 43: {
                    byte[] commData = getArchive(46);
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(commData));
                    spriteIds = readShortArray(dis, 6);
                    resetCursor();
                    break;
                }
                case 45:
                    // The break still lets loadPosition advance, so the step is skipped rather than
                    // repeated.
                    if (loadMode == 4) break;
                    queueItem(12);
                    // spriteOffsetsY[0][0] is used as a count that shifts every later read by twice its
                    // value; with 3 this reads [7] and [8].
                    setCellValue(1, 12, 8, spriteOffsetsY[0][1 + (spriteOffsetsY[0][0] << 1)]);
                    setCellValue(1, 12, 9, spriteOffsetsY[0][2 + (spriteOffsetsY[0][0] << 1)]);
                    setCellValue(1, 12, 5, 0);
                    // Picks one (value, id) pair from the pairs stored after offset 22 plus twice
                    // spriteOffsetsY[0][0], cycling with frameCounter. For example, a row length of 40
                    // with spriteOffsetsY[0][0] = 3 gives (40 - 28) / 2 = 6 pairs, and frameCounter 13
                    // gives 13 % 6 = 1, so animIdx = 24 and it reads [30] and [31]. The row must
                    // hold at least one pair past that header, or the modulo divides by zero.
                    int animIdx = 22 + ((frameCounter % ((spriteOffsetsY[0].length - (22 + (spriteOffsetsY[0][0] << 1))) / 2)) << 1);
                    setCellValue(1, 12, 10, spriteOffsetsY[0][animIdx + 1 + (spriteOffsetsY[0][0] << 1)]);
                    enemyBaseY = spriteOffsetsY[0][animIdx + (spriteOffsetsY[0][0] << 1)];
                    // With no current level, field 11 is set to -1 instead of a text id taken from
                    // field 2 of the level's 12-short record.
                    if (currentLevel != -1) {
                        short textId = frameOffsets[currentLevel * 12 + 2];
                        short itemId = healthTable[264];
                        if (currentLevel == 5 && itemId == 288) {
                            textId = 8983;
                        }
                        setCellValue(1, 12, 11, textId);
                        break;
                    }
                    setCellValue(1, 12, 11, -1);
                    break;
                case 46:
                    releaseChunk(param, -1);
                    break;
                case 48:
                    if (param != -1) {
                        releaseChunk(0, param);
                    }
                    break;
                case 50:
                    replaceState(31, false);
                    // Returns before loadPosition++, so the step cursor does not move once the state
                    // is replaced.
                    return;
                case 51:
                    archiveCache[param] = null;
                    break;
                case 52:
                    clearArchiveCache();
                    break;
                case 53:
                    releaseChunk(6, -1);
                    break;
                case 54: {
                    byte[] commData = getArchive(48);
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(commData));
                    try {
                        spriteOffsetsY = readShortTable(dis, 1);
                    } catch (Exception e) {
                    }
                    break;
                }
                case 55:
                    Sound.stopAll();
                    break;
                case 57:
                    runTriggers(recordTimes, -1L, -1);
                    break;
                default:
                    break;
            }
            // Only a state whose action index is 12 gets bit 6 set after each step that falls
            // through here.
            if (actionIndex[state] != -1 && actionIndex[state] == 12) {
                setBit(actionIndex[state], 6);
            }
            // Moves to the next step; the bar drawn in phase 3 uses this same counter.
            loadPosition++;
            return;
        }
        if (phase == 3) {
            if (actionIndex[state] != -1) {
                paintPanel(actionIndex[state], 0, 0);
            } else if (loadMode == 0) {
                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, 176, 208);
                screenGraphics.fillRect(0, 0, 176, 208);
                if (fonts[0] != null) {
                    if (pauseFont != null) {
                        // The item sprite is freed before the loading text is drawn, and it is not
                        // recreated here.
                        releaseSprite(findSpriteBySequence(pauseFont, 0));
                        pauseFont.clearPixelData();
                        pauseFont = null;
                    }
                    fonts[0].drawString(screenGraphics, getChunk(5891), 88, 104, 3);
                    screenGraphics.setColor(-38400);
                    // The bar grows out from x = 88, half of the 176-pixel width. With loadPosition 10
                    // it starts at x = 78 and is 21 pixels wide; the outline uses loadCount the
                    // same way.
                    screenGraphics.fillRect(88 - loadPosition, 179, (loadPosition << 1) + 1, 3);
                    screenGraphics.setColor(-2236963);
                    screenGraphics.drawRect(88 - loadCount, 179, loadCount << 1, 3);
                }
            } else if (loadMode == 2) {
                drawTextById(5891, 0, 152, 176, 6, 2304, false);
            }
            if (loadMode == 1) {
                // The bar is clamped to 58 per side, so it spans at most 116 pixels, and the fill
                // never goes past the outline.
                short maxVal = (short) (58 < loadCount ? 58 : loadCount);
                short displayVal = (short) (maxVal < loadPosition ? maxVal : loadPosition);
                screenGraphics.setClip(0, 0, 176, 208);
                screenGraphics.setColor(-38400);
                screenGraphics.fillRect(88 - displayVal, 171, displayVal << 1, 3);
                screenGraphics.setColor(-2236963);
                screenGraphics.drawRect(88 - maxVal, 171, (maxVal << 1) - 1, 3);
            }
            return;
        }
        if (phase == 0) {
            Sound.stopAll();
            // Restarts the step cursor, so loading begins again at the first step.
            loadPosition = (short) 0;
            if (loadMode != 0 && loadMode != 2) {
                setCellHighlight(12, 12, false);
                setCellHighlight(12, 13, false);
                setCellHighlight(12, 6, true);
                setCellHighlight(12, 14, true);
                setCellHighlight(12, 5, true);
            }
            if (loadMode == 1) {
                releaseEffect(2);
            }
            return;
        }
        if (phase == 1) {
            enemyBaseY = -1;
            loadCount = (short) 0;
            if (attackReady) {
                releaseEffect(2);
                return;
            }
            return;
        }
        if (phase == 5) {
            enemyAlert = false;
            needsRepaint = false;
            return;
        }
        if (phase == 4) {
            // Sprite slot 3 is released only when one is held, and the slot keeps what
            // releaseSprite returns.
            if (actionCodes[3] != -1) {
                releaseCache(spriteFonts[actionCodes[3]]);
                actionCodes[3] = releaseSprite(actionCodes[3]);
            }
            needsRepaint = true;
            return;
        }
    }

    /**
     * Sizes the chunk table from the leading int of each of the 8 data files. An exception stops
     * the summing, so the table only covers the files read before the failure. Counts 10 and 6 in
     * the first two files, followed by a failure on the third, give 16 slots.
     */
    private static void initChunkTable() {
        mapLayers = null;
        int loadedBlocks = 0;
        try {
            for (int i = 0; i < 8; i++) {
                DataInputStream dis = openDataFile(i + 0);
                loadedBlocks += dis.readInt();
                dis.close();
            }
        } catch (Exception e) {
        }
        mapLayers = new byte[loadedBlocks][][];
    }

    /**
     * Loads the archive, then finds base, the first index in saveData whose byte equals
     * archiveIdx; if none matches, base is saveData.length. For example, saveData {0,0,0,1,1} with
     * archiveIdx 1 gives base 3.
     */
    private static void releaseChunk(int archiveIdx, int chunkIdx) {
        loadDataBlock(archiveIdx);
        int base = 0;
        for (; base < saveData.length; base++) {
            if (saveData[base] == archiveIdx) break;
        }
        // A non-negative chunkIdx is used as an absolute index, not an offset from base. Otherwise
        // one chunk is loaded for each entry of the archive, starting at base.
        if (chunkIdx >= 0) {
            loadChunk(chunkIdx);
        } else {
            for (int i = 0; i < archiveCache[archiveIdx].length; i++) {
                loadChunk(base + i);
            }
        }
        // The archive block is dropped in both cases; the chunks stay cached in mapLayers.
        archiveCache[archiveIdx] = null;
    }

    // A chunk is an unsigned-short entry count, then entries with a byte length
    // (255 means an unsigned-short length follows) and their bytes.
    private static byte[][] loadChunk(int rawIdx) {
        int i = rawIdx;
        // Chunks are cached, so a slot that is already filled is returned without reading.
        if (mapLayers[rawIdx] == null) {
            try {
                DataInputStream dis = openDataStream(i);
                int count = dis.readUnsignedShort();
                byte[][] data = new byte[count][];
                for (int j = 0; j < data.length; j++) {
                    int size = dis.readUnsignedByte();
                    // An escape byte of 255 followed by the unsigned short 300 means the entry has
                    // 300 bytes.
                    if (size == 255) {
                        size = dis.readUnsignedShort();
                    }
                    data[j] = new byte[size];
                    dis.readFully(data[j]);
                }
                mapLayers[rawIdx] = data;
                dis.close();
            } catch (Exception e) {
            }
        }
        return mapLayers[rawIdx];
    }

    private static void resetCursor() {
        hudX = 0;
        hudY = 0;
    }

    /**
     * Both cursors start at the same row, so the scroll animation does not fire until they differ.
     */
    private static void initScroll(int startIdx) {
        hudX = startIdx;
        hudY = startIdx;
        hudVisible = false;
        setSpriteFlag(actionCodes[4], true);
        actionCodes[7] = releaseSprite(actionCodes[7]);
        // cellIndexes holds record offsets into spriteIds, so + 3 reads field 3 of the focused
        // 6-short record. The row passes through wrapIndex with bounds 0 and columnCount - 1.
        setCellValue(1, 8, 7, spriteIds[cellIndexes[wrapIndex(hudY + statusX, 0, columnCount - 1)] + 3]);
    }

    private static void scrollBy(int dir) {
        // Input is ignored while busy; slotCounter is not updated either.
        if (statusChanged) {
            return;
        }
        // The arrow moves half a row (13 px) when one full 26-pixel row in that direction stays
        // strictly inside the panel. With hudHeight 20 and rowCount 4 the bounds are 30 and 134,
        // so hudOffsetY 40 moving down goes to 53. Otherwise the arrow stays and the list index moves
        // by one.
        if (hudOffsetY + dir * 26 > hudHeight + 10 && hudOffsetY + dir * 26 < hudHeight + 10 + rowCount * 26) {
            hudOffsetY += (dir * 26) >> 1;
            statusY = dir;
            hudVisible = false;
            setSpritePosition(actionCodes[4], hudOffsetX, hudOffsetY);
        } else {
            statusY = 0;
            hudY = wrapIndex(hudX + dir, 0, columnCount - 1);
            hudVisible = true;
        }
        slotCounter = frameCounter;
        // The scroll animation plays only when the list itself moved and landed on a different
        // row. With a single visible row the index wraps back onto itself, so nothing is created.
        if (hudY != hudX && hudVisible) {
            int imgIdx = 0;
            int animDir = 0;
            // A step of exactly +1 after wrapping uses image 1 at the lower position; any other
            // change uses image 0 near the top.
            if (hudY != wrapIndex(hudX + 1, 0, columnCount - 1)) {
                animDir = 0 + 4;
                imgIdx = 0;
            } else {
                animDir = 118 + mapWidth * 26 + mapHeight * 26 + 4;
                imgIdx = 1;
            }
            createSpriteInternal(hudSprites[4], 0, hudWidth + 8, hudHeight + animDir, imgIdx, 5, 1, false, false, -1, -1, 0, 0, 2);
            setSpriteClipPreset(actionCodes[4], 2);
        }
    }

    /**
     * spriteIds is read as 6-short records, and bit 0 of a record's first short marks it as listed.
     * cellIndexes stores record offsets, not record numbers; flagged records 0 and 2 give {0, 12}
     * with columnCount 2. cellIndexes must be at least as long as the number of flagged records.
     */
    private static void buildVisibleList() {
        columnCount = 0;
        for (int i = 0; i < spriteIds.length / 6; i++) {
            int index = i * 6;
            if ((spriteIds[index] & 1) == 1) {
                cellIndexes[columnCount] = index;
                columnCount++;
            }
        }
    }

   /**
    * Item list placed beside an entity. Phase 0 places it and creates the cursor, 2 handles
    * scrolling, selection and confirmation, 3 paints, and 1 tears it down. Phase 5 runs the
    * entity's event and restores the list, and 4 hides the cursor and clears layer 8.
    */
   private static void updateItemSelect(int state, int phase)
   {
      if (phase == 2)
      {
         setCurrentSlot(spriteIds[cellIndexes[wrapIndex(hudY + statusX, 0, columnCount - 1)] + 2], 0);
         if (statusY != 0)
         {
            // statusX stays between -2 - mapWidth and 2 + mapHeight. With four visible items
            // that range is -2 to 2.
            statusX = clamp(statusX + statusY, -2 - mapWidth, 2 + mapHeight);
            // Each scroll step moves the cursor half a slot, 26 >> 1 = 13 pixels, up or down.
            hudOffsetY += statusY * 26 >> 1;
            setSpritePosition(actionCodes[4], hudOffsetX, hudOffsetY);
            setCellValue(1, 8, 7, spriteIds[cellIndexes[wrapIndex(hudY + statusX, 0, columnCount - 1)] + 3]);
            statusY = 0;
         }
         if (removeKey(2))
         {
            playEffect(8);
         }
         if (statusChanged)
         {
            statusValue += frameDelta;
         }
         else
         {
            statusTimer += frameDelta;
         }
         if (isKeyPressed(4352))
         {
            scrollBy(1);
            initScroll(hudY);
         }
         else if (isKeyPressed(1028))
         {
            scrollBy(-1);
            initScroll(hudY);
         }
         else
         {
            if (isKeyPressed(65536) || removeKey(5))
            {
               popState();
               return;
            }
            if (isKeyPressed(393248))
            {
               statusChanged = true;
            }
            // Once confirmed, the choice is judged after more than 500 units of frameDelta have
            // accumulated.
            if (statusValue > 500)
            {
               playEffect(7);
               int offset = cellIndexes[wrapIndex(hudX + statusX, 0, columnCount - 1)];
               int required = getSelectedItemValue();
               short item = spriteIds[offset + 4];
               if (item == required)
               {
                  // stats[0] counts correct choices, stats[1] every judged choice.
                  itemFlags[0]++;
               }
               itemFlags[1]++;
               if (item == required)
               {
                  if (activeItem != -1)
                  {
                     startScript(allies[activeItem].props[9]);
                  }
                  pushKey(261);
                  playerAttack = 0;
                  Sound.play(88);
                  return;
               }
               statusChanged = false;
               statusValue = 0;
               // Wrong item: the first failure shows the base message, later ones a random variant
               int message = 8458;
               if (playerAttack != 0)
               {
                  // Later failures add 1 to 4 to the base message id, taken from frameCounter.
                  message = 8458 + (frameCounter % 4 + 1);
               }
               writeHeader(message, 0, -1, -1, -1, 0);
               playerAttack++;
            }
         }
         updateCursor();
         setFlag(8, 1);
         return;
      }
      if (phase == 3)
      {
         setBit(8, 8);
         paintStateBelow(state, 0);
         int count = rowCount;
         int first = wrapIndex(hudX - 2 - mapWidth, 0, columnCount - 1);
         boolean wrapped = hudY != hudX && hudVisible;
         int slotX = hudWidth + 2;
         int slotY = hudHeight + 14;
         screenGraphics.setClip(hudWidth, hudHeight + 14, 26, 26 * rowCount);
         // Shifting left then right by 4 drops the top-nibble phase marker, so 0xF0000000 counts
         // as zero here. The hint starts after 5000 units when stats[26] is 0, or after 8000 when
         // it is 1, and only while option bit 4 is set.
         if ((itemFlags[26] == 0 && statusTimer << 4 >> 4 >= 5000 || itemFlags[26] == 1 && statusTimer << 4 >> 4 >= 8000)
               && (actionCount & 4) == 4)
         {
            statusBlink = true;
         }
         int required = getSelectedItemValue();
         for (int i = 0; i < count; i++)
         {
            int index = wrapIndex(first + i, 0, columnCount - 1);
            int offset = cellIndexes[index];
            short item = spriteIds[offset + 4];
            // This reduces to i == statusX + 2 + mapWidth, the slot under the cursor, which
            // is drawn with palette 0.
            if (i == -(-statusX + (-2 - mapWidth)))
            {
               hudSprites[3].setCurrentLayer(0);
            }
            else if (item == getSelectedItemValue() && !statusChanged)
            {
               if (statusBlink)
               {
                  // The top nibble of the timer marks the lit phase of the hint blink
                  if ((statusTimer & 0xf0000000) == 0 && (statusTimer & 0xffffff) >= 1041 && (actionCount & 4) == 4)
                  {
                     hudSprites[3].setCurrentLayer(0);
                     statusTimer = -268435456;
                  }
                  else if ((statusTimer & 0xf0000000) == -268435456 && (statusTimer & 0xffffff) >= 208
                        && (actionCount & 4) == 4)
                  {
                     hudSprites[3].setCurrentLayer(0);
                     statusTimer = 0;
                  }
                  else
                  {
                     hudSprites[3].setCurrentLayer(1);
                  }
               }
               else
               {
                  hudSprites[3].setCurrentLayer(1);
               }
            }
            else
            {
               hudSprites[3].setCurrentLayer(1);
            }
            screenGraphics.setClip(hudWidth, hudHeight + 14, 26, rowCount * 26);
            hudSprites[3].drawFrame(screenGraphics, 5, slotX, slotY, 0);
            hudSprites[3].drawFrame(screenGraphics, item, slotX, slotY, 0);
            screenGraphics.setClip(hudWidth, hudHeight, 26, 14 + rowCount * 26 + 14);
            if (actionCodes[7] != -1 && item == required)
            {
               if (i == 0 && wrapped || i == count && !wrapped)
               {
                  actionCodes[7] = releaseSprite(actionCodes[7]);
               }
               else
               {
                  setSpritePosition(actionCodes[7], hudWidth + 6, slotY + 6);
               }
            }
            slotY += 26;
         }
         for (int i = 0; i < rowCount; i++)
         {
            if (i == 0)
            {
               hudSprites[4].drawFrame(screenGraphics, 0, hudWidth, hudHeight, 0);
            }
            if (i == rowCount - 1)
            {
               hudSprites[4].drawFrame(screenGraphics, 9, hudWidth, hudHeight + 14 + rowCount * 26, 0);
            }
            hudSprites[4].drawFrame(screenGraphics, 2, hudWidth, hudHeight + 14 + i * 26, 0);
         }
         if (actionDelay == 0)
         {
            screenGraphics.setClip(0, 0, 176, 208);
            if (hudMode == 1)
            {
               drawButtonFrame(hudWidth - 84 - 10, hudHeight + 14 + -(-statusX + (-2 - mapWidth)) * 26 + 5, 84, 15, -1, -1,
                     false, 0, -2236963);
               drawTextById(spriteIds[cellIndexes[wrapIndex(hudX + statusX, 0, columnCount - 1)] + 1], hudWidth - 84 - 10,
                     hudHeight + 14 + -(-statusX + (-2 - mapWidth)) * 26 + 5, 84, 15, 2560, false);
            }
            else
            {
               drawButtonFrame(hudWidth + 26 + 10, hudHeight + 14 + -(-statusX + (-2 - mapWidth)) * 26 + 5, 84, 15, -1, -1,
                     false, 0, -2236963);
               drawTextById(spriteIds[cellIndexes[wrapIndex(hudX + statusX, 0, columnCount - 1)] + 1], hudWidth + 26 + 10,
                     hudHeight + 14 + -(-statusX + (-2 - mapWidth)) * 26 + 5, 84, 15, 2560, false);
            }
         }
         hudSprites[3].setCurrentLayer(0);
         // The top bit of the state word is masked off. The cursor stays shown only in state 17.
         if ((slotFlags[stackTop] & 0x7fffffff) != 17)
         {
            setSpriteFlag(actionCodes[4], false);
            return;
         }
         setSpriteFlag(actionCodes[4], true);
         return;
      }
      if (phase == 0)
      {
         Sound.play(88);
         queueItem(11);
         setCellFlags(8, 8, 768, 768);
         pushCursor(slotX[0] << 8, slotY[0] << 8, 262160, cursorMinX[cursorTop], cursorMaxX[cursorTop],
               cursorMinY[cursorTop], cursorMaxY[cursorTop], 0);
         int x = toScreenX(cursorX[cursorTop] >> 8);
         int y = toScreenY(cursorY[cursorTop] >> 8);
         rowCount = clamp(columnCount, 1, 4);
         // Java division truncates toward zero, so rowCount 1, 2, 3, 4 give mapWidth -1, -1,
         // 0, 0 and mapHeight -2, -1, -1, 0.
         mapWidth = (4 - rowCount) / -2;
         mapHeight = (5 - rowCount) / -2;
         // 14-pixel caps above and below plus 26 per slot; four items give 132.
         int height = 14 + rowCount * 26 + 14;
         // Place the list beside the entity, on whichever side has room
         if (x + 11 + 26 + 33 < 176)
         {
            x += 11;
         }
         else
         {
            x -= 37;
         }
         // 88 is half the screen width. A list on the right half puts its 84-pixel label to the
         // left (hudMode 1). Otherwise the label goes right, and the list is pushed left until
         // the label fits.
         if (x > 88)
         {
            hudMode = 1;
         }
         else
         {
            hudMode = 0;
            if (x + 26 + 11 + 84 > 176)
            {
               x -= x + 26 + 11 + 84 - 176;
            }
         }
         // Keeps the list between y 16 and 160. With a height of 132 the top can range from 16 to
         // 28.
         int top = clamp(y - (height >> 1), 16, 160 - height);
         hudWidth = x;
         hudHeight = top;
         statusChanged = false;
         statusValue = 0;
         statusTimer = 0;
         statusBlink = false;
         hudY = hudX;
         actionCodes[4] = releaseSprite(actionCodes[4]);
         hudOffsetX = hudWidth + 26 - 3;
         hudOffsetY = hudHeight + mapWidth * 26 + 66 + 8;
         int cursorFrame = 2;
         if (hudMode == 0)
         {
            hudOffsetX = hudWidth + 3;
            cursorFrame = 3;
         }
         actionCodes[4] = releaseSprite(actionCodes[4]);
         actionCodes[4] = createSpriteInternal(hudSprites[4], 0, hudOffsetX, hudOffsetY, cursorFrame, 5, 2, false, false, -1, -1, 0, 0, 2);
         setSpriteClipPreset(actionCodes[4], 2);
         clearInput();
         setFlag(8, 1);
         return;
      }
      if (phase == 1)
      {
         setCurrentSlot(-1, 0);
         actionCodes[4] = releaseSprite(actionCodes[4]);
         setCellFlags(8, 8, 768, 768);
         setCellHighlight(8, 8, true);
         setBit(8, 6);
         statusX = 0;
         popCursor(false, true);
         return;
      }
      if (phase == 5)
      {
         setCursorActive(false);
         selectSlot(allies[activeItem].props[7]);
         int bonus;
         if (currentLevel != 0)
         {
            bonus = player.props[8];
         }
         else
         {
            bonus = 0;
         }
         setSlotPanels(6405, 5, bonus, player.props[9]);
         playEffect(8);
         setCellHighlight(8, 6, true);
         if (hudY == hudX || !hudVisible)
         {
            initScroll(hudX);
         }
         setSpriteFlag(actionCodes[4], true);
         setCursorActive(false);
         clearInput();
         setFlag(8, 1);
         setCellFlags(8, 8, 768, 768);
         setCellHighlight(8, 8, true);
         return;
      }
      if (phase == 4)
      {
         setSpriteFlag(actionCodes[4], false);
         actionCodes[7] = releaseSprite(actionCodes[7]);
         clearCellFlags(8, 8, 768);
         setCellHighlight(8, 8, false);
      }
   }

   /**
    * Paints the tile-matching board: background, the timer bar in mode 0 or 1, and both tile grids
    * with one colored cell per compared tile. It also draws the names of the current choice and
    * the selected character.
    */
   private static void paintMatchBoard(Graphics g)
   {
      g.setClip(0, 0, 176, 208);
      if (shadowSprite != null)
      {
         shadowSprite.drawFrame(g, 0, 0, 0, 0);
      }
      pushKey(20);
      drawLayer(g, 8, true);
      if (shadowMode > 4)
      {
         if (playerDirection[0] > -1 && (playerState[0] == 0 || playerState[0] == 1))
         {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            BitmapFont bar = hudSprites[10];
            g.setClip(0, 147, playerX[0], playerY[0]);
            bar.drawFrame(g, playerFrame[0], 0, 147, 0);
            if (playerState[0] == 0)
            {
               // playerSpeedX[0] must not be zero. Example: width 60, value 15, max 60 gives a
               // 45-pixel front in mode 0, which shrinks as the value grows, and 15 pixels in mode
               // 1, which grows with it.
               g.setClip(0, 147, playerX[0] - playerSpeedY[0] * playerX[0] / playerSpeedX[0], playerY[0]);
            }
            else
            {
               g.setClip(0, 147, playerSpeedY[0] * playerX[0] / playerSpeedX[0], playerY[0]);
            }
            bar.drawFrame(g, playerLives[0], 0, 147, 0);
            // Restores the clip the caller had, which the bar drawing narrowed.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
         }
         drawTextById(7696, 2, 150, 80, 10, 2048, false);
         drawMapLayer(g, 0, 176, 8, 46, 16);
         drawMapLayer(g, 0, 176, 101, 36, 17);
         for (int cell = 0; cell < attackPowerValue; cell++)
         {
            int columns = getCellPixelWidth(16) / 16;
            int total = columns * (getCellPixelHeight(16) / 16);
            if (cell < total)
            {
               int matches = 0;
               int color = -38400;
               int column = cell % columns;
               // Example: with 5 columns, cell 12 is column 2, row 2.
               int row = (cell - column) / columns;
               // A cell turns green when both layers hold the same tile
               if (getTileCode(16, row, column) == getTileCode(17, row, column))
               {
                  matches++;
                  color = -16711936;
               }
               int cellX = 101 + (column << 4);
               int cellY = 36 + (row << 4);
               if (row == attackPowerValue / columns - 1)
               {
                  // The division happens first: comboTimer 3 and attackDelay 2 give 16 / 3 * 2 =
                  // 10 pixels. comboTimer must not be zero.
                  drawScanlines(color, cellX, cellY, 16, 16 / comboTimer * attackDelay, 2, backBuffer);
               }
               else
               {
                  drawScanlines(color, cellX, cellY, 16, 16, 2, backBuffer);
               }
               int percent = matches * 100 / total;
            }
         }
         drawTextById(levelTable[healthTable[(attackX[attackRange] + 3 + 1) * 3 + 1] >> 8][1], 3, 128, 171, 18, 2560,
               false);
         drawTextById(levelTable[healthTable[(shadowOffset + 3 + 1) * 3 + 1] >> 8][1], 3, 1, 171, 18, 2560, false);
      }
   }

   /**
    * Builds up to five choices: the selected character plus other characters of the same group
    * that pass the rule of the list the character was chosen in (its hint, actionX, which
    * drawSelection tests with the same rule). Each choice carries its value from column 15 of levelTable, and
    * entries with value -1 are skipped.
    */
   private static void buildChoices()
   {
      // Each character owns three shorts in healthTable, starting at (id + 4) * 3. The high
      // byte of the second short selects its levelTable row. Character 0 starts at 12, which is
      // where the loop below begins.
      int base = (shadowOffset + 3 + 1) * 3;
      // The extra slot holds the selected character. countMatchingTiles must count at least as many
      // entries as the loop accepts, or the writes into ids run past the end.
      int total = countMatchingTiles(actionX, levelTable[healthTable[base + 1] >> 8][13]) + 1;
      short group = levelTable[healthTable[base + 1] >> 8][13];
      int[] values = new int[total];
      int[] ids = new int[total];
      int found = 0;
      ids[0] = shadowOffset;
      found++;
      values[0] = levelTable[healthTable[base + 1] >> 8][15];
      int offset = 12;
      for (int i = 0; i < 95; i++)
      {
         if (offset != -1 && shadowOffset != i && levelTable[healthTable[offset + 1] >> 8][15] != -1
               && matchesTileRule(actionX, group, offset))
         {
            ids[found] = i;
            values[found++] = levelTable[healthTable[offset + 1] >> 8][15];
         }
         offset += 3;
      }
      shuffleChoices(ids, values);
      // At most five choices are kept. The shuffle before the cut decides which ones.
      if (total > 5)
      {
         total = 5;
      }
      attackY = new int[total];
      attackX = new int[total];
      int duplicate = -1;
      int count = 0;
      // duplicate ends as the last index whose value equals the value at index 0.
      for (int i = 0; i < ids.length; i++)
      {
         if (i > 0 && values[0] == values[i])
         {
            duplicate = i;
         }
      }
      // Keep an entry with the same value as the first one among the offered choices
      if (duplicate != -1)
      {
         attackY[0] = values[0];
         count++;
         attackX[0] = ids[0];
         attackY[1] = values[duplicate];
         count++;
         attackX[1] = ids[duplicate];
         for (int i = 1; i < ids.length && count < attackX.length; i++)
         {
            if (duplicate != i)
            {
               attackX[count] = ids[i];
               attackY[count++] = values[i];
            }
         }
      }
      else
      {
         for (int i = 0; i < ids.length && count < attackX.length; i++)
         {
            attackX[count] = ids[i];
            attackY[count++] = values[i];
         }
      }
      shuffleChoices(attackX, attackY);
      attackRange = 0;
   }

   /**
    * Shuffles ids and values in step, so each id keeps its value. The generator is seeded from the
    * clock.
    */
   private static void shuffleChoices(int[] ids, int[] values)
   {
      Random random = new Random(System.currentTimeMillis());
      if (values != null && values.length > 2)
      {
         for (int i = 1; i < ids.length; i++)
         {
            int j;
            // j == 0 is skipped, so index 0 is never swapped. As long as there is more than one
            // entry, the first entry stays first.
            if ((j = Math.abs(random.nextInt()) % i) != 0)
            {
               int value = values[j];
               values[j] = values[i];
               values[i] = value;
               int id = ids[j];
               ids[j] = ids[i];
               ids[i] = id;
            }
         }
      }
      // Do not leave two equal values at the front
      if (values != null && values.length > 2 && values[0] == values[1])
      {
         // j falls in 2 to length - 1, so slot 0 is untouched. The length check above keeps the
         // modulus at least 1.
         int j = Math.abs(random.nextInt()) % (values.length - 2) + 2;
         int value = values[1];
         values[1] = values[j];
         values[j] = value;
         int id = ids[1];
         ids[1] = ids[j];
         ids[j] = id;
      }
      // In this mode the value 187 always takes the last slot
      if (comboStep == 1)
      {
         boolean present = false;
         int last = values.length - 1;
         for (int i = 1; i < values.length; i++)
         {
            if (values[i] == 187)
            {
               present = true;
               if (i != last)
               {
                  int value = values[last];
                  values[last] = values[i];
                  values[i] = value;
                  int id = ids[last];
                  ids[last] = ids[i];
                  ids[i] = id;
               }
            }
         }
         // With a single entry, last is 0 and the loop does not run, so slot 0 itself becomes id 1
         // with value 187.
         if (!present)
         {
            ids[last] = 1;
            values[last] = 187;
         }
      }
   }

   /**
    * Paged credits screen. The text comes from resource 10240, with the MIDlet version written in.
    */
   private static void updateCredits(int state, int phase)
   {
      if (phase == 2)
      {
         // For the first five frames input is ignored, and the paint phase only clears the screen
         // to black.
         if (mapIndex < 5)
         {
            mapIndex++;
            return;
         }
         // When opened from the menu, the credits close on key 131072; otherwise they close on
         // 65536. Command 5 closes them either way.
         if (!cameraLocked && isKeyPressed(65536) || cameraLocked && isKeyPressed(131072) || removeKey(5))
         {
            if (cameraLocked)
            {
               showMap = true;
            }
            if (cameraLocked)
            {
               if (Platform.isMenuEnabled())
               {
                  writeCommand(24, 0, false);
               }
               else
               {
                  executeOpcode(37, 1);
               }
            }
            else
            {
               popState();
            }
         }
         else if (isKeyPressed(8256))
         {
            // Paging wraps around in both directions.
            if (++scrollX >= scrollY)
            {
               scrollX = 0;
            }
         }
         else if (isKeyPressed(2064) && --scrollX < 0)
         {
            scrollX = scrollY - 1;
         }
         dispatchQueued(state);
         eventDelay += frameDelta;
         return;
      }
      if (phase == 3)
      {
         if (mapIndex < 5)
         {
            backBuffer.setColor(0);
            backBuffer.setClip(0, 0, 176, 208);
            backBuffer.fillRect(0, 0, 176, 208);
            return;
         }
         int lineHeight = 6 + fonts[0].getLineSpacing();
         paintPanel(actionIndex[state], 0, 0);
         backBuffer.setClip(0, 16, 176, 148);
         // One line less than fits is used. Example: font height 10 gives lineHeight 16, 148 / 16
         // - 1 = 8 lines, and top = 16 + (148 - 128) / 2 = 26.
         int linesPerPage = 148 / lineHeight - 1;
         int top = 16 + (148 - lineHeight * linesPerPage >> 1);
         int start = scrollX * linesPerPage;
         int end = start + linesPerPage;
         if (end > cellBytes.length)
         {
            end = cellBytes.length;
         }
         int line = start;
         int row = 0;
         while (line < end)
         {
            fonts[0].drawString(backBuffer, cellBytes[line], 88, top + lineHeight * row, 17);
            line++;
            row++;
         }
         backBuffer.setClip(0, 182, 176, 10);
         backBuffer.setColor(16237568);
         // Page arrows on both sides of the page number
         for (int i = 0; i < 3; i++)
         {
            backBuffer.drawLine(i + 6, 186 - i, i + 6, i + 186);
            backBuffer.drawLine(170 - i, 186 - i, 170 - i, i + 186);
         }
         byte[] pageText = ("" + (scrollX + 1) + "/" + scrollY).getBytes();
         fonts[0].setCurrentLayer(0);
         fonts[0].drawString(backBuffer, pageText, 88, 183, 17);
         if (cameraLocked)
         {
            setSoftKeys(0, 1);
            drawIconBar();
            return;
         }
      }
      else
      {
         if (phase == 0)
         {
            mapIndex = 0;
            queueItem(7);
            setSoftKeyLabels(5, -1);
            if (!cameraLocked && effects[2] == null)
            {
               effects[2] = loadSprite(95, 0, true, 0);
            }
            byte[] version = ((MIDlet) midlet).getAppProperty("MIDlet-Version").getBytes();
            byte[] text = getChunk(10240);
            fonts[0].wrapLines(text, 171, false);
            mapFlags = getChunk(10240);
            // Write the version over the "X." placeholder, followed by a line break
            int pos = 0;
            while (pos < mapFlags.length)
            {
               // 88 and 46 are the ASCII codes of 'X' and '.'.
               if (mapFlags[pos] != 88 || mapFlags[pos + 1] != 46)
               {
                  pos++;
                  continue;
               }
               // The byte just past where the version ends gets a carriage return (13), then the
               // version is copied over the placeholder. The text must hold at least
               // version.length + 1 bytes from pos.
               mapFlags[pos + version.length] = 13;
               for (int i = 0; i < version.length; i++)
               {
                  mapFlags[pos++] = version[i];
               }
               break;
            }
            int lineHeight = 6 + fonts[0].getLineSpacing();
            int length = mapFlags.length;
            int lines = 1;
            // eventQueue must hold one more entry than there are lines. The last entry marks the
            // end of the text.
            int[] offsets = eventQueue;
            offsets[0] = 0;
            for (int i = 0; i < length; i++)
            {
               byte c;
               if ((c = mapFlags[i]) == 10 || c == 13)
               {
                  offsets[lines++] = i;
               }
            }
            offsets[lines] = length;
            eventTimer = -148;
            eventDelay = 0;
            cellBytes = new byte[lines][];
            for (int i = 0; i < lines; i++)
            {
               cellBytes[i] = new byte[offsets[i + 1] - offsets[i]];
               System.arraycopy(text, offsets[i], cellBytes[i], 0, offsets[i + 1] - offsets[i]);
            }
            mapLayers[40] = null;
            scrollX = 0;
            int linesPerPage = 148 / lineHeight - 1;
            // The page count rounds up: 20 lines at 8 per page give 3 pages.
            scrollY = lines / linesPerPage + (lines % linesPerPage != 0 ? 1 : 0);
            removeKey(5);
            return;
         }
         if (phase == 1)
         {
            mapLayers[40] = null;
            cellBytes = null;
            cameraLocked = false;
            return;
         }
         if (phase != 5 && phase == 4)
         {
            popCursor(false, true);
         }
      }
   }

   private static void loadCommandTemplate(int template)
   {
      // Each command is 14 shorts. The copy fills slot endingStep without advancing it.
      System.arraycopy(popupTemplates, template * 14, creditY, endingStep * 14, 14);
   }

   private static void setCommandParam(int slot, int value)
   {
      // A value of -1 keeps the template's value.
      if (value != -1)
      {
         creditY[endingStep * 14 + slot] = (short) value;
      }
   }

   private static int getLastCommandParam(int slot)
   {
      // Reads the record just before endingStep, so endingStep must be at least 1.
      return creditY[(endingStep - 1) * 14 + slot];
   }

   private static void queueCommand(int type, int arg1, int arg2, int arg3)
   {
      // While busy the command is kept for later
      if (isBusy() && gridSize != 5)
      {
         spawnTable[spawnCount][0] = type;
         spawnTable[spawnCount][1] = arg1;
         spawnTable[spawnCount][2] = arg2;
         spawnTable[spawnCount++][3] = arg3;
         return;
      }
      loadCommandTemplate(0);
      setCommandParam(0, type);
      setCommandParam(1, arg1);
      setCommandParam(2, arg2);
      setCommandParam(3, arg3);
      // Slot 8 gets a time 25 units past the current viewY.
      setCommandParam(8, viewY + 25);
      pushState(15);
   }

    // Keys. keyPressed sets a key's bit in both masks; paint turns them into this frame's
    // pressed keys (keysPressed) and the held keys (keysHeld).

    protected final void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        pendingPressed |= bit;
        pendingHeld |= bit;
    }

    protected final void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        pendingHeld &= ~bit;
        pendingReleased |= bit;
    }

    /**
     * Digits are bits 0 to 9, then up 10, left 11, down 12, right 13, '*' 14, '#' 15, the right
     * soft key 16, the left soft key 17 and fire 18.
     */
    static int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            return 1 << (keyCode - KEY_NUM0);
        switch (keyCode) {
            case -1: return 1 << 10;
            case -3: return 1 << 11;
            case -2: return 1 << 12;
            case -4: return 1 << 13;
            case KEY_STAR: return 1 << 14;
            case KEY_POUND: return 1 << 15;
            case -7: return 1 << 16;
            case -6: return 1 << 17;
            case -5: return 1 << 18;
        }
        return 0;
    }

    private static boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    private static boolean isKeyHeld(int mask) {
        return (keysHeld & mask) != 0;
    }

    private static boolean anyKeyPressed() {
        return keysPressed != 0;
    }

    private static void clearInput() {
        keysPressed = 0;
        keysHeld = 0;
        pendingPressed = 0;
        pendingHeld = 0;
    }

    // Resource files. File "/a" holds archive a: an int count, then count entries, each an int
    // length and its bytes. Resource ids run through the archives in order, and saveData maps
    // each id to its archive.

    private static void loadArchiveIndex() {
        byte[] index = new byte[0];
        int archive = 0;
        for (DataInputStream dis; (dis = openDataFile(archive)) != null; archive++) {
            try {
                byte[] grown = new byte[index.length + dis.readInt()];
                dis.close();
                System.arraycopy(index, 0, grown, 0, index.length);
                for (int i = index.length; i < grown.length; i++)
                    grown[i] = (byte) archive;
                index = grown;
            } catch (Exception e) {
            }
        }
        saveData = index;
        archiveCache = new byte[archive][][];
    }

    private static DataInputStream openDataFile(int file) {
        java.io.InputStream in = GameCanvas.class.getResourceAsStream("/" + file);
        return in == null ? null : new DataInputStream(in);
    }

    private static DataInputStream openDataStream(int id) {
        return new DataInputStream(new ByteArrayInputStream(getArchive(id)));
    }

    private static void loadDataBlock(int archive) {
        if (archiveCache[archive] == null) {
            try {
                DataInputStream dis = openDataFile(archive);
                byte[][] block = new byte[dis.readInt()][];
                for (int i = 0; i < block.length; i++) {
                    block[i] = new byte[dis.readInt()];
                    dis.readFully(block[i]);
                }
                dis.close();
                archiveCache[archive] = block;
            } catch (Exception e) {
            }
        }
    }

    /** The bytes of resource id, from its loaded archive or else read from its file. */
    static byte[] getArchive(int id) {
        int archive = saveData[id];
        int base = id;
        while (base > 0 && saveData[base - 1] == archive)
            base--;
        if (archiveCache[archive] != null)
            return archiveCache[archive][id - base];
        try {
            DataInputStream dis = openDataFile(archive);
            dis.readInt();
            byte[] data = null;
            for (int i = base; i <= id; i++) {
                data = new byte[dis.readInt()];
                dis.readFully(data);
            }
            dis.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static void clearArchiveCache() {
        for (int i = 0; i < archiveCache.length; i++)
            archiveCache[i] = null;
    }

    /** Text id = chunk << 8 | entry; an id outside the loaded chunks gives null. */
    private static byte[] getChunk(int textId) {
        if (textId < 0 || mapLayers == null || (textId >> 8) >= mapLayers.length)
            return null;
        byte[][] chunk = loadChunk(textId >> 8);
        return chunk == null || (textId & 0xFF) >= chunk.length ? null : chunk[textId & 0xFF];
    }

    // Panels. dirtyCounts[panel] holds the repaint flags (1 and 2 whole panel, 4 clipped),
    // bitFlags[panel] one dirty bit per cell.

    private static void setFlag(int panel, int mask) {
        dirtyCounts[panel] |= mask;
    }

    private static boolean hasItemFlag(int panel, int mask) {
        return (dirtyCounts[panel] & mask) != 0;
    }

    private static void setBit(int panel, int cell) {
        bitFlags[panel] |= 1 << cell;
    }

    private static void clearBit(int panel, int cell) {
        bitFlags[panel] &= ~(1 << cell);
    }

    private static boolean hasBit(int panel, int cell) {
        return (bitFlags[panel] & (1 << cell)) != 0;
    }

    // Menus: commandTable (menuRows) rows of {flags, text id, opcode, opcode flags} entries,
    // and the list slots built from them.

    private static void setState(int row, int entry, int flags) {
        menuRows[row][entry << 2] = (short) flags;
    }

    private static int getState(int row, int entry) {
        return menuRows[row][entry << 2];
    }

    private static void resetListState(int slot) {
        frameCursors[slot] = 0;
        levelMaxes[slot] = 0;
        lastVisible[slot] = 0;
    }

    private static int currentEntry() {
        return animTable[activeSlot][frameCursors[activeSlot]];
    }

    private static boolean canMoveNext(int step) {
        return moveCursor(frameCursors[activeSlot] + step, false);
    }

    private static boolean canMovePrevious(int step) {
        return moveCursor(frameCursors[activeSlot] - step, false);
    }

    private static void saveCursor() {
        animFrameMax[activeSlot] = frameCursors[activeSlot];
    }

    /** Opens panel as a full-screen menu (state 14). */
    private static void writeCommand(int panel, int selection, boolean keep) {
        pushState(14);
        queueItem(panel);
    }

    /** Builds the list of menu row panel into slot with selection highlighted. */
    private static void handleMenu(int panel, int selection, int slot) {
        buildPanel(panel, 2560, slot);
        frameCursors[slot] = selection;
        menuSelection = (byte) selection;
    }

    // The two timed screen bands (0 bottom, 1 top). slotRewards holds 7 ints a band: the
    // settings copied when it starts, its running time [5] and its running flag [6]; slotCosts
    // holds 8: from and to layer, x, y, width, enabled [5] and the two durations [6], [7].

    private static void initClipRegions() {
        slotRewards = new int[14];
        slotCosts = new int[16];
    }

    /** Restarts band's timer from settings of band source, running or not. */
    private static void copyClipRegionA(int band, int source, int running) {
        System.arraycopy(slotCosts, source << 3, slotRewards, band * 7, 5);
        slotRewards[band * 7 + 5] = 0;
        slotRewards[band * 7 + 6] = running;
    }

    private static void setClipRegionB(int band, int from, int to, int x, int y, int width, int enabled, int duration) {
        int b = band << 3;
        slotCosts[b] = from;
        slotCosts[b + 1] = to;
        slotCosts[b + 2] = x;
        slotCosts[b + 3] = y;
        slotCosts[b + 4] = width;
        slotCosts[b + 5] = enabled;
        slotCosts[b + 6] = duration;
        slotCosts[b + 7] = duration;
    }

    /** Sets the durations of both bands. */
    private static void updateFontHeight(int duration) {
        slotCosts[6] = slotCosts[7] = slotCosts[14] = slotCosts[15] = duration;
    }

    /** A running band is uncovered over its duration: the part still covered is painted black. */
    private static void paintClipRegions(Graphics g) {
        for (int band = 0; band < 2; band++) {
            int a = band * 7;
            int b = band << 3;
            if (slotRewards[a + 6] == 1 && slotCosts[b + 5] == 1 && slotCosts[b + 6] > 0) {
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(slotCosts[b + 2], slotCosts[b + 3], slotCosts[b + 4], 16 - 16 * slotRewards[a + 5] / slotCosts[b + 6]);
            }
        }
    }

    /** The numbered sound effects are resources 80 + n. */
    private static void playEffect(int effect) {
        Sound.play(80 + effect);
    }

    /** Keeps the item cursor on its row. */
    private static void updateCursor() {
        setSpritePosition(actionCodes[4], hudOffsetX, hudOffsetY);
    }

    /**
     * Operand bytes of a script command: from enemyKinds for 100 and up, else fixed by the
     * command: 37, 38, 39 take 2, 4, 6; 34, 35, 36 a 2-byte lead plus the same.
     */
    private static int operandLength(int opcode) {
        if (opcode >= 100)
            return lookupOpcode(opcode);
        switch (opcode) {
            case 37: case 38: case 39:
                return (opcode - 34) % 3 + 1 << 1;
            case 34: case 35: case 36:
                return 2 + ((opcode - 34) % 3 + 1 << 1);
            case 11: case 12: case 21: case 31: case 41:
            case 23: case 24: case 43: case 44:
                return 4;
            case 13:
                return 5;
            case 22: case 32: case 42:
                return 1;
        }
        return 0;
    }

    /** Sends a state's events to its handler; states without one run only the shared code. */
    private static void handleState(int state, int slot, int event) {
        switch (state) {
            case 6:
                // Boot: the three boot queues, then the loader runs them.
                if (event == 0) {
                    buildLoadQueue(0);
                    buildLoadQueue(1);
                    buildLoadQueue(2);
                    pushState(8);
                }
                break;
            case 8:
                runLoader(slot, event);
                break;
            case 24:
                runScope(event);
                break;
            case 27:
                runBrush(slot, event);
                break;
            case 5:
                runCategoryMenu(slot, event);
                break;
            case 7:
                runInterrogation(slot, event);
                break;
            case 17:
                updateItemSelect(slot, event);
                break;
            case 9:
                updateCredits(slot, event);
                break;
            case 1:
            case 2:
            case 3:
                // The game session, at the bottom of the stack while a level is played: event 0
                // loads the level its argument names, the first activation sets up the view and
                // the cursor frame (kept while other states cover it), and leaving unloads the
                // level. 2 and 3 share its update and paint.
                if (event == 0 && state == 1) {
                    currentLevel = readInt32BE(scriptBytes, frameAddresses[stackTop]);
                    queueLevelEvents(currentLevel, false);
                    pushState(8);
                } else if (event == 4 && state == 1 && cursorTop >= 0) {
                    // The cursor hides while another state covers the session.
                    setCursorActive(false);
                    updateSpriteVisibility();
                } else if (event == 5 && state == 1) {
                    // The view, the camera bounds and the cursor frame are set up once a level;
                    // the HUD halves that the # and * shortcuts need come back on every return.
                    if (cursorTop < 0) {
                        setViewport(animFrames[0], animFrames[1], animFrames[2], animFrames[3]);
                        slotFrames[0] = 0;
                        slotColors[0] = player.props[13];
                        slotTargets[0] = 0;
                        slotOffsets[0] = player.props[14];
                        slotSpeeds[0] = 2;
                        scrollSpeedX = player.props[13];
                        scrollSpeedY = player.props[14];
                        pushCursor(player.props[4] << 8, player.props[5] << 8, player.props[6], 0, scrollSpeedX, 0, scrollSpeedY, 0);
                        loadRowTiles(currentLevel);
                        refreshColumnTiles();
                    }
                    setCursorActive(true);
                    setSlotPanels(-1, 5, player.props[8], player.props[9]);
                } else if (event == 2) {
                    moveTopCursor();
                    updateView();
                    updateEntries();
                    runScripts(frameDelta);
                    handleFireInput();
                    if (isKeyPressed(262176))
                        updateSelection();
                } else if (event == 3) {
                    paintScene(backBuffer);
                    if (itemFlags[26] != 2 && (actionCount & 8) == 8)
                        updateEntityTargets();
                    pushKey(20);
                } else if (event == 1 && state == 1 && actors != null) {
                    popCursor(false, false);
                    releaseAll();
                    reset();
                    releasePending();
                    activeItem = -1;
                }
                break;
            case 0:
                // Dialog box over the scene: the texts that writeHeader queued, three lines a
                // page. Fire, 5 or the left soft key turns the page, then shows the next text,
                // then closes the box and wakes a script that waits for it.
                if (event == 0) {
                    pathBuffer[pathLength++] = (short) readInt32BE(scriptBytes, frameAddresses[stackTop]);
                    if (pathIndex == 0) {
                        pathIndex = 1;
                        resetSequence();
                    }
                    updateFrames();
                } else if (event == 2 && isKeyPressed(393248)) {
                    if (advanceSequence()) {
                        updateFrames();
                    } else if (hasPending()) {
                        pathIndex++;
                        resetSequence();
                        updateFrames();
                    } else {
                        resetQueue();
                        resetSequence();
                        actionCodes[26] = releaseSprite(actionCodes[26]);
                        actionCodes[27] = releaseSprite(actionCodes[27]);
                        while (currentStateId() == 0)
                            popState();
                        if (isLocked())
                            pushKey(13);
                    }
                } else if (event == 3) {
                    paintStateBelow(slot, 3);
                    drawButtonFrame(8, 110, 160, 48, -1, -1, false, 0, -2236963);
                    drawHeader(8, 110, 160, turnTimer, musicNotes[turnPhase]);
                    setSpritePosition(actionCodes[26], 160, 114);
                    setSpritePosition(actionCodes[27], 160, 150);
                }
                break;
            case 4:
                // One category of the tools menu: its people or things (left and right), the
                // facts found about each (up and down). Arguments: category, first unit, hint,
                // a byte count. Category 3, which a script opens over an interrogation, lists
                // the units of 2 and offers both soft keys, one of them opcode 44's.
                if (event == 0) {
                    writePos = frameAddresses[stackTop];
                    actionType = readInt32BE(scriptBytes, writePos);
                    int first = readInt32BE(scriptBytes, writePos + 4);
                    actionX = readInt32BE(scriptBytes, writePos + 8);
                    actionPhase = scriptBytes[writePos + 12];
                    queueItem(actionType == 0 ? 5 : 4);
                    if (actionType == 0) {
                        confirmOptions = collectMatches(0, -1, 2, 3, true);
                    } else if (actionType == 1) {
                        confirmOptions = collectMatches(0, -1, 100, 104, true);
                    } else {
                        confirmOptions = collectMatches(0, -1, 4, 99, true);
                    }
                    drawSelection(first, slot);
                } else if (event == 2) {
                    activeSlot = 4;
                    if (showingEvidence) {
                        // Shown (opcode 44): the unit shown is chosen; over an interrogation it
                        // is the evidence, by its record index, which a door's props[0] names.
                        showingEvidence = false;
                        shownEvidence = confirmOptions[confirmIndex];
                        popState();
                    } else if (isKeyPressed(4352)) {
                        canMoveNext(1);
                    } else if (isKeyPressed(1028)) {
                        canMovePrevious(1);
                    } else if (isKeyPressed(8256)) {
                        drawSelection(confirmIndex + 1, slot);
                    } else if (isKeyPressed(2064)) {
                        drawSelection(confirmIndex - 1, slot);
                    }
                } else if (event == 3) {
                    activeSlot = 4;
                    paintPanel(actionIndex[slot], 0, 0);
                } else if (event == 1) {
                    // a script that opened the list and waits for it goes on
                    if (isLocked())
                        pushKey(13);
                    resetPanel(4);
                    resetListState(4);
                    actionSprite = null;
                    setSpriteFlag(actionCodes[20], false);
                    setSpriteFlag(actionCodes[21], false);
                    // the tools menu below comes back on this category; 3 was opened by a script
                    if (actionType < 3)
                        hitTarget = actionType;
                    activeSlot = 2;
                }
                break;
            case 18:
                // The lab over the session, with its argument as the lab's option: scripts and
                // the shortcuts go on, and '#' (event 267 from command 48) leaves it. Option 1 is
                // the comparison board: the sample, the record last shown in the tools list's
                // third category, in layer 16, and the candidate shown (1 to n - 1) in 17.
                if (event == 0) {
                    highlightedOption = readInt32BE(scriptBytes, frameAddresses[stackTop]);
                    shadowMode = 0;
                    if (highlightedOption == 1) {
                        shadowOffset = animFrame - 4;
                        buildChoices();
                        loadTileset(207, attackY[0], 0, 0, 0, 16);
                        comboTimer = 8;
                        // with no candidate the board stays hidden
                        if (attackX.length > 1)
                            shadowMode = 3;
                    }
                } else if (event == 2) {
                    runScripts(frameDelta);
                    handleFireInput();
                    if (highlightedOption == 1 && shadowMode >= 3) {
                        int step = isKeyPressed(8256) ? 1 : isKeyPressed(2064) ? -1 : 0;
                        if (shadowMode == 3 || step != 0) {
                            // the next candidate (opcode 33 after a miss) or the one beside, and
                            // its reveal from the start
                            attackRange = wrapIndex(attackRange - 1 + (step == 0 ? 1 : step), 0, attackX.length - 2) + 1;
                            loadTileset(207, attackY[attackRange], 0, 0, 0, 17);
                            initBattle(0, 0, 0, 0);
                            playerDirection[0] = 0;
                            attackPowerValue = 0;
                            attackDelay = comboTimer;
                            shadowMode = 5;
                        } else if (shadowMode == 5) {
                            // a row at a time, each growing over comboTimer frames; the bar runs
                            // down with the cells revealed
                            int columns = getCellPixelWidth(16) / 16;
                            int total = columns * (getCellPixelHeight(16) / 16);
                            if (attackDelay < comboTimer) {
                                attackDelay++;
                            } else if (attackPowerValue < total) {
                                attackPowerValue += columns;
                                attackDelay = 1;
                            } else {
                                shadowMode = 6;
                            }
                            playerSpeedY[0] = playerSpeedX[0] * attackPowerValue / total;
                        } else if (removeKey(269)) {
                            // button 24 (opcode 32): the level's script 30 for a match, 31 for a miss
                            startScript(sameTiles(0, 0) ? 30 : 31);
                        }
                    }
                    if (removeKey(267))
                        popState();
                } else if (event == 3) {
                    paintStateBelow(slot, 3);
                    paintMatchBoard(backBuffer);
                } else if (event == 1) {
                    highlightedOption = -1;
                }
                break;
            case 11:
                // Main menu: panel 6 with the list of menu row 6. Continue is offered only with
                // a saved game.
                if (event == 0) {
                    queueItem(6);
                } else if (event == 5) {
                    activeSlot = 0;
                    setState(6, 1, hasSaveData() ? 4 : 1);
                    buildPanel(6, 2560, 0);
                } else if (event == 2) {
                    activeSlot = 0;
                    menuKeys(6);
                } else if (event == 3) {
                    activeSlot = 0;
                    paintPanel(actionIndex[slot], 0, 0);
                }
                break;
            case 12:
                // The end of a case, which replaced the session (opcode 23): the share of right
                // questions is the open case's score, kept as the mode's best when higher and
                // saved with the game; panel 23 shows the case's name and the score, and 5 or fire
                // goes to the main menu as Quit to menu does.
                if (event == 0) {
                    computeAccuracy();
                    int solved = findTopSlot();
                    if (itemFlags[18] > bestScores[itemFlags[26]][solved])
                        bestScores[itemFlags[26]][solved] = itemFlags[18];
                    // saved as command 38 saves: enableAll's section 3 holds the scores
                    enableAll();
                    enableGroup();
                    saveRecords();
                    queueItem(23);
                    setCellValue(1, 23, 1, 5143 + solved);
                    setCellValue(1, 23, 2, itemFlags[18]);
                } else if (event == 2 && isKeyPressed(262176)) {
                    // nonzero flags: no level is left to reload from the save
                    executeOpcode(37, 1);
                } else if (event == 3) {
                    paintPanel(actionIndex[slot], 0, 0);
                }
                break;
            case 14:
                // A full-screen panel with the list its opener built in slot 0. Fire presses the
                // panel's third button; on the statistics panel the highlighted mode is shown.
                activeSlot = 0;
                if (event == 2) {
                    if (isKeyPressed(4352)) {
                        canMoveNext(1);
                    } else if (isKeyPressed(1028)) {
                        canMovePrevious(1);
                    }
                    if (menuSelection != frameCursors[0]) {
                        menuSelection = (byte) frameCursors[0];
                        if (actionIndex[slot] == 21)
                            drawRoundStats();
                    }
                    if (isKeyPressed(262176) && panelSoftKeys[actionIndex[slot]][2] >= 0) {
                        executeOpcode(softKeyButtons[panelSoftKeys[actionIndex[slot]][2] * 3 + 1], 0);
                    }
                } else if (event == 3) {
                    paintPanel(actionIndex[slot], 0, 0);
                }
                break;
            case 15: {
                // Popup from the template loadCommandTemplate copied: field 0 and 1 are its
                // texts, 8 its y, 9 its panel, 10 its menu row or -1, 12 and 13 its soft keys.
                int row = event == 0 ? 0 : getLastCommandParam(10);
                if (event == 0) {
                    endingStep++;
                } else if (event == 1) {
                    endingStep--;
                    levelFailed = false;
                } else if (event == 5) {
                    setCellValue(1, getLastCommandParam(9), 2, getLastCommandParam(0));
                    setCellValue(1, getLastCommandParam(9), 3, getLastCommandParam(1));
                    if (row >= 0) {
                        activeSlot = 1;
                        buildPanel(row, 2560, 1);
                    }
                } else if (event == 2 && row >= 0) {
                    activeSlot = 1;
                    menuKeys(row);
                } else if (event == 3) {
                    paintStateBelow(slot, 3);
                    activeSlot = 1;
                    setFlag(getLastCommandParam(9), 1);
                    paintPanel(getLastCommandParam(9), 0, getLastCommandParam(8));
                }
                break;
            }
        }
    }

    /** Up and down move the list's highlight; fire, 5 or the left soft key runs the highlighted entry of menu row. */
    private static void menuKeys(int row) {
        if (isKeyPressed(4352)) {
            canMoveNext(1);
        } else if (isKeyPressed(1028)) {
            canMovePrevious(1);
        } else if (isKeyPressed(393248)) {
            int entry = findCommandIndex(row);
            if (entry != -1)
                executeOpcode(menuRows[row][entry * 4 + 2], menuRows[row][entry * 4 + 3]);
        }
    }

    /**
     * Steps the running script entries. Each op is its header, then blocks: 2 bytes, a command
     * count, and each command's u16 code with its operands. enemyPositions keeps how far each op
     * has run. A waiting entry (enemyCount bit 4) goes on, between blocks only, once event 13
     * arrives; a finished entry is released and the next queued one starts.
     */
    private static void runScripts(int dt) {
        for (int e = 0; levelSizes != null && e < levelSizes.length; e++) {
            if (levelSizes[e] < 0)
                continue;
            boolean done = true;
            for (int op = 0; op < levelData[e].length && levelSizes[e] >= 0; op++) {
                byte[] data = levelData[e][op];
                int pc = enemyTable[e][op] + enemyPositions[e][op];
                while (pc < data.length - 2 && levelSizes[e] >= 0 && (!isLocked() || isRedrawPending() || removeKey(13))) {
                    enemyCount &= ~4;
                    int count = data[pc + 2] & 0xFF;
                    pc += 3;
                    for (int c = 0; c < count; c++) {
                        int code = readUint16LE(data, pc);
                        pc += 2;
                        runCommand(code, data, pc);
                        pc += operandLength(code);
                    }
                    enemyPositions[e][op] = pc - enemyTable[e][op];
                }
                if (pc < data.length - 2)
                    done = false;
            }
            if (done && levelSizes[e] >= 0) {
                releaseEntry(e);
                startNextEntry();
            }
        }
    }

    /**
     * Runs one script command whose operands, little-endian shorts, start at data[pc]. 34, 35
     * and 36 push the state in their first short with 1, 2 or 3 arguments from the shorts after
     * it; the game's own commands from 100 on are in the cases below. Other commands (the
     * conditions 145 to 148 among them) do nothing when run.
     */
    private static void runCommand(int code, byte[] data, int pc) {
        int a = (short) readUint16LE(data, pc);
        int b = data.length > pc + 3 ? (short) readUint16LE(data, pc + 2) : 0;
        switch (code) {
            case 34:
            case 35:
            case 36:
                writePos = frameAddresses[stackTop + 1];
                for (int i = 0; i <= code - 34; i++)
                    writePos = writeInt32BE(scriptBytes, writePos, (short) readUint16LE(data, pc + 2 + (i << 1)));
                pushState(a);
                break;
            case 100:
                // wait until the dialog or menu that follows is closed (event 13)
                enemyCount |= 4;
                break;
            case 101:
                // say text a in the dialog box
                writeHeader(a, b, (short) readUint16LE(data, pc + 4), 0, 0, 0);
                break;
            case 102:
                queueCommand(a, b, (short) readUint16LE(data, pc + 4), (short) readUint16LE(data, pc + 6));
                break;
            case 103:
                startScript(a);
                break;
            case 104:
                // set the state (attribute 6) of the actor with id a
                setEntryState(currentLevel, findSpriteById(a).index, b, a, true);
                break;
            case 105:
                swapSlotValue(a, b);
                break;
            case 106:
                updateScore(a, b);
                break;
            case 107:
                // list (1) or unlist (0) evidence record a
                setTileState(a * 6, b);
                buildVisibleList();
                break;
            case 108:
                pushKey(a);
                break;
            case 109:
                executeOpcode(a, b);
                break;
        }
    }
}
