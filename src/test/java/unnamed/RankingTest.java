/*
 * Drives the ranking form and ranking page with simulated keypresses on the running MIDlet, and
 * reads HighScoreScreen's private fields by reflection to check field focus, multi-tap name entry,
 * error pages and the returned ranking rows. The helpers chain together: openForm reaches the form
 * through the menu, sendNewPlayer fills and sends the new-player form, and register does both and
 * then waits for the ranking page. Each helper waits for a scene before pressing the next key.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The online ranking through HighScoreScreen and ReportClient, against the server's stand-in. */
public class RankingTest {
    static final int DOWN = Canvas.DOWN, UP = Canvas.UP;

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    /**
     * Index of the focused form field; on the ranking form 0 is the name, 1 the code, and 2 to 4
     * open further pages.
     */
    static int field() {
        return (Integer) get(scene(), "selectedField");
    }

    /**
     * Unlike getNameText, the raw buffer can end in a space once a letter is committed.
     */
    static String name() {
        return get(HighScoreScreen.class, "nameBuffer").toString();
    }

    static int command() {
        return (Integer) get(HighScoreScreen.class, "currentCommand");
    }

    static void key(int action) {
        press(view.getKeyCode(action));
    }

    /** Opens the ranking form from the main menu as a player with the given saved name. */
    static void openForm(String savedName) throws InterruptedException {
        GameUtil.setPlayerName(savedName);
        openMenu(1);
        choose(2);
        // With no saved name, the menu entry first shows scene 8, which LEFT_SOFT passes on to the
        // form.
        if (savedName.isEmpty()) {
            until(() -> at(0, 8));
            press(LEFT_SOFT);
        }
        until(() -> at(0, 10));
        set(scene(), "lastKeyTime", 0L);
    }

    /** From the form, sends a new player's name (as keypad keys) and code. */
    static void sendNewPlayer(String keys, String code) throws InterruptedException {
        // Field 4 opens the new-player form (scene 11), and since focus wraps, moving down from
        // any field reaches it.
        while (field() != 4)
            key(DOWN);
        press(LEFT_SOFT);
        until(() -> at(0, 11));
        type(keys);
        key(DOWN);
        type(code);
        press(LEFT_SOFT);
    }

    /** Registers a new player through the new-player form, keeping ReportClient's score. */
    static void register(String keys, String code) throws InterruptedException {
        // Scene 13 follows a successful send, and LEFT_SOFT then goes on to the ranking page,
        // scene 15.
        view.requestScene(0, 10, 15);
        until(() -> at(0, 10));
        sendNewPlayer(keys, code);
        until(() -> at(0, 13));
        press(LEFT_SOFT);
        until(() -> at(0, 15));
    }

    @Test
    public void formTakesNameAndCodeAndOpensItsPages() throws Exception {
        openForm("");
        assertEquals(0, field());
        // Two presses of 2 give B, and the letter stays open until over a second passes and a
        // frame runs.
        type("22");
        assertEquals("B", name());
        Thread.sleep(1100);
        frame();
        assertEquals("a pause commits the letter", "B ", name());
        type("3");
        key(DOWN);
        assertEquals(1, field());
        type("1234");
        // LEFT deletes the last code digit, leaving 123, and getNameText drops the trailing space.
        key(Canvas.LEFT);
        assertEquals("BD", HighScoreScreen.getNameText());
        assertEquals("123", HighScoreScreen.getTextInput());
        // Fields 2, 3 and 4 open scenes 9, 16 and 11; scene 11 is left with RIGHT_SOFT and the
        // others with LEFT_SOFT.
        int[] pages = {9, 16, 11};
        for (int i = 0; i < 3; i++) {
            while (field() != 2 + i)
                key(DOWN);
            press(LEFT_SOFT);
            final int page = pages[i];
            until(() -> at(0, page));
            press(page == 11 ? RIGHT_SOFT : LEFT_SOFT);
            until(() -> at(0, 10));
        }
        press(RIGHT_SOFT);
        until(() -> menu() == 1);
    }

    @Test
    public void newPlayerIsRegisteredAndRanked() throws Exception {
        openForm("");
        sendNewPlayer("4445", "777");
        until(() -> at(0, 13));
        press(LEFT_SOFT);
        until(() -> at(0, 15));
        assertEquals("IJ", GameUtil.getPlayerName());
        // Row 0 holds names and row 1 scores, one column per ranking line.
        String[][] table = (String[][]) get(HighScoreScreen.class, "rankTable");
        assertTrue(java.util.Arrays.asList(table[0]).contains("IJ"));
        press(RIGHT_SOFT);
        until(() -> menu() == 1);
    }

    @Test
    public void scoreAfterARaceReachesTheRanking() throws Exception {
        register("5556", "4242");
        GameUtil.resetSave();
        GameUtil.setPlayerName("LM");
        RaceScreen race = RaceTest.startRace(0);
        RaceTest.finish(race, new int[] {0, 1, 2}, new int[] {700, 950, 990});
        int score = GameUtil.getBestScore(0);
        press(RIGHT_SOFT);
        until(() -> menu() == 7);
        // With the name saved, the form opens with focus on the code field.
        choose(0);
        until(() -> at(0, 10));
        assertEquals(1, field());
        type("4242");
        press(LEFT_SOFT);
        until(() -> at(0, 15));
        String[][] table = (String[][]) get(HighScoreScreen.class, "rankTable");
        int row = java.util.Arrays.asList(table[0]).indexOf("LM");
        // Scores are padded to seven digits: for 42, "00000042" loses its first 2-1=1 character,
        // giving "0000042".
        assertEquals(("000000" + score).substring(String.valueOf(score).length() - 1), table[1][row]);
        assertEquals(1, ((int[]) get(HighScoreScreen.class, "ranks"))[row]);
    }

    @Test
    public void errorsShowTheirMessageAndBackReturnsToTheForm() throws Exception {
        openForm("");
        // An empty form gives error page 14 with command -7.
        press(LEFT_SOFT);
        until(() -> at(0, 14));
        assertEquals("fill-in error", -7, command());
        key(DOWN);
        assertTrue("the message has no list to scroll", at(0, 14));
        press(RIGHT_SOFT);
        until(() -> at(0, 10));

        // NP exists with code 11, so 12 is a wrong code (-6) and the server's message is the first
        // result item.
        register("6667", "11");
        openForm("NP");
        type("12");
        press(LEFT_SOFT);
        until(() -> at(0, 14));
        assertEquals(-6, command());
        assertEquals("WRONG NAME OR CODE.", ReportClient.getInstance().resultItems.elementAt(0));
        press(RIGHT_SOFT);
        until(() -> at(0, 10));

        sendNewPlayer("6667", "5");
        until(() -> at(0, 14));
        assertEquals(-6, command());
        assertTrue(((String) ReportClient.getInstance().resultItems.elementAt(0)).contains("TAKEN"));

        // With the server stopped, even the right code fails with another negative command;
        // finally restarts the server.
        stopServer();
        try {
            openForm("NP");
            type("11");
            press(LEFT_SOFT);
            until(() -> at(0, 14));
            assertTrue(command() < 0 && command() != -5 && command() != -6 && command() != -7);
            press(RIGHT_SOFT);
            until(() -> at(0, 10));
        } finally {
            startServer();
        }
    }

    @Test
    public void multiTapCyclesLettersAndCommitsThem() throws Exception {
        openForm("");
        // Five presses of 2 cycle back to A, and 7 commits it and starts P.
        type("22222");
        assertEquals("2 wraps to A", "A", name());
        type("7");
        assertEquals("another key commits", "AP", name());
        key(Canvas.LEFT);
        assertEquals("A ", name());
        // Alternating 2 and 3 commits each letter, filling seven places; a further key then
        // replaces the seventh letter.
        type("2323232");
        assertEquals("AADADAA", name());
        type("3");
        assertEquals("at full length the last letter is replaced", "AADADAD", name());
    }

    @Test
    public void formFieldsWrapAround() throws Exception {
        openForm("");
        key(UP);
        assertEquals(4, field());
        key(DOWN);
        assertEquals(0, field());
        view.requestScene(0, 11, 15);
        until(() -> at(0, 11));
        key(UP);
        assertEquals(1, field());
        key(DOWN);
        assertEquals(0, field());
    }

    @Test
    public void rankingRowsArePaddedWithDotsBeforeALowRank() throws Exception {
        // Scores 100 down to 95 (names such as AW, from 2 then 9) fill the top five, so the server
        // returns five lines plus T's own line.
        ReportClient.score = 0;
        String[] names = {"2", "3", "4", "5", "6", "7"};
        for (int i = 0; i < names.length; i++) {
            ReportClient.score = 100 - i;
            register(names[i] + "9", "1");
        }
        ReportClient.score = 42;
        register("8", "1");
        int[] ranks = (int[]) get(HighScoreScreen.class, "ranks");
        String[][] table = (String[][]) get(HighScoreScreen.class, "rankTable");
        assertEquals(6, ranks.length);
        assertTrue(ranks[5] > 5);
        assertEquals("T", table[0][5]);
        assertEquals("0000042", table[1][5]);
        // Only checks that painting a row after the top five does not throw.
        scene().paint(Image.createImage(176, 220).getGraphics());
    }
}
