import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Exit: soft-left goes back; soft-right offers more games, where fire opens their address and quits. */
public class ExitTest {
    @Test
    public void moreGamesOpensItsAddressAndQuits() throws Throwable {
        Phone.run(ExitTest.class, "exitInside");
        assertEquals("http://portal.example/wap/s.do?j=3channel", Phone.lastPlatformRequest());
    }

    public static void exitInside() {
        Play.toMainMenu(Play.FIRE);
        MenuTest.open(5, Play.FIRE, 70);
        Play.key(Play.SOFT_RIGHT);
        // Soft-right leads to screen 71 first, and only fire there asks the host for the address.
        Play.screen(71);
        Play.key(Play.FIRE);
        assertNull("the MIDlet has ended", GameMIDlet.instance);
    }
}
