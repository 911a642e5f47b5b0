/*
 * Runs a tile-map game on a full-screen MIDP canvas. A thread started in the constructor runs
 * run(), which calls tick() in a loop; tick advances the logic for the current screenState and
 * ends with frameDelay, which asks for a repaint and sleeps out the rest of the frame. paint()
 * switches on the same screenState to draw the map, menu, bag, battle, loading bar, fight intro,
 * scrolling text or win picture. keyPressed turns key codes into actions that onKeyAction routes
 * by screenState. Most state is static and shared with the menu, battle, quest, bag and tile-map
 * modules. A save is one RMS record written by serializeState and read back field by field by
 * restoreState.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/**
 * Runnable lets run() serve as the game thread's body. Key codes, fonts and
 * SCREEN_WIDTH/SCREEN_HEIGHT are used unqualified through UiConstants.
 */
public class GameScreen extends Canvas implements UiConstants, Runnable {
    static Image npcTalkImage;
    /**
     * Filled by loadMapData as 42 bytes: 14 slots of (event id, x, y), with event id n at index (n
     * - 1) * 3. The arrival position and the lightning scene read tile coordinates from it. For
     * example, indices 16 and 17 hold event 6's x and y.
     */
    public static byte[] eventCells;
    /**
     * Read from the first byte of the map file. Cell lookups in SceneRenderer use the flat index x
     * * mapHeight + y.
     */
    static int mapWidth;
    static int mapHeight;
    /**
     * Event id of the cell where loadMapData puts the player when a map loads. A value of 0 or
     * less keeps the current playerX/playerY. restoreState sets -1, resetState sets 7 and the
     * horse ride sets 1.
     */
    public static int arrivalEvent;
    /**
     * Direction of the step in progress (1 up, 2 down, 3 left, 4 right). updateMovement sets it
     * back to 0 when the step ends.
     */
    public static int lastMoveDir;
    /**
     * Selects what tick, paint and onKeyAction do: 0 map, 1 menu, 2 bag, 3 battle, 4 buy list, 5
     * stage loading, 6 sell list, 7 fight intro, 8 scrolling text, 9 win picture.
     */
    public static byte screenState;
    /**
     * Only changeScreen writes this. It decides whether entering the menu shows the game-over
     * picture and which setup runs on entering screen 5.
     */
    public static byte prevScreenState;
    /**
     * playerX and playerY are tile coordinates. moveStep changes them only after the camera has
     * scrolled a full tile.
     */
    public static int playerY;
    public static int playerX;
    static GameMenuScreen menu;
    public static SceneRenderer tileMap;
    public static BattleSystem battle;
    public static QuestManager quests;
    public static GameData gameData;
    public static BagScreen bag;
    static Image talkFrame;
    static Image statusArt;
    static Image panelCorner;
    /**
     * Sheet of 24x13 cells. drawSoftKeys and the notice code pick cells by index.
     */
    public static SpriteAnimation softKeySprite;
    /**
     * Counts paints in drawOverlay. The mission image shows while missionBlinkTimer / 10 is even,
     * and the notice ends once the counter passes 100.
     */
    static int missionBlinkTimer;
    static SoundPlayer sound;
    private static String noticeText;
    /**
     * Counts paints in drawGame while the notice is up, with the same blink rule and 100-paint
     * limit as the mission notice.
     */
    private static int noticeTimer;
    public static boolean npcActive;
    /**
     * npcX and npcY are screen pixels, not tiles. runNpcScene sets them from the player's tile,
     * and each npcStep moves them 2 px across and 1 px down or up.
     */
    public static int npcX;
    public static int npcY;
    /**
     * Hand-off between paint and tick. drawGame sets it after drawing an effect frame, and tick
     * advances effectFrame only after that, so no frame is skipped between two paints.
     */
    private static boolean effectFrameShown;
    public static boolean talkActive = false;
    public static boolean dialogActive = false;
    /**
     * Index into stageTable, fightMapIndex, stageFlags and GameData.stageNames. stageTable and
     * fightMapIndex have 20 rows, so stages run from 0 to 19.
     */
    public static int currentStage = 0;
    public static int money = 0;
    /**
     * While true, tick hands idle map frames to quests.advanceQuestResult, and the soft keys and
     * FIRE interaction are ignored.
     */
    public static boolean questRunning = false;
    private static Random random = new Random();
    public static boolean walking = false;
    public static boolean animating = false;
    public static boolean running = true;
    public static boolean missionNoticeOn = false;
    public static boolean walkStarted = false;
    public static boolean fightIntroPending = false;
    public static boolean resumePending = false;
    /**
     * When true, the loading bar shows the stage name and loading step 2 restores the quest
     * results.
     */
    public static boolean showStageName = false;
    /**
     * Freezes the stageStep countdown in tick, so stage loading waits on its current step until
     * this is cleared.
     */
    public static boolean stepLocked = false;
    /**
     * Blocks interact() on FIRE. Step 0 of a stage load sets it, and tick clears it after about
     * 100 map ticks.
     */
    static boolean interactLocked = false;
    /**
     * Makes screen 5 run the shorter reload sequence, which rebuilds sprites and the player but
     * does not read the map file again.
     */
    static boolean reloadAfterBattle = false;
    static boolean keepMenu = true;
    /**
     * Set by updateMovement when a type-4 quest check succeeds on the player's cell. The next FIRE
     * press tries that quest check again before normal interaction.
     */
    static boolean fireQuestReady = false;
    /**
     * Per stage, the number in the fight_map image name loaded for battles; stage 5 loads
     * fight_map2.png. It has one entry per stage, 20 in all.
     */
    public static int[] fightMapIndex = { 1, 1, 1, 1, 1, 2, 2, 2,
            2, 3, 3, 3, 3, 4, 4, 4, 4, 3, 3, 3 };
    /**
     * One row per stage. Row [0] lists map images: the first goes to sprites[0], the second to
     * sprites[1] and the third to sprites[2]. Row [1] lists scene images: entry k goes to
     * sprites[3 + k], up to six, and each number indexes sceneRects. Row [2] optionally names an
     * object image for sprites[9], indexed into objectRects. Stage 0 loads map0, map8, Scene0 to
     * Scene3 and object1.
     */
    static int[][][] stageTable = { { { 0, 8 }, { 0, 1, 2, 3 }, { 1 } },
            { { 0, 8 }, { 5 }, { 1 } },
            { { 1, 8 }, { 4, 6 }, {  } },
            { { 1, 8 }, { 4, 6 }, {  } },
            { { 1, 8 }, { 4, 6, 7 }, { 2 } },
            { { 2, 8 }, { 8, 6, 9 }, { 3 } },
            { { 3, 8 }, { 10, 11 }, {  } },
            { { 4, 8 }, { 6, 10, 11, 12 }, {  } },
            { { 4, 8 }, { 10, 12, 13, 14 }, {  } },
            { { 5, 8 }, { 15 }, {  } },
            { { 6, 8 }, { 15, 16, 17 }, {  } },
            { { 6, 8 }, { 15, 16, 17 }, {  } },
            { { 6, 7, 8 }, { 15, 16, 17, 11, 19, 22 }, {  } },
            { { 1, 8 }, { 4, 6 }, {  } },
            { { 3, 1, 8 }, { 4, 6 }, {  } },
            { { 3, 1, 8 }, { 4, 6, 12, 18 }, {  } },
            { { 3, 1, 8 }, { 4, 6, 12, 11 }, {  } },
            { { 6, 8 }, { 15, 16, 20 }, {  } },
            { { 6, 8 }, { 15, 16, 20 }, {  } },
            { { 6, 5, 8 }, { 15, 16, 20, 17, 21 }, {  } } };
    /**
     * Per scene image: frame width, frame height, anchor x and anchor y. Loading reads only the
     * first four values. Its 23 rows cover scene numbers 0 to 22.
     */
    static int[][] sceneRects = { { 32, 32, 16, 24, 8 }, { 32, 32, 16, 24, 8 }, { 32, 32, 16, 24, 8 }, { 32, 32, 16, 24, 8 },
            { 32, 32, 16, 24, 8 }, { 32, 32, 16, 24, 8 }, { 32, 32, 16, 24, 8 }, { 32, 32, 16, 24, 8 }, { 32, 32, 16, 24, 8 },
            { 32, 32, 16, 24, 8 }, { 32, 32, 16, 24, 8 }, { 32, 32, 16, 24, 8 }, { 32, 32, 16, 24, 8 }, { 32, 32, 16, 24, 8 },
            { 32, 32, 16, 24, 8 }, { 32, 32, 16, 24, 8 }, { 32, 32, 16, 24, 8 }, { 32, 32, 16, 24, 8 }, { 32, 32, 16, 24, 8 },
            { 32, 32, 16, 24, 8 }, { 32, 32, 16, 24, 8 }, { 32, 32, 16, 24, 8 }, { 32, 32, 16, 24, 8 } };
    /**
     * Indexed by stage in loading step 4, only when that stage's stageFlags entry is above zero.
     */
    static int[][] stageSpriteRects = { };
    /**
     * Per object image number: frame width, frame height, anchor x, anchor y. Row 0 is empty, and
     * the object numbers used in stageTable start at 1.
     */
    static int[][] objectRects = { {}, { 32, 32, 16, 24, 8 }, { 32, 32, 16, 24, 8 }, { 32, 32, 16, 24, 8 } };
    /**
     * keyPressed drops every key while this is false. Dialog setup, the curtain and the fight
     * intro turn it off during their transitions.
     */
    static boolean inputEnabled = true;
    static boolean soundEnabled = true;

    /**
     * A 22x43 sprite with one walk sequence per direction. The fight intro sets it to null, and
     * loading step 2 recreates it.
     */
    private SpriteAnimation player;
    /**
     * Chosen per map by loadMapData and passed whole to battle.startEncounter. encounterCount is
     * its length, and a length of 0 disables random fights.
     */
    private byte[] encounterTable;
    private int encounterCount;
    private int eventCount;
    private RecordStore saveRecord;
    public Vector messageLines;
    public int lineHeight;
    private String speechText;
    /**
     * Walk ticks left before a random encounter. When it drops below zero it is refilled with 20
     * to 50.
     */
    private int encounterSteps;
    /**
     * Ground, object and event bytes of the neighbouring cell last read by probeCell. stopWalking
     * sets all three to 0.
     */
    private byte probeGround;
    private byte probeObject;
    /**
     * Direction of the held key (1 to 4, 0 for none). handleAction sets it, and updateMovement
     * acts on it each tick.
     */
    private byte heldDir;
    private SpriteAnimation digitSprite;
    private byte talkLineIndex;
    private Image winImage;
    private SpriteAnimation portraitSprite;
    private byte probeEvent;
    private int probeX;
    private int probeY;
    /**
     * Portrait sheet cell parsed from the first two characters of the current talk line.
     */
    private int talkPortrait;
    /**
     * One row of GameData.dialogueTable for NPC talk, or of GameData.quizTable for the quiz and
     * the fixed yes/no dialog.
     */
    private String[] talkLines;
    private int interactLockTimer;
    /**
     * Lines for screen 8. tick moves them up 1 px per tick until the block has left the top.
     */
    public String[] scrollLines;
    public SpriteAnimation npcSprite;
    public byte npcDir;
    private boolean messageListActive = false;
    private boolean npcTalkOpen = false;
    private boolean quizOpen = false;
    /**
     * Becomes true only after the third quiz answer is correct. It is saved and restored with the
     * game.
     */
    public boolean dialogPassed = false;
    private boolean blink = false;
    /**
     * Loading countdown. changeScreen(5) sets it to 15, and each screen-5 tick runs the step for
     * the current value and then counts down, so higher steps run first and step 0 switches to the
     * map.
     */
    private int stageStep = 15;
    private boolean noticeShown = false;
    private boolean paused = false;
    private Image missionImage = null;
    public boolean curtainActive = false;
    /**
     * Per stage. A value above zero makes loading step 4 put a stage-specific image into
     * sprites[10].
     */
    private byte[] stageFlags = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Y position of the first scroll line. changeScreen resets it to 280 on every screen change.
     */
    private int scrollY = 0;
    public boolean endingActive = false;
    /**
     * Fight intro wipe state. wipeStep counts paints up to 21. wipeHalfHeight is the height of the
     * top and bottom black bands, and wipeBottomY is where the bottom band starts.
     */
    private int wipeStep = 0;
    private int wipeHalfHeight = 0;
    private int wipeBottomY = 320;
    private boolean wipeOpening = true;
    private byte quizQuestion = 0;
    private byte firstQuestion = 0;
    private byte secondQuestion = 0;
    /**
     * Number of quiz questions asked in the current quiz, 1 to 3. beginDialog increments it.
     */
    public byte dialogRound = 0;
    private byte[] quizAnswerLine = { 1, 4, 3, 2, 3, 2, 2, 2, 4, 3, 1, 2, 2, 2, 3, 2, 3, 3, 3, 1 };
    /**
     * True: beginDialog runs a three-round random quiz. False: it shows quizTable entry 20 as a
     * yes/no dialog that sets answeredYes.
     */
    public boolean quizMode = true;
    public boolean answeredYes = true;
    public boolean playerStanding = true;
    /**
     * While playerStanding is false, drawPlayer plays the fall animation frame by frame, and
     * fallDone stays false until it ends. tick only waits during that time.
     */
    public boolean fallDone = true;
    public byte fallFrame = 0;
    /**
     * Counts paints on screen 8, capped at 10. A skip key is accepted only after it passes 5.
     */
    private byte scrollKeyTimer = 0;
    private String[] curtainLines = { "\u6708\u7d20\u628a\u4e8b\u60c5\u7684\u6765\u9f99",
            "\u53bb\u8109\u544a\u8bc9\u4e86\u6cb3\u8001\u2026" };
    /**
     * Counts paints while the curtain is closed with its text showing. After 21 such paints the
     * curtain opens.
     */
    private byte curtainCounter = 0;
    /**
     * curtainLeft is the width of the left black band, and curtainRight is where the right band
     * starts. Closing moves each 12 px toward the centre per paint.
     */
    public int curtainLeft = 0;
    public int curtainRight = 240;
    public boolean curtainClosing = true;
    private SpriteAnimation horseSprite = null;
    private Image backgroundImage = null;
    /**
     * rideStep runs 0 (curtain), 1 (horse crossing) and 2 (close curtain, load stage 2). rideX
     * counts the horse's crossing steps.
     */
    public boolean rideActive = false;
    public byte rideStep = 0;
    private byte rideFrame = 0;
    public byte rideX = 0;
    public boolean rideHold = true;
    /**
     * 0 or 1. It picks the NPC's start tile in walkNpcTo and runNpcScene.
     */
    public byte npcSceneLayout = 0;
    private SpriteAnimation effectSprite = null;
    private boolean effectActive = false;
    private byte effectFrame = 0;
    private SpriteAnimation lightningSprite = null;
    private SpriteAnimation rockSprite = null;
    private Image eyeImage = null;
    private SpriteAnimation yaoSprite1 = null;
    private SpriteAnimation yaoSprite2 = null;
    private SpriteAnimation yaoSprite3 = null;
    /**
     * lightningStep picks the phase of drawLightning. flashX is the sweep width, flashOffset the
     * eye image's x position, flashPhase a sub-phase counter, lightningFrame a frame counter and
     * lightningHold counts paints to hold a phase.
     */
    private boolean lightningActive = false;
    private int flashX = 0;
    private int flashOffset = 0;
    private byte flashPhase = 0;
    private byte lightningStep = 0;
    private byte lightningFrame = 0;
    private byte lightningHold = 0;
    /**
     * Direction the player faces, 1 to 4. drawPlayer uses facingDir - 1 as the sprite sequence.
     */
    public int facingDir;
    /**
     * Paints spent on screen 9. The win picture returns to the title after 80 paints, or on FIRE
     * once 20 have passed.
     */
    private int stateTimer;
    /**
     * Paints left for the one-line speech at the top. showMessage sets it to 50.
     */
    public int speechTimer;
    /**
     * Message lines per page. startTalk and startTalkMessage set it to their lines argument.
     */
    public int pageSize;
    /**
     * Index of the first visible message line. Paging moves it in steps of pageSize.
     */
    public int scrollOffset;
    /**
     * Ticks left in the current tile step. startWalk sets 4, and updateMovement counts it down.
     */
    public int stepFrames;
    private long frameStartMs;
    private long frameEndMs;
    private long frameDeltaMs;
    public int frameRate;
    public GameMIDlet midlet;
    private Thread gameThread; // 游戏线程

    /**
     * Fields are set before the thread starts, so the first tick runs the menu screen (1).
     * initModules, initAssets, initWorld and loadTalkImages are not called here. They must run
     * before any screen that uses battle, quests, bag, tileMap or the talk images.
     */
    public GameScreen(GameMIDlet midlet) {
        setFullScreenMode(true);
        initUi();
        menu = new GameMenuScreen(this);
        facingDir = 0;
        stateTimer = 0;
        speechTimer = 0;
        pageSize = 0;
        scrollOffset = 0;
        lastMoveDir = 0;
        stepFrames = 0;
        walking = false;
        screenState = 1;
        frameStartMs = 0;
        frameEndMs = 0;
        frameDeltaMs = 0;
        frameRate = 20;
        scrollY = 280;
        this.midlet = midlet;
        gameThread = null;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Returns either the raw code or a game action. keyPressed compares both kinds of value in one
     * switch, so KEY_NUM2 and UP lead to the same action.
     */
    int mapKey(int k) {
        // Number keys, soft keys and the keys 8, # and * are passed through raw
        if ((k < KEY_NUM0 || k > KEY_NUM9) && k != SOFT_KEY_RIGHT && k != SOFT_KEY_LEFT && k != 8 && k != KEY_POUND && k != KEY_STAR)
            return getGameAction(k);
        else
            return k;
    }

    public void beginDialog() {
        if (quizMode == true) {
            ++dialogRound;
            quizQuestion = (byte) randomBelow(20);
            if (dialogRound > 1)
                quizQuestion = (byte) pickNewQuestion(quizQuestion);
        } else
            quizQuestion = 20;
        inputEnabled = false;
        quizOpen = false;
        if (quizMode == false || dialogRound == 1)
            dialogActive = false;
        talkLines = null;
        portraitSprite = new SpriteAnimation(loadImage("/images/talkHead.png"), 28, 28);
        talkLines = GameData.quizTable[quizQuestion];
        quizOpen = true;
        dialogActive = true;
        talkLineIndex = 0;
        refreshTalk();
        inputEnabled = true;
    }

    /**
     * Re-rolls recursively until the pick differs from firstQuestion (round 2) or from both
     * firstQuestion and secondQuestion (round 3). Each re-roll also writes quizQuestion. Example:
     * round 2 with firstQuestion 5; a roll of 5 re-rolls to 9, and 9 is returned. Round 1 returns
     * m unchanged.
     */
    private int pickNewQuestion(int m) {
        if (dialogRound == 2) {
            if (m == firstQuestion) {
                quizQuestion = (byte) randomBelow(20);
                m = pickNewQuestion(quizQuestion);
            } else
                m = quizQuestion;
        } else if (dialogRound == 3) {
            if (m == firstQuestion || m == secondQuestion) {
                quizQuestion = (byte) randomBelow(20);
                m = pickNewQuestion(quizQuestion);
            } else
                m = quizQuestion;
        }
        return m;
    }

    /**
     * Clearing both paused and running lets both loops in run() end, even when another thread
     * calls this.
     */
    public void endRun() {
        stopMusic();
        pauseMs(40);
        paused = true;
        running = false;
    }

    /**
     * renX is the steps left and renY the total, so the bar fill is (renY - renX) * 50 / renY
     * pixels. paint passes stageStep and 15: at stageStep 15 the fill is 0 px, and at 5 it is 10 *
     * 50 / 15 = 33 px. When clear is true, the screen is blanked first.
     */
    private void drawLoadingBar(Graphics g, int renX, int renY, boolean clear) {
        if (clear) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        g.setColor(15009017);
        if (showStageName)
            g.drawString(new StringBuffer().append("").append(GameData.stageNames[currentStage]).append("").toString(), 120, 80, 17);
        g.drawString("", 120, 110, 17);
        g.setColor(33535);
        g.drawRect(94, 169, 52, 5);
        g.setColor(16742400);
        // Two lines in two colours give the filled bar a two-tone edge, and the rectangle below
        // outlines the filled part.
        g.drawLine(95, 172, (renY - renX) * 50 / renY + 95, 172);
        g.setColor(16760832);
        g.drawLine(95, 171, (renY - renX) * 50 / renY + 95, 171);
        g.setColor(8272897);
        g.drawRect(95, 170, (renY - renX) * 50 / renY, 3);
    }

    /**
     * Also makes drawGame stop drawing the effect and lets tick's map logic run again.
     */
    private void clearEffect() {
        effectSprite = null;
        effectActive = false;
        effectFrame = 0;
    }

    /**
     * Ends the scene. paint stops calling drawLightning, and the images are dropped so they can be
     * reloaded next time.
     */
    private void clearLightning() {
        lightningSprite = null;
        rockSprite = null;
        eyeImage = null;
        yaoSprite1 = null;
        yaoSprite2 = null;
        yaoSprite3 = null;
        lightningActive = false;
    }

    /**
     * Resumes the single player created by initSound, and only while soundEnabled is true.
     */
    public static final void playSound(String snData) {
        if (soundEnabled)
            sound.resume();
    }

    /**
     * sound is created by initSound at the start of run().
     */
    static final void stopMusic() {
        sound.stop();
    }

    static final void releaseMusic() {
        sound.release();
    }

    /**
     * Draws black bands from 0 to leftWidth and from rightX, both leftWidth wide, with the clip
     * limiting each fill. Example: leftWidth 60 and rightX 180 black out 0 to 60 and 180 to 240.
     */
    private void drawCurtain(Graphics g, int leftWidth, int rightX) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0, 0, 0);
        g.setClip(0, 0, leftWidth, 320);
        g.fillRect(0, 0, leftWidth, 320);
        g.setClip(rightX, 0, leftWidth, 320);
        g.fillRect(rightX, 0, leftWidth, 320);
    }

    /**
     * Both modules take this canvas, so this must run after the constructor and before the map or
     * battle screens.
     */
    void initModules() {
        quests = new QuestManager(this);
        battle = new BattleSystem(this);
    }

    public void initUi() {
        talkLineIndex = 0;
        // drawMessages spaces lines lineHeight + 1 apart.
        lineHeight = UiConstants.FONT.getHeight();
        messageLines = new Vector();
        softKeySprite = new SpriteAnimation(loadImage("/images/softkey.png"), 24, 13);
    }

    public void initAssets() {
        digitSprite = new SpriteAnimation(loadImage("/images/fonts.png"), 8, 10);
        bag = new BagScreen(this);
        missionImage = loadImage("/images/Mission.png");
    }

    public void loadTalkImages() {
        statusArt = loadImage("/images/talk1.png");
        talkFrame = loadImage("/images/talk.png");
        panelCorner = loadImage("/images/talk2.png");
        npcTalkImage = loadImage("/images/NPCtalk.png");
    }

    public void initWorld() {
        gameData = new GameData();
        tileMap = new SceneRenderer(this);
    }

    /**
     * Runs a garbage collection before sleeping. An interrupt is ignored. drawGame uses this
     * inside paint to hold each effect frame for 100 ms.
     */
    public static void pauseMs(int ms) {
        System.gc();
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    /**
     * Result lies in 0..n-1; for n of 0 or less it is 0. Example: randomBelow(20) gives a quiz
     * question from 0 to 19.
     */
    public static int randomBelow(int n) {
        return (n <= 0) ? 0 : Math.abs(random.nextInt()) % n;
    }

    /**
     * True in about n percent of calls. chance(30) is true when the roll falls in 0 to 29.
     */
    public static boolean chance(final int n) {
        return randomBelow(100) < n;
    }

    public void drawMessages(Graphics g, int x, int y) {
        // 对话
        g.setFont(UiConstants.FONT);
        // NPC talk and the quiz use white text; other messages use black.
        if (!npcTalkOpen && !quizOpen)
            g.setColor(0);
        else
            g.setColor(16777215);
        for (int i = scrollOffset; i < ((messageLines.size() - scrollOffset >= pageSize) ? (pageSize + scrollOffset) : messageLines.size()); i++) {
            g.drawString((String) messageLines.elementAt(i), x + 6, (lineHeight + 1) * (i - scrollOffset) + y, 0);
        }
    }

    /**
     * Sheet cell row * 11 + d draws digit d, and row * 11 + 10 is the filler. The sign is never
     * drawn. Filler is added only when the digit string is shorter than minDigits (minDigits - 1
     * for negatives), and then minDigits - length cells are added. Example: v 7, minDigits 3, row
     * 0 draws two filler cells and then digit 7 16 px to the right. Nothing is drawn when
     * showDigits is false.
     */
    public void drawNumber(Graphics g, int v, int x, int y, int minDigits, int row, boolean showDigits) {
        int next = 0;
        if (showDigits) {
            String tmp = String.valueOf(Math.abs(v));
            if (tmp.length() < (v < 0 ? (minDigits - 1) : minDigits)) {
                // pad with the filler glyph up to minDigits places
                for (int i = 0; i < minDigits - tmp.length(); i++) {
                    digitSprite.drawAtCell(g, x, y, row * 11 + 10);
                    x = x + 8;
                }
            }
            while (next < tmp.length()) {
                int dg = tmp.charAt(next) - 48;
                digitSprite.drawAtCell(g, next * 8 + x, y, dg + row * 11);
                next++;
            }
            return;
        }
    }

    /**
     * Tracks the NPC's tile from a start cell picked by npcSceneLayout, and moves it one tile at a
     * time: left first, then up, down and right. Each tile is 8 npcStep calls with a 50 ms
     * frameDelay, so the calling thread blocks while repaints run. Example: layout 0 (start 5,17)
     * with target (3,17) takes 16 frames and moves npcX by -32 and npcY by -16.
     */
    public void walkNpcTo(int targetX, int targetY) {
        int npcCellX = 0, npcCellY = 0;
        if (npcSceneLayout == 0) {
            npcCellY = 17;
            npcCellX = 5;
        } else if (npcSceneLayout == 1) {
            npcCellY = 12;
            npcCellX = 3;
        }
        while (targetX < npcCellX) {
            --npcCellX;
            for (int step = 8; step > 0; --step) {
                npcStep(3);
                frameDelay(50L);
            }
        }
        while (targetY < npcCellY) {
            --npcCellY;
            for (int step = 8; step > 0; --step) {
                npcStep(1);
                frameDelay(50L);
            }
        }
        while (targetY > npcCellY) {
            ++npcCellY;
            for (int step = 8; step > 0; --step) {
                npcStep(2);
                frameDelay(50L);
            }
        }
        while (targetX > npcCellX) {
            ++npcCellX;
            for (int step = 8; step > 0; --step) {
                npcStep(4);
                frameDelay(50L);
            }
        }
    }

    /**
     * File layout: a width byte, a height byte, then for each column x, mapHeight cells of three
     * bytes each (ground, object, top). The event layer is zeroed here and filled by loadMapData,
     * which also runs after an IOException.
     */
    private void loadMap(int id) {
        try {
            InputStream is = this.getClass().getResourceAsStream(
                    new StringBuffer().append("/data/map").append(id).append(".map").toString());
            mapWidth = (byte) is.read();
            mapHeight = (byte) is.read();

            // Dropping the old layers first lets them be collected before the new arrays are
            // allocated.
            SceneRenderer.layerGround = null;
            SceneRenderer.layerTop = null;
            SceneRenderer.layerObject = null;
            SceneRenderer.layerEvent = null;

            SceneRenderer.layerGround = new byte[mapWidth][mapHeight];
            SceneRenderer.layerTop = new byte[mapWidth][mapHeight];
            SceneRenderer.layerObject = new byte[mapWidth][mapHeight];
            SceneRenderer.layerEvent = new byte[mapWidth][mapHeight];

            // rows are stored bottom-up
            for (int x = 0; x < mapWidth; x++) {
                // j counts down from mapHeight, so with mapHeight 10 the first triple of a column
                // goes to row 9.
                for (int j = mapHeight, y = 0; y < mapHeight; y++) {
                    SceneRenderer.layerGround[x][--j] = (byte) is.read();
                    SceneRenderer.layerObject[x][j] = (byte) is.read();
                    SceneRenderer.layerTop[x][j] = (byte) is.read();
                    SceneRenderer.layerEvent[x][j] = 0;
                }
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        loadMapData(id);
    }

    /**
     * One frame of logic for the current screenState, ending in frameDelay, which repaints and
     * waits. run() calls this over and over while not paused.
     */
    public void tick() {
        switch (screenState) {
            case 0:
                // Advances the effect only after drawGame has shown the current frame. Each such
                // tick also waits 30 ms.
                if (effectActive && effectFrameShown) {
                    effectFrame++;
                    effectFrameShown = false;
                    frameDelay(30L);
                } else if (stepFrames == 0 && questRunning && !curtainActive && !talkActive && !messageListActive && !dialogActive
                        && !effectActive && fallDone && !lightningActive) {
                    quests.advanceQuestResult(QuestManager.activeQuestId);
                } else if (!fallDone) {
                    frameDelay(30L);
                } else if (lightningActive) {
                    frameDelay(30L);
                } else if (curtainActive) {
                    frameDelay(100L);
                } else {
                    // The ride gets an extra frameDelay, and so a second repaint per tick, on top
                    // of the 50 ms one below.
                    if (rideActive) {
                        frameDelay(30L);
                    }
                    if (!talkActive && !messageListActive && !dialogActive) {
                        updateMovement();
                    }
                    // The lock set at the end of stage loading is released once the counter passes
                    // 100, about 100 map ticks later.
                    if (interactLocked) {
                        if (interactLockTimer > 100) {
                            interactLocked = false;
                            interactLockTimer = 0;
                        }
                        ++interactLockTimer;
                    }
                    if (walking) {
                        frameDelay(50L);
                    } else {
                        frameDelay(50L);
                    }
                }
                break;
            case 1:
                // Menu state 8 is the game-over picture set by changeScreen. After menu.frameCount
                // exceeds 100 the title menu is reloaded.
                if (GameMenuScreen.state == 8 && menu.frameCount > 100) {
                    menu.loadResources();
                    GameMenuScreen.state = 0;
                    menu.inGame = false;
                    menu.sceneImage = null;
                    menu.frameCount = 0;
                }
                frameDelay(50L);
                break;
            case 3:
                battle.update();
                frameDelay(30L);
                break;
            // Stage loading runs one step per tick as stageStep counts down from 15, so the bar
            // redraws between image loads. Step 0 switches to the map last, after everything else
            // has loaded.
            case 5:
                // After a battle, the map layers are still in memory. This path rebuilds only the
                // player, the fight-over sprite and the stage sprites, and skips map loading,
                // camera reset, quest restore and menu release.
                if (reloadAfterBattle) {
                    switch (stageStep) {
                        case 0:
                            reloadAfterBattle = false;
                            screenState = 0;
                            break;
                        case 1:
                            // Step 2 runs before step 1 because the count goes down, so the player
                            // recreated there exists here.
                            player.setPosition(108, 85);
                            break;
                        case 2:
                            if (player == null) {
                                initPlayer();
                            }
                            break;
                        case 3:
                            if (currentStage == 16 && battle.fightOverSprite == null) {
                                battle.fightOverSprite = new SpriteAnimation(loadImage("/images/fight_over.png"), 51, 39);
                            }
                            break;
                        case 4:
                            if (stageFlags[currentStage] > 0) {
                                // Slot 10 holds a stage-specific image named after the stage
                                // number, with size and anchor from stageSpriteRects.
                                SceneRenderer.sprites[10] = new SpriteAnimation(loadImage(
                                        new StringBuffer().append("/images/").append(currentStage).append(".png").toString()),
                                        stageSpriteRects[currentStage][0], stageSpriteRects[currentStage][1]);
                                SceneRenderer.sprites[10].setAnchor(stageSpriteRects[currentStage][2], stageSpriteRects[currentStage][3]);
                            }
                            // Stage 8's scripted scene needs the NPC sprite.
                            if (currentStage == 8 && npcSprite == null) {
                                initNpc();
                            }
                            break;
                        case 5:
                            // Slot 9 takes the stage's optional object image. Stages with an empty
                            // object list leave it as it is.
                            if (stageTable[currentStage][2].length > 0) {
                                SceneRenderer.sprites[9] = new SpriteAnimation(loadImage(new StringBuffer().append("/images/object").append(
                                        stageTable[currentStage][2][0]).append(".png").toString()),
                                        objectRects[stageTable[currentStage][2][0]][0], objectRects[stageTable[currentStage][2][0]][1]);
                                SceneRenderer.sprites[9].setAnchor(objectRects[stageTable[currentStage][2][0]][2],
                                        objectRects[stageTable[currentStage][2][0]][3]);
                            }
                            break;
                        case 6:
                            // Scene slots 8 down to 3 are filled only for entries the stage lists.
                            // Example: stage 5 lists 8, 6, 9, so Scene8, Scene6 and Scene9 go to
                            // slots 3, 4 and 5, and steps 6 to 8 do nothing.
                            if (stageTable[currentStage][1].length > 5) {
                                SceneRenderer.sprites[8] = new SpriteAnimation(loadImage(
                                        new StringBuffer().append("/images/Scene").append(stageTable[currentStage][1][5]).append(".png")
                                                .toString()), sceneRects[stageTable[currentStage][1][5]][0],
                                        sceneRects[stageTable[currentStage][1][5]][1]);
                                SceneRenderer.sprites[8].setAnchor(sceneRects[stageTable[currentStage][1][5]][2],
                                        sceneRects[stageTable[currentStage][1][5]][3]);
                            }
                            break;
                        case 7:
                            if (stageTable[currentStage][1].length > 4) {
                                SceneRenderer.sprites[7] = new SpriteAnimation(loadImage(
                                        new StringBuffer().append("/images/Scene").append(stageTable[currentStage][1][4]).append(".png")
                                                .toString()), sceneRects[stageTable[currentStage][1][4]][0],
                                        sceneRects[stageTable[currentStage][1][4]][1]);
                                SceneRenderer.sprites[7].setAnchor(sceneRects[stageTable[currentStage][1][4]][2],
                                        sceneRects[stageTable[currentStage][1][4]][3]);
                            }
                            break;
                        case 8:
                            if (stageTable[currentStage][1].length > 3) {
                                SceneRenderer.sprites[6] = new SpriteAnimation(loadImage(
                                        new StringBuffer().append("/images/Scene").append(stageTable[currentStage][1][3]).append(".png")
                                                .toString()), sceneRects[stageTable[currentStage][1][3]][0],
                                        sceneRects[stageTable[currentStage][1][3]][1]);
                                SceneRenderer.sprites[6].setAnchor(sceneRects[stageTable[currentStage][1][3]][2],
                                        sceneRects[stageTable[currentStage][1][3]][3]);
                            }
                            break;
                        case 9:
                            if (stageTable[currentStage][1].length > 2) {
                                SceneRenderer.sprites[5] = new SpriteAnimation(loadImage(
                                        new StringBuffer().append("/images/Scene").append(stageTable[currentStage][1][2]).append(".png")
                                                .toString()), sceneRects[stageTable[currentStage][1][2]][0],
                                        sceneRects[stageTable[currentStage][1][2]][1]);
                                SceneRenderer.sprites[5].setAnchor(sceneRects[stageTable[currentStage][1][2]][2],
                                        sceneRects[stageTable[currentStage][1][2]][3]);
                            }
                            break;
                        case 10:
                            if (stageTable[currentStage][1].length > 1) {
                                SceneRenderer.sprites[4] = new SpriteAnimation(loadImage(
                                        new StringBuffer().append("/images/Scene").append(stageTable[currentStage][1][1]).append(".png")
                                                .toString()), sceneRects[stageTable[currentStage][1][1]][0],
                                        sceneRects[stageTable[currentStage][1][1]][1]);
                                SceneRenderer.sprites[4].setAnchor(sceneRects[stageTable[currentStage][1][1]][2],
                                        sceneRects[stageTable[currentStage][1][1]][3]);
                            }
                            break;
                        case 11:
                            // Every stage lists at least one scene, so slot 3 is loaded without a
                            // length check.
                            SceneRenderer.sprites[3] = new SpriteAnimation(loadImage(
                                    new StringBuffer().append("/images/Scene").append(stageTable[currentStage][1][0]).append(".png")
                                            .toString()), sceneRects[stageTable[currentStage][1][0]][0],
                                    sceneRects[stageTable[currentStage][1][0]][1]);
                            SceneRenderer.sprites[3].setAnchor(sceneRects[stageTable[currentStage][1][0]][2],
                                    sceneRects[stageTable[currentStage][1][0]][3]);
                            break;
                        case 12:
                            if (stageTable[currentStage][0].length > 2) {
                                // Map sheets in slots 0 and 2 use 30x16 cells, and slot 1 uses
                                // 30x24 cells.
                                SceneRenderer.sprites[2] = new SpriteAnimation(loadImage(
                                        new StringBuffer().append("/images/map").append(stageTable[currentStage][0][2]).append(".png").toString()),
                                        30, 16);
                            }
                            break;
                        case 13:
                            if (stageTable[currentStage][0].length > 1) {
                                SceneRenderer.sprites[1] = new SpriteAnimation(loadImage(
                                        new StringBuffer().append("/images/map").append(stageTable[currentStage][0][1]).append(".png").toString()),
                                        30, 24);
                            }
                            break;
                        case 14:
                            SceneRenderer.sprites[0] = new SpriteAnimation(loadImage(
                                    new StringBuffer().append("/images/map").append(stageTable[currentStage][0][0]).append(".png").toString()),
                                    30, 16);
                            break;
                        default:
                            break;
                    }
                } else {
                    // 读条
                    switch (stageStep) {
                        // Last step: start the music if enabled, show the map, hide the stage name
                        // and lock interaction until tick releases it.
                        case 0:
                            if (menu.soundOn) {
                                playSound("0");
                            }
                            screenState = 0;
                            showStageName = false;
                            interactLocked = true;
                            break;
                        case 1:
                            // Resets the camera and rebuilds the tile buffers before the player is
                            // placed at its fixed screen point (108, 85).
                            tileMap.cameraX = -6;
                            tileMap.cameraY = 0;
                            tileMap.resetBuffers();
                            player.setPosition(108, 85);
                            break;
                        case 2:
                            // Quest results are restored only on a load that shows the stage name.
                            if (showStageName) {
                                quests.restoreQuestResults();
                            }
                            if (player == null) {
                                initPlayer();
                            }
                            break;
                        case 3:
                            // Clears any held direction so it does not carry over into the new
                            // map. loadMap places the player through arrivalEvent before the grid
                            // around the player is filled.
                            stopWalking();
                            playerStanding = true;
                            loadMap(currentStage);
                            tileMap.fillGridAroundPlayer();
                            break;
                        case 4:
                            if (stageFlags[currentStage] > 0) {
                                SceneRenderer.sprites[10] = new SpriteAnimation(loadImage(
                                        new StringBuffer().append("/images/").append(currentStage).append(".png").toString()),
                                        stageSpriteRects[currentStage][0], stageSpriteRects[currentStage][1]);
                                SceneRenderer.sprites[10].setAnchor(stageSpriteRects[currentStage][2], stageSpriteRects[currentStage][3]);
                            }
                            if (currentStage == 8 && npcSprite == null) {
                                initNpc();
                            }
                            // Stage 16 needs the fight-over sheet that drawPlayer uses for the
                            // fall animation.
                            if (currentStage == 16 && battle.fightOverSprite == null) {
                                battle.fightOverSprite = new SpriteAnimation(loadImage("/images/fight_over.png"), 51, 39);
                            }
                            break;
                        case 5:
                            if (stageTable[currentStage][2].length > 0) {
                                SceneRenderer.sprites[9] = new SpriteAnimation(loadImage(
                                        new StringBuffer().append("/images/object").append(stageTable[currentStage][2][0]).append(".png")
                                                .toString()), objectRects[stageTable[currentStage][2][0]][0],
                                        objectRects[stageTable[currentStage][2][0]][1]);
                                SceneRenderer.sprites[9].setAnchor(objectRects[stageTable[currentStage][2][0]][2],
                                        objectRects[stageTable[currentStage][2][0]][3]);
                            }
                            break;
                        case 6:
                            if (stageTable[currentStage][1].length > 5) {
                                SceneRenderer.sprites[8] = new SpriteAnimation(loadImage(
                                        new StringBuffer().append("/images/Scene").append(stageTable[currentStage][1][5]).append(".png")
                                                .toString()), sceneRects[stageTable[currentStage][1][5]][0],
                                        sceneRects[stageTable[currentStage][1][5]][1]);
                                SceneRenderer.sprites[8].setAnchor(sceneRects[stageTable[currentStage][1][5]][2],
                                        sceneRects[stageTable[currentStage][1][5]][3]);
                            }
                            break;
                        case 7:
                            if (stageTable[currentStage][1].length > 4) {
                                SceneRenderer.sprites[7] = new SpriteAnimation(loadImage(
                                        new StringBuffer().append("/images/Scene").append(stageTable[currentStage][1][4]).append(".png")
                                                .toString()), sceneRects[stageTable[currentStage][1][4]][0],
                                        sceneRects[stageTable[currentStage][1][4]][1]);
                                SceneRenderer.sprites[7].setAnchor(sceneRects[stageTable[currentStage][1][4]][2],
                                        sceneRects[stageTable[currentStage][1][4]][3]);
                            }
                            break;
                        case 8:
                            if (stageTable[currentStage][1].length > 3) {
                                SceneRenderer.sprites[6] = new SpriteAnimation(loadImage(
                                        new StringBuffer().append("/images/Scene").append(stageTable[currentStage][1][3]).append(".png")
                                                .toString()), sceneRects[stageTable[currentStage][1][3]][0],
                                        sceneRects[stageTable[currentStage][1][3]][1]);
                                SceneRenderer.sprites[6].setAnchor(sceneRects[stageTable[currentStage][1][3]][2],
                                        sceneRects[stageTable[currentStage][1][3]][3]);
                            }
                            break;
                        case 9:
                            if (stageTable[currentStage][1].length > 2) {
                                SceneRenderer.sprites[5] = new SpriteAnimation(loadImage(
                                        new StringBuffer().append("/images/Scene").append(stageTable[currentStage][1][2]).append(".png")
                                                .toString()), sceneRects[stageTable[currentStage][1][2]][0],
                                        sceneRects[stageTable[currentStage][1][2]][1]);
                                SceneRenderer.sprites[5].setAnchor(sceneRects[stageTable[currentStage][1][2]][2],
                                        sceneRects[stageTable[currentStage][1][2]][3]);
                            }
                            break;
                        case 10:
                            if (stageTable[currentStage][1].length > 1) {
                                SceneRenderer.sprites[4] = new SpriteAnimation(loadImage(
                                        new StringBuffer().append("/images/Scene").append(stageTable[currentStage][1][1]).append(".png")
                                                .toString()), sceneRects[stageTable[currentStage][1][1]][0],
                                        sceneRects[stageTable[currentStage][1][1]][1]);
                                SceneRenderer.sprites[4].setAnchor(sceneRects[stageTable[currentStage][1][1]][2],
                                        sceneRects[stageTable[currentStage][1][1]][3]);
                            }
                            break;
                        case 11:
                            SceneRenderer.sprites[3] = new SpriteAnimation(loadImage(
                                    new StringBuffer().append("/images/Scene").append(stageTable[currentStage][1][0]).append(".png")
                                            .toString()), sceneRects[stageTable[currentStage][1][0]][0],
                                    sceneRects[stageTable[currentStage][1][0]][1]);
                            SceneRenderer.sprites[3].setAnchor(sceneRects[stageTable[currentStage][1][0]][2],
                                    sceneRects[stageTable[currentStage][1][0]][3]);
                            break;
                        case 12:
                            if (stageTable[currentStage][0].length > 2) {
                                SceneRenderer.sprites[2] = new SpriteAnimation(loadImage(
                                        new StringBuffer().append("/images/map").append(stageTable[currentStage][0][2]).append(".png").toString()),
                                        30, 16);
                            }
                            break;
                        case 13:
                            if (stageTable[currentStage][0].length > 1) {
                                SceneRenderer.sprites[1] = new SpriteAnimation(loadImage(
                                        new StringBuffer().append("/images/map").append(stageTable[currentStage][0][1]).append(".png").toString()),
                                        30, 24);
                            }
                            break;
                        case 14:
                            SceneRenderer.sprites[0] = new SpriteAnimation(loadImage(
                                    new StringBuffer().append("/images/map").append(stageTable[currentStage][0][0]).append(".png").toString()),
                                    30, 16);
                            break;
                        case 15:
                            // Runs first, at stageStep 15: the menu's resources and the old map
                            // are released before the new images load.
                            menu.releaseResources();
                            tileMap.clear();
                            break;
                        default:
                            break;
                    }
                }
                // Stops at 0, so the step-0 work does not repeat within this load.
                if (!stepLocked && stageStep > 0) {
                    stageStep--;
                }
                frameDelay(30L);
                break;
            // wipeStep is advanced by drawFightIntro in paint, not here, so the step this tick
            // handles depends on how many frames have been painted.
            case 7:
                // cases fall through on purpose: later steps are loaded together with earlier ones
                switch (wipeStep) {
                    case 0:
                        // Input stays off until drawFightIntro reaches its last step. The player
                        // and map are dropped here and rebuilt by the reload path of screen 5.
                        inputEnabled = false;
                        player = null;
                        tileMap.clear();
                    case 1:
                        battle.fightMapImage = loadImage(new StringBuffer().append("/images/fight_map").append(fightMapIndex[currentStage])
                                .append(".png").toString());
                        break;
                    case 2:
                        BattleSystem.warMenuImage = loadImage("/images/warmenu.png");
                    case 3:
                        BattleSystem.skillSprite = new SpriteAnimation(loadImage("/images/skill.png"), 23, 23);
                        break;
                    case 4:
                        battle.fightSprite = new SpriteAnimation(loadImage("/images/fight.png"), 39, 48);
                    case 5:
                        // Two fight sequences with ids 1 and 2, each of eight frame indices.
                        // Repeated indices hold a frame over several ticks.
                        byte[][] sequences = { { 0, 0, 1, 1, 2, 2, 2, 2 }, { 4, 4, 5, 5, 5, 5, 5, 3 } };
                        byte[] sequenceIds = { 1, 2 };
                        battle.fightSprite.setSequences(sequences, sequenceIds);
                        battle.fightSprite.setAnchor(15, 41);
                        break;
                    case 6:
                        battle.sorcerySprites[0] = new SpriteAnimation(loadImage("/images/Sorcery0.png"), 37, 31);
                        battle.sorcerySprites[0].setAnchor(18, 32);
                        break;
                    case 7:
                        // Sorcery sheets load only for skills whose skillIds entry is 1.
                        if (bag.skillIds[1] == 1) {
                            battle.sorcerySprites[1] = new SpriteAnimation(loadImage("/images/Sorcery1.png"), 25, 57);
                            battle.sorcerySprites[1].setAnchor(13, 58);
                        }
                        break;
                    case 8:
                        if (bag.skillIds[2] == 1) {
                            battle.sorcerySprites[2] = new SpriteAnimation(loadImage("/images/Sorcery2.png"), 37, 26);
                            battle.sorcerySprites[2].setAnchor(18, 27);
                        }
                        break;
                    case 9:
                        if (bag.skillIds[3] == 1) {
                            battle.sorcerySprites[3] = new SpriteAnimation(loadImage("/images/Sorcery3.png"), 37, 31);
                            battle.sorcerySprites[3].setAnchor(18, 32);
                        }
                    case 10:
                        if (bag.skillIds[4] == 1) {
                            battle.sorcerySprites[4] = new SpriteAnimation(loadImage("/images/Sorcery4.png"), 29, 82);
                            battle.sorcerySprites[4].setAnchor(15, 83);
                        }
                        break;
                    case 11:
                        if (bag.skillIds[5] == 1) {
                            battle.sorcerySprites[5] = new SpriteAnimation(loadImage("/images/Sorcery5.png"), 23, 24);
                            battle.sorcerySprites[5].setAnchor(12, 25);
                        }
                        break;
                    case 12:
                        // extraEnemy 1 means a second enemy. That needs a two-slot array and the
                        // skip sprite; otherwise one slot is enough.
                        if (battle.extraEnemy == 0) {
                            battle.enemySprites = new SpriteAnimation[1];
                            break;
                        }
                        battle.enemySprites = new SpriteAnimation[2];
                        battle.skipSprite = new SpriteAnimation(loadImage("/images/skip.png"), 11, 9);
                        break;
                    case 13:
                        // The sprite is built from size and frame data only. The image is attached
                        // in step 15, and the anchor sits at the bottom centre of the frame.
                        battle.enemySprites[0] = new SpriteAnimation(battle.enemySizes[battle.enemyId][0], battle.enemySizes[battle.enemyId][1]);
                        battle.enemySprites[0].addSequence(battle.enemyFrames[battle.enemyId], (byte) 1);
                        battle.enemySprites[0].setAnchor(battle.enemySizes[battle.enemyId][0] / 2, battle.enemySizes[battle.enemyId][1]);
                    case 14:
                        if (battle.extraEnemy == 1) {
                            battle.enemySprites[1] = new SpriteAnimation(battle.enemySizes[battle.secondEnemyId][0], battle.enemySizes[battle.secondEnemyId][1]);
                            battle.enemySprites[1].addSequence(battle.enemyFrames[battle.secondEnemyId], (byte) 1);
                            battle.enemySprites[1].setAnchor(battle.enemySizes[battle.secondEnemyId][0] / 2, battle.enemySizes[battle.secondEnemyId][1]);
                        }
                    case 15:
                        // Ids below 10 get a zero-padded file name: id 3 loads Enemy03.png and id
                        // 12 loads Enemy12.png.
                        if (battle.enemyId < 10) {
                            battle.enemySprites[0].setImage(loadImage(new StringBuffer().append("/images/Enemy0").append(battle.enemyId)
                                    .append(".png").toString()));
                            break;
                        }
                        battle.enemySprites[0].setImage(loadImage(new StringBuffer().append("/images/Enemy").append(battle.enemyId).append(".png").toString()));
                        break;
                    case 16:
                        if (battle.extraEnemy == 1) {
                            if (battle.secondEnemyId < 10) {
                                battle.enemySprites[1].setImage(loadImage(new StringBuffer().append("/images/Enemy0").append(battle.secondEnemyId)
                                        .append(".png").toString()));
                                break;
                            }
                            battle.enemySprites[1].setImage(loadImage(new StringBuffer().append("/images/Enemy").append(battle.secondEnemyId).append(".png").toString()));
                        }
                        break;
                    case 17:
                        if (BattleSystem.bossCount > 0) {
                            battle.monsterSprite = new SpriteAnimation(loadImage("/images/monster.png"), 61, 13);
                        }
                        break;
                    case 18:
                        BattleSystem.labelSprite = new SpriteAnimation(loadImage("/images/ji.png"), 49, 13);
                        break;
                    case 19:
                        BattleSystem.warMenuSprite = new SpriteAnimation(loadImage("/images/warmenu1.png"), 49, 13);
                        BattleSystem.enemyOverSprite = new SpriteAnimation(loadImage("/images/Enemy_over.png"), 13, 29);
                        break;
                    case 20:
                        menu.frameImage = loadImage("/images/menu8.png");
                        break;
                    default:
                        break;
                }
                frameDelay(30L);
                break;
            // The text scrolls up 1 px per tick until scrollY + lines * 23 reaches 0. With 10
            // lines from 280, that is 510 ticks. Then it goes to the win picture when endingActive
            // is set, otherwise to menu.startGame.
            case 8:
                if (scrollY + scrollLines.length * 23 > 0) {
                    scrollY--;
                } else if (endingActive) {
                    showWin();
                } else {
                    menu.startGame();
                }
                frameDelay(60L);
                break;
            default:
                frameDelay(30L);
                break;
        }
    }

    /**
     * Inclusive at both ends. randomRange(20, 50) is randomBelow(31) + 20.
     */
    public static int randomRange(int min, int max) {
        return randomBelow(max - min + 1) + min;
    }

    /**
     * Routes an action by screenState. keyReleased sends 0, which reaches handleAction only on the
     * plain map and there clears heldDir.
     */
    public void onKeyAction(int key) {
        switch (screenState) {
            case 0:
                // During NPC talk, DOWN or RIGHT shows the next page or line, and FIRE closes the
                // talk at once.
                if (npcTalkOpen) {
                    if (key == DOWN || key == Canvas.RIGHT) {
                        advanceTalk();
                    }
                    if (key == FIRE) {
                        npcTalkOpen = false;
                        talkActive = false;
                        talkLineIndex = 0;
                        portraitSprite = null;
                        clearMessages();
                    }
                    break;
                }
                if (dialogActive) {
                    if (key == DOWN || key == Canvas.RIGHT) {
                        // When the last page of the current line is shown, the line index moves
                        // on, unless it is already on the final line. Otherwise scrollMessages
                        // turns one page.
                        if (messageLines.size() - scrollOffset <= pageSize) {
                            if (talkLineIndex >= talkLines.length - 1) {
                                break;
                            }
                            for (int j = scrollOffset; j > 0; --j) {
                                messageLines.removeElementAt(j);
                            }
                            scrollOffset = 0;
                            ++talkLineIndex;
                        } else {
                            scrollMessages(1);
                        }
                        refreshTalk();
                        break;
                    }
                    if (key == UP || key == Canvas.LEFT) {
                        if (talkLineIndex > 0) {
                            --talkLineIndex;
                            for (int j = scrollOffset; j >= 0; --j) {
                                messageLines.removeElementAt(j);
                            }
                            scrollOffset = 0;
                        }
                        refreshTalk();
                        break;
                    }
                    if (talkLineIndex > 0) {
                        if (quizMode) {
                            // In rounds 1 and 2, a correct answer records the question and asks
                            // the next one. A wrong answer closes the quiz with dialogPassed
                            // false.
                            if (dialogRound < 3) {
                                if (key == FIRE) {
                                    if (talkLineIndex == quizAnswerLine[quizQuestion]) {
                                        if (dialogRound == 1) {
                                            firstQuestion = quizQuestion;
                                        } else if (dialogRound == 2) {
                                            secondQuestion = quizQuestion;
                                        }
                                        beginDialog();
                                        break;
                                    }
                                    quizOpen = false;
                                    dialogActive = false;
                                    portraitSprite = null;
                                    talkLineIndex = 0;
                                    clearMessages();
                                    dialogPassed = false;
                                }
                                break;
                            }
                            // In round 3, a correct answer sets dialogPassed and has the battle
                            // module recompute stats and skills.
                            if (key == FIRE) {
                                if (talkLineIndex == quizAnswerLine[quizQuestion]) {
                                    quizOpen = false;
                                    dialogActive = false;
                                    portraitSprite = null;
                                    talkLineIndex = 0;
                                    clearMessages();
                                    dialogPassed = true;
                                    battle.recalcStats();
                                    battle.updateSkills();
                                    break;
                                }
                                quizOpen = false;
                                dialogActive = false;
                                portraitSprite = null;
                                talkLineIndex = 0;
                                clearMessages();
                                dialogPassed = false;
                            }
                            break;
                        }
                        // fixed dialog: only a yes/no answer
                        if (key == FIRE) {
                            if ((talkLineIndex == 1) && (scrollOffset == 0)) {
                                quizOpen = false;
                                dialogActive = false;
                                portraitSprite = null;
                                talkLineIndex = 0;
                                clearMessages();
                                dialogPassed = false;
                                answeredYes = true;
                            } else if ((talkLineIndex == 2) && (scrollOffset == 0)) {
                                quizOpen = false;
                                dialogActive = false;
                                portraitSprite = null;
                                talkLineIndex = 0;
                                clearMessages();
                                dialogPassed = false;
                                answeredYes = false;
                            }
                        }
                    }
                }
                // FIRE skips the curtain. Setting left 121 and right 119 with curtainClosing false
                // makes drawCurtainScene start opening on its next paint.
                if (curtainActive) {
                    if (key == FIRE) {
                        curtainClosing = false;
                        curtainLeft = 121;
                        curtainRight = 119;
                    }
                    break;
                }
                handleAction(key);
                break;
            case 1:
                menu.onKey(key);
                break;
            case 2:
                bag.handleBagKey(key);
                break;
            case 3:
                battle.handleKey(key);
                break;
            case 4:
            case 6:
                bag.handleShopKey(key);
                break;
            case 8:
                // Skipping is allowed only after 5 paints on this screen, so a key press that
                // opened it is not taken as a skip.
                if (scrollKeyTimer > 5 && (key == FIRE || key == SOFT_KEY_LEFT)) {
                    if (endingActive)
                        showWin();
                    else
                        menu.startGame();
                    scrollKeyTimer = 0;
                }
                break;
            case 9:
                // FIRE on the win picture returns to the title only after 20 paints.
                if (key == FIRE && stateTimer > 20) {
                    returnToTitle();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads fields in the exact order and sizes serializeState writes them, so a field added to
     * one must be added to the other at the same place. arrivalEvent -1 keeps the restored
     * playerX/playerY when the map loads.
     */
    private void restoreState(byte[] restoreData) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(restoreData);
        DataInputStream dis = new DataInputStream(bais);
        playerX = dis.readInt();
        playerY = dis.readInt();
        currentStage = dis.readInt();
        money = dis.readInt();
        BattleSystem.experience = dis.readInt();
        BattleSystem.level = dis.readByte();
        BagScreen.mainTaskText = dis.readByte();
        BagScreen.hiddenTaskText = dis.readByte();
        if (dis.readByte() == 1) {
            menu.soundOn = true;
        } else {
            menu.soundOn = false;
        }
        for (int k = 0; k < battle.stats.length; k++) {
            battle.stats[k] = dis.readInt();
        }
        for (int k = 0; k < bag.itemCounts.length; k++) {
            bag.itemCounts[k] = dis.readInt();
        }
        for (int k = 0; k < bag.equippedSlots.length; k++) {
            bag.equippedSlots[k] = dis.readInt();
        }
        // Fills QuestManager.questData in place. Its length has to match the length that was
        // written.
        dis.read(QuestManager.questData);
        for (int k = 0; k < bag.skillIds.length; k++) {
            bag.skillIds[k] = dis.readInt();
        }
        if (dis.readByte() == 1) {
            dialogPassed = true;
        } else {
            dialogPassed = false;
        }
        if (dis.readByte() == 1) {
            battle.firstEventDone = true;
        } else {
            battle.firstEventDone = false;
        }
        if (dis.readByte() == 1) {
            battle.secondEventDone = true;
        } else {
            battle.secondEventDone = false;
        }
        if (dis.readByte() == 1) {
            battle.thirdEventDone = true;
        } else {
            battle.thirdEventDone = false;
        }
        if (dis.readByte() == 1) {
            battle.fourthEventDone = true;
        } else {
            battle.fourthEventDone = false;
        }
        if (dis.readByte() == 1) {
            battle.altEncounters = true;
        } else {
            battle.altEncounters = false;
        }
        if (dis.readByte() == 1) {
            battle.fifthEventDone = true;
        } else {
            battle.fifthEventDone = false;
        }
        quests.hiddenTaskStage = dis.readByte();
        arrivalEvent = -1;
        bais.close();
        dis.close();
    }

    public void clearMessages() {
        messageLines.removeAllElements();
        messageListActive = false;
    }

    public void restoreScreen() {
        talkActive = false;
        clearMessages();
    }

    /**
     * dir 1 turns a page forward only when lines remain past the current page. dir -1 turns back
     * and stops at 0. Example: 5 lines with pageSize 2 go from offset 2 to 4, and stay at 4
     * because only 1 line is left.
     */
    public void scrollMessages(int dir) {
        if (messageLines.size() - scrollOffset > pageSize && dir == 1) {
            scrollOffset += pageSize;
        }
        if (scrollOffset > 0 && dir == -1) {
            scrollOffset -= pageSize;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
    }

    /**
     * Records the previous screen and runs the entry setup for the new one. Code that writes
     * screenState directly skips this setup.
     */
    public void changeScreen(byte screen) {
        prevScreenState = screenState;
        screenState = screen;
        scrollY = 280; // the scrolling text of screen 8 starts at the bottom
        switch (screenState) {
            case 0:
                GameMenuScreen.state = 0;
                break;
            case 1:
                // Entering the menu straight from battle shows the game-over picture as menu state
                // 8 and stops any quest.
                if (prevScreenState == 3) {
                    menu.sceneImage = loadImage("/images/gameover.png");
                    GameMenuScreen.state = 8;
                    questRunning = false;
                }
                break;
            case 2:
                bag.cursor = 0;
                bag.scrollOffset = 0;
                bag.enterMode();
                break;
            case 4:
                bag.listShopItems();
                break;
            case 5:
                // Restarts the loading countdown for every entry into screen 5.
                stageStep = 15;
                // New-game and load-game setup runs only for a normal stage load, not a reload
                // after battle or a fight intro.
                if (!reloadAfterBattle && !fightIntroPending) {
                    // With the menu's scrollEnabled flag set, the menu selection resets and
                    // movement stops.
                    if (menu.scrollEnabled) {
                        GameMenuScreen.state = 0;
                        GameMenuScreen.selectedIndex = 0;
                        stepFrames = 0;
                        menu.scrollEnabled = false;
                        stopWalking();
                        break;
                    }
                    // Coming from the map, movement stops so the new stage starts with no step in
                    // progress.
                    if (prevScreenState == 0) {
                        stepFrames = 0;
                        stopWalking();
                        break;
                    }
                    // Coming from the menu with loadingSave set, state is reset, save record 1 is
                    // restored, stats are recomputed, and the music follows the restored soundOn.
                    if (prevScreenState == 1) {
                        if (menu.loadingSave) {
                            resetState();
                            loadSave(1);
                            battle.recalcStats();
                            running = true;
                            stepLocked = false;
                            if (menu.soundOn) {
                                playSound("0");
                                break;
                            }
                            stopMusic();
                        }
                        break;
                    }
                    // After the scrolling text, a new game starts with one each of items 0, 7, 15,
                    // 23 and 31, facing down.
                    if (prevScreenState == 8) {
                        resetState();
                        running = true;
                        bag.addItem(0, 1);
                        bag.addItem(7, 1);
                        bag.addItem(15, 1);
                        bag.addItem(23, 1);
                        bag.addItem(31, 1);
                        facingDir = 2;
                    }
                }
                break;
            case 6:
                bag.refreshFiltered();
                break;
            default:
                break;
        }
    }

    @Override
    protected void showNotify() {
        // Lets run()'s inner loop call tick again, and clears any held direction. Music resumes
        // only on the map screen.
        paused = false;
        heldDir = 0;
        if (screenState == 0) {
            playSound("");
        }
    }

    @Override
    protected void hideNotify() {
        // run()'s inner loop stops calling tick until showNotify clears the flag.
        paused = true;
        heldDir = 0;
        if (screenState == 0) {
            stopMusic();
        }
    }

    public void stopWalking() {
        stepFrames = 0;
        walking = false;
        probeGround = 0;
        probeObject = 0;
        probeEvent = 0;
        heldDir = 0;
    }

    /**
     * Scripted walk that blocks the calling thread: vertical moves first, then horizontal. The
     * loop conditions are checked again only after every 4 walkStep calls, and moveStep changes
     * playerX/playerY only when the camera completes a tile.
     */
    public void walkTo(int targetXPos, int targetYPos) {
        walking = true;
        SceneRenderer.idle = false;
        while (targetYPos < playerY) {
            for (int step = 4; step > 0; step--) {
                walkStep(1);
                frameDelay(50L);
            }
        }
        while (targetYPos > playerY) {
            for (int step = 4; step > 0; step--) {
                walkStep(2);
                frameDelay(50L);
            }
        }
        while (targetXPos < playerX) {
            for (int step = 4; step > 0; step--) {
                walkStep(3);
                frameDelay(50L);
            }
        }
        while (targetXPos > playerX) {
            for (int step = 4; step > 0; step--) {
                walkStep(4);
                frameDelay(50L);
            }
        }
        stepFrames = 0;
        walking = false;
        SceneRenderer.idle = true;
    }

    /**
     * Each clipped draw resets the clip to the full screen, so later drawing is not cut off. The
     * portrait cell comes from talkPortrait, and the text starts at (50, 285).
     */
    void drawTalkFrame(Graphics g) {
        g.drawImage(talkFrame, 0, 270, 20);
        g.setClip(2, 281, 46, 32);
        g.drawImage(statusArt, 2, 281, 20);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        portraitSprite.drawAtCell(g, 11, 283, talkPortrait);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawMessages(g, 50, 285);
    }

    /**
     * The arrow moves 1 px each paint as blink toggles. heldDir is cleared so a held key does not
     * walk the player when the talk closes.
     */
    void drawTalkScreen(Graphics g) {
        drawTalkFrame(g);
        if (blink) {
            menu.scrollArrows.drawAtCell(g, 220, 305, 1);
        } else {
            menu.scrollArrows.drawAtCell(g, 220, 306, 1);
        }
        blink = !blink;
        heldDir = 0;
    }

    /**
     * A red box marks the answer being chosen on the first page of any line after the question.
     * The down arrow shows when more lines or pages follow, and the up arrow when going back is
     * possible.
     */
    void drawDialogScreen(Graphics g) {
        drawTalkFrame(g);
        if (scrollOffset == 0 && talkLineIndex > 0) {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.setColor(16711680);
            g.drawRect(52, 286, lineHeight - 2, lineHeight + 2);
        }
        if (talkLineIndex < talkLines.length - 1 || messageLines.size() - scrollOffset > pageSize) {
            if (blink) {
                menu.scrollArrows.drawAtCell(g, 220, 305, 1);
            } else {
                menu.scrollArrows.drawAtCell(g, 220, 306, 1);
            }
        }
        if (talkLineIndex > 0 || scrollOffset > 0) {
            if (blink) {
                menu.scrollArrows.drawAtCell(g, 220, 285, 0);
            } else {
                menu.scrollArrows.drawAtCell(g, 220, 284, 0);
            }
        }
        blink = !blink;
        heldDir = 0;
    }

    /**
     * If the current line has more than one page left, only the first page is dropped. Otherwise
     * the next talk line is wrapped and shown, or the talk closes after the last line. Example:
     * one line wrapped to 3 lines at pageSize 1 takes two presses to page through before the next
     * line loads.
     */
    private void advanceTalk() {
        if (talkActive) {
            if (messageLines.size() > pageSize) {
                for (int j = 0; j < pageSize; j++) {
                    messageLines.removeElementAt(0);
                }
                return;
            }
            clearMessages();
        }
        if (talkLineIndex < talkLines.length) {
            // first two characters select the portrait frame
            String line = talkLines[talkLineIndex];
            // Integer.parseInt throws NumberFormatException if those two characters are not
            // digits.
            talkPortrait = Integer.parseInt(line.substring(0, 2));
            // Text wraps at 185 px with one line per page.
            startTalk(line.substring(2, line.length()), 185, 1);
            talkLineIndex++;
        } else {
            npcTalkOpen = false;
            talkActive = false;
            portraitSprite = null;
            talkLineIndex = 0;
            clearMessages();
        }
    }

    /**
     * Like advanceTalk, but the line index is left as onKeyAction set it. A message longer than a
     * page is kept so paging can continue.
     */
    private void refreshTalk() {
        if (dialogActive) {
            if (messageLines.size() > pageSize) {
                return;
            }
            clearMessages();
        }
        if (talkLineIndex < talkLines.length) {
            String line = talkLines[talkLineIndex];
            talkPortrait = Integer.parseInt(line.substring(0, 2));
            startTalkMessage(line.substring(2, line.length()), 185, 1);
        }
    }

    /**
     * Sets facingDir and scrolls the camera. moveStep's tile offsets pair an up/down move with the
     * y tile axis and a left/right move with the x tile axis.
     */
    private void walkStep(int d) {
        facingDir = d;
        switch (d) {
            case 1: // 上移
                moveStep(2, -1, 0, -1);
                break;
            case 2: // 下移
                moveStep(-2, 1, 0, 1);
                break;
            case 3: // 左移
                moveStep(-2, -1, -1, 0);
                break;
            case 4: // 右移
                moveStep(2, 1, 1, 0);
                break;
            default:
                break;
        }
    }

    /**
     * 3 gives -1, 4 gives +1, anything else 0.
     */
    private int dxForDir(int dir) {
        return dir == 3 ? -1 : dir != 4 ? 0 : 1;
    }

    /**
     * 1 gives -1, 2 gives +1, anything else 0.
     */
    private int dyForDir(int dir) {
        int dy = 1;
        if (dir == 1) {
            dy = -1;
        } else if (dir != 2) {
            dy = 0;
        }
        return dy;
    }

    /**
     * Reads the three layers of the neighbouring cell in direction dir, using the flat index
     * probeX * mapHeight + probeY. Example: player at (8,8) with dir 3 reads (7,8). An event on an
     * object cell starts a type-1 quest. Off the map, walking stops and a type-2 quest is tried
     * for an event on the player's own cell.
     */
    private void probeCell(int dir) {
        probeX = playerX + dxForDir(dir);
        probeY = playerY + dyForDir(dir);
        if (probeX >= 0 && probeX < mapWidth && probeY >= 0 && probeY < mapHeight) {
            probeGround = SceneRenderer.groundAt(probeX * mapHeight + probeY);
            probeObject = SceneRenderer.objectAt(probeX * mapHeight + probeY);
            probeEvent = SceneRenderer.eventAt(probeX * mapHeight + probeY);
            if (probeEvent > 0 && probeObject != 0 && !questRunning) {
                quests.tryStartQuest(currentStage + 1, probeEvent, 1);
            }
        } else {
            stopWalking();
            if (SceneRenderer.eventAt(playerX * mapHeight + playerY) > 0 && !questRunning) {
                quests.tryStartQuest(currentStage + 1, SceneRenderer.eventAt(playerX * mapHeight + playerY), 2);
            }
        }
    }

    /**
     * Direction keys only set heldDir, and updateMovement acts on it in tick. The right soft key
     * opens menu state 9, selecting entry 4 while the mission notice is on. The left soft key
     * opens menu state 0. FIRE first retries an armed type-4 quest, and otherwise interacts.
     */
    private void handleAction(int gameAction) {
        switch (gameAction) {
            case SOFT_KEY_RIGHT:
                if (!walking && !questRunning) {
                    stopMusic();
                    GameMenuScreen.selectedIndex = 0;
                    GameMenuScreen.state = 9;
                    if (missionNoticeOn)
                        GameMenuScreen.selectedIndex = 4;
                    else
                        GameMenuScreen.selectedIndex = 0;
                    menu.frameImage = loadImage("/images/menu8.png");
                    clearMessages();
                    missionNoticeOn = false;
                    missionBlinkTimer = 0;
                    missionNoticeOn = false;
                    missionBlinkTimer = 0;
                    screenState = 1;
                }
                break;
            case SOFT_KEY_LEFT:
                if (screenState != 1 && !questRunning) {
                    stopMusic();
                    keepMenu = false;
                    GameMenuScreen.state = 0;
                    GameMenuScreen.selectedIndex = 0;
                    screenState = 1;
                    speechTimer = 0;
                }
                break;
            case UP:
                // 上移
                heldDir = 1;
                break;
            case Canvas.LEFT:
                // 左移
                heldDir = 3;
                break;
            case Canvas.RIGHT:
                // 右移
                heldDir = 4;
                break;
            case DOWN:
                // 下移
                heldDir = 2;
                break;
            case FIRE:
                if (fireQuestReady
                        && quests.tryStartQuest(currentStage + 1, SceneRenderer.eventAt(playerX * mapHeight + playerY), 4)) {
                    fireQuestReady = false;
                    break;
                }
                if (!questRunning && !interactLocked)
                    interact();
                break;
            default:
                break;
        }
        // keyReleased sends 0, which stops a held walk.
        if (gameAction == 0)
            heldDir = 0;
    }

    /**
     * Moves the NPC 2 px across and 1 px up or down per call, 16 by 8 px over the 8 calls that
     * walkNpcTo makes per tile.
     */
    private void npcStep(int dir) {
        npcDir = (byte) dir;
        switch (dir) {
            case 1:
                moveNpc(2, -1);
                break;
            case 2:
                moveNpc(-2, 1);
                break;
            case 3:
                moveNpc(-2, -1);
                break;
            case 4:
                moveNpc(2, 1);
                break;
            default:
                break;
        }
    }

    private void updateMovement() {
        // a new step is only taken when the previous one has finished or just started
        if ((stepFrames == 4) | (stepFrames == 0)) {
            // A type-3 event on the player's cell starts at once and ends this tick's movement. A
            // type-4 event is armed for the next FIRE press.
            if (SceneRenderer.eventAt(playerX * mapHeight + playerY) > 0) {
                if (quests.tryStartQuest(currentStage + 1, SceneRenderer.eventAt(playerX * mapHeight + playerY), 3))
                    return;

                if (!fireQuestReady
                        && quests.tryStartQuest(currentStage + 1, SceneRenderer.eventAt(playerX * mapHeight + playerY), 4))
                    fireQuestReady = true;
            }
            // Pressing a new direction first only turns the player (facingDir is set below). A
            // step starts only if the player already faces that way and the target cell has ground
            // above 0 and no object.
            if (heldDir != 0) {
                lastMoveDir = heldDir;
                probeCell(lastMoveDir);
                if (probeObject != 0) {
                    walking = false;
                } else if (probeGround > 0 && lastMoveDir == facingDir) {
                    player.setPosition(108, 85);
                    startWalk();
                } else {
                    walking = false;
                }
                facingDir = lastMoveDir;
            }
        }
        // Each walking tick makes one walkStep and counts down both the step and the encounter
        // counter. A battle starts only when the counter hits exactly 0 and the map has
        // encounters. Below zero the counter is refilled with 20 to 50, which is also how the
        // first count is set from its initial 0.
        if (walking) {
            walkStep(lastMoveDir);
            encounterSteps--;
            stepFrames--;
            if (encounterSteps == 0 && encounterCount > 0) {
                battle.startEncounter(encounterTable, true, (byte) 0);
            }
            if (encounterSteps < 0)
                encounterSteps = randomRange(20, 50);
        }
        // Also runs on idle ticks. When the battle module has asked for a stop, the held key is
        // dropped so the player does not walk on.
        if (stepFrames == 0) {
            player.setFrameIndex(0);
            lastMoveDir = 0;
            walking = false;
            SceneRenderer.idle = true;
            if (BattleSystem.stopRequested) {
                BattleSystem.stopRequested = false;
                heldDir = 0;
            }
        }
    }

    private void startWalk() {
        walking = true;
        SceneRenderer.idle = false;
        // A tile step lasts 4 ticks.
        stepFrames = 4;
        if (!walkStarted)
            walkStarted = true;
    }

    /**
     * Uses facingDir, so FIRE acts on the cell ahead. The quest starts only when no step is in
     * progress and the cell has both an object and an event.
     */
    private void interact() {
        probeCell(facingDir);
        if (stepFrames == 0 && probeObject > 0 && probeEvent > 0 && !questRunning) {
            quests.tryStartQuest(currentStage + 1, probeEvent, 1);
        }
    }

    private void moveNpc(int dx, int dy) {
        npcX += dx;
        npcY += dy;
    }

    /**
     * New-game defaults. arrivalEvent 7 makes loadMapData move the player to event 7's cell,
     * overriding (8, 8).
     */
    public void resetState() {
        money = 0;
        heldDir = 3;
        playerY = 8;
        playerX = 8;
        currentStage = 0;
        arrivalEvent = 7;
        quests.loadAll();
        bag.resetInventory();
        battle.reset();
        noticeShown = false;
        walkStarted = true;
        dialogPassed = false;
        quests.quizTalkShown = false;
        endingActive = false;
    }

    public void initPlayer() {
        player = new SpriteAnimation(22, 43);
        // Four sequences, one per direction, indexed by facingDir - 1. Each alternates a standing
        // frame with two stride frames, such as 0, 1, 0, 2.
        player.setSequences(new byte[][] { { 0, 1, 0, 2 }, { 3, 4, 3, 5 }, { 6, 7, 6, 8 }, { 9, 10, 9, 11 } }, new byte[] { 2, 2, 2, 2 });
        player.setImage(loadImage("/images/player.png"));
    }

    public void showMessage(String text) {
        // Shown for 50 paints by drawSpeech, which also clears the text when the count runs out.
        speechTimer = 50;
        speechText = text;
    }

    public void gainExperience(int amount) {
        battle.gainExperience(amount);
    }

    /**
     * Counts down once per paint, not per tick.
     */
    private void drawSpeech(Graphics g) {
        if (speechTimer > 0) {
            if (speechText != null) {
                g.setColor(16711680);
                g.drawString(speechText, 120, 2, 17);
            }
            speechTimer--;
            if (speechTimer == 0) {
                speechText = null;
            }
        }
    }

    /**
     * Shifts the camera by twice the step values, for example (-4, 2) for up. When cameraY reaches
     * 4 or -4 a tile is complete: the player's tile coordinates change, then the grid is refilled
     * and the buffers flipped in the move's direction.
     */
    private void moveStep(int xVal, int yVal, int xOffset, int yOffset) {
        tileMap.shiftCamera(-xVal * 2, -yVal * 2);
        // a full tile has been scrolled
        if (tileMap.cameraY == 4 || tileMap.cameraY == -4) {
            playerX += xOffset;
            playerY += yOffset;
            tileMap.fillGridAroundPlayer();
            tileMap.flipBuffers(xOffset, yOffset);
        }
    }

    private void loadMapData(int id) {
        // 加载地图中的区域
        if (eventCells != null) {
            eventCells = null;
        }
        // 42 bytes give 14 slots, so event ids are expected to run from 1 to 14.
        eventCells = new byte[42];
        byte[] events = GameData.mapEvents[id];
        eventCount = GameData.mapEvents[id].length / 3;
        // entries are triples of (event id, x, y)
        for (int j = 0; j < eventCount; j++) {
            // Example: the triple (3, 5, 9) sets layerEvent[5][9] to 3, and the next loop copies
            // it to eventCells[6..8].
            SceneRenderer.layerEvent[events[j * 3 + 1]][events[j * 3 + 2]] = events[j * 3];
        }
        for (int j = 0; j < eventCount; j++) {
            for (int k = 0; k < 3; k++) {
                eventCells[(events[j * 3] - 1) * 3 + k] = events[j * 3 + k];
            }
        }
        // Later code assumes all 14 slots, whatever this map defines.
        eventCount = 14;
        // Example: arrivalEvent 3 with the triple above puts the player at (5, 9).
        if (arrivalEvent > 0) {
            playerX = eventCells[(arrivalEvent - 1) * 3 + 1];
            playerY = eventCells[(arrivalEvent - 1) * 3 + 2];
        }
        // stages 2 to 4 use another encounter table once the flag is set
        if (battle.altEncounters && (currentStage == 2 || currentStage == 3 || currentStage == 4)) {
            // The alternate tables sit 18 entries after the normal ones.
            encounterTable = GameData.encounterTables[id + 18];
        } else {
            encounterTable = GameData.encounterTables[id];
        }
        encounterCount = encounterTable.length;
    }

    public void initNpc() {
        // Same four-direction layout as the player. drawNpcScene picks the sequence with
        // setSecondarySeq.
        npcSprite = new SpriteAnimation(25, 38);
        npcSprite.setSequences(new byte[][] { { 0, 1, 0, 2 }, { 3, 4, 3, 5 }, { 6, 7, 6, 8 }, { 9, 10, 9, 11 } }, new byte[] { 2, 2, 2, 2 });
        npcSprite.setImage(loadImage("/images/npc.png"));
    }

    /**
     * Returns null when Image.createImage throws IOException, after printing the trace.
     */
    public static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Splits text into messageLines at the two-character marker /n, or just before the first
     * character that would push a line past width. Resetting j to 0 restarts the scan on the
     * remaining text. Example: "ab/ncd" gives "ab" and "cd". If "abc" fits but "abcd" does not,
     * "abc" is added and scanning resumes at "d".
     */
    public void wrapMessage(String text, int width) {
        for (int j = 1; j <= text.length(); j++) {
            if (j > 1 && text.substring(j - 2, j).equals("/n")) {
                messageLines.addElement(text.substring(0, j - 2));
                text = text.substring(j);
                j = 0;
            }
            if (j != 0 && UiConstants.FONT.stringWidth(text.substring(0, j)) > width) {
                messageLines.addElement(text.substring(0, j - 1));
                j--;
                text = text.substring(j);
                j = 0;
            }
        }
        if (text.length() > 0) {
            messageLines.addElement(text);
        }
    }

    /**
     * Resets paging, wraps the text into messageLines and marks NPC talk active. Lines are added
     * to any already in the list.
     */
    public void startTalk(String text, int width, int lines) {
        scrollOffset = 0;
        pageSize = lines;
        if (text != null) {
            wrapMessage(text, width);
        }
        talkActive = true;
    }

    /**
     * Same as startTalk, but marks the quiz or yes/no dialog active instead.
     */
    public void startTalkMessage(String text, int width, int lines) {
        scrollOffset = 0;
        pageSize = lines;
        if (text != null) {
            wrapMessage(text, width);
        }
        dialogActive = true;
    }

    /**
     * repaint only queues a paint, so the measured time is short and the thread sleeps for most of
     * ms. This sets the tick rate.
     */
    public void frameDelay(long ms) {
        frameStartMs = System.currentTimeMillis();
        repaint();
        frameEndMs = System.currentTimeMillis();
        frameDeltaMs = frameEndMs - frameStartMs;
        if (frameDeltaMs < ms) {
            try {
                Thread.sleep(ms - frameDeltaMs);
            } catch (Exception re) {
            }
        }
    }

    /**
     * A negative index leaves that side empty. The left key is drawn at x 2 and the right at x
     * 214.
     */
    public void drawSoftKeys(Graphics g, int left, int right) {
        if (left >= 0) {
            softKeySprite.drawAtCell(g, 2, 307, left);
        }
        if (right >= 0) {
            softKeySprite.drawAtCell(g, 214, 307, right);
        }
    }

    /**
     * A loop count of -1 repeats the music without end. playSound and stopMusic resume and stop
     * this one player.
     */
    private void initSound() {
        sound = new SoundPlayer();
        if (!sound.isPlaying()) {
            sound.play("/sounds/mightsword0.mid");
            sound.setLoopCount(-1);
        }
    }

    /**
     * The right soft key (cell 3) is drawn steadily only when no notice is up, and while the
     * mission notice is up it blinks with the image. The left key (cell 0) is drawn on every call.
     */
    void drawOverlay(Graphics g) {
        if (!missionNoticeOn && !noticeShown)
            drawSoftKeys(g, -1, 3);
        drawSoftKeys(g, 0, -1);
        if (missionNoticeOn) {
            // blink the mission notice
            if (missionBlinkTimer / 10 % 2 == 0) {
                drawSoftKeys(g, -1, 3);
                g.drawImage(missionImage, 110, 65, 20);
            }
            missionBlinkTimer++;
            if (missionBlinkTimer > 100) {
                missionNoticeOn = false;
                missionBlinkTimer = 0;
            }
        }
    }

    /**
     * Each paint adds 1 to wipeStep. Black bands grow from the top and bottom by 16 px per paint
     * until they meet at 160, then the fight map is drawn behind them as they shrink. At step 21
     * the battle screen takes over with input on. The fight map is loaded here if tick has not
     * loaded it yet.
     */
    private void drawFightIntro(Graphics g) {
        g.setColor(0);
        wipeStep++;
        if (wipeStep >= 21) {
            wipeStep = 21;
        }
        if (wipeStep > 0) {
            if (battle.fightMapImage == null) {
                battle.fightMapImage = loadImage(
                        new StringBuffer().append("/images/fight_map").append(fightMapIndex[currentStage]).append(".png").toString());
            }
            if (wipeOpening) {
                g.setClip(0, 0, 240, wipeHalfHeight);
                g.fillRect(0, 0, 240, wipeHalfHeight);
                g.setClip(0, wipeBottomY, 240, wipeHalfHeight);
                g.fillRect(0, wipeBottomY, 240, wipeHalfHeight);
                if (wipeHalfHeight < 160) {
                    wipeHalfHeight += 16;
                    wipeBottomY -= 16;
                } else {
                    wipeHalfHeight = 160;
                    wipeBottomY = 160;
                    wipeOpening = false;
                }
            } else {
                g.drawImage(battle.fightMapImage, 0, 0, 20);
                g.setClip(0, 0, 240, wipeHalfHeight);
                g.fillRect(0, 0, 240, wipeHalfHeight);
                g.setClip(0, wipeBottomY, 240, wipeHalfHeight);
                g.fillRect(0, wipeBottomY, 240, wipeHalfHeight);
                if (wipeHalfHeight > 0) {
                    wipeHalfHeight -= 16;
                    wipeBottomY += 16;
                } else {
                    wipeHalfHeight = 0;
                    wipeBottomY = 320;
                }
            }
        }
        if (wipeStep >= 21) {
            inputEnabled = true;
            wipeStep = 0;
            fightIntroPending = false;
            wipeOpening = true;
            screenState = 3;
        }
    }

    /**
     * Blanks the screen and centres each line, 20 px apart from y 70.
     */
    private void drawMessageList(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(16777215);
        for (int i = 0; i < messageLines.size(); i++) {
            g.drawString((String) messageLines.elementAt(i), 120, i * 20 + 70, 17);
        }
    }

    /**
     * Standing: draws the sequence for facingDir. Falling: 4 frames of the player, 6 of fight-over
     * cell 0, then cell 1 with fallDone set. The top map layer is drawn afterwards so it covers
     * the player.
     */
    private void drawPlayer(Graphics g) {
        if (playerStanding) {
            if (facingDir > 0 && facingDir < 5) {
                player.setCurrentSeq(facingDir - 1);
            }
            player.draw(g);
            fallDone = true;
        } else if (fallFrame < 4) {
            fallFrame++;
            player.draw(g);
        } else if (fallFrame < 10) {
            fallFrame++;
            battle.fightOverSprite.drawAtCell(g, 84, 89, 0);
        } else {
            battle.fightOverSprite.drawAtCell(g, 79, 95, 1);
            fallDone = true;
        }
        tileMap.drawOverPlayer(g);
    }

    /**
     * Closing adds 12 px per paint. From 0 it reaches 132, is clamped to 121, and then shows
     * curtainLines for 21 more paints. Opening takes 12 px back per paint with input off, and at 0
     * the curtain resets to open and inactive with input on. Each paint fills with the old widths
     * before updating them.
     */
    private void drawCurtainScene(Graphics g) {
        g.setColor(0, 0, 0);
        g.setClip(0, 0, curtainLeft, 320);
        g.fillRect(0, 0, curtainLeft, 320);
        g.setClip(curtainRight, 0, curtainLeft, 320);
        g.fillRect(curtainRight, 0, curtainLeft, 320);
        if (curtainClosing) {
            if (curtainLeft >= 121) {
                curtainLeft = 121;
                curtainRight = 121;
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.setColor(255, 255, 255);
                for (int i = 0; i < curtainLines.length; i++) {
                    g.drawString(curtainLines[i], 120, i * 20 + 140, 17);
                }
                if (curtainCounter > 20) {
                    curtainClosing = false;
                    curtainCounter = 0;
                    return;
                }
                curtainCounter++;
                return;
            }
            curtainLeft += 12;
            curtainRight -= 12;
        } else if (curtainLeft > 0) {
            inputEnabled = false;
            curtainLeft -= 12;
            curtainRight += 12;
        } else {
            inputEnabled = true;
            curtainActive = false;
            curtainLeft = 0;
            curtainRight = 240;
            curtainClosing = true;
        }
    }

    private void drawNotice(Graphics g) {
        g.setFont(UiConstants.FONT);
        menu.drawFadingText(g, noticeText, 120, 145, 255, 255, 255);
    }

    /**
     * Step 0 closes the curtain while loading the background, then opens it over the background.
     * Step 1 moves the horse across at x = rideX * 5 - 45 (rideX 1 is at -40, 51 at 210) and
     * cycles frames 1 to 6 and 0. Step 2 closes the curtain again, then loads stage 2 at event 1
     * through changeScreen(5).
     */
    private void drawHorseRide(Graphics g) {
        switch (rideStep) {
            case 0:
                if (curtainClosing) {
                    if (backgroundImage == null) {
                        backgroundImage = loadImage("/images/back.png");
                    }
                    if (curtainLeft < 121) {
                        curtainLeft += 12;
                        curtainRight -= 12;
                    } else {
                        curtainLeft = 121;
                        curtainRight = 121;
                        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        g.setColor(255, 255, 255);
                        curtainClosing = false;
                    }
                } else {
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    if (backgroundImage != null) {
                        g.drawImage(backgroundImage, 0, 0, 0);
                    }
                    if (horseSprite == null) {
                        horseSprite = new SpriteAnimation(loadImage("/images/horse.png"), 45, 58);
                    }
                    if (curtainLeft > 0) {
                        curtainLeft -= 12;
                        curtainRight += 12;
                    } else {
                        curtainLeft = 0;
                        curtainRight = 240;
                        rideStep = 1;
                    }
                }
                drawCurtain(g, curtainLeft, curtainRight);
                break;
            case 1:
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                if (backgroundImage != null) {
                    g.drawImage(backgroundImage, 0, 0, 0);
                }
                if (rideX < 52) {
                    rideX++;
                    if (rideFrame < 6) {
                        rideFrame++;
                    } else {
                        rideFrame = 0;
                    }
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    if (horseSprite != null) {
                        horseSprite.drawAtCell(g, rideX * 5 - 45, 260, rideFrame);
                    }
                    break;
                }
                rideX = 50;
                rideStep = 2;
                break;
            case 2:
                if (rideHold) {
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    if (backgroundImage != null) {
                        g.drawImage(backgroundImage, 0, 0, 0);
                    }
                    if (curtainLeft < 121) {
                        curtainLeft += 12;
                        curtainRight -= 12;
                    } else {
                        curtainLeft = 121;
                        curtainRight = 121;
                        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        g.setColor(255, 255, 255);
                        rideHold = false;
                    }
                } else {
                    backgroundImage = null;
                    horseSprite = null;
                    rideStep = 3;
                    arrivalEvent = 1;
                    currentStage = 2;
                    showStageName = true;
                    changeScreen((byte) 5);
                    facingDir = 1;
                }
                drawCurtain(g, curtainLeft, curtainRight);
                break;
            default:
                break;
        }
    }

    /**
     * Clips the lines to the 220x280 box, 24 px apart from scrollY, so they vanish at its top
     * edge.
     */
    private void drawScrollText(Graphics g) {
        menu.drawFrame(g);
        g.setFont(UiConstants.FONT);
        g.setColor(0);
        g.setClip(10, 22, 220, 280);
        for (int i = 0; i < scrollLines.length; i++) {
            g.drawString(scrollLines[i], 15, scrollY + i * 24, 20);
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawSoftKeys(g, 1, -1);
    }

    /**
     * Scene cells from sprites[6] and sprites[5] are drawn over the NPC at fixed points, then the
     * player again, so the player stays on top. Both slots must be loaded for the stage.
     */
    private void drawNpcScene(Graphics g) {
        if (npcDir > 0 && npcDir < 5) {
            npcSprite.setSecondarySeq(npcDir - 1);
        }
        npcSprite.drawAt(g, npcX, npcY);
        SceneRenderer.sprites[6].drawAtCell(g, 136, 84, 0);
        SceneRenderer.sprites[6].drawAtCell(g, 152, 76, 1);
        SceneRenderer.sprites[6].drawAtCell(g, 168, 68, 2);
        SceneRenderer.sprites[5].drawAtCell(g, 152, 92, 1);
        SceneRenderer.sprites[5].drawAtCell(g, 152, 108, 7);
        player.draw(g);
    }

    /**
     * Phase 0 sweeps a black band across y 119 to 161 at 20 px per paint while loading images. The
     * eye image then slides in from -240, swings to +20, -20 and 0, and holds 11 paints. Phase 1
     * flickers a bolt at one tile and then places object 21 at event 6's cell. Phase 2 drops two
     * bolts and two rocks, clears the objects of events 2 to 5, plays the yao sprites and finally
     * calls clearLightning.
     */
    private void drawLightning(Graphics g) {
        switch (lightningStep) {
            case 0:
                g.setColor(0);
                g.fillRect(0, 119, flashX, 42);
                if (flashX < 240) {
                    flashX += 20;
                    if (flashX < 70) {
                        if (eyeImage == null) {
                            eyeImage = loadImage("/images/yanjing.png");
                        }
                    } else if (flashX < 150) {
                        if (lightningSprite == null) {
                            lightningSprite = new SpriteAnimation(loadImage("/images/shandian.png"), 55, 162);
                        }
                        lightningSprite.setAnchor(17, 114);
                    } else {
                        if (rockSprite == null) {
                            rockSprite = new SpriteAnimation(loadImage("/images/shitou.png"), 31, 47);
                        }
                    }
                } else {
                    flashX = 240;
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    if (eyeImage != null)
                        g.drawImage(eyeImage, flashOffset, 119, 0);
                    if (flashOffset < -170) {
                        if (yaoSprite1 == null) {
                            yaoSprite1 = new SpriteAnimation(loadImage("/images/yao1.png"), 72, 43);
                            yaoSprite1.setAnchor(30, 2);
                        }
                    } else if (flashOffset < -90) {
                        if (yaoSprite2 == null) {
                            yaoSprite2 = new SpriteAnimation(loadImage("/images/yao2.png"), 59, 44);
                            yaoSprite2.setAnchor(15, 2);
                        }
                    } else if (flashOffset < 20 && yaoSprite3 == null) {
                        yaoSprite3 = new SpriteAnimation(loadImage("/images/yao3.png"), 47, 51);
                        yaoSprite3.setAnchor(8, 0);
                    }
                    // the eye image swings right, left and back to rest
                    switch (flashPhase) {
                        case 0:
                            if (flashOffset < 20) {
                                flashOffset += 20;
                            } else {
                                flashOffset = 20;
                                flashPhase = 1;
                            }
                            break;
                        case 1:
                            if (flashOffset > -20) {
                                flashOffset -= 20;
                            } else {
                                flashOffset = -20;
                                flashPhase = 2;
                            }
                            break;
                        case 2:
                            if (flashOffset < 0) {
                                flashOffset += 20;
                            } else {
                                flashOffset = 0;
                                // Holds the eye at rest for 11 paints before the bolt phase.
                                if (lightningHold < 10) {
                                    lightningHold++;
                                } else {
                                    lightningStep = 1;
                                    lightningHold = 0;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1: {
                flashPhase = 0;
                eyeImage = null;
                // Tile-to-screen mapping around the player at (108, 85): screen x = (playerY - ty)
                // * 16 + 108 - (playerX - tx) * 16, screen y = 85 - (playerY - ty) * 8 - (playerX
                // - tx) * 8. Here the bolt tile is (8, 7), so a player at (9, 7) sees it at (92,
                // 77).
                int boltX = (playerY - 7) * 16 + 108 - (playerX - 8) * 16;
                int boltY = 85 - (playerY - 7) * 8 - (playerX - 8) * 8;
                // Bolt cells run 1, 2, 0, 1, 2, three paints each, 15 paints in all.
                if (lightningFrame < 3) {
                    lightningFrame++;
                    lightningSprite.drawAtCell(g, boltX, boltY, 1);
                } else if (lightningFrame < 6) {
                    lightningFrame++;
                    lightningSprite.drawAtCell(g, boltX, boltY, 2);
                } else if (lightningFrame < 9) {
                    lightningFrame++;
                    lightningSprite.drawAtCell(g, boltX, boltY, 0);
                } else if (lightningFrame < 12) {
                    lightningFrame++;
                    lightningSprite.drawAtCell(g, boltX, boltY, 1);
                } else if (lightningFrame < 15) {
                    lightningFrame++;
                    lightningSprite.drawAtCell(g, boltX, boltY, 2);
                } else {
                    // Indices 16 and 17 are event 6's x and y. Setting needsRedraw makes the map
                    // show the changed object.
                    SceneRenderer.layerObject[eventCells[16]][eventCells[17]] = 21;
                    SceneRenderer.needsRedraw = true;
                    if (lightningHold < 10) {
                        lightningHold++;
                    } else {
                        lightningStep = 2;
                        lightningFrame = 0;
                        lightningHold = 0;
                    }
                }
                break;
            }
            case 2: {
                int farX = (playerY - 12) * 16 + 108 - (playerX - 7) * 16;
                int farY = 85 - (playerY - 12) * 8 - (playerX - 7) * 8;
                int nearX = (playerY - 9) * 16 + 108 - (playerX - 6) * 16;
                int nearY = 85 - (playerY - 9) * 8 - (playerX - 6) * 8;
                int rockAX = (playerY - 10) * 16 + 108 - (playerX - 5) * 16;
                int rockAY = 85 - (playerY - 10) * 8 - (playerX - 5) * 8 - 12;
                int rockBX = (playerY - 10) * 16 + 108 - (playerX - 7) * 16;
                int rockBY = 85 - (playerY - 10) * 8 - (playerX - 7) * 8 - 12;
                SceneRenderer.layerObject[eventCells[16]][eventCells[17]] = 21;
                SceneRenderer.needsRedraw = true;
                // For the first 4 paints the rocks fall 3 px per paint, then they hold 12 px down
                // for 4 more paints.
                if (lightningFrame < 4) {
                    lightningFrame++;
                    lightningSprite.drawAtCell(g, nearX, nearY, 1);
                    rockSprite.drawAtCell(g, rockAX, lightningFrame * 3 + rockAY, 0);
                    rockSprite.drawAtCell(g, rockBX, lightningFrame * 3 + rockBY, 0);
                    lightningSprite.drawAtCell(g, farX, farY, 1);
                    break;
                }
                if (lightningFrame < 8) {
                    lightningFrame++;
                    lightningSprite.drawAtCell(g, nearX, nearY, 2);
                    rockSprite.drawAtCell(g, rockAX, rockAY + 12, 1);
                    rockSprite.drawAtCell(g, rockBX, rockBY + 12, 1);
                    lightningSprite.drawAtCell(g, farX, farY, 2);
                    break;
                }
                // Indices 4/5, 7/8, 10/11 and 13/14 are the x,y pairs of events 2 to 5. Their
                // objects are removed.
                SceneRenderer.layerObject[eventCells[4]][eventCells[5]] = 0;
                SceneRenderer.layerObject[eventCells[7]][eventCells[8]] = 0;
                SceneRenderer.layerObject[eventCells[10]][eventCells[11]] = 0;
                SceneRenderer.layerObject[eventCells[13]][eventCells[14]] = 0;
                // flashPhase, reset to 0 in phase 1, now steps the yao frames: two paints of each
                // pose, then the last pose holds for 6 paints before clearLightning.
                if (flashPhase < 2) {
                    flashPhase++;
                    yaoSprite2.drawAtCell(g, nearX, nearY, 0);
                    yaoSprite3.drawAtCell(g, rockAX, rockAY + 12, 0);
                    yaoSprite3.drawAtCell(g, rockBX, rockBY + 12, 1);
                    yaoSprite1.drawAtCell(g, farX, farY, 0);
                } else if (flashPhase < 4) {
                    flashPhase++;
                    yaoSprite3.drawAtCell(g, rockAX, rockAY + 12, 0);
                    yaoSprite3.drawAtCell(g, rockBX, rockBY + 12, 1);
                } else if (flashPhase < 6) {
                    flashPhase++;
                    yaoSprite2.drawAtCell(g, nearX + 10, nearY + 2, 2);
                    yaoSprite3.drawAtCell(g, rockAX, rockAY + 12, 0);
                    yaoSprite3.drawAtCell(g, rockBX, rockBY + 12, 1);
                    yaoSprite1.drawAtCell(g, farX, farY, 2);
                } else {
                    yaoSprite2.drawAtCell(g, nearX + 10, nearY + 2, 3);
                    yaoSprite3.drawAtCell(g, rockAX, rockAY + 12, 0);
                    yaoSprite3.drawAtCell(g, rockBX, rockBY + 12, 1);
                    yaoSprite1.drawAtCell(g, farX - 15, farY + 3, 3);
                    if (lightningHold < 5) {
                        lightningHold++;
                    } else {
                        clearLightning();
                    }
                }
                drawPlayer(g);
                g.setFont(UiConstants.FONT_LARGE);
                menu.drawOutlinedText(g, 60, 70, "", 16711680, 16777215, 0);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reloads the title menu and clears the game-over, win and quest state. The screen is set
     * directly, without changeScreen.
     */
    void returnToTitle() {
        menu.loadResources();
        GameMenuScreen.state = 0;
        menu.inGame = false;
        screenState = 1;
        stateTimer = 0;
        winImage = null;
        questRunning = false;
        clearMessages();
        endingActive = false;
    }

    /**
     * Clears the map and loads the win picture shown by paint on screen 9, which returns to the
     * title by itself after 80 paints.
     */
    public void showWin() {
        tileMap.clear();
        winImage = loadImage("/images/win.png");
        messageListActive = true;
        changeScreen((byte) 9);
    }

    public void showNotice() {
        // drawGame shows the text and blinks the left key until 100 paints pass or the player
        // walks.
        noticeShown = true;
        noticeTimer = 0;
        noticeText = "\u8fd8\u6709\u4efb\u52a1\u672a\u5b8c\u6210\uff01";
    }

    /**
     * Eight effect frames follow, two per sheet cell, each held 100 ms by drawGame.
     */
    public void startEffect() {
        effectSprite = null;
        effectSprite = new SpriteAnimation(loadImage("/images/effect.png"), 50, 47);
        effectActive = true;
        effectFrame = 0;
    }

    public void startLightning() {
        lightningActive = true;
        // The eye image starts one screen width to the left, and the sweep starts from zero width.
        flashOffset = -240;
        flashX = 0;
        flashPhase = lightningStep = lightningFrame = lightningHold = 0;
    }

    /**
     * Mirrors beginDialog for NPC talk: input is off while the lines and portrait are set up, and
     * advanceTalk shows the first line right away.
     */
    public void startNpcTalk(byte talkId) {
        inputEnabled = false;
        npcTalkOpen = false;
        talkActive = false;
        talkLines = null;
        portraitSprite = new SpriteAnimation(loadImage("/images/talkHead.png"), 28, 28);
        talkLines = GameData.dialogueTable[talkId];
        npcTalkOpen = true;
        talkActive = true;
        talkLineIndex = 0;
        advanceTalk();
        inputEnabled = true;
    }

    /**
     * Places the NPC at its start tile's screen position, using the same tile-to-screen mapping
     * around (108, 85) as drawLightning. It then walks the NPC, blocking with repaints, and hides
     * it.
     */
    public void runNpcScene(int targetX, int targetY) {
        npcActive = true;
        if (npcSceneLayout == 0) {
            npcX = (playerY - 17) * 16 + 108 - (playerX - 5) * 16;
            npcY = 85 - (playerY - 17) * 8 - (playerX - 5) * 8;
        } else if (npcSceneLayout == 1) {
            npcX = (playerY - 12) * 16 + 108 - (playerX - 3) * 16;
            npcY = 85 - (playerY - 12) * 8 - (playerX - 3) * 8;
        }
        if (npcActive) {
            walkNpcTo(targetX, targetY);
            npcActive = false;
        }
    }

    /**
     * Draw order sets the layering: map, player, NPC scene, status bar, notice, then effect. The
     * effect draws cell effectFrame / 2 and pauses 100 ms inside paint.
     */
    public void drawGame(Graphics g) {
        tileMap.drawMap(g);
        drawPlayer(g);
        if (npcActive) {
            drawNpcScene(g);
        }
        drawStatus(g);
        if (noticeShown) {
            drawNotice(g);
            noticeTimer++;
            if (noticeTimer / 10 % 2 == 0) {
                softKeySprite.drawAtCell(g, 2, 308, 0);
            }
            // The notice also ends as soon as the player starts walking.
            if (noticeTimer > 100 || walking) {
                noticeShown = false;
                noticeTimer = 0;
                noticeText = null;
            }
        }
        if (effectActive) {
            if (effectFrame < 8) {
                effectFrameShown = true;
                effectSprite.drawAtCell(g, 96, 85, effectFrame / 2);
                pauseMs(100);
            } else {
                clearEffect();
            }
        }
    }

    @Override
    public void paint(Graphics g) {
        g.setFont(UiConstants.FONT);
        switch (screenState) {
            case 0:
                // On the map screen, NPC talk, dialogs and the message list replace the map
                // drawing. The portrait is reloaded if a close handler set it to null.
                if (talkActive) {
                    if (portraitSprite == null) {
                        portraitSprite = new SpriteAnimation(loadImage("/images/talkHead.png"), 28, 28);
                    }
                    drawTalkScreen(g);
                    break;
                }
                if (dialogActive) {
                    if (portraitSprite == null) {
                        portraitSprite = new SpriteAnimation(loadImage("/images/talkHead.png"), 28, 28);
                    }
                    drawDialogScreen(g);
                    break;
                }
                if (messageListActive) {
                    drawMessageList(g);
                    break;
                }
                drawGame(g);
                drawOverlay(g);
                if (curtainActive) {
                    drawCurtainScene(g);
                }
                if (rideActive) {
                    drawHorseRide(g);
                }
                if (lightningActive) {
                    drawLightning(g);
                }
                break;
            case 1:
                menu.render(g);
                break;
            case 2:
                drawStatus(g);
                bag.drawPanel(g);
                break;
            case 3:
                battle.draw(g);
                break;
            case 4:
                bag.drawInfoBox(g);
                bag.drawBuyMenu(g);
                break;
            case 5:
                // Passing 15 matches the countdown start that changeScreen sets.
                drawLoadingBar(g, stageStep, 15, true);
                break;
            case 6:
                bag.drawInfoBox(g);
                bag.drawSellMenu(g);
                break;
            case 7:
                drawFightIntro(g);
                break;
            case 8:
                // Counts paints, capped at 10, for the skip delay in onKeyAction.
                scrollKeyTimer++;
                if (scrollKeyTimer > 10) {
                    scrollKeyTimer = 10;
                }
                drawScrollText(g);
                break;
            case 9:
                g.drawImage(winImage, 0, 0, 20);
                stateTimer++;
                if (stateTimer > 80) {
                    returnToTitle();
                }
                break;
            default:
                break;
        }
        // The speech line is drawn over every screen except during talk or a dialog.
        if (!talkActive && !dialogActive) {
            drawSpeech(g);
        }
    }

    /**
     * Each bar is a 32 px clip window onto a strip of statusArt. The fill width is percent * 32 /
     * 100, so 50 percent fills 16 px. The stage name is shown unless the menu is up.
     */
    void drawStatus(Graphics g) {
        g.drawImage(talkFrame, 0, 270, 20);
        if (battle.showStatus) {
            g.setClip(2, 281, 46, 32);
            g.drawImage(statusArt, 2, 281, 20);
            g.setClip(192, 286, 46, 17);
            g.drawImage(statusArt, 238, 286, 24);
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.drawImage(npcTalkImage, 11, 283, 20);
            g.setClip(199, 288, 32, 5);
            g.drawImage(statusArt, 199, 241, 20);
            g.setClip(199, 293, 32, 5);
            g.drawImage(statusArt, 199, 246, 20);
            g.setClip(199, 298, 32, 5);
            g.drawImage(statusArt, 199, 251, 20);
            // filled part of the three bars
            g.setClip(199, 288, battle.barPercent(0) * 32 / 100, 5);
            g.drawImage(statusArt, 199, 256, 20);
            g.setClip(199, 293, battle.barPercent(1) * 32 / 100, 5);
            g.drawImage(statusArt, 199, 256, 20);
            g.setClip(199, 298, battle.expPercent() * 32 / 100, 5);
            g.drawImage(statusArt, 199, 256, 20);
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.setFont(UiConstants.FONT);
            g.setColor(16777215);
            if (screenState != 1 && GameMenuScreen.state != 9) {
                g.drawString(GameData.stageNames[currentStage], 120, 288, 17);
            }
        }
    }

    /**
     * The sound player is created first because playSound and stopMusic assume it. While paused
     * the inner loop does not run. Once running is false the thread stops the music and shuts the
     * MIDlet down.
     */
    @Override
    public void run() {
        initSound();
        while (running) {
            while (!paused) {
                tick();
            }
        }
        endRun();
        GameMIDlet.shutdown();
        running = true;
    }

    /**
     * Returns false only when the store has never had a record, which getNextRecordID shows by
     * returning 1. It returns true otherwise, including after an exception. With restore 0 it only
     * checks that a save exists. The save is record 1, and the finally block closes the store if
     * it was left open.
     */
    public boolean loadSave(int restore) {
        try {
            saveRecord = RecordStore.openRecordStore("BloodFox", true);
            if (saveRecord.getNextRecordID() == 1) {
                saveRecord.closeRecordStore();
                saveRecord = null;
                return false;
            }
            if (restore != 0) {
                restoreState(saveRecord.getRecord(1));
                saveRecord.closeRecordStore();
                saveRecord = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeSaveRecord();
        }
        return true;
    }

    /**
     * The first save adds record 1, and later saves overwrite it. Failures are printed, and the
     * finally block closes the store.
     */
    public void saveGame() {
        try {
            saveRecord = RecordStore.openRecordStore("BloodFox", true);
            byte[] state = serializeState();
            if (saveRecord.getNextRecordID() == 1) {
                saveRecord.addRecord(state, 0, state.length);
            } else {
                saveRecord.setRecord(1, state, 0, state.length);
            }
            saveRecord.closeRecordStore();
            saveRecord = null;
        } catch (Exception re) {
            re.printStackTrace();
        } finally {
            closeSaveRecord();
        }
    }

    /** Closes the save's store when a failure left it open. */
    private void closeSaveRecord() {
        try {
            if (saveRecord != null)
                saveRecord.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        saveRecord = null;
    }

    /**
     * Writes booleans as 1/0 bytes and arrays at their current lengths with no length prefix, so
     * restoreState depends on the same array sizes and field order.
     */
    private byte[] serializeState() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeInt(playerX);
        dos.writeInt(playerY);
        dos.writeInt(currentStage);
        dos.writeInt(money);
        dos.writeInt(BattleSystem.experience);
        dos.writeByte(BattleSystem.level);
        dos.writeByte(BagScreen.mainTaskText);
        dos.writeByte(BagScreen.hiddenTaskText);
        if (menu.soundOn) {
            dos.writeByte(1);
        } else {
            dos.writeByte(0);
        }
        for (int i = 0; i < battle.stats.length; i++) {
            dos.writeInt(battle.stats[i]);
        }
        for (int i = 0; i < bag.itemCounts.length; i++) {
            dos.writeInt(bag.itemCounts[i]);
        }
        for (int i = 0; i < bag.equippedSlots.length; i++) {
            dos.writeInt(bag.equippedSlots[i]);
        }
        dos.write(QuestManager.questData);
        for (int i = 0; i < bag.skillIds.length; i++) {
            dos.writeInt(bag.skillIds[i]);
        }
        if (dialogPassed) {
            dos.writeByte(1);
        } else {
            dos.writeByte(0);
        }
        if (battle.firstEventDone) {
            dos.writeByte(1);
        } else {
            dos.writeByte(0);
        }
        if (battle.secondEventDone) {
            dos.writeByte(1);
        } else {
            dos.writeByte(0);
        }
        if (battle.thirdEventDone) {
            dos.writeByte(1);
        } else {
            dos.writeByte(0);
        }
        if (battle.fourthEventDone) {
            dos.writeByte(1);
        } else {
            dos.writeByte(0);
        }
        if (battle.altEncounters) {
            dos.writeByte(1);
        } else {
            dos.writeByte(0);
        }
        if (battle.fifthEventDone) {
            dos.writeByte(1);
        } else {
            dos.writeByte(0);
        }
        dos.writeByte(quests.hiddenTaskStage);
        baos.close();
        dos.close();
        return baos.toByteArray();
    }

    /**
     * Fills the bottom 48 px panel and draws two inset outlines.
     */
    public void drawBorder(Graphics g) {
        // 绘制边框
        g.setColor(34047);
        g.fillRect(0, 272, 240, 48);
        g.setColor(3425879);
        g.drawRect(1, 273, 238, 46);
        g.setColor(3775994);
        g.drawRect(2, 274, 236, 44);
    }

    /**
     * Every key is ignored while inputEnabled is false. Soft keys pass through, number keys 2, 4,
     * 6, 8 and 5 stand in for the four directions and FIRE, and other keys are dropped.
     */
    @Override
    protected void keyPressed(int keyCode) {
        if (inputEnabled) {
            int action = mapKey(keyCode);
            if (action == SOFT_KEY_LEFT) {
                onKeyAction(SOFT_KEY_LEFT);
            } else if (action == SOFT_KEY_RIGHT) {
                onKeyAction(SOFT_KEY_RIGHT);
            } else {
                // game actions and the matching number keys
                switch (action) {
                    case UP:
                    case KEY_NUM2:
                        onKeyAction(UP);
                        break;
                    case Canvas.LEFT:
                    case KEY_NUM4:
                        onKeyAction(Canvas.LEFT);
                        break;
                    case Canvas.RIGHT:
                    case KEY_NUM6:
                        onKeyAction(Canvas.RIGHT);
                        break;
                    case DOWN:
                    case KEY_NUM8:
                        onKeyAction(DOWN);
                        break;
                    case FIRE:
                    case KEY_NUM5:
                        onKeyAction(FIRE);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sends action 0 even while inputEnabled is false. On the plain map this clears heldDir, which
     * ends walking when the key is let go.
     */
    @Override
    public void keyReleased(int keyCode) {
        onKeyAction(0);
    }
}
