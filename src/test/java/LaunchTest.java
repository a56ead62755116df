import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Launch: logo, the sound question answered with fire, the intro, the opening scene, the main menu. */
public class LaunchTest {
    @Test
    public void fireTurnsSoundOnAndReachesTheMainMenu() throws Throwable {
        Phone.run(LaunchTest.class, "launchInside");
    }

    public static void launchInside() {
        Play.canvas();
        Play.soundQuestion();
        // Sound is cleared first, so the assertion shows that fire itself turned it on.
        SoundPlayer.soundOn = false;
        Play.key(Play.FIRE);
        assertTrue(SoundPlayer.soundOn);
        Play.screen(0);
        Play.screen(2);
    }
}
