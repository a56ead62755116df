/*
 * Drives the running game from the main menu to the third entry, screen 73, and checks that
 * soft-left hands the channel address to the host and ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Visit channel: soft-left opens the channel's address and quits. */
public class ChannelTest {
    @Test
    public void visitOpensTheChannelAddressAndQuits() throws Throwable {
        Phone.run(ChannelTest.class, "channelInside");
        // The address is the last one the host was asked to open.
        assertEquals("http://portal.example/gamecms/go/jpgd", Phone.lastPlatformRequest());
    }

    public static void channelInside() {
        Play.toMainMenu(Play.FIRE);
        MenuTest.open(2, Play.FIRE, 73);
        Play.key(Play.SOFT_LEFT);
        assertNull("the MIDlet has ended", GameMIDlet.instance);
    }
}
