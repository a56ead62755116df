/*
 * Runs one card-table session. Static tables hold the save slots, the deck and the seated players,
 * and instance fields hold animation counters. A hand moves from the STATE_INIT steps through
 * dealing and bidding for role 0 into play, where classify turns the per-rank counts of a play
 * into a combination code. settleRound then moves scores and stakes into the slot tables, which
 * save and load write to a record store. setState only records nextState and update promotes it,
 * so a change takes effect on the next update; update drives turns through Player.chooseBid and
 * takeAction, paint queues sprites for the current state, and the key and pointer methods turn
 * seat 0's input into bids and plays.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * Tables, deck, players, turn phase and the chat bubble are static, so every instance shares them;
 * animation counters, banner positions and button rectangles are per instance.
 */
public final class GameScreen {
  CardGameCanvas canvas;
  /**
   * Shared generator; callers shift nextInt() right by one unsigned place so the modulo that
   * follows never sees a negative value.
   */
  static Random random = new Random();
  /**
   * Seats in turn order; index 0 receives key and pointer input. Built by createPlayers and
   * rebuilt by loadSlot and restartPlayers.
   */
  static Player[] players;
  /**
   * Three-player save slots, ten rows of twelve shorts: column 1 is the stage, 2..7 item stock,
   * 8..10 the seat scores and 11 the story flag. settleRound and consumeItem pick the row by
   * player 0's character code, loadSlot by slot number.
   */
  static short[][] campaignThree = new short[10][12];
  /**
   * Four-player counterpart of campaignThree with thirteen columns: seat scores sit in 8..11 and
   * the story flag in 12.
   */
  static short[][] campaignFour = new short[10][13];
  /**
   * Free-play statistics per row, six shorts: column 1 is seat 0's running score, 2 and 3 count
   * wins and losses in role 0, and 4 and 5 count wins and losses in other roles, as settleRound
   * updates them. statsFour has the same layout for four players.
   */
  static short[][] statsThree = new short[10][6];
  static short[][] statsFour = new short[10][6];
  /**
   * Per-item stock loaded from a slot; buyItem sets an entry to 9 and treats 9 as already bought.
   */
  static short[] itemStock = new short[6];
  /**
   * How many times each item was used this hand; newGame zeroes it and equipItem reads it to limit
   * repeats.
   */
  static short[] itemUsed = new short[6];
  /**
   * Non-zero allows a story scene before dealing in campaign mode; playStory clears it when a
   * story ends, and loadSlot reloads it from the slot's last column.
   */
  static byte storyFlag;
  /**
   * Seat count, 3 or 4; it chooses the deck size (54 or 108), the bottom cards (3 or 8), the hand
   * size (17 or 25) and which combination rules apply.
   */
  static byte playerCount;
  /**
   * Phase codes for state; STATE_INIT is the pre-deal step sequence that update walks, using
   * selection as its counter.
   */
  public static final byte STATE_INIT = 7;
  public static final byte STATE_DEAL = 0;
  public static final byte STATE_BID = 1;
  public static final byte STATE_PLAY = 2;
  public static final byte STATE_RESULT = 3;
  public static final byte STATE_TARGET = 4;
  public static final byte STATE_MESSAGE = 5;
  public static final byte STATE_SUMMARY = 6;
  public static final byte STATE_SKILL_ANIM = 8;
  public static final byte STATE_BURST = 9;
  /**
   * state is the phase acted on now and nextState the one requested by setState; update copies
   * nextState into state and keeps the old value in previousState.
   */
  static byte state;
  static byte nextState;
  static byte previousState;
  /**
   * Bids placed this round; bidding ends when it reaches playerCount or someone bids 3.
   */
  static byte bidCount;
  static byte stage;
  /**
   * Highest bid so far, 0..3; after bidding it is the base stake that settleRound multiplies.
   */
  static byte highestBid;
  /**
   * Round multiplier raised by bombs, rockets, spring and item 4. shownMultiplier is the value
   * drawn and lags behind until the nine-frame count in paintMultiplier ends.
   */
  static short multiplier;
  static short shownMultiplier;
  /**
   * Seat holding the highest bid; after bidding it becomes the role-0 seat that takes the bottom
   * cards and leads.
   */
  static byte bidWinner;
  /**
   * Combination codes placed in element 0 of the arrays built by classify and its find methods;
   * elements 1 and 2, when present, hold the top rank and the run length or card count.
   */
  public static final byte COMBO_NONE = 0;
  public static final byte COMBO_ROCKET = 1;
  public static final byte COMBO_BOMB = 2;
  public static final byte COMBO_SINGLE = 3;
  public static final byte COMBO_PAIR = 4;
  public static final byte COMBO_PAIR_CHAIN = 5;
  public static final byte COMBO_TRIPLE = 6;
  public static final byte COMBO_TRIPLE_PAIR = 7;
  public static final byte COMBO_PLANE = 8;
  public static final byte COMBO_PLANE_PAIRS = 9;
  public static final byte COMBO_TRIPLE_SINGLE = 10;
  public static final byte COMBO_PLANE_SINGLES = 11;
  public static final byte COMBO_STRAIGHT = 12;
  public static final byte COMBO_FOUR_TWO = 13;
  public static final byte COMBO_FOUR_TWO_PAIRS = 14;
  byte roundFlag = 0;
  /**
   * Story text indexed by story and step. playStory types dialogLines[story][step] together with
   * pairTable[story][step], so each pairTable row needs at least as many entries as the matching
   * dialogLines row.
   */
  static String[][] dialogLines;
  static byte[][] pairTable;
  /**
   * Card codes 0..53, filled as i % 54, so a 108-card deck holds each code twice. The deal takes
   * from the front, and the last 3 or 8 codes are the bottom cards.
   */
  static byte[] deck;
  /**
   * Screen points indexed by seat layout position, with index 4 at the table centre; dealAnim
   * flips y as 320 minus the stored value.
   */
  public static short[][] dealTargets;
  /**
   * Cards the deal animation has handed out so far; keyPressed lets seat 0 skip the deal only
   * after more than five.
   */
  int dealIndex = 0;
  /**
   * Random seed whose remainder by playerCount picks the first bidder; item 1 sets it to 0 so seat
   * 0 bids first.
   */
  int firstBidSeed;
  static short[][] panelPositions;
  /**
   * Bid buttons as {x, y, bid}; initBidButtons rebuilds them so that only a pass and bids above
   * highestBid are offered.
   */
  short[][] bidButtons;
  /**
   * Shared cursor: the selected bid button, the selected target row in STATE_TARGET and the step
   * counter of STATE_INIT. setState resets it to 0.
   */
  static byte selection;
  /**
   * Set when the confirm key goes down during bidding; keyReleased places the bid, and while the
   * flag is set the selected button is drawn pressed.
   */
  static boolean confirmPressed;
  boolean quitRequested;
  public boolean chatEnabled = true;
  static short[][] seatPoints;
  int[][] bidFrames = {{0, 0, 34, 34}, {34, 0, 34, 34}, {68, 0, 34, 34}};
  byte blinkFrame = 0;
  byte spareFrame = 0;
  /**
   * Hit rectangles {x, y, width, height}; index 0 passes and index 1 plays the raised cards, as
   * playPointer handles them.
   */
  public short[][] playButtons = {{95, 159, 41, 21}, {145, 159, 41, 21}};
  static short[][] fanFrames;
  static short[][] buttonFrames;
  /**
   * True sorts hands by card code; false groups the cards by how many of a rank are held.
   */
  boolean simpleSort = true;
  byte currentPlayer;
  /**
   * Last combination on the table, null when the next player leads freely; seat 0 may pass only
   * while it is non-null.
   */
  byte[] lastCombo;
  /**
   * Seat that played lastCombo, or -1 when there is none; when the turn comes back to this seat,
   * update clears the table.
   */
  byte lastPlayer;
  /**
   * While set, paintMultiplier counts frames and copies multiplier into shownMultiplier at frame
   * 9.
   */
  static boolean multiplierAnimating;
  static byte multiplierFrame;
  static byte[][] starFrames;
  /**
   * levelUp and won are set by settleRound and read by paintResult for the banner and the win or
   * lose badge.
   */
  boolean levelUp = false;
  boolean won = false;
  /**
   * Ticks since the last turn action; update acts at 10, and the input handlers reset it to 0.
   */
  int waitTicks = 0;
  /**
   * When true, paintTable draws the three-player bottom cards face up.
   */
  boolean bottomRevealed;
  /**
   * Running totals drawn on the result panel; paintResult raises them by 6 per frame until they
   * reach the canvas values.
   */
  static int shownGold;
  static int shownExperience;
  static boolean resultInitialized;
  /**
   * The two halves of the level-up banner, sliding toward each other from x 0 and from x 240.
   */
  int bannerTopX = 0;
  int bannerBottomX = 240;
  final int scrollStep;
  byte bannerTimer;
  String message;
  int messageLength;
  int messageOffset;
  int messageParam;
  int effectType;
  boolean effectActive;
  byte effectFrame;
  byte shakeFrame;
  static short[][] cardFrames;
  static short[][] portraitFrames;
  static short[][] explosionFrames;
  static short[][] rocketFrames;
  static short[][] planeFrames;
  /**
   * Steps of the centre, lower-left and lower-right blasts in paintBombEffect, which resets them
   * to 1.
   */
  byte blastStep;
  byte blastStepLeft;
  byte blastStepRight;
  boolean bombPlayed;
  int rocketY;
  static short[][] titleFrames;
  /**
   * Position of the spring effect, starting at the bottom-right corner and moving 35 px up and
   * left per paint.
   */
  int springX;
  int springY;
  /**
   * Frame of the popup, 0..10; popupVisible goes false when drawPopup passes the last frame.
   */
  public int toastFrame;
  public boolean popupVisible;
  String toastText;
  /**
   * Chat bubbles hold up to five characters per line; announce and paintChat use the literal 5 for
   * the same width.
   */
  static final byte CHAT_LINE_CHARS = 5;
  static final byte CHAT_MARGIN = 2;
  /**
   * Shared speech-bubble state, filled by announce and drawn by paintChat while chatTimer counts
   * down.
   */
  static String chatText;
  static int chatLength;
  static int chatTimer;
  static int chatWidth;
  static int chatHeight;
  static int chatLineHeight;
  static int chatSide;
  static int chatX;
  static int chatY;
  static String chatLine;
  /**
   * Tail sprite regions for bubble sides 1..3, indexed by side minus 1.
   */
  static byte[][] tailFrames;
  /**
   * Characters seated by the last loadSlot, kept so restartPlayers can rebuild the same table.
   */
  byte[] seatCharacters;
  /**
   * Scratch space used by restartPlayers to carry scores across the rebuild; four entries cover
   * the largest table.
   */
  static int[] savedScores;
  RecordStore store;
  int idleCounter;
  /**
   * Cycles 0..2 and picks the shard pattern in paintSkillAnim.
   */
  int sparkFrame;
  /**
   * Offset of the scrolling backdrop tiles, wrapped back to 0 after one tile width.
   */
  int scrollX;
  int holdTicks;
  int leftX;
  int rightX;
  /**
   * Steps of the three bursts in paintSkillAnim; burstDone is set once the third one finishes,
   * which starts the portrait slide.
   */
  int burstStep;
  int burstStepLeft;
  int burstStepRight;
  int revealStep;
  boolean burstDone;
  /**
   * Image ids indexed by skill kind: the left portrait, the right portrait and the tiled backdrop
   * used by paintSkillAnim.
   */
  short[] leftImages;
  short[] rightImages;
  short[] backdropImages;
  int[][] debrisFrames;
  boolean shaking;
  int shakeX;
  int shakeY;
  /**
   * Frames since paintBurst started; it returns to play at 20.
   */
  byte burstTimer;
  /**
   * Set when skill 0 is used on a target, so the skill animation is followed by STATE_BURST
   * instead of play.
   */
  boolean burstPending;
  byte burstToggle;
  int[][] flashFrames;
  byte flashIndex;

  static {
    // Slot defaults: column 0 of slot 0 and column 1 of slot 1 start at 1. The loops below give
    // every row 10 in column 8, 10 in column 10 (20 in row 1), 0 in column 9, and a story flag of
    // 1.
    campaignThree[0][0] = 1;
    campaignFour[0][0] = 1;
    statsThree[0][0] = 1;
    statsFour[0][0] = 1;
    campaignThree[1][1] = 1;
    campaignFour[1][1] = 1;
    for (int i = 0; i < campaignThree.length; i++) {
      campaignThree[i][8] = 10;
      campaignThree[i][10] = (short) (i == 1 ? 20 : 10);
      campaignThree[i][11] = 1;
    }
    for (int i = 0; i < campaignFour.length; i++) {
      campaignFour[i][8] = 10;
      campaignFour[i][10] = (short) (i == 1 ? 20 : 10);
      campaignFour[i][12] = 1;
    }
    for (int i = 0; i < statsThree.length; i++) {
      statsThree[i][0] = 1;
    }
    for (int i = 0; i < statsFour.length; i++) {
      statsFour[i][0] = 1;
    }
    storyFlag = 1;
    playerCount = 4;
    state = STATE_INIT;
    nextState = STATE_INIT;
    previousState = STATE_INIT;
    highestBid = 0;
    multiplier = 1;
    shownMultiplier = 1;
    // Speaker codes per story line, read by playStory at the same step as dialogLines; the rows
    // have 5, 3, 4, 3, 2, 2, 2 and 2 entries.
    pairTable = new byte[][]{{9, 6, 9, 6, 9}, {4, 6, 4}, {2, 5, 2, 5}, {8, 4, 8}, {2, 8}, {1, 9}, {8, 6}, {6, 3}};
    // Indices 0..3 match the seat layout positions and index 4 is the table centre.
    dealTargets = new short[][]{{109, 50}, {77, 80}, {109, 103}, {141, 80}, {109, 80}};
    panelPositions = new short[][]{{49, 154}, {0, 33}, {108, 0}, {229, 29}};
    selection = 0;
    seatPoints = new short[][]{{116, 45}, {68, 82}, {116, 123}, {164, 82}};
    fanFrames = new short[][]{{0, 0, 18, 14}, {18, 0, 17, 14}, {35, 0, 16, 14}, {51, 0, 15, 14}, {66, 0, 14, 14},
        {80, 0, 15, 14}, {95, 0, 16, 14}, {111, 0, 17, 14}, {128, 0, 18, 14}};
    buttonFrames = new short[][]{{0, 0, 32, 16}, {32, 0, 32, 16}};
    multiplierAnimating = false;
    multiplierFrame = 0;
    starFrames = new byte[][]{{0, 0, 12, 11}, {12, 0, 25, 19}, {0, 19, 24, 19}};
    shownGold = 0;
    shownExperience = 0;
    resultInitialized = false;
    cardFrames = new short[][]{{0, 0, 41, 38}, {0, 39, 41, 43}, {1, 87, 26, 27}, {49, 83, 22, 23}, {23, 112, 23, 22},
        {31, 84, 15, 16}, {1, 117, 19, 17}, {51, 110, 16, 15}, {44, 7, 37, 36}, {70, 39, 35, 34},
        {73, 104, 28, 29}, {81, 3, 23, 26}, {44, 50, 23, 23}, {75, 78, 23, 16}};
    portraitFrames = new short[][]{{0, 0, 52, 55}, {52, 0, 52, 55}, {0, 55, 52, 54}, {52, 55, 52, 54}};
    explosionFrames = new short[][]{{0, 0, 40, 40}, {54, 27, 36, 36}, {41, 0, 24, 24}, {66, 2, 24, 24}, {82, 18, 8, 8},
        {0, 41, 22, 22}, {23, 41, 16, 16}, {40, 41, 8, 8}};
    rocketFrames = new short[][]{{0, 0, 68, 56}, {68, 0, 60, 56}, {18, 56, 99, 36}};
    planeFrames = new short[][]{{0, 0, 80, 83}, {81, 0, 121, 97}, {0, 98, 158, 152}, {162, 105, 73, 143}, {202, 0, 35, 101}};
    titleFrames = new short[][]{{0, 0, 119, 51}, {119, 0, 28, 35}};
    tailFrames = new byte[][]{{0, 0, 5, 5}, {5, 0, 7, 5}, {12, 0, 5, 5}};
    savedScores = new int[4];
  }

  /**
   * Per-instance animation state starts at rest: bursts at step 0, blasts at 1, and the right-hand
   * slides at x 240, the screen width used throughout.
   */
  public GameScreen() {
    scrollStep = 15;
    bannerTimer = 0;
    blastStep = 1;
    blastStepLeft = 1;
    blastStepRight = 1;
    bombPlayed = false;
    rocketY = 0;
    springX = 240;
    springY = 320;
    toastFrame = 0;
    idleCounter = 0;
    sparkFrame = 0;
    scrollX = 0;
    holdTicks = 0;
    leftX = 0;
    rightX = 240;
    burstStep = 0;
    burstStepLeft = 0;
    burstStepRight = 0;
    revealStep = 0;
    burstDone = false;
    leftImages = new short[]{86, 82, 91, 8, 6, 80};
    rightImages = new short[]{50, 87, 5, 89, 7, 49};
    backdropImages = new short[]{77, 74, 76, 72, 73, 75};
    debrisFrames = new int[][]{{0, 0, 18, 19}, {18, 0, 10, 10}, {18, 10, 6, 7}, {24, 10, 5, 5}};
    shaking = false;
    burstTimer = 0;
    burstPending = false;
    burstToggle = 0;
    flashFrames = new int[][]{{0, 0, 20, 29}, {0, 6, 16, 23}, {0, 13, 11, 16}, {0, 22, 5, 7}};
    flashIndex = 0;
    // Takes the shared canvas, so CardGameCanvas.instance must already be set when a GameScreen is
    // built.
    canvas = CardGameCanvas.instance;
  }

  // Story scenes depend on the faces of the player and the opponent opposite.
  public boolean checkStoryEvent() {
    if (!CardGameCanvas.freeMode && storyFlag != 0) {
      // The pairs are symmetric: player 0 with code 2 against seat 2 with code 5 plays story 2,
      // and so does 5 against 2. A true return means a line was typed; update stays on its first
      // init step until this returns false.
      switch (players[0].code) {
        case 0:
          return false;
        case 1:
          switch (players[2].code) {
            case 9:
              return playStory(5);
            default:
              return false;
          }
        case 2:
          switch (players[2].code) {
            case 5:
              return playStory(2);
            case 8:
              return playStory(4);
            default:
              return false;
          }
        case 3:
          switch (players[2].code) {
            case 6:
              return playStory(7);
            default:
              return false;
          }
        case 4:
          switch (players[2].code) {
            case 6:
              return playStory(1);
            case 8:
              return playStory(3);
            default:
              return false;
          }
        case 5:
          switch (players[2].code) {
            case 2:
              return playStory(2);
            default:
              return false;
          }
        case 6:
          switch (players[2].code) {
            case 3:
              return playStory(7);
            case 4:
              return playStory(1);
            case 8:
              return playStory(6);
            case 9:
              return playStory(0);
            default:
              return false;
          }
        case 7:
          return false;
        case 8:
          switch (players[2].code) {
            case 2:
              return playStory(4);
            case 4:
              return playStory(3);
            case 6:
              return playStory(6);
            default:
              return false;
          }
        case 9:
          switch (players[2].code) {
            case 1:
              return playStory(5);
            case 6:
              return playStory(0);
            default:
              return false;
          }
        default:
          return false;
      }
    }
    return false;
  }

  // Types the story's next line with its speaker; after the last line the story is over.
  public boolean playStory(int story) {
    // Each call types one line and advances the shared step. Once the step passes the last line,
    // the call resets the step, clears storyFlag so the story does not replay, and returns false.
    if (CardGameCanvas.storyStep < dialogLines[story].length) {
      CardGameCanvas.startTyping(dialogLines[story][CardGameCanvas.storyStep], pairTable[story][CardGameCanvas.storyStep]);
      CardGameCanvas.storyStep++;
      return true;
    }
    CardGameCanvas.storyStep = 0;
    storyFlag = 0;
    return false;
  }

  public void resetSlot(boolean stats, int count, int slot) {
    // A statistics reset zeroes columns 1..5 and keeps column 0.
    if (stats) {
      if (count == 3) {
        for (int i = 1; i < statsThree[slot].length; i++) {
          statsThree[slot][i] = 0;
        }
        return;
      }
      for (int i = 1; i < statsFour[slot].length; i++) {
        statsFour[slot][i] = 0;
      }
      return;
    }
    // The loop covers column 1 only, setting the stage to 1 for slot 1 and to 0 for other slots.
    // The seat scores are then reset to 100, 200 or 300 for battle levels 0, 1 and 2, and other
    // levels leave them unchanged. Item columns are not touched.
    if (count == 3) {
      for (int i = 1; i < 2; i++) {
        if (slot == 1 && i == 1) {
          campaignThree[slot][i] = 1;
        } else {
          campaignThree[slot][i] = 0;
        }
      }
      switch (canvas.battleLevel) {
        case 0:
          campaignThree[slot][8] = 100;
          campaignThree[slot][9] = 100;
          campaignThree[slot][10] = 100;
          return;
        case 1:
          campaignThree[slot][8] = 200;
          campaignThree[slot][9] = 200;
          campaignThree[slot][10] = 200;
          return;
        case 2:
          campaignThree[slot][8] = 300;
          campaignThree[slot][9] = 300;
          campaignThree[slot][10] = 300;
          return;
        default:
          return;
      }
    }
    for (int i = 1; i < 2; i++) {
      if (slot == 1 && i == 1) {
        campaignFour[slot][i] = 1;
      } else {
        campaignFour[slot][i] = 0;
      }
    }
    switch (canvas.battleLevel) {
      case 0:
        campaignFour[slot][8] = 100;
        campaignFour[slot][9] = 100;
        campaignFour[slot][10] = 100;
        campaignFour[slot][11] = 100;
        break;
      case 1:
        campaignFour[slot][8] = 200;
        campaignFour[slot][9] = 200;
        campaignFour[slot][10] = 200;
        campaignFour[slot][11] = 200;
        break;
      case 2:
        campaignFour[slot][8] = 300;
        campaignFour[slot][9] = 300;
        campaignFour[slot][10] = 300;
        campaignFour[slot][11] = 300;
        break;
      default:
        break;
    }
  }

  /**
   * The characters array must have at least playerCount entries. Player.mode is kept in
   * step for code that reads it statically.
   */
  public void createPlayers(byte[] characters) {
    players = new Player[playerCount];
    for (int i = 0; i < players.length; i++) {
      // Each Player gets this screen, its seat index and its character code; seat 0 is the seat
      // driven by input.
      players[i] = new Player(this, i, characters[i]);
    }
    Player.mode = playerCount;
  }

  /**
   * Resets per-hand state only. Running scores and item stock carry over. Player.tally has one
   * counter per rank bucket 0..14.
   */
  public void newGame() {
    System.gc();
    roundFlag = 0;
    bottomRevealed = false;
    chatTimer = 0;
    // Fifteen buckets, one per rank from cardRank, emptied for the new hand.
    Player.tally = new byte[15];
    initDeck();
    multiplier = 1;
    shownMultiplier = multiplier;
    lastCombo = null;
    // -1 marks that nobody has played yet, matching lastCombo being null.
    setLastPlayer(-1);
    for (int i = 0; i < players.length; i++) {
      players[i].setLabel();
      players[i].hasPlayed = false;
      players[i].forced = false;
      players[i].removedCount = 0;
      players[i].playCount = 0;
      players[i].roundScore = 0;
      players[i].dealtCount = 0;
      players[i].role = -1;
      players[i].panelStep = 3;
      setPanel(i, 1, 1);
      players[i].multiplier = 1;
      players[i].energy = 0;
    }
    // Player 0 starts with full energy unless the game mode is 2.
    players[0].energy = 4;
    // Items become usable again each hand, because equipItem checks these counts.
    for (int i = 0; i < itemUsed.length; i++) {
      itemUsed[i] = 0;
    }
    // Back to the pre-deal steps; selection restarts them from the story check.
    state = STATE_INIT;
    nextState = STATE_INIT;
    selection = 0;
    dealIndex = 0;
    popupVisible = false;
    toastFrame = 0;
    // Runs after the loop so that mode 2 overrides the energy set above.
    if (canvas.battleMode == 2) {
      players[0].energy = 0;
    }
  }

  public void initDeck() {
    // One deck for three players and two for four. Every seat gets 33 empty slots, enough for 25
    // dealt cards plus 8 bottom cards.
    deck = new byte[playerCount == 3 ? 54 : 108];
    for (int i = 0; i < players.length; i++) {
      // Each slot is {card, raised}; paintHands lifts a card 5 px per unit of raised, and
      // clearSelection zeroes it.
      players[i].slots = new byte[33][2];
      players[i].count = 0;
    }
    shuffleDeck();
  }

  public void shuffleDeck() {
    // Codes repeat every 54, so a two-deck game holds each card twice.
    for (int i = 0; i < deck.length; i++) {
      deck[i] = (byte) (i % 54);
    }
    // Swaps position i with a position drawn from 0..53, whatever the deck length.
    for (int i = 0; i < deck.length; i++) {
      int pos = (random.nextInt() >>> 1) % 54;
      byte tmp = deck[i];
      deck[i] = deck[pos];
      deck[pos] = tmp;
    }
    // Three players get 10..39 and four players get 25..74; startBidding keeps only the remainder
    // by playerCount.
    if (playerCount == 3) {
      firstBidSeed = (random.nextInt() >>> 1) % 30 + 10;
    } else {
      firstBidSeed = (random.nextInt() >>> 1) % 50 + 25;
    }
  }

  public void dealCards() {
    // Round-robin deal: deck index i goes to seat i % playerCount at slot i / playerCount. Three
    // players get 17 cards each from indices 0..50, leaving 51..53; four get 25 each from 0..99,
    // leaving 100..107. The counts must start at 0, as initDeck leaves them.
    int bottomCount = playerCount == 3 ? 3 : 8;
    for (int i = 0; i < deck.length - bottomCount; i++) {
      players[i % playerCount].slots[i / playerCount][0] = deck[i];
      players[i % playerCount].count++;
    }
  }

  public void dealAnim(int total) {
    for (int i = 0; i < Math.max(1, (total - dealIndex) / 20); i++) {}
    short targetX = dealTargets[Player.seatLayout[playerCount - 3][dealIndex % playerCount]][0];
    int targetY = 320 - dealTargets[Player.seatLayout[playerCount - 3][dealIndex % playerCount]][1];
    // One card per call: the next seat in turn shows one more card, and its hand is relaid for
    // that count. paint calls this once per frame with 51 or 100, so dealing runs at the frame
    // rate.
    players[dealIndex % playerCount].dealtCount++;
    players[dealIndex % playerCount].layoutCards(players[dealIndex % playerCount].dealtCount);
    // After the last card, keyPressed(0) in STATE_DEAL lays out and sorts every hand and starts
    // bidding.
    if (++dealIndex >= total) {
      keyPressed(0);
    }
  }

  public void startBidding() {
    highestBid = 0;
    // Example: seed 37 with three players makes seat 1 bid first. bidWinner starts at that seat,
    // so it is set even before anyone bids.
    bidWinner = (byte) (firstBidSeed % playerCount);
    currentPlayer = bidWinner;
    bidCount = 0;
    setState(STATE_BID);
    initBidButtons();
    for (int i = 0; i < players.length; i++) {
      // Target panel step 0 and display 0, so the side panels show bids instead of card counts.
      setPanel(i, 0, 0);
    }
  }

  public boolean finishBidding() {
    // Bidding is not finished while some seat has yet to bid and nobody has bid 3.
    if (bidCount != playerCount && highestBid != 3) {
      return false;
    }
    // Everybody passed: the hand is thrown in and newGame restarts from STATE_INIT.
    if (highestBid == 0) {
      newGame();
      return true;
    }
    highestBid = (byte) Math.max(1, highestBid);
    // Roles, bottom cards and the relayout go to the bid winner, who then leads with hasPlayed
    // cleared for every seat.
    assignRoles(bidWinner);
    giveBottomCards(bidWinner);
    players[bidWinner].layoutCards(players[bidWinner].count);
    currentPlayer = bidWinner;
    for (int i = 0; i < players.length; i++) {
      players[i].hasPlayed = false;
      // Panels switch to showing card counts (display 1).
      setPanel(i, 0, 1);
    }
    // Turns the bottom cards on the table face up.
    bottomRevealed = true;
    setState(STATE_PLAY);
    return true;
  }

  public void placeBid(int player, int bid) {
    // The check is strictly greater, so a later equal bid does not take the lead, and a pass (0)
    // never does.
    if (bid > highestBid) {
      bidWinner = (byte) player;
      highestBid = (byte) bid;
    }
    players[player].bid = bid;
    players[player].hasPlayed = true;
    bidCount++;
    // nextTurn does not advance once bidding is complete, so currentPlayer then stays on the last
    // bidder.
    nextTurn();
    setPanel(player, 1, 0);
    // When the turn reaches seat 0, the buttons are rebuilt to offer only bids above the new
    // highest.
    if (currentPlayer == 0) {
      initBidButtons();
    }
    // Seats other than 0 show their bid in a speech bubble; the text array is indexed by bid 0..3.
    if (player != 0) {
      announce((new String[]{"\u4e0d\u53eb", "1\u5206", "2\u5206", "3\u5206\uff01"})[bid], players[player]);
    }
  }

  public void initBidButtons() {
    // Buttons are 44 px apart and centred: four start at x 48, three at 67 and two at 86. A
    // highest bid of 3 keeps the old buttons, since bidding is then over.
    switch (highestBid) {
      case 0:
        bidButtons = new short[][]{{48, 230, 0}, {92, 230, 1}, {136, 230, 2}, {180, 230, 3}};
        break;
      case 1:
        bidButtons = new short[][]{{67, 230, 0}, {111, 230, 2}, {155, 230, 3}};
        break;
      case 2:
        bidButtons = new short[][]{{86, 230, 0}, {130, 230, 3}};
        break;
      default:
        break;
    }
  }

  public void assignRoles(int landlord) {
    // Roles count up from the given seat in seat order; with three players the third seat gets 3
    // instead of 2. Example: bid winner 1 of three gives seat 1 role 0, seat 2 role 1 and seat 0
    // role 3.
    for (int i = 0; i < playerCount; i++) {
      players[(landlord + i) % playerCount].role = (byte) i;
    }
    if (playerCount == 3) {
      players[(landlord + 2) % playerCount].role = 3;
    }
  }

  public void bidPointer(int x, int y) {
    // Each button's hit area is 41 by 21 px from its x and y.
    for (int i = 0; i < bidButtons.length; i++) {
      if (RenderManager.pointInRect(x, y, bidButtons[i][0], bidButtons[i][1], 41, 21)) {
        placeBid(0, bidButtons[i][2]);
        waitTicks = 0;
      }
    }
  }

  public void paintPlayers(boolean dealing) {
    for (int i = 0; i < players.length; i++) {
      short originX = panelPositions[Player.seatLayout[playerCount - 3][i]][0];
      short originY = panelPositions[Player.seatLayout[playerCount - 3][i]][1];
      // The role-0 seat gets a marker above its label.
      if (players[i].role == 0) {
        RenderManager.enqueueSprite(9, players[i].labelX, players[i].labelY - 53, 36, (byte) 0, 30);
      }
      // Seat 0 has no side panel; seats at layout position 3 draw their panel 39 px further right.
      if (i != 0) {
        if (Player.seatLayout[Player.mode - 3][players[i].seat] == 3) {
          RenderManager.enqueueSprite(68, players[i].labelX + 39, players[i].labelY, 20, (byte) 0, 100);
        } else {
          RenderManager.enqueueSprite(68, players[i].labelX, players[i].labelY, 20, (byte) 0, 100);
        }
        // Display 0 shows the seat's bid; otherwise the panel shows its card count, using the
        // dealt count while dealing.
        if (players[i].displayMode == 0) {
          if (Player.seatLayout[Player.mode - 3][players[i].seat] == 3) {
            drawBid(players[i].labelX + 10 + 39, players[i].labelY + 7, players[i].bid, 100);
          } else {
            drawBid(players[i].labelX + 10, players[i].labelY + 7, players[i].bid, 100);
          }
        } else {
          byte count = dealing ? players[i].dealtCount : players[i].count;
          if (Player.seatLayout[Player.mode - 3][players[i].seat] == 3) {
            drawNumber((short) 43, count, players[i].labelX + 10 + 39, players[i].labelY + 7, 1, 100, 20);
          } else {
            drawNumber((short) 43, count, players[i].labelX + 10, players[i].labelY + 7, 1, 100, 20);
          }
        }
        // The panel moves one step per frame, toward 3 when stepDirection is 0 and toward 0
        // otherwise, clamped to 0..3.
        players[i].panelStep += players[i].stepDirection == 0 ? 1 : -1;
        players[i].panelStep = Math.min(3, players[i].panelStep);
        players[i].panelStep = Math.max(0, players[i].panelStep);
      }
    }
  }

  public void setPanel(int player, int step, int display) {
    // Only the targets are stored; update copies them into the live fields once the panel reaches
    // a resting step.
    players[player].targetStep = step;
    players[player].targetDisplay = display;
  }

  public void drawBidSelected(int x, int y, int bid, int layer) {
    // Bid labels are 24x13 cells in image 1 at row bid * 13; the highlighted strip starts at x 45,
    // and the plain one used by drawBid at x 71.
    RenderManager.enqueueSpriteRegion(1, x, y, 45, bid * 13, 24, 13, 20, (byte) 0, layer);
  }

  public void drawBid(int x, int y, int bid, int layer) {
    RenderManager.enqueueSpriteRegion(1, x, y, 71, bid * 13, 24, 13, 20, (byte) 0, layer);
  }

  public void paintBidButtons() {
    for (int i = 0; i < bidButtons.length; i++) {
      paintBidButton(bidButtons[i][0], bidButtons[i][1], bidButtons[i][2], 40);
    }
  }

  public void keyPressed(int key) {
    switch (state) {
      // Skipping the deal is allowed after more than five cards. This case is also reached from
      // dealAnim when dealing ends.
      case STATE_DEAL:
        if (dealIndex <= 5) {
          return;
        }
        for (int i = 0; i < players.length; i++) {
          players[i].layoutCards(players[i].count);
          sortHand(players[i]);
        }
        startBidding();
        break;
      case STATE_BID:
        // Bid keys count only on seat 0's turn while bidding is open; confirm is only latched here
        // and is acted on in keyReleased.
        if (currentPlayer == 0 && bidCount != playerCount && highestBid != 3) {
          switch (key) {
            case CardGameCanvas.KEY_SOFT_LEFT:
            case CardGameCanvas.KEY_FIRE:
            case CardGameCanvas.KEY_5:
              confirmPressed = true;
              break;
            case CardGameCanvas.KEY_RIGHT:
            case CardGameCanvas.KEY_6:
              selection = (byte) Math.min(selection + 1, bidButtons.length - 1);
              break;
            case CardGameCanvas.KEY_LEFT:
            case CardGameCanvas.KEY_4:
              selection = (byte) Math.max(selection - 1, 0);
              break;
            default:
              break;
          }
          waitTicks = 0;
        }
        break;
      case STATE_PLAY:
        // Play keys go to seat 0 until some seat has emptied its hand.
        if (currentPlayer == 0 && findWinner() == -1) {
          players[0].handleKey(key);
          waitTicks = 0;
        }
        break;
      case STATE_RESULT:
        // The first key after entering a result state only syncs the counters to the totals and
        // stops the banner; later keys act. setState clears resultInitialized, so this happens on
        // each entry.
        if (!resultInitialized) {
          shownGold = canvas.gold;
          shownExperience = canvas.experience;
          resultInitialized = true;
          bannerTimer = 0;
          bannerTopX = 0;
          bannerBottomX = 240;
          levelUp = false;
          return;
        }
        switch (key) {
          case CardGameCanvas.KEY_SOFT_RIGHT:
            CardGameCanvas.setScreen((byte) 21);
            quitRequested = true;
            break;
          case CardGameCanvas.KEY_SOFT_LEFT:
          case CardGameCanvas.KEY_FIRE:
          case CardGameCanvas.KEY_5:
            // In free mode the same characters play again and keep their scores; otherwise screen
            // 21 is shown.
            if (CardGameCanvas.freeMode) {
              restartPlayers();
              newGame();
              break;
            }
            CardGameCanvas.setScreen((byte) 21);
            quitRequested = false;
            break;
          default:
            break;
        }
        break;
      case STATE_TARGET:
        switch (key) {
          case CardGameCanvas.KEY_SOFT_RIGHT:
            setState(STATE_PLAY);
            break;
          case CardGameCanvas.KEY_SOFT_LEFT:
          case CardGameCanvas.KEY_FIRE:
          case CardGameCanvas.KEY_5:
            // Skill 0 uses kind 1 and then kind 0 on the chosen opponent, whose seat is selection
            // + 1, and queues the burst; other skills use only kind 1. Energy is spent either way.
            switch (canvas.selectedSkill) {
              case 0:
                players[0].useSkill(1, -1);
                players[0].useSkill(0, selection + 1);
                burstPending = true;
                break;
              default:
                players[0].useSkill(1, -1);
                break;
            }
            players[0].energy = 0;
            setState(STATE_SKILL_ANIM);
            break;
          case CardGameCanvas.KEY_DOWN:
          case CardGameCanvas.KEY_8:
            // The rows list seats 1..n-1, so selection runs from 0 to players.length - 2.
            selection = (byte) Math.min(selection + 1, players.length - 2);
            break;
          case CardGameCanvas.KEY_UP:
          case CardGameCanvas.KEY_2:
            selection = (byte) Math.max(selection - 1, 0);
            break;
          default:
            break;
        }
        break;
      case STATE_MESSAGE:
        switch (key) {
          case CardGameCanvas.KEY_SOFT_RIGHT:
          case CardGameCanvas.KEY_SOFT_LEFT:
          case CardGameCanvas.KEY_FIRE:
          case CardGameCanvas.KEY_5:
            setState(STATE_PLAY);
            break;
          default:
            break;
        }
        break;
      case STATE_SUMMARY:
        if (!resultInitialized) {
          shownGold = canvas.gold;
          shownExperience = canvas.experience;
          resultInitialized = true;
          bannerTimer = 0;
          bannerTopX = 0;
          bannerBottomX = 240;
          levelUp = false;
          return;
        }
        switch (key) {
          case CardGameCanvas.KEY_SOFT_RIGHT:
            setState(STATE_PLAY);
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
  }

  public void keyReleased(int key) {
    switch (state) {
      case STATE_BID:
        // A latched confirm places the selected button's bid when the key comes up.
        if (confirmPressed) {
          placeBid(0, bidButtons[selection][2]);
          waitTicks = 0;
          confirmPressed = false;
        }
        break;
      default:
        break;
    }
  }

  public void paintTargetMenu() {
    int x = 80;
    int y = 135;
    for (int i = 0; i < players.length - 1; i++) {
      // Rows are 25 px apart starting at y 135, and the selected row is shifted 10 px left. Row i
      // names seat i + 1.
      RenderManager.enqueueSprite(66, x - (selection == i ? 10 : 0), y + 25 * i, 20, (byte) 0, 100);
      RenderManager.enqueueText((byte) 4, Player.characterNames[players[i + 1].code], x - (selection == i ? 10 : 0) + 40, y + 25 * i + 4, 17, 16777215, 100);
    }
  }

  public void paint() {
    // Effects and chat are queued before the state-specific table, players and cards.
    paintMultiplier(218, 16);
    if (chatEnabled) {
      paintChat();
    }
    if (effectActive) {
      paintEffect();
    }
    // In three-player mode every seat paints itself; with four seats, seat 0 is skipped here.
    if (Player.mode - 3 == 0) {
      for (int i = 0; i < players.length; i++) {
        players[i].paint();
      }
    } else {
      for (int i = 1; i < players.length; i++) {
        players[i].paint();
      }
    }
    // blinkFrame cycles through 1, 2 and 0.
    if (++blinkFrame > 2) {
      blinkFrame = 0;
    }
    switch (state) {
      case STATE_DEAL:
        paintTable();
        paintPlayers(true);
        paintHands(true);
        // Dealing advances inside paint, one card per frame: 51 cards for three players and 100
        // for four.
        dealAnim(playerCount == 3 ? 51 : 100);
        break;
      case STATE_BID:
        paintTable();
        paintPlayers(false);
        // Hands are hidden while a change to dealing is pending.
        if (nextState != STATE_DEAL) {
          paintHands(false);
        }
        // Bid buttons appear only on seat 0's turn, while bidding is open and no other state is
        // pending.
        if (currentPlayer == 0 && nextState == STATE_BID && highestBid != 3 && bidCount != playerCount) {
          paintBidButtons();
        }
        break;
      case STATE_PLAY:
        paintTable();
        paintPlayers(false);
        paintHands(false);
        paintPlayedCards();
        break;
      case STATE_RESULT:
        paintTable();
        paintPlayers(false);
        paintHands(false);
        paintPlayedCards();
        paintResult(32, 80);
        break;
      case STATE_TARGET:
        paintTable();
        paintPlayers(false);
        paintHands(false);
        paintPlayedCards();
        paintTargetMenu();
        break;
      case STATE_MESSAGE:
        paintTable();
        paintPlayers(false);
        paintHands(false);
        paintPlayedCards();
        // closeMessage requests STATE_PLAY at once, so the message state lasts until the next
        // update.
        closeMessage();
        break;
      case STATE_SUMMARY:
        paintTable();
        paintPlayers(false);
        paintHands(false);
        paintPlayedCards();
        paintResult(32, 80);
        break;
      case STATE_INIT:
        paintTable();
        break;
      case STATE_SKILL_ANIM:
        // Both portrait slots use the same pending kind.
        paintSkillAnim(Player.pendingKind, Player.pendingKind, Player.rollValue);
        break;
      case STATE_BURST:
        paintBurst(Player.lastLowestCard, Player.lastHighestCard);
        break;
      default:
        break;
    }
  }

  public void paintTable() {
    // Background picked by tableBackground (0..2) and drawn on layer 1.
    RenderManager.enqueueSprite((new short[]{97, 98, 99})[CardGameCanvas.tableBackground], 120, 160, 3, (byte) 0, 1);
    if (playerCount == 3) {
      RenderManager.enqueueSprite(13, 0, 0, 20, (byte) 0, 100);
    } else {
      RenderManager.enqueueSprite(14, 0, 0, 20, (byte) 0, 100);
    }
    drawNumber((short) 43, highestBid, 60, 8, 0, 102, 20);
    drawNumber((short) 43, shownMultiplier, 128, 8, 0, 102, 20);
    // Only three-player tables show bottom cards; they are deck indices 51..53.
    if (playerCount == 3) {
      // the three bottom cards, face down until the bidding is done
      for (int i = 0; i < 3; i++) {
        if (bottomRevealed) {
          drawCard(162 + 25 * i, 1, deck[51 + i], 100, 20);
        } else {
          RenderManager.enqueueSpriteRegion(4, 162 + 25 * i, 1, 50, 0, 25, 35, 20, (byte) 0, 100);
        }
      }
      return;
    }
  }

  // Cards 0-51 give rank card / 4; 52 and 53 are the two jokers.
  public static byte cardRank(int card) {
    // Example: code 37 is rank 9. The jokers take buckets 13 and 14, so rank arrays need 15
    // entries.
    switch (card) {
      case 52:
        return 13;
      case 53:
        return 14;
      default:
        return (byte) (card / 4);
    }
  }

  public void paintHands(boolean dealing) {
    for (int i = 0; i < players.length; i++) {
      byte count = dealing ? players[i].dealtCount : players[i].count;
      byte shown = count;
      // Opponents show at most 10 cards (17 with four seats), or 25 for seat 2.
      if (i != 0) {
        if (Player.mode - 3 == 0) {
          shown = (byte) Math.min(i == 2 ? 25 : 10, count);
        } else {
          shown = (byte) Math.min(i == 2 ? 25 : 17, count);
        }
      }
      for (int j = 0; j < shown; j++) {
        if (i == 0) {
          int x;
          int y;
          int layer;
          // Seat 0 lays its hand in two rows: the first 10 cards (17 with four seats) from baseX,
          // baseY and the rest from wrapX, wrapY, each card stepped by stepX, stepY. The second
          // row sits one layer lower.
          if (playerCount == 3) {
            if (j >= 10) {
              x = players[i].wrapX + players[i].stepX * (j - 10);
              // A raised card moves up 5 px per unit of slots[j][1].
              y = players[i].wrapY + players[i].stepY * (j - 10) - players[i].slots[j][1] * 5;
              layer = 9 + (i == 0 ? 5 : 0);
            } else {
              x = players[i].baseX + players[i].stepX * j;
              y = players[i].baseY + players[i].stepY * j - players[i].slots[j][1] * 5;
              layer = 10 + (i == 0 ? 5 : 0);
            }
          } else if (j >= 17) {
            x = players[i].wrapX + players[i].stepX * (j - 17);
            y = players[i].wrapY + players[i].stepY * (j - 17) - players[i].slots[j][1] * 5;
            layer = 9 + (i == 0 ? 5 : 0);
          } else {
            x = players[i].baseX + players[i].stepX * j;
            y = players[i].baseY + players[i].stepY * j - players[i].slots[j][1] * 5;
            layer = 10 + (i == 0 ? 5 : 0);
          }
          drawCard(x, y, players[i].slots[j][0], layer, 36);
          if (j == players[i].cursor) {
            // The cursor marker sits above the card and bobs between 1 and 2 px, switching every
            // two frames.
            RenderManager.enqueueSprite(65, x - 1, y - 35 - (GameMIDlet.frameCount % 4 / 2 == 0 ? 1 : 2), 36, (byte) 0, layer);
          }
        } else {
          switch (Player.seatLayout[playerCount - 3][i]) {
            case 1:
              break;
            case 2:
              {
                fanIndex(j, shown);
                break;
              }
            case 3:
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public byte fanIndex(int position, int count) {
    // Offset from the middle card, grouped in threes into fan frames 0..8, with 4 for the exact
    // middle; offsets beyond ±12 give -1. Example: position 11 of 20 has offset 1 and gets frame
    // 5, and position 0 has offset -10 and gets frame 0.
    int offset = position - count / 2;
    if (offset >= -12 && offset <= -10) {
      return 0;
    }
    if (offset >= -9 && offset <= -7) {
      return 1;
    }
    if (offset >= -6 && offset <= -4) {
      return 2;
    }
    if (offset >= -3 && offset <= -1) {
      return 3;
    }
    if (offset == 0) {
      return 4;
    }
    if (offset >= 1 && offset <= 3) {
      return 5;
    }
    if (offset >= 4 && offset <= 6) {
      return 6;
    }
    if (offset >= 7 && offset <= 9) {
      return 7;
    }
    if (offset >= 10 && offset <= 12) {
      return 8;
    }
    return -1;
  }

  public void paintPlayedCards() {
    for (int i = 0; i < players.length; i++) {
      // Only seats that have acted this trick show something: their last play if it had cards, or
      // else sprite 48 at their label, which is what a pass from playPointer produces.
      if (players[i].hasPlayed) {
        int layer = 50;
        if (players[i].removedCount != 0) {
          for (int j = 0; j < players[i].removedCount; j++) {
            int x;
            int y;
            int cardLayer;
            // Played cards wrap after 17 to a second row one layer higher.
            if (j >= 17) {
              x = players[i].wrapStartX + players[i].startStep * (j - 17);
              y = players[i].wrapStartY + players[i].playedStepY * (j - 17);
              cardLayer = layer + 1;
            } else {
              x = players[i].startX + players[i].startStep * j;
              y = players[i].startY + players[i].playedStepY * j;
              cardLayer = layer;
            }
            drawCard(x, y, players[i].removed[j], cardLayer, 36);
          }
          continue;
        }
        RenderManager.enqueueSprite(48, players[i].labelX + 32, players[i].labelY - 50, 3, (byte) 0, 100);
      }
    }
  }

  public void paintBidButton(int x, int y, int bid, int layer) {
    // The button background uses row 0 (pressed) only while confirm is held on the selected
    // button, and row 1 otherwise.
    short selected = bidButtons[selection][2];
    RenderManager.enqueueSpriteRegion(1, x, y, 0, 26 * (confirmPressed && selected == bid ? 0 : 1), 44, 26, 20, (byte) 0, layer);
    if (selected == bid) {
      drawBidSelected(x + 10, y + 7, bid, layer);
    } else {
      drawBid(x + 10, y + 7, bid, layer);
    }
  }

  public void playPointer(int x, int y) {
    for (int i = 0; i < playButtons.length; i++) {
      if (RenderManager.pointInRect(x, y, playButtons[i][0], playButtons[i][1], playButtons[i][2], playButtons[i][3])) {
        switch (i) {
          case 0:
            // Passing is refused while the table is empty, because the player must lead. A pass
            // marks the seat as having acted with no cards, lowers the raised cards and advances
            // the turn.
            if (lastCombo != null) {
              players[0].hasPlayed = true;
              players[0].removedCount = 0;
              clearSelection(players[0]);
              nextTurn();
            }
            break;
          case 1:
            // Playing the raised cards is handled by Player.playSelected.
            players[0].playSelected();
            break;
          default:
            break;
        }
        waitTicks = 0;
      }
    }
  }

  public void drawCard(int x, int y, int card, int layer, int anchor) {
    // Jokers come from image 4, code 53 at x 0 and 52 at x 25, with the back that paintTable uses
    // at x 50. Other codes come from image 2, at column code / 4 and row code % 4; code 37 sits at
    // x 225, y 35. Cards are 25x35.
    switch (card) {
      case 52:
      case 53:
        RenderManager.enqueueSpriteRegion(4, x, y, (53 - card) * 25, 0, 25, 35, anchor, (byte) 0, layer);
        break;
      default:
        RenderManager.enqueueSpriteRegion(2, x, y, card / 4 * 25, card % 4 * 35, 25, 35, anchor, (byte) 0, layer);
        break;
    }
  }

  public void clearSelection(Player player) {
    // Only the first count slots are touched.
    for (int i = 0; i < player.count; i++) {
      player.slots[i][1] = 0;
    }
  }

  public void giveBottomCards(int player) {
    // Bottom cards are appended after the dealt hand: three players put deck 51..53 into slots
    // 17..19, and four players put deck 100..107 into slots 25..32. The slot offset is fixed, so
    // this expects the hand to still hold its full deal.
    int bottomCount = playerCount == 3 ? 3 : 8;
    int handSize = playerCount == 3 ? 17 : 25;
    for (int i = 0; i < bottomCount; i++) {
      players[player].slots[handSize + i][0] = deck[handSize * playerCount + i];
      players[player].count++;
    }
    sortHand(players[player]);
  }

  public void sortHand(Player player) {
    // Both sorts are followed by clearing the raised flags, so a re-sort drops any selection.
    if (simpleSort) {
      sortByRank(player);
    } else {
      sortByCount(player);
    }
    clearSelection(player);
  }

  public void sortByRank(Player player) {
    // Insertion sort by card code, highest first. Because rank is code / 4, this also orders by
    // rank, with jokers 53 and 52 leading. Only column 0 moves.
    for (int i = 1; i < player.count; i++) {
      if (player.slots[i][0] > player.slots[i - 1][0]) {
        byte card = player.slots[i][0];
        int j = i - 1;
        do {
          player.slots[j + 1][0] = player.slots[j][0];
        } while (--j >= 0 && card > player.slots[j][0]);
        player.slots[j + 1][0] = card;
      }
    }
  }

  public void sortByCount(Player player) {
    // groups[rank] holds {rank, count}; an insertion sort then orders the groups by count, highest
    // first, and by rank on ties.
    byte[][] groups = new byte[15][2];
    for (int i = 0; i < player.count; i++) {
      byte rank = cardRank(player.slots[i][0]);
      groups[rank][0] = rank;
      groups[rank][1]++;
    }
    for (int i = 1; i < groups.length; i++) {
      if (groups[i][1] > groups[i - 1][1] || groups[i][1] == groups[i - 1][1] && groups[i][0] > groups[i - 1][0]) {
        byte[] group = groups[i];
        int j = i - 1;
        do {
          groups[j + 1] = groups[j];
        } while (--j >= 0 && (group[1] > groups[j][1] || group[1] == groups[j][1] && group[0] > groups[j][0]));
        groups[j + 1] = group;
      }
    }
    // Cards are copied group by group, keeping their order within a rank. Example: ranks
    // 5,5,5,11,1,1 become 5,5,5,1,1,11. The new array replaces slots, so the raised flags start at
    // 0.
    byte[][] sorted = new byte[33][2];
    byte index = 0;
    for (int i = 0; i < groups.length; i++) {
      if (groups[i][1] > 0) {
        for (int j = 0; j < player.count; j++) {
          if (cardRank(player.slots[j][0]) == groups[i][0]) {
            sorted[index][0] = player.slots[j][0];
            index++;
          }
        }
      }
    }
    player.slots = sorted;
  }

  public static byte[] sortCardsByCount(byte[] cards, int count) {
    // Same grouping as sortByCount, on a plain array of count cards; the returned array has 33
    // entries, and those past count stay 0.
    byte[][] groups = new byte[15][2];
    for (int i = 0; i < count; i++) {
      byte rank = cardRank(cards[i]);
      groups[rank][0] = rank;
      groups[rank][1]++;
    }
    for (int i = 1; i < groups.length; i++) {
      if (groups[i][1] > groups[i - 1][1] || groups[i][1] == groups[i - 1][1] && groups[i][0] > groups[i - 1][0]) {
        byte[] group = groups[i];
        int j = i - 1;
        do {
          groups[j + 1] = groups[j];
        } while (--j >= 0 && (group[1] > groups[j][1] || group[1] == groups[j][1] && group[0] > groups[j][0]));
        groups[j + 1] = group;
      }
    }
    byte[] sorted = new byte[33];
    byte index = 0;
    for (int i = 0; i < groups.length; i++) {
      if (groups[i][1] > 0) {
        for (int j = 0; j < count; j++) {
          if (cardRank(cards[j]) == groups[i][0]) {
            sorted[index] = cards[j];
            index++;
          }
        }
      }
    }
    return sorted;
  }

  public byte sum(byte[] values) {
    // Adds up the 15 rank counts of a play into a byte.
    byte total = 0;
    for (int i = 0; i < values.length; i++) {
      total += values[i];
    }
    return total;
  }

  // Takes the per-rank counts of a play and returns {combination, rank, length}.
  public byte[] classify(byte[] counts) {
    // Each multi-card shape must account for the whole play; for example, a bomb is accepted only
    // if its count equals the total. Example: three of rank 4 and two of rank 9 total 5 with no
    // bomb, so findTripleWithPair returns {7, 4}. Results have one to three elements depending on
    // the shape.
    byte total = sum(counts);
    if (total == 0) {
      return new byte[]{COMBO_NONE};
    }
    if (total == 1) {
      return findSingle(counts);
    }
    // In three-player games a rocket is one of each joker; with four players it takes both copies
    // of each, a total of 4.
    if (total == 2) {
      if (playerCount == 3) {
        byte[] result = findRocket(counts);
        if (result[0] == COMBO_ROCKET) {
          return result;
        }
      }
      return findPair(counts);
    }
    if (total == 3) {
      return findTriple(counts);
    }
    if (total == 4 && playerCount == 4) {
      byte[] result = findRocket(counts);
      if (result[0] == COMBO_ROCKET) {
        return result;
      }
    }
    // Side effect: a bomb sets bombPlayed, which paintEffect reads to draw the bomb animation.
    if (total >= 4) {
      byte[] result = findBomb(counts);
      if (result[0] == COMBO_BOMB && result[2] == total) {
        bombPlayed = true;
        return result;
      }
    }
    if (total == 5) {
      byte[] result = findTripleWithPair(counts);
      if (result[0] == COMBO_TRIPLE_PAIR) {
        return result;
      }
    }
    // Chain checks compare the run length with the total so no extra cards ride along: pairs times
    // 2, planes times 3, planes with pairs times 5.
    if (total >= 6 && total % 2 == 0) {
      byte[] result = findPairChain(counts);
      if (result[0] == COMBO_PAIR_CHAIN && result[2] * 2 == total) {
        return result;
      }
    }
    if (total >= 6 && total % 3 == 0) {
      byte[] result = findPlane(counts);
      if (result[0] == COMBO_PLANE && result[2] * 3 == total) {
        return result;
      }
    }
    if (total >= 10 && total % 5 == 0) {
      byte[] result = findPlaneWithPairs(counts);
      if (result[0] == COMBO_PLANE_PAIRS && result[2] * 5 == total) {
        return result;
      }
    }
    // Kicker shapes, straights and four-with-two apply only with three players.
    if (playerCount == 3) {
      if (total == 4) {
        byte[] result = findTripleWithSingle(counts);
        if (result[0] == COMBO_TRIPLE_SINGLE) {
          return result;
        }
      }
      if (total >= 8 && total % 4 == 0) {
        byte[] result = findPlaneWithSingles(counts);
        if (result[0] == COMBO_PLANE_SINGLES && result[2] * 4 == total) {
          return result;
        }
      }
      if (total >= 5) {
        byte[] result = findStraight(counts);
        if (result[0] == COMBO_STRAIGHT && result[2] == total) {
          return result;
        }
      }
      if (total == 6) {
        byte[] result = findFourWithTwo(counts);
        if (result[0] == COMBO_FOUR_TWO) {
          return result;
        }
      }
      if (total == 8) {
        byte[] result = findFourWithPairs(counts);
        if (result[0] == COMBO_FOUR_TWO_PAIRS) {
          return result;
        }
      }
    }
    return new byte[]{COMBO_NONE};
  }

  public byte[] countRanks(byte[] cards, byte count) {
    // Same buckets as cardRank: codes 52 and 53 count as ranks 13 and 14, and other codes as code
    // / 4.
    byte[] counts = new byte[15];
    for (int i = 0; i < count; i++) {
      switch (cards[i]) {
        case 52:
          counts[13]++;
          break;
        case 53:
          counts[14]++;
          break;
        default:
          counts[cards[i] / 4]++;
          break;
      }
    }
    return counts;
  }

  public byte[] findSingle(byte[] counts) {
    // Lowest rank held once; falls back to 0 when there is none.
    int rank = 0;
    for (int i = 0; i < counts.length; i++) {
      if (counts[i] == 1) {
        rank = i;
        break;
      }
    }
    return new byte[]{COMBO_SINGLE, (byte) rank};
  }

  public byte[] findPair(byte[] counts) {
    // Lowest rank held exactly twice.
    for (int i = 0; i < counts.length; i++) {
      if (counts[i] == 2) {
        return new byte[]{COMBO_PAIR, (byte) i};
      }
    }
    return new byte[]{COMBO_NONE, 0};
  }

  public byte[] findTriple(byte[] counts) {
    for (int i = 0; i < counts.length; i++) {
      if (counts[i] == 3) {
        return new byte[]{COMBO_TRIPLE, (byte) i};
      }
    }
    return new byte[]{COMBO_NONE, 0};
  }

  public byte[] findBomb(byte[] counts) {
    // Lowest rank held four times or more; element 2 is that count, which applyBombMultiplier uses
    // in four-player games.
    for (int i = 0; i < counts.length; i++) {
      if (counts[i] >= 4) {
        return new byte[]{COMBO_BOMB, (byte) i, counts[i]};
      }
    }
    return new byte[]{COMBO_NONE, 0, 0};
  }

  public byte[] findFourWithTwo(byte[] counts) {
    byte rank = -1;
    byte singles = 0;
    // Highest rank among 0..12 held exactly four times, so the jokers cannot form the four.
    for (int i = 0; i < 13; i++) {
      if (counts[i] == 4) {
        rank = (byte) i;
      }
    }
    if (rank < 0) {
      return new byte[]{COMBO_NONE, 0};
    }
    // The kicker must be exactly two single ranks, so with a total of 6 the play is a four plus
    // two different singles.
    for (int i = 0; i < counts.length; i++) {
      if (counts[i] == 1) {
        singles++;
      }
    }
    if (singles != 2) {
      return new byte[]{COMBO_NONE, 0};
    }
    return new byte[]{COMBO_FOUR_TWO, rank};
  }

  public byte[] findFourWithPairs(byte[] counts) {
    byte rank = -1;
    byte pairs = 0;
    // As findFourWithTwo, but the kickers must be two ranks held twice each, for a total of 8.
    for (int i = 0; i < 13; i++) {
      if (counts[i] == 4) {
        rank = (byte) i;
      }
    }
    if (rank < 0) {
      return new byte[]{COMBO_NONE, 0};
    }
    for (int i = 0; i < counts.length; i++) {
      if (counts[i] == 2) {
        pairs++;
      }
    }
    if (pairs != 2) {
      return new byte[]{COMBO_NONE, 0};
    }
    return new byte[]{COMBO_FOUR_TWO_PAIRS, rank};
  }

  public byte[] findRocket(byte[] counts) {
    // Three players need one of each joker; four players need two of each.
    if (playerCount == 3) {
      if (counts[13] == 1 && counts[14] == 1) {
        return new byte[]{COMBO_ROCKET};
      }
    } else if (counts[13] == 2 && counts[14] == 2) {
      return new byte[]{COMBO_ROCKET};
    }
    return new byte[]{COMBO_NONE};
  }

  public byte[] findPairChain(byte[] counts) {
    byte top = 0;
    byte length = 0;
    // Scans ranks 0..11 for consecutive ranks held twice. A run shorter than 3 is reset at a gap,
    // and a run of 3 or more stops the scan; top is the last rank in the run. Example: pairs at
    // ranks 2, 3 and 4 give {5, 4, 3}.
    for (int i = 0; i < 12; i++) {
      if (counts[i] == 2) {
        top = (byte) i;
        length++;
      } else {
        if (length >= 3) {
          break;
        }
        if (length > 0) {
          length = 0;
        }
      }
    }
    if (length >= 3) {
      return new byte[]{COMBO_PAIR_CHAIN, top, length};
    }
    return new byte[]{COMBO_NONE, top, length};
  }

  public byte[] findStraight(byte[] counts) {
    byte top = 0;
    byte length = 0;
    // Same run scan with singles, needing 5 or more ranks in a row from 0..11.
    for (int i = 0; i < 12; i++) {
      if (counts[i] == 1) {
        top = (byte) i;
        length++;
      } else {
        if (length >= 5) {
          break;
        }
        if (length > 0) {
          length = 0;
        }
      }
    }
    if (length >= 5) {
      return new byte[]{COMBO_STRAIGHT, top, length};
    }
    return new byte[]{COMBO_NONE, top, length};
  }

  public byte[] findPlane(byte[] counts) {
    byte top = 0;
    byte length = 0;
    // Same run scan with triples, needing 2 or more.
    for (int i = 0; i < 12; i++) {
      if (counts[i] == 3) {
        top = (byte) i;
        length++;
      } else {
        if (length >= 2) {
          break;
        }
        if (length > 0) {
          length = 0;
        }
      }
    }
    if (length >= 2) {
      return new byte[]{COMBO_PLANE, top, length};
    }
    return new byte[]{COMBO_NONE, top, length};
  }

  public byte[] findTripleWithSingle(byte[] counts) {
    byte triple = -1;
    byte single = -1;
    // Highest triple rank among 0..12 plus any single; classify calls this only with a total of 4,
    // so the play is three plus one.
    for (int i = 0; i < 13; i++) {
      if (counts[i] == 3) {
        triple = (byte) i;
      }
    }
    if (triple < 0) {
      return new byte[]{COMBO_NONE, 0};
    }
    for (int i = 0; i < counts.length; i++) {
      if (counts[i] == 1) {
        single = (byte) i;
      }
    }
    if (single < 0) {
      return new byte[]{COMBO_NONE, 0};
    }
    return new byte[]{COMBO_TRIPLE_SINGLE, triple};
  }

  public byte[] findTripleWithPair(byte[] counts) {
    byte triple = -1;
    byte pair = -1;
    // Highest triple among 0..12 plus any pair; classify calls this only with a total of 5.
    for (int i = 0; i < 13; i++) {
      if (counts[i] == 3) {
        triple = (byte) i;
      }
    }
    if (triple < 0) {
      return new byte[]{COMBO_NONE, 0};
    }
    for (int i = 0; i < counts.length; i++) {
      if (counts[i] == 2) {
        pair = (byte) i;
      }
    }
    if (pair < 0) {
      return new byte[]{COMBO_NONE, 0};
    }
    return new byte[]{COMBO_TRIPLE_PAIR, triple};
  }

  public byte[] findPlaneWithPairs(byte[] counts) {
    byte top = 0;
    byte length = 0;
    byte pairs = 0;
    // Takes the first run of triples in ranks 0..11 and stops at the first gap after it starts. At
    // least two triples are needed, and the number of pair ranks must equal the run length.
    // Example: triples at 3 and 4 with pairs at 7 and 9 give {9, 4, 2}.
    for (int i = 0; i < 12; i++) {
      if (counts[i] == 3) {
        top = (byte) i;
        length++;
      } else if (length > 1 || length > 0) {
        break;
      }
    }
    if (length != 0 && length != 1) {
      for (int i = 0; i < counts.length; i++) {
        if (counts[i] == 2) {
          pairs++;
        }
      }
      if (pairs != length) {
        return new byte[]{COMBO_NONE, 0, 0};
      }
      return new byte[]{COMBO_PLANE_PAIRS, top, length};
    }
    return new byte[]{COMBO_NONE, 0, 0};
  }

  public byte[] findPlaneWithSingles(byte[] counts) {
    byte top = 0;
    byte length = 0;
    byte singles = 0;
    // As findPlaneWithPairs, but the run must be matched by the same number of single ranks.
    for (int i = 0; i < 12; i++) {
      if (counts[i] == 3) {
        top = (byte) i;
        length++;
      } else if (length > 1 || length > 0) {
        break;
      }
    }
    if (length != 0 && length != 1) {
      for (int i = 0; i < counts.length; i++) {
        if (counts[i] == 1) {
          singles++;
        }
      }
      if (singles != length) {
        return new byte[]{COMBO_NONE, 0, 0};
      }
      return new byte[]{COMBO_PLANE_SINGLES, top, length};
    }
    return new byte[]{COMBO_NONE, 0, 0};
  }

  public void setLastPlayer(int player) {
    lastPlayer = (byte) player;
  }

  public void nextTurn() {
    // No rotation once bidding is complete or a seat has emptied its hand, so currentPlayer stays
    // on the last seat that acted.
    switch (state) {
      case STATE_BID:
        if (bidCount != playerCount && highestBid != 3) {
          break;
        }
        return;
      case STATE_PLAY:
        if (findWinner() != -1) {
          return;
        }
        break;
      default:
        break;
    }
    // Turn order is seat order, wrapping after the last seat.
    if (++currentPlayer >= playerCount) {
      currentPlayer = 0;
    }
    // The new current seat's previous play is cleared from the table, its cursor returns to the
    // first card and its done flag resets.
    players[currentPlayer].hasPlayed = false;
    players[currentPlayer].cursor = 0;
    players[currentPlayer].hasPlayed = false;
    players[currentPlayer].done = false;
  }

  public void clearTable() {
    // Called when the turn returns to lastPlayer, meaning the others passed; that seat then leads
    // on an empty table.
    lastCombo = null;
    setLastPlayer(-1);
    for (int i = 0; i < players.length; i++) {
      players[i].hasPlayed = false;
      players[i].forced = false;
    }
  }

  public boolean isSpring() {
    // Spring: the role-0 seat has no cards left and no other seat has a play counted in playCount.
    // A role-0 seat still holding cards, or another seat with a play, gives false.
    for (int i = 0; i < players.length; i++) {
      if (players[i].role == 0) {
        if (players[i].count != 0) {
          return false;
        }
      } else if (players[i].playCount > 0) {
        return false;
      }
    }
    return true;
  }

  public boolean isAntiSpring() {
    // Counter-spring: the seat from Player.findLandlord still holds cards after exactly one play,
    // while another seat has emptied its hand.
    byte landlord = Player.findLandlord();
    if (players[landlord].count > 0 && players[landlord].playCount == 1) {
      for (int i = 1; i < playerCount; i++) {
        if (players[(landlord + i) % playerCount].count == 0) {
          return true;
        }
      }
      return false;
    }
    return false;
  }

  public void applyBombMultiplier(byte[] combo) {
    // Three players: bombs and rockets double the multiplier. Four players: bombs of 6 or 7 cards
    // double it, 8 cards triple it, 4 or 5 cards leave it, and rockets triple it. Example: four
    // players, multiplier 2, an eight-card bomb gives 6.
    short previous = multiplier;
    if (combo[0] == COMBO_BOMB) {
      if (playerCount == 3) {
        multiplier *= 2;
      } else {
        switch (combo[2]) {
          case 6:
          case 7:
            multiplier *= 2;
            break;
          case 8:
            multiplier *= 3;
            break;
          default:
            break;
        }
      }
    } else if (combo[0] == COMBO_ROCKET) {
      if (playerCount == 3) {
        multiplier *= 2;
      } else {
        multiplier *= 3;
      }
    }
    // The animation starts only when the value changed.
    if (previous != multiplier) {
      startMultiplierAnim();
    }
  }

  public void startMultiplierAnim() {
    multiplierAnimating = true;
    multiplierFrame = 0;
  }

  public void paintMultiplier(int x, int y) {
    // After nine frames the drawn value catches up with multiplier.
    if (multiplierAnimating) {
      if (++multiplierFrame == 9) {
        multiplierAnimating = false;
        multiplierFrame = 0;
        shownMultiplier = multiplier;
      }
    }
  }

  public void applySpringBonus() {
    // Spring and counter-spring each double the stake and show the new value at once, without the
    // animation.
    if (isSpring()) {
      multiplier *= 2;
      shownMultiplier = multiplier;
    }
    if (isAntiSpring()) {
      multiplier *= 2;
      shownMultiplier = multiplier;
    }
  }

  public void settleRound(int winner) {
    // Seat 0 wins when it is the seat from Player.findLandlord and went out, or when it is not and
    // that seat did not go out. A win gives 10 gold and 10 experience; a loss costs 10 gold and
    // still gives 5 experience.
    byte landlord = Player.findLandlord();
    if (winner == 0 && landlord == 0) {
      canvas.gold += 10;
      canvas.experience += 10;
      won = true;
    } else if (winner != landlord && landlord != 0) {
      canvas.gold += 10;
      canvas.experience += 10;
      won = true;
    } else {
      canvas.gold -= 10;
      canvas.experience += 5;
      won = false;
    }
    // At most one level is gained per round, and the excess carries over: for example, 105
    // experience gives one more level and leaves 5.
    if (canvas.experience >= 100) {
      canvas.level++;
      canvas.experience = canvas.experience - 100;
      levelUp = true;
    }
    // Zero-sum: with stake = multiplier * highestBid, the landlord seat gains or loses the stake
    // times (playerCount - 1), and each other seat gets the opposite sign of the stake. Example:
    // three players, multiplier 4, bid 3: landlord +24, the others -12 each.
    if (winner == landlord) {
      players[landlord].roundScore = multiplier * highestBid * (playerCount - 1);
      players[landlord].score += players[landlord].roundScore;
      for (int i = 1; i < playerCount; i++) {
        players[(landlord + i) % playerCount].roundScore = -multiplier * highestBid;
        players[(landlord + i) % playerCount].score += players[(landlord + i) % playerCount].roundScore;
      }
    } else {
      players[landlord].roundScore = -multiplier * highestBid * (playerCount - 1);
      players[landlord].score += players[landlord].roundScore;
      for (int i = 1; i < playerCount; i++) {
        players[(landlord + i) % playerCount].roundScore = multiplier * highestBid;
        players[(landlord + i) % playerCount].score += players[(landlord + i) % playerCount].roundScore;
      }
    }
    // Campaign mode writes every seat's running score into columns 8 onward of player 0's
    // character row; free mode records only seat 0's score and a win or loss count by role.
    if (!CardGameCanvas.freeMode) {
      if (playerCount == 3) {
        for (int i = 0; i < players.length; i++) {
          campaignThree[players[0].code][i + 8] = (short) players[i].score;
        }
        return;
      }
      for (int i = 0; i < players.length; i++) {
        campaignFour[players[0].code][i + 8] = (short) players[i].score;
      }
      return;
    }
    if (playerCount == 3) {
      statsThree[players[0].code][1] = (short) players[0].score;
      if (players[0].role == 0) {
        if (players[0].roundScore > 0) {
          statsThree[players[0].code][2]++;
        } else {
          statsThree[players[0].code][3]++;
        }
      } else if (players[0].roundScore > 0) {
        statsThree[players[0].code][4]++;
      } else {
        statsThree[players[0].code][5]++;
      }
    } else {
      statsFour[players[0].code][1] = (short) players[0].score;
      if (players[0].role == 0) {
        if (players[0].roundScore > 0) {
          statsFour[players[0].code][2]++;
        } else {
          statsFour[players[0].code][3]++;
        }
      } else if (players[0].roundScore > 0) {
        statsFour[players[0].code][4]++;
      } else {
        statsFour[players[0].code][5]++;
      }
    }
  }

  public boolean allPanelsOpen() {
    // True when every opponent panel has reached step 3; seat 0 is not checked.
    for (int i = 0; i < players.length; i++) {
      if (i != 0 && players[i].panelStep != 3) {
        return false;
      }
    }
    return true;
  }

  public void update() {
    // The only place where state changes, so setState calls made earlier take effect here.
    if (state != nextState) {
      previousState = state;
      state = nextState;
    }
    // Display changes wait until a panel is fully at step 3, and direction changes until it rests
    // at 0 or 3, so a slide is never reversed halfway.
    for (int i = 1; i < players.length; i++) {
      if (players[i].panelStep == 3) {
        players[i].displayMode = players[i].targetDisplay;
      }
      if (players[i].panelStep == 3 || players[i].panelStep == 0) {
        players[i].stepDirection = players[i].targetStep;
      }
    }
    switch (state) {
      case STATE_BID:
        // Every tenth update the bidding is checked for an end; otherwise the current seat chooses
        // a bid.
        if (waitTicks >= 10) {
          if (finishBidding()) {
            return;
          }
          waitTicks = 0;
          players[currentPlayer].chooseBid();
          break;
        }
        waitTicks++;
        break;
      case STATE_PLAY:
        {
          // Once all opponent panels are open, they are sent toward step 1 with counts shown.
          if (allPanelsOpen()) {
            for (int i = 1; i < players.length; i++) {
              setPanel(i, 1, 1);
            }
          }
          byte winner = findWinner();
          // The turn coming back round to the last player means everyone else passed, so the table
          // clears and that player leads.
          if (winner == -1 && currentPlayer == lastPlayer) {
            clearTable();
          }
          if (waitTicks >= 10) {
            // Game end: spring bonuses are applied before settling so they count in the stake.
            // Battle mode 0 shows the result panel, and modes 1 and 2 go to screen 21.
            if (winner != -1) {
              applySpringBonus();
              settleRound(winner);
              switch (canvas.battleMode) {
                case 0:
                  setState(STATE_RESULT);
                  break;
                case 1:
                  CardGameCanvas.setScreen((byte) 21);
                  quitRequested = false;
                  break;
                case 2:
                  CardGameCanvas.setScreen((byte) 21);
                  quitRequested = false;
                  break;
                default:
                  break;
              }
              return;
            }
            waitTicks = 0;
            // Otherwise the current seat acts, at most once per ten updates.
            players[currentPlayer].takeAction();
            break;
          }
          waitTicks++;
          break;
        }
      case STATE_INIT:
        // Init steps: step 0 plays story lines until none are left, step 1 waits one update, step
        // 2 opens screen 32 in campaign mode when any of items 0..3 is bought, and step 3 deals
        // and starts the deal animation.
        switch (selection) {
          case 0:
            if (!checkStoryEvent()) {
              selection = 1;
            }
            break;
          case 1:
            selection = 2;
            break;
          case 2:
            if (!CardGameCanvas.freeMode && (canvas.itemBought[0] == 1 || canvas.itemBought[1] == 1 || canvas.itemBought[2] == 1 || canvas.itemBought[3] == 1)) {
              CardGameCanvas.setScreen((byte) 32);
            }
            selection = 3;
            break;
          case 3:
            dealCards();
            setState(STATE_DEAL);
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
    // Reached unless the bid or play case returned early.
    for (int i = 0; i < players.length; i++) {
      players[i].animate();
    }
  }

  public void paintResult(int x, int y) {
    int centerX = 120;
    int centerY = 160;
    RenderManager.enqueueSprite(64, centerX, centerY, 3, (byte) 0, 300);
    // Counters climb 6 per frame and snap to the real value once they reach or pass it.
    if (shownGold < canvas.gold) {
      shownGold += 6;
    } else {
      shownGold = canvas.gold;
    }
    if (shownExperience < canvas.experience) {
      shownExperience += 6;
    } else {
      shownExperience = canvas.experience;
    }
    // Portrait frame chosen by the selected skill, 0..5.
    RenderManager.enqueueSpriteInts(62, centerX - 80, centerY - 75,
        (new int[][]{{0, 0, 80, 45}, {0, 45, 83, 45}, {0, 90, 83, 45}, {0, 135, 83, 45}, {0, 180, 83, 45},
        {0, 225, 83, 45}})[canvas.selectedSkill], 20, (byte) 0, 301);
    // Only the result state shows the win or lose badge; the summary state shows none.
    if (won && state == STATE_RESULT) {
      RenderManager.enqueueSpriteRegion(67, centerX + 28, centerY - 52, 0, 0, 50, 26, 20, (byte) 0, 301);
    } else if (!won && state == STATE_RESULT) {
      RenderManager.enqueueSpriteRegion(67, centerX + 28, centerY - 52, 0, 26, 50, 26, 20, (byte) 0, 301);
    }
    drawNumber((short) 44, shownGold, centerX - 10, centerY + 7, 3, 301, 20);
    drawNumber((short) 44, shownExperience, centerX - 10, centerY + 45, 3, 301, 20);
    drawNumber((short) 43, canvas.level, centerX + 54, centerY - 73, 3, 301, 20);
    if (levelUp) {
      // the two halves of the level-up banner slide in from both sides
      RenderManager.enqueueSpriteRegion(31, bannerTopX, centerY - 80, 0, 0, 124, 21, 24, (byte) 0, 500);
      RenderManager.enqueueSpriteRegion(31, bannerBottomX, centerY + 1 - 80, 0, 21, 124, 21, 20, (byte) 0, 500);
      // Each frame the halves move 15 px toward each other until the top one's x minus the image
      // width reaches the bottom one's. With an image 124 px wide this takes 13 moves (top 195,
      // bottom 45). The bottom half is then pinned, and the banner stays 20 frames before it
      // resets.
      if (bannerTopX - RenderManager.getImage(31).getWidth() >= bannerBottomX) {
        bannerBottomX = bannerTopX - RenderManager.getImage(31).getWidth();
        if (++bannerTimer >= 20) {
          bannerTimer = 0;
          bannerTopX = 0;
          bannerBottomX = 240;
          levelUp = false;
        }
      } else {
        bannerTopX += 15;
        bannerBottomX -= 15;
      }
    }
  }

  public byte findWinner() {
    // First seat, in seat order, with no cards left; -1 while every seat still holds cards.
    for (int i = 0; i < players.length; i++) {
      if (players[i].count == 0) {
        return (byte) i;
      }
    }
    return -1;
  }

  public static void setState(byte newState) {
    // Only requests the change; update applies it. It also clears the selection and the result
    // counters so the next state starts fresh.
    nextState = newState;
    selection = 0;
    shownGold = 0;
    shownExperience = 0;
    resultInitialized = false;
  }

  public static void drawNumber(short imageId, int value, int x, int y, int spacing, int layer, int anchor) {
    // Digits are split least significant first into up to 10 entries, enough for any int
    // magnitude; the sign is kept separately.
    int positive = 1;
    if (value < 0) {
      positive = 0;
      value = Math.abs(value);
    }
    int digitCount = 0;
    int[] digits = new int[10];
    do {
      digits[digitCount] = value % 10;
      value /= 10;
      digitCount++;
    } while (value > 0);
    // The strip holds digits 0..9 in cells of width image width / 10, and the minus sign is taken
    // from cell 10.
    int digitWidth = RenderManager.getImage(imageId).getWidth() / 10;
    int height = RenderManager.getImage(imageId).getHeight();
    switch (anchor) {
      // Anchor 20 draws the minus to the left of x and then the digits left to right. Example: -42
      // at x 60 with 8 px digits and spacing 1 puts the minus at 52, the 4 at 60 and the 2 at 69.
      // Anchor 24 walks right to left from x with the sign last; other anchors draw nothing.
      case 20:
        {
          if (positive == 0) {
            RenderManager.enqueueSpriteRegion(imageId, x - digitWidth, y, 10 * digitWidth, 0, digitWidth, height, anchor, (byte) 0, layer);
          }
          int i = digitCount - 1;
          while (i >= 0) {
            RenderManager.enqueueSpriteRegion(imageId, x, y, digits[i] * digitWidth, 0, digitWidth, height, anchor, (byte) 0, layer);
            i--;
            x += spacing + digitWidth;
          }
          break;
        }
      case 24:
        {
          int i = 0;
          while (i <= digitCount - 1) {
            RenderManager.enqueueSpriteRegion(imageId, x, y, digits[i] * digitWidth, 0, digitWidth, height, anchor, (byte) 0, layer);
            i++;
            x -= spacing + digitWidth;
          }
          if (positive == 0) {
            RenderManager.enqueueSpriteRegion(imageId, x, y, 10 * digitWidth, 0, digitWidth, height, anchor, (byte) 0, layer);
          }
          break;
        }
      default:
        break;
    }
  }

  public void showMessage(String text, int param, int effect) {
    // An effect of -1 shows the message without an effect.
    this.message = text;
    messageLength = text.length();
    messageOffset = 0;
    messageParam = param;
    startEffect(effect);
    setState(STATE_MESSAGE);
  }

  public void startEffect(int type) {
    // -1 means no effect; types 5 and 6 also play sounds 1 and 0.
    if (type != -1) {
      effectActive = true;
      effectFrame = 0;
      this.effectType = type;
      switch (this.effectType) {
        case 5:
          {
            SoundPlayer.play(1);
            break;
          }
        case 6:
          {
            SoundPlayer.play(0);
            break;
          }
        default:
          break;
      }
    }
  }

  public void closeMessage() {
    setState(STATE_PLAY);
  }

  public void paintEffect() {
    byte[] frames = null;
    // The length of each effect's frame table sets how many paints it lasts, for example 18 for
    // type 5 and 15 for type 6; the offset tables move the drawing per frame.
    switch (effectType) {
      case 0:
        {
          frames = new byte[]{0, 1, 2, 3};
          byte[] offsetX = {0, 0, -23, -40};
          byte[] offsetY = {0, 0, 22, 52};
          paintShineEffect(frames[effectFrame], 100 + offsetX[effectFrame], 180 + offsetY[effectFrame], 200);
          break;
        }
      case 1:
        frames = new byte[]{0, 1, 2, 3};
        paintGlowEffect(frames[effectFrame], 94, 186, 200);
        break;
      case 2:
        {
          frames = new byte[]{0, 1, 2};
          byte[] offsetX = {0, -4, 3};
          byte[] offsetY = {0, 13, 4};
          paintFlashEffect(frames[effectFrame], 87 + offsetX[effectFrame], 200 + offsetY[effectFrame], 200);
          break;
        }
      case 3:
        {
          frames = new byte[]{0, 1, 0, 1, 0};
          byte[] offsetX = {0, 0, 16, 48, 96};
          byte[] offsetY = {0, 0, 0, 0, 0};
          paintTrailEffect(frames[effectFrame], 0 + offsetX[effectFrame], 205 + offsetY[effectFrame], 200);
          break;
        }
      case 4:
        {
          frames = new byte[]{0, 1, 2, 3};
          byte[] offsetX = {0, -24, -44, -16};
          byte[] offsetY = {0, 3, 36, 40};
          paintSweepEffect(frames[effectFrame], 83 + offsetX[effectFrame], 197 + offsetY[effectFrame], 200);
          break;
        }
      case 5:
        frames = new byte[]{0, 0, 0, 0, 0, 1, 2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4};
        if (bombPlayed) {
          paintBombEffect(frames[effectFrame], 120, 151, 100);
        }
        break;
      case 6:
        // Three springs drift 35 px up and left per paint from springX, springY.
        frames = new byte[]{0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1, 0, 1, 0};
        drawSpring(springX, springY);
        drawSpring(springX + 93, springY + 12);
        drawSpring(springX - 12, springY + 93);
        springX -= 35;
        springY -= 35;
        break;
      default:
        break;
    }
    // The effect ends and its frame resets once the table is used up.
    if (++effectFrame >= frames.length) {
      effectFrame = 0;
      effectActive = false;
    }
  }

  public void paintShineEffect(int frame, int x, int y, int layer) {}

  public void paintGlowEffect(int frame, int x, int y, int layer) {}

  public void paintFlashEffect(int frame, int x, int y, int layer) {}

  public void paintTrailEffect(int frame, int x, int y, int layer) {}

  public void paintSweepEffect(int frame, int x, int y, int layer) {}

  public void paintBombEffect(int frame, int x, int y, int layer) {
    int[][] frames = {{0, 0, 24, 25}, {0, 0, 34, 35}, {34, 0, 60, 56}, {94, 0, 63, 59}, {157, 0, 68, 52}};
    // The projectile drops 20 px per paint and is drawn while y stays at or below 160, which takes
    // eight paints.
    if ((rocketY += 20) <= 160) {
      RenderManager.enqueueSpriteInts(90, 120, rocketY, frames[0], 3, (byte) 0, 900);
      blastStep = 1;
      blastStepLeft = 1;
      blastStepRight = 1;
    } else {
      // After impact the centre, lower-left and lower-right blasts start one paint apart, and each
      // steps through frames 2 and 3.
      if (++blastStep < frames.length - 1) {
        RenderManager.enqueueSpriteInts(0, 120, 151, frames[blastStep], 3, (byte) 0, 900);
      }
      if (blastStep >= frames.length - 2 && ++blastStepLeft < frames.length - 1) {
        RenderManager.enqueueSpriteInts(0, 100, 179, frames[blastStepLeft], 3, (byte) 0, 900);
      }
      if (blastStepLeft >= frames.length - 2) {
        if (++blastStepRight >= frames.length - 1) {
          // When the right blast ends, every seat other than lastPlayer shakes and plays animation
          // 4; the counters reset and images 90 and 0 are unloaded for the next bomb.
          for (int i = 0; i < players.length; i++) {
            if (i != lastPlayer) {
              shaking = true;
              players[i].setAnim(4);
            }
          }
          rocketY = 0;
          blastStep = 1;
          blastStepLeft = 1;
          blastStepRight = 1;
          RenderManager.unloadImage(90);
          RenderManager.unloadImage(0);
          bombPlayed = false;
          return;
        }
        RenderManager.enqueueSpriteInts(0, 140, 179, frames[blastStepRight], 3, (byte) 0, 900);
      }
    }
  }

  public void drawSpring(int x, int y) {
    RenderManager.enqueueSprite(11, x, y, 3, (byte) 0, 900);
  }

  public void showToast(String text) {
    // Restarts the popup from frame 0.
    toastFrame = 0;
    popupVisible = true;
    this.toastText = text;
  }

  public void drawPopup(int x, int y) {
    // Height grows 7 px per frame from 0 to 21 at frame 3, holds through frame 7, then shrinks to
    // 14, 7 and 0. The text shows only while the popup is fully open.
    int height = 7 * (toastFrame < 3 ? toastFrame : toastFrame < 8 ? 3 : 10 - toastFrame);
    RenderManager.enqueueFlaggedRect((byte) 1, x, y - height / 2, 240, height, true, 20, 5795269, 150);
    RenderManager.enqueueFlaggedRect((byte) 1, x - 1, y - height / 2, 241, height - 1, false, 20, 16777215, 150);
    if (toastFrame >= 3 && toastFrame < 8) {
      RenderManager.enqueueText((byte) 4, toastText, 120, y - 8, 17, 16777215, 150);
    }
    if (++toastFrame >= 11) {
      popupVisible = false;
      toastFrame = 0;
    }
  }

  static void announce(String text, Player player) {
    // Seat 0 never gets a bubble.
    if (player.seat == 0) {
      return;
    }
    chatText = text;
    chatLength = text.length();
    chatTimer = 10;
    chatLineHeight = CardGameCanvas.font.getHeight() + 1;
    // Width is up to five characters of a fixed reference glyph plus 4 px; height is one line per
    // five characters, rounded up, plus 2 px. Example: 7 characters make two lines.
    chatWidth = Math.min(chatLength, 5) * CardGameCanvas.font.charWidth('\u5b57') + 4;
    chatHeight = (chatLength + 5 - 1) / 5 * chatLineHeight + 2;
    // Side is the seat's layout position: 1 places the bubble on the left, 2 centred at the top,
    // and 3 on the right with its right edge at x 151.
    chatSide = Player.seatLayout[playerCount - 3][player.seat];
    switch (chatSide) {
      case 1:
        chatX = 92;
        chatY = 141;
        break;
      case 2:
        chatX = 120 - chatWidth / 2;
        chatY = 150;
        break;
      case 3:
        chatX = 151 - chatWidth;
        chatY = 141;
        break;
      default:
        break;
    }
  }

  public void paintChat() {
    // Bubbles are hidden while a message is shown or pending; each paint uses one of the 10 ticks.
    if (state != STATE_MESSAGE && nextState != STATE_MESSAGE) {
      if (chatTimer > 0) {
        chatTimer--;
        drawBubble(chatX, chatY, chatWidth, chatHeight, chatSide);
        int start = 0;
        int line = 0;
        int end;
        // Splits the text into five-character lines; 7 characters draw as 0..5 and 5..7.
        do {
          end = Math.min(start + 5, chatLength);
          chatLine = chatText.substring(start, end);
          RenderManager.enqueueText((byte) 4, chatLine, chatX + 2, chatY + line * chatLineHeight + 2, 20, 16777215, 600);
          start = end;
          line++;
        } while (end < chatLength);
        return;
      }
      return;
    }
  }

  public void drawBubble(int x, int y, int width, int height, int side) {
    // A filled box and then a white outline, both on layer 600 with the text.
    RenderManager.enqueueFlaggedRect((byte) 0, x, y, width, height, true, 20, 9201529, 600);
    RenderManager.enqueueFlaggedRect((byte) 0, x, y, width, height, false, 20, 16777215, 600);
    int tailX = 0;
    int tailY = 0;
    switch (side) {
      case 1:
        tailX = -4;
        tailY = 5;
        break;
      case 2:
        tailX = width / 2 - 4;
        tailY = -4;
        break;
      case 3:
        tailX = width;
        tailY = 5;
        break;
      default:
        break;
    }
    // The tail sits 4 px left of the box for side 1, centred above it for side 2 and on the right
    // edge for side 3. Side must be 1..3 because of the side - 1 index.
    RenderManager.enqueueSpriteBytes(10, x + tailX, y + tailY, tailFrames[side - 1], 20, (byte) 0, 600);
  }

  public void buyItem(int item) {
    // Stock 9 marks an item as owned; buying it again only shows a toast.
    if (itemStock[item] == 9) {
      showToast("\u5df2\u8d2d\u4e70");
      return;
    }
    int[] prices = {2, 1500, 2, 4000, 2000, 8000};
    // Price indexed by item; gold is deducted only when enough is held.
    if (canvas.gold >= prices[item]) {
      canvas.gold -= prices[item];
      itemStock[item] = 9;
      showToast("\u8d2d\u4e70\u6210\u529f");
    } else {
      showToast("\u91d1\u5e01\u4e0d\u8db3");
    }
  }

  public void consumeItem(int item) {
    // Records the use and copies itemStock[item] into column 2 + item of player 0's campaign row,
    // so save writes it.
    itemUsed[item]++;
    itemStock[item]--;
    itemStock[item] = 9;
    if (playerCount == 3) {
      campaignThree[players[0].code][2 + item] = itemStock[item];
    } else {
      campaignFour[players[0].code][2 + item] = itemStock[item];
    }
  }

  public void equipItem(int item) {
    // Each item works once per hand, and item 4 up to five times, because newGame clears itemUsed.
    // Item 0 sets seat 0's multiplier to 2; 1 sets the bid seed to 0 so seat 0 bids first; 2
    // switches to screen 27; 3 moves the jokers in the deck to seat 0; 4 doubles the stake at
    // once; 5 clears every opponent's active flag.
    switch (item) {
      case 0:
        if (itemUsed[item] == 0) {
          players[0].multiplier = 2;
          consumeItem(item);
          showToast("\u5df2\u88c5\u5907");
          break;
        }
        showToast("\u5df2\u88c5\u5907");
        break;
      case 1:
        if (itemUsed[item] == 0) {
          firstBidSeed = 0;
          consumeItem(item);
          showToast("\u5df2\u88c5\u5907");
          break;
        }
        showToast("\u5df2\u88c5\u5907");
        break;
      case 2:
        if (itemUsed[item] == 0) {
          canvas.itemLocked = false;
          CardGameCanvas.setScreen((byte) 27);
          consumeItem(item);
          showToast("\u5df2\u88c5\u5907");
        }
        break;
      case 3:
        if (itemUsed[item] == 0) {
          stackJokers();
          consumeItem(item);
          showToast("\u5df2\u88c5\u5907");
          break;
        }
        showToast("\u5df2\u88c5\u5907");
        break;
      case 4:
        if (itemUsed[item] < 5) {
          multiplier *= 2;
          shownMultiplier = multiplier;
          consumeItem(item);
          showToast("\u5df2\u88c5\u5907");
          break;
        }
        showToast("\u5df2\u88c5\u5907");
        break;
      case 5:
        if (itemUsed[item] == 0) {
          for (int i = 1; i < players.length; i++) {
            players[i].active = false;
          }
          consumeItem(item);
          showToast("\u5df2\u88c5\u5907");
          break;
        }
        showToast("\u5df2\u88c5\u5907");
        break;
      default:
        break;
    }
  }

  // Moves the jokers to the deck positions that are dealt to the first player.
  public void stackJokers() {
    // Jokers are found in deck order and stored as byte positions, which is enough for a 108-card
    // deck.
    byte found = 0;
    byte[] jokerPositions = new byte[playerCount == 3 ? 2 : 4];
    for (int i = 0; i < deck.length; i++) {
      if (deck[i] == 52 || deck[i] == 53) {
        jokerPositions[found] = (byte) i;
        found++;
      }
    }
    byte target = 0;
    // Targets 0, playerCount, 2 * playerCount and so on are the positions dealCards gives to seat
    // 0. Example: three players with jokers at 20 and 45 have them swapped to 0 and 3. This must
    // run before dealCards to have an effect.
    for (int i = 0; i < jokerPositions.length; i++) {
      byte card = deck[target];
      deck[target] = deck[jokerPositions[i]];
      deck[jokerPositions[i]] = card;
      target += playerCount;
    }
  }

  public void loadSlot(boolean stats, int count, int slot) {
    short[] slotData;
    // Campaign rows supply the stage, story flag and item stock. The count argument picks the
    // table and must match playerCount, which createPlayers uses for the seat count.
    if (!stats) {
      if (count == 3) {
        slotData = campaignThree[slot];
      } else {
        slotData = campaignFour[slot];
      }
      stage = (byte) slotData[1];
      storyFlag = (byte) slotData[count == 3 ? 11 : 12];
      for (int i = 0; i < 6; i++) {
        itemStock[i] = slotData[2 + i];
      }
    } else if (count == 3) {
      slotData = statsThree[slot];
    } else {
      slotData = statsFour[slot];
    }
    // Characters come from the canvas per slot and are kept for restartPlayers.
    seatCharacters = canvas.pickCharacters(slot);
    createPlayers(seatCharacters);
    // Campaign restores every seat's score from columns 8 onward; statistics restore only seat 0's
    // score from column 1.
    if (!stats) {
      for (int i = 0; i < players.length; i++) {
        players[i].score = slotData[8 + i];
      }
      return;
    }
    players[0].score = slotData[1];
  }

  public void restartPlayers() {
    // Needs seatCharacters from an earlier loadSlot; the scores survive the rebuild through
    // savedScores.
    for (int i = 0; i < players.length; i++) {
      savedScores[i] = players[i].score;
    }
    createPlayers(seatCharacters);
    for (int i = 0; i < players.length; i++) {
      players[i].score = savedScores[i];
    }
  }

  private void deleteStore() {
    // Closes before deleting; if no store is open yet, the close fails and its exception is
    // printed.
    try {
      this.store.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      RecordStore.deleteRecordStore("FWSG");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void openStore() {
    try {
      // The true flag creates the store when it does not exist.
      this.store = RecordStore.openRecordStore("FWSG", true);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void save() {
    // Deleting first makes the new record the only one, with id 1, as load expects.
    deleteStore();
    openStore();
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Layout: campaignThree (120 shorts), campaignFour (130), statsThree (60) and statsFour
      // (60), then one settings byte, 741 bytes in all. load reads them in the same order.
      for (int i = 0; i < campaignThree.length; i++) {
        for (int j = 0; j < campaignThree[i].length; j++) {
          out.writeShort(campaignThree[i][j]);
        }
      }
      for (int i = 0; i < campaignFour.length; i++) {
        for (int j = 0; j < campaignFour[i].length; j++) {
          out.writeShort(campaignFour[i][j]);
        }
      }
      for (int i = 0; i < statsThree.length; i++) {
        for (int j = 0; j < statsThree[i].length; j++) {
          out.writeShort(statsThree[i][j]);
        }
      }
      for (int i = 0; i < statsFour.length; i++) {
        for (int j = 0; j < statsFour[i].length; j++) {
          out.writeShort(statsFour[i][j]);
        }
      }
      out.writeByte(CardGameCanvas.settingsFlag);
      byte[] data = bytes.toByteArray();
      bytes.close();
      out.close();
      // The store is closed after writing and also on failure.
      store.addRecord(data, 0, data.length);
      store.closeRecordStore();
      return;
    } catch (Exception e) {
      try {
        store.closeRecordStore();
      } catch (Exception closeError) {}
      e.printStackTrace();
    }
  }

  public boolean load() {
    openStore();
    try {
      // Record 1 holds the whole save; a missing store or record throws, and the method returns
      // false.
      ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
      DataInputStream in = new DataInputStream(bytes);
      for (int i = 0; i < campaignThree.length; i++) {
        for (int j = 0; j < campaignThree[i].length; j++) {
          campaignThree[i][j] = in.readShort();
        }
      }
      for (int i = 0; i < campaignFour.length; i++) {
        for (int j = 0; j < campaignFour[i].length; j++) {
          campaignFour[i][j] = in.readShort();
        }
      }
      for (int i = 0; i < statsThree.length; i++) {
        for (int j = 0; j < statsThree[i].length; j++) {
          statsThree[i][j] = in.readShort();
        }
      }
      for (int i = 0; i < statsFour.length; i++) {
        for (int j = 0; j < statsFour[i].length; j++) {
          statsFour[i][j] = in.readShort();
        }
      }
      // Read in exactly the order save wrote.
      CardGameCanvas.settingsFlag = in.readByte();
      bytes.close();
      in.close();
      store.closeRecordStore();
      return true;
    } catch (Exception e) {
      try {
        store.closeRecordStore();
      } catch (Exception closeError) {}
      e.printStackTrace();
      return false;
    }
  }

  private void paintSkillAnim(int left, int right, int style) {
    int layout = 3;
    canvas.drawBackground(0);
    // Burst frames come from image 78: first the centre burst, then the lower-left one and then
    // the lower-right one, each starting as the previous one reaches its last frame.
    int[][] frames = {{23, 22, 16, 16}, {62, 5, 56, 52}, {122, 2, 56, 56}, {180, 0, 60, 60}};
    // Shard image per skill kind; 16 means no shards are drawn.
    byte[] sparkImages = {16, 15, 81, 88, 16, 16};
    if (sparkImages[left] != 16) {
      for (int i = 0; i < players.length; i++) {
        drawShards(players[i].labelX + 9, players[i].labelY - 46, RenderManager.getImage(sparkImages[left]).getWidth(), RenderManager.getImage(sparkImages[left]).getHeight(), sparkFrame, sparkImages[left], 1000);
      }
    }
    if (++sparkFrame > 2) {
      sparkFrame = 0;
    }
    // burstStep counts up from 0, so the centre burst shows frames 1..3; burstDone is set when the
    // lower-right burst passes frame 3.
    if (++burstStep < frames.length) {
      RenderManager.enqueueSpriteInts(78, 120, 151, frames[burstStep], 3, (byte) 0, 900);
    }
    if (burstStep >= frames.length - 1 && ++burstStepLeft < frames.length) {
      RenderManager.enqueueSpriteInts(78, 100, 179, frames[burstStepLeft], 3, (byte) 0, 900);
    }
    if (burstStepLeft >= frames.length - 1) {
      if (++burstStepRight < frames.length) {
        RenderManager.enqueueSpriteInts(78, 140, 179, frames[burstStepRight], 3, (byte) 0, 900);
      } else {
        burstDone = true;
      }
    }
    // After the bursts, backdrop tiles scroll left by half a tile per paint and wrap at one tile;
    // 240 / width + 3 tiles cover the screen while shifted.
    if (burstDone) {
      for (int i = 0; i < 240 / RenderManager.getImage(backdropImages[left]).getWidth() + 3; i++) {
        RenderManager.enqueueSprite(backdropImages[left], scrollX + i * RenderManager.getImage(backdropImages[left]).getWidth(), 140, 17, (byte) 0, 700);
      }
      scrollX -= RenderManager.getImage(backdropImages[left]).getWidth() / 2;
      if (scrollX <= 0 - RenderManager.getImage(backdropImages[left]).getWidth()) {
        scrollX = 0;
      }
      switch (layout) {
        case 2:
        case 3:
        case 4:
          // The left portrait slides right 20 px per paint until it passes its width minus 10, and
          // the right one slides left 15 px until it is within its width of the right edge. The
          // pose then holds for 10 paints before the counters reset, the images are unloaded and
          // the state goes to the burst or back to play.
          RenderManager.enqueueSprite(leftImages[left], leftX, 140, 24, (byte) 0, 800);
          RenderManager.enqueueSprite(rightImages[right], rightX, 160 + RenderManager.getImage(rightImages[right]).getHeight() / 2 / 2 - 20, 20, (byte) 0, 800);
          if (leftX <= RenderManager.getImage(leftImages[left]).getWidth() - 10) {
            leftX += 20;
          }
          if (rightX >= 240 - RenderManager.getImage(rightImages[right]).getWidth()) {
            rightX -= 15;
            return;
          }
          if (++holdTicks >= 10) {
            burstStep = 0;
            burstStepLeft = 0;
            burstStepRight = 0;
            holdTicks = 0;
            leftX = 0;
            burstDone = false;
            rightX = 240;
            RenderManager.unloadImage(leftImages[left]);
            RenderManager.unloadImage(rightImages[right]);
            RenderManager.unloadImage(backdropImages[left]);
            if (burstPending) {
              setState(STATE_BURST);
              return;
            }
            setState(STATE_PLAY);
          }
          return;
        case 6:
        case 7:
        case 8:
          RenderManager.enqueueSprite(leftImages[left], leftX, 140, 24, (byte) 0, 800);
          RenderManager.enqueueSprite(rightImages[right], rightX, 160 + RenderManager.getImage(rightImages[right]).getHeight() / 2 / 2 - 20, 20, (byte) 0, 800);
          if (leftX <= 230) {
            leftX += 40;
          }
          if (rightX >= 20) {
            rightX -= 35;
            return;
          }
          if (++holdTicks >= 10) {
            burstStep = 0;
            burstStepLeft = 0;
            burstStepRight = 0;
            holdTicks = 0;
            leftX = 0;
            burstDone = false;
            rightX = 240;
            RenderManager.unloadImage(leftImages[left]);
            RenderManager.unloadImage(rightImages[right]);
            RenderManager.unloadImage(backdropImages[left]);
            if (burstPending) {
              setState(STATE_BURST);
              return;
            }
            setState(STATE_PLAY);
          }
          return;
        default:
          {
            int[][] leftClips = {{0, 0, RenderManager.getImage(leftImages[left]).getWidth(), 14}, {0, 0, RenderManager.getImage(leftImages[left]).getWidth(), 28},
                {0, 0, RenderManager.getImage(leftImages[left]).getWidth(), 42}, {0, 0, RenderManager.getImage(leftImages[left]).getWidth(), 56},
                {0, 0, RenderManager.getImage(leftImages[left]).getWidth(), 73}};
            int[][] rightClips = {{0, RenderManager.getImage(rightImages[right]).getHeight() - RenderManager.getImage(rightImages[right]).getHeight() / 5,
                RenderManager.getImage(rightImages[right]).getWidth(), RenderManager.getImage(rightImages[right]).getHeight() / 5},
                {0, RenderManager.getImage(rightImages[right]).getHeight() - RenderManager.getImage(rightImages[right]).getHeight() / 4, RenderManager.getImage(rightImages[right]).getWidth(),
                RenderManager.getImage(rightImages[right]).getHeight() / 4},
                {0, RenderManager.getImage(rightImages[right]).getHeight() - RenderManager.getImage(rightImages[right]).getHeight() / 3, RenderManager.getImage(rightImages[right]).getWidth(),
                RenderManager.getImage(rightImages[right]).getHeight() / 3},
                {0, RenderManager.getImage(rightImages[right]).getHeight() - RenderManager.getImage(rightImages[right]).getHeight() / 2, RenderManager.getImage(rightImages[right]).getWidth(),
                RenderManager.getImage(rightImages[right]).getHeight() / 2},
                {0, RenderManager.getImage(rightImages[right]).getHeight() - RenderManager.getImage(rightImages[right]).getHeight(), RenderManager.getImage(rightImages[right]).getWidth(),
                RenderManager.getImage(rightImages[right]).getHeight()}};
            RenderManager.enqueueSpriteInts(leftImages[left], 0, 140 + RenderManager.getImage(leftImages[left]).getHeight(), leftClips[revealStep], 36, (byte) 0, 800);
            RenderManager.enqueueSpriteInts(rightImages[right], 240, 160 + RenderManager.getImage(rightImages[right]).getHeight() / 2 / 2 - 20, rightClips[revealStep], 24, (byte) 0, 800);
            if (revealStep < rightClips.length - 1) {
              revealStep++;
              return;
            }
            if (++holdTicks >= 10) {
              revealStep = 0;
              burstStep = 0;
              burstStepLeft = 0;
              burstStepRight = 0;
              holdTicks = 0;
              leftX = 0;
              burstDone = false;
              rightX = 240;
              RenderManager.unloadImage(leftImages[left]);
              RenderManager.unloadImage(rightImages[right]);
              RenderManager.unloadImage(backdropImages[left]);
              if (burstPending) {
                setState(STATE_BURST);
                return;
              }
              setState(STATE_PLAY);
            }
            return;
          }
      }
    }
  }

  // Each piece is five bytes: frame, x offset, y offset, mirrored x offset, transform.
  private void drawDebris(int x, int y, int pattern, boolean mirrored, int layer) {
    byte[] pieces = null;
    switch (pattern) {
      case 0:
        pieces = new byte[]{0, 6, -14, 26, 0, 0, 32, -26, 0, 0, 1, 0, -29, 40, 0, 1, 29, 0, 11, 0, 3, 38, -7, 7, 0};
        break;
      case 1:
        pieces = new byte[]{1, 7, -16, 26, 0, 2, 0, -27, 37, 0, 2, 28, -38, 9, 0, 3, 24, -28, 14, 0, 1, 22, -5, 11,
            0, 3, 22, 0, 16, 0, 2, 2, -13, 35, 0, 1, 33, -33, 0, 0};
        break;
      case 2:
        pieces = new byte[]{3, 0, -15, 37, 0, 3, 8, -7, 29, 0, 3, 31, -32, 6, 0, 3, 27, -22, 10, 0, 3, 35, -2, 2, 0,
            3, 23, 0, 14, 0, 2, 36, -25, 0, 0};
        break;
      default:
        break;
    }
    for (int i = 0; i < pieces.length; i += 5) {
      // The x offset comes from byte 1, or from byte 3 when mirrored, and the transform byte is
      // XORed with 1 when mirrored.
      RenderManager.enqueueSpriteRegion(85, x + pieces[i + (!mirrored ? 1 : 3)], y + pieces[i + 2], debrisFrames[pieces[i]][0], debrisFrames[pieces[i]][1], debrisFrames[pieces[i]][2],
          debrisFrames[pieces[i]][3], 36, (byte) (mirrored ? pieces[i + 4] ^ 1 : pieces[i + 4]), layer);
    }
  }

  public void paintBombShake() {
    // Each seat's debris point comes from its layout position; the side positions sit 42 px lower
    // in four-player games.
    for (int i = 0; i < players.length; i++) {
      switch (Player.seatLayout[Player.mode - 3][players[i].seat]) {
        case 0:
          if (Player.mode - 3 == 0) {
            shakeX = 9;
            shakeY = 303;
            break;
          }
          shakeX = 9;
          shakeY = 303;
          break;
        case 1:
          if (Player.mode - 3 == 0) {
            shakeX = 9;
            shakeY = 141;
            break;
          }
          shakeX = 9;
          shakeY = 183;
          break;
        case 2:
          shakeX = 81;
          shakeY = 120;
          break;
        case 3:
          if (Player.mode - 3 == 0) {
            shakeX = 151;
            shakeY = 141;
            break;
          }
          shakeX = 151;
          shakeY = 183;
          break;
        default:
          break;
      }
      byte[] frames = {0, 1, 2};
      // The seat that played the bomb gets no debris.
      if (i != lastPlayer) {
        drawDebris(shakeX, shakeY - 50, frames[shakeFrame], true, 200);
      }
    }
    // The shake lasts two paints, then shaking is cleared.
    if (++shakeFrame >= 2) {
      shakeFrame = 0;
      shaking = false;
    }
  }

  private void paintBurst(int first, int last) {
    canvas.drawBackground(0);
    // Twenty paints: the first card for frames 0..9, the flash growing and shrinking over frames
    // 10..16, and the second card for frames 17..19. The burst flag then clears and play resumes.
    if (burstTimer < 10) {
      drawCard(120, 240, first, 300, 3);
    }
    if (burstTimer >= 10 && burstTimer < 17) {
      byte[] order = {0, 1, 2, 3, 2, 1, 0};
      RenderManager.enqueueSpriteInts(47, 120, 240, flashFrames[order[flashIndex]], 3, (byte) 0, 299);
      flashIndex++;
    }
    if (burstTimer >= 17) {
      drawCard(120, 240, last, 300, 3);
    }
    if (++burstToggle >= 2) {
      burstToggle = 0;
    }
    if (++burstTimer >= 20) {
      burstTimer = 0;
      burstToggle = 0;
      flashIndex = 0;
      burstPending = false;
      setState(STATE_PLAY);
    }
  }

  private void drawShards(int x, int y, int width, int height, int pattern, byte imageId, int layer) {
    // Each shard is the whole image (frame 0), offset by bytes 1 and 2 of its five-byte entry and
    // transformed by byte 4.
    int[][] frames = {{0, 0, width, height}};
    byte[] pieces = null;
    switch (pattern) {
      case 0:
        pieces = new byte[]{0, 44, -11, 0, 0, 0, 0, -10, 44, 0, 0, 21, 0, 23, 0, 0, 21, -23, 23, 0};
        break;
      case 1:
        pieces = new byte[]{0, 24, -24, 8, 0, 0, 32, -4, 0, 0, 0, 0, -17, 32, 0, 0, 9, 0, 23, 0};
        break;
      case 2:
        pieces = new byte[]{0, 7, -22, 24, 0, 0, 0, -3, 31, 0, 0, 22, 0, 9, 0, 0, 31, -17, 0, 0};
        break;
      default:
        break;
    }
    for (int i = 0; i < pieces.length; i += 5) {
      RenderManager.enqueueSpriteRegion(imageId, x + pieces[i + 1], y + pieces[i + 2], frames[pieces[i]][0], frames[pieces[i]][1], frames[pieces[i]][2], frames[pieces[i]][3], 36,
          pieces[i + 4], layer);
    }
  }
}
