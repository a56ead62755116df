/*
 * Drives a 240×320 full-screen card game as a state machine keyed by screenId. paint switches on
 * that id to queue the current screen's sprites, text and shapes through RenderManager, then
 * flushes the queue sorted by layer. keyPressed switches on the same id to move cursors and change
 * screens through setScreen, which resets the shared counters. Above all it resets menuIndex,
 * which is a menu cursor on some screens and a per-paint frame counter on others. Card play runs
 * in GameScreen; this class picks the mode, character, player count and opponents, records a
 * round's outcome in GameScreen's campaign records and keeps the shop flags. The constructor must
 * finish before the first paint, since it loads the splash images, three text tables and the saved
 * records.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paint and key events read and write mostly static state, and the constructor stores the single
 * instance in instance, so every screen shares one screenId, one menuIndex and one set of
 * counters. Instance fields such as the picker's slot rows or endStep keep their values across
 * screen changes unless code resets them.
 */
public final class CardGameCanvas extends Canvas {
    /**
     * Most drawing code writes the sizes as the literals 240 and 320, so editing these constants
     * alone does not move the layout.
     */
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;
    protected static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Measured once from one CJK glyph of the small system font and used to turn pixel widths into
     * characters per line. With a 12-px glyph, 159 / cjkCharWidth gives 13 characters for the shop
     * and equip captions, and (240 / cjkCharWidth) - 2 gives 18 for the notice text.
     */
    protected static final int cjkCharWidth = font.stringWidth("我");
    /**
     * keyPressed compares these negative values with the raw keyCode, not with a game action, so
     * they are the non-character key codes as this game maps them.
     */
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;
    /**
     * Shares the value of KEY_RIGHT, so one switch cannot list both as case labels; Java rejects
     * duplicate case constants.
     */
    public static final int KEY_RIGHT_ALT = -4;
    /**
     * Number keys arrive as the character codes of '0' through '9', which match Canvas.KEY_NUM0
     * through KEY_NUM9, so KEY_5 equals 53.
     */
    public static final byte KEY_0 = (byte) '0';
    public static final byte KEY_1 = (byte) '1';
    public static final byte KEY_2 = (byte) '2';
    public static final byte KEY_3 = (byte) '3';
    public static final byte KEY_4 = (byte) '4';
    public static final byte KEY_5 = (byte) '5';
    public static final byte KEY_6 = (byte) '6';
    public static final byte KEY_7 = (byte) '7';
    public static final byte KEY_8 = (byte) '8';
    public static final byte KEY_9 = (byte) '9';
    /**
     * '*' and '#' also arrive as their character codes; screen 17 treats KEY_POUND like the right
     * soft key.
     */
    public static final byte KEY_STAR = (byte) '*';
    public static final byte KEY_POUND = (byte) '#';
    /**
     * Screen ids handed to setScreen. paint and keyPressed switch on the same values, and an id
     * with no case queues nothing and ignores every key. keyPressed also writes ids as byte
     * literals such as (byte) 27, so renumbering a constant means finding those too.
     */
    protected static final byte SCREEN_M3 = -3;
    protected static final byte SCREEN_M2 = -2;
    protected static final byte SCREEN_M1 = -1;
    protected static final byte SCREEN_0 = 0;
    protected static final byte SCREEN_1 = 1;
    protected static final byte SCREEN_2 = 2;
    protected static final byte SCREEN_3 = 3;
    protected static final byte SCREEN_4 = 4;
    protected static final byte SCREEN_5 = 5;
    protected static final byte SCREEN_6 = 6;
    protected static final byte SCREEN_7 = 7;
    protected static final byte SCREEN_8 = 8;
    protected static final byte SCREEN_9 = 9;
    protected static final byte SCREEN_10 = 10;
    protected static final byte SCREEN_11 = 11;
    protected static final byte SCREEN_12 = 12;
    protected static final byte SCREEN_13 = 13;
    protected static final byte SCREEN_14 = 14;
    protected static final byte SCREEN_15 = 15;
    protected static final byte SCREEN_16 = 16;
    protected static final byte SCREEN_17 = 17;
    protected static final byte SCREEN_18 = 18;
    protected static final byte SCREEN_19 = 19;
    protected static final byte SCREEN_20 = 20;
    protected static final byte SCREEN_21 = 21;
    protected static final byte SCREEN_24 = 24;
    protected static final byte SCREEN_25 = 25;
    protected static final byte SCREEN_26 = 26;
    protected static final byte SCREEN_27 = 27;
    protected static final byte SCREEN_28 = 28;
    protected static final byte SCREEN_29 = 29;
    protected static final byte SCREEN_30 = 30;
    protected static final byte SCREEN_31 = 31;
    protected static final byte SCREEN_32 = 32;
    protected static final byte SCREEN_33 = 33;
    protected static final byte SCREEN_34 = 34;
    protected static final byte SCREEN_35 = 35;
    protected static final byte SCREEN_70 = 70;
    protected static final byte SCREEN_71 = 71;
    protected static final byte SCREEN_73 = 73;
    /**
     * Starts on the splash flow. setScreen copies the old value into previousScreenId on every
     * call, so a back action returns one step only, and two calls to setScreen(previousScreenId)
     * swap between the same two screens.
     */
    static byte screenId = SCREEN_M3;
    static byte previousScreenId = SCREEN_M3;
    /**
     * Shared cursor and frame counter. Menus keep the highlighted row in it, while the story,
     * loading, splash and notice screens count paints in it. setScreen zeroes it, so a screen that
     * must start at another value sets it after calling setScreen.
     */
    static int menuIndex = 0;
    static byte settingsFlag;
    static byte storyStep;
    /**
     * Advanced by drawLoading at the start of each game, cycling 0, 1, 2, 0 together with
     * loadTickB.
     */
    static byte tableBackground;
    static byte loadTickB;
    /**
     * False gives the fixed stage line-up in pickCharacters and true the shuffled one. It is also
     * passed to loadSlot and decides whether screen 25 can be left. Screens 10 and 26 set it from
     * menuIndex.
     */
    static boolean freeMode;
    /**
     * Created once in the constructor. Screen 7 runs its update and paint each frame and forwards
     * keys to it, and other screens use its popups, shop calls and records.
     */
    GameScreen gameState;
    static SoundPlayer soundPlayer = new SoundPlayer();
    static CardGameCanvas instance;
    /**
     * Refreshed by every setScreen to a value in 0..3. The unsigned shift clears the sign bit, so
     * the remainder cannot be negative.
     */
    static int randomSeed = 0;
    byte spareByte1 = 0;
    byte spareByte2 = 0;
    boolean itemLocked = false;
    /**
     * Nonzero blocks key handling on screens 10, 11 and 12. Screen 10 sets it to 1 or -1, and
     * setScreen clears it.
     */
    static byte menuDirection;
    /**
     * Scroll step for drawScrollingText; each step moves the text 3 px. Cursor moves on the item
     * grids reset it, so the next text starts over from the right edge.
     */
    static int textScroll = 0;
    static final byte SPARE_CONST = 3;
    static int spareInt1;
    static int spareInt2 = 0;
    /**
     * Index 0..5 of the character shown in the picker. It also indexes skillNames, skillUnlocked,
     * GameScreen's splash image tables and the campaign records. The picker wraps it from 5 to 0
     * and from 0 to 5.
     */
    static int selectedSkill = 0;
    static int battleTick = 0;
    /**
     * Zeroed by setScreen, and by setBattleMode when the picked type changes.
     */
    static int refreshTick = 0;
    static final byte SPARE_CONST2 = 30;
    /**
     * Y of the second wheel row. drawCharacterPicker draws five slot rows from wheelOffset - 50 to
     * wheelOffset + 150 in 50-px steps; at the rest value 74 the rows sit at 24, 74, 124, 174 and
     * 224.
     */
    int wheelOffset = 74;
    /**
     * Character ids in the five wheel rows, top to bottom. Picker phase 1 rewrites them so row k
     * holds (selectedSkill + k - 2) mod 6, which makes slot2 the selected character, in the row at
     * y 124 where the highlight is drawn. For selectedSkill 0 the rows are 4, 5, 0, 1, 2.
     */
    int slot0 = 4;
    int slot1 = 5;
    int slot2 = 0;
    int slot3 = 1;
    int slot4 = 2;
    int introCounter = 0;
    /**
     * Set once the slot column has slid fully in. Picker keys are ignored until then, and screens
     * 10 and 26 clear it to replay the slide.
     */
    boolean introDone = false;
    /**
     * Starts fully off-screen to the left by the width of image 63. drawCharacterPicker slides it
     * right until it reaches 0.
     */
    int slideX = 0 - RenderManager.getImage(63).getWidth();
    /**
     * Pixel offsets that bob the picker arrows, one entry per paint. The sound settings screen
     * wraps one entry early, so it uses only 1, 2 and 3.
     */
    byte[] blinkFrames = new byte[]{1, 2, 3, 2};
    byte blinkIndex = 0;
    /**
     * X of the character portrait in the picker. Phase 0 subtracts 10, 20, 30, 40 and 50 over five
     * paints, moving it from 240 to 90, and phase 2 adds the same steps back to 240.
     */
    int slideOffsetX = 240;
    /**
     * Used as the x of the name strip at y 242. Phase 0 adds 20, 20, 20, 20 and 35 to go from 0 to
     * 115, and phase 2 subtracts them back to 0.
     */
    int drawYOffset = 0;
    /**
     * Step 0..4 into the picker's offA and offB tables. It returns to 0 each time a five-step
     * phase completes.
     */
    int stepIndex = 0;
    /**
     * Picker animation phase. 0 slides the portrait in. 1 holds still and is the only phase that
     * accepts keys. 2 scrolls the wheel one row and slides the portrait out, then changes
     * selectedSkill and returns to 0.
     */
    int introPhase = 0;
    /**
     * Direction of the pending wheel scroll. True comes from the up key: the wheel moves up 10 px
     * a paint, and selectedSkill then increases.
     */
    boolean scrollRight;
    /**
     * Story-mode skill splash. While it is true, drawCharacterPicker draws only the splash, and it
     * clears the flag itself when the splash ends.
     */
    boolean showSkillPopup = false;
    /**
     * Skill text per character, indexed by selectedSkill. The order must match the six picker
     * characters.
     */
    String[] skillNames = new String[]{"偷天换日:用自己最小的牌换对手最大的牌", "无懈可击:丢弃自己最小的牌", "刹那芳华:把自己最小的牌给对手",
            "只手遮天:强制对手过牌", "移花接木:所得金钱翻倍", "出手金银:指定某一个人在下一轮直接过牌"};
    static byte[][] cardLayouts = new byte[][]{new byte[]{64, 27, 56, 25}, new byte[]{63, 0, 57, 26},
            new byte[]{0, 79, 57, 27}, new byte[]{0, 106, 56, 24}, new byte[]{61, 78, 59, 25},
            new byte[]{64, 104, 56, 26}, new byte[]{0, 24, 59, 29}, new byte[]{54, 53, 66, 24},
            new byte[]{0, 53, 53, 26}, new byte[]{0, 0, 63, 24}};
    /**
     * 1 after setBattleMode and -1 after stopBattle. The picker's scroll keys call stopBattle.
     */
    static int battleState;
    /**
     * Character index whose record receives stage progress, whose save slot is loaded and whose
     * name the ending screen shows. Screen 11 sets it from cardChoice in modes 0 and 2, and at
     * random from 0..4 in mode 1.
     */
    static int pickedIndex;
    /**
     * Frame counter of the story scene, 0..27. It is an instance field, and setScreen does not
     * reset it.
     */
    byte endStep = 0;
    byte soundBlinkIndex = 0;
    /**
     * Nineteen lines shown seven per page, which gives (19 - 1) / 7 + 1 = 3 help pages.
     */
    static final String[] helpLines = new String[]{"游戏描述", "在扑克牌流行的当下,", "是可以靠打扑克来左",
            "右人的人生,在全国高", "中扑克大赛即将开始", "前,名门澄清学院迎", "来了两名新生.", "操作说明",
            "方向键左/数字键4:", "左移", "方向键右/数字键6:", "右移", "方向键上/数字键2:", "选中",
            "方向键下/数字键8:", "取消", "数字键5:出牌", "故事/战斗模式:", "数字键0:技能"};
    /**
     * The paging code writes 7 directly, so this field does not control the page size.
     */
    final int pageSize = 7;
    /**
     * Recomputed on each paint by the help and about screens. The page keys of screens 5, 15 and
     * 25 read whatever value the most recent such paint left.
     */
    private int pageCount;
    static String[] aboutLines = new String[]{"发行：",
            "示例游戏工作室", "公司邮箱", "support@publisher.example",
            "客服电话", "00000000000"};
    static byte resetFlag;
    /**
     * Direction of the last move on screen 34. drawEquipMenu steps over unavailable entries in the
     * same direction.
     */
    boolean navLeft;
    /**
     * Opponent ids by stage. pickCharacters takes element stage for three players and stage + 1
     * for four, and pickCharacter searches only below index stage for the other seats.
     */
    static byte[] stageCharacters = new byte[]{
            1, 2, 3, 4, 5,
            6, 7, 8, 9, 12};
    /**
     * Fallback ids for pickCharacter when no stage character below the current stage is free.
     */
    static byte[] spareCharacters = new byte[]{0, 10, 11};
    static final byte SPARE_CONST3 = 8;
    static final byte SPARE_CONST4 = 2;
    /**
     * Typewriter state. typingText[typingStart, typingEnd) is on screen. typingEnd grows by one a
     * paint until it reaches typingStart + 16 or the end of the text, and typingSpeaker is passed
     * to noopDraw.
     */
    static String typingText;
    static int typingStart;
    static int typingEnd;
    static int typingSpeaker;
    /**
     * Set by finishBattleRound when a win unlocks the next character. The ending screen shows it,
     * and leaving that screen with the left soft key clears it.
     */
    public boolean newCharUnlocked = false;
    /**
     * Index into drawSoundConfirm's five-color table, bouncing 0..4 and back; colorReverse holds
     * the direction.
     */
    int colorIndex = 0;
    boolean colorReverse = false;
    int[][] rectTable = new int[][]{new int[]{36, 11, 13, 3}, new int[]{22, 11, 27, 3},
            new int[]{11, 11, 38, 3}, new int[]{0, 11, 49, 3}, new int[]{0, 11, 35, 3}, new int[]{0, 11, 16, 3}};
    /**
     * Frame 0..5 of the loading animation on screen 1, advanced once a paint.
     */
    int animIndex = 0;
    /**
     * Set by showNotify when the app comes back while paused. The next paint of screen 7 sends
     * play back to the pause screen, whose paint clears the flag.
     */
    boolean pendingPause = false;
    static String[][] outData;
    /**
     * -1 until a character is confirmed in the picker, then the selected index. drawCharacterCard
     * treats -1 as 0.
     */
    int cardChoice = -1;
    /**
     * Set to 0, 1 or 2 by the story-map spots, and to 2 by the other modes before the player-count
     * choice.
     */
    int battleLevel = 0;
    /**
     * Three 28×45 frames side by side in image 34, stepped 0, 1, 2, 1 by drawStoryMap.
     */
    int[][] bannerRects = new int[][]{new int[]{0, 0, 28, 45}, new int[]{28, 0, 28, 45},
            new int[]{56, 0, 28, 45}};
    /**
     * Five 144×25 strips of image 33, one per story-map spot, selected by menuIndex.
     */
    int[][] sparkRects = new int[][]{new int[]{0, 0, 144, 25}, new int[]{0, 25, 144, 25},
            new int[]{0, 50, 144, 25}, new int[]{0, 75, 144, 25}, new int[]{0, 100, 144, 25}};
    byte animFrame = 0;
    /**
     * Turned on by drawEquipMenu once any item is bought; this class only ever sets it to true.
     * While it is false, screen 34 ignores its left and right keys.
     */
    boolean anyOwned = false;
    /**
     * Portrait image ids per character, used by drawCharacterCard.
     */
    short[] cardIconIds = new short[]{51, 52, 53, 54, 55, 56};
    /**
     * 0 or 1, choosing which notice drawRiotNotice shows on screen 29.
     */
    int riotLevel = 0;
    /**
     * Chosen on the mode menu. Mode 0 goes through the picker and the skill splash to the story
     * map. Mode 1 goes straight to the player-count choice with a random character. Mode 2 goes
     * through the picker without the splash. It also decides where a finished or abandoned game
     * returns.
     */
    int battleMode = 0;
    /**
     * Shop purchases are detected by comparing gold before and after gameState.buyItem, so buyItem
     * has to lower it exactly when it charges.
     */
    int gold = 10000;
    int experience = 0;
    int level = 99;
    /**
     * One flag per shop entry 0..3, where 1 means bought. Screen 32 refuses entries that are still
     * 0.
     */
    int[] itemBought = new int[]{0, 0, 0, 0};
    /**
     * One value per shop entry. drawEquipMenu shows an entry only while its value is not 1. Every
     * entry starts at 1, and a purchase sets it to 0.
     */
    int[] itemEquipped = new int[]{1, 1, 1, 1};
    /**
     * 1 per character means usable. At 0 the picker labels the slot 未激活 and ignores a confirm on
     * it.
     */
    int[] skillUnlocked = new int[]{1, 1, 1, 1, 1, 1};
    /**
     * -1 means unset for updateScroll, which then starts from 240 or -172. setScreen restores -1.
     */
    static int scrollPos = -1;
    public static boolean debugMode;
    public static boolean skipBonus = false;
    /**
     * Splash stage flags, consumed in the order logo, sound question, character intro by
     * drawSplashFlow and splashKeyPressed.
     */
    public static boolean showCharacterIntro = true;
    public static boolean showSplashLogo = true;
    public static boolean showSoundAsk = true;
    /**
     * Splash images filled by loadImages, used only by the splash flow and dropped by
     * releaseImages when it ends.
     */
    Image logoImage = null;
    Image logo52Image = null;
    Image gameLogoImage = null;
    Image soundAskImage = null;
    Image backgroundImage = null;
    Image[] logoImages = null;
    long spareLong = 0;
    /**
     * Delay value written into the intro rows at construction. drawTitleFlow reads only the first
     * six columns of a row and advances one row per paint.
     */
    public static int introFrameDelay = 40;
    /**
     * X of the three intro seats. Figure 3 is drawn at seat 0's x and figure 4 at seat 2's x,
     * whatever column they occupy.
     */
    int[] seatX = new int[]{35, 88, 140};
    /**
     * Values from figureOffsets and logoOffsets are copied into introFrames by the constructor.
     * Changing them after construction does not change the intro rows.
     */
    int[] figureOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
    int[] deltaTable = new int[]{16, 12, 2, -8, -12};
    int[] logoOffsets = new int[]{18, 15, -2, 0};
    int spareInt5 = 72;
    /**
     * 34 rows built by the constructor. drawTitleFlow indexes them with menuIndex and holds on the
     * last row from frame 33 on.
     */
    int[][] introFrames;

    /**
     * Builds the intro table, switches to full screen, publishes the singleton and loads images,
     * text tables and saved records. The text tables must be loaded before any screen that reads
     * Player.chatLines or GameScreen.dialogLines is painted.
     */
    public CardGameCanvas() {
        // Each row: three (figure, offset) pairs for the intro animation, then the frame delay
        introFrames = new int[][]{{2, figureOffsets[6], 0, figureOffsets[6], 1, figureOffsets[6], 500},
                {2, figureOffsets[2], 0, figureOffsets[2], 1, figureOffsets[2], introFrameDelay},
                {2, figureOffsets[1], 0, figureOffsets[1], 1, figureOffsets[1], introFrameDelay},
                {2, figureOffsets[0], 0, figureOffsets[0], 1, figureOffsets[0], introFrameDelay, 2},
                {-1, logoOffsets[0], -1, logoOffsets[0], -1, logoOffsets[0], introFrameDelay},
                {-1, logoOffsets[0], 5, logoOffsets[0], -1, logoOffsets[0], introFrameDelay},
                {-1, logoOffsets[0], 5, logoOffsets[1], -1, logoOffsets[0], introFrameDelay},
                {-1, logoOffsets[0], 5, logoOffsets[2], -1, logoOffsets[0], introFrameDelay},
                {-1, logoOffsets[0], 5, logoOffsets[3], -1, logoOffsets[0], introFrameDelay},
                {-1, logoOffsets[0], 5, logoOffsets[0], -1, logoOffsets[0], introFrameDelay},
                {-1, logoOffsets[0], 5, logoOffsets[1], 5, logoOffsets[0], introFrameDelay, 1},
                {-1, logoOffsets[0], 5, logoOffsets[2], 5, logoOffsets[1], introFrameDelay},
                {5, logoOffsets[0], 5, logoOffsets[3], 5, logoOffsets[2], introFrameDelay},
                {5, logoOffsets[1], 5, logoOffsets[0], 5, logoOffsets[3], introFrameDelay},
                {5, logoOffsets[2], 5, logoOffsets[1], 5, logoOffsets[0], introFrameDelay},
                {5, logoOffsets[3], 5, logoOffsets[2], 5, logoOffsets[1], introFrameDelay},
                {5, logoOffsets[0], 5, logoOffsets[3], 5, logoOffsets[2], introFrameDelay},
                {5, logoOffsets[1], 5, logoOffsets[0], 5, logoOffsets[3], introFrameDelay},
                {5, logoOffsets[2], 2, figureOffsets[0], 5, logoOffsets[0], introFrameDelay},
                {5, logoOffsets[3], 2, figureOffsets[1], 5, logoOffsets[1], introFrameDelay},
                {5, logoOffsets[0], 2, figureOffsets[2], 5, logoOffsets[2], introFrameDelay},
                {5, logoOffsets[1], 2, figureOffsets[3], 5, logoOffsets[3], introFrameDelay},
                {5, logoOffsets[2], 2, figureOffsets[4], 5, logoOffsets[0], introFrameDelay},
                {5, logoOffsets[3], 2, figureOffsets[5], 5, logoOffsets[1], introFrameDelay},
                {3, figureOffsets[0], 2, figureOffsets[6], 5, logoOffsets[2], introFrameDelay},
                {3, figureOffsets[1], 2, figureOffsets[6], 5, logoOffsets[3], introFrameDelay},
                {3, figureOffsets[2], 2, figureOffsets[6], 5, logoOffsets[0], introFrameDelay},
                {3, figureOffsets[3], 2, figureOffsets[6], 5, logoOffsets[1], introFrameDelay},
                {3, figureOffsets[4], 2, figureOffsets[6], 5, logoOffsets[2], introFrameDelay},
                {3, figureOffsets[5], 2, figureOffsets[6], 5, logoOffsets[3], introFrameDelay},
                {4, figureOffsets[0], 2, figureOffsets[6], 3, figureOffsets[6], introFrameDelay},
                {4, figureOffsets[1], 2, figureOffsets[6], 3, figureOffsets[6], introFrameDelay},
                {4, figureOffsets[2], 2, figureOffsets[6], 3, figureOffsets[6], introFrameDelay},
                {4, figureOffsets[6], 2, figureOffsets[6], 3, figureOffsets[6], 1000}};
        // Full-screen mode gives the canvas the whole display, which the fixed 240×320 coordinates
        // assume.
        setFullScreenMode(true);
        // instance is published before GameScreen is built and before the saved records load.
        instance = this;
        gameState = new GameScreen();
        loadImages();
        // A resource that fails to read leaves its table null or partly filled, because
        // loadTextTable returns whatever it had read.
        outData = loadTextTable("out.bin");
        Player.chatLines = loadTextTable("rd.bin");
        GameScreen.dialogLines = loadTextTable("sd.bin");
        // Saved records are loaded last, after all three text tables.
        gameState.load();
    }

    /**
     * Every screen change goes through here. It prints the new id, stores the old id for back
     * navigation and zeroes the shared counters, so the new screen starts at menuIndex 0, with no
     * scroll and scrollPos -1.
     */
    public static void setScreen(byte id) {
        System.out.println("游戏状态：：" + id);
        menuIndex = 0;
        previousScreenId = screenId;
        screenId = id;
        menuDirection = 0;
        textScroll = 0;
        battleTick = 0;
        refreshTick = 0;
        resetFlag = 0;
        scrollPos = -1;
        randomSeed = (GameScreen.random.nextInt() >>> 1) % 4;
    }

    /**
     * Main menu with six entries. Cursor rows are 38 px apart starting at y 64. mainMenuRows picks
     * which 30-px-high strip of image 35 labels each row.
     */
    private void drawMainMenu() {
        // Image 38 is the shared menu background, queued on layer 0 below the cursor and labels on
        // layer 50.
        RenderManager.enqueueSprite(38, 0, 0, 20, (byte) 0, 0);
        // Maps each row to a label strip; row 2 shows strip 7, taken from y 210 of image 35.
        // Screen 2's keys map the same rows 0..5 to the mode menu, sound, visit prompt, help,
        // about and quit screens.
        byte[] mainMenuRows = new byte[]{0, 1, 7, 2, 6, 3};
        drawCursorIcon(0);
        // Cursor bar behind the selected row; menuIndex 3 puts it at 64 + 3 × 38 = 178.
        RenderManager.enqueueSprite(37, 120, 64 + menuIndex * 38, 3, (byte) 0, 50);
        for (int i = 0; i < mainMenuRows.length; i++) {
            RenderManager.enqueueSpriteRegion(35, 120, 64 + i * 38, 0, mainMenuRows[i] * 30, 106, 30, 3, (byte) 0, 50);
        }
    }

    /**
     * In-game menu of four rows 38 px apart from y 102. Row 0 resumes play, 1 opens sound settings
     * and 2 help, and 3 leaves the game through the story map or the return prompt, depending on
     * battleMode.
     */
    private void drawGameMenu() {
        RenderManager.enqueueSprite(38, 0, 0, 20, (byte) 0, 0);
        byte[] gameMenuRows = new byte[]{4, 1, 2, 3};
        drawCursorIcon(1);
        RenderManager.enqueueSprite(37, 120, 102 + menuIndex * 38, 3, (byte) 0, 50);
        for (int i = 0; i < gameMenuRows.length; i++) {
            RenderManager.enqueueSpriteRegion(35, 120, 102 + i * 38, 0, gameMenuRows[i] * 30, 106, 30, 3, (byte) 0, 50);
        }
    }

    /**
     * Full 240×320 filled rectangle on layer 0, under everything else queued in the frame.
     */
    public void drawBackground(int color) {
        RenderManager.enqueueFlaggedRect((byte) 1, 0, 0, 240, 320, true, 20, color, 0);
    }

    /**
     * Same full-screen fill, on a caller-chosen layer so it can cover earlier layers.
     */
    public void drawBackgroundColor(int color, int layer) {
        RenderManager.enqueueFlaggedRect((byte) 1, 0, 0, 240, 320, true, 20, color, layer);
    }

    public final void clearCanvasNull() {
    }

    /**
     * Shows a centered image for 14 paints, then feeds a key press to keyPressed, which moves
     * screens -2 and -1 to screen 0 whatever the key. menuIndex starts at 0, so paints 1 to 14
     * draw and the 15th advances.
     */
    private void drawScreenFade(Graphics g, int id) {
        int imageId = 0;
        switch (id) {
            case SCREEN_M3:
                drawBackground(16777215);
                imageId = 40;
                break;
            case SCREEN_M2:
                drawBackground(0);
                imageId = 70;
                break;
            default:
                break;
        }
        if (++menuIndex < 15) {
            RenderManager.enqueueSprite(imageId, 120, 160, 3, (byte) 0, 0);
        } else {
            // On screen -2 this path also unloads image 70 before the story scene starts.
            keyPressed(KEY_0);
        }
    }

    /**
     * Draws the whole image with the given transform straight onto g, without going through the
     * draw queue.
     */
    public void drawImageRegion(Graphics g, int x, int y, int imageId, int transform) {
        RenderManager.drawTransformedImage(g, imageId, x, y, 0, 0, RenderManager.getImage(imageId).getWidth(),
                RenderManager.getImage(imageId).getHeight(), transform, 0);
    }

    /**
     * Two rows from image 84, each copied from x 0 or x 188, and the pair swaps columns as
     * menuIndex moves between 0 and 1. The id argument is not read, so screens 10 and 11 draw the
     * same menu.
     */
    private void drawChoiceMenu(Graphics g, int id) {
        RenderManager.enqueueSprite(38, 0, 0, 20, (byte) 0, 0);
        switch (menuIndex) {
            case 0:
                RenderManager.enqueueSpriteRegion(84, 25, 52, 188, 0, 188, 78, 20, (byte) 0, 1);
                RenderManager.enqueueSpriteRegion(84, 25, 145, 0, 78, 188, 80, 20, (byte) 0, 1);
                break;
            case 1:
                RenderManager.enqueueSpriteRegion(84, 25, 52, 0, 0, 188, 78, 20, (byte) 0, 1);
                RenderManager.enqueueSpriteRegion(84, 25, 145, 188, 78, 188, 80, 20, (byte) 0, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Marquee inside a clipped box. The text starts at the right edge and moves 3 px left per
     * call, and textScroll wraps once the text has fully passed. With width 100 and ten 12-px
     * characters it wraps after (100 + 120) / 3 = 73 steps. The clip is then restored to the full
     * screen.
     */
    private void drawScrollingText(Graphics g, int x, int y, int width, int height, String text) {
        g.setClip(x, y, width, height);
        RenderManager.drawGlowText(g, text, x + width - textScroll * 3, y, 20, 0);
        g.setClip(0, 0, 240, 320);
        textScroll++;
        if (textScroll > (width + text.length() * font.charWidth('字')) / 3) {
            textScroll = 0;
        }
    }

    /**
     * One wheel row. The frame is the top 120×48 strip of image 63 on layer 1, and the character's
     * 101×46 strip of image 61 (row skillId, at y 46 × skillId) is on layer 3. A locked label is
     * added when skillUnlocked is 0.
     */
    private void drawCharacterSlot(int x, int y, int skillId) {
        int[][] skillRects = new int[][]{new int[]{0, 0, 101, 46}, new int[]{0, 46, 101, 46}, new int[]{0, 92, 101, 46}, new int[]{0, 138, 101, 46}, new int[]{0, 184, 101, 46}, new int[]{0, 230, 101, 46}};
        RenderManager.enqueueSpriteInts(63, x, y, new int[][]{new int[]{0, 0, 120, 48}, new int[]{0, 48, 120, 48}}[0], 36, (byte) 0, 1);
        RenderManager.enqueueSpriteInts(61, x + 1, y - 2, skillRects[skillId], 36, (byte) 0, 3);
        if (skillUnlocked[skillId] == 0) {
            // The label is queued twice, the second copy one pixel right and down in color
            // 16777215, which gives it an outline.
            RenderManager.enqueueText((byte) 4, "未激活", x, y - 2, 36, 0, 3);
            RenderManager.enqueueText((byte) 4, "未激活", x + 1, (y - 2) + 1, 36, 16777215, 3);
        }
    }

    /**
     * Runs one picker frame. In story mode after a confirm it plays the skill splash instead.
     * Otherwise it marks the character seen and draws the description, arrows, portrait, name
     * strip and slot wheel. It then advances the slide and wheel animations that introPhase
     * describes.
     */
    private void drawCharacterPicker() {
        if (battleMode == 0 && showSkillPopup) {
            drawBackground(0);
            RenderManager.enqueueText((byte) 4, "技能:", 120, 200, 33, 16777215, 900);
            drawWrappedText(skillNames[selectedSkill], 120, 210, 16777215, 900, 10, 17);
            // Tiles the backdrop across the screen with three spare tiles; an 80-px-wide image
            // gives 240 / 80 + 3 = 6 tiles.
            for (int i = 0; i < 240 / RenderManager.getImage(gameState.backdropImages[selectedSkill]).getWidth() + 3; i++) {
                RenderManager.enqueueSprite(gameState.backdropImages[selectedSkill], gameState.scrollX + i * RenderManager.getImage(gameState.backdropImages[selectedSkill]).getWidth(), 60, 24, (byte) 0, 700);
            }
            // The tiles move half an image width per paint and jump back to 0 after a full width.
            // For a width of 80, scrollX alternates 0 and -40, because reaching -80 triggers the
            // reset.
            gameState.scrollX -= RenderManager.getImage(gameState.backdropImages[selectedSkill]).getWidth() / 2;
            if (gameState.scrollX <= 0 - RenderManager.getImage(gameState.backdropImages[selectedSkill]).getWidth()) {
                gameState.scrollX = 0;
            }
            RenderManager.enqueueSprite(gameState.leftImages[selectedSkill], gameState.leftX, 60, 24, (byte) 0, 800);
            RenderManager.enqueueSprite(gameState.rightImages[selectedSkill], gameState.rightX, 80 + RenderManager.getImage(gameState.rightImages[selectedSkill]).getHeight() / 2 / 2 - 20, 20, (byte) 0, 800);
            // The left image slides right 20 px a paint until it passes 10 px short of its own
            // width.
            if (gameState.leftX <= RenderManager.getImage(gameState.leftImages[selectedSkill]).getWidth() - 10) {
                gameState.leftX += 20;
            }
            // The right image slides left 15 px a paint, and the hold count only starts once it
            // has passed 240 minus its width.
            if (gameState.rightX >= 240 - RenderManager.getImage(gameState.rightImages[selectedSkill]).getWidth()) {
                gameState.rightX -= 15;
                return;
            }
            // After ten more paints the splash state is reset for next time. Its three images and
            // the rest of the cache are unloaded, and play moves to the story map.
            if (++gameState.holdTicks >= 10) {
                gameState.burstStep = 0;
                gameState.burstStepLeft = 0;
                gameState.burstStepRight = 0;
                gameState.holdTicks = 0;
                gameState.leftX = 0;
                gameState.burstDone = false;
                gameState.rightX = 240;
                RenderManager.unloadImage(gameState.leftImages[selectedSkill]);
                RenderManager.unloadImage(gameState.rightImages[selectedSkill]);
                RenderManager.unloadImage(gameState.backdropImages[selectedSkill]);
                RenderManager.unloadAllImages();
                showSkillPopup = false;
                setScreen((byte) 27);
            }
            return;
        }
        // Descriptions follow the same six-character order as skillNames and the portrait ids
        // below.
        String[] skillDescs = new String[]{"高中部三年级学生，才色兼备的大小姐，全国记录保持者。", "高中部三年级学生，善长观察对手的细微举动来看穿其手牌。", "高中部二年级学生,有压制其它人连出牌都做不到的能力。", "高中部二年级学生,父亲是魔法师。", "高中部一年级新生, 每次都能以平局打完牌局的天才少女。", "高中部一年级新生,全国大赛个人组冠军，不依靠运气的理论派"};
        // Viewing a character in the picker sets element 0 of its entries in both
        // GameScreen.campaignThree and GameScreen.campaignFour to 1.
        GameScreen.campaignThree[selectedSkill][0] = 1;
        GameScreen.campaignFour[selectedSkill][0] = 1;
        // Twelve characters per line, 20 px apart, from y 247.
        drawWrappedText(skillDescs[selectedSkill], 120, 247, 16777215, 120, 12, 17);
        // The arrows bob only after the slot column has arrived; blinkIndex steps through 1, 2, 3,
        // 2.
        if (introDone) {
            RenderManager.enqueueSpriteRegion(59, 39, 23 - blinkFrames[blinkIndex], 0, 0, 19, 16, 36, (byte) 0, 200);
            RenderManager.enqueueSpriteRegion(59, 39, 176 + blinkFrames[blinkIndex], 19, 0, 19, 16, 20, (byte) 0, 200);
            if (++blinkIndex >= blinkFrames.length) {
                blinkIndex = 0;
            }
        }
        int[][] bottomBarRects = new int[][]{new int[]{11, 0, 92, 27}, new int[]{11, 28, 92, 27}, new int[]{22, 56, 70, 27}, new int[]{0, 84, 114, 27}, new int[]{11, 112, 92, 27}, new int[]{0, 140, 114, 27}};
        // Image 57 is queued as four regions on layers 0, 9, 9 and 100. The bottom 78-px band on
        // layer 100 covers the portrait on layer 10 but stays under the name strip on layer 110.
        RenderManager.enqueueSpriteRegion(57, 0, 0, 0, 0, 240, 242, 20, (byte) 0, 0);
        RenderManager.enqueueSpriteRegion(57, 0, 0, 0, 0, 240, 25, 20, (byte) 0, 9);
        RenderManager.enqueueSpriteRegion(57, 0, 174, 0, 174, 120, 68, 20, (byte) 0, 9);
        RenderManager.enqueueSpriteRegion(57, 0, 320, 0, 242, 240, 78, 36, (byte) 0, 100);
        short[] characterIds = new short[]{51, 52, 53, 54, 55, 56};
        // Portrait of the selected character at slideOffsetX, y 265.
        RenderManager.enqueueSprite(characterIds[selectedSkill], slideOffsetX, 265, 36, (byte) 0, 10);
        RenderManager.enqueueSpriteInts(60, drawYOffset, 242, bottomBarRects[selectedSkill], 40, (byte) 0, 110);
        // All five rows share slideX, so the whole column slides in together.
        drawCharacterSlot(slideX, wheelOffset - 50, slot0);
        drawCharacterSlot(slideX, wheelOffset, slot1);
        drawCharacterSlot(slideX, wheelOffset + 50, slot2);
        drawCharacterSlot(slideX, wheelOffset + 100, slot3);
        drawCharacterSlot(slideX, wheelOffset + 150, slot4);
        if (!introDone) {
            // The column moves a sixth of image 63's width per paint. For a width of 120 it is
            // drawn at -120, -100 and so on to 0. The step after 0 overshoots to 20, which clamps
            // to 0 and sets introDone, so the slide takes seven paints.
            slideX += RenderManager.getImage(63).getWidth() / 6;
            if (slideX > 0) {
                slideX = 0;
                introDone = true;
            }
        }
        // Highlight over the middle row (y 124 with wheelOffset 74), from the second 48-px strip
        // of image 63.
        if (introPhase == 1) {
            RenderManager.enqueueSpriteRegion(63, 0, 124, 0, 48, 120, 48, 36, (byte) 0, 2);
        }
        // Each table sums to the full travel: offA to 150 px for the portrait and offB to 115 px
        // for the name strip.
        byte[] offA = new byte[]{10, 20, 30, 40, 50};
        byte[] offB = new byte[]{20, 20, 20, 20, 35};
        switch (introPhase) {
            case 0:
                slideOffsetX -= offA[stepIndex];
                drawYOffset += offB[stepIndex];
                if (++stepIndex >= offA.length) {
                    stepIndex = 0;
                    introPhase = 1;
                }
                break;
            case 1:
                // Rebuilds the wheel around the current selection and snaps wheelOffset back,
                // undoing the 50-px scroll made in phase 2.
                switch (selectedSkill) {
                    case 0:
                        slot0 = 4;
                        slot1 = 5;
                        slot2 = 0;
                        slot3 = 1;
                        slot4 = 2;
                        break;
                    case 1:
                        slot0 = 5;
                        slot1 = 0;
                        slot2 = 1;
                        slot3 = 2;
                        slot4 = 3;
                        break;
                    case 2:
                        slot0 = 0;
                        slot1 = 1;
                        slot2 = 2;
                        slot3 = 3;
                        slot4 = 4;
                        break;
                    case 3:
                        slot0 = 1;
                        slot1 = 2;
                        slot2 = 3;
                        slot3 = 4;
                        slot4 = 5;
                        break;
                    case 4:
                        slot0 = 2;
                        slot1 = 3;
                        slot2 = 4;
                        slot3 = 5;
                        slot4 = 0;
                        break;
                    case 5:
                        slot0 = 3;
                        slot1 = 4;
                        slot2 = 5;
                        slot3 = 0;
                        slot4 = 1;
                        break;
                    default:
                        break;
                }
                wheelOffset = 74;
                break;
            case 2:
                // Five 10-px steps move the wheel exactly one 50-px row while the portrait and
                // strip slide back out.
                if (scrollRight) {
                    wheelOffset -= 10;
                } else {
                    wheelOffset += 10;
                }
                slideOffsetX += offA[stepIndex];
                drawYOffset -= offB[stepIndex];
                if (++stepIndex >= offA.length) {
                    stepIndex = 0;
                    introPhase = 0;
                    // selectedSkill changes only after the slide-out, so phase 0 then slides in
                    // the new character. Up from 5 wraps to 0, and down from 0 wraps to 5.
                    if (scrollRight) {
                        selectedSkill++;
                        if (selectedSkill > 5) {
                            selectedSkill = 0;
                        }
                        break;
                    }
                    selectedSkill--;
                    if (selectedSkill < 0) {
                        selectedSkill = 5;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Splits text into chunks of lineChars characters and queues one line per chunk, 20 px apart.
     * A 27-character text with lineChars 12 gives lines of 12, 12 and 3 at y, y + 20 and y + 40.
     * An empty text still queues one empty line. lineChars must be positive, since with 0 start
     * never advances.
     */
    public void drawWrappedText(String text, int x, int y, int color, int layer, int lineChars, int anchor) {
        int start = 0;
        int line = 0;
        int totalLength = text.length();
        int wrapCount;
        do {
            wrapCount = Math.min(start + lineChars, totalLength);
            RenderManager.enqueueText((byte) 4, text.substring(start, wrapCount), x, y + line * 20, anchor, color, layer);
            start = wrapCount;
            line++;
        } while (wrapCount < totalLength);
    }

    /**
     * Marks a battle as running and also overwrites pickedIndex, which the records and the ending
     * screen read. refreshTick is reset only when the type differs, so repeating the same type
     * keeps the tick.
     */
    public void setBattleMode(int type) {
        battleState = 1;
        if (pickedIndex != type) {
            pickedIndex = type;
            refreshTick = 0;
        }
    }

    public void stopBattle() {
        battleState = -1;
    }

    public void onBattleStart() {
    }

    public void drawHook(Graphics g, int i, int j) {
    }

    public void drawEmpty(Graphics g, int i, int j, int l) {
    }

    /**
     * Story scene of 28 steps, one per paint. Steps 0..19 show image 16 with image 22 over it, and
     * steps 20..22 show full-screen images 17..19. Step 23 shows only the fill, 24 and 25 image 16
     * alone, and 26 and 27 add images 21 and 20. Six character tracks map each step to a frame, or
     * to -1 for hidden.
     */
    public void drawStoryScene() {
        drawBackground(0);
        if (endStep != 20 && endStep != 21 && endStep != 22 && endStep != 23) {
            RenderManager.enqueueSprite(16, 0, 0, 20, (byte) 0, 1);
        }
        switch (endStep) {
            case 20:
                RenderManager.enqueueFlaggedRect((byte) 1, 0, 0, 240, 320, true, 20, 0, 2);
                RenderManager.enqueueSprite(17, 0, 0, 20, (byte) 0, 3);
                break;
            case 21:
                RenderManager.enqueueFlaggedRect((byte) 1, 0, 0, 240, 320, true, 20, 0, 2);
                RenderManager.enqueueSprite(18, 0, 0, 20, (byte) 0, 3);
                break;
            case 22:
                RenderManager.enqueueFlaggedRect((byte) 1, 0, 0, 240, 320, true, 20, 0, 2);
                RenderManager.enqueueSprite(19, 0, 0, 20, (byte) 0, 3);
                break;
            case 26:
                RenderManager.enqueueSprite(21, 0, 0, 20, (byte) 0, 10);
                break;
            case 27:
                RenderManager.enqueueSprite(20, 0, 0, 20, (byte) 0, 10);
                break;
            default:
                break;
        }
        if (endStep < 20) {
            RenderManager.enqueueSprite(22, 54, 0, 20, (byte) 0, 2);
        }
        int[][] characterAnimRects = new int[][]{new int[]{91, 0, 93, 271}, new int[]{0, 0, 91, 271}, new int[]{184, 0, 94, 271}};
        int[][] characterAnimRects2 = new int[][]{new int[]{0, 0, 76, 248}, new int[]{76, 0, 74, 248}, new int[]{150, 0, 76, 248}};
        int[][] characterAnimRects3 = new int[][]{new int[]{86, 0, 87, 248}, new int[]{0, 0, 86, 248}, new int[]{179, 0, 88, 248}};
        int[][] characterAnimRects4 = new int[][]{new int[]{0, 0, 82, 238}, new int[]{83, 0, 82, 238}, new int[]{165, 0, 84, 238}};
        int[][] characterAnimRects5 = new int[][]{new int[]{86, 0, 87, 255}, new int[]{0, 0, 86, 255}, new int[]{178, 0, 87, 255}};
        int[][] characterAnimRects6 = new int[][]{new int[]{0, 0, 87, 241}, new int[]{87, 0, 88, 241}, new int[]{175, 0, 88, 241}};
        // One entry per step 0..27, so endStep never indexes past the arrays. animFrames1 hides
        // its character until step 10, holds frame 0 until step 14, plays 1, 2, 1, 0 and is hidden
        // again from step 19.
        byte[] animFrames1 = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 1, 2, 1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        byte[] animFrames2 = new byte[]{0, 0, 0, 0, 0, 1, 2, 2, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        byte[] animFrames3 = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 1, 2, 2, 2, 1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        byte[] animFrames4 = new byte[]{0, 0, 0, 1, 2, 2, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        byte[] animFrames5 = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 1, 2, 2, 2, 2, 2, 1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        byte[] animFrames6 = new byte[]{0, 1, 2, 2, 2, 2, 2, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        // Each visible track queues a frame rectangle of its own image (23..28) at its own x and y
        // 320, on layer 500 above the backgrounds.
        if (animFrames1[endStep] != -1) {
            RenderManager.enqueueSpriteInts(23, 147, 320, characterAnimRects[animFrames1[endStep]], 36, (byte) 0, 500);
        }
        if (animFrames2[endStep] != -1) {
            RenderManager.enqueueSpriteInts(24, 164, 320, characterAnimRects2[animFrames2[endStep]], 36, (byte) 0, 500);
        }
        if (animFrames3[endStep] != -1) {
            RenderManager.enqueueSpriteInts(25, 76, 320, characterAnimRects3[animFrames3[endStep]], 36, (byte) 0, 500);
        }
        if (animFrames4[endStep] != -1) {
            RenderManager.enqueueSpriteInts(26, 0, 320, characterAnimRects4[animFrames4[endStep]], 36, (byte) 0, 500);
        }
        if (animFrames5[endStep] != -1) {
            RenderManager.enqueueSpriteInts(27, 0, 320, characterAnimRects5[animFrames5[endStep]], 36, (byte) 0, 500);
        }
        if (animFrames6[endStep] != -1) {
            RenderManager.enqueueSpriteInts(28, 77, 320, characterAnimRects6[animFrames6[endStep]], 36, (byte) 0, 500);
        }
        endStep = (byte) (endStep + 1);
        // The scene holds on step 27 and leaves for the main menu on the next paint where
        // GameMIDlet.frameCount is a multiple of 10, so it waits at most ten paints.
        if (endStep >= 27) {
            endStep = 27;
            if (GameMIDlet.frameCount % 10 == 0) {
                RenderManager.unloadAllImages();
                setScreen((byte) 2);
            }
        }
    }

    /**
     * Screen 6 passes straight through to the loading scroll on its first paint.
     */
    private void showIntroScreen() {
        setScreen((byte) 1);
    }

    /**
     * Called by the platform for each repaint. It sets the font, lets the current screen queue or
     * draw its content, then flushes the queue once. Anything drawn directly on g (splash, intro,
     * visit prompt) is drawn before the flush, so queued items land on top of it.
     */
    protected void paint(Graphics g) {
        g.setFont(font);
        switch (screenId) {
            case SCREEN_M3:
                drawSplashFlow(g);
                // The splash flow counts its frames in menuIndex through this increment, which
                // runs after each splash paint.
                menuIndex++;
                break;
            case SCREEN_M2:
                drawScreenFade(g, -2);
                break;
            case SCREEN_M1:
                drawScreenFade(g, -1);
                break;
            case SCREEN_0:
                drawStoryScene();
                break;
            case SCREEN_1:
                drawLoadingScroll();
                break;
            case SCREEN_2:
                drawBackground(0);
                drawMainMenu();
                break;
            case SCREEN_4:
                drawSoundSettings(g, 0, 0);
                break;
            case SCREEN_5:
                drawHelpMenu(g);
                break;
            case SCREEN_6:
                showIntroScreen();
                break;
            case SCREEN_7:
                // Game logic advances before it is drawn, and then the popup and shake overlays
                // are queued over it.
                gameState.update();
                gameState.paint();
                if (gameState.popupVisible) {
                    gameState.drawPopup(0, 160);
                }
                if (gameState.shaking) {
                    gameState.paintBombShake();
                }
                // Set by showNotify: one game frame is drawn, then play returns to the pause
                // screen.
                if (pendingPause) {
                    setScreen((byte) 9);
                }
                break;
            case SCREEN_8:
                drawEndingScreen();
                break;
            case SCREEN_9:
                // The pause screen queues only its label and clears pendingPause; the right soft
                // key resumes screen 7.
                RenderManager.enqueueText((byte) 4, "暂停", 120, 160, 17, 0, 100);
                pendingPause = false;
                break;
            case SCREEN_10:
                drawChoiceMenu(g, 1);
                break;
            case SCREEN_11:
                drawChoiceMenu(g, 0);
                break;
            case SCREEN_12:
                drawCharacterPicker();
                break;
            case SCREEN_13:
                drawHook(g, 46, 100);
                if (gameState.popupVisible) {
                    gameState.drawPopup(0, 160);
                }
                break;
            case SCREEN_14:
                drawTextTyping(0, 320);
                break;
            case SCREEN_15:
                drawAboutMenu(g);
                break;
            case SCREEN_16:
                drawGameMenu();
                break;
            case SCREEN_17:
                gameState.paint();
                onBattleStart();
                break;
            case SCREEN_18:
                noopUpdate();
                break;
            case SCREEN_19:
                gameState.paint();
                noopStep();
                break;
            case SCREEN_20:
                gameState.paint();
                drawLoading();
                break;
            case SCREEN_21:
                drawLoadingAnim();
                break;
            case SCREEN_24:
                drawSoundConfirm();
                break;
            case SCREEN_25:
                // Screen 25 redirects to 18 on its first paint.
                goToScreen18();
                break;
            case SCREEN_26:
                drawModeMenu();
                break;
            case SCREEN_27:
                drawStoryMap();
                break;
            case SCREEN_28:
                drawCharacterCard();
                break;
            case SCREEN_29:
                drawRiotNotice(riotLevel);
                break;
            case SCREEN_30:
                drawReturnConfirm();
                break;
            case SCREEN_31:
                drawShop();
                if (gameState.popupVisible) {
                    gameState.drawPopup(0, 160);
                }
                break;
            case SCREEN_32:
                drawEquipChoice();
                if (gameState.popupVisible) {
                    gameState.drawPopup(0, 160);
                }
                break;
            case SCREEN_33:
                drawBonusMenu();
                break;
            case SCREEN_34:
                drawEquipMenu();
                break;
            case SCREEN_35:
                drawBackground(0);
                drawExitConfirm(g);
                break;
            case SCREEN_70:
                drawQuitConfirm(g);
                break;
            case SCREEN_71:
                drawMoreGames(g);
                break;
            case SCREEN_73:
                drawVisitConfirm(g);
                break;
            default:
                break;
        }
        flushDrawQueue(g);
    }

    /**
     * Screen 35. The right soft key quits, and the left soft key, fire or 5 go back.
     */
    private void drawExitConfirm(Graphics g) {
        RenderManager.enqueueText((byte) 4, "是否退出游戏", 90, 180, 20, 16777215, 20);
        drawBottomButtons("否", "是", 16777215);
    }

    /**
     * Shows the current sound state between two bobbing arrows. The up, down and left soft keys
     * each toggle SoundPlayer.soundOn, and the right soft key returns to the previous screen.
     */
    public void drawSoundSettings(Graphics g, int x, int y) {
        String str = "音效设置";
        RenderManager.enqueueSprite(38, x, y, 20, (byte) 0, 100);
        RenderManager.enqueueText((byte) 4, str, 120, 30, 0x10 | 1, 2363122, 100);
        String str2 = SoundPlayer.soundOn ? "打开" : "关闭";
        RenderManager.enqueueSpriteRegion(59, 120, 140 - blinkFrames[soundBlinkIndex], 0, 0, 19, 16, 33, (byte) 0, 200);
        RenderManager.enqueueSpriteRegion(59, 120, 190 + blinkFrames[soundBlinkIndex], 19, 0, 19, 16, 17, (byte) 0, 200);
        RenderManager.enqueueText((byte) 4, str2, 120, 160, 0x10 | 1, 2363122, 100);
        // Wraps at length - 1, so only offsets 1, 2 and 3 are used.
        if (++soundBlinkIndex >= blinkFrames.length - 1) {
            soundBlinkIndex = 0;
        }
    }

    /**
     * Pages helpLines seven at a time with 30-px spacing from y 70, and shows << or >> where
     * another page exists.
     */
    private void drawHelpMenu(Graphics g) {
        RenderManager.enqueueSprite(38, 0, 0, 20, (byte) 0, 0);
        pageCount = ((helpLines.length - 1) / 7) + 1;
        // Brings an out-of-range page back by wrapping; with 3 pages, -1 becomes (-1 + 3) % 3 = 2.
        if (menuIndex >= pageCount || menuIndex < 0) {
            menuIndex = (menuIndex + pageCount) % pageCount;
        }
        int startIndex = menuIndex * 7;
        RenderManager.enqueueText((byte) 4, "游戏帮助", 121, 30, 17, 2363122, 111);
        for (int i = 0; i < 7 && startIndex + i < helpLines.length; i++) {
            RenderManager.enqueueText((byte) 4, helpLines[startIndex + i], 120, (i * 30) + 70, 17, 2363122, 111);
        }
        if (menuIndex != 0) {
            RenderManager.enqueueText((byte) 4, "<<", 119, 290, 24, 2363122, 111);
        }
        if (menuIndex != pageCount - 1) {
            RenderManager.enqueueText((byte) 4, ">>", 121, 290, 20, 2363122, 111);
        }
    }

    /**
     * Wraps each about line to the characters that fit between 20-px margins and flattens the
     * results into one list. It then shows page menuIndex of seven lines, 25 px apart, with an n/m
     * counter. With 12-px glyphs a line holds (240 - 40) / 12 = 16 characters.
     */
    private void drawAboutMenu(Graphics g) {
        RenderManager.enqueueSprite(38, 0, 0, 20, (byte) 0, 0);
        int m = 20;
        int lineChars = (240 - m * 2) / g.getFont().charWidth('字');
        Vector q = new Vector();
        for (int i = 0; i < aboutLines.length; i++) {
            Vector temp = splitText(aboutLines[i], lineChars);
            for (int j = 0; j < temp.size(); j++) {
                q.addElement(temp.elementAt(j));
            }
        }
        int startIndex = menuIndex * 7;
        pageCount = ((q.size() - 1) / 7) + 1;
        RenderManager.enqueueText((byte) 4, "游戏关于", 121, 5, 17, 16711680, 111);
        for (int i = 0; i < 7 && startIndex + i < q.size(); i++) {
            RenderManager.enqueueText((byte) 4, (String) q.elementAt(startIndex + i), m, (25 * i) + 30, 20, 0, 30);
        }
        RenderManager.enqueueText((byte) 4, new StringBuffer().append(menuIndex + 1).append("/").append(pageCount).toString(), 120, 310, 33, 255, 111);
        drawBottomButtons("", "返回", 16777215);
    }

    /**
     * Hard-wraps str into pieces of maxLineChars characters with no regard for word breaks;
     * "abcdefg" with 3 gives abc, def and g. An empty string gives an empty Vector. maxLineChars
     * must be positive, because with 0 the loop adds empty pieces without shortening temp.
     */
    public static Vector splitText(String str, int maxLineChars) {
        Vector result = new Vector();
        String temp = str;
        while (!temp.equals("")) {
            if (temp.length() > maxLineChars) {
                result.addElement(temp.substring(0, maxLineChars));
                temp = temp.substring(maxLineChars);
            } else {
                result.addElement(temp);
                temp = "";
            }
        }
        return result;
    }

    /**
     * True for (1, 1), and for any i other than 1 paired with 0; false otherwise.
     */
    public boolean isMatch(int i, int j) {
        if (i == 1) {
            return j == 1;
        } else {
            return j == 0;
        }
    }

    /**
     * Key handling for every screen, switched on screenId like paint. Most screens map the left
     * soft key, fire and 5 to confirm and the right soft key to back, while up/down or 2/8 move
     * list cursors with wrap-around. A screen change through setScreen clears menuIndex, so the
     * next screen starts at its first entry.
     */
    public void keyPressed(int keyCode) {
        switch (screenId) {
            case SCREEN_M3:
                splashKeyPressed(keyCode);
                break;
            case SCREEN_M2:
                RenderManager.unloadImage(70);
                setScreen((byte) 0);
                break;
            case SCREEN_M1:
                setScreen((byte) 0);
                break;
            case SCREEN_2:
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        // All cached images are unloaded before leaving the main menu, so the next
                        // screen loads only what it needs.
                        RenderManager.unloadAllImages();
                        switch (menuIndex) {
                            case 0:
                                setScreen((byte) 26);
                                break;
                            case 1:
                                setScreen((byte) 4);
                                break;
                            case 2:
                                setScreen((byte) 73);
                                break;
                            case 3:
                                setScreen((byte) 5);
                                break;
                            case 4:
                                setScreen((byte) 15);
                                break;
                            case 5:
                                setScreen((byte) 70);
                                break;
                            default:
                                break;
                        }
                        break;
                    case KEY_DOWN:
                    case KEY_8:
                        // Six entries wrap: down from 5 goes to 0, and up from 0 goes to 5.
                        menuIndex = menuIndex + 1 > 5 ? 0 : menuIndex + 1;
                        break;
                    case KEY_UP:
                    case KEY_2:
                        menuIndex = menuIndex - 1 < 0 ? 5 : menuIndex - 1;
                        break;
                    default:
                        break;
                }
                break;
            case SCREEN_4:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        // Returns to whichever screen opened the settings, the main menu or the
                        // in-game menu.
                        setScreen(previousScreenId);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_DOWN:
                    case KEY_UP:
                    case KEY_2:
                    case KEY_8:
                        SoundPlayer.soundOn = !SoundPlayer.soundOn;
                        break;
                    default:
                        break;
                }
                break;
            case SCREEN_5:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        setScreen(previousScreenId);
                        break;
                    case KEY_RIGHT:
                    case KEY_6:
                        // Help pages clamp rather than wrap: right stops at the last page and left
                        // at page 0.
                        if (menuIndex < pageCount - 1) {
                            menuIndex++;
                        }
                        break;
                    case KEY_LEFT:
                    case KEY_4:
                        if (menuIndex > 0) {
                            menuIndex--;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case SCREEN_6:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setScreen((byte) 1);
                        break;
                    default:
                        break;
                }
                break;
            case SCREEN_7:
                // During play, every key goes to GameScreen.
                gameState.keyPressed(keyCode);
                break;
            case SCREEN_8:
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                        setScreen((byte) 27);
                        newCharUnlocked = false;
                        break;
                    default:
                        break;
                }
                break;
            case SCREEN_9:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setScreen((byte) 7);
                        break;
                    default:
                        break;
                }
                break;
            case SCREEN_10:
                if (menuDirection != 0) {
                    return;
                }
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setScreen((byte) 11);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        // Entry 0 keeps the fixed stage line-up and entry 1 turns freeMode on.
                        // introDone is cleared so the picker replays its slide.
                        freeMode = menuIndex != 0;
                        introDone = false;
                        setScreen((byte) 12);
                        break;
                    case KEY_RIGHT:
                    case KEY_6:
                        menuDirection = 1;
                        textScroll = 0;
                        break;
                    case KEY_LEFT:
                    case KEY_4:
                        menuDirection = -1;
                        textScroll = 0;
                        break;
                    default:
                        break;
                }
                break;
            case SCREEN_11:
                if (menuDirection != 0) {
                    return;
                }
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        RenderManager.unloadAllImages();
                        setScreen((byte) 27);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5: {
                        RenderManager.unloadAllImages();
                        // The choice here sets GameScreen.playerCount to 3 or 4. pickCharacters picks
                        // 3 characters for 3 and 4 characters for anything else.
                        GameScreen.playerCount = (byte) (menuIndex == 0 ? 3 : 4);
                        boolean startFlag = true;
                        switch (battleMode) {
                            case 0:
                                // Modes 0 and 2 use the character chosen in the picker, and only
                                // mode 2 passes false to resetSlot.
                                pickedIndex = cardChoice;
                                startFlag = true;
                                break;
                            case 1:
                                // Random character in 0..4; the shift keeps the value non-negative
                                // before the remainder.
                                pickedIndex = (GameScreen.random.nextInt() >>> 1) % 5;
                                startFlag = true;
                                break;
                            case 2:
                                pickedIndex = cardChoice;
                                startFlag = false;
                                break;
                            default:
                                break;
                        }
                        // The game is set up first and then the credits/loading scroll runs. That
                        // screen calls loadSlot at frame 5 and then switches to screen 20.
                        gameState.resetSlot(startFlag, GameScreen.playerCount, pickedIndex);
                        setScreen((byte) 1);
                        break;
                    }
                    case KEY_DOWN:
                    case KEY_8:
                        menuIndex++;
                        if (menuIndex > 1) {
                            menuIndex = 0;
                        }
                        break;
                    case KEY_UP:
                    case KEY_2:
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case SCREEN_12:
                // Keys wait until the slot column has arrived and the wheel is idle in phase 1, so
                // a press during an animation is dropped.
                if (menuDirection != 0) {
                    return;
                }
                if (!introDone) {
                    return;
                }
                if (introPhase != 1) {
                    return;
                }
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        RenderManager.unloadAllImages();
                        setScreen((byte) 2);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        // A locked character cannot be confirmed; the press is ignored before any
                        // image is unloaded.
                        if (skillUnlocked[selectedSkill] == 0) {
                            return;
                        }
                        RenderManager.unloadAllImages();
                        cardChoice = selectedSkill;
                        if (battleMode == 0) {
                            // Story mode shows the skill splash first. drawCharacterPicker moves to
                            // screen 27 when the splash ends.
                            showSkillPopup = true;
                            break;
                        }
                        // Modes 1 and 2 go straight to the player-count choice at level 2.
                        battleLevel = 2;
                        setScreen((byte) 11);
                        break;
                    case KEY_DOWN:
                    case KEY_8:
                        // Down scrolls the wheel down and later lowers selectedSkill, and up does
                        // the reverse. Both play sound 3.
                        introPhase = 2;
                        scrollRight = false;
                        stopBattle();
                        SoundPlayer.play(3);
                        break;
                    case KEY_UP:
                    case KEY_2:
                        introPhase = 2;
                        scrollRight = true;
                        stopBattle();
                        SoundPlayer.play(3);
                        break;
                    default:
                        break;
                }
                break;
            case SCREEN_13:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setScreen((byte) 20);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        gameState.buyItem(menuIndex);
                        break;
                    case KEY_RIGHT:
                    case KEY_6:
                        // The items form a 2 × 3 grid numbered 0..5 by rows. Right stops at column
                        // 2 (2 and 5) and left at column 0 (0 and 3), and down/up add or subtract
                        // 3 between the rows. From 4, down does nothing and up gives 1.
                        if (menuIndex != 2 && menuIndex != 5) {
                            menuIndex++;
                            textScroll = 0;
                        }
                        break;
                    case KEY_LEFT:
                    case KEY_4:
                        if (menuIndex != 0 && menuIndex != 3) {
                            menuIndex--;
                            textScroll = 0;
                        }
                        break;
                    case KEY_DOWN:
                    case KEY_8:
                        if (menuIndex < 3) {
                            menuIndex += 3;
                            textScroll = 0;
                        }
                        break;
                    case KEY_UP:
                    case KEY_2:
                        if (menuIndex > 2) {
                            menuIndex -= 3;
                            textScroll = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case SCREEN_14:
                switch (keyCode) {
                    case KEY_FIRE:
                    case KEY_5: {
                        // Fire does one of three things: it leaves when the whole text is shown,
                        // completes the current 16-character page at once, or starts the next page
                        // at typingEnd. A 40-character text pages through [0, 16), [16, 32) and
                        // [32, 40), then returns to screen 7.
                        int textLen = typingText.length();
                        if (typingEnd >= textLen) {
                            setScreen((byte) 7);
                            break;
                        }
                        if (typingEnd < typingStart + 16) {
                            typingEnd = Math.min(typingStart + 16, textLen);
                            break;
                        }
                        typingStart = typingEnd;
                        break;
                    }
                    default:
                        break;
                }
                break;
            case SCREEN_15:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setScreen((byte) 2);
                        break;
                    case KEY_RIGHT:
                    case KEY_6:
                        // About pages clamp at both ends, like the help pages.
                        if (menuIndex < pageCount - 1) {
                            menuIndex++;
                        }
                        break;
                    case KEY_LEFT:
                    case KEY_4:
                        if (menuIndex > 0) {
                            menuIndex--;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case SCREEN_16:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        RenderManager.unloadAllImages();
                        setScreen((byte) 7);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        RenderManager.unloadAllImages();
                        switch (menuIndex) {
                            case 0:
                                setScreen((byte) 7);
                                break;
                            case 1:
                                setScreen((byte) 4);
                                break;
                            case 2:
                                setScreen((byte) 5);
                                break;
                            case 3:
                                // Leaving a game sends story mode back to the story map and modes
                                // 1 and 2 to the return prompt.
                                RenderManager.unloadAllImages();
                                switch (battleMode) {
                                    case 0:
                                        setScreen((byte) 27);
                                        break;
                                    case 1:
                                    case 2:
                                        setScreen((byte) 30);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case KEY_DOWN:
                    case KEY_8:
                        // Four entries wrap between 0 and 3.
                        menuIndex = menuIndex + 1 > 3 ? 0 : menuIndex + 1;
                        break;
                    case KEY_UP:
                    case KEY_2:
                        menuIndex = menuIndex - 1 < 0 ? 3 : menuIndex - 1;
                        break;
                    default:
                        break;
                }
                break;
            case SCREEN_17:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                    // Screen 17 also accepts # as a back key, and its grid moves follow the same
                    // rules as screen 13.
                    case KEY_POUND:
                        setScreen((byte) 7);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        // equipItem receives the grid index 0..5 here, not the shop mapping used
                        // on screen 32.
                        gameState.equipItem(menuIndex);
                        break;
                    case KEY_RIGHT:
                    case KEY_6:
                        if (menuIndex != 2 && menuIndex != 5) {
                            menuIndex++;
                            textScroll = 0;
                        }
                        break;
                    case KEY_LEFT:
                    case KEY_4:
                        if (menuIndex != 0 && menuIndex != 3) {
                            menuIndex--;
                            textScroll = 0;
                        }
                        break;
                    case KEY_DOWN:
                    case KEY_8:
                        if (menuIndex < 3) {
                            menuIndex += 3;
                            textScroll = 0;
                        }
                        break;
                    case KEY_UP:
                    case KEY_2:
                        if (menuIndex > 2) {
                            menuIndex -= 3;
                            textScroll = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case SCREEN_18:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setScreen((byte) 20);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        // Opens the item grid with any pending popup and toast cleared.
                        setScreen((byte) 13);
                        gameState.popupVisible = false;
                        gameState.toastFrame = 0;
                        break;
                    default:
                        break;
                }
                break;
            case SCREEN_19:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setScreen((byte) 7);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        setScreen((byte) 17);
                        break;
                    default:
                        break;
                }
                break;
            case SCREEN_24:
                switch (keyCode) {
                    // Either answer to the sound question leads to the story scene.
                    case KEY_SOFT_RIGHT:
                        SoundPlayer.soundOn = false;
                        setScreen((byte) 0);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        SoundPlayer.soundOn = true;
                        setScreen((byte) 0);
                        break;
                    default:
                        break;
                }
                break;
            case SCREEN_25:
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        // Advances a page per press. On the last page it leaves only when
                        // freeMode is set.
                        if (menuIndex < pageCount - 1) {
                            menuIndex++;
                            break;
                        }
                        if (freeMode) {
                            setScreen((byte) 20);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case SCREEN_26:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        RenderManager.unloadAllImages();
                        setScreen((byte) 2);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        switch (menuIndex) {
                            case 0:
                                // Entries 0 and 2 reset the picker animation to its start before
                                // entering it: column off-screen left, portrait at 240, phase 0.
                                // freeMode becomes false for entry 0 and true for entry 2, and
                                // entry 1 leaves it unchanged.
                                battleMode = 0;
                                freeMode = menuIndex != 0;
                                introDone = false;
                                introCounter = 0;
                                introDone = false;
                                // Recomputed here because slideX keeps its last value between
                                // visits to the picker.
                                slideX = 0 - RenderManager.getImage(63).getWidth();
                                blinkIndex = 0;
                                slideOffsetX = 240;
                                drawYOffset = 0;
                                stepIndex = 0;
                                introPhase = 0;
                                setScreen((byte) 12);
                                break;
                            case 1:
                                // Entry 1 skips the picker; screen 11 later chooses a random
                                // character for this mode.
                                RenderManager.unloadAllImages();
                                battleMode = 1;
                                battleLevel = 2;
                                setScreen((byte) 11);
                                break;
                            case 2:
                                battleMode = 2;
                                freeMode = menuIndex != 0;
                                introDone = false;
                                introCounter = 0;
                                introDone = false;
                                slideX = 0 - RenderManager.getImage(63).getWidth();
                                blinkIndex = 0;
                                slideOffsetX = 240;
                                drawYOffset = 0;
                                stepIndex = 0;
                                introPhase = 0;
                                setScreen((byte) 12);
                                break;
                            default:
                                break;
                        }
                        break;
                    case KEY_DOWN:
                    case KEY_8:
                        menuIndex++;
                        if (menuIndex > 2) {
                            menuIndex = 0;
                        }
                        break;
                    case KEY_UP:
                    case KEY_2:
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = 2;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case SCREEN_27:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        RenderManager.unloadAllImages();
                        setScreen((byte) 30);
                        break;
                    case KEY_FIRE:
                    case KEY_5:
                        RenderManager.unloadAllImages();
                        // Spots 0..2 start a battle at levels 0..2 through the player-count
                        // choice, spot 3 opens the bonus menu and spot 4 the shop. All four
                        // direction keys cycle through the five spots.
                        switch (menuIndex) {
                            case 0:
                                battleLevel = 0;
                                setScreen((byte) 11);
                                break;
                            case 1:
                                battleLevel = 1;
                                setScreen((byte) 11);
                                break;
                            case 2:
                                battleLevel = 2;
                                setScreen((byte) 11);
                                break;
                            case 3:
                                setScreen((byte) 33);
                                break;
                            case 4:
                                setScreen((byte) 31);
                                break;
                            default:
                                break;
                        }
                        break;
                    case KEY_RIGHT:
                    case KEY_DOWN:
                    case KEY_6:
                    case KEY_8:
                        menuIndex++;
                        if (menuIndex > 4) {
                            menuIndex = 0;
                        }
                        break;
                    case KEY_LEFT:
                    case KEY_UP:
                    case KEY_2:
                    case KEY_4:
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = 4;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case SCREEN_28:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        RenderManager.unloadAllImages();
                        // Back to the screen that opened the card.
                        setScreen(previousScreenId);
                        break;
                    default:
                        break;
                }
                break;
            case SCREEN_30:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        RenderManager.unloadAllImages();
                        setScreen(previousScreenId);
                        break;
                    case KEY_SOFT_LEFT:
                        // Confirming the return prompt resets battleMode to story mode before
                        // showing the main menu.
                        battleMode = 0;
                        RenderManager.unloadAllImages();
                        setScreen((byte) 2);
                        break;
                    default:
                        break;
                }
                break;
            case SCREEN_31:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        RenderManager.unloadAllImages();
                        setScreen(previousScreenId);
                        break;
                    case KEY_FIRE:
                    case KEY_5:
                        // Each shop entry can be bought once. Paying marks it owned and not yet
                        // equipped (itemEquipped 0). Entries 0..3 map to buyItem ids 4, 1, 3 and
                        // 5.
                        if (itemBought[menuIndex] == 1) {
                            gameState.showToast("已购买");
                            return;
                        }
                        // Snapshot taken so the purchase can be judged by whether buyItem lowered
                        // gold.
                        int goldBefore = gold;
                        switch (menuIndex) {
                            case 0:
                                gameState.buyItem(4);
                                break;
                            case 1:
                                gameState.buyItem(1);
                                break;
                            case 2:
                                gameState.buyItem(3);
                                break;
                            case 3:
                                gameState.buyItem(5);
                                break;
                            default:
                                break;
                        }
                        // Only a paid entry is owned.
                        if (gold < goldBefore) {
                            itemBought[menuIndex] = 1;
                            itemEquipped[menuIndex] = 0;
                        }
                        break;
                    case KEY_RIGHT:
                    case KEY_6:
                        menuIndex++;
                        // The four shop entries wrap, using left and right only.
                        if (menuIndex > 3) {
                            menuIndex = 0;
                        }
                        break;
                    case KEY_LEFT:
                    case KEY_4:
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = 3;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case SCREEN_32:
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        // Equipping needs the matching shop entry bought. Entries map to equipItem
                        // ids 4, 1, 3 and 5 as in the shop, and success resumes play.
                        if (itemBought[menuIndex] == 0) {
                            gameState.showToast("未购买");
                            return;
                        }
                        RenderManager.unloadAllImages();
                        switch (menuIndex) {
                            case 0:
                                gameState.equipItem(4);
                                setScreen((byte) 7);
                                break;
                            case 1:
                                gameState.equipItem(1);
                                setScreen((byte) 7);
                                break;
                            case 2:
                                gameState.equipItem(3);
                                setScreen((byte) 7);
                                break;
                            case 3:
                                gameState.equipItem(5);
                                setScreen((byte) 7);
                                break;
                            default:
                                break;
                        }
                        break;
                    case KEY_RIGHT:
                    case KEY_6:
                        menuIndex++;
                        if (menuIndex > 3) {
                            menuIndex = 0;
                        }
                        break;
                    case KEY_LEFT:
                    case KEY_4:
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = 3;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case SCREEN_33:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        RenderManager.unloadAllImages();
                        setScreen((byte) 27);
                        break;
                    case KEY_FIRE:
                    case KEY_5:
                        RenderManager.unloadAllImages();
                        switch (menuIndex) {
                            case 0:
                                setScreen((byte) 28);
                                break;
                            case 1:
                                setScreen((byte) 34);
                                break;
                            default:
                                break;
                        }
                        break;
                    case KEY_DOWN:
                    case KEY_8:
                        // With two entries, up and down both toggle between 0 and 1: 0 opens the
                        // character card and 1 the equipment screen.
                        menuIndex = menuIndex == 0 ? 1 : 0;
                        break;
                    case KEY_UP:
                    case KEY_2:
                        menuIndex = menuIndex == 0 ? 1 : 0;
                        break;
                    default:
                        break;
                }
                break;
            case SCREEN_34:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setScreen(previousScreenId);
                        break;
                    case KEY_RIGHT:
                    case KEY_6:
                        // With nothing bought, left and right are ignored and menuIndex stays
                        // where it is.
                        if (!anyOwned) {
                            return;
                        }
                        menuIndex++;
                        navLeft = false;
                        if (menuIndex > 3) {
                            menuIndex = 0;
                        }
                        break;
                    case KEY_LEFT:
                    case KEY_4:
                        if (!anyOwned) {
                            return;
                        }
                        menuIndex--;
                        navLeft = true;
                        if (menuIndex < 0) {
                            menuIndex = 3;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case SCREEN_35:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        // GameMIDlet.quit ends the app from the exit prompt.
                        GameMIDlet.quit();
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        setScreen(previousScreenId);
                        break;
                    default:
                        break;
                }
                break;
            case SCREEN_70:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        // The right soft key moves on to the more-games page instead of quitting
                        // at once; left soft, fire or 5 cancel.
                        setScreen((byte) 71);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        setScreen(previousScreenId);
                        break;
                    default:
                        break;
                }
                break;
            case SCREEN_71:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        GameMIDlet.quit();
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        // Opens link 1, then quits.
                        GameMIDlet.openUrl(1);
                        GameMIDlet.quit();
                        break;
                    default:
                        break;
                }
                break;
            case SCREEN_73:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setScreen((byte) 2);
                        break;
                    case KEY_SOFT_LEFT:
                        // Opening link 0 also quits the app; the right soft key returns to the
                        // main menu instead.
                        GameMIDlet.openUrl(0);
                        GameMIDlet.quit();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the characters at the table for one round. If freeMode is set, it shuffles the 10
     * characters instead. Otherwise element 0 is ownCharacter, element 2 comes from stageCharacters
     * at stage (3 players) or stage + 1 (4 players), and the rest are picked so they differ from
     * ownCharacter and from each other.
     */
    public byte[] pickCharacters(int ownCharacter) {
        if (freeMode) {
            return shuffleCharacters(ownCharacter, 10, GameScreen.playerCount);
        }
        // When ownCharacter equals the current stage, the stage is advanced first. Everything
        // below then uses the new stage.
        if (ownCharacter == GameScreen.stage) {
            advanceStage();
        }
        byte[] result;
        if (GameScreen.playerCount == 3) {
            result = new byte[3];
            result[0] = (byte) ownCharacter;
            // With 3 players, stage 2 and ownCharacter 0 (no stage advance), the result is {0, 2,
            // 3}. result[2] = stageCharacters[2] = 3, and pickCharacter returns stageCharacters[1]
            // = 2.
            result[2] = stageCharacters[GameScreen.stage];
            result[1] = pickCharacter(ownCharacter, -1, GameScreen.stage, stageCharacters, spareCharacters);
        } else {
            result = new byte[4];
            result[0] = (byte) ownCharacter;
            // stage + 1 must be below stageCharacters.length (10), so stage can be at most 8
            // here.
            result[2] = stageCharacters[GameScreen.stage + 1];
            result[1] = pickCharacter(ownCharacter, -1, GameScreen.stage, stageCharacters, spareCharacters);
            // The fourth seat excludes both the player and seat 1, so the two picked seats differ
            // whenever the pools allow it.
            result[3] = pickCharacter(ownCharacter, result[1], GameScreen.stage, stageCharacters, spareCharacters);
        }
        return result;
    }

    /**
     * Scans pool from its end for the highest index below maxIndex whose id matches neither
     * exclusion. It then falls back to the first fitting id in pool2, and returns 0 if neither
     * search finds one. With maxIndex 0 the pool is skipped and spareCharacters gives 0, or 10
     * when 0 is excluded. An excludeB of -1 matches no id.
     */
    public static byte pickCharacter(int excludeA, int excludeB, int maxIndex, byte[] pool, byte[] pool2) {
        byte result = 0;
        boolean found = false;
        for (int i = pool.length - 1; i >= 0; i--) {
            if (i < maxIndex && pool[i] != excludeA && pool[i] != excludeB) {
                result = pool[i];
                found = true;
                break;
            }
        }
        if (!found) {
            for (int i = 0; i < pool2.length; i++) {
                if (pool2[i] != excludeA && pool2[i] != excludeB) {
                    result = pool2[i];
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the first count entries of a shuffled 0..characterCount-1. ownCharacter is held at
     * index 0 if it is in range, and only indices 1..characterCount-1 are swapped. count must not
     * exceed characterCount, and characterCount must be at least 2 or the modulo divides by zero.
     */
    public static byte[] shuffleCharacters(int ownCharacter, int characterCount, int count) {
        // Starts from the identity 0..characterCount-1, and every later step is a swap, so each id
        // appears once and the result never holds duplicates.
        byte[] temp = new byte[characterCount];
        for (int i = 0; i < characterCount; i++) {
            temp[i] = (byte) i;
        }
        // Move the given character to the front; the rest is shuffled behind it
        for (int i = 0; i < temp.length; i++) {
            if (temp[i] == ownCharacter) {
                temp[i] = temp[0];
                temp[0] = (byte) ownCharacter;
            }
        }
        for (int i = 1; i < temp.length; i++) {
            // Random swap target in 1..characterCount-1. For example, characterCount 10 gives 1..9,
            // so index 0 is never disturbed.
            int pick = ((GameScreen.random.nextInt() >>> 1) % (characterCount - 1)) + 1;
            byte swap = temp[i];
            temp[i] = temp[pick];
            temp[pick] = swap;
        }
        byte[] characters = new byte[count];
        for (int i = 0; i < count; i++) {
            characters[i] = temp[i];
        }
        return characters;
    }

    /**
     * Key releases go to GameScreen on every screen, not only during play.
     */
    public void keyReleased(int keyCode) {
        gameState.keyReleased(keyCode);
    }

    /**
     * Sorts the entries queued this frame by layer, draws them in that order and empties the
     * queue. An entry is therefore drawn in exactly one frame and must be queued again to stay
     * visible.
     */
    private void flushDrawQueue(Graphics g) {
        sortDrawQueue();
        for (int i = 0; i < RenderManager.queueOrderCount; i++) {
            RenderManager.drawQueued(g, RenderManager.queueOrder[i]);
        }
        RenderManager.queueOrderCount = 0;
    }

    // Insertion sort of the queued draw entries by layer
    private void sortDrawQueue() {
        // Sorts by RenderManager.layer, lowest first. Entries on the
        // same layer keep their enqueue order because only strictly smaller keys move. Background
        // sprites use layer 0, so they draw under text queued at 100.
        for (int i = 1; i < RenderManager.queueOrderCount; i++) {
            // Example: queued layers 0, 100, 50 become 0, 50, 100, with the layer-50 entry shifted
            // past the layer-100 one.
            if (RenderManager.layer[RenderManager.queueOrder[i]] < RenderManager.layer[RenderManager.queueOrder[i - 1]]) {
                int temp = RenderManager.queueOrder[i];
                int j = i - 1;
                do {
                    RenderManager.queueOrder[j + 1] = RenderManager.queueOrder[j];
                } while (--j >= 0 && RenderManager.layer[temp] < RenderManager.layer[RenderManager.queueOrder[j]]);
                RenderManager.queueOrder[j + 1] = temp;
            }
        }
    }

    /**
     * Starts the typewriter screen with nothing revealed. typingSpeaker is handed to noopDraw each
     * frame.
     */
    static void startTyping(String text, int speaker) {
        typingText = text;
        typingStart = 0;
        typingEnd = 0;
        typingSpeaker = speaker;
        setScreen((byte) 14);
    }

    public void drawTextTyping(int x, int y) {
        noopDraw(x, y - 1, typingSpeaker);
        int start = typingStart;
        int line = 0;
        int totalLength = typingEnd;
        while (true) {
            int wrapCount = Math.min(start + 8, totalLength);
            String substr = typingText.substring(start, wrapCount);
            RenderManager.enqueueText((byte) 4, substr, x + 40, (y - 30) + (line * 30) - 1, 36, 16777215, 100);
            start = wrapCount;
            line++;
            if (wrapCount >= totalLength) {
                break;
            }
        }
        if (typingEnd < Math.min(typingStart + 16, typingText.length())) {
            typingEnd++;
        }
    }

    public void noopDraw(int x, int y, int speaker) {
    }

    /**
     * Screen 20, the closing shape before play. On the first paint it starts a new game and
     * rotates tableBackground and loadTickB. Each paint queues a filled 0..360 shape in a square
     * of side 30 × (10 - menuIndex) centered on (120, 160): 300 px at frame 0 and 0 at frame 10.
     * At frame 17 it enters screen 7.
     */
    private void drawLoading() {
        RenderManager.enqueueText((byte) 4, "载入中", 120, 160, 17, 16777215, 2001);
        if (menuIndex == 0) {
            gameState.newGame();
            if (++tableBackground >= 3) {
                tableBackground = 0;
            }
            if (++loadTickB >= 3) {
                loadTickB = 0;
            }
        }
        if (menuIndex < 17) {
            RenderManager.enqueueShape((byte) 2, 120 - (15 * (10 - menuIndex)), 160 - (15 * (10 - menuIndex)), 30 * (10 - menuIndex), 30 * (10 - menuIndex), 0, 360, true, 20, 0, 2000);
        } else {
            setScreen((byte) 7);
            // setScreen zeroed menuIndex. Setting -1 here, plus the increment below, leaves it at
            // 0 for screen 7.
            menuIndex = -1;
        }
        menuIndex++;
    }

    /**
     * Screen 21 runs the reverse: the square grows from 0 by 30 px per frame, 150 px at frame 5.
     * At frame 17 the round is scored by finishBattleRound, which leaves menuIndex at -1 so the
     * increment below gives 0.
     */
    private void drawLoadingAnim() {
        RenderManager.enqueueText((byte) 4, "载入中", 120, 160, 17, 16777215, 2001);
        if (menuIndex < 17) {
            RenderManager.enqueueShape((byte) 2, 120 - (15 * menuIndex), 160 - (15 * menuIndex), 30 * menuIndex, 30 * menuIndex, 0, 360, true, 20, 0, 2000);
        } else {
            finishBattleRound();
        }
        menuIndex++;
    }

    public static void goToStory() {
        setScreen((byte) 20);
    }

    /**
     * Chooses the screen after a round. Player 0 below zero loses. Players 1 and 2 both at zero or
     * below wins, and either advances the stage or, from stage 3 on, unlocks the next character.
     * Otherwise play goes on to the next round. Records are always saved.
     */
    public void finishBattleRound() {
        // Images are dropped first, whichever screen follows.
        RenderManager.unloadAllImages();
        if (GameScreen.players[0].score < 0) {
            switch (battleMode) {
                case 0:
                    setScreen((byte) 27);
                    break;
                case 1:
                    setScreen((byte) 20);
                    break;
                case 2:
                    setScreen((byte) 20);
                    break;
                default:
                    break;
            }
        } else if (GameScreen.players[2].score <= 0 && GameScreen.players[1].score <= 0) {
            // Below stage 3 a win advances to the next stage. From stage 3, the next character in the
            // matching table (pickedIndex + 1) is unlocked, but only for pickedIndex 0..2.
            if (GameScreen.stage < 3) {
                advanceStage();
                // A quit request during the round still sends story mode back to the map and the
                // other modes to screen 20, even after a win.
                if (gameState.quitRequested) {
                    switch (battleMode) {
                        case 0:
                            setScreen((byte) 27);
                            break;
                        case 1:
                            setScreen((byte) 20);
                            break;
                        case 2:
                            setScreen((byte) 20);
                            break;
                        default:
                            break;
                    }
                } else {
                    setScreen((byte) 8);
                }
            } else {
                // A newCharUnlocked flag is raised only when the target entry was still 0, so
                // winning again does not show the unlock line a second time.
                if (pickedIndex < 3) {
                    if (GameScreen.playerCount == 3) {
                        if (GameScreen.campaignThree[pickedIndex + 1][0] == 0) {
                            GameScreen.campaignThree[pickedIndex + 1][0] = 1;
                            newCharUnlocked = true;
                        }
                    } else if (GameScreen.campaignFour[pickedIndex + 1][0] == 0) {
                        GameScreen.campaignFour[pickedIndex + 1][0] = 1;
                        newCharUnlocked = true;
                    }
                }
                setScreen((byte) 8);
            }
        } else if (gameState.quitRequested) {
            switch (battleMode) {
                case 0:
                    setScreen((byte) 27);
                    break;
                case 1:
                    setScreen((byte) 20);
                    break;
                case 2:
                    setScreen((byte) 20);
                    break;
                default:
                    break;
            }
        } else {
            setScreen((byte) 20);
        }
        // The next screen and any stage advance are settled before save runs.
        gameState.save();
        menuIndex = -1;
    }

    /**
     * Advances the stage and stores it in the current character's record. Element 10 becomes
     * stage × 10 + 10; for example, stage 2 stores 30. The record is in campaignThree for 3
     * players and in campaignFour otherwise.
     */
    public void advanceStage() {
        GameScreen.stage++;
        GameScreen.storyFlag = 1;
        if (GameScreen.playerCount == 3) {
            short[] record = GameScreen.campaignThree[pickedIndex];
            // Three-player records keep the flag at index 11; four-player records keep it at 12
            // and also clear index 11.
            record[1] = (short) GameScreen.stage;
            record[11] = (short) GameScreen.storyFlag;
            record[9] = 0;
            record[10] = (short) ((GameScreen.stage * 10) + 10);
        } else {
            short[] record = GameScreen.campaignFour[pickedIndex];
            record[1] = (short) GameScreen.stage;
            record[12] = (short) GameScreen.storyFlag;
            record[9] = 0;
            record[11] = 0;
            record[10] = (short) ((GameScreen.stage * 10) + 10);
        }
    }

    private void drawSoundConfirm() {
        drawBackground(0);
        RenderManager.enqueueSprite(69, 120, 160, 3, (byte) 0, 10);
        int[] colorTable = new int[]{16777215, 15527148, 13619151, 12105912, 10066329};
        RenderManager.enqueueText((byte) 4, "是否开启音效？", 120, 180, 17, colorTable[colorIndex], 100);
        RenderManager.enqueueText((byte) 4, "是", 0, 320, 36, colorTable[colorIndex], 100);
        RenderManager.enqueueText((byte) 4, "否", 240, 320, 40, colorTable[colorIndex], 100);
        // Colors bounce through indices 0, 1, 2, 3, 4, 3, 2, 1 and repeat every eight paints.
        if (!colorReverse) {
            if (++colorIndex >= colorTable.length - 1) {
                colorReverse = true;
            }
        } else if (--colorIndex <= 0) {
            colorReverse = false;
        }
    }

    private void noopUpdate() {
    }

    private void noopStep() {
    }

    private void drawRestartPrompt() {
        RenderManager.enqueueSprite(38, 0, 0, 20, (byte) 0, 0);
        drawWrappedText("重新游戏将会清空该人物相同模式下的记录？", 25, 40, 0, 1, 8, 20);
        RenderManager.enqueueText((byte) 4, "是否开始新游戏？", 120, 150, 17, 0, 1);
    }

    public void noopHook() {
    }

    /**
     * Screen 1, between the player-count choice and play. It cycles six 93×55 frames of image 29
     * over image 30 and counts frames in menuIndex. Frame 2 clears the image cache, and frame 5
     * loads the save slot with the freeMode, player count and pickedIndex chosen earlier. Frame 26
     * releases both images and moves to screen 20.
     */
    private void drawLoadingScroll() {
        RenderManager.enqueueSprite(30, 0, 0, 20, (byte) 0, 30);
        int[][] loadingRects = new int[][]{new int[]{0, 286, 93, 55}, new int[]{0, 1, 93, 55}, new int[]{0, 58, 93, 55}, new int[]{0, 115, 93, 55}, new int[]{0, 172, 93, 55}, new int[]{0, 229, 93, 55}};
        RenderManager.enqueueSpriteRegion(29, 190, 270, loadingRects[animIndex][0], loadingRects[animIndex][1], loadingRects[animIndex][2], loadingRects[animIndex][3], 3, (byte) 0, 30);
        if (++animIndex >= loadingRects.length) {
            animIndex = 0;
        }
        switch (menuIndex) {
            case 2:
                RenderManager.unloadAllImages();
                break;
            case 5:
                gameState.loadSlot(freeMode, GameScreen.playerCount, pickedIndex);
                break;
            case 26:
                RenderManager.unloadImage(29);
                RenderManager.unloadImage(30);
                if (freeMode) {
                    setScreen((byte) 20);
                } else {
                    setScreen((byte) 20);
                }
                // Returns before the increment, so screen 20 starts at menuIndex 0.
                return;
            default:
                break;
        }
        menuIndex++;
    }

    public void goToScreen18() {
        setScreen((byte) 18);
    }

    /**
     * Screen 8 after a won round, naming the character at pickedIndex from Player.characterNames.
     */
    public void drawEndingScreen() {
        drawBackground(0);
        RenderManager.enqueueText((byte) 4, "恭喜过关", 121, 10, 17, 16711680, 111);
        RenderManager.enqueueFlaggedRect((byte) 1, -1, 40, 242, 240, false, 20, 16777215, 1);
        RenderManager.enqueueText((byte) 4, "经过一番激烈厮杀", 120, 45, 17, 16777215, 1);
        RenderManager.enqueueText((byte) 4, "最后的胜利者是：", 120, 75, 17, 16777215, 1);
        RenderManager.enqueueText((byte) 4, Player.characterNames[pickedIndex], 120, 105, 17, 16711680, 1);
        // The unlock line blinks, because (frameCount % 4) / 2 is 0 on two frames out of every
        // four. pickedIndex + 1 is looked up only when pickedIndex is below 9.
        if (pickedIndex < 9 && newCharUnlocked && ((GameMIDlet.frameCount % 4) / 2) == 0) {
            RenderManager.enqueueText((byte) 4, new StringBuffer().append("新人物：").append(Player.characterNames[pickedIndex + 1]).toString(), 120, 195, 17, 65280, 1);
        }
        RenderManager.enqueueText((byte) 4, "退出", 2, 318, 36, 16777215, 1);
    }

    /**
     * Canvas callback when the app becomes visible. A paused game is re-entered with pendingPause
     * set, so it shows one game frame and then the pause screen again; the right soft key resumes.
     */
    public void showNotify() {
        if (screenId == 9) {
            setScreen((byte) 7);
            pendingPause = true;
            repaint();
        }
    }

    /**
     * Canvas callback when the app is hidden: a running game moves to the pause screen.
     */
    public void hideNotify() {
        if (screenId == 7) {
            setScreen((byte) 9);
        }
    }

    /**
     * Reads a resource as a big-endian short group count, then per group a short line count, and
     * per line a short byte length followed by that many UTF-8 bytes. The result is indexed
     * [group][line]. A read failure is printed and the partial result returned: null if the group
     * count was not read, otherwise rows left null from the failure point on.
     */
    public static String[][] loadTextTable(String filename) {
        // The leading slash makes the name absolute within the application's resources.
        InputStream is = "".getClass().getResourceAsStream("/" + filename);
        DataInputStream dis = new DataInputStream(is);
        String[][] internalText = null;
        try {
            short groupCount = dis.readShort();
            internalText = new String[groupCount][];
            for (int i = 0; i < groupCount; i++) {
                short lineCount = dis.readShort();
                internalText[i] = new String[lineCount];
                for (int j = 0; j < lineCount; j++) {
                    // Lengths are signed 16-bit values, so one above 32767 reads as negative; the
                    // allocation then throws, and the catch returns the partial table.
                    byte[] buf = new byte[dis.readShort()];
                    dis.readFully(buf);
                    internalText[i][j] = new String(buf, "UTF-8");
                }
            }
            dis.close();
            return internalText;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return internalText;
    }

    /**
     * Three mode rows 43 px apart from y 117 (117, 160, 203), with the cursor on menuIndex. The
     * strips of image 42 match entries 0..2 on screen 26.
     */
    private void drawModeMenu() {
        RenderManager.enqueueSprite(38, 0, 0, 20, (byte) 0, 0);
        int[][] modeRects = new int[][]{new int[]{0, 0, 132, 30}, new int[]{0, 31, 132, 29}, new int[]{0, 61, 132, 30}};
        drawCursorIcon(2);
        RenderManager.enqueueSprite(37, 120, 117 + menuIndex * 43, 3, (byte) 0, 50);
        for (int i = 0; i < modeRects.length; i++) {
            RenderManager.enqueueSpriteRegion(42, 120, 117 + (i * 43), modeRects[i][0], modeRects[i][1], modeRects[i][2], modeRects[i][3], 3, (byte) 0, 50);
        }
    }

    private void drawStoryMap() {
        int[][] spotPositions = new int[][]{new int[]{98, 102}, new int[]{25, 107}, new int[]{164, 232}, new int[]{180, 49}, new int[]{179, 156}};
        byte[] animFrames = new byte[]{0, 1, 2, 1};
        RenderManager.enqueueSprite(32, 0, 0, 20, (byte) 0, 0);
        // Highlight sprite under the selected shop spot, animated 0, 1, 2, 1 through the three
        // banner frames. spotPositions and sparkRects both need one row per cursor position 0..4.
        RenderManager.enqueueSpriteInts(34, spotPositions[menuIndex][0], spotPositions[menuIndex][1] + 25, this.bannerRects[animFrames[this.animFrame]], 36, (byte) 0, 20);
        // The spark strip sits above the banner: its x is the spot's x minus 56, and its y is the
        // banner's height plus 5 px above the banner's y. For spot 0 at (98, 102) the banner is
        // placed at y 127 and the spark at x 42, y 77.
        RenderManager.enqueueSpriteInts(33, spotPositions[menuIndex][0] - 29 - 27, spotPositions[menuIndex][1] - this.bannerRects[animFrames[this.animFrame]][3] - 5 + 25, this.sparkRects[menuIndex], 36, (byte) 0, 20);
        if (++this.animFrame >= animFrames.length) {
            this.animFrame = 0;
        }
    }

    /**
     * Screen 34. With nothing bought it shows only image 79 over the bottom band. Otherwise it
     * shows the entry at menuIndex, first stepping once past an entry whose itemEquipped value is
     * 1.
     */
    private void drawEquipMenu() {
        for (int i = 0; i < this.itemBought.length; i++) {
            if (this.itemBought[i] == 1) {
                this.anyOwned = true;
            }
        }
        if (!this.anyOwned) {
            drawBackground(0);
            RenderManager.enqueueSpriteRegion(57, 0, 320, 0, 242, 240, 78, 36, (byte) 0, 100);
            RenderManager.enqueueSprite(79, 120, 274, 3, (byte) 0, 102);
        } else {
            String[] equipNames = new String[]{"倍数翻倍", "抢先出牌", "可获得双王牌", "对手禁止技能"};
            RenderManager.enqueueSprite(38, 0, 0, 20, (byte) 0, 0);
            RenderManager.enqueueSprite(83, 58, 132, 3, (byte) 0, 20);
            RenderManager.enqueueSprite(83, 182, 132, 3, (byte) 1, 20);
            int[] equipIcons = new int[]{92, 93, 94, 95};
            int[][] equipRects = new int[][]{new int[]{0, 0, 101, 22}, new int[]{0, 23, 101, 22}, new int[]{0, 46, 101, 22}, new int[]{0, 69, 101, 22}};
            RenderManager.enqueueSprite(12, 120, 160, 3, (byte) 0, 30);
            // Skip entries that are not available, in the last direction moved
            if (this.itemEquipped[menuIndex] == 1 && this.navLeft) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = 3;
                }
            }
            if (this.itemEquipped[menuIndex] == 1 && !this.navLeft) {
                menuIndex++;
                if (menuIndex > 3) {
                    menuIndex = 0;
                }
            }
            // If that step lands on another unavailable entry, only the frame is drawn and the
            // next paint steps again.
            if (this.itemEquipped[menuIndex] != 1) {
                RenderManager.enqueueSprite(equipIcons[menuIndex], 120, 135, 3, (byte) 0, 31);
                RenderManager.enqueueSpriteInts(96, 120, 183, equipRects[menuIndex], 3, (byte) 0, 31);
                drawWrappedText(equipNames[menuIndex], 120, 204, 16777215, 101, 159 / cjkCharWidth, 17);
            }
        }
    }

    /**
     * Screen 28 shows the portrait, name strip and description of cardChoice, using the same
     * tables as the picker.
     */
    private void drawCharacterCard() {
        if (cardChoice < 0) {
            cardChoice = 0;
        }
        int[][] rewardRects = new int[][]{new int[]{11, 0, 92, 27}, new int[]{11, 28, 92, 27}, new int[]{22, 56, 70, 27}, new int[]{0, 84, 114, 27}, new int[]{11, 112, 92, 27}, new int[]{0, 140, 114, 27}};
        String[] descs = new String[]{"高中部三年级学生，才色兼备的大小姐，全国记录保持者。", "高中部三年级学生，善长观察对手的细微举动来看穿其手牌。", "高中部二年级学生,有压制其它人连出牌都做不到的能力。", "高中部二年级学生,父亲是魔法师。", "高中部一年级新生, 每次都能以平局打完牌局的天才少女。", "高中部一年级新生,全国大赛个人组冠军，不依靠运气的理论派"};
        RenderManager.enqueueSprite(57, 0, 0, 20, (byte) 0, 0);
        RenderManager.enqueueSprite(cardIconIds[cardChoice], 0, 251, 36, (byte) 0, 20);
        RenderManager.enqueueSpriteInts(60, 235, 20, rewardRects[cardChoice], 24, (byte) 0, 21);
        drawWrappedText(descs[cardChoice], 120, 247, 16777215, 101, 12, 17);
        RenderManager.enqueueSpriteRegion(57, 0, 320, 0, 242, 240, 78, 36, (byte) 0, 100);
    }

    /**
     * Screen 33, with two 68-px rows from image 100 that swap between x 0 and x 188 like
     * drawChoiceMenu. Entry 0 leads to the character card and entry 1 to the equipment screen.
     */
    private void drawBonusMenu() {
        RenderManager.enqueueSprite(38, 0, 0, 20, (byte) 0, 0);
        switch (menuIndex) {
            case 0:
                RenderManager.enqueueSpriteRegion(100, 25, 52, 188, 0, 188, 68, 20, (byte) 0, 1);
                RenderManager.enqueueSpriteRegion(100, 25, 145, 0, 68, 188, 68, 20, (byte) 0, 1);
                break;
            case 1:
                RenderManager.enqueueSpriteRegion(100, 25, 52, 0, 0, 188, 68, 20, (byte) 0, 1);
                RenderManager.enqueueSpriteRegion(100, 25, 145, 188, 68, 188, 68, 20, (byte) 0, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the notice for mode for 26 paints, then returns to the mode menu. Each line holds (240
     * / cjkCharWidth) - 2 characters.
     */
    private void drawRiotNotice(int mode) {
        RenderManager.enqueueSprite(38, 0, 0, 20, (byte) 0, 0);
        switch (mode) {
            case 0:
                drawWrappedText("乱斗模式未激活,需故事模式通关后激活", 120, 80, 16777215, 30, (240 / cjkCharWidth) - 2, 17);
                break;
            case 1:
                drawWrappedText("正常模式未激活,需乱斗模式通关后激活", 120, 80, 16777215, 30, (240 / cjkCharWidth) - 2, 17);
                break;
            default:
                break;
        }
        if (++menuIndex > 25) {
            setScreen((byte) 26);
        }
    }

    /**
     * Screen 30: the left soft key confirms the return to the main menu, and the right soft key
     * goes back.
     */
    private void drawReturnConfirm() {
        RenderManager.enqueueSprite(38, 0, 0, 20, (byte) 0, 0);
        drawWrappedText("是否返回主菜单?", 120, 80, 0, 30, (240 / cjkCharWidth) - 2, 17);
        drawBottomButtons("是", "否", 0);
    }

    /**
     * Soft-key labels along the bottom, left text at x 5 and right text at x 235, both at y 319 on
     * layer 50. Callers pass "" for a side with no label.
     */
    public static void drawBottomButtons(String leftText, String rightText, int color) {
        if (leftText != "") {
            RenderManager.enqueueText((byte) 4, leftText, 5, 319, 36, color, 50);
        }
        if (rightText != "") {
            RenderManager.enqueueText((byte) 4, rightText, 235, 319, 40, color, 50);
        }
    }

    /**
     * Screen 31 shows the player's gold, the entry at menuIndex with its icon (92..95), its label
     * strip from image 96 and its price text. The amount actually charged is decided inside
     * gameState.buyItem.
     */
    private void drawShop() {
        RenderManager.enqueueSprite(38, 0, 0, 20, (byte) 0, 0);
        String[] shopNames = new String[]{"价格:2000,倍数翻倍", "价格:1500,抢先出牌",
                "价格:4000,可获得双王牌", "价格:8000,对手禁止使用技能"};
        int[][] shopRects = new int[][]{new int[]{0, 0, 101, 22}, new int[]{0, 23, 101, 22}, new int[]{0, 46, 101, 22},
                new int[]{0, 69, 101, 22}};
        RenderManager.enqueueText((byte) 4, "金币:" + this.gold, 0, 0, 20, 16777215, 20);
        RenderManager.enqueueSprite(83, 58, 132, 3, (byte) 0, 20);
        RenderManager.enqueueSprite(83, 182, 132, 3, (byte) 1, 20);
        int[] icons = new int[]{92, 93, 94, 95};
        RenderManager.enqueueSprite(12, 120, 160, 3, (byte) 0, 30);
        RenderManager.enqueueSprite(icons[menuIndex], 120, 135, 3, (byte) 0, 31);
        RenderManager.enqueueSpriteInts(96, 120, 183, shopRects[menuIndex], 3, (byte) 0, 31);
        drawWrappedText(shopNames[menuIndex], 120, 204, 16777215, 101, 159 / cjkCharWidth, 17);
    }

    /**
     * Screen 32 uses the shop's layout with an equip caption. Ownership is checked by keyPressed
     * on confirm, not here.
     */
    private void drawEquipChoice() {
        String[] ownedNames = new String[]{"装备后倍数翻倍", "装备后抢先出牌", "装备后可获得双王牌", "装备后对手禁止使用技能"};
        RenderManager.enqueueSprite(38, 0, 0, 20, (byte) 0, 0);
        RenderManager.enqueueText((byte) 4, "请选择装备", 120, 20, 17, 16777215, 20);
        RenderManager.enqueueSprite(83, 58, 132, 3, (byte) 0, 20);
        RenderManager.enqueueSprite(83, 182, 132, 3, (byte) 1, 20);
        int[] icons = new int[]{92, 93, 94, 95};
        int[][] iconRects = new int[][]{new int[]{0, 0, 101, 22}, new int[]{0, 23, 101, 22}, new int[]{0, 46, 101, 22},
                new int[]{0, 69, 101, 22}};
        RenderManager.enqueueSprite(12, 120, 160, 3, (byte) 0, 30);
        RenderManager.enqueueSprite(icons[menuIndex], 120, 135, 3, (byte) 0, 31);
        RenderManager.enqueueSpriteInts(96, 120, 183, iconRects[menuIndex], 3, (byte) 0, 31);
        drawWrappedText(ownedNames[menuIndex], 120, 204, 16777215, 101, 159 / cjkCharWidth, 17);
    }

    /**
     * Centered decoration for the three menus: 0 is the main menu, 1 the in-game menu and 2 the
     * mode menu, each with its own image.
     */
    private void drawCursorIcon(int id) {
        switch (id) {
            case 0:
                RenderManager.enqueueSprite(36, 120, 160, 3, (byte) 0, 30);
                break;
            case 1:
                RenderManager.enqueueSprite(39, 120, 160, 3, (byte) 0, 30);
                break;
            case 2:
                RenderManager.enqueueSprite(41, 120, 160, 3, (byte) 0, 30);
                break;
            default:
                break;
        }
    }

    /**
     * Slides scrollPos 10 px per call toward state and clamps there. On first use it starts at 240
     * for currentState 0 or 1, moving left, and at -172 otherwise, moving right. From 240 toward
     * 50 it arrives after 19 calls.
     */
    private void updateScroll(int state, int toState, int currentState) {
        if (scrollPos == -1) {
            switch (currentState) {
                case 0:
                case 1:
                    scrollPos = 240;
                    break;
                default:
                    scrollPos = -172;
                    break;
            }
        }
        switch (currentState) {
            case 0:
            case 1:
                scrollPos -= 10;
                if (scrollPos <= state) {
                    scrollPos = state;
                }
                break;
            default:
                scrollPos += 10;
                if (scrollPos >= state) {
                    scrollPos = state;
                }
                break;
        }
    }

    /**
     * Loads the splash images in a fixed order. The first failure stops the rest, which stay null,
     * and only a message is printed.
     */
    public void loadImages() {
        try {
            gameLogoImage = Image.createImage("/logo/gameLogo.png");
            soundAskImage = Image.createImage("/logo/soundAsk.png");
            backgroundImage = Image.createImage("/logo/bg.png");
            logoImages = new Image[6];
            for (int i = 0; i < 6; i++) {
                logoImages[i] = Image.createImage(new StringBuffer().append("/logo/logo").append(i).append(".png").toString());
            }
            logoImage = Image.createImage("/logo/logo51.png");
            logo52Image = Image.createImage("/logo/logo52.png");
        } catch (Exception ex) {
            System.out.println("there is a error when init");
        }
    }

    /**
     * Drops the splash image references once the splash ends. drawSplashFlow and drawTitleFlow
     * must not run after this.
     */
    public void releaseImages() {
        gameLogoImage = null;
        soundAskImage = null;
        backgroundImage = null;
        logoImages = null;
        logoImage = null;
        logo52Image = null;
    }

    /**
     * One intro frame. Rows of introFrames are indexed by frame and clamped to the last row. Each
     * row gives three pairs of figure id and y offset, and -1 hides a seat.
     */
    public void drawTitleFlow(Graphics g) {
        // Everything is shifted by (32, 56). Seat figures are drawn centered (anchor 3) at their
        // seat x and at y offset + 156. Row 31, {4, 16, 2, 2, 3, 2}, puts logoImages[4] at (172,
        // 172), logoImages[2] at (120, 158) and logoImages[3] at (67, 158).
        int initialOffsetX = 32;
        int initialOffsetY = 56;
        int frame = menuIndex;
        if (frame >= this.introFrames.length - 1) {
            frame = this.introFrames.length - 1;
        }
        // The whole clip area is cleared to black every frame before the background is drawn.
        g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        g.drawImage(this.backgroundImage, 0 + initialOffsetX, 0 + initialOffsetY, 0);
        for (int i = 0; i < 3; i++) {
            if (this.introFrames[frame][i * 2] != -1) {
                int offsetX = seatX[i];
                if (this.introFrames[frame][i * 2] == 3) {
                    offsetX = seatX[0];
                } else if (this.introFrames[frame][i * 2] == 4) {
                    offsetX = seatX[2];
                }
                // Figure 5 is drawn from one of three images chosen by its offset value
                // (logoOffsets 0, 1 or 2). Any other offset draws nothing.
                if (this.introFrames[frame][i * 2] == 5) {
                    // Nudges columns 1 and 2 one pixel left for the two single logo images.
                    // Because offsets are matched by value, the logoOffsets entries must stay
                    // distinct, or an earlier branch takes over. The rows cycle each column
                    // through all four offsets, so every fourth frame of figure 5 is blank.
                    int[] logoOffsetX = new int[]{0, -1, -1};
                    if (this.introFrames[frame][(i * 2) + 1] == logoOffsets[0]) {
                        g.drawImage(this.logoImage, offsetX + logoOffsetX[i] + initialOffsetX, 73 + initialOffsetY, 1 | 0x10);
                    } else if (this.introFrames[frame][(i * 2) + 1] == logoOffsets[1]) {
                        g.drawImage(this.logoImages[this.introFrames[frame][i * 2]], offsetX + initialOffsetX, 100 + initialOffsetY, 3);
                    } else if (this.introFrames[frame][(i * 2) + 1] == logoOffsets[2]) {
                        g.drawImage(this.logo52Image, offsetX + logoOffsetX[i] + initialOffsetX, 72 + initialOffsetY, 1 | 0x10);
                    }
                } else {
                    g.drawImage(this.logoImages[this.introFrames[frame][i * 2]], offsetX + initialOffsetX, this.introFrames[frame][(i * 2) + 1] + 100 + initialOffsetY, 3);
                }
            }
        }
    }

    /**
     * Screen -3, in three stages. The logo shows while paint's increment runs menuIndex from 0 to
     * 21, which takes 22 paints. The sound question then waits for splashKeyPressed, counting
     * frames by two. The character intro runs 51 paints (frames 0..50), and the paint after that
     * releases the images and enters the story scene.
     */
    public void drawSplashFlow(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (showSplashLogo) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(this.gameLogoImage, 120, 160, 3);
            if (menuIndex > 20) {
                menuIndex = 0;
                showSplashLogo = false;
                showSoundAsk = true;
            }
            return;
        }
        if (showSoundAsk) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(this.gameLogoImage, 120, 160, 3);
            g.drawImage(this.soundAskImage, 0, 320, 36);
            menuIndex++;
            return;
        }
        if (showCharacterIntro) {
            drawTitleFlow(g);
            if (menuIndex >= 50) {
                menuIndex = 0;
                showCharacterIntro = false;
            }
            return;
        }
        releaseImages();
        // setScreen zeroes menuIndex and paint increments it after this, so screen 0 begins at 1;
        // drawStoryScene counts with endStep instead.
        setScreen((byte) 0);
        menuIndex = 0;
    }

    /**
     * Screen 70: the right soft key leads on to the more-games page, and the left soft key, fire
     * or 5 cancel.
     */
    public void drawQuitConfirm(Graphics g) {
        drawBackground(0);
        RenderManager.enqueueText((byte) 4, "是否退出游戏", 120, 160, 0x10 | 1, 16777215, 1);
        drawBottomButtons("否", "是", 16777215);
    }

    /**
     * Screen 71: the left soft key opens link 1 and quits, and the right soft key quits.
     */
    public void drawMoreGames(Graphics g) {
        drawBackground(0);
        String[] lines = new String[]{"更多精彩游戏", "尽在游戏频道", "wap.games.example"};
        for (int i = 0; i < lines.length; i++) {
            RenderManager.enqueueText((byte) 4, lines[i], 120, 25 + (i * 20), 0x10 | 1, 16777215, 1);
        }
        drawBottomButtons("确认", "退出", 16777215);
    }

    /**
     * Drawn straight onto g as a black fill with white lines centered at the top (anchor 17 is TOP
     * | HCENTER). The button labels are queued and drawn over it by the flush.
     */
    public static void drawVisitConfirm(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString("你确定访问", 120, 110, 17);
        g.drawString("游戏频道", 120, 140, 17);
        g.drawString("并退出游戏", 120, 170, 17);
        drawBottomButtons("确定", "返回", 16777215);
    }

    /**
     * Keys matter only while the sound question is up. The answer sets SoundPlayer.soundOn and
     * starts the character intro at frame 0. During the logo and the intro, every key is ignored.
     */
    public static void splashKeyPressed(int keycode) {
        if (showSoundAsk) {
            switch (keycode) {
                case KEY_SOFT_RIGHT:
                    SoundPlayer.soundOn = false;
                    showSoundAsk = false;
                    showCharacterIntro = true;
                    menuIndex = 0;
                    break;
                case KEY_SOFT_LEFT:
                case KEY_FIRE:
                case KEY_5:
                    SoundPlayer.soundOn = true;
                    showSoundAsk = false;
                    showCharacterIntro = true;
                    menuIndex = 0;
                    break;
                default:
                    break;
            }
        }
    }
}
