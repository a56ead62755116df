/*
 * Plays a game into a story dialog and checks each typed page for story 5 against dialogLines and
 * pairTable. It then checks that storyFlag is cleared and that the following deal reaches screen 7
 * in state 1 without showing screen 14 again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Story dialogs: before the deal between two characters with a story, its lines are typed out. */
public class StoryTest {
    @Test
    public void storyLinesAreTypedBeforeTheDealOnce() throws Throwable {
        Phone.run(StoryTest.class, "storyInside");
    }

    public static void storyInside() {
        // character 1's saved slot at stage 8 meets character 9: story 5
        GameScreen.campaignThree[1][1] = 8;
        Play.toMainMenu(Play.FIRE);
        Play.toPicker();
        Play.key(Play.UP);
        Play.until("character 1", new Play.Condition() {
            public boolean met() {
                return CardGameCanvas.selectedSkill == 1;
            }
        });
        Play.pickCharacter();
        Play.screen(27);
        Play.key(Play.FIRE);
        Play.screen(11);
        Play.key(Play.FIRE);
        // pairTable[5] holds one speaker per line, so its length sets how many pages are read, and
        // dialogLines[5] is indexed in step with it.
        for (int line = 0; line < GameScreen.pairTable[5].length; line++) {
            Play.screen(14);
            assertEquals(9, GameScreen.players[2].code);
            assertEquals("line " + line, GameScreen.dialogLines[5][line], CardGameCanvas.typingText);
            assertEquals("its speaker", GameScreen.pairTable[5][line], CardGameCanvas.typingSpeaker);
            Play.key(Play.FIRE);
            // The first FIRE ends the typing animation by moving typingEnd to the full text
            // length, and the second FIRE turns to the next page.
            assertEquals("fire completes the page", CardGameCanvas.typingText.length(), CardGameCanvas.typingEnd);
            Play.key(Play.FIRE);
        }
        Play.state(1);
        assertEquals("the story is over", 0, GameScreen.storyFlag);

        // the next round deals without the story
        GameScreen.players[0].score = 5;
        GameScreen.players[1].score = 5;
        Play.canvas().gameState.quitRequested = false;
        CardGameCanvas.setScreen((byte) 21);
        Play.until("the next deal", new Play.Condition() {
            public boolean met() {
                // This assertion runs on every poll, so the test fails if screen 14 appears at any
                // point before the deal, not only at the end.
                assertEquals("no story again", false, CardGameCanvas.screenId == 14);
                return CardGameCanvas.screenId == 7 && GameScreen.state == 1;
            }
        });
    }
}
