/*
 * Runs three screens on one object, chosen by super.frame: 0 is a track chooser, 1 hosts a
 * RaceScreen, and 2 shows the finishing order and score. configure loads what the chosen screen
 * needs or calls the inherited start, run holds the work for frames 1 and 2 and clears finished
 * when it is done, and release drops what a screen loaded. tickFrame reads keys and advances
 * timers; on frame 1 it turns a finished race into a score, saved records and track unlocks, then
 * requests screen 2. tickFrame and paint do nothing while super.finished is true.
 */
package unnamed;

import com.meantime.j2me.MIDletController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends TextRenderer
{
    private RaceScreen race;
    private BvgLayer frameLayer;
    private BvgLayer selectLayer;
    private BvgLayer selectOverlay;
    /**
     * Selected track, 0 to 7. tickFrame wraps it, and run passes it to RaceScreen.startRace.
     */
    public int cursorIndex;
    private Image cardImage;
    /**
     * Jockey ids in finishing order, copied from the race; 0 is the player.
     */
    private int[] jockeys;
    /**
     * Finish times matching jockeys by index; scoring uses them divided by 10.
     */
    private int[] times;
    private BvgLayer resultLayer;
    /**
     * Cycles 0, 1, 2 and wraps, advanced once per tick on screens 0 and 2.
     */
    private int flashTimer;
    /**
     * Whether the player's jockey is drawn on the results screen. It toggles for the first 8 ticks
     * and then stays true.
     */
    private boolean flashState;
    private int animationTimer;
    /**
     * Cycles 0 to 6. Each time it reaches 5 on a new record, the score line switches between the
     * score and a record message.
     */
    private int blinkTimer;
    /**
     * Counts paints, not ticks, on the chooser so the best score can alternate with a hint string.
     */
    private int hintCounter;
    private boolean displayTime;
    private boolean isNewRecord;
    private boolean hasResult;
    private boolean gameCompleted;
    private String scoreText;
    private String resultText;
    private Image placeImage;
    private Image jockeyImage;
    private Image lockImage;
    private Image rankIcon;
    private Image arrowImage;
    /**
     * Built only on a new record: 40 sprites that fall down the results screen.
     */
    private Sprite[] fallingSprites;
 
    public final void configure(int screenIndex, int previousScreenIndex)
    {
        // finished stays true during loading, so tickFrame and paint do nothing until the fields
        // they use exist.
        super.finished = true;
        super.frame = screenIndex;
        TextRenderer.loadFont(1, false);
        TextRenderer.loadFont(0, false);
        // Layer 3 is the frame shared by screens 0 and 2. It is loaded on every configure because
        // release clears it.
        this.frameLayer = new BvgLayer("screens.bvg", 3);
 
        switch(super.frame)
        {
            case 0:
                this.selectLayer = new BvgLayer("screens.bvg", 1);
                this.selectOverlay = new BvgLayer("screens.bvg", 2);
                this.cardImage = GameUtil.loadImage(5015);
                this.hintCounter = 0;
                this.arrowImage = GameUtil.loadImage(5003);
                this.lockImage = GameUtil.loadImage(5014);
                break;
 
            case 1:
                // Coming from screen 3 always builds a new race, even if one is kept; otherwise a
                // kept race is resumed where it stopped.
                if(previousScreenIndex == 3)
                {
                    restartRace();
                }
                else if(this.race == null)
                {
                    startRace();
                }
                else
                {
                    this.race.resume();
                    MIDletController.getInstance().canvas.resetInput();
                }
                break;
 
            case 2:
                start();
                break;
        }
        // If the inherited running flag is set, finished stays true; for frames 1 and 2, run
        // clears it once its work is done.
        if(!super.running)
            super.finished = false;
    }
 
    /**
     * Does the screen's deferred work. On frame 1 it starts the race on the selected track; on
     * frame 2 it waits 3000 ms, then loads the results layer and images and resets the result
     * timers. Both cases end by clearing finished so tickFrame and paint start working, and frame
     * 0 does nothing here.
     */
    public final void run()
    {
        if(super.frame == 1)
        {
            this.race.startRace(this.cursorIndex);
            super.finished = false;
            return;
        }
        if(super.frame == 2)
        {
            try
            {
                Thread.sleep(3000L);
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
 
            this.resultLayer = new BvgLayer("screens.bvg", 5);
            this.flashTimer = 0;
            this.flashState = true;
            this.animationTimer = 0;
            this.blinkTimer = 0;
            this.placeImage = GameUtil.loadImage(5008);
            this.jockeyImage = GameUtil.loadImage(5016);
 
            // Falling sprites exist only for a new record, and tickFrame and paint touch them only
            // when isNewRecord is true.
            if(this.isNewRecord)
            {
                int cash[] = {
                        7, 8, 6, 9
                };
                this.fallingSprites = new Sprite[40];
 
                // Scatter the sprites above the top of the screen
                for(int m = 0; m < this.fallingSprites.length; m++)
                {
                    this.fallingSprites[m] = GameUtil.createSprite(cash[GameUtil.random(0, cash.length)]);
                    this.fallingSprites[m].setFrame(GameUtil.random(0, fallingSprites[m].getRawFrameCount()));
                    // 176 matches the width used by paint's visibility test for these sprites.
                    int x = GameUtil.random(1, 176);
                    // Shifting y up by 220, the screen height used in paint, starts every sprite
                    // above the visible area. tickFrame then moves them down.
                    int y = GameUtil.random(1, 220) - 220;
                    this.fallingSprites[m].setPosition(x, y);
                }
 
            }
 
            super.finished = false;
        }
    }
 
    /**
     * Releases what the current screen loaded. After screens 0 and 2 the frame layer is null, so
     * configure must run again before paint uses it.
     */
    public final void release(int nextScene)
    {
        if(super.frame == 0)
        {
            this.selectLayer = null;
            this.selectOverlay = null;
            this.cardImage = null;
            this.frameLayer = null;
        }
        else if(super.frame == 1)
        {
            // The race is dropped, so the next configure of frame 1 always starts a new one.
            this.race.release();
            this.race = null;
        }
        else if(super.frame == 2)
        {
            // Also clears the chooser's lock and arrow images, which release on frame 0 leaves
            // set.
            GameUtil.clearImageCache();
            this.jockeys = null;
            this.resultLayer = null;
            this.scoreText = null;
            this.resultText = null;
            this.placeImage = null;
            this.jockeyImage = null;
            this.cardImage = null;
            this.lockImage = null;
            this.rankIcon = null;
            this.arrowImage = null;
            this.fallingSprites = null;
            this.frameLayer = null;
            GameUtil.runGc();
        }
    }
 
    /**
     * Runs one tick of the current screen. Keys are read once with getKeyState(false), and the
     * race gets its own read with getKeyState(true).
     */
    public final void tickFrame()
    {
        if(super.finished)
            return;
 
        int state = MIDletController.getInstance().canvas.getKeyState(false);
 
        if(super.frame == 0)
        {
            // Only the first matching bit is handled each tick, in this order.
            if((state & 0x1000) != 0)
            {
                MIDletController.getInstance().canvas.requestScene(0, 3, -1);
            }
            else if((state & 0x4100) != 0)
            {
                // A locked track ignores the key, so the race screen is entered only for unlocked
                // tracks.
                if(!GameUtil.isTrackLocked(this.cursorIndex))
                    MIDletController.getInstance().canvas.requestSceneWithOptions(1, 1, 2, true, true);
            }
            else if((state & 4) != 0)
            {
                // Wraps: 0 goes to 7 here and 7 goes to 0 below, giving eight tracks.
                if(this.cursorIndex > 0)
                    this.cursorIndex--;
                else
                    this.cursorIndex = 7;
            }
            else if((state & 0x20) != 0)
                if(this.cursorIndex < 7)
                    this.cursorIndex++;
                else
                    this.cursorIndex = 0;
 
            this.flashTimer = this.flashTimer <= 1 ? this.flashTimer + 1 : 0;
            return;
        }
 
        if(super.frame == 1)
        {
            // The results are collected once, when the race reports finished, and then screen 2 is
            // requested.
            if(this.race.finished)
            {
                this.gameCompleted = false;
                this.jockeys = this.race.finishOrder;
                this.times = this.race.finishTimes;
                // raceTime stays -1 if jockey 0 is missing from finishOrder, which skips scoring
                // and unlocking below and leaves hasResult false.
                int raceTime = -1;
                int trackLength = 0;
                int track = 0;
                int position = -1;
                this.isNewRecord = false;
                this.hasResult = false;
                this.displayTime = true;
 
                // Jockey 0 is the player
                for(int i = 0; i < this.jockeys.length; i++)
                    if(this.jockeys[i] == 0)
                    {
                        // Example: a stored time of 12345 gives raceTime 1234, and a player at
                        // index 0 gets position 1.
                        raceTime = this.times[i] / 10;
                        position = i + 1;
                        trackLength = race.length;
                        this.hasResult = true;
                        track = race.trackIndex;
                    }
 
                if(raceTime != -1)
                {
                    int score = GameUtil.computeScore(trackLength, position, raceTime);
 
                    this.scoreText = (new StringBuffer()).append(" ").append(score).toString();
 
                    // Only a score above the stored best is a record; a tie leaves the stored
                    // values.
                    if(score > GameUtil.getBestScore(track))
                    {
                        this.isNewRecord = true;
                        GameUtil.setTrackValues(track, score, raceTime, position);
                    }
 
                    // ReportClient receives the score whether or not it is a record.
                    ReportClient.score = score;
                    ReportClient.place = (byte)position;
                    ReportClient.track = (byte)track;
 
                    // Tracks 0 to 2 together unlock track 3. From track 3 on, rank 1 on a track
                    // unlocks the next one, up to track 7.
                    if(track <= 2)
                    {
                        // Track 3 opens once each of the first three tracks has rank 1
                        boolean allTopRanked = true;
 
                        for(int i = 0; i <= 2; i++)
                            if(GameUtil.getTrackRank(i) != 1)
                            {
                                allTopRanked = false;
                                // Setting i to 2 ends the loop after this pass, because the
                                // increment makes it 3.
                                i = 2;
                            }
 
                        if(GameUtil.isTrackLocked(3) && allTopRanked)
                            GameUtil.setTrackLocked(3, false);
                    }
                    else
                    {
                        int nextTrack = track + 1;
 
                        if(GameUtil.getTrackRank(track) == 1 && nextTrack < 8 && GameUtil.isTrackLocked(nextTrack))
                            GameUtil.setTrackLocked(nextTrack, false);
                    }
 
                    // Completion is flagged only once, by rank 1 on track 7, and gameCompleted
                    // marks the results screen that set it.
                    if(GameUtil.getTrackRank(track) == 1 && track == 7 && !GameUtil.isGameCompleted())
                    {
                        GameUtil.setGameCompleted(true);
                        this.gameCompleted = true;
                    }
                }
 
                MIDletController.getInstance().canvas.requestSceneWithOptions(1, 2, -1, true, true);
                return;
            }
 
            // A race in mode 2 cannot be paused with this key. The race still gets this tick's
            // update after pause is called.
            if((state & 0x1000) != 0 && super.frame == 1 && this.race.mode != 2)
                pause();
 
            this.race.update(MIDletController.getInstance().canvas.getKeyState(true));
            return;
        }
 
        if(super.frame == 2)
        {
            if((state & 0x1000) != 0)
            {
                boolean playerAbsent = true;
 
                // playerAbsent only picks which menu opens; a completed game goes to screen 0
                // instead.
                for(int i = 0; i < this.jockeys.length; i++)
                    if(this.jockeys[i] == 0)
                        playerAbsent = false;
 
                if(this.gameCompleted)
                    MIDletController.getInstance().canvas.requestSceneWithOptions(0, 2, 5, true, true);
                else if(!playerAbsent)
                    MIDletController.getInstance().canvas.showMenu(7);
                else
                    MIDletController.getInstance().canvas.showMenu(8);
            }
 
            this.flashTimer = this.flashTimer <= 1 ? this.flashTimer + 1 : 0;
            // blinkTimer counts 0 to 6, so on a new record displayTime flips once every 7 ticks.
            this.blinkTimer = this.blinkTimer <= 5 ? this.blinkTimer + 1 : 0;
 
            if(this.blinkTimer == 5 && this.isNewRecord)
                this.displayTime = !this.displayTime;
 
            // animationTimer stops at 8, so flashState toggles 8 times and ends true, leaving the
            // player's jockey shown.
            if(this.animationTimer <= 7)
            {
                this.flashState = !this.flashState;
                this.animationTimer++;
            }
 
            if(this.isNewRecord)
                for(int j = 0; j < this.fallingSprites.length; j++)
                {
                    // Each tick a sprite drifts sideways by a small random step and falls by its
                    // own height.
                    int k = GameUtil.random(1, 6) - 3;
                    this.fallingSprites[j].move(k, this.fallingSprites[j].getHeight());
                    this.fallingSprites[j].nextFrame();
                }
 
        }
    }
 
    /**
     * Draws the current screen from the fields set by configure, run and tickFrame; frame 1 hands
     * off to the race when one exists.
     */
    public final void paint(Graphics g)
    {
        if(super.finished)
            return;
 
        if(super.frame == 0)
        {
            this.frameLayer.paint(g);
            this.selectLayer.paint(g);
            TextRenderer.drawText(0, GameUtil.languageStrings[21], 88, 9, 17, g);
            int yToDrawCard = 63;
            int cardToDraw = 0;
 
            // Draws a two-by-two grid from trackParts entries 0 to 3. With card width w, entries 0
            // and 1 go on the top row at 88 and 88 + w. Entry 2 goes on the bottom row at 88 + w,
            // and entry 3 at 88.
            for(int cardIndex = 0; cardIndex < 2; cardIndex++)
            {
                int cardNumber = GameUtil.trackParts[this.cursorIndex][cardToDraw];
                // cardImage is a strip of 12 equal frames, and each trackParts entry picks one of
                // them.
                int xToDrawCard = 88 + this.cardImage.getWidth() / 12 * cardIndex;
                GameUtil.drawRegion(g, this.cardImage, this.cardImage.getWidth() / 12 * cardNumber, 0, this.cardImage.getWidth() / 12, this.cardImage.getHeight(), 0, xToDrawCard, yToDrawCard, 24);
                cardToDraw += 2;
                yToDrawCard += this.cardImage.getHeight();
                cardNumber = GameUtil.trackParts[this.cursorIndex][cardToDraw];
                xToDrawCard = 88 + this.cardImage.getWidth() / 12 * -1 * (cardIndex - 1);
                GameUtil.drawRegion(g, this.cardImage, this.cardImage.getWidth() / 12 * cardNumber, 0, this.cardImage.getWidth() / 12, this.cardImage.getHeight(), 0, xToDrawCard, yToDrawCard, 24);
                yToDrawCard -= this.cardImage.getHeight();
                cardToDraw--;
            }
 
            // Centers the lock image on x 88; anchor 20 is Graphics.TOP | Graphics.LEFT.
            if(GameUtil.isTrackLocked(this.cursorIndex))
                g.drawImage(this.lockImage, 88 - this.lockImage.getWidth() / 2, 55, 20);
 
            this.selectOverlay.paint(g);
 
            if(GameUtil.isTrackLocked(this.cursorIndex))
                TextRenderer.drawText(0, GameUtil.languageStrings[27], 88, 123, 17, g);
            else
                TextRenderer.drawText(0, (new StringBuffer()).append(GameUtil.languageStrings[30]).append(" ").append(this.cursorIndex + 1).toString(), 88, 123, 17, g);
 
            // The rank icon for the track under the cursor is reloaded on every paint.
            if(GameUtil.getTrackRank(this.cursorIndex) == 1)
                this.rankIcon = GameUtil.loadImage(5000);
            else if(GameUtil.getTrackRank(this.cursorIndex) == 2)
                this.rankIcon = GameUtil.loadImage(6008);
            else if(GameUtil.getTrackRank(this.cursorIndex) == 3)
                this.rankIcon = GameUtil.loadImage(6009);
            else
                this.rankIcon = GameUtil.loadImage(6010);
 
            TextRenderer.drawText(1, GameUtil.formatSeconds(GameUtil.getTrackTime(this.cursorIndex)), 78, 155, 20, g);
            g.drawImage(this.rankIcon, 50, 148, 20);
            // A best score of 0 means none is stored yet, and message 29 is shown in its place.
            String score = (new StringBuffer()).append("").append(GameUtil.getBestScore(this.cursorIndex)).toString();
 
            if(!score.equals("0"))
            {
                // Over a 23-paint cycle, counter values 0 to 12 and the reset at 22 show the score
                // (14 paints), and 13 to 21 show message 28 (9 paints).
                if(this.hintCounter <= 12)
                {
                    TextRenderer.drawText(1, score, 79, 145, 20, g);
                    this.hintCounter++;
                }
                else if(this.hintCounter > 12 && this.hintCounter < 22)
                {
                    this.hintCounter++;
                    TextRenderer.drawText(1, GameUtil.languageStrings[28], 79, 145, 20, g);
                }
                else
                {
                    this.hintCounter = 0;
                    TextRenderer.drawText(1, score, 79, 145, 20, g);
                }
            }
            else
            {
                TextRenderer.drawText(1, GameUtil.languageStrings[29], 79, 145, 20, g);
            }
 
            // The same arrow is drawn twice, with transform 2 at x 36 and untransformed at x 126.
            GameUtil.drawRegion(g, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 2, 36, 77, 20);
            GameUtil.drawRegion(g, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 0, 126, 77, 20);
            GameUtil.drawLeftSoftKey(g, GameUtil.languageStrings[8]);
            GameUtil.drawRightSoftKey(g, GameUtil.languageStrings[10]);
            return;
        }
 
        if(super.frame == 1)
        {
            if(this.race != null)
                this.race.paint(g);
        }
        else if(super.frame == 2)
        {
            fillBackground(g, 16777215);
            int drawX = 0;
            this.frameLayer.paint(g);
            this.resultLayer.paint(g);
            String title1[] = {
                GameUtil.languageStrings[31]
            };
            TextRenderer.drawLines(0, title1, 88, 9, 0, title1.length, 17, g);
            // placeImage is a strip of 4 equal frames, and its first three label the rows at y 57,
            // 106 and 155.
            int width = this.placeImage.getWidth() / 4;
            GameUtil.drawRegion(g, this.placeImage, 0, 0, width, this.placeImage.getHeight(), 0, 23, 57, 20);
            GameUtil.drawRegion(g, this.placeImage, width, 0, width, this.placeImage.getHeight(), 0, 32, 106, 20);
            GameUtil.drawRegion(g, this.placeImage, width * 2, 0, width, this.placeImage.getHeight(), 0, 41, 155, 20);
            // jockeyImage is also 4 frames, picked by mapRank of the jockey id. Only the first
            // three finishers are drawn, so jockeys and times need at least 3 entries.
            width = this.jockeyImage.getWidth() / 4;
 
            // The player's jockey flashes while the others are always drawn
            if(this.jockeys[0] != 0 || this.jockeys[0] == 0 && this.flashState)
                GameUtil.drawRegion(g, this.jockeyImage, width * GameUtil.mapRank(this.jockeys[0]), 0, width, this.jockeyImage.getHeight(), 0, 54, 37, 20);
 
            if(this.jockeys[1] != 0 || this.jockeys[1] == 0 && this.flashState)
                GameUtil.drawRegion(g, this.jockeyImage, width * GameUtil.mapRank(this.jockeys[1]), 0, width, this.jockeyImage.getHeight(), 0, 63, 86, 20);
 
            if(this.jockeys[2] != 0 || this.jockeys[2] == 0 && this.flashState)
                GameUtil.drawRegion(g, this.jockeyImage, width * GameUtil.mapRank(this.jockeys[2]), 0, width, this.jockeyImage.getHeight(), 0, 73, 135, 20);
 
            // The top three times are drawn beside the jockeys, reusing one array for each row.
            String title[] = {
                GameUtil.formatRaceTime(this.times[0])
            };
            TextRenderer.drawLines(1, title, 129, 79, 0, 1, 36, g);
            title[0] = GameUtil.formatRaceTime(this.times[1]);
            TextRenderer.drawLines(1, title, 129, 128, 0, 1, 36, g);
            title[0] = GameUtil.formatRaceTime(this.times[2]);
            TextRenderer.drawLines(1, title, 129, 177, 0, 1, 36, g);
 
            // hasResult is set only when the player finished; otherwise message 34 replaces the
            // score.
            if(this.hasResult)
            {
                // displayTime changes only on a new record, so without one the score line stays
                // fixed.
                if(!this.displayTime)
                {
                    this.resultText = GameUtil.languageStrings[33];
                    TextRenderer.drawText(1, this.resultText, 88, 195, 17, g);
                }
                else
                {
                    this.resultText = (new StringBuffer()).append(GameUtil.languageStrings[32]).append(this.scoreText).toString();
                    TextRenderer.drawText(1, this.resultText, 88, 195, 17, g);
                }
 
                if(this.isNewRecord)
                {
                    // Only sprites positioned inside x 1 to 176 and y 1 to 220 are drawn, so those
                    // still above the top are skipped.
                    for(int i = 0; i < this.fallingSprites.length; i++)
                        if(this.fallingSprites[i].getX() > 0 && this.fallingSprites[i].getX() <= 176 && this.fallingSprites[i].getY() > 0 && this.fallingSprites[i].getY() <= 220)
                            this.fallingSprites[i].paint(g);
 
                }
            }
            else
            {
                TextRenderer.drawText(1, GameUtil.languageStrings[34], 88, 195, 17, g);
            }
            GameUtil.drawRightSoftKey(g, GameUtil.languageStrings[8]);
        }
    }
 
    /**
     * Clears the image cache before the new race loads. The viewport runs from y 26 down to 26 +
     * 194 = 220, the screen height used elsewhere here.
     */
    private void startRace()
    {
        GameUtil.clearImageCache();
        this.race = new RaceScreen();
        this.race.setViewport(0, 26, 176, 194);
        start();
        MIDletController.getInstance().canvas.resetInput();
    }
 
    private void restartRace()
    {
        // An existing race is released and dropped, and garbage collection requested, before the
        // new race is built.
        if(this.race != null)
        {
            this.race.release();
            this.race = null;
            GameUtil.runGc();
        }
 
        startRace();
    }
 
    /**
     * Pauses any race, but opens menu 6 only on the race screen.
     */
    public final void pause()
    {
        if(this.race != null)
            this.race.pause();
 
        if(super.frame == 1)
            MIDletController.getInstance().canvas.showMenu(6);
    }
 
    public final void resume()
    {
        if(this.race != null)
            this.race.resume();
    }
}
