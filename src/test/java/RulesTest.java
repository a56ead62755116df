/*
 * Checks GameScreen.classify on hand-made rank-count arrays at three and four players, comparing
 * the whole arrays it returns. It also checks that a computer Player's generated moves, expanded
 * back into rank counts, add up to exactly the hand. playerCount and Player.mode are static and
 * are set here directly, so they stay set in the MIDlet after the scenario.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The combination rules of GameScreen.classify, through the running game's GameScreen. */
public class RulesTest {
    @Test
    public void combinationRules() throws Throwable {
        Phone.run(RulesTest.class, "combinationRulesInside");
    }

    /** counts(rank, count, rank, count, ...) as classify takes them: 15 per-rank counts. */
    static byte[] counts(int... rankAndCount) {
        // Ranks that are not named stay 0, and a repeated rank keeps its last count; for example,
        // counts(5, 1) is 15 zeros with a 1 at index 5.
        byte[] counts = new byte[15];
        for (int i = 0; i < rankAndCount.length; i += 2) {
            counts[rankAndCount[i]] = (byte) rankAndCount[i + 1];
        }
        return counts;
    }

    public static void combinationRulesInside() {
        GameScreen game = Play.canvas().gameState;
        // classify depends on the static playerCount, so it is set before each group of checks.
        GameScreen.playerCount = 3;
        assertArrayEquals("single", new byte[]{3, 5}, game.classify(counts(5, 1)));
        assertArrayEquals("pair", new byte[]{4, 7}, game.classify(counts(7, 2)));
        assertArrayEquals("rocket of three players", new byte[]{1}, game.classify(counts(13, 1, 14, 1)));
        assertArrayEquals("bomb", new byte[]{2, 9, 4}, game.classify(counts(9, 4)));
        assertArrayEquals("straight", new byte[]{12, 6, 5}, game.classify(counts(2, 1, 3, 1, 4, 1, 5, 1, 6, 1)));
        // Ranks 8 to 12 in a row still give 0 as the first byte, the invalid result.
        assertEquals("a straight never reaches rank 12", 0, game.classify(counts(8, 1, 9, 1, 10, 1, 11, 1, 12, 1))[0]);
        assertArrayEquals("pair chain", new byte[]{5, 5, 3}, game.classify(counts(3, 2, 4, 2, 5, 2)));
        assertArrayEquals("plane", new byte[]{8, 1, 2}, game.classify(counts(0, 3, 1, 3)));
        assertArrayEquals("triple with single", new byte[]{10, 4}, game.classify(counts(4, 3, 8, 1)));
        assertArrayEquals("triple with pair", new byte[]{7, 4}, game.classify(counts(4, 3, 8, 2)));
        assertEquals("invalid mix", 0, game.classify(counts(1, 1, 5, 1))[0]);

        // a computer player's moves use exactly the cards of its hand: four of a kind with two singles
        Player.mode = 3;
        Player computer = new Player(game, 1, 1);
        byte[] hand = counts(0, 1, 2, 1, 5, 4);
        byte[] used = new byte[15];
        // generateMoves takes the hand and countMoves' result. Summing expandAction's per-rank
        // counts over all moves must give back the hand: one card each of ranks 0 and 2, and four
        // of rank 5.
        for (byte[] move : computer.generateMoves(hand, computer.countMoves(hand))) {
            byte[] needed = computer.expandAction(move);
            for (int rank = 0; rank < used.length; rank++) {
                used[rank] += needed[rank];
            }
        }
        assertArrayEquals("four of a kind with two singles", hand, used);

        // At four players, rank 13 twice is a pair and two of each of ranks 13 and 14 make the
        // rocket.
        GameScreen.playerCount = 4;
        assertArrayEquals("two jokers are a pair at four players", new byte[]{4, 13}, game.classify(counts(13, 2)));
        assertArrayEquals("rocket of four players", new byte[]{1}, game.classify(counts(13, 2, 14, 2)));
        assertEquals("no straight at four players", 0, game.classify(counts(2, 1, 3, 1, 4, 1, 5, 1, 6, 1))[0]);
    }
}
