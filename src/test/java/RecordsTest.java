/*
 * Ends a three-player round with marked values in the first and last tables and in the settings
 * byte, then clears them in memory. It then calls load and checks that each mark comes back from
 * the record that endRound waited for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Records: the end of a round saves the tables to "FWSG"; load() reads back what save() wrote. */
public class RecordsTest {
    @Test
    public void roundEndSavesAndLoadReadsBack() throws Throwable {
        Phone.run(RecordsTest.class, "recordsInside");
    }

    public static void recordsInside() {
        Play.toMainMenu(Play.FIRE);
        Play.toTable(3);
        Play.state(1);
        GameScreen.statsFour[9][5] = 77;
        CardGameCanvas.settingsFlag = 3;
        RoundEndTest.endRound(0, 5, 5, 5, 20);
        GameScreen.statsFour[9][5] = 0;
        GameScreen.campaignThree[9][0] = 0;
        CardGameCanvas.settingsFlag = 0;
        assertTrue(Play.canvas().gameState.load());
        assertEquals("the last table", 77, GameScreen.statsFour[9][5]);
        // 120 is the marker endRound writes: 100 plus the expected screen, 20.
        assertEquals("the first table", 120, GameScreen.campaignThree[9][0]);
        assertEquals("the settings byte", 3, CardGameCanvas.settingsFlag);
    }
}
