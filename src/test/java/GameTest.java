/*
 * Three scenarios run in name order against one shared MIDlet, so each starts where the previous
 * one left the game: skillInside and menuAndPauseInside reach the human's turn through
 * Play.humanTurn at the table equipInside started. equipInside buys the shop's first entry and
 * checks that the pre-deal choice doubles the multiplier. skillInside drives the skill by keys,
 * then sets up a computer seat by hand and calls its takeAction directly. menuAndPauseInside opens
 * the in-game menu, then pauses and resumes the MIDlet as the host would.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** At the table: equipment before the deal, skills, the in-game menu and pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    @Test
    public void a_equipBeforeTheDeal() throws Throwable {
        Phone.run(GameTest.class, "equipInside");
    }

    @Test
    public void b_skill() throws Throwable {
        Phone.run(GameTest.class, "skillInside");
    }

    @Test
    public void c_inGameMenuAndPause() throws Throwable {
        Phone.run(GameTest.class, "menuAndPauseInside");
    }

    public static void equipInside() {
        // buy "multiplier doubled", the shop's first entry, then start a game
        MenuTest.toStoryMap();
        // From the story map, up from the first entry reaches the shop, which opens as screen 31.
        Play.key(Play.UP);
        Play.key(Play.FIRE);
        Play.screen(31);
        Play.key(Play.FIRE);
        assertEquals(1, Play.canvas().itemBought[0]);
        Play.key(Play.SOFT_RIGHT);
        Play.screen(27);
        Play.key(Play.FIRE);
        Play.screen(11);
        Play.key(Play.FIRE);
        Play.screen(32);
        // The sleep gives the game time to leave state 7 if it were going to; still being at 7
        // afterwards shows that the deal is held for the equipment choice.
        Play.sleep(500);
        assertEquals("the deal waits for the choice", 7, GameScreen.state);
        Play.key(Play.FIRE);
        Play.state(1);
        assertEquals("the multiplier is doubled", 2, GameScreen.multiplier);
    }

    /**
     * Only the first count slots are scanned, since those are the cards the hand holds; column 0
     * of a slot is the card code.
     */
    static boolean holds(Player player, int card) {
        for (int i = 0; i < player.count; i++) {
            if (player.slots[i][0] == card) {
                return true;
            }
        }
        return false;
    }

    public static void skillInside() {
        Play.humanTurn();
        Player human = GameScreen.players[0];
        assertEquals("full energy", 4, human.energy);
        // Taken before the skill, so the test can check that this card, not just any card, left
        // the hand.
        int lowest = human.lowestCard();
        // Key '0' asks for the skill, state 4 is awaited, and fire then confirms it.
        Play.key('0');
        Play.state(4);
        Play.key(Play.FIRE);
        assertEquals("the skill empties the energy", 0, human.energy);
        assertTrue("the lowest card leaves the hand", !holds(human, lowest));
        // After the animation, play returns to state 2, or to 3 if the round ended.
        Play.until("the skill's animation to end", new Play.Condition() {
            public boolean met() {
                return GameScreen.state == 2 || GameScreen.state == 3;
            }
        });
        Play.humanTurn();
        Play.key('0');
        Play.sleep(300);
        // With the energy now 0, the '0' key leaves play at state 2 instead of moving on to 4.
        assertEquals("no skill without full energy", 2, GameScreen.state);

        // the landlord's skill 4 passes the turn on; the computer player that used it is animated
        GameScreen game = Play.canvas().gameState;
        // The fields are set by hand so that takeAction runs as if seat 1, with full energy and
        // character 4, acts now with no wait. The role is saved first and put back afterwards, so
        // the rest of the round is unchanged.
        Player computer = GameScreen.players[1];
        byte role = computer.role;
        game.waitTicks = 0;
        game.currentPlayer = 1;
        computer.baseCharacter = 4;
        computer.energy = 4;
        computer.role = 0;
        computer.done = false;
        computer.forced = false;
        computer.setAnim(0);
        computer.takeAction();
        computer.role = role;
        assertEquals("the skill is used", 0, computer.energy);
        assertEquals("the acting player's animation", 1, computer.requestedAnim);
    }

    public static void menuAndPauseInside() {
        Play.humanTurn();
        Play.key(Play.SOFT_LEFT);
        Play.screen(16);
        Play.key(Play.FIRE);
        Play.screen(7);
        // Calling pauseApp directly shows screen 9. startApp alone does not leave that screen;
        // only soft-right returns to the table.
        GameMIDlet.instance.pauseApp();
        Play.screen(9);
        GameMIDlet.instance.startApp();
        Play.sleep(500);
        Play.screen(9);
        Play.key(Play.SOFT_RIGHT);
        Play.screen(7);
    }
}
