/*
 * Plays one three-player story round from the main menu to settlement in the shared MIDlet. It
 * checks the deal and the landlord's bottom cards. It then makes two illegal plays by keys and
 * checks that both the hand and the combo to beat are unchanged. Finally it lets Play.playRound
 * finish the round and checks the score and gold settlement.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A round at three players in story mode: deal, bidding, play by keys against the computer, settlement. */
public class RoundTest {
    @Test
    public void threePlayersPlayARoundToItsSettlement() throws Throwable {
        Phone.run(RoundTest.class, "roundInside");
    }

    public static void roundInside() {
        Play.toMainMenu(Play.FIRE);
        Play.toTable(3);
        Play.state(1);
        for (int i = 0; i < 3; i++) {
            assertEquals("cards dealt to seat " + i, 17, GameScreen.players[i].count);
        }
        Play.bidUntilPlay();
        int landlord = Player.findLandlord();
        Player landlordPlayer = GameScreen.players[landlord];
        // the landlord may already have led once
        assertEquals("the landlord takes the bottom cards", 20, landlordPlayer.count + (landlordPlayer.playCount > 0 ? landlordPlayer.removedCount : 0));
        assertEquals(17, GameScreen.players[(landlord + 1) % 3].count);

        GameScreen game = Play.canvas().gameState;
        Player human = GameScreen.players[0];
        // The human's first play is checked against the rules: a mix of two ranks is refused.
        Play.humanTurn();
        // Finds the first slot after 0 whose rank differs from slot 0's and is below 13, so
        // raising slots 0 and other makes a mix of two ranks; the limit keeps ranks 13 and up out.
        int other = 1;
        while (GameScreen.cardRank(human.slots[other][0]) == GameScreen.cardRank(human.slots[0][0])
                || GameScreen.cardRank(human.slots[other][0]) >= 13) {
            other++;
        }
        int before = human.count;
        byte[] toBeat = game.lastCombo;
        // Up raises the card under the cursor, and the cursor then moves other places right to
        // raise the second card; the matching down, left and down lower both again.
        Play.key(Play.UP);
        Play.keys(Play.RIGHT, other);
        Play.key(Play.UP);
        Play.key(Play.FIRE);
        assertEquals("a mixed play is refused", before, human.count);
        assertSame(toBeat, game.lastCombo);
        Play.key(Play.DOWN);
        Play.keys(Play.LEFT, other);
        Play.key(Play.DOWN);
        // a straight of six does not beat a lower straight of five
        byte[] kept = new byte[6];
        for (int i = 0; i < kept.length; i++) {
            kept[i] = human.slots[i][0];
            human.slots[i][0] = (byte) ((i + 2) * 4);
            human.slots[i][1] = 1;
        }
        game.lastCombo = new byte[]{12, 6, 5};
        Play.key(Play.FIRE);
        assertEquals("a straight of another length is refused", before, human.count);
        // Both the codes and the raised flags are put back so that the rest of the round plays the
        // real hand.
        for (int i = 0; i < kept.length; i++) {
            human.slots[i][0] = kept[i];
            human.slots[i][1] = 0;
        }
        game.lastCombo = toBeat;
        int goldBefore = Play.canvas().gold;
        Play.playRound();
        assertEquals(3, GameScreen.state);
        int sum = 0;
        boolean someoneOut = false;
        for (int i = 0; i < 3; i++) {
            sum += GameScreen.players[i].roundScore;
            someoneOut |= GameScreen.players[i].count == 0;
        }
        assertTrue("a hand is empty", someoneOut);
        // A computer seat holds fewer cards than it was dealt, 17 plus 3 for the landlord, only if
        // it played.
        assertTrue("the computer players played", GameScreen.players[1].count < 17 + (landlord == 1 ? 3 : 0)
                || GameScreen.players[2].count < 17 + (landlord == 2 ? 3 : 0));
        // The three round scores must sum to 0, and the landlord's must not be 0.
        assertEquals("round scores balance", 0, sum);
        assertNotEquals(0, GameScreen.players[landlord].roundScore);
        assertEquals("gold settles by 10", 10, Math.abs(Play.canvas().gold - goldBefore));
    }
}
