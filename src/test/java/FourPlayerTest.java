import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Four players: two decks, 25 cards each, 8 bottom cards for the landlord. */
public class FourPlayerTest {
    @Test
    public void fourPlayersDealTwoDecks() throws Throwable {
        Phone.run(FourPlayerTest.class, "fourPlayersInside");
    }

    public static void fourPlayersInside() {
        Play.toMainMenu(Play.FIRE);
        Play.toTable(4);
        // The deal is done by play state 1, so the counts below are taken before any bid.
        Play.state(1);
        assertEquals(4, GameScreen.players.length);
        // Two decks make 108 cards: 4 × 25 = 100 are dealt, which leaves the 8 bottom cards.
        assertEquals(108, GameScreen.deck.length);
        for (int i = 0; i < 4; i++) {
            assertEquals("cards dealt to seat " + i, 25, GameScreen.players[i].count);
        }
        Play.bidUntilPlay();
        Player landlord = GameScreen.players[Player.findLandlord()];
        // the landlord may already have led once
        assertEquals("25 cards and 8 bottom cards", 33, landlord.count + (landlord.playCount > 0 ? landlord.removedCount : 0));

        // a stage won at four players restarts that record's side opponents, not the three-player record
        GameScreen.campaignFour[0][9] = 50;
        GameScreen.campaignFour[0][11] = 50;
        GameScreen.campaignThree[0][9] = 60;
        GameScreen.campaignThree[0][11] = 1;
        // The nonzero values make the reset visible, and the three-player values must come through
        // unchanged.
        RoundEndTest.endRound(1, 5, -5, -5, 8);
        assertEquals(0, GameScreen.campaignFour[0][9]);
        assertEquals(0, GameScreen.campaignFour[0][11]);
        assertEquals(60, GameScreen.campaignThree[0][9]);
        assertEquals("the three-player story flag", 1, GameScreen.campaignThree[0][11]);
    }
}
