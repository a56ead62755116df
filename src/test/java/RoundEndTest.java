import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The end of a story round (screen 21, finishBattleRound): map, next stage, new character, next round. */
public class RoundEndTest {
    @Test
    public void roundEndChoosesTheNextScreenAndSaves() throws Throwable {
        Phone.run(RoundEndTest.class, "roundEndInside");
    }

    /** Sets the scores and the stage, ends the round as the result screen does, waits for the screen it leads to. */
    static void endRound(int stage, int own, int left, int right, final int expectedScreen) {
        GameScreen.stage = (byte) stage;
        GameScreen.players[0].score = own;
        GameScreen.players[1].score = left;
        GameScreen.players[2].score = right;
        // a marker in the last campaign row shows that the record was written by this round end
        GameScreen.campaignThree[9][0] = (short) (100 + expectedScreen);
        Play.canvas().gameState.quitRequested = false;
        CardGameCanvas.setScreen((byte) 21);
        Play.screen(expectedScreen);
        // the screen changes just before the record is written
        Play.until("the record of this round end", new Play.Condition() {
            public boolean met() {
                return savedMarker() == 100 + expectedScreen;
            }
        });
    }

    /** The marker in the saved record, or -1 while there is none. */
    static int savedMarker() {
        try {
            RecordStore store = RecordStore.openRecordStore("FWSG", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            // Skips 9 * 12 * 2 = 216 bytes, nine rows of twelve two-byte shorts, so the short read
            // next is the marker at campaignThree[9][0].
            in.skip(9 * 12 * 2);
            return in.readShort();
        } catch (Exception e) {
            // Any failure, such as no store yet or no record 1, counts as no marker, so the wait
            // keeps polling.
            return -1;
        }
    }

    public static void roundEndInside() {
        // the saved slot the game loads for character 0 at three players
        GameScreen.campaignThree[0][8] = 42;
        Play.toMainMenu(Play.FIRE);
        Play.toTable(3);
        Play.state(1);
        assertEquals("scores come from the saved slot", 42, GameScreen.players[0].score);

        endRound(0, -1, 5, 5, 27);

        endRound(1, 5, 0, -5, 8);
        assertEquals("the stage advances", 2, GameScreen.stage);
        // The saved slot of character 0 keeps the stage it advanced to.
        assertEquals(2, GameScreen.campaignThree[0][1]);

        // Cleared first, so the assert below shows that this round end set it.
        GameScreen.campaignThree[1][0] = 0;
        Play.canvas().newCharUnlocked = false;
        endRound(3, 5, -5, -5, 8);
        assertEquals("the next character is unlocked", 1, GameScreen.campaignThree[1][0]);
        assertTrue(Play.canvas().newCharUnlocked);

        endRound(0, 5, 5, -5, 20);
        Play.screen(7);
    }
}
