/*
 * Drives the game through Phone.run into soundInside, which records every event one of
 * SoundPlayer's players reports, checks that scrolling the picker with sound off reports none, and
 * then checks that the same scroll with sound on reports END_OF_MEDIA. The events list is filled
 * from the player's callbacks and read by the test, so every access to it locks the list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** Sound effects: the wheel's clip plays with sound on and not with sound off. */
public class SoundTest {
    @Test
    public void wheelClipPlaysOnlyWithSoundOn() throws Throwable {
        Phone.run(SoundTest.class, "soundInside");
    }

    static final List<String> events = new ArrayList<String>();

    public static void soundInside() throws Exception {
        // soft-right answers the sound question with "off"
        Play.toMainMenu(Play.SOFT_RIGHT);
        assertFalse(SoundPlayer.soundOn);
        Field field = SoundPlayer.class.getDeclaredField("players");
        field.setAccessible(true);
        // field.get(null) works because players is static; the listener has to be attached before
        // the first DOWN so that no event from that scroll is missed.
        Player wheelClip = ((Player[]) field.get(null))[3];
        wheelClip.addPlayerListener(new PlayerListener() {
            public void playerUpdate(Player player, String event, Object data) {
                synchronized (events) {
                    events.add(event);
                }
            }
        });
        Play.toPicker();
        Play.key(Play.DOWN);
        Play.idleWheel();
        // The one-second wait gives a clip that was started by mistake time to report an event
        // before the count is checked.
        Play.sleep(1000);
        synchronized (events) {
            assertEquals("no clip with sound off", 0, events.size());
        }

        SoundPlayer.soundOn = true;
        Play.key(Play.DOWN);
        Play.until("the wheel's clip to play to its end", new Play.Condition() {
            public boolean met() {
                synchronized (events) {
                    return events.contains(PlayerListener.END_OF_MEDIA);
                }
            }
        });
    }
}
