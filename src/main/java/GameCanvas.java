import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen canvas that is also a Runnable. Nearly all state is static, so constructing a
 * second instance re-creates and overwrites the arrays and the shared instance reference.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static GloftCSIN midlet;
    public static GameCanvas instance;
    public static Thread gameThread;
    private static Graphics screenGraphics;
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
    private static int cursorIndex;
    private static int cursorRow;
    private static int cursorColumn;
    private static int cursorLimit;
    private static int cursorOffset;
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
    public static int nextLevel;
    private static int cameraX;
    private static int cameraY;
    private static boolean cameraLocked;
    public static int[] bonusTable;
    private static int comboCount;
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
    private static int anchorX;
    private static int anchorY;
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
    private static int particleCount;
    private static short[] particleIds;
    private static BitmapFont[] particleSprites;
    private static byte[] particleTypes;
    private static short[] particleX;
    private static short[] particleY;
    private static byte[] particleFrame;
    private static byte[] particleFrameCount;
    private static byte[] particleLayer;
    private static byte[] particleFlags;
    private static byte[] particleState;
    private static short[] particleVelX;
    private static short[] particleVelY;
    private static short[] particleAccX;
    private static short[] particleAccY;
    private static short[] particleTargetX;
    private static short[] particleTargetY;
    private static byte[] particleTimer;
    private static byte[] particleDelay;
    private static short[] particleWidth;
    private static short[] particleHeight;
    private static short[] particleValue;
    private static byte[] particleOwner;
    private static byte[] particleColor;
    private static int[] particleLife;
    private static int[] particleMaxLife;
    private static byte[] particleAnim;
    private static int[] particlePosX;
    private static int[] particlePosY;
    private static int[] particleSpeedX;
    private static int[] particleSpeedY;
    private static byte[] particleActive;
    private static int[] keyTimes;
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
    private static int viewAngle;
    private static int viewDistance;
    private static short[] routeNodes;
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
    private static int animationTick;
    private static int animationSpeed;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectType;
    private static int[] effectTimer;
    private static int[] effectFrame;
    private static int[] effectLayer;
    private static int[] effectDX;
    private static int[] effectDY;
    private static int projectionScaleX;
    private static int projectionScaleY;
    private static short[][] projectionTable;
    private static int projectionIndex;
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
    private static int menuLeft;
    private static int menuTop;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuItemHeight;
    private static int menuSpacing;
    private static int menuScroll;
    private static BitmapFont titleFont;
    private static int titleX;
    private static int titleY;
    private static int titleWidth;
    private static int titleHeight;
    private static int[][] layoutTable;
    private static int layoutX;
    private static int layoutY;
    private static int layoutWidth;
    private static int layoutHeight;
    private static int layoutColumns;
    private static int layoutRows;
    private static int textSpeed;
    private static int textLineWidth;
    private static int textLines;
    private static int textScroll;
    private static int textStart;
    private static int textEnd;
    private static int textOffset;
    private static int textCursor;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static Actor speaker;
    private static int speakerX;
    private static int speakerY;
    private static int screenCenterX;
    private static int screenCenterY;
    private static int pointerX;
    private static int pointerY;
    private static int[] pointerHistory;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragEndX;
    private static int dragEndY;
    private static boolean[] buttonStates;
    private static int buttonCount;
    private static BitmapFont buttonFont;
    private static int buttonX;
    private static int buttonY;
    private static int[] buttonIds;
    private static int[][] buttonRects;
    private static BitmapFont cursorSprite;
    private static int[][] gridCells;
    private static boolean gridVisible;
    private static boolean gridLocked;
    private static boolean gridDirty;
    private static Actor[] gridActors;
    private static BitmapFont[] gridSprites;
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
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int scrollMinX;
    private static int scrollMinY;
    private static int scrollMaxX;
    private static int scrollMaxY;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private static boolean shaking;
    private static long lastTick;
    private static BitmapFont popupFont;
    private static short popupMessage;
    public static boolean popupVisible;
    private static int[] popupValues;
    private static short[] actorTiles;
    private static short[] enemyCodesB;
    private static int selectedEnemy;
    private static short[] enemyCodesC;
    private static int[] enemyValues;
    private static short enemyIndex;
    private static short enemyTotal;
    private static int enemyBaseX;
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
    private static short[] mapTiles;
    private static short[] creditY;
    private static short[] creditSpeed;
    private static int endingStep;
    private static short[][] creditLines;
    private static boolean[] creditShown;
    private static boolean endingDone;
    private static int endingTimer;
    private static int[][] spawnTable;
    private static int spawnCount;
    private static boolean spawnEnabled;
    private static short spawnIndex;
    private static short[][] waveEnemies;
    private static short[][] waveDelays;
    private static int[][] cellOffsets;
    private static int[] actionIndex;
    private static short actionDelay;
    private static int waveX;
    private static int waveY;
    private static int[] dirtyCounts;
    private static int[] bitFlags;
    private static short[] waveFlags;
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
        particleIds = new short[150];
        particleSprites = new BitmapFont[150];
        particleTypes = new byte[150];
        particleX = new short[150];
        particleY = new short[150];
        particleFrame = new byte[150];
        particleFrameCount = new byte[150];
        particleLayer = new byte[150];
        particleFlags = new byte[150];
        particleState = new byte[150];
        particleVelX = new short[150];
        particleVelY = new short[150];
        particleAccX = new short[150];
        particleAccY = new short[150];
        particleTargetX = new short[150];
        particleTargetY = new short[150];
        particleTimer = new byte[150];
        particleDelay = new byte[150];
        particleWidth = new short[150];
        particleHeight = new short[150];
        particleValue = new short[150];
        particleOwner = new byte[150];
        particleColor = new byte[150];
        particleLife = new int[150];
        particleMaxLife = new int[150];
        particleAnim = new byte[150];
        particlePosX = new int[150];
        particlePosY = new int[150];
        particleSpeedX = new int[150];
        particleSpeedY = new int[150];
        particleActive = new byte[150];
        // Four entries only, so any index into keyTimes must stay in 0..3.
        keyTimes = new int[4];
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
        projectionScaleX = 160;
        projectionScaleY = 160;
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
        titleFont = null;
        textSpeed = 200;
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
        selectedEnemy = -1;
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
        actorTiles = new short[64];
        enemyCodesB = new short[64];
        pathBuffer = new short[12];
        resetQueue();
        musicNotes = new byte[12];
        resetSequence();
        initClipRegions();
        bonusTable = new int[4];
        entityCount = 0;
        fadeOut = false;
        Actor actor = new Actor();
        player = actor;
        int capacity = 16;
        // The player's arrays are allocated only when Actor left them null, so arrays the Actor
        // constructor already created are kept.
        if (actor.data == null) {
            actor.data = new int[8];
        }
        if (actor.extraData == null) {
            actor.extraData = new int[16];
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
        anchorX = -1;
        anchorY = -1;
        cellIndexes = new int[16];
        activeItem = -1;
        actionId = -1;
        animFrame = -1;
        actionType = -1;
        lastTime = -1;
        hasSave = false;
        playerAttack = 0;
        // enemyCodesC and enemyValues both hold 200 entries and are read with the same index
        // range.
        enemyCodesC = new short[200];
        enemyValues = new int[200];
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
}
