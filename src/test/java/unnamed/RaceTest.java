/*
 * Runs races in two ways. Some tests drive the shared paused canvas through Phone: they request
 * the track-select scene, set the cursor and start with the left soft key. Others build a
 * RaceScreen of their own and call update and paint by hand, which needs no canvas. autopilot
 * turns the route into the held-key mask that both ways feed in. finish writes a chosen outcome
 * into the canvas's race and waits for the results scene. Most canvas tests call resetSave first,
 * because the view and the save data carry over between tests.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The race: track select, driving, pause and results. */
public class RaceTest {
    /**
     * Runs once for the class; start returns the view that is already booted if another class
     * started it.
     */
    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    /** Held keys that drive the player along the route as a player would. */
    static int autopilot(RaceScreen race) {
        Vehicle kart = (Vehicle) get(race, "player");
        // The target is the route point that advanceOnRoute gives for the spot 48 pixels ahead of
        // the kart; d points from the kart to that target.
        long d = GameUtil.vecDiff(race.advanceOnRoute(kart.aimPoint(), kart), kart.position);
        int best = 0;
        // Picks the heading that best matches d, the same choice that Vehicle.steer makes.
        for (int i = 0; i < Vehicle.headingVectors.length; i++)
            if (GameUtil.dotVec(Vehicle.headingVectors[i], d) > GameUtil.dotVec(Vehicle.headingVectors[best], d))
                best = i;
        // Up is always held. A target 1 to 6 steps counter-clockwise holds left (+1 heading), and
        // any other turn holds right. Example: heading 3, best 1 gives (1 − 3 + 12) % 12 = 10, so
        // right, which lowers the heading to 2.
        int turn = (best - kart.heading + 12) % 12;
        return 2 | (turn == 0 ? 0 : turn <= 6 ? 4 : 0x20);
    }

    static RaceScreen newRace(int track) {
        RaceScreen race = new RaceScreen();
        // The viewport fits the 176×220 screen the tests paint on: 26 + 194 = 220.
        race.setViewport(0, 26, 176, 194);
        race.startRace(track);
        return race;
    }

    /** A race of its own, run frame by frame past the countdown. */
    static RaceScreen racing(int track) {
        RaceScreen race = newRace(track);
        // Updates with no keys held until the countdown has run out.
        while (race.mode != RaceScreen.MODE_RACE)
            race.update(0);
        return race;
    }

    /** Holds the keys of a key-state mask on the canvas, releasing the others. */
    static void hold(int keys) {
        int[] actions = {Canvas.UP, Canvas.LEFT, Canvas.RIGHT};
        for (int action : actions) {
            // The MIDP key-state bit of an action is 1 << action: UP gives 2, LEFT 4 and RIGHT
            // 0x20, the same bits autopilot returns. Other keys are left as they are.
            boolean held = (view.getKeyState(true) & 1 << action) != 0;
            if ((keys & 1 << action) != 0 && !held)
                view.keyPressed(view.getKeyCode(action));
            else if ((keys & 1 << action) == 0 && held)
                view.keyReleased(view.getKeyCode(action));
        }
    }

    static GameScreen selectTrack(int track) throws InterruptedException {
        view.requestScene(1, 0, -1);
        until(() -> at(1, 0));
        GameScreen screen = (GameScreen) scene();
        // The cursor is set only after the scene has settled, so the scene's own setup does not
        // overwrite it.
        screen.cursorIndex = track;
        return screen;
    }

    static RaceScreen startRace(int track) throws InterruptedException {
        GameScreen screen = selectTrack(track);
        press(Phone.LEFT_SOFT);
        until(() -> at(1, 1));
        return (RaceScreen) get(screen, "race");
    }

    /** Ends the race of the canvas with the given order and times and waits for the results. */
    static GameScreen finish(RaceScreen race, int[] order, int[] times) throws InterruptedException {
        // The results come from these fields alone; finish times are frames.
        race.finishOrder = order;
        race.finishTimes = times;
        race.finished = true;
        until(() -> at(1, 2));
        return (GameScreen) scene();
    }

    @Test
    public void trackSelectBrowsesAndKeepsLockedTracksClosed() throws Exception {
        GameUtil.resetSave();
        // Gives track 1 a record, while track 0 stays without one.
        GameUtil.setTrackValues(1, 1300, 80, 1);
        GameScreen screen = selectTrack(0);
        press(view.getKeyCode(Canvas.LEFT));
        // Left from the first track wraps to the eighth.
        assertEquals(7, screen.cursorIndex);
        press(view.getKeyCode(Canvas.RIGHT));
        assertEquals(0, screen.cursorIndex);
        frames(3);
        assertEquals("no record", 0, get(screen, "hintCounter"));
        press(view.getKeyCode(Canvas.RIGHT));
        frames(15);
        // Counts the 2 frames of the press plus the 15 that follow: 17.
        assertEquals("score and BEST SCORE alternate", 17, get(screen, "hintCounter"));
        // After resetSave track 3 is locked, so fire and the left soft key leave the scene at 1/0.
        screen.cursorIndex = 3;
        press(view.getKeyCode(Canvas.FIRE));
        press(Phone.LEFT_SOFT);
        frames(3);
        assertTrue(at(1, 0));
        press(Phone.RIGHT_SOFT);
        until(() -> menu() == 1);
    }

    @Test
    public void raceIsDrivenToTheResults() throws Exception {
        GameUtil.resetSave();
        selectTrack(0);
        press(Phone.LEFT_SOFT);
        // The loading page shows track 0's portrait before the race scene appears.
        until(() -> (Integer) get(scene(), "lastIndex") == GameUtil.trackPortraits[0]);
        until(() -> at(1, 1));
        RaceScreen race = (RaceScreen) get(scene(), "race");
        Vehicle kart = (Vehicle) get(race, "player");
        until(() -> race.mode == RaceScreen.MODE_RACE);
        while (!race.finished) {
            hold(autopilot(race));
            frame();
        }
        hold(0);
        assertEquals(3, kart.lap);
        GameScreen results = (GameScreen) scene();
        until(() -> at(1, 2));
        int[] jockeys = (int[]) get(results, "jockeys");
        assertEquals(3, jockeys.length);
        // hasResult holds exactly when slot 0, the player, is among the three listed finishers.
        assertTrue((Boolean) get(results, "hasResult") == (jockeys[0] == 0 || jockeys[1] == 0 || jockeys[2] == 0));
    }

    @Test
    public void lapsAreCountedOverTheStartLineUntilTheFinish() {
        RaceScreen race = newRace(0);
        Image screen = Image.createImage(176, 220);
        Vehicle kart = (Vehicle) get(race, "player");
        int routePoints = ((long[]) get(race, "routeKeys")).length;
        StringBuilder laps = new StringBuilder();
        int finishFrame = -1;
        // At most 2000 frames, so a kart that never finishes fails the asserts after the loop
        // instead of hanging.
        for (int f = 0; f < 2000 && !race.finished; f++) {
            race.update(autopilot(race));
            race.paint(screen.getGraphics());
            // Appends a digit each time the lap changes, so a skipped or repeated lap shows up in
            // the string.
            if (kart.lap != laps.length())
                laps.append(kart.lap);
            if (kart.isFinished() && finishFrame < 0) {
                finishFrame = (Integer) get(race, "frame");
                // The player finishes on exactly three route lengths of segments and never reaches
                // that count earlier.
                assertEquals(3 * routePoints, kart.segmentsPassed);
            }
            assertTrue(kart.isFinished() || kart.segmentsPassed < 3 * routePoints);
        }
        assertTrue(race.finished);
        assertEquals("123", laps.toString());
        // A finished kart loses one speed per frame, so it has stopped by the time the race ends.
        assertEquals(0, kart.speed);
        int[] order = race.finishOrder.clone();
        java.util.Arrays.sort(order);
        assertTrue("three different karts", order[0] != order[1] && order[1] != order[2] && order[0] >= 0);
        assertTrue(race.finishTimes[0] <= race.finishTimes[1] && race.finishTimes[1] <= race.finishTimes[2]);
        // The player's recorded time is the frame on which it finished.
        for (int i = 0; i < 3; i++)
            if (race.finishOrder[i] == 0)
                assertEquals(finishFrame, race.finishTimes[i]);
    }

    @Test
    public void aKartFarOffTheRoadIsPutBackBlinking() {
        RaceScreen race = racing(1);
        Vehicle kart = (Vehicle) get(race, "player");
        long start = kart.position;
        // The high word is x; the kart is moved 90 pixels to the right.
        kart.position = GameUtil.makeFixed(GameUtil.highWord(start) + GameUtil.toFixed(90), GameUtil.lowWord(start));
        race.update(0);
        race.update(0);
        // At 90 pixels off the route the kart's top speed drops from 17 to 3 without a reset.
        assertEquals("off the road the kart slows", 3, kart.speedCap);
        assertFalse(kart.flashing);
        // At 200 pixels the kart is put back: blinking, stopped, heading 3 (up), with x within 2
        // of 466.
        kart.position = GameUtil.makeFixed(GameUtil.highWord(start) + GameUtil.toFixed(200), GameUtil.lowWord(start));
        race.update(0);
        assertTrue(kart.flashing);
        assertEquals(0, kart.speed);
        assertEquals(3, kart.heading);
        assertTrue(Math.abs(GameUtil.toUnits(GameUtil.highWord(kart.position)) - 466) < 2);
        race.update(0);
        race.update(0);
        // Back on the route, the cap returns to 17 after two updates.
        assertEquals(17, kart.speedCap);
    }

    @Test
    public void aPlayerFinishingWithNoPlaceLeftIsShownFourth() {
        RaceScreen race = racing(0);
        // All three places already belong to opponents when the player finishes.
        race.finishOrder = new int[] {1, 2, 3};
        ((Vehicle) get(race, "player")).setFinished();
        race.paint(Image.createImage(176, 220).getGraphics());
        assertEquals(3, get(race, "last_place"));
    }

    @Test
    public void theFirstOpponentDropsItemsThatOthersPickUp() {
        RaceScreen race = racing(0);
        Vehicle dropper = (Vehicle) get(race, "opponent1");
        Vehicle kart = (Vehicle) get(race, "player");
        TileMap map = (TileMap) get(race, "map");
        set(race, "itemDelay", 0);
        race.update(0);
        // Tiles are 16 pixels, so the drop lies on the tile under the dropper; a drop takes one
        // from itemsLeft.
        assertEquals(11, map.getTile(dropper.x / 16, dropper.y / 16));
        assertEquals(2, get(race, "itemsLeft"));
        map.setTile(kart.x / 16, kart.y / 16, 11);
        race.update(0);
        assertEquals("the pickup gives full speed at once", kart.speedCap, kart.speed);
        // A pickup clears the tile and gives the item back to itemsLeft.
        assertEquals(0, map.getTile(kart.x / 16, kart.y / 16));
        assertEquals(3, get(race, "itemsLeft"));
    }

    @Test
    public void pauseMenuContinuesRestartsAndExits() throws Exception {
        GameUtil.resetSave();
        RaceScreen race = startRace(0);
        until(() -> race.mode == RaceScreen.MODE_RACE);
        // The right soft key pauses at once; the menu overlay appears some frames later.
        press(Phone.RIGHT_SOFT);
        assertEquals(RaceScreen.MODE_PAUSE, race.mode);
        until(() -> menu() == 6);
        choose(0);
        until(() -> at(1, 1));
        assertEquals(RaceScreen.MODE_RACE, race.mode);
        assertSame(race, get(scene(), "race"));

        press(Phone.RIGHT_SOFT);
        until(() -> menu() == 6);
        boolean sound = GameUtil.isSoundOn();
        choose(2);
        assertEquals(!sound, GameUtil.isSoundOn());

        // Restart asks first on screen 9, and the left soft key confirms it; the new race starts
        // from its countdown.
        choose(1);
        until(() -> menu() == 9);
        press(Phone.LEFT_SOFT);
        until(() -> at(1, 1));
        RaceScreen restarted = (RaceScreen) get(scene(), "race");
        assertNotSame(race, restarted);
        assertEquals(RaceScreen.MODE_COUNTDOWN, restarted.mode);

        // From the pause menu, right soft opens screen 4 and right soft there goes back to 6. Left
        // soft on 4 leads to the main menu, screen 1.
        press(Phone.RIGHT_SOFT);
        until(() -> menu() == 6);
        press(Phone.RIGHT_SOFT);
        until(() -> menu() == 4);
        press(Phone.RIGHT_SOFT);
        until(() -> menu() == 6);
        press(Phone.RIGHT_SOFT);
        until(() -> menu() == 4);
        press(Phone.LEFT_SOFT);
        until(() -> menu() == 1);
    }

    @Test
    public void resultsScoreRecordAndPostRaceMenu() throws Exception {
        GameUtil.resetSave();
        RaceScreen race = startRace(1);
        GameScreen results = finish(race, new int[] {0, 2, 3}, new int[] {900, 950, 990});
        // 900 frames at ten a second give 90, the time that is stored and scored.
        int score = GameUtil.computeScore(race.length, 1, 90);
        assertEquals(" " + score, get(results, "scoreText"));
        assertTrue((Boolean) get(results, "isNewRecord"));
        assertEquals(score, GameUtil.getBestScore(1));
        assertEquals(90, GameUtil.getTrackTime(1));
        assertEquals(1, GameUtil.getTrackRank(1));
        assertEquals(score, ReportClient.score);
        assertEquals(1, ReportClient.place);
        assertEquals(1, ReportClient.track);
        press(Phone.RIGHT_SOFT);
        until(() -> menu() == 7);

        // Second on the same track with a slower time.
        race = startRace(1);
        results = finish(race, new int[] {2, 0, 3}, new int[] {900, 1000, 1100});
        assertFalse("a lower score is no record", (Boolean) get(results, "isNewRecord"));
        assertEquals(score, GameUtil.getBestScore(1));

        race = startRace(1);
        // The player is missing from the order, so there is no result and right soft leads to
        // screen 8.
        results = finish(race, new int[] {1, 2, 3}, new int[] {900, 950, 990});
        assertFalse((Boolean) get(results, "hasResult"));
        press(Phone.RIGHT_SOFT);
        until(() -> menu() == 8);
    }

    @Test
    public void winsOpenTracksAndTrackEightCompletesTheGameOnce() throws Exception {
        GameUtil.resetSave();
        GameUtil.setTrackValues(0, 1000, 90, 1);
        GameUtil.setTrackValues(1, 1000, 90, 1);
        // Second place does not open the next track; only a win does.
        finish(startRace(2), new int[] {1, 0, 2}, new int[] {900, 950, 990});
        assertTrue("rank 2 opens nothing", GameUtil.isTrackLocked(3));
        finish(startRace(2), new int[] {0, 1, 2}, new int[] {800, 950, 990});
        assertFalse(GameUtil.isTrackLocked(3));
        assertTrue(GameUtil.isTrackLocked(4));
        finish(startRace(3), new int[] {0, 1, 2}, new int[] {900, 950, 990});
        assertFalse(GameUtil.isTrackLocked(4));

        // Track index 7 is the eighth and last track.
        GameUtil.setTrackLocked(7, false);
        finish(startRace(7), new int[] {0, 1, 2}, new int[] {900, 950, 990});
        assertTrue(GameUtil.isGameCompleted());
        press(Phone.RIGHT_SOFT);
        // The completion scene shows at 0/2 and waits until its state is 1.
        until(() -> at(0, 2));
        until(() -> (Integer) get(scene(), "state") == 1);
        press(Phone.RIGHT_SOFT);
        until(() -> menu() == 7);
        finish(startRace(7), new int[] {0, 1, 2}, new int[] {800, 950, 990});
        // A second win on the last track does not show completion again.
        assertFalse((Boolean) get(scene(), "gameCompleted"));
    }

    @Test
    public void scoreFallsWithTimeAndRank() {
        // At the same track length and time, first place gives 1500 and second gives 1100. A time
        // of 150 at third place still gives 200.
        assertEquals(1000 + 500, GameUtil.computeScore(1700, 1, 50));
        assertEquals(600 + 500, GameUtil.computeScore(1700, 2, 50));
        assertEquals("no points below zero", 200, GameUtil.computeScore(1700, 3, 150));
    }
}
