/*
 * Seven scenarios run in name order against the one shared MIDlet. Each one starts from the main
 * menu, which toMainMenu returns to at once if the game is already there. Each ends back on the
 * main menu, except the last, which ends at the table. They move the cursor with keys, wait for
 * each entry's screen by its id, and check the static menu index, sound flag, picker selection,
 * shop gold and campaign record that the canvas and game expose. Other scenario classes also use
 * open and toStoryMap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus outside play: main menu, sound setting, help and about, mode choice, picker, story map, shop. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @Test
    public void a_mainMenu() throws Throwable {
        Phone.run(MenuTest.class, "mainMenuInside");
    }

    @Test
    public void b_soundSetting() throws Throwable {
        Phone.run(MenuTest.class, "soundSettingInside");
    }

    @Test
    public void c_helpAndAbout() throws Throwable {
        Phone.run(MenuTest.class, "helpAndAboutInside");
    }

    @Test
    public void d_modeChoiceAndPicker() throws Throwable {
        Phone.run(MenuTest.class, "modeChoiceAndPickerInside");
    }

    @Test
    public void e_storyMap() throws Throwable {
        Phone.run(MenuTest.class, "storyMapInside");
    }

    @Test
    public void f_shop() throws Throwable {
        Phone.run(MenuTest.class, "shopInside");
    }

    @Test
    public void g_normalModeTable() throws Throwable {
        Phone.run(MenuTest.class, "normalModeTableInside");
    }

    /** Moves the cursor to an entry, presses a key and waits for the screen it opens. */
    static void open(int downs, int key, int screen) {
        // The downs count from the current cursor position, and callers pass the entry's index, so
        // they rely on the cursor sitting at the first entry when the menu shows.
        Play.keys(Play.DOWN, downs);
        Play.key(key);
        Play.screen(screen);
    }

    public static void mainMenuInside() {
        Play.toMainMenu(Play.FIRE);
        Play.key(Play.UP);
        // With six entries, up from entry 0 gives 5, and down from 5 wraps back to 0.
        assertEquals("up wraps to the last entry", 5, CardGameCanvas.menuIndex);
        Play.key(Play.DOWN);
        assertEquals("down wraps to the first entry", 0, CardGameCanvas.menuIndex);
        // screens[i] is the screen that entry i opens, and backs[i] is the key that leaves it; the
        // last entry's screen goes back with soft-left, unlike the others.
        int[] screens = {26, 4, 73, 5, 15, 70};
        int[] backs = {Play.SOFT_RIGHT, Play.SOFT_RIGHT, Play.SOFT_RIGHT, Play.SOFT_RIGHT, Play.SOFT_RIGHT, Play.SOFT_LEFT};
        for (int i = 0; i < screens.length; i++) {
            open(i, Play.FIRE, screens[i]);
            Play.key(backs[i]);
            Play.screen(2);
        }
    }

    public static void soundSettingInside() {
        Play.toMainMenu(Play.FIRE);
        open(1, Play.FIRE, 4);
        // Up, down and soft-left each flip the setting rather than pick a value. The starting
        // value is restored at the end so later scenarios keep the same sound state.
        boolean sound = SoundPlayer.soundOn;
        Play.key(Play.UP);
        assertEquals(!sound, SoundPlayer.soundOn);
        Play.key(Play.DOWN);
        assertEquals(sound, SoundPlayer.soundOn);
        Play.key(Play.SOFT_LEFT);
        assertEquals(!sound, SoundPlayer.soundOn);
        Play.key(Play.SOFT_RIGHT);
        Play.screen(2);
        SoundPlayer.soundOn = sound;
    }

    /** Pages stop at the first and the last; returns the last page. */
    static int pageThrough() {
        // Ten presses of right are taken as enough to reach the last page, which a further right
        // does not leave; ten lefts bring the caller back to page 0.
        Play.key(Play.LEFT);
        assertEquals("no page before the first", 0, CardGameCanvas.menuIndex);
        Play.keys(Play.RIGHT, 10);
        int last = CardGameCanvas.menuIndex;
        Play.key(Play.RIGHT);
        assertEquals("no page after the last", last, CardGameCanvas.menuIndex);
        Play.keys(Play.LEFT, 10);
        assertEquals(0, CardGameCanvas.menuIndex);
        return last;
    }

    public static void helpAndAboutInside() {
        Play.toMainMenu(Play.FIRE);
        open(3, Play.FIRE, 5);
        // With 7 lines a page and pages counted from 0, the last page index is (lines - 1) / 7;
        // for example, 21 lines give 20 / 7 = 2, which is three pages.
        assertEquals("help has three pages of 7 lines", (CardGameCanvas.helpLines.length - 1) / 7, pageThrough());
        Play.key(Play.SOFT_RIGHT);
        Play.screen(2);
        open(4, Play.FIRE, 15);
        pageThrough();
        Play.key(Play.SOFT_RIGHT);
        Play.screen(2);
    }

    public static void modeChoiceAndPickerInside() {
        Play.toMainMenu(Play.FIRE);
        open(0, Play.FIRE, 26);
        // The mode choice has three entries, so up from 0 gives 2; down wraps back to 0, and fire
        // on it opens the picker, screen 12.
        Play.key(Play.UP);
        assertEquals("the mode choice wraps", 2, CardGameCanvas.menuIndex);
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        Play.screen(12);
        CardGameCanvas canvas = Play.canvas();
        // A key pressed while the wheel slides in is dropped, so selectedSkill stays 0. Of the
        // next two downs only one turns the wheel, because the second arrives while it is still
        // turning; that one turn lands on 5.
        Play.key(Play.DOWN);
        Play.idleWheel();
        assertEquals("the wheel does not turn while it slides in", 0, CardGameCanvas.selectedSkill);
        Play.key(Play.DOWN);
        Play.key(Play.DOWN);
        Play.idleWheel();
        assertEquals("the wheel turns once, not while it turns", 5, CardGameCanvas.selectedSkill);
        // Clearing entry 5's unlock flag shows that fire is ignored on a locked character and
        // opens no popup; restoring the flag lets fire pick it and open the story map with
        // cardChoice 5.
        canvas.skillUnlocked[5] = 0;
        Play.key(Play.FIRE);
        Play.sleep(500);
        assertEquals("a locked character cannot be picked", 12, CardGameCanvas.screenId);
        assertFalse(canvas.showSkillPopup);
        canvas.skillUnlocked[5] = 1;
        Play.key(Play.FIRE);
        Play.screen(27);
        assertEquals(5, canvas.cardChoice);
        leaveStoryMap();

        // Up from entry 0 chooses the last mode entry, which leads through the picker to screen 11
        // with battleMode 2; soft-right there goes back to the story map, screen 27.
        open(0, Play.FIRE, 26);
        Play.key(Play.UP);
        Play.key(Play.FIRE);
        Play.pickCharacter();
        Play.screen(11);
        assertEquals("normal mode", 2, canvas.battleMode);
        Play.key(Play.SOFT_RIGHT);
        Play.screen(27);
        leaveStoryMap();
    }

    /** From the story map: soft-right asks to return, soft-left returns to the main menu. */
    static void leaveStoryMap() {
        // Screen 30 is the question, and soft-left answers it so the game leaves for the main menu
        // instead of staying on the map.
        Play.key(Play.SOFT_RIGHT);
        Play.screen(30);
        Play.key(Play.SOFT_LEFT);
        Play.screen(2);
    }

    /** From the main menu to the story map of the first character. */
    static void toStoryMap() {
        Play.toMainMenu(Play.FIRE);
        Play.toPicker();
        Play.key(Play.FIRE);
        Play.screen(27);
    }

    public static void storyMapInside() {
        toStoryMap();
        // Entries 0 to 2 open screen 11 and set battleLevel to their own index. Entry 3 opens
        // screen 33, whose entries 0 and 1 open screens 28 and 34. Entry 4 opens the shop, screen
        // 31.
        for (int level = 0; level < 3; level++) {
            open(level, Play.FIRE, 11);
            assertEquals("difficulty", level, Play.canvas().battleLevel);
            Play.key(Play.SOFT_RIGHT);
            Play.screen(27);
        }
        open(3, Play.FIRE, 33);
        open(0, Play.FIRE, 28);
        Play.key(Play.SOFT_RIGHT);
        Play.screen(33);
        open(1, Play.FIRE, 34);
        Play.key(Play.SOFT_RIGHT);
        Play.screen(33);
        Play.key(Play.SOFT_RIGHT);
        Play.screen(27);
        open(4, Play.FIRE, 31);
        Play.key(Play.SOFT_RIGHT);
        Play.screen(27);
        leaveStoryMap();
    }

    /** Normal mode starts the character's three-player record anew, at stage 0. */
    public static void normalModeTableInside() {
        Play.toMainMenu(Play.FIRE);
        open(0, Play.FIRE, 26);
        Play.key(Play.UP);
        Play.key(Play.FIRE);
        Play.pickCharacter();
        Play.screen(11);
        // The stage is set to 5 only once the table-size screen shows, so a stage of 0 afterwards
        // can only come from the fire that starts the table.
        int slot = Play.canvas().cardChoice;
        GameScreen.campaignThree[slot][1] = 5;
        Play.key(Play.FIRE);
        assertEquals("the stage of slot " + slot, 0, GameScreen.campaignThree[slot][1]);
        Play.screen(7);
    }

    public static void shopInside() {
        toStoryMap();
        Play.key(Play.UP);
        Play.key(Play.FIRE);
        Play.screen(31);
        CardGameCanvas canvas = Play.canvas();
        GameScreen game = canvas.gameState;
        // The scenario expects 10000 gold to start with; 2000 left after buying entry 3 means its
        // price is 8000. Buying it again changes nothing but the toast, and entry 2 costs more
        // than the 2000 left, so it stays unbought.
        assertEquals(10000, canvas.gold);
        Play.keys(Play.RIGHT, 3);
        Play.key(Play.FIRE);
        assertEquals("the price is paid", 2000, canvas.gold);
        assertEquals("and the entry is owned", 1, canvas.itemBought[3]);
        Play.key(Play.FIRE);
        assertEquals("a second buy says it is owned", "已购买", game.toastText);
        assertEquals(2000, canvas.gold);
        Play.key(Play.LEFT);
        Play.key(Play.FIRE);
        assertEquals("too little gold says so", "\u91d1\u5e01\u4e0d\u8db3", game.toastText);
        assertEquals("and buys nothing", 2000, canvas.gold);
        assertEquals(0, canvas.itemBought[2]);
        Play.key(Play.SOFT_RIGHT);
        Play.screen(27);
        leaveStoryMap();
    }
}
