/*
 * Boots the MIDlet once for the class and checks, through key presses and reflection on private
 * fields, the start sequence, both menus, the exit question, keypad codes, pausing when another
 * screen is shown, key-state bits, the scene back stack, language strings, font measuring and the
 * saved record. Settings are checked both in GameUtil's memory and in the GOKART record store.
 * Several tests reset the save so that track locks and scores start from their defaults.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import com.meantime.j2me.MIDletController;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet's start, its menus and its saved settings. */
public class StartTest {
    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    /**
     * The sound flag is the first boolean of record 1, so this shows what was stored rather than
     * what GameUtil holds in memory.
     */
    static boolean savedSound() throws Exception {
        RecordStore store = RecordStore.openRecordStore("GOKART", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record)).readBoolean();
    }

    @Test
    public void startShowsSplashSoundQuestionIntroThenMenu() throws Exception {
        assertEquals(0, firstScene);
        assertEquals(0, firstArg);
        view.requestScene(0, 0, -1);
        until(() -> at(0, 0));
        assertNotNull(get(scene(), "splashImage"));
        // After the splash comes the sound question, menu 2; LEFT_SOFT answers yes, and the intro,
        // scene (0, 2), runs a race on introTrack.
        until(() -> menu() == 2);
        press(LEFT_SOFT);
        assertTrue(GameUtil.isSoundOn());
        until(() -> at(0, 2));
        RaceScreen intro = (RaceScreen) get(scene(), "model");
        assertEquals(GameUtil.introTrack, intro.trackIndex);
        // After more than eight ticks in state 1, the loader reports state 1 and the player kart
        // has a smaller y than its start position.
        until(() -> (Integer) get(scene(), "state") == 1 && (Integer) get(scene(), "stateTicks") > 8);
        assertEquals(1, MIDletController.getLoader().state);
        Vehicle kart = (Vehicle) get(intro, "player");
        assertTrue("the intro karts drive", kart.y < GameUtil.startPositions[1][1]);
        press(RIGHT_SOFT);
        until(() -> menu() == 1);
    }

    @Test
    public void soundQuestionNoTurnsSoundOff() throws Exception {
        GameUtil.setSoundOn(true);
        view.requestScene(0, 1, -1);
        until(() -> menu() == 2);
        // RIGHT_SOFT answers no, and the off setting must reach the record, not only memory.
        press(RIGHT_SOFT);
        assertFalse(GameUtil.isSoundOn());
        assertFalse(savedSound());
    }

    @Test
    public void mainMenuItemsOpenTheirScreens() throws Exception {
        openMenu(1);
        choose(0);
        until(() -> at(1, 0));

        openMenu(1);
        boolean sound = GameUtil.isSoundOn();
        // Item 1 flips sound and saves it; its label joins languageStrings[3] with index 5 when
        // sound was on before the flip, or 4 otherwise.
        choose(1);
        assertEquals(!sound, GameUtil.isSoundOn());
        assertEquals(!sound, savedSound());
        String[] labels = (String[]) get(get(view, "menuScreen"), "labels");
        assertEquals(GameUtil.languageStrings[3] + ": " + GameUtil.languageStrings[sound ? 5 : 4], labels[1]);

        // With no saved name, item 2 opens scene 8.
        GameUtil.setPlayerName("");
        openMenu(1);
        choose(2);
        until(() -> at(0, 8));

        openMenu(1);
        // Submenu 5 has three items, opening scenes 5, 6 and 7; in scene 5 DOWN scrolls by 3 and
        // UP back to 0, and scene 6 lists the version.
        choose(3);
        until(() -> menu() == 5);
        choose(0);
        until(() -> at(0, 5));
        press(view.getKeyCode(Canvas.DOWN));
        assertEquals(3, get(scene(), "scrollOffset"));
        press(view.getKeyCode(Canvas.UP));
        assertEquals(0, get(scene(), "scrollOffset"));
        press(RIGHT_SOFT);
        until(() -> menu() == 5);
        choose(1);
        until(() -> at(0, 6));
        assertTrue(String.join(" ", (String[]) get(scene(), "menuItems")).contains("1.0.0"));
        press(RIGHT_SOFT);
        until(() -> menu() == 5);
        choose(2);
        until(() -> at(0, 7));
    }

    @Test
    public void exitQuestion() throws Exception {
        openMenu(1);
        // RIGHT_SOFT on the main menu shows exit question 3, where RIGHT_SOFT returns to the menu
        // and LEFT_SOFT clears running.
        press(RIGHT_SOFT);
        until(() -> menu() == 3);
        press(RIGHT_SOFT);
        until(() -> menu() == 1);
        MIDletController midlet = MIDletController.getInstance();
        assertTrue((Boolean) get(midlet, "running"));
        press(RIGHT_SOFT);
        until(() -> menu() == 3);
        press(LEFT_SOFT);
        assertFalse("YES ends the MIDlet", (Boolean) get(midlet, "running"));
        // With view cleared, start() boots again and yields a new controller, which later tests
        // then use.
        view = null;
        start();
        assertNotSame(midlet, MIDletController.getInstance());
    }

    @Test
    public void keypadCodes() throws Exception {
        openMenu(1);
        // *377* toggles debugLevel between 1 and 0, and *3778* sets it to 3.
        type("*377*");
        assertEquals(1, get(view, "debugLevel"));
        type("*377*");
        assertEquals(0, get(view, "debugLevel"));
        type("*3778*");
        assertEquals(3, get(view, "debugLevel"));
        type("*3778*");
        GameUtil.resetSave();
        // *6736* unlocks tracks 3 to 7, and *639* relocks track 3 and clears track 0's best score;
        // reloading shows the reset was stored.
        type("*6736*");
        for (int track = 3; track < 8; track++)
            assertFalse(GameUtil.isTrackLocked(track));
        GameUtil.setTrackValues(0, 500, 60, 1);
        type("*639*");
        assertTrue(GameUtil.isTrackLocked(3));
        assertEquals(0, GameUtil.getBestScore(0));
        GameUtil.loadSaveData();
        assertTrue("reset is saved", GameUtil.isTrackLocked(3));
    }

    @Test
    public void hidingTheCanvasPausesTheRace() throws Exception {
        GameUtil.resetSave();
        view.requestSceneWithOptions(1, 1, 2, true, true);
        until(() -> at(1, 1));
        RaceScreen race = (RaceScreen) get(scene(), "race");
        MIDletController midlet = MIDletController.getInstance();
        midlet.resumeGame();
        // Showing a Form over the canvas pauses the controller, puts the race in MODE_PAUSE and
        // opens pause menu 6.
        Display.getDisplay(midlet).setCurrent(new Form("call"));
        until(() -> (Boolean) get(midlet, "paused"));
        assertEquals(RaceScreen.MODE_PAUSE, race.mode);
        assertEquals(6, menu());
        // Showing the canvas again lifts the pause but keeps the menu; only item 0 returns to the
        // race, whose frame counter then advances.
        Display.getDisplay(midlet).setCurrent(view);
        until(() -> !(Boolean) get(midlet, "paused"));
        assertEquals(6, menu());
        choose(0);
        until(() -> at(1, 1));
        int frame = (Integer) get(race, "frame");
        until(() -> (Integer) get(race, "frame") > frame);
        // Leaves the race scene and pauses the controller before the next test.
        view.requestScene(0, 3, -1);
        Thread.sleep(500);
        midlet.pauseGame();
    }

    @Test
    public void keyReleaseClearsWhatThePressSet() {
        view.resetInput();
        // The state read after resetInput, compared again once every key is released.
        int five = view.getKeyState(false);
        view.keyPressed('5');
        int held = view.getKeyState(true);
        // Holding 5 sets bit 20 plus its game-action bit; releasing 5 while RIGHT_SOFT is held
        // leaves only bit 12 after a frame.
        assertEquals(1 << 20 | 1 << view.getGameAction('5'), held);
        view.keyPressed(RIGHT_SOFT);
        view.keyReleased('5');
        frame();
        assertEquals(1 << 12, view.getKeyState(true));
        assertEquals(0, view.getKeyState(false));
        view.keyReleased(RIGHT_SOFT);
        view.keyPressed('0');
        view.keyPressed(view.getKeyCode(Canvas.UP));
        // Releasing 0 while UP is held leaves UP's bit and bit 26.
        view.keyReleased('0');
        frame();
        assertEquals(1 << Canvas.UP | 1 << 26, view.getKeyState(true));
        view.keyReleased(view.getKeyCode(Canvas.UP));
        frame();
        assertEquals(five, view.getKeyState(true));
    }

    @Test
    public void resumeQueuedStepsBackThroughTwoScenes() throws Exception {
        view.requestScene(0, 5, -1);
        until(() -> at(0, 5));
        view.requestScene(0, 9, 15);
        until(() -> at(0, 9));
        view.requestScene(0, 16, 15);
        until(() -> at(0, 16));
        // Each call returns to the previous scene with its third argument, 16 to 9 to 5; a further
        // call leaves the scene as it is.
        view.resumeQueued();
        until(() -> at(0, 9));
        assertEquals(15, get(view, "currentArg2"));
        view.resumeQueued();
        until(() -> at(0, 5));
        view.resumeQueued();
        frames(3);
        assertTrue("an empty slot changes nothing", at(0, 5));
    }

    @Test
    public void menuSelectionWrapsAround() throws Exception {
        openMenu(1);
        // The main menu has four items, so UP from the first selects index 3 and DOWN wraps to 0.
        press(view.getKeyCode(Canvas.UP));
        assertEquals(3, get(get(view, "menuScreen"), "selectedIndex"));
        press(view.getKeyCode(Canvas.DOWN));
        assertEquals(0, get(get(view, "menuScreen"), "selectedIndex"));
    }

    @Test
    public void languageSections() {
        // The table holds 54 strings from PLAY to the score-sent message; the other accessors read
        // separate sections.
        assertEquals(54, GameUtil.languageStrings.length);
        assertEquals("PLAY", GameUtil.languageStrings[0]);
        assertEquals("YOUR SCORE HAS BEEN SENT.", GameUtil.languageStrings[53]);
        assertEquals("YELLOW", GameUtil.getLanguageString(3));
        assertEquals("LOVES THE CURVES.", GameUtil.getSectionString(3));
        assertTrue(GameUtil.readMenuEntries()[0].startsWith("RACE THREE LAPS"));
        assertEquals(1, GameUtil.readSubMenu().length);
        assertTrue(GameUtil.readSubMenu()[0].startsWith("GAME DESIGN"));
        assertEquals("VERSION 1.0.0", GameUtil.readAboutEntries()[1]);
    }

    @Test
    public void charactersWithoutAGlyphAreMeasuredAsSpaces() {
        // Font 1 has no glyph for a or é, so each is measured as a space.
        TextRenderer.loadFont(1, false);
        assertEquals(TextRenderer.measureText(1, "A B"), TextRenderer.measureText(1, "AaB"));
        assertEquals(TextRenderer.measureText(1, "A B"), TextRenderer.measureText(1, "A\u00E9B"));
    }

    @Test
    public void saveRecordRoundTrip() {
        GameUtil.resetSave();
        // The arguments are track, best score, time and rank, as the getters below show; the first
        // resetSave must clear the best score.
        GameUtil.setTrackValues(2, 1234, 95, 2);
        GameUtil.setTrackLocked(4, false);
        GameUtil.setPlayerName("ANNA");
        GameUtil.setGameCompleted(true);
        GameUtil.setSoundOn(true);
        GameUtil.resetSave();
        assertEquals(0, GameUtil.getBestScore(2));
        GameUtil.setTrackValues(2, 1234, 95, 2);
        GameUtil.setTrackLocked(4, false);
        GameUtil.setPlayerName("ANNA");
        GameUtil.setGameCompleted(true);
        GameUtil.setSoundOn(true);
        // Clearing the in-memory trackBest and playerName before loadSaveData proves the values
        // come from storage; track 5 stays locked because only track 4 was unlocked.
        Phone.set(GameUtil.class, "trackBest", new int[8]);
        Phone.set(GameUtil.class, "playerName", "");
        GameUtil.loadSaveData();
        assertEquals(1234, GameUtil.getBestScore(2));
        assertEquals(95, GameUtil.getTrackTime(2));
        assertEquals(2, GameUtil.getTrackRank(2));
        assertFalse(GameUtil.isTrackLocked(4));
        assertTrue(GameUtil.isTrackLocked(5));
        assertEquals("ANNA", GameUtil.getPlayerName());
        assertTrue(GameUtil.isGameCompleted());
        assertTrue(GameUtil.isSoundOn());
        // Leaves the save at its defaults for later tests.
        GameUtil.resetSave();
    }
}
