import static org.junit.Assert.fail;

/**
 * Runs inside the MIDlet's class loader: sends keys to the game's canvas as the host does and
 * waits, with a time limit, for the screen or play state a step leads to.
 */
final class Play {
    /**
     * These are the key codes the host sends for the soft keys, fire and the direction pad.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /**
     * Five minutes per wait leaves room for slow animations, and a timeout reports the screen and
     * state it stopped at.
     */
    static final long LIMIT_MS = 300000;

    interface Condition {
        boolean met();
    }

    static CardGameCanvas canvas() {
        until("the canvas", new Condition() {
            public boolean met() {
                return CardGameCanvas.instance != null;
            }
        });
        return CardGameCanvas.instance;
    }

    static void key(int code) {
        // The key is pressed, then released, and the pause lets the game react before the next
        // key.
        canvas().keyPressed(code);
        canvas().keyReleased(code);
        sleep(250);
    }

    static void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    static void until(String what, Condition condition) {
        long end = System.currentTimeMillis() + LIMIT_MS;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (screen " + CardGameCanvas.screenId + ", state " + GameScreen.state + ")");
            }
            sleep(20);
        }
    }

    static void screen(final int id) {
        until("screen " + id, new Condition() {
            public boolean met() {
                return CardGameCanvas.screenId == id;
            }
        });
    }

    static void state(final int state) {
        until("play state " + state, new Condition() {
            public boolean met() {
                // A play state counts only while the table screen 7 is shown.
                return CardGameCanvas.screenId == 7 && GameScreen.state == state;
            }
        });
    }

    /** Waits, after the logo, for the sound question. */
    static void soundQuestion() {
        until("the sound question", new Condition() {
            public boolean met() {
                return CardGameCanvas.screenId == -3 && CardGameCanvas.showSoundAsk && !CardGameCanvas.showSplashLogo;
            }
        });
    }

    /** Answers the sound question and waits for the main menu. */
    static void toMainMenu(int soundAnswer) {
        // Scenarios share one MIDlet, so a later one may already be at the main menu and skip the
        // question.
        if (canvas().screenId == 2) {
            return;
        }
        soundQuestion();
        key(soundAnswer);
        screen(2);
    }

    /** From the main menu: story mode, the character in the middle, the first difficulty, the table size. */
    static void toTable(int playerCount) {
        toPicker();
        key(FIRE);
        screen(27);
        key(FIRE);
        screen(11);
        // Down on the table-size screen picks four players.
        if (playerCount == 4) {
            key(DOWN);
        }
        key(FIRE);
        screen(7);
    }

    /** From the main menu to the story mode's character picker, its wheel idle. */
    static void toPicker() {
        key(FIRE);
        screen(26);
        key(FIRE);
        screen(12);
        idleWheel();
    }

    /** Waits until the picker's wheel is idle, then picks the character in the middle. */
    static void pickCharacter() {
        screen(12);
        idleWheel();
        key(FIRE);
    }

    static void idleWheel() {
        until("the idle wheel", new Condition() {
            public boolean met() {
                return canvas().introDone && canvas().introPhase == 1 && CardGameCanvas.menuDirection == 0;
            }
        });
    }

    /** Passes every bid of the human player until the bidding has made a landlord. */
    static void bidUntilPlay() {
        // The condition presses keys itself, once per poll.
        until("the play", new Condition() {
            public boolean met() {
                GameScreen game = canvas().gameState;
                // The condition fires only while the human holds the bid and bids remain, so no
                // key lands after the bidding.
                if (GameScreen.state == 1 && game.currentPlayer == 0 && GameScreen.bidCount != GameScreen.playerCount) {
                    key(FIRE);
                }
                return GameScreen.state == 2;
            }
        });
    }

    /** Waits, bidding as needed, for the human's turn in play. */
    static void humanTurn() {
        bidUntilPlay();
        until("the human's turn", new Condition() {
            public boolean met() {
                return GameScreen.state == 2 && canvas().gameState.currentPlayer == 0;
            }
        });
    }

    /**
     * Plays the human seat by keys until the round is settled: it leads its first card when the
     * table is clear and passes otherwise.
     */
    static void playRound() {
        until("the round's end", new Condition() {
            public boolean met() {
                GameScreen game = canvas().gameState;
                if (GameScreen.state == 1 && game.currentPlayer == 0) {
                    key(FIRE);
                } else if (GameScreen.state == 2 && game.currentPlayer == 0 && game.findWinner() == -1) {
                    // Up selects a card to lead on a clear table, and down moves to pass
                    // otherwise, before fire confirms.
                    key(game.lastCombo == null ? UP : DOWN);
                    key(FIRE);
                }
                // Leaving the table screen also ends the wait, so a round that closes the table
                // does not hang here.
                return GameScreen.state == 3 || CardGameCanvas.screenId != 7;
            }
        });
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interruption becomes an unchecked failure, so conditions can sleep without
            // declaring it.
            throw new RuntimeException(e);
        }
    }
}
