/**
 * Holds one seat's hand, selection, energy and animation for a card-shedding game, along with the
 * human input handlers and the computer player's bidding and move choice. Hands are stored as card
 * ids in slots and turned into 15-entry per-rank count arrays through GameScreen.countRanks and
 * cardRank. Moves are byte descriptors whose first entry is a kind code: 1 joker pair, 2 four or
 * more of a rank, 3 single, 4 pair, 5 pair run, 6 triple, 7 triple with pair, 8 triple run, 9 and
 * 11 triple runs with pairs or singles, 10 triple with single, 12 single run, 13 and 14 a four
 * with two singles or two pairs. A greedy breakdown (findAction driving search, applyAction and
 * generateMoves) counts how many moves a hand needs, and chooseAction, bestMove, pickMove and
 * buildMove use that count to decide what to lead or answer. Chosen moves leave the hand through
 * playCombination or playSelected, which update GameScreen's table state and the static tally that
 * every seat shares.
 */
public class Player {
   /**
    * Index into GameScreen.players; seat 0 is driven by handleKey and handleTouch, while
    * takeAction and chooseBid do nothing for it.
    */
   byte seat;
   /**
    * Role 0 is the seat findLandlord returns; chooseAction branches on roles 0 to 3, and skill
    * targeting treats every nonzero role as opposed to role 0.
    */
   byte role;
   /**
    * Set whenever this seat plays or passes; the copy skill (useSkill action 4) clears it on the
    * seat whose play it copies.
    */
   boolean hasPlayed;
   /**
    * Derived from code in the constructor; picks the portrait tile, the row of chatLines and, for
    * computer seats, the skill kind.
    */
   byte baseCharacter;
   byte code;
   /**
    * While set, takeAction spends this seat's next turn on a pass and clears it, and handleKey
    * refuses to play selected cards; skills 3, 5 and 7 set it.
    */
   boolean forced;
   boolean active;
   /**
    * Set on every path through takeAction; the skill branch there runs only when it is still false
    * on entry.
    */
   boolean done;
   /**
    * Skill charge from 0 to 4: the seat at screen.currentPlayer gains its multiplier when a play
    * is made over an existing combination, capped at 4, and useSkill resets it to 0. A value of 4
    * enables skills and the full-bar drawing.
    */
   byte energy;
   /**
    * Energy gained per bonus: 1, or 2 for code 12.
    */
   byte multiplier;
   /**
    * Empty entries; no shown code reads them.
    */
   static String[] characterNames = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", ""};
   /**
    * Indexed by baseCharacter; entry 0 is announced when leading with rank above 7, entry 1 when
    * answering with rank above 7, and entry 2 by the player at screen.currentPlayer when their
    * combination of rank above 7 is covered.
    */
   static String[][] chatLines;
   byte playCount;
   byte dealtCount;
   /**
    * 33 slots of {card id, selected flag}. Cards occupy slots 0 to count-1, emptied slots hold -1,
    * and a flag of 1 marks a card raised for playing.
    */
   byte[][] slots;
   /**
    * Number of cards in the hand; slots from this index on are not part of it.
    */
   byte count;
   /**
    * Cards of this seat's latest play, valid up to removedCount and sorted by sortCardsByCount; a
    * removedCount of 0 stands for a pass or a rejected play.
    */
   byte[] removed;
   byte removedCount;
   int score;
   int roundScore;
   int bid;
   int panelStep;
   int targetStep;
   int targetDisplay;
   int stepDirection;
   int displayMode;
   byte unusedI;
   /**
    * Hand geometry from layoutCards: card i is drawn at baseX + i*stepX, baseY + i*stepY, and the
    * bottom hand's overflow row starts at wrapX, wrapY.
    */
   int baseX;
   int baseY;
   int stepX;
   int stepY;
   int wrapX;
   int wrapY;
   /**
    * Geometry of the played cards from layoutPlayed, with a second row at wrapStartX, wrapStartY
    * when more than 17 were played.
    */
   int startX;
   int startY;
   int startStep;
   int playedStepY;
   int wrapStartX;
   int wrapStartY;
   GameScreen screen;
   /**
    * Seat count, 3 or 4, since seatLayout has rows only for those; it chooses the layout row, the
    * joker rules and the searches used only with three seats.
    */
   static byte mode;
   /**
    * Per-rank count of cards played by all seats, added by accumulate and read by remainingHand;
    * shared across every Player.
    */
   static byte[] tally;
   /**
    * Static spacing between hand cards; layoutCards for any nonzero seat overwrites it, so the
    * bottom hand and the played rows use whatever value the last such call left.
    */
   public static int cardSpacing;
   /**
    * The literals 25, 35, 5 and 17 in the layout and hit-test code carry these same values.
    */
   public static final int CARD_WIDTH = 25;
   public static final int CARD_HEIGHT = 35;
   public static final int SPREAD_STEP = 5;
   public static final int MAX_VISIBLE = 17;
   /**
    * Row mode-3, column seat gives the screen position: 0 the bottom hand, 1 a column near x 36, 2
    * a row at y 181, 3 a column near x 172.
    */
   static byte[][] seatLayout;
   /**
    * Move counter bumped by search; every caller zeroes it first, so countMoves, bestMove,
    * bestAfter and isStrong all overwrite it.
    */
   int calls;
   /**
    * Set to 2 when findAction finds a joker pair and to 1 when it finds four or more of a rank,
    * and never cleared there, so any search of a hand holding one leaves it set. A nonzero value
    * turns the beaten-player animation 2 into 4, and animate resets it to 0 once that animation
    * ends.
    */
   int source;
   int cursor;
   /**
    * Written just before entering a skill state: the skill's kind and a random roll from 0 to 9.
    */
   static byte pendingKind;
   static int rollValue;
   /**
    * Card values recorded by skills 1 and 0, even when the hand is too small for the card to move.
    */
   static int lastLowestCard;
   static int lastHighestCard;
   public int labelX;
   public int labelY;
   public static final byte KIND_NONE = 0;
   public static final byte KIND_SINGLE = 1;
   public static final byte KIND_PAIR = 2;
   public static final byte KIND_TRIPLE = 3;
   public static final byte KIND_QUAD = 4;
   /**
    * setAnim writes requestedAnim; animate adopts it on its next tick and restarts animTick.
    */
   byte currentAnim;
   byte requestedAnim;
   byte animFrame;
   byte animTick;
   boolean flashing;
   byte flashTick;
   /**
    * Set in the constructor for the seat at layout position 1.
    */
   boolean locked;

   /**
    * Codes 6 to 12 map to a baseCharacter, with code 12 also doubling the multiplier; other codes
    * are used directly, so code 10 gives baseCharacter 2 with multiplier 1 and code 3 gives
    * baseCharacter 3.
    */
   public Player(GameScreen screen, int seat, int code) {
      this.active = true;
      this.multiplier = 1;
      this.playCount = 0;
      this.slots = new byte[33][2];
      this.removed = new byte[33];
      this.score = 0;
      this.roundScore = 0;
      this.calls = 0;
      this.source = 0;
      this.cursor = 0;
      this.flashing = false;
      this.flashTick = 0;
      this.screen = screen;
      this.seat = (byte)seat;
      this.code = (byte)code;
      switch (this.code) {
         case 6:
            this.baseCharacter = 0;
            break;
         case 7:
            this.baseCharacter = 1;
            break;
         case 8:
            this.baseCharacter = 2;
            break;
         case 9:
            this.baseCharacter = 3;
            break;
         case 10:
            this.baseCharacter = 2;
            break;
         case 11:
            this.baseCharacter = 2;
            break;
         case 12:
            this.multiplier = 2;
            this.baseCharacter = 2;
            break;
         default:
            this.baseCharacter = (byte)code;
      }

      // Reads seatLayout by GameScreen.playerCount instead of mode, so playerCount must be 3 or 4;
      // seat 2 of three or seat 3 of four lands on position 1.
      if (seatLayout[GameScreen.playerCount - 3][this.seat] == 1) {
         this.locked = true;
      }

   }

   /**
    * Places the hand by its seat's layout position, centring it on the count given. Nonzero seats
    * first clamp remaining so only a limited stack is laid out, while the bottom hand keeps its
    * full count and splits it into two rows.
    */
   public void layoutCards(int remaining) {
      // Nonzero seats set the shared cardSpacing to 14 with three seats or 10 with four, and cap
      // the laid-out cards at 25 for seat 2 and at 10 or 17 for the side seats.
      if (this.seat != 0) {
         if (mode - 3 == 0) {
            cardSpacing = 14;
            remaining = Math.min(this.seat == 2 ? 25 : 10, remaining);
         } else {
            cardSpacing = 10;
            remaining = Math.min(this.seat == 2 ? 25 : 17, remaining);
         }
      }

      switch (seatLayout[mode - 3][this.seat]) {
         case 0:
            if (mode - 3 == 0) {
               // First row holds at most 10 cards centred on x 160. With cardSpacing 14 and 17
               // cards: 160 - (9*14 + 25)/2 = 160 - 75 = 85, so the row spans x 85 to 236.
               this.baseX = 160 - ((Math.min(10, remaining) - 1) * cardSpacing + 25) / 2;
               this.baseY = 304;
               this.stepX = cardSpacing;
               if (remaining > 10) {
                  // Overflow row is right-aligned with the first row's right edge. With 17 cards
                  // and spacing 14: 160 + 75 - 6*14 - 25 = 126, so its 7 cards run from 126 to
                  // 235. stepY stays 0 for this position.
                  this.wrapX = 160 + (9 * cardSpacing + 25) / 2 - (remaining - 10 - 1) * cardSpacing - 25;
                  this.wrapY = 285;
               }
               break;
            }

            // Four-seat bottom hand centres up to 17 cards on x 120, with the rest wrapped the
            // same way.
            this.baseX = 120 - ((Math.min(17, remaining) - 1) * cardSpacing + 25) / 2;
            this.baseY = 304;
            this.stepX = cardSpacing;
            if (remaining > 17) {
               this.wrapX = 120 + (16 * cardSpacing + 25) / 2 - (remaining - 17 - 1) * cardSpacing - 25;
               this.wrapY = 285;
            }
            break;
         case 1:
            // Column stacks step 4 down and 2 sideways per card and are centred on y 240; with 10
            // cards baseX is 36 + 5*2 = 46 and baseY is 240 - 20 = 220.
            this.stepX = -2;
            this.stepY = 4;
            this.baseX = 36 - remaining / 2 * this.stepX;
            this.baseY = 240 - remaining / 2 * this.stepY;
            break;
         case 2:
            this.stepX = 4;
            this.baseX = 113 - remaining / 2 * this.stepX;
            this.baseY = 181;
            break;
         case 3:
            this.stepX = 2;
            this.stepY = 4;
            this.baseX = 172 - remaining / 2 * this.stepX;
            this.baseY = 240 - remaining / 2 * this.stepY;
            break;
         default:
            break;
      }

   }

   /**
    * Lays out at most 17 played cards; the x centre depends on the seat's position with three
    * seats, while all four-seat plays are centred on x 113 at y 233. With 5 cards and spacing 14
    * at position 0: 120 - (4*14 + 25)/2 = 120 - 40 = 80.
    */
   public void layoutPlayed(int played) {
      byte visible = (byte)Math.min(17, played);
      if (mode - 3 == 0) {
         switch (seatLayout[mode - 3][this.seat]) {
            case 0:
               this.startX = 120 - ((visible - 1) * cardSpacing + 25) / 2;
               this.startY = 237;
               this.startStep = cardSpacing;
               break;
            case 1:
               this.startX = 12;
               this.startY = 195;
               this.startStep = cardSpacing;
               break;
            case 2:
               this.startX = 113 - ((visible - 1) * cardSpacing + 25) / 2;
               this.startY = 233;
               this.startStep = cardSpacing;
               break;
            case 3:
               // Position 3 right-aligns the played row at x 174 instead of centring it, so 5
               // cards at spacing 14 start at 174 - 81 = 93.
               this.startX = 174 - ((visible - 1) * cardSpacing + 25);
               this.startY = 195;
               this.startStep = cardSpacing;
               break;
            default:
               break;
         }
      } else {
         this.startX = 113 - ((visible - 1) * cardSpacing + 25) / 2;
         this.startY = 233;
         this.startStep = cardSpacing;
      }

      // Extra cards go on a second row 11 px lower at the same starting x.
      if (played > 17) {
         this.wrapStartX = this.startX;
         this.wrapStartY = this.startY + 11;
      }

   }

   /**
    * Plays the human's raised cards if they form a legal combination that beats screen.lastCombo.
    * A rejected selection returns early with the hand untouched and removedCount at 0, which
    * handleKey reads to show a toast.
    */
   public void playSelected() {
      this.removedCount = 0;
      byte[] counts = new byte[15];

      // Sums selected flags by rank over all 33 slots; unselected and empty slots add 0.
      for (int i = 0; i < this.slots.length; ++i) {
         counts[GameScreen.cardRank(this.slots[i][0])] += this.slots[i][1];
      }

      byte[] combo = this.screen.classify(counts);
      // Leading accepts any combination that classify recognises (kind not 0).
      if (this.screen.lastCombo == null) {
         if (combo[0] == 0) {
            return;
         }
      } else {
         // Nothing beats a joker pair. Over a kind-2 play only a joker pair or a bigger kind-2
         // play works; over anything else a joker pair or kind 2 always wins, and other kinds must
         // match the table's kind.
         switch (this.screen.lastCombo[0]) {
            case 1:
               return;
            case 2:
               switch (combo[0]) {
                  case 1:
                     break;
                  case 2:
                     // Between kind-2 plays more cards wins, and with equal counts the higher rank
                     // wins: {2,5,4} is beaten by {2,3,5} or {2,6,4} but not by {2,4,4}.
                     if (combo[2] >= this.screen.lastCombo[2] && (combo[2] != this.screen.lastCombo[2] || combo[1] > this.screen.lastCombo[1])) {
                        break;
                     }

                     return;
                  default:
                     return;
               }
               break;
            default:
               switch (combo[0]) {
                  case 1:
                  case 2:
                     break;
                  case 5:
                  case 8:
                  case 9:
                  case 11:
                  case 12:
                     // Runs and planes (kinds 5, 8, 9, 11, 12) must also have the same length in
                     // entry 2 and a higher top rank in entry 1.
                     if (combo[0] == this.screen.lastCombo[0] && combo[2] == this.screen.lastCombo[2] && combo[1] > this.screen.lastCombo[1]) {
                        break;
                     }

                     return;
                  default:
                     if (combo[0] == this.screen.lastCombo[0] && combo[1] > this.screen.lastCombo[1]) {
                        break;
                     }

                     return;
               }
               break;
         }
      }

      // Moves raised cards into removed and slides every kept card left over the emptied slots;
      // with slots {A, B*, C} (B raised) the result is {A, C, -1}.
      for (int i = 0; i < this.slots.length; ++i) {
         if (this.slots[i][1] == 1) {
            this.removed[this.removedCount++] = this.slots[i][0];
            this.slots[i][0] = -1;
            this.slots[i][1] = 0;
         } else if (i > 0) {
            for (int j = i; j > 0 && this.slots[j - 1][0] == -1; --j) {
               this.slots[j - 1][0] = this.slots[j][0];
               this.slots[j][0] = -1;
            }
         }
      }

      // Only when this play covers an existing combination: if this seat has role 0, or the seat
      // at screen.currentPlayer has role 0, that seat plays its beaten animation and may announce;
      // the energy bonus below applies in either case.
      if (this.screen.lastCombo != null) {
         if (this.role == 0) {
            if (this.source == 0) {
               GameScreen.players[this.screen.currentPlayer].setAnim(2);
            } else {
               GameScreen.players[this.screen.currentPlayer].setAnim(4);
            }

            if (this.screen.lastCombo[1] > 7) {
               GameScreen.announce(chatLines[GameScreen.players[this.screen.currentPlayer].baseCharacter][2], GameScreen.players[this.screen.currentPlayer]);
            }
         } else if (this.screen.currentPlayer == findLandlord()) {
            if (this.source == 0) {
               GameScreen.players[this.screen.currentPlayer].setAnim(2);
            } else {
               GameScreen.players[this.screen.currentPlayer].setAnim(4);
            }

            if (this.screen.lastCombo[1] > 7) {
               GameScreen.announce(chatLines[GameScreen.players[this.screen.currentPlayer].baseCharacter][2], GameScreen.players[this.screen.currentPlayer]);
            }
         }

         // The bonus is skipped when CardGameCanvas.skipBonus is set and granted only in battle
         // modes 0 and 1, then clamped to 4; with multiplier 2 and energy 3 the seat ends at 4.
         if (!CardGameCanvas.skipBonus) {
            if (this.screen.canvas.battleMode == 0 || this.screen.canvas.battleMode == 1) {
               GameScreen.players[this.screen.currentPlayer].energy += GameScreen.players[this.screen.currentPlayer].multiplier;
            }

            if (GameScreen.players[this.screen.currentPlayer].energy > 4) {
               GameScreen.players[this.screen.currentPlayer].energy = 4;
            }
         }
      }

      // Re-classifies the same counts to store as the new table combination; joker pairs and
      // kind-2 plays start their own effects instead of the plain play sound.
      this.screen.lastCombo = this.screen.classify(counts);
      switch (this.screen.lastCombo[0]) {
         case 1:
            this.screen.springX = 240;
            this.screen.springY = 320;
            this.screen.startEffect(6);
            break;
         case 2:
            this.screen.startEffect(5);
            break;
         default:
            SoundPlayer.play(2);
      }

      // Order matters: count must drop before layoutCards, and setLastPlayer and nextTurn run
      // after the hand and tally are up to date.
      this.removed = GameScreen.sortCardsByCount(this.removed, this.removedCount);
      this.count -= this.removedCount;
      this.layoutCards(this.count);
      this.layoutPlayed(this.removedCount);
      this.hasPlayed = true;
      this.accumulate(counts);
      this.screen.setLastPlayer(this.seat);
      this.screen.nextTurn();
      this.screen.sortHand(this);
      this.cursor = 0;
      ++this.playCount;
      this.screen.applyBombMultiplier(this.screen.lastCombo);
   }

   /**
    * Removes cards matching the per-rank counts from the hand and makes them the table
    * combination. The counts array is consumed (decremented to zero), so callers that need it,
    * such as playMove's accumulate call, must use it beforehand. It does not advance the turn.
    */
   public void playCombination(byte[] counts) {
      ++this.playCount;
      this.removedCount = 0;

      // For each held card, any rank that still needs a card and matches takes it and marks the
      // slot -1.
      for (int i = 0; i < this.count; ++i) {
         for (int j = 0; j < counts.length; ++j) {
            if (counts[j] > 0 && GameScreen.cardRank(this.slots[i][0]) == j) {
               this.removed[this.removedCount++] = this.slots[i][0];
               this.slots[i][0] = -1;
               --counts[j];
            }
         }
      }

      // Slides kept cards left over the -1 slots, keeping their order.
      for (int i = 0; i < this.count; ++i) {
         if (i > 0) {
            for (int j = i; j > 0 && this.slots[j - 1][0] == -1; --j) {
               this.slots[j - 1][0] = this.slots[j][0];
               this.slots[j][0] = -1;
            }
         }
      }

      this.count -= this.removedCount;
      // The stored table combination comes from classifying the removed cards themselves.
      this.screen.lastCombo = this.screen.classify(this.screen.countRanks(this.removed, this.removedCount));
      this.removed = GameScreen.sortCardsByCount(this.removed, this.removedCount);
      this.layoutCards(this.count);
      this.layoutPlayed(this.removedCount);
      this.hasPlayed = true;
      this.screen.setLastPlayer(this.seat);
   }

   /**
    * Raises the cards of the move chooseAction picks; it only sets flags, so cards already raised
    * stay raised, and a pass (null) raises nothing.
    */
   public void autoSelect() {
      byte[] cards = new byte[this.count];

      for (int i = 0; i < this.count; ++i) {
         cards[i] = this.slots[i][0];
      }

      byte[] move = this.chooseAction(this.screen.countRanks(cards, this.count));
      if (move != null) {
         byte[] needed = this.expandAction(move);

         for (int i = 0; i < this.count; ++i) {
            for (int j = 0; j < needed.length; ++j) {
               if (needed[j] > 0 && GameScreen.cardRank(this.slots[i][0]) == j) {
                  this.slots[i][1] = 1;
                  --needed[j];
               }
            }
         }

      }
   }

   /**
    * Computer turn: a forced seat passes; otherwise it uses its skill when charged and allowed,
    * else plays or passes through playMove. Seat 0 does nothing here.
    */
   public void takeAction() {
      if (this.seat != 0) {
         if (this.forced) {
            this.forced = false;
            this.skipTurn();
            this.screen.nextTurn();
            return;
         }

         int kind;
         if (this.code == 12) {
            // Code 12 draws a random skill kind from 1 to 8 each turn; the unsigned shift keeps
            // the value non-negative before the modulo.
            kind = (GameScreen.random.nextInt() >>> 1) % 8 + 1;
         } else {
            kind = this.baseCharacter;
         }

         // Skills need the seat active, full energy and a nonzero baseCharacter. Kind 4 copies the
         // table's play, so it is dropped when nothing is on the table or when neither this seat
         // nor the table's owner has role 0.
         if (this.active && this.energy >= 4 && this.baseCharacter != 0) {
            if (kind == 4) {
               if (this.screen.currentPlayer != -1) {
                  if (this.role != 0 && GameScreen.players[this.screen.currentPlayer].role != 0) {
                     this.done = true;
                  }
               } else {
                  this.done = true;
               }
            }
         } else {
            this.done = true;
         }

         // After a skill, pendingKind and rollValue are set and the game enters the skill
         // animation state; the turn continues from there rather than through nextTurn, except for
         // kind 4, which playAction advances itself.
         if (!this.done) {
            this.playAction(kind);
            this.done = true;
            pendingKind = this.baseCharacter;
            rollValue = (GameScreen.random.nextInt() >>> 1) % 10;
            this.setAnim(1);
            GameScreen.setState(GameScreen.STATE_SKILL_ANIM);
         } else {
            this.playMove();
            this.screen.nextTurn();
         }

      }
   }

   /**
    * Skills only work in battle modes 0 and 1. Kind 4 becomes this seat's play, so the turn moves
    * on immediately.
    */
   public void playAction(int action) {
      if (this.screen.canvas.battleMode != 0 && this.screen.canvas.battleMode != 1) {
         return;
      }

      this.useSkill(action, this.skillTarget());
      if (action == 4) {
         this.screen.nextTurn();
      }

   }

   /**
    * Each finder scans ranks upward and so returns the lowest rank that qualifies. findSingle,
    * findPair and findTriple need an exact count, which leaves ranks of four or more to
    * findMultiples.
    */
   public byte[] findSingle(byte[] counts) {
      for (int i = 0; i < counts.length; ++i) {
         if (counts[i] == 1) {
            return new byte[]{3, (byte)i};
         }
      }

      return null;
   }

   public byte[] findPair(byte[] counts) {
      for (int i = 0; i < counts.length; ++i) {
         if (counts[i] == 2) {
            return new byte[]{4, (byte)i};
         }
      }

      return null;
   }

   public byte[] findTriple(byte[] counts) {
      for (int i = 0; i < counts.length; ++i) {
         if (counts[i] == 3) {
            return new byte[]{6, (byte)i};
         }
      }

      return null;
   }

   /**
    * Builds kind 7 from the lowest triple and the lowest isolated pair (a pair not inside a
    * three-pair run), giving {7, triple rank, pair rank}.
    */
   public byte[] findTripleWithSingle(byte[] counts) {
      byte triple = -1;

      for (int i = 0; i < counts.length; ++i) {
         if (counts[i] == 3) {
            triple = (byte)i;
            break;
         }
      }

      if (triple < 0) {
         return null;
      } else {
         byte extra = -1;

         for (int i = 0; i < counts.length; ++i) {
            if (this.isIsolated(counts, i)) {
               extra = (byte)i;
               break;
            }
         }

         if (extra < 0) {
            return null;
         } else {
            return new byte[]{7, triple, extra};
         }
      }
   }

   /**
    * Kind 10: the lowest triple with the lowest single below rank 12.
    */
   public byte[] findTripleWithLowSingle(byte[] counts) {
      byte triple = -1;

      for (int i = 0; i < counts.length; ++i) {
         if (counts[i] == 3) {
            triple = (byte)i;
            break;
         }
      }

      if (triple < 0) {
         return null;
      } else {
         byte extra = -1;

         for (int i = 0; i < counts.length; ++i) {
            if (counts[i] == 1 && i < 12) {
               extra = (byte)i;
               break;
            }
         }

         if (extra < 0) {
            return null;
         } else {
            return new byte[]{10, triple, extra};
         }
      }
   }

   /**
    * Lowest rank with four or more cards, returned as {2, rank, count}.
    */
   public byte[] findMultiples(byte[] counts) {
      for (int i = 0; i < counts.length; ++i) {
         if (counts[i] >= 4) {
            return new byte[]{2, (byte)i, counts[i]};
         }
      }

      return null;
   }

   /**
    * Needs a rank with exactly four and at least two singles; the two lowest singles fill entries
    * 3 and 4, and entry 2 holds the four.
    */
   public byte[] findQuadWithTwoSingles(byte[] counts) {
      byte quad = -1;
      byte[] extras = new byte[15];
      byte extraCount = 0;

      for (int i = 0; i < counts.length; ++i) {
         if (counts[i] == 4) {
            quad = (byte)i;
            break;
         }
      }

      if (quad < 0) {
         return null;
      } else {
         for (int i = 0; i < counts.length; ++i) {
            if (counts[i] == 1) {
               extras[extraCount++] = (byte)i;
            }
         }

         if (extraCount < 2) {
            return null;
         } else {
            byte[] move = new byte[5];
            move[0] = 13;
            move[1] = quad;
            move[2] = 4;

            for (int i = 0; i < 2; ++i) {
               move[3 + i] = extras[i];
            }

            return move;
         }
      }
   }

   /**
    * Same shape as the singles version but uses the two lowest isolated pairs.
    */
   public byte[] findQuadWithTwoPairs(byte[] counts) {
      byte quad = -1;
      byte[] extras = new byte[15];
      byte extraCount = 0;

      for (int i = 0; i < counts.length; ++i) {
         if (counts[i] == 4) {
            quad = (byte)i;
            break;
         }
      }

      if (quad < 0) {
         return null;
      } else {
         for (int i = 0; i < counts.length; ++i) {
            if (this.isIsolated(counts, i)) {
               extras[extraCount++] = (byte)i;
            }
         }

         if (extraCount < 2) {
            return null;
         } else {
            byte[] move = new byte[5];
            move[0] = 14;
            move[1] = quad;
            move[2] = 4;

            for (int i = 0; i < 2; ++i) {
               move[3 + i] = extras[i];
            }

            return move;
         }
      }
   }

   /**
    * Three seats need one card of each joker rank (13 and 14); four seats need two of each.
    */
   public byte[] findJokerPair(byte[] counts) {
      if (mode == 3) {
         if (counts[13] == 1 && counts[14] == 1) {
            return new byte[]{1};
         }
      } else if (counts[13] == 2 && counts[14] == 2) {
         return new byte[]{1};
      }

      return null;
   }

   /**
    * Scans ranks 0 to 11 for consecutive pairs and stops at the first run of three or more. With
    * pairs at ranks 3, 4 and 5 and no pair at 6, the loop breaks at 6 and returns {5, 5, 3}; a
    * shorter run resets the count.
    */
   public byte[] findPairRun(byte[] counts) {
      byte top = 0;
      byte length = 0;

      for (int i = 0; i < 12; ++i) {
         if (counts[i] == 2) {
            top = (byte)i;
            ++length;
         } else {
            if (length > 2) {
               break;
            }

            if (length > 0) {
               length = 0;
            }
         }
      }

      if (length < 3) {
         return null;
      } else {
         return new byte[]{5, top, length};
      }
   }

   /**
    * A run of five or more ranks below 12, where each rank has a single or an isolated pair; a
    * pair only gives up one card, since applyAction for kind 12 removes one per rank.
    */
   public byte[] findSingleRun(byte[] counts) {
      byte top = 0;
      byte length = 0;

      for (int i = 0; i < 12; ++i) {
         if (counts[i] != 1 && !this.isIsolated(counts, i)) {
            if (length > 4) {
               break;
            }

            if (length > 0) {
               length = 0;
            }
         } else {
            top = (byte)i;
            ++length;
         }
      }

      if (length < 5) {
         return null;
      } else {
         return new byte[]{12, top, length};
      }
   }

   /**
    * Two or more consecutive triples below rank 12, as {8, top rank, length}.
    */
   public byte[] findTripleRun(byte[] counts) {
      byte top = 0;
      byte length = 0;

      for (int i = 0; i < 12; ++i) {
         if (counts[i] == 3) {
            top = (byte)i;
            ++length;
         } else {
            if (length > 1) {
               break;
            }

            length = 0;
         }
      }

      if (length <= 1) {
         return null;
      } else {
         return new byte[]{8, top, length};
      }
   }

   /**
    * Kind 11: a triple run plus as many singles below rank 12 as the run has triples, taking the
    * lowest ones.
    */
   public byte[] findTriplePlaneSingles(byte[] counts) {
      byte top = 0;
      byte length = 0;
      byte[] extras = new byte[15];
      byte extraCount = 0;

      for (int i = 0; i < 12; ++i) {
         if (counts[i] == 3) {
            top = (byte)i;
            ++length;
         } else {
            if (length > 1) {
               break;
            }

            if (length > 0) {
               length = 0;
            }
         }
      }

      if (length != 0 && length != 1) {
         for (int i = 0; i < counts.length; ++i) {
            if (counts[i] == 1 && i < 12) {
               extras[extraCount++] = (byte)i;
            }
         }

         if (extraCount < length) {
            return null;
         } else {
            byte[] move = new byte[3 + length];
            move[0] = 11;
            move[1] = top;
            move[2] = length;

            for (int i = 0; i < length; ++i) {
               move[3 + i] = extras[i];
            }

            return move;
         }
      } else {
         return null;
      }
   }

   /**
    * Kind 9: like findTriplePlaneSingles but attaching the lowest isolated pairs.
    */
   public byte[] findTriplePlane(byte[] counts) {
      byte top = 0;
      byte length = 0;
      byte[] extras = new byte[15];
      byte extraCount = 0;

      for (int i = 0; i < 12; ++i) {
         if (counts[i] == 3) {
            top = (byte)i;
            ++length;
         } else {
            if (length > 1) {
               break;
            }

            if (length > 0) {
               length = 0;
            }
         }
      }

      if (length != 0 && length != 1) {
         for (int i = 0; i < counts.length; ++i) {
            if (this.isIsolated(counts, i)) {
               extras[extraCount++] = (byte)i;
            }
         }

         if (extraCount < length) {
            return null;
         } else {
            byte[] move = new byte[3 + length];
            move[0] = 9;
            move[1] = top;
            move[2] = length;

            for (int i = 0; i < length; ++i) {
               move[3 + i] = extras[i];
            }

            return move;
         }
      } else {
         return null;
      }
   }

   // A pair that is not part of a run of three consecutive pairs
   public boolean isIsolated(byte[] counts, int rank) {
      if (counts[rank] != 2) {
         return false;
      }

      // Runs stop at rank 11, so ranks 10 and 11 only check the windows that fit below 12, and
      // ranks 12 to 14 never count as isolated.
      switch (rank) {
         case 0:
            return counts[1] != 2 || counts[2] != 2;
         case 1:
            return (counts[2] != 2 || counts[3] != 2) && (counts[0] != 2 || counts[2] != 2);
         case 10:
            return (counts[9] != 2 || counts[11] != 2) && (counts[8] != 2 || counts[9] != 2);
         case 11:
            return counts[9] != 2 || counts[10] != 2;
         case 12:
         case 13:
         case 14:
            return false;
         default:
            // Checks the three windows of three ranks that contain rank; with pairs at 4, 5 and 6
            // rank 5 is not isolated, while pairs at only 4 and 5 leave rank 5 isolated.
            return (counts[rank - 1] != 2 || counts[rank - 2] != 2) && (counts[rank - 1] != 2 || counts[rank + 1] != 2) && (counts[rank + 1] != 2 || counts[rank + 2] != 2);
      }
   }

   // Turns a move descriptor into the per-rank card counts it uses
   public byte[] expandAction(byte[] move) {
      byte[] needed = new byte[15];
      switch (move[0]) {
         case 1:
            if (mode == 3) {
               needed[13] = 1;
               needed[14] = 1;
            } else {
               needed[13] = 2;
               needed[14] = 2;
            }
            break;
         case 2:
            needed[move[1]] = move[2];
            break;
         case 3:
            needed[move[1]] = 1;
            break;
         case 4:
            needed[move[1]] = 2;
            break;
         case 5:
            // Runs count down from the top rank for length ranks, so {5, 5, 3} needs two cards
            // each at ranks 5, 4 and 3.
            for (int i = move[1]; i > move[1] - move[2]; --i) {
               needed[i] = 2;
            }
            break;
         case 6:
            needed[move[1]] = 3;
            break;
         case 7:
            needed[move[1]] = 3;
            needed[move[2]] = 2;
            break;
         case 8:
            for (int i = move[1]; i > move[1] - move[2]; --i) {
               needed[i] = 3;
            }
            break;
         case 9:
            for (int i = move[1]; i > move[1] - move[2]; --i) {
               needed[i] = 3;
            }

            for (int i = 3; i < move.length; ++i) {
               needed[move[i]] = 2;
            }
            break;
         case 10:
            needed[move[1]] = 3;
            needed[move[2]] = 1;
            break;
         case 11:
            for (int i = move[1]; i > move[1] - move[2]; --i) {
               needed[i] = 3;
            }

            for (int i = 3; i < move.length; ++i) {
               needed[move[i]] = 1;
            }
            break;
         case 12:
            for (int i = move[1]; i > move[1] - move[2]; --i) {
               needed[i] = 1;
            }
            break;
         case 13:
            needed[move[1]] = 4;

            for (int i = 3; i < move.length; ++i) {
               needed[move[i]] = 1;
            }
            break;
         case 14:
            needed[move[1]] = 4;

            for (int i = 3; i < move.length; ++i) {
               needed[move[i]] = 2;
            }
            break;
         default:
            break;
      }

      return needed;
   }

   // Counts in calls how many moves it takes to play out the hand
   public void search(byte[] counts) {
      // Each step removes at least one card, so the recursion ends once the hand is empty; calls
      // must be zeroed before the first call. findAction also updates source along the way.
      byte[] move = this.findAction(counts);
      if (move != null) {
         ++this.calls;
         this.search(this.applyAction(counts, move));
      }
   }

   /**
    * Greedy priority for breaking a hand into moves: joker pair, the two four-with-extras kinds
    * (three seats only), four or more of a rank, single run and single-attached plane (three seats
    * only), pair-attached plane, triple run, pair run, triple with low single (three seats only),
    * triple with pair, triple, pair, single. Because singles, pairs, triples and fours cover every
    * positive count, it returns null only when the hand is empty.
    */
   public byte[] findAction(byte[] counts) {
      byte[] move = this.findJokerPair(counts);
      if (move != null) {
         this.source = 2;
         return move;
      }

      if (mode == 3) {
         move = this.findQuadWithTwoSingles(counts);
         if (move != null) {
            return move;
         }

         move = this.findQuadWithTwoPairs(counts);
         if (move != null) {
            return move;
         }
      }

      move = this.findMultiples(counts);
      if (move != null) {
         this.source = 1;
         return move;
      }

      if (mode == 3) {
         move = this.findSingleRun(counts);
         if (move != null) {
            return move;
         }
      }

      if (mode == 3) {
         move = this.findTriplePlaneSingles(counts);
         if (move != null) {
            return move;
         }
      }

      move = this.findTriplePlane(counts);
      if (move != null) {
         return move;
      }

      move = this.findTripleRun(counts);
      if (move != null) {
         return move;
      }

      move = this.findPairRun(counts);
      if (move != null) {
         return move;
      }

      if (mode == 3) {
         move = this.findTripleWithLowSingle(counts);
         if (move != null) {
            return move;
         }
      }

      move = this.findTripleWithSingle(counts);
      if (move != null) {
         return move;
      }

      move = this.findTriple(counts);
      if (move != null) {
         return move;
      }

      move = this.findPair(counts);
      if (move != null) {
         return move;
      }

      move = this.findSingle(counts);
      if (move != null) {
         return move;
      }

      return null;
   }

   // Returns a copy of the counts with the move's cards taken out
   public byte[] applyAction(byte[] counts, byte[] move) {
      byte[] rest = new byte[counts.length];

      for (int i = 0; i < counts.length; ++i) {
         rest[i] = counts[i];
      }

      // A null move yields a plain copy, which generateMoves uses as its starting point and
      // callers rely on when a candidate move is null.
      if (move == null) {
         return rest;
      } else {
         switch (move[0]) {
            case 1:
               // Joker pairs clear both joker ranks regardless of how many cards they hold.
               rest[13] = 0;
               rest[14] = 0;
               break;
            case 2:
               rest[move[1]] = (byte)(rest[move[1]] - move[2]);
               break;
            case 3:
               --rest[move[1]];
               break;
            case 4:
               rest[move[1]] = (byte)(rest[move[1]] - 2);
               break;
            case 5:
               for (int i = move[1]; i > move[1] - move[2]; --i) {
                  rest[i] = (byte)(rest[i] - 2);
               }
               break;
            case 6:
               rest[move[1]] = (byte)(rest[move[1]] - 3);
               break;
            case 7:
               rest[move[1]] = (byte)(rest[move[1]] - 3);
               rest[move[2]] = (byte)(rest[move[2]] - 2);
               break;
            case 8:
               for (int i = move[1]; i > move[1] - move[2]; --i) {
                  rest[i] = (byte)(rest[i] - 3);
               }
               break;
            case 9:
               for (int i = move[1]; i > move[1] - move[2]; --i) {
                  rest[i] = (byte)(rest[i] - 3);
               }

               for (int i = 3; i < move.length; ++i) {
                  rest[move[i]] = (byte)(rest[move[i]] - 2);
               }
               break;
            case 10:
               rest[move[1]] = (byte)(rest[move[1]] - 3);
               --rest[move[2]];
               break;
            case 11:
               for (int i = move[1]; i > move[1] - move[2]; --i) {
                  rest[i] = (byte)(rest[i] - 3);
               }

               for (int i = 3; i < move.length; ++i) {
                  --rest[move[i]];
               }
               break;
            case 12:
               for (int i = move[1]; i > move[1] - move[2]; --i) {
                  --rest[i];
               }
               break;
            case 13:
               rest[move[1]] = (byte)(rest[move[1]] - 4);

               for (int i = 3; i < move.length; ++i) {
                  --rest[move[i]];
               }
               break;
            case 14:
               rest[move[1]] = (byte)(rest[move[1]] - 4);

               for (int i = 3; i < move.length; ++i) {
                  rest[move[i]] = (byte)(rest[move[i]] - 2);
               }
               break;
            default:
               break;
         }

         return rest;
      }
   }

   /**
    * Toggles the raised flag of the touched card. It checks from the last card back so the card
    * drawn on top wins where cards overlap, and a raised card's hit box is moved up by 5 px to
    * match where it is drawn.
    */
   public void handleTouch(int x, int y) {
      for (int i = this.count - 1; i >= 0; --i) {
         if (RenderManager.pointInRect(x, y, this.baseX + i * this.stepX, this.baseY + i * this.stepY - this.slots[i][1] * 5, 25, 35)) {
            this.slots[i][1] = (byte)(1 - this.slots[i][1]);
            break;
         }
      }

   }

   /**
    * Human controls: soft left opens screen 16, fire or 5 plays or passes, left/right move the
    * cursor with wrap-around, up/down raise or lower the card under the cursor, and 0 starts the
    * skill.
    */
   public void handleKey(int keyCode) {
      switch (keyCode) {
         case CardGameCanvas.KEY_SOFT_LEFT:
            CardGameCanvas.setScreen((byte)16);
            break;
         case CardGameCanvas.KEY_FIRE:
         case CardGameCanvas.KEY_5:
            // With nothing raised, fire passes if there is a table combination to pass on; leading
            // requires a play, so it only shows a toast.
            if (this.noneSelected()) {
               if (this.screen.lastCombo != null) {
                  this.hasPlayed = true;
                  this.removedCount = 0;
                  this.screen.clearSelection(this);
                  this.screen.nextTurn();
                  break;
               }

               this.screen.showToast("");
               break;
            }

            // A forced seat cannot play selected cards from the keyboard.
            if (this.forced) {
               this.screen.showToast("");
               break;
            }

            this.playSelected();
            // playSelected leaves removedCount at 0 when it rejects the selection.
            if (this.removedCount == 0) {
               this.screen.showToast("");
            }
            break;
         case CardGameCanvas.KEY_RIGHT:
         case CardGameCanvas.KEY_6:
            // Wraps past the last card to 0; with an empty hand count-1 is -1 going left.
            ++this.cursor;
            if (this.cursor >= this.count) {
               this.cursor = 0;
            }

            SoundPlayer.play(3);
            break;
         case CardGameCanvas.KEY_LEFT:
         case CardGameCanvas.KEY_4:
            --this.cursor;
            if (this.cursor < 0) {
               this.cursor = this.count - 1;
            }

            SoundPlayer.play(3);
            break;
         case CardGameCanvas.KEY_DOWN:
         case CardGameCanvas.KEY_8:
            this.slots[this.cursor][1] = 0;
            break;
         case CardGameCanvas.KEY_UP:
         case CardGameCanvas.KEY_2:
            this.slots[this.cursor][1] = 1;
            break;
         case CardGameCanvas.KEY_0:
            // The skill needs full energy and no forced flag; the target is then chosen in
            // STATE_TARGET.
            if (this.screen.canvas.battleMode != 2) {
               if (this.energy < 4) {
                  return;
               }

               if (this.forced) {
                  return;
               }

               pendingKind = this.baseCharacter;
               rollValue = (GameScreen.random.nextInt() >>> 1) % 10;
               this.setAnim(1);
               GameScreen.setState(GameScreen.STATE_TARGET);
            }
            break;
         default:
            break;
      }

   }

   /**
    * True also for an empty hand.
    */
   public boolean noneSelected() {
      for (int i = 0; i < this.count; ++i) {
         if (this.slots[i][1] == 1) {
            return false;
         }
      }

      return true;
   }

   /**
    * Clamps percent to 0..100 and compares a draw of 0 to 99, so chance(0) is never true and
    * chance(100) always is; chance(25) succeeds on draws 0 to 24.
    */
   public static boolean chance(int percent) {
      if (percent > 100) {
         percent = 100;
      }

      if (percent < 0) {
         percent = 0;
      }

      return (GameScreen.random.nextInt() >>> 1) % 100 < percent;
   }

   /**
    * Computer bidding. Three seats judge the hand by how many greedy moves it takes; four seats
    * judge it by how many ranks hold four or more cards.
    */
   public void chooseBid() {
      if (this.seat != 0) {
         byte[] cards = new byte[this.count];

         for (int i = 0; i < this.count; ++i) {
            cards[i] = this.slots[i][0];
         }

         byte[] counts = this.screen.countRanks(cards, this.count);
         if (mode == 3) {
            this.calls = 0;
            this.search(counts);
            // Fewer than 7 moves bids 3; 7 to 9 bids 2, or when the highest bid is already 2 bids
            // 3 half the time; 10 to 13 bids 1 over no bid, 2 half the time over a bid of 1, else
            // passes; 14 or more passes. A hand of 8 moves facing a highest bid of 1 bids 2.
            if (this.calls < 7) {
               this.screen.placeBid(this.seat, 3);
            } else if (this.calls >= 7 && this.calls < 10) {
               if (GameScreen.highestBid == 2) {
                  if (chance(50)) {
                     this.screen.placeBid(this.seat, 3);
                  } else {
                     this.screen.placeBid(this.seat, 0);
                  }
               } else {
                  this.screen.placeBid(this.seat, 2);
               }
            } else if (this.calls >= 10 && this.calls < 14) {
               if (GameScreen.highestBid == 1) {
                  if (chance(50)) {
                     this.screen.placeBid(this.seat, 2);
                  } else {
                     this.screen.placeBid(this.seat, 0);
                  }
               } else if (GameScreen.highestBid == 0) {
                  this.screen.placeBid(this.seat, 1);
               } else {
                  this.screen.placeBid(this.seat, 0);
               }
            } else {
               this.screen.placeBid(this.seat, 0);
            }

         } else {
            // With no four-of-a-rank group the seat bids one above the highest bid (at least 1) a
            // quarter of the time; one group raises it to at least 2 half the time; two or more
            // pass chance(100) and bid at least 3.
            byte[][] bombs = this.fours(counts);
            if (bombs == null) {
               if (chance(25)) {
                  this.screen.placeBid(this.seat, Math.max(1, GameScreen.highestBid + 1));
               } else {
                  this.screen.placeBid(this.seat, 0);
               }

            } else {
               int bombCount = bombs.length;
               if (bombCount == 1) {
                  if (chance(50)) {
                     this.screen.placeBid(this.seat, Math.max(2, GameScreen.highestBid + 1));
                  } else {
                     this.screen.placeBid(this.seat, 0);
                  }
               } else if (bombCount >= 2) {
                  if (chance(100)) {
                     this.screen.placeBid(this.seat, Math.max(3, GameScreen.highestBid + 1));
                  } else {
                     this.screen.placeBid(this.seat, 0);
                  }
               } else {
                  this.screen.placeBid(this.seat, 0);
               }

            }
         }
      }
   }

   /**
    * Computer play: chooses a move, runs its effects and chat, gives the covered seat its energy
    * bonus, then removes the cards. A null move becomes a pass through skipTurn.
    */
   public void playMove() {
      byte[] cards = new byte[this.count];

      for (int i = 0; i < this.count; ++i) {
         cards[i] = this.slots[i][0];
      }

      byte[] move = this.chooseAction(this.screen.countRanks(cards, this.count));
      if (move != null) {
         // Joker pairs and kind-2 plays get a screen effect before the move is applied.
         switch (move[0]) {
            case 1:
               this.screen.springX = 240;
               this.screen.springY = 320;
               this.screen.startEffect(6);
               break;
            case 2:
               this.screen.startEffect(5);
               break;
            default:
               break;
         }

         // Leading announces by kind; answering announces by the table's kind for kind 2 and by
         // entry 1 otherwise.
         if (this.screen.lastCombo == null) {
            switch (move[0]) {
               case 1:
                  GameScreen.announce("", this);
                  break;
               case 2:
                  GameScreen.announce("\u6254\u4e2a\u70b8\u5f39\u73a9\u73a9", this);
                  break;
               case 5:
                  GameScreen.announce("", this);
                  break;
               case 8:
                  GameScreen.announce("", this);
                  break;
               case 9:
               case 11:
                  GameScreen.announce("", this);
                  break;
               case 13:
               case 14:
                  GameScreen.announce("", this);
                  break;
               default:
                  // Kind-1 descriptors have only one entry; case 1 catches them in both switches,
                  // so entry 1 is read only for other kinds.
                  if (move[1] > 7) {
                     GameScreen.announce(chatLines[this.baseCharacter][0], this);
                  }
                  break;
            }
         } else {
            switch (move[0]) {
               case 1:
                  GameScreen.announce("", this);
                  break;
               case 2:
                  switch (this.screen.lastCombo[0]) {
                     case 2:
                        GameScreen.announce("", this);
                        break;
                     case 13:
                     case 14:
                        GameScreen.announce("", this);
                        break;
                     default:
                        GameScreen.announce("", this);
                        break;
                  }
                  break;
               default:
                  if (move[1] > 7) {
                     GameScreen.announce(chatLines[this.baseCharacter][1], this);
                  }
                  break;
            }

            // Same beaten-seat handling as playSelected, except that this seat also plays
            // animation 1.
            if (this.role == 0) {
               this.setAnim(1);
               if (this.source == 0) {
                  GameScreen.players[this.screen.currentPlayer].setAnim(2);
               } else {
                  GameScreen.players[this.screen.currentPlayer].setAnim(4);
               }

               if (this.screen.lastCombo[1] > 7) {
                  GameScreen.announce(chatLines[GameScreen.players[this.screen.currentPlayer].baseCharacter][2], GameScreen.players[this.screen.currentPlayer]);
               }
            } else if (this.screen.currentPlayer == findLandlord()) {
               this.setAnim(1);
               if (this.source == 0) {
                  GameScreen.players[this.screen.currentPlayer].setAnim(2);
               } else {
                  GameScreen.players[this.screen.currentPlayer].setAnim(4);
               }

               if (this.screen.lastCombo[1] > 7) {
                  GameScreen.announce(chatLines[GameScreen.players[this.screen.currentPlayer].baseCharacter][2], GameScreen.players[this.screen.currentPlayer]);
               }
            }

            if (!CardGameCanvas.skipBonus) {
               if (this.screen.canvas.battleMode == 0 || this.screen.canvas.battleMode == 1) {
                  GameScreen.players[this.screen.currentPlayer].energy += GameScreen.players[this.screen.currentPlayer].multiplier;
               }

               if (GameScreen.players[this.screen.currentPlayer].energy > 4) {
                  GameScreen.players[this.screen.currentPlayer].energy = 4;
               }
            }
         }

         // accumulate must run before playCombination, which decrements the needed counts while
         // removing cards.
         byte[] needed = this.expandAction(move);
         this.accumulate(needed);
         this.playCombination(needed);
         this.screen.applyBombMultiplier(move);
         this.screen.sortHand(this);
      } else {
         this.skipTurn();
      }
   }

   /**
    * A pass clears removedCount so the seat shows no played cards; the seat plays animation 2 or 4
    * itself only if it has role 0 or the seat at screen.currentPlayer does.
    */
   public void skipTurn() {
      GameScreen.announce("", this);
      this.removedCount = 0;
      this.hasPlayed = true;
      if (this.role == 0) {
         if (this.source == 0) {
            this.setAnim(2);
         } else {
            this.setAnim(4);
         }
      } else if (this.screen.currentPlayer == findLandlord()) {
         if (this.source == 0) {
            this.setAnim(2);
         } else {
            this.setAnim(4);
         }
      }

   }

   /**
    * Applies skill action against the target seat, then always resets this seat's energy to 0.
    * Card-taking and card-discarding skills act only while the losing hand holds more than one
    * card, so no hand is emptied.
    */
   public void useSkill(int action, int target) {
      switch (action) {
         case 0: {
            // Actions 0 and 8 take the target's highest card into this hand; only action 0 records
            // it in lastHighestCard.
            byte card = (byte)GameScreen.players[target].highestCard();
            lastHighestCard = card;
            if (GameScreen.players[target].count > 1) {
               GameScreen.players[target].removeCard(card);
               this.addCard(card);
            }
            break;
         }
         case 1: {
            // Action 1 discards this seat's lowest card; action 2 gives it to the target if the
            // target has a free slot.
            int card = this.lowestCard();
            lastLowestCard = card;
            if (this.count > 1) {
               this.removeCard(card);
            }
            break;
         }
         case 2: {
            byte card = (byte)this.lowestCard();
            if (this.count > 1 && GameScreen.players[target].count < 33) {
               this.removeCard(card);
               GameScreen.players[target].addCard(card);
            }
            break;
         }
         case 3:
            GameScreen.players[target].forced = true;
            break;
         case 4:
            // Action 4 copies the table owner's played cards as this seat's play and makes this
            // seat the last player.
            this.removedCount = GameScreen.players[this.screen.currentPlayer].removedCount;

            for (int i = 0; i < this.removedCount; ++i) {
               this.removed[i] = GameScreen.players[this.screen.currentPlayer].removed[i];
            }

            this.layoutPlayed(this.removedCount);
            GameScreen.players[this.screen.currentPlayer].hasPlayed = false;
            this.hasPlayed = true;
            this.screen.setLastPlayer(this.seat);
            break;
         case 5:
            // Action 5 forces the target and drains its energy; action 6 removes one card of the
            // target's most common rank.
            GameScreen.players[target].forced = true;
            GameScreen.players[target].energy = 0;
            break;
         case 6: {
            byte card = (byte)GameScreen.players[target].mostCommon();
            if (GameScreen.players[target].count > 1) {
               GameScreen.players[target].removeCard(card);
            }
            break;
         }
         case 7:
            // Action 7 forces every other seat when this seat has role 0, otherwise only the
            // role-0 seat.
            if (this.role == 0) {
               for (int i = 0; i < GameScreen.players.length; ++i) {
                  if (i != this.seat) {
                     GameScreen.players[i].forced = true;
                  }
               }
            } else {
               GameScreen.players[findLandlord()].forced = true;
            }
            break;
         case 8: {
            byte card = (byte)GameScreen.players[target].highestCard();
            if (GameScreen.players[target].count > 1) {
               GameScreen.players[target].removeCard(card);
               this.addCard(card);
            }
            break;
         }
         case 9:
            this.screen.clearTable();
            break;
         default:
            break;
      }

      this.energy = 0;
   }

   /**
    * Role 0 targets seat 0; every other role targets the role-0 seat.
    */
   public int skillTarget() {
      if (this.role == 0) {
         return 0;
      } else {
         return findLandlord();
      }
   }

   /**
    * Finds the lowest rank held and returns the first card of that rank in slot order; -1 for an
    * empty hand.
    */
   public int lowestCard() {
      byte[] cards = new byte[this.count];

      for (int i = 0; i < this.count; ++i) {
         cards[i] = this.slots[i][0];
      }

      byte[] counts = this.screen.countRanks(cards, this.count);

      for (int i = 0; i < counts.length; ++i) {
         if (counts[i] > 0) {
            for (int j = 0; j < this.count; ++j) {
               if (GameScreen.cardRank(this.slots[j][0]) == i) {
                  return this.slots[j][0];
               }
            }
         }
      }

      return -1;
   }

   /**
    * Mirror of lowestCard, scanning from rank 14 down.
    */
   public int highestCard() {
      byte[] cards = new byte[this.count];

      for (int i = 0; i < this.count; ++i) {
         cards[i] = this.slots[i][0];
      }

      byte[] counts = this.screen.countRanks(cards, this.count);

      for (int i = 14; i >= 0; --i) {
         if (counts[i] > 0) {
            for (int j = 0; j < this.count; ++j) {
               if (GameScreen.cardRank(this.slots[j][0]) == i) {
                  return this.slots[j][0];
               }
            }
         }
      }

      return -1;
   }

   /**
    * The >= comparison hands ties to the higher rank: two cards each at ranks 3 and 9 give a card
    * of rank 9. With an empty hand bestRank ends at 14, nothing matches and -1 is returned.
    */
   public int mostCommon() {
      byte[] cards = new byte[this.count];

      for (int i = 0; i < this.count; ++i) {
         cards[i] = this.slots[i][0];
      }

      byte[] counts = this.screen.countRanks(cards, this.count);
      int bestRank = -1;
      byte bestCount = 0;

      for (int i = 0; i < counts.length; ++i) {
         if (counts[i] >= bestCount) {
            bestCount = counts[i];
            bestRank = i;
         }
      }

      for (int i = 0; i < this.count; ++i) {
         if (GameScreen.cardRank(this.slots[i][0]) == bestRank) {
            return this.slots[i][0];
         }
      }

      return -1;
   }

   /**
    * Ignores -1 and keeps at least one card. The matching card is overwritten by sliding later
    * cards left, then the hand is laid out again and sorted.
    */
   public void removeCard(int card) {
      if (card != -1) {
         if (this.count > 1) {
            for (int i = 0; i < this.count; ++i) {
               if (this.slots[i][0] == card) {
                  for (; i < this.count - 1; ++i) {
                     this.slots[i][0] = this.slots[i + 1][0];
                  }
                  break;
               }
            }

            --this.count;
            this.layoutCards(this.count);
            this.screen.sortHand(this);
         }
      }
   }

   /**
    * Appends the card raised (flag 1) while fewer than 33 are held, then relays out and sorts.
    */
   public void addCard(int card) {
      if (card != -1 && this.count < 33) {
         this.slots[this.count][0] = (byte)card;
         this.slots[this.count][1] = 1;
         ++this.count;
         this.layoutCards(this.count);
         this.screen.sortHand(this);
      }
   }

   /**
    * Adds a per-rank count into the shared tally; counts must be at least as long as tally.
    */
   public void accumulate(byte[] counts) {
      for (int i = 0; i < tally.length; ++i) {
         tally[i] = (byte)(tally[i] + counts[i]);
      }

   }

   /**
    * Maps an opponent's card count to the kind it could finish with: 1 card gives singles (3), 2
    * gives pairs (4), anything else 0 for no concern.
    */
   public byte actionKind(int cardsLeft) {
      switch (cardsLeft) {
         case 1:
            return 3;
         case 2:
            return 4;
         default:
            return 0;
      }
   }

   /**
    * First seat whose role is 0, or -1 when none has it.
    */
   public static byte findLandlord() {
      for (int i = 0; i < GameScreen.players.length; ++i) {
         if (GameScreen.players[i].role == 0) {
            return (byte)i;
         }
      }

      return -1;
   }

   /**
    * Greedy move count for counts; overwrites calls.
    */
   public int countMoves(byte[] counts) {
      this.calls = 0;
      this.search(counts);
      return this.calls;
   }

   /**
    * True when the table's combination is not owned by seat and is a joker pair, a kind-2 play or
    * ranked above 7; reads lastCombo, so it needs a table combination.
    */
   public boolean canInterrupt(int seat) {
      if (this.screen.currentPlayer != seat) {
         switch (this.screen.lastCombo[0]) {
            case 1:
            case 2:
               return true;
            default:
               if (this.screen.lastCombo[1] > 7) {
                  return true;
               }
         }
      }

      return false;
   }

   /**
    * Lowest rank held, used to lead a single.
    */
   public byte firstPositive(byte[] counts) {
      for (int i = 0; i < counts.length; ++i) {
         if (counts[i] > 0) {
            return (byte)i;
         }
      }

      return -1;
   }

   /**
    * Whether passing is acceptable with seat close to finishing: a single only if it is rank 14, a
    * pair if seat holds one card or the pair is above rank 12, a triple if seat holds fewer than
    * three or it is rank 12, any other kind always.
    */
   public boolean canWaitFor(int seat) {
      byte cardsLeft = GameScreen.players[seat].count;
      switch (this.screen.lastCombo[0]) {
         case 3:
            return this.screen.lastCombo[1] == 14;
         case 4:
            return cardsLeft == 1 || this.screen.lastCombo[1] > 12;
         case 6:
            return cardsLeft < 3 || this.screen.lastCombo[1] == 12;
         default:
            return true;
      }
   }

   /**
    * Highest rank held, as a single.
    */
   public byte[] lastPositive(byte[] counts) {
      for (int i = counts.length - 1; i >= 0; --i) {
         if (counts[i] > 0) {
            return new byte[]{3, (byte)i};
         }
      }

      return null;
   }

   // Picks the computer player's move; null means pass
   public byte[] chooseAction(byte[] counts) {
      byte[] move = null;
      byte kind = 0;
      int floor = 0;
      // Leading: each role picks a kind to avoid and a rank floor, sometimes leading its lowest
      // single early instead.
      if (this.screen.lastCombo == null) {
         switch (this.role) {
            case 0: {
               byte fewest = 100;

               // Role 0 avoids the kind the smallest opposing hand could finish with; with an
               // opponent on one card it avoids singles.
               for (int i = 0; i < GameScreen.players.length; ++i) {
                  if (i != this.seat && GameScreen.players[i].count < fewest) {
                     fewest = GameScreen.players[i].count;
                  }
               }

               kind = this.actionKind(fewest);
               floor = -1;
               break;
            }
            case 1:
               // Roles 1 and 2 lead their lowest single when the next seat holds fewer than three
               // cards, unless the hand can be played out in one move.
               if (GameScreen.players[(this.seat + 1) % mode].count < 3 && this.countMoves(counts) > 1) {
                  return new byte[]{3, this.firstPositive(counts)};
               }

               kind = this.actionKind(GameScreen.players[findLandlord()].count);
               floor = -1;
               break;
            case 2:
               if (GameScreen.players[(this.seat + 1) % mode].count < 3 && this.countMoves(counts) > 1) {
                  return new byte[]{3, this.firstPositive(counts)};
               }

               kind = this.actionKind(GameScreen.players[findLandlord()].count);
               floor = -1;
               break;
            case 3:
               kind = this.actionKind(GameScreen.players[findLandlord()].count);
               // Role 3 does the same for the seat two places on, except when the role-0 seat
               // holds one card; its floor of 4 or 7 then steers bestMove away from low ordinary
               // moves.
               if (GameScreen.players[(this.seat + 2) % mode].count < 3 && this.countMoves(counts) > 1 && kind != 3) {
                  return new byte[]{3, this.firstPositive(counts)};
               }

               floor = mode == 3 ? 4 : 7;
               break;
            default:
               break;
         }

         move = this.bestMove(counts, floor, kind);
         // If the role-0 seat or smallest opposing hand could finish on a single and a single is
         // led anyway, lead the highest one. bestMove never returns null, so entry 0 is safe to
         // read.
         if (kind == 3 && move[0] == 3) {
            move = this.lastPositive(counts);
         }
      } else {
         // Answering: moveCount is the hand's greedy move count before playing, compared against
         // what each answer leaves.
         int moveCount = this.countMoves(counts);
         switch (this.role) {
            case 0: {
               byte fewest = 100;

               for (int i = 0; i < GameScreen.players.length; ++i) {
                  if (i != this.seat && GameScreen.players[i].count < fewest) {
                     fewest = GameScreen.players[i].count;
                  }
               }

               byte[] candidate = this.pickMove(counts, this.screen.lastCombo, 0);
               // Role 0 plays any answer, bombs included, that leaves at most one more move.
               if (candidate != null && this.countMoves(this.applyAction(counts, candidate)) <= 1) {
                  return candidate;
               }

               // Passes when the same-kind answer does not cut the move count and every opponent
               // still holds over 10 cards (three seats) or 15; with no same-kind answer buildMove
               // returns null, applyAction copies the hand, and the count is unchanged, so the
               // seat passes instead of bombing.
               if (this.countMoves(this.applyAction(counts, this.buildMove(counts, this.screen.lastCombo, 0))) >= moveCount && fewest > (mode == 3 ? 10 : 15)) {
                  move = null;
                  break;
               }

               // Otherwise answers, using floor 13 for singles and pairs when the next seat holds
               // fewer than three cards so the highest is chosen.
               move = this.pickMove(counts, this.screen.lastCombo, GameScreen.players[(this.seat + 1) % mode].count < 3 ? 13 : 0);
               break;
            }
            case 1: {
               byte[] candidate = this.pickMove(counts, this.screen.lastCombo, 0);
               byte landlord = findLandlord();
               byte leaderRole = GameScreen.players[this.screen.currentPlayer].role;
               // Role 1 lets a role-2 or role-3 table owner with one card go out.
               if ((leaderRole == 2 || leaderRole == 3) && GameScreen.players[this.screen.currentPlayer].count == 1) {
                  return null;
               }

               // With three seats, when a role-0 table owner's next seat holds one card, role 1
               // plays a strong answer or else any kind-2 play or joker pair.
               if (mode == 3 && leaderRole == 0 && GameScreen.players[(this.seat + 1) % mode].count == 1) {
                  byte[] strong = this.pickMove(counts, this.screen.lastCombo, 13);
                  if (strong != null && this.isStrong(strong)) {
                     return strong;
                  }

                  byte[] any = this.pickMove(counts, new byte[]{2, -1, 0}, 0);
                  if (any != null) {
                     return any;
                  }
               }

               // An answer that empties the hand is played; one leaving a single move is played if
               // it is strong (three seats) or a joker pair or a group of more than five (four
               // seats).
               if (candidate != null) {
                  int left = this.countMoves(this.applyAction(counts, candidate));
                  if (left == 0) {
                     return candidate;
                  }

                  if (left == 1) {
                     if (mode == 3) {
                        if (this.isStrong(candidate)) {
                           return candidate;
                        }
                     } else if (candidate[0] == 1 || candidate[0] == 2 && candidate[2] > 5) {
                        return candidate;
                     }
                  }
               }

               // Holds back against a high or bomb-like table play not from the role-0 seat while
               // cards would remain; a null candidate leaves the full hand, so it passes whenever
               // it holds cards.
               if (this.canInterrupt(landlord) && this.findAction(this.applyAction(counts, candidate)) != null) {
                  return null;
               }

               // Passes when answering gains nothing and the role-0 seat still holds more than 15
               // cards (three seats) or 20.
               if (this.countMoves(this.applyAction(counts, this.buildMove(counts, this.screen.lastCombo, 0))) >= moveCount && GameScreen.players[landlord].count > (mode == 3 ? 15 : 20)) {
                  move = null;
                  break;
               }

               // When the role-0 seat is near the end, passes if the table play is not its own and
               // canWaitFor allows it.
               if (GameScreen.players[landlord].count < 4) {
                  if (this.screen.currentPlayer != landlord && this.canWaitFor(landlord)) {
                     return null;
                  }

                  move = this.pickMove(counts, this.screen.lastCombo, 0);
                  break;
               }

               move = this.pickMove(counts, this.screen.lastCombo, 0);
               break;
            }
            case 2: {
               byte[] candidate = this.pickMove(counts, this.screen.lastCombo, 0);
               byte landlord = findLandlord();
               // Role 2 passes only for a role-3 table owner with one card, and its no-gain
               // threshold on the role-0 seat is 10 cards.
               if (GameScreen.players[this.screen.currentPlayer].role == 3 && GameScreen.players[this.screen.currentPlayer].count == 1) {
                  return null;
               }

               if (candidate != null) {
                  int left = this.countMoves(this.applyAction(counts, candidate));
                  if (left == 0) {
                     return candidate;
                  }

                  if (left == 1) {
                     if (mode == 3) {
                        if (this.isStrong(candidate)) {
                           return candidate;
                        }
                     } else if (candidate[0] == 1 || candidate[0] == 2 && candidate[2] > 5) {
                        return candidate;
                     }
                  }
               }

               if (this.canInterrupt(landlord) && this.findAction(this.applyAction(counts, candidate)) != null) {
                  return null;
               }

               if (this.countMoves(this.applyAction(counts, this.buildMove(counts, this.screen.lastCombo, 0))) >= moveCount && GameScreen.players[landlord].count > 10) {
                  move = null;
                  break;
               }

               if (GameScreen.players[landlord].count < 4) {
                  if (this.screen.currentPlayer != landlord && this.canWaitFor(landlord)) {
                     return null;
                  }

                  move = this.pickMove(counts, this.screen.lastCombo, 0);
                  break;
               }

               move = this.pickMove(counts, this.screen.lastCombo, 0);
               break;
            }
            case 3: {
               // Role 3 uses floor 7 with four players or 4 otherwise, so its single and pair
               // answers skip low ranks.
               byte[] candidate = this.pickMove(counts, this.screen.lastCombo, GameScreen.playerCount == 4 ? 7 : 4);
               if (candidate != null) {
                  int left = this.countMoves(this.applyAction(counts, candidate));
                  if (left == 0) {
                     return candidate;
                  }

                  if (left == 1) {
                     if (mode == 3) {
                        if (this.isStrong(candidate)) {
                           return candidate;
                        }
                     } else if (candidate[0] == 1 || candidate[0] == 2 && candidate[2] > 5) {
                        return candidate;
                     }
                  }
               }

               byte landlord = findLandlord();
               // Passes for a table owner without role 0 holding one card, unless that owner's
               // last play had as many cards as the role-0 seat holds.
               if (GameScreen.players[this.screen.currentPlayer].role != 0 && GameScreen.players[this.screen.currentPlayer].count == 1) {
                  if (GameScreen.players[this.screen.currentPlayer].removedCount != GameScreen.players[findLandlord()].count) {
                     return null;
                  }
               }

               if (GameScreen.players[landlord].count < 4) {
                  if (this.screen.currentPlayer != landlord && this.canWaitFor(landlord)) {
                     return null;
                  }

                  move = this.pickMove(counts, this.screen.lastCombo, GameScreen.playerCount == 4 ? 7 : 4);
               } else {
                  if (this.canInterrupt(landlord) && this.findAction(this.applyAction(counts, candidate)) != null) {
                     return null;
                  }

                  // Against a role-0 table play with that seat under 15 cards, pickMove may answer
                  // with a bomb or joker pair; otherwise buildMove answers only in kind.
                  if (GameScreen.players[landlord].count < 15 && this.screen.currentPlayer == landlord) {
                     move = this.pickMove(counts, this.screen.lastCombo, GameScreen.playerCount == 4 ? 7 : 4);
                  } else {
                     move = this.buildMove(counts, this.screen.lastCombo, GameScreen.playerCount == 4 ? 7 : 4);
                  }
               }

               // With the role-0 seat on one card, a single answer is replaced by the highest
               // single available through floor 13.
               if (move != null && GameScreen.players[landlord].count == 1 && move[0] == 3) {
                  move = this.pickMove(counts, this.screen.lastCombo, 13);
               }
               break;
            }
            default:
               break;
         }
      }

      return move;
   }

   /**
    * Joker pairs, kind 2, runs, planes and four-with-extras count as strong. Singles, pairs,
    * triples and triple-with-extras are strong only when the unseen cards from remainingHand
    * cannot build a higher one of the same kind; this call also overwrites calls.
    */
   public boolean isStrong(byte[] move) {
      switch (move[0]) {
         case 1:
         case 2:
         case 5:
         case 8:
         case 9:
         case 11:
         case 12:
         case 13:
         case 14:
            return true;
         case 3:
         case 4:
         case 6:
         case 7:
         case 10:
            if (this.buildMove(this.remainingHand(), move, 0) == null) {
               return true;
            }
            break;
         default:
            break;
      }

      return false;
   }

   // Cards of each rank that are neither played yet nor in this hand
   public byte[] remainingHand() {
      byte[] cards = new byte[this.count];

      for (int i = 0; i < this.count; ++i) {
         cards[i] = this.slots[i][0];
      }

      byte[] counts = this.screen.countRanks(cards, this.count);
      byte[] unseen = new byte[tally.length];

      for (int i = 0; i < tally.length; ++i) {
         // Ranks 0 to 12 start from 4 cards and jokers from 1; with 2 played and 1 held at rank 5,
         // one is unseen.
         unseen[i] = (byte)((i < 13 ? 4 : 1) - tally[i] - counts[i]);
      }

      return unseen;
   }

   /**
    * True only when a kind to avoid is set and moveKind differs from it; wantedKind 0 matches
    * nothing.
    */
   public boolean differs(int moveKind, int wantedKind) {
      if (wantedKind == 0) {
         return false;
      } else {
         return moveKind != wantedKind;
      }
   }

   /**
    * Chooses a lead from the greedy breakdown of a non-empty hand. With three seats and at most
    * two moves left, a strong last move is led; otherwise the first move not of the kind to avoid,
    * then an ordinary move ranked above floor and below 11, then the last ordinary move ranked at
    * or below floor, else the first move.
    */
   public byte[] bestMove(byte[] counts, int floor, int kind) {
      this.calls = 0;
      this.search(counts);
      byte[][] moves = this.sortMoves(this.generateMoves(counts, this.calls));
      if (mode == 3 && this.calls < 3 && this.isStrong(moves[moves.length - 1])) {
         return moves[moves.length - 1];
      }

      for (int i = 0; i < moves.length; ++i) {
         if (this.differs(moves[i][0], kind)) {
            return moves[i];
         }
      }

      for (int i = 0; i < moves.length; ++i) {
         // The kind tests come first, which also keeps the one-entry joker-pair descriptor from
         // being read at index 1. With floor -1 this takes the first ordinary move of rank 0 to
         // 10.
         if (moves[i][0] != 2 && moves[i][0] != 1 && moves[i][0] != 13 && moves[i][0] != 14 && moves[i][1] > floor && moves[i][1] < 11) {
            return moves[i];
         }
      }

      for (int i = moves.length - 1; i >= 0; --i) {
         if (moves[i][0] != 2 && moves[i][0] != 1 && moves[i][0] != 13 && moves[i][0] != 14 && moves[i][1] <= floor) {
            return moves[i];
         }
      }

      return moves[0];
   }

   /**
    * Swaps adjacent entries from position i back to 0 whenever isBetter(left, right) is false,
    * moving ordinary low moves toward the front and four-with-extras, kind-2 plays and the joker
    * pair toward the end.
    */
   public byte[][] sortMoves(byte[][] moves) {
      byte[] swap = moves[0];

      for (int i = 1; i < moves.length; ++i) {
         for (int j = i - 1; j >= 0; --j) {
            if (!this.isBetter(moves[j], moves[j + 1])) {
               swap = moves[j + 1];
               moves[j + 1] = moves[j];
               moves[j] = swap;
            }
         }
      }

      return moves;
   }

   /**
    * True when first should come before second: ordinary moves precede kind 1, 2, 13 and 14 and
    * order by rank among themselves; four-with-extras precede kind 2 and the joker pair; kind-2
    * plays order by card count then rank and precede only the joker pair; a joker pair precedes
    * nothing.
    */
   public boolean isBetter(byte[] first, byte[] second) {
      switch (first[0]) {
         case 1:
            return false;
         case 2:
            switch (second[0]) {
               case 1:
                  return true;
               case 2:
                  return first[2] < second[2] || first[2] == second[2] && first[1] < second[1];
               default:
                  return false;
            }
         case 13:
         case 14:
            switch (second[0]) {
               case 1:
               case 2:
                  return true;
               case 13:
               case 14:
                  return first[1] < second[1];
               default:
                  return false;
            }
         default:
            switch (second[0]) {
               case 1:
               case 2:
                  return true;
               default:
                  return first[1] < second[1];
            }
      }
   }

   /**
    * Replays the greedy breakdown into an array sized by a prior search; the same findAction order
    * yields exactly moveCount moves.
    */
   public byte[][] generateMoves(byte[] counts, int moveCount) {
      byte[][] moves = new byte[moveCount][];
      byte index = 0;
      byte[] rest = this.applyAction(counts, null);

      byte[] move;
      while ((move = this.findAction(rest)) != null) {
         moves[index++] = move;
         rest = this.applyAction(rest, move);
      }

      return moves;
   }

   /**
    * Orders kind-2 descriptors by card count in entry 2, then rank in entry 1, ascending.
    */
   public byte[][] sortByRank(byte[][] moves) {
      byte[] swap = moves[0];

      for (int i = 1; i < moves.length; ++i) {
         for (int j = i - 1; j >= 0; --j) {
            if (moves[j + 1][2] < moves[j][2] || moves[j + 1][2] == moves[j][2] && moves[j + 1][1] < moves[j][1]) {
               swap = moves[j + 1];
               moves[j + 1] = moves[j];
               moves[j] = swap;
            }
         }
      }

      return moves;
   }

   /**
    * On a list sorted by sortByRank, returns the smallest play that beats last: last {2,5,4} with
    * {2,3,4}, {2,7,4}, {2,2,5} gives {2,7,4}.
    */
   public byte[] findGreater(byte[][] moves, byte[] last) {
      for (int i = 0; i < moves.length; ++i) {
         if (moves[i][2] > last[2] || moves[i][2] == last[2] && moves[i][1] > last[1]) {
            return moves[i];
         }
      }

      return null;
   }

   /**
    * Over a joker pair nothing works. Over kind 2 it tries a bigger kind-2 play, then the joker
    * pair; over other kinds it tries the same kind, then the smallest kind-2 play (last {2,-1,0}
    * makes every group beat it), then the joker pair.
    */
   public byte[] pickMove(byte[] counts, byte[] last, int floor) {
      byte[] move;
      switch (last[0]) {
         case 1:
            return null;
         case 2:
            move = this.buildMove(counts, last, floor);
            if (move == null && this.jokers(counts) != null) {
               move = this.jokers(counts)[0];
            }

            return move;
         default:
            move = this.buildMove(counts, last, floor);
            if (move == null) {
               move = this.buildMove(counts, new byte[]{2, -1, 0}, floor);
            }

            if (move == null && this.jokers(counts) != null) {
               move = this.jokers(counts)[0];
            }

            return move;
      }
   }

   // Builds a move of the same kind that beats last, or null
   public byte[] buildMove(byte[] counts, byte[] last, int floor) {
      switch (last[0]) {
         // Kind 2 uses the four-or-more groups only, taking the smallest that beats last.
         case 2: {
            byte[][] moves = this.movesOfKind(counts, last[0]);
            if (moves == null) {
               return null;
            }

            return this.findGreater(this.sortByRank(moves), last);
         }
         // Triple with pair: a higher triple chosen by bestAfter, then the lowest pair left, which
         // must be at most rank 11.
         case 7: {
            byte[][] found = this.filterMoves(counts, new byte[]{6, last[1]});
            if (found == null) {
               return null;
            }

            byte[] triple = found[0];
            byte[][] extras = this.filterMoves(this.applyAction(counts, triple), new byte[]{4, -1});
            if (extras != null && extras[0][1] <= 11) {
               return new byte[]{7, triple[1], extras[0][1]};
            }

            return null;
         }
         // Triple run with pairs: a run of the same length with a higher top, then one pair per
         // triple, each taken from what the previous pick left so none is reused.
         case 9: {
            byte[][] found = this.filterMoves(counts, new byte[]{8, last[1], last[2]});
            if (found == null) {
               return null;
            }

            byte[] run = found[0];
            byte[] extras = new byte[last[2]];
            byte[] rest = this.applyAction(counts, run);

            for (int i = 0; i < last[2]; ++i) {
               byte[][] extra = this.filterMoves(rest, new byte[]{4, -1});
               if (extra == null) {
                  return null;
               }

               extras[i] = extra[0][1];
               rest = this.applyAction(rest, extra[0]);
            }

            byte[] move = new byte[3 + last[2]];
            move[0] = 9;
            move[1] = run[1];
            move[2] = run[2];

            for (int i = 0; i < last[2]; ++i) {
               move[3 + i] = extras[i];
            }

            return move;
         }
         // Triple with single: like kind 7 but attaching the lowest single at most rank 11.
         case 10: {
            byte[][] found = this.filterMoves(counts, new byte[]{6, last[1]});
            if (found == null) {
               return null;
            }

            byte[] triple = found[0];
            byte[][] extras = this.filterMoves(this.applyAction(counts, triple), new byte[]{3, -1});
            if (extras != null && extras[0][1] <= 11) {
               return new byte[]{10, triple[1], extras[0][1]};
            }

            return null;
         }
         case 11: {
            byte[][] found = this.filterMoves(counts, new byte[]{8, last[1], last[2]});
            if (found == null) {
               return null;
            }

            byte[] run = found[0];
            byte[] extras = new byte[last[2]];
            byte[] rest = this.applyAction(counts, run);

            for (int i = 0; i < last[2]; ++i) {
               byte[][] extra = this.filterMoves(rest, new byte[]{3, -1});
               if (extra == null) {
                  return null;
               }

               extras[i] = extra[0][1];
               rest = this.applyAction(rest, extra[0]);
            }

            byte[] move = new byte[3 + last[2]];
            move[0] = 11;
            move[1] = run[1];
            move[2] = run[2];

            for (int i = 0; i < last[2]; ++i) {
               move[3 + i] = extras[i];
            }

            return move;
         }
         case 13: {
            // Four-with-extras takes its candidates from movesOfKind, so it answers only when that
            // supplies any, then adds two singles or pairs from the rest.
            byte[][] moves = this.movesOfKind(counts, last[0]);
            if (moves == null) {
               return null;
            }

            byte[] quad = this.findGreater(this.sortByRank(moves), last);
            if (quad == null) {
               return null;
            }

            byte[] extras = new byte[2];
            byte[] rest = this.applyAction(counts, quad);

            for (int i = 0; i < last[2]; ++i) {
               byte[][] extra = this.filterMoves(rest, new byte[]{3, -1});
               if (extra == null) {
                  return null;
               }

               extras[i] = extra[0][1];
               rest = this.applyAction(rest, extra[0]);
            }

            byte[] move = new byte[5];
            move[0] = 13;
            move[1] = quad[1];
            move[2] = quad[2];

            for (int i = 0; i < 2; ++i) {
               move[3 + i] = extras[i];
            }

            return move;
         }
         case 14: {
            byte[][] moves = this.movesOfKind(counts, last[0]);
            if (moves == null) {
               return null;
            }

            byte[] quad = this.findGreater(this.sortByRank(moves), last);
            if (quad == null) {
               return null;
            }

            byte[] extras = new byte[2];
            byte[] rest = this.applyAction(counts, quad);

            for (int i = 0; i < last[2]; ++i) {
               byte[][] extra = this.filterMoves(rest, new byte[]{4, -1});
               if (extra == null) {
                  return null;
               }

               extras[i] = extra[0][1];
               rest = this.applyAction(rest, extra[0]);
            }

            byte[] move = new byte[5];
            move[0] = 14;
            move[1] = quad[1];
            move[2] = quad[2];

            for (int i = 0; i < 2; ++i) {
               move[3 + i] = extras[i];
            }

            return move;
         }
         default: {
            // Singles, pairs, triples and plain runs go through filterMoves; for singles and pairs
            // a positive floor picks the first choice above it, else the highest.
            byte[][] found = this.filterMoves(counts, last);
            if (found == null) {
               return null;
            }

            switch (last[0]) {
               case 3:
               case 4:
                  if (floor > 0) {
                     return this.firstAbove(found, floor);
                  }

                  return found[0];
               default:
                  return found[0];
            }
         }
      }
   }

   /**
    * Candidates of the same kind, split into sub-runs of the table's length for runs, kept only
    * above the table's top rank and then narrowed to those leaving the fewest greedy moves; null
    * when none remain.
    */
   public byte[][] filterMoves(byte[] counts, byte[] last) {
      byte[][] moves = this.movesOfKind(counts, last[0]);
      if (last[0] == 12 || last[0] == 5 || last[0] == 8) {
         moves = this.expandRuns(moves, last[2]);
      }

      if (moves == null) {
         return null;
      }

      byte[][] above = this.keepAbove(moves, last[1]);
      if (above == null) {
         return null;
      }

      return this.bestAfter(above, counts);
   }

   /**
    * Keeps moves whose entry 1 exceeds rank, in order; null when none do.
    */
   public byte[][] keepAbove(byte[][] moves, int rank) {
      int found = 0;

      for (int i = 0; i < moves.length; ++i) {
         if (moves[i][1] > rank) {
            ++found;
         }
      }

      if (found == 0) {
         return null;
      } else {
         byte[][] result = new byte[found][];
         int index = 0;

         for (int i = 0; i < moves.length; ++i) {
            if (moves[i][1] > rank) {
               result[index++] = moves[i];
            }
         }

         return result;
      }
   }

   /**
    * Falls back to the last entry, the highest rank in the ascending lists it receives.
    */
   public byte[] firstAbove(byte[][] moves, int rank) {
      for (int i = 0; i < moves.length; ++i) {
         if (moves[i][1] > rank) {
            return moves[i];
         }
      }

      return moves[moves.length - 1];
   }

   // Keeps the moves that leave the fewest moves in the rest of the hand
   public byte[][] bestAfter(byte[][] moves, byte[] counts) {
      int fewest = 100;
      byte[] movesLeft = new byte[moves.length];

      // With singles of ranks 4 and 9 beating a 3, where removing the 4 leaves 5 moves and
      // removing the 9 leaves 6, only {3,4} survives; ties keep their original order. This
      // overwrites calls.
      for (int i = 0; i < moves.length; ++i) {
         this.calls = 0;
         this.search(this.applyAction(counts, moves[i]));
         movesLeft[i] = (byte)this.calls;
         if (this.calls < fewest) {
            fewest = this.calls;
         }
      }

      byte found = 0;

      for (int i = 0; i < movesLeft.length; ++i) {
         if (movesLeft[i] == fewest) {
            ++found;
         }
      }

      byte[][] result = new byte[found][];
      byte index = 0;

      for (int i = 0; i < movesLeft.length; ++i) {
         if (movesLeft[i] == fewest) {
            result[index++] = moves[i];
         }
      }

      return result;
   }

   // Splits runs into every sub-run of the given length
   public byte[][] expandRuns(byte[][] runs, int length) {
      if (runs == null) {
         return null;
      } else {
         int total = 0;

         for (int i = 0; i < runs.length; ++i) {
            if (runs[i][2] >= length) {
               total += 1 + runs[i][2] - length;
            }
         }

         if (total == 0) {
            return null;
         } else {
            byte[][] result = new byte[total][];
            int index = 0;

            for (int i = 0; i < runs.length; ++i) {
               for (int j = 0; j < 1 + runs[i][2] - length; ++j) {
                  // A run {12, 9, 7} covers ranks 3 to 9; for length 5 it yields tops 7, 8 and 9,
                  // each with length 5. Runs shorter than length yield nothing.
                  result[index++] = new byte[]{runs[i][0], (byte)(runs[i][1] - runs[i][2] + length + j), (byte)length};
               }
            }

            return result;
         }
      }
   }

   /**
    * Only kinds 1, 2, 3, 4, 5, 6, 8 and 12 have generators; every other kind gives null.
    */
   public byte[][] movesOfKind(byte[] counts, int kind) {
      switch (kind) {
         case 1:
            return this.jokers(counts);
         case 2:
            return this.fours(counts);
         case 3:
            return this.singles(counts);
         case 4:
            return this.pairs(counts);
         case 5:
            return this.runsOfTwo(counts);
         case 6:
            return this.triples(counts);
         case 8:
            return this.runsOfThree(counts);
         case 12:
            return this.runsOfOne(counts);
         default:
            return null;
      }
   }

   /**
    * Ranks with one to three cards, so groups of four or more are not broken for a single.
    */
   public byte[][] singles(byte[] counts) {
      int found = 0;

      for (int i = 0; i < counts.length; ++i) {
         if (counts[i] > 0 && counts[i] < 4) {
            ++found;
         }
      }

      if (found == 0) {
         return null;
      } else {
         byte[][] result = new byte[found][];
         int index = 0;

         for (int i = 0; i < counts.length; ++i) {
            if (counts[i] > 0 && counts[i] < 4) {
               result[index++] = new byte[]{3, (byte)i};
            }
         }

         return result;
      }
   }

   /**
    * Ranks with two or three cards, as pairs.
    */
   public byte[][] pairs(byte[] counts) {
      int found = 0;

      for (int i = 0; i < counts.length; ++i) {
         if (counts[i] > 1 && counts[i] < 4) {
            ++found;
         }
      }

      if (found == 0) {
         return null;
      } else {
         byte[][] result = new byte[found][];
         int index = 0;

         for (int i = 0; i < counts.length; ++i) {
            if (counts[i] > 1 && counts[i] < 4) {
               result[index++] = new byte[]{4, (byte)i};
            }
         }

         return result;
      }
   }

   /**
    * Ranks with exactly three cards.
    */
   public byte[][] triples(byte[] counts) {
      int found = 0;

      for (int i = 0; i < counts.length; ++i) {
         if (counts[i] == 3) {
            ++found;
         }
      }

      if (found == 0) {
         return null;
      } else {
         byte[][] result = new byte[found][];
         int index = 0;

         for (int i = 0; i < counts.length; ++i) {
            if (counts[i] == 3) {
               result[index++] = new byte[]{6, (byte)i};
            }
         }

         return result;
      }
   }

   /**
    * Ranks with four or more cards, keeping the count in entry 2 for comparisons.
    */
   public byte[][] fours(byte[] counts) {
      int found = 0;

      for (int i = 0; i < counts.length; ++i) {
         if (counts[i] > 3) {
            ++found;
         }
      }

      if (found == 0) {
         return null;
      } else {
         byte[][] result = new byte[found][];
         int index = 0;

         for (int i = 0; i < counts.length; ++i) {
            if (counts[i] > 3) {
               result[index++] = new byte[]{2, (byte)i, counts[i]};
            }
         }

         return result;
      }
   }

   /**
    * Runs of three or more consecutive ranks below 12 holding two or three cards. The loop runs
    * through rank 12, which never qualifies, so a run ending at rank 11 is still closed and
    * counted.
    */
   public byte[][] runsOfTwo(byte[] counts) {
      byte runs = 0;
      byte top = 0;
      byte length = 0;

      for (int i = 0; i < 13; ++i) {
         if (counts[i] >= 2 && counts[i] < 4 && i < 12) {
            ++length;
         } else {
            if (length > 2) {
               ++runs;
            }

            length = 0;
         }
      }

      if (runs == 0) {
         return null;
      } else {
         byte[][] result = new byte[runs][];
         byte index = 0;
         byte runLength = 0;

         for (int i = 0; i < 13; ++i) {
            if (counts[i] >= 2 && counts[i] < 4 && i < 12) {
               top = (byte)i;
               ++runLength;
            } else {
               if (runLength > 2) {
                  result[index++] = new byte[]{5, top, runLength};
               }

               runLength = 0;
            }
         }

         return result;
      }
   }

   /**
    * Same scan for runs of five or more ranks with one to three cards.
    */
   public byte[][] runsOfOne(byte[] counts) {
      byte runs = 0;
      byte top = 0;
      byte length = 0;

      for (int i = 0; i < 13; ++i) {
         if (counts[i] >= 1 && counts[i] < 4 && i < 12) {
            ++length;
         } else {
            if (length > 4) {
               ++runs;
            }

            length = 0;
         }
      }

      if (runs == 0) {
         return null;
      } else {
         byte[][] result = new byte[runs][];
         byte index = 0;
         byte runLength = 0;

         for (int i = 0; i < 13; ++i) {
            if (counts[i] >= 1 && counts[i] < 4 && i < 12) {
               top = (byte)i;
               ++runLength;
            } else {
               if (runLength > 4) {
                  result[index++] = new byte[]{12, top, runLength};
               }

               runLength = 0;
            }
         }

         return result;
      }
   }

   /**
    * Same scan for runs of two or more exact triples.
    */
   public byte[][] runsOfThree(byte[] counts) {
      byte runs = 0;
      byte top = 0;
      byte length = 0;

      for (int i = 0; i < 13; ++i) {
         if (counts[i] == 3 && i < 12) {
            ++length;
         } else {
            if (length > 1) {
               ++runs;
            }

            length = 0;
         }
      }

      if (runs == 0) {
         return null;
      } else {
         byte[][] result = new byte[runs][];
         byte index = 0;
         byte runLength = 0;

         for (int i = 0; i < 13; ++i) {
            if (counts[i] == 3 && i < 12) {
               top = (byte)i;
               ++runLength;
            } else {
               if (runLength > 1) {
                  result[index++] = new byte[]{8, top, runLength};
               }

               runLength = 0;
            }
         }

         return result;
      }
   }

   /**
    * Wraps the joker-pair check as a one-element move list.
    */
   public byte[][] jokers(byte[] counts) {
      if (mode == 3) {
         if (counts[13] == 1 && counts[14] == 1) {
            return new byte[][]{{1}};
         }
      } else if (counts[13] == 2 && counts[14] == 2) {
         return new byte[][]{{1}};
      }

      return null;
   }

   /**
    * Every triple paired with every pair left after it, as kind-7 descriptors; null if there are
    * no triples or any triple has no pair left.
    */
   public byte[][] planes(byte[] counts) {
      int total = 0;
      byte[][] tripleMoves = this.triples(counts);
      if (tripleMoves == null) {
         return null;
      } else {
         for (int i = 0; i < tripleMoves.length; ++i) {
            byte[][] pairMoves = this.pairs(this.applyAction(counts, tripleMoves[i]));
            if (pairMoves == null) {
               return null;
            }

            for (int j = 0; j < pairMoves.length; ++j) {
               ++total;
            }
         }

         byte[][] result = new byte[total][];
         int index = 0;

         for (int i = 0; i < tripleMoves.length; ++i) {
            byte[][] pairMoves = this.pairs(this.applyAction(counts, tripleMoves[i]));

            for (int j = 0; j < pairMoves.length; ++j) {
               result[index++] = new byte[]{7, tripleMoves[i][1], pairMoves[j][1]};
            }
         }

         return result;
      }
   }

   public byte[][] none(byte[] counts) {
      return null;
   }

   /**
    * Places the portrait label by layout position; only positions 1 and 3 move between three and
    * four seats, and position 2 exists only with four.
    */
   public void setLabel() {
      switch (seatLayout[mode - 3][this.seat]) {
         case 0:
            if (mode - 3 != 0) {
               this.labelX = 4;
               this.labelY = 303;
            } else {
               this.labelX = 4;
               this.labelY = 303;
            }
            break;
         case 1:
            if (mode - 3 != 0) {
               this.labelX = 9;
               this.labelY = 178;
            } else {
               this.labelX = 9;
               this.labelY = 131;
            }
            break;
         case 2:
            this.labelX = 81;
            this.labelY = 115;
            break;
         case 3:
            if (mode - 3 != 0) {
               this.labelX = 151;
               this.labelY = 178;
            } else {
               this.labelX = 151;
               this.labelY = 136;
            }
            break;
         default:
            return;
      }

   }

   /**
    * Advances one tick of the portrait animation: 0 idle with a 1-in-20 chance per tick of showing
    * frame 1 for a tick, 1 and 2 hold frames 2 and 3 for 9 ticks, and 4 plays a ten-step frame
    * table. Animations 2 and 4 reset source when they end.
    */
   public void animate() {
      if (this.currentAnim != this.requestedAnim) {
         this.currentAnim = this.requestedAnim;
         this.animTick = 0;
      }

      switch (this.currentAnim) {
         case 0:
            this.animFrame = 0;
            if ((GameScreen.random.nextInt() >>> 1) % 20 == 6) {
               this.setAnim(3);
            }
            break;
         case 1:
            this.animFrame = 2;
            ++this.animTick;
            if (this.animTick >= 9) {
               this.setAnim(0);
            }
            break;
         case 2:
            this.animFrame = 3;
            ++this.animTick;
            if (this.animTick >= 9) {
               this.source = 0;
               this.setAnim(0);
            }
            break;
         case 3:
            this.animFrame = 1;
            this.setAnim(0);
            break;
         case 4: {
            byte[] frames = new byte[]{4, 4, 4, 4, 5, 5, 4, 4, 4, 4};
            this.animFrame = frames[this.animTick];
            ++this.animTick;
            if (this.animTick >= frames.length) {
               this.setAnim(0);
               this.source = 0;
               this.animTick = 0;
            }
            break;
         }
         default:
            break;
      }

   }

   /**
    * Restarts the tick count; animate applies the change on its next tick.
    */
   public void setAnim(int anim) {
      this.requestedAnim = (byte)anim;
      this.animTick = 0;
   }

   /**
    * When seat 0 has full energy, queues sprite 101 in battle modes 0 and 1 and moves flashTick up
    * to flashOffsets.length - 1 and back down; then draws this seat's portrait at its label.
    */
   public void paint() {
      if (GameScreen.players[0].energy == 4) {
         int[] flashOffsets = new int[]{};
         switch (this.screen.canvas.battleMode) {
            case 0:
            case 1:
               RenderManager.enqueueSprite(101, 240, 320, 40, (byte)0, 100);
               break;
            default:
               break;
         }

         if (!this.flashing) {
            ++this.flashTick;
            if (this.flashTick >= flashOffsets.length - 1) {
               this.flashing = true;
            }
         } else {
            --this.flashTick;
            if (this.flashTick <= 0) {
               this.flashing = false;
            }
         }
      }

      this.drawPortrait(this.labelX, this.labelY, this.baseCharacter, this.animFrame);
   }

   /**
    * In battle modes 0 and 1 draws the energy bar, filled 18 px per point (72 px at 4), with a
    * full 74-px bar on even frames at full energy. The portrait comes from a strip of 30-px tiles,
    * and portraits 6 to 9 reuse tiles 0 to 3.
    */
   public void drawPortrait(int x, int y, int portrait, int frame) {
      switch (this.screen.canvas.battleMode) {
         case 0:
         case 1:
            RenderManager.enqueueSpriteRegion(46, x - 2, y, 0, 0, 80, 9, 36, (byte)0, 22);
            if (this.energy == 4 && GameMIDlet.frameCount % 2 == 0) {
               RenderManager.enqueueSpriteRegion(46, x - 2 + 3, y - 2, 0, 16, 74, 5, 36, (byte)0, 22);
               break;
            }

            RenderManager.enqueueSpriteRegion(46, x - 2 + 3, y - 2, 0, 10, 18 * this.energy, 5, 36, (byte)0, 22);
            break;
         default:
            break;
      }

      int[][] regions = new int[][]{{0, 0, 30, 30}, {30, 0, 30, 30}, {60, 0, 30, 30}, {90, 0, 30, 30}, {120, 0, 30, 30}, {150, 0, 30, 30}};
      switch (portrait) {
         case 0:
         case 6:
            RenderManager.enqueueSpriteInts(58, x, y, regions[0], 36, (byte)0, 20);
            break;
         case 1:
         case 7:
            RenderManager.enqueueSpriteInts(58, x, y, regions[1], 36, (byte)0, 20);
            break;
         case 2:
         case 8:
            RenderManager.enqueueSpriteInts(58, x, y, regions[2], 36, (byte)0, 20);
            break;
         case 3:
         case 9:
            RenderManager.enqueueSpriteInts(58, x, y, regions[3], 36, (byte)0, 20);
            break;
         case 4:
            RenderManager.enqueueSpriteInts(58, x, y, regions[4], 36, (byte)0, 20);
            break;
         case 5:
            RenderManager.enqueueSpriteInts(58, x, y, regions[5], 36, (byte)0, 20);
            break;
         default:
            break;
      }
   }

   static {
      cardSpacing = 0;
      seatLayout = new byte[][]{{0, 3, 1}, {0, 3, 2, 1}};
      pendingKind = 0;
      rollValue = 0;
      lastLowestCard = 0;
      lastHighestCard = 0;
   }
}
