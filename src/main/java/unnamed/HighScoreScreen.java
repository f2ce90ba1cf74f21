/*
 * Runs a family of numbered menu screens on one object. configure(screenId, arg) stores the screen
 * number in frame and loads its layers, wrapped message and list lines, and run() does the heavier
 * setup for screen 2 only. Each tick, tickFrame reads the key bitmask and does one of four things:
 * animates the title, scrolls a list, edits the two-field form, or asks the canvas for another
 * scene. paint then draws whatever that screen shows, and release drops it all. The arg, the form
 * buffers and the ranking arrays are static, so getNameText, getTextInput and confirm can read
 * them without an instance.
 */
package unnamed;

import com.meantime.j2me.MIDletController;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class HighScoreScreen extends TextRenderer {
    /**
     * Counts ticks toward the 5-tick toggle of blinkOn; it is reset on each toggle, so it runs 1
     * to 5.
     */
    private int frameCounter = 0;
    /**
     * On screen 2, ticks spent in the current animation state; on screen 0, ticks toward the
     * 15-tick switch to scene 1.
     */
    private int stateTicks;
    private Image splashImage;
    private Image titleImage;
    /**
     * X of the title image's horizontal centre (anchor 17 is HCENTER|TOP); run() starts it one
     * pixel past fully off-screen left.
     */
    private int scrollX;
    /**
     * Pixels the mascot layer rises per tick in state 1: 26 on tall screens, 19 otherwise.
     */
    private int dropSpeed;
    /**
     * Per-tick horizontal step of the title slide, computed in run() from the title width.
     */
    private int stepX;
    /**
     * Pool of 9 sparkle sprites; hidden ones are reused for new sparkles.
     */
    private Sprite[] sprites;
    /**
     * Screen 2 phase: 0 waits for the race model, 1 plays the title slide.
     */
    private int state;
    private BvgLayer mascot;
    private int spriteY;
    private RaceScreen model;
    private boolean blinkOn;
    /**
     * Message text wrapped by setMessage with font 0.
     */
    private String[] messageLines;
    /**
     * Wrapped list lines; every path that fills it leaves "" as the last entry.
     */
    private String[] menuItems;
    /**
     * Number of list lines drawn at once, from computeRow(1, 163).
     */
    private int visibleCount;
    /**
     * Index of the first list line drawn; scrollDown and scrollUp move it in steps of 3.
     */
    private int scrollOffset;
    /**
     * Static, so the arg of the latest configure call is shared by all instances and outlives
     * release; handleFormInput overwrites it with -7 on an empty submit.
     */
    private static int currentCommand;
    private BvgLayer background;
    private BvgLayer header;
    /**
     * maxTextLength caps nameBuffer and the rankings padding; maxCodeLength caps textBuffer.
     */
    private static int maxTextLength = 7;
    private static int maxCodeLength = 6;
    /**
     * Focus indices for selectedField: the two fields, then three buttons that exist only on
     * screen 10; screen 11 cycles over the two fields alone.
     */
    private static byte FIELD_NAME = 0;
    private static byte FIELD_TEXT = 1;
    private static byte BUTTON_ONE = 2;
    private static byte BUTTON_TWO = 3;
    private static byte BUTTON_THREE = 4;
    /**
     * Name being typed: its last character is the letter being cycled or a space that marks the
     * next empty slot, and the code keeps it at most maxTextLength long.
     */
    private static StringBuffer nameBuffer;
    /**
     * Digits only, at most maxCodeLength of them.
     */
    private static StringBuffer textBuffer;
    private int selectedField;
    /**
     * Time of the last letter cycle, with 0 meaning no letter is pending; paintRankings reuses it
     * as the start of its reveal cycle.
     */
    private long lastKeyTime;
    private int lastKey;
    private BvgLayer subBackground;
    /**
     * Cycles 0, 1, 2 on every tick of the list and form screens.
     */
    private int animFrame;
    /**
     * Letters for each digit key, indexed by the digit; each key cycles its letters and then the
     * digit itself.
     */
    private static String[] KEYPAD_CHARS;
    /**
     * Row 0 holds the third value of each ranking group, row 1 its zero-padded fourth value; there
     * is one column per ranking.
     */
    private static String[][] rankTable;
    private static int[] ranks;
    private static byte[] rankTypes;

    public HighScoreScreen() {
        messageLines = null;
        blinkOn = false;
    }

    /**
     * finished and frame come from TextRenderer; tickFrame and paint both branch on frame, so they
     * depend on this call having run first.
     */
    public final void configure(int screenId, int arg) {
        // finished stays true while fields are swapped, so tickFrame and paint skip this screen
        // until configure ends.
        finished = true;

        // Both fonts are loaded here and unloaded in release, so every screen in this class can
        // draw with fonts 0 and 1.
        TextRenderer.loadFont(1, false);
        TextRenderer.loadFont(0, false);

        this.frame = screenId;
        currentCommand = arg;
        // Each screen opens its list at the top.
        scrollOffset = 0;

        switch (this.frame) {
            case 0:
                // The splash is shown until tickFrame has counted 15 ticks.
                splashImage = GameUtil.loadImage(5009);
                break;
            case 1:
                // Screens 1, 3 and 4 hand off to canvas menus; paint draws only the white fill for
                // them.
                MIDletController.getInstance().canvas.showMenu(2);
                break;
            case 2:
                // Screen 2 builds its race model here; run() finishes the setup.
                state = 0;
                initModel();
                break;
            case 3:
                MIDletController.getInstance().canvas.showMenu(1);
                break;
            case 4:
                MIDletController.getInstance().canvas.showMenu(5);
                break;
            case 5:
                // List screens 5 to 7 pair a header layer with the background and feed their
                // entries through setMenuItems.
                header = new BvgLayer("screens.bvg", 0);
                background = new BvgLayer("screens.bvg", 3);
                this.setMessage(GameUtil.languageStrings[23]);
                this.setMenuItems(GameUtil.readMenuEntries());
                visibleCount = TextRenderer.computeRow(1, 163);
                break;
            case 6:
                header = new BvgLayer("screens.bvg", 0);
                background = new BvgLayer("screens.bvg", 3);
                this.setMessage(GameUtil.languageStrings[24]);
                this.setMenuItems(GameUtil.readAboutEntries());
                visibleCount = TextRenderer.computeRow(1, 163);
                break;
            case 7:
                header = new BvgLayer("screens.bvg", 0);
                background = new BvgLayer("screens.bvg", 3);
                this.setMessage(GameUtil.languageStrings[25]);
                this.setMenuItems(GameUtil.readSubMenu());
                visibleCount = TextRenderer.computeRow(1, 163);
                break;
            case 8:
                subBackground = new BvgLayer("screens.bvg", 6);
                background = new BvgLayer("screens.bvg", 3);
                this.setMessage(GameUtil.languageStrings[36]);
                // This body text is wrapped straight into menuItems instead of going through
                // setMenuItems; the "" appended after it gives the same trailing blank line, which
                // the scrollDown clamp relies on.
                String[] optionTexts = TextRenderer.wrapText(1, GameUtil.languageStrings[37], 166);
                menuItems = new String[optionTexts.length + 1];
                System.arraycopy(optionTexts, 0, menuItems, 0, optionTexts.length);
                menuItems[menuItems.length - 1] = "";
                visibleCount = TextRenderer.computeRow(1, 163);
                break;
            case 9:
                subBackground = new BvgLayer("screens.bvg", 6);
                background = new BvgLayer("screens.bvg", 3);
                this.setMessage(GameUtil.languageStrings[1]);
                String[] postOptions = TextRenderer.wrapText(1, GameUtil.languageStrings[37], 166);
                menuItems = new String[postOptions.length + 1];
                System.arraycopy(postOptions, 0, menuItems, 0, postOptions.length);
                menuItems[menuItems.length - 1] = "";
                visibleCount = TextRenderer.computeRow(1, 163);
                break;
            case 10:
                subBackground = new BvgLayer("screens.bvg", 6);
                background = new BvgLayer("screens.bvg", 3);
                this.setMessage(GameUtil.languageStrings[36]);
                // The name is prefilled from the stored player name. Without one, the form opens
                // on the name field with a blank slot. With one, focus starts on the second field
                // and a slot is added only if the name is under 7 characters.
                nameBuffer = new StringBuffer(GameUtil.getPlayerName());
                textBuffer = new StringBuffer("");
                if ("".equals(nameBuffer.toString())) {
                    selectedField = FIELD_NAME;
                    nameBuffer.append(' ');
                } else {
                    selectedField = FIELD_TEXT;
                    if (nameBuffer.length() < maxTextLength) {
                        nameBuffer.append(' ');
                    }
                }
                break;
            case 11:
                subBackground = new BvgLayer("screens.bvg", 6);
                background = new BvgLayer("screens.bvg", 3);
                this.setMessage(GameUtil.languageStrings[45]);
                // Screen 11 always starts with an empty name slot and focus on the name field.
                nameBuffer = new StringBuffer(" ");
                textBuffer = new StringBuffer("");
                selectedField = 0;
                break;
            case 12:
                subBackground = new BvgLayer("screens.bvg", 6);
                background = new BvgLayer("screens.bvg", 3);
                this.setMessage(GameUtil.languageStrings[46]);
                break;
            case 13:
                subBackground = new BvgLayer("screens.bvg", 6);
                background = new BvgLayer("screens.bvg", 3);
                this.setMessage(GameUtil.languageStrings[51]);
                String[] confirmOptions = TextRenderer.wrapText(1, GameUtil.languageStrings[52], 166);
                menuItems = new String[confirmOptions.length + 1];
                System.arraycopy(confirmOptions, 0, menuItems, 0, confirmOptions.length);
                menuItems[menuItems.length - 1] = "";
                visibleCount = TextRenderer.computeRow(1, 163);
                break;
            case 14:
                subBackground = new BvgLayer("screens.bvg", 6);
                background = new BvgLayer("screens.bvg", 3);
                this.setMessage(GameUtil.languageStrings[47]);
                break;
            case 15:
                subBackground = new BvgLayer("screens.bvg", 6);
                background = new BvgLayer("screens.bvg", 3);
                this.setMessage(GameUtil.languageStrings[35]);
                // The rankings are copied out of ReportClient's results once, here, and paint only
                // reads the copies.
                loadRankings();
                break;
            case 16:
                subBackground = new BvgLayer("screens.bvg", 6);
                background = new BvgLayer("screens.bvg", 3);
                this.setMessage(GameUtil.languageStrings[43]);
                String[] optionsList = TextRenderer.wrapText(1, GameUtil.languageStrings[44], 166);
                menuItems = new String[optionsList.length + 1];
                System.arraycopy(optionsList, 0, menuItems, 0, optionsList.length);
                menuItems[menuItems.length - 1] = "";
                visibleCount = TextRenderer.computeRow(1, 163);
                break;
            case 17:
                subBackground = new BvgLayer("screens.bvg", 6);
                background = new BvgLayer("screens.bvg", 3);
                this.setMessage(GameUtil.languageStrings[51]);
                String[] finalOptions = TextRenderer.wrapText(1, GameUtil.languageStrings[53], 166);
                menuItems = new String[finalOptions.length + 1];
                System.arraycopy(finalOptions, 0, menuItems, 0, finalOptions.length);
                menuItems[menuItems.length - 1] = "";
                visibleCount = TextRenderer.computeRow(1, 163);
                break;
        }

        // Cleared last, so the screen is drawn and ticked only once every field above is set.
        finished = false;
    }

    /**
     * Example with a 100-pixel title: scrollX starts at -51 and stepX = (50 + 88) / 6 = 23.
     * tickFrame adds stepX for stateTicks 0 to 6 (seven steps, giving 110), then subtracts 11
     * twice, so the title settles centred at x 88.
     */
    public final void run() {
        if (frame == 2) {
            model.startRace(GameUtil.introTrack);
            titleImage = GameUtil.loadImage(5004);
            scrollX = -(titleImage.getWidth() / 2);
            scrollX--;
            stepX = ((titleImage.getWidth() / 2) + 88) / 6;

            // With six rises at stateTicks 1 to 6, the mascot goes from 157 to 1 on tall screens
            // (26 per tick) and from 114 to 0 otherwise (19 per tick).
            if (GameUtil.isTallScreen()) {
                mascot = new BvgLayer("screens.bvg", 11);
                spriteY = 157;
                dropSpeed = 26;
            } else {
                mascot = new BvgLayer("screens.bvg", 10);
                spriteY = 114;
                dropSpeed = 19;
            }

            mascot.setOffset(0, spriteY);
            sprites = new Sprite[9];

            for (int idx = 0; idx < sprites.length; idx++) {
                sprites[idx] = GameUtil.createSprite(5);
                // Each sparkle shows frames 0, 1 and 2 for two ticks each, six ticks in all.
                sprites[idx].setFrameSequence(new int[] { 0, 0, 1, 1, 2, 2 });
                sprites[idx].setVisible(false);
            }

            // Reports state 1 to the loader once the screen 2 assets are ready.
            MIDletController.getLoader().setState(1);
        }
    }

    /**
     * Drops every screen resource and unloads the fonts loaded in configure; the static buffers,
     * currentCommand and the ranking arrays are kept.
     */
    public final void release(int nextScene) {
        background = null;
        subBackground = null;
        header = null;
        splashImage = null;
        model = null;
        titleImage = null;
        mascot = null;
        sprites = null;
        TextRenderer.unloadFont(1);
        TextRenderer.unloadFont(0);
        messageLines = null;
        menuItems = null;
        GameUtil.clearImageCache();
        MIDletController.getInstance().canvas.hideMenu();
    }

    /**
     * One input action is handled per tick, chosen by screen. Bit 4096 goes with screens that draw
     * a right soft-key label and 16384 with those that draw a left one. 8388672 combines 64 with
     * the digit-8 bit and 131074 combines 2 with the digit-2 bit, so 8 and 2 also scroll.
     */
    public final void tickFrame() {
        if (super.finished)
            return;

        frameCounter++;

        if (frameCounter % 5 == 0) {
            blinkOn = !blinkOn;
            frameCounter = 0;
        }

        int inputState = MIDletController.getInstance().canvas.getKeyState(false);

        if (frame == 2) {
            model.update(inputState);

            switch (state) {
                case 0:
                    stateTicks++;
                    // The model's mode is checked only on multiples of 12 ticks, so state 1 can
                    // start up to 11 ticks after the model reaches mode 4.
                    if (model.mode == 4 && stateTicks % 12 == 0) {
                        state = 1;
                        stateTicks = 0;
                    }
                    break;

                case 1:
                    // stateTicks 0 to 6 move the title right by stepX; ticks 7 and 8 move it back
                    // by half a step; after that it stays put.
                    if (stateTicks <= 6) {
                        scrollX += stepX;
                    } else if (stateTicks <= 8) {
                        scrollX -= stepX / 2;
                    }

                    if (stateTicks != 0) {
                        if (stateTicks <= 6) {
                            spriteY -= dropSpeed;
                            mascot.setOffset(0, spriteY);
                        }
                    }

                    int spawnLimit = 0;

                    for (int i = 0; i < sprites.length; i++) {
                        // A sprite on the last step of its six-step sequence is hidden and wrapped
                        // back to frame 0, which frees it to be respawned later in this same loop.
                        if (sprites[i].getFrame() == sprites[i].getFrameSequenceLength() - 1) {
                            sprites[i].setVisible(false);
                            sprites[i].nextFrame();
                        } else if (sprites[i].isVisible()) {
                            sprites[i].nextFrame();
                        }

                        // At most three hidden sprites are shown per tick, and only before tick 6.
                        // They are placed by the first three sparklePositions rows relative to the
                        // title's left edge (scrollX minus half its width), so that table needs at
                        // least three rows.
                        if (spawnLimit < 3 && !sprites[i].isVisible() && stateTicks < 6) {
                            sprites[i].setVisible(true);
                            sprites[i].setPosition(scrollX - titleImage.getWidth() / 2 + GameUtil.sparklePositions[spawnLimit][0], 4 + GameUtil.sparklePositions[spawnLimit][1]);
                            spawnLimit++;
                        }
                    }

                    stateTicks++;
                    break;
            }

            // The key is acted on from the first tick, before the soft-key label appears; only
            // commands 4 and 5 respond to it.
            if ((inputState & 4096) != 0) {
                if (currentCommand == 4) {
                    MIDletController.getInstance().canvas.requestScene(0, 3, -1);
                    return;
                }
                if (currentCommand == 5) {
                    MIDletController.getInstance().canvas.showMenu(7);
                    return;
                }
            }
        } else if (frame == 0) {
            stateTicks++;
            if (stateTicks % 15 == 0) {
                // Screen 0 advances automatically after 15 ticks; it takes no key input.
                MIDletController.getInstance().canvas.requestScene(0, 1, -1);
                stateTicks = 0;
                return;
            }
        } else if (frame == 5 || frame == 6 || frame == 7) {
            animFrame = (animFrame > 1) ? 0 : animFrame + 1;
            this.handleListInput(inputState);
            return;
        } else {
            animFrame = (animFrame > 1) ? 0 : animFrame + 1;

            if (frame == 10 || frame == 11) {
                handleFormInput(inputState);
                return;
            }

            if (frame == 14) {
                if ((inputState & 4096) != 0) {
                    // Resumes whatever the canvas has queued instead of naming a scene.
                    MIDletController.getInstance().canvas.resumeQueued();
                } else if ((inputState & 8388672) != 0) {
                    this.scrollDown();
                } else if ((inputState & 131074) != 0) {
                    this.scrollUp();
                }
            } else if (frame == 13) {
                if ((inputState & 16384) != 0) {
                    // Returns to the scene whose number is the stored command.
                    MIDletController.getInstance().canvas.requestScene(0, currentCommand, -1);
                } else if ((inputState & 8388672) != 0) {
                    this.scrollDown();
                } else if ((inputState & 131074) != 0) {
                    this.scrollUp();
                }
            } else if (frame == 17) {
                if ((inputState & 16384) != 0) {
                    MIDletController.getInstance().canvas.requestScene(0, 3, -1);
                } else if ((inputState & 8388672) != 0) {
                    this.scrollDown();
                } else if ((inputState & 131074) != 0) {
                    this.scrollUp();
                }
            } else if (frame == 8 || frame == 16 || frame == 9) {
                if ((inputState & 16384) != 0) {
                    // Opens the form on scene 10 and passes the stored command on as its arg.
                    MIDletController.getInstance().canvas.requestScene(0, 10, currentCommand);
                } else if ((inputState & 8388672) != 0) {
                    this.scrollDown();
                } else if ((inputState & 131074) != 0) {
                    this.scrollUp();
                }
            } else if (frame == 15) {
                if ((inputState & 4096) != 0) {
                    MIDletController.getInstance().canvas.requestScene(0, 3, -1);
                }
            }
        }
    }

    public final void paint(Graphics graphics) {
        if (super.finished)
            return;

        // Every screen starts from a white (0xFFFFFF) fill, so screens with no other branch show
        // as blank white.
        fillBackground(graphics, 16777215);

        if (frame == 2) {
            model.paint(graphics);
            graphics.drawImage(titleImage, scrollX, 4, 17);
            mascot.paint(graphics);

            for (int i = 0; i < sprites.length; i++) {
                sprites[i].paint(graphics);
            }

            // The right soft-key label appears only after the slide has ended (stateTicks > 8).
            if (state == 1 && stateTicks > 8) {
                GameUtil.drawRightSoftKey(graphics, GameUtil.languageStrings[8]);
                return;
            }
        } else {
            if (frame == 0) {
                // Anchor 3 centres the splash on the point (88, 110).
                graphics.drawImage(splashImage, 88, 110, 3);
                return;
            }

            if (frame == 4) {
                return;
            }

            if (frame == 5 || frame == 6 || frame == 7) {
                background.paint(graphics);
                header.paint(graphics);
                // List screens draw their message at y 9, while paintMessageBox uses y 7.
                drawLines(0, messageLines, 88, 9, 0, messageLines.length, 17, graphics);
                this.paintMenu(graphics);
                GameUtil.drawRightSoftKey(graphics, GameUtil.languageStrings[10]);
                return;
            }

            if (frame == 10 || frame == 11) {
                background.paint(graphics);
                subBackground.paint(graphics);
                this.paintTextFields(graphics);
                GameUtil.drawLeftSoftKey(graphics, GameUtil.languageStrings[8]);
                GameUtil.drawRightSoftKey(graphics, GameUtil.languageStrings[10]);
                return;
            }

            if (frame == 12) {
                background.paint(graphics);
                subBackground.paint(graphics);
                this.paintCenteredText(graphics);
                return;
            }

            if (frame == 14) {
                background.paint(graphics);
                subBackground.paint(graphics);
                this.paintMessageBox(graphics);
                this.paintPrompt(graphics);
                GameUtil.drawRightSoftKey(graphics, GameUtil.languageStrings[10]);
                return;
            }

            if (frame == 13 || frame == 17 || frame == 8 || frame == 16 || frame == 9) {
                background.paint(graphics);
                subBackground.paint(graphics);
                this.paintMessageBox(graphics);
                this.paintMenu(graphics);
                GameUtil.drawLeftSoftKey(graphics, GameUtil.languageStrings[8]);
                return;
            }

            if (frame == 15) {
                background.paint(graphics);
                subBackground.paint(graphics);
                this.paintMessageBox(graphics);
                this.paintRankings(graphics);
                GameUtil.drawRightSoftKey(graphics, GameUtil.languageStrings[10]);
                return;
            }
        }
    }

    private void initModel() {
        model = new RaceScreen();
        start();
        MIDletController.getInstance().canvas.hideMenu();
    }

    private void paintMessageBox(Graphics graphics) {
        if (messageLines == null)
            return;

        drawLines(0, messageLines, 88, 7, 0, messageLines.length, 17, graphics);
    }

    private void paintMenu(Graphics graphics) {
        // Draws visibleCount lines starting at scrollOffset, anchored top-left at (5, 39).
        drawLines(1, menuItems, 5, 39, scrollOffset, visibleCount, 20, graphics);
    }

    private void paintTextFields(Graphics graphics) {
        graphics.setColor(0);
        drawText(0, messageLines[0], 88, 6, 17, graphics);

        graphics.setColor(0);
        drawText(1, GameUtil.languageStrings[38], 88, 43, 17, graphics);
        // The three rectangles are passed in drawTextField's parameter order: the inactive box,
        // the outline, then the active fill.
        drawTextField(nameBuffer.toString(), 54, 54, 67, 12, 54, 53, 67, 13, 54, 54, 67, 12,
                selectedField == FIELD_NAME, graphics);

        graphics.setColor(0);
        drawText(1, GameUtil.languageStrings[39], 88, 85, 17, graphics);
        drawTextField(textBuffer.toString(), 54, 96, 67, 12, 54, 95, 67, 13, 54, 96, 67, 12,
                selectedField == FIELD_TEXT, graphics);

        if (frame == 10) {
            // Buttons fill upward from their y, and their labels use anchor 33 (BOTTOM|HCENTER) at
            // the same y, so each label sits on the button's bottom edge.
            drawButton(26, 151, 123, 11, 26, 151, 123, 11, 26, 151, 123, 11,
                    selectedField == BUTTON_ONE, graphics);
            graphics.setColor(0);
            drawText(1, GameUtil.languageStrings[40], 88, 151, 33, graphics);

            drawButton(26, 164, 123, 11, 26, 164, 123, 11, 26, 164, 123, 11,
                    selectedField == BUTTON_TWO, graphics);
            graphics.setColor(0);
            drawText(1, GameUtil.languageStrings[41], 88, 164, 33, graphics);

            drawButton(26, 177, 123, 11, 26, 177, 123, 11, 26, 177, 123, 11,
                    selectedField == BUTTON_THREE, graphics);
            graphics.setColor(0);
            drawText(1, GameUtil.languageStrings[42], 88, 177, 33, graphics);
        }
    }

    /**
     * An inactive field gets only a filled box. An active one gets a filled box, an outline and a
     * one-pixel caret the width of "N" under the text line. The text itself is drawn centred at x
     * 88.
     */
    private void drawTextField(String text, int boxX, int boxY, int boxW, int boxH,
                               int fillX, int fillY, int fillW, int fillH,
                               int textBoxX, int textBoxY, int textBoxW, int textBoxH, boolean isActive, Graphics graphics) {
        if (!isActive) {
            graphics.setColor(37292);
            graphics.fillRect(boxX, boxY, boxW, boxH);
        } else {
            graphics.setColor(16776960);
            graphics.fillRect(textBoxX, textBoxY, textBoxW, textBoxH);
            graphics.setColor(219610);
            graphics.drawRect(fillX, fillY, fillW, fillH);
            graphics.setColor(0);

            int caretX = 0;
            if (text.length() > 0) {
                String measuredText = text;
                // the trailing character is still being edited, so the cursor sits under it
                if (selectedField == FIELD_NAME || (selectedField == FIELD_TEXT && text.length() == maxCodeLength)) {
                    measuredText = text.substring(0, text.length() - 1);
                }
                caretX = measureText(1, measuredText);
            }

            // The text is centred at 88, so the caret is placed at 88 plus half the measured
            // width; for example, a width of 30 puts it at x 103.
            graphics.fillRect(88 + (caretX / 2), textBoxY + getLineHeight(1),
                    measureText(1, "N"), 1);
        }

        if (text != null) {
            graphics.setColor(0);
            drawText(1, text, 88, textBoxY, 17, graphics);
        }
    }

    /**
     * boxY is the bottom edge: each rectangle spans from y - h to y.
     */
    private void drawButton(int boxX, int boxY, int boxW, int boxH,
                           int fillX, int fillY, int fillW, int fillH,
                           int textBoxX, int textBoxY, int textBoxW, int textBoxH, boolean isActive, Graphics graphics) {
        if (!isActive) {
            graphics.setColor(37292);
            graphics.fillRect(boxX, boxY - boxH, boxW, boxH);
        } else {
            graphics.setColor(16776960);
            graphics.fillRect(textBoxX, textBoxY - textBoxH, textBoxW, textBoxH);
            graphics.setColor(219610);
            graphics.drawRect(fillX, fillY - fillH, fillW, fillH);
        }
    }

    private void paintCenteredText(Graphics graphics) {
        // Centred by hand: for a text 60 pixels wide, x = (176 - 60) / 2 = 58, drawn with the
        // top-left anchor at y 110.
        drawText(1, GameUtil.languageStrings[46],
                (176 - measureText(1, GameUtil.languageStrings[46])) / 2, 110, 20, graphics);
    }

    private void paintPrompt(Graphics graphics) {
        String[] lines;

        // Command -6 adds the first result item to string 48; -7 (the empty-submit case) and -5
        // show string 50; any other value shows string 49. The text is re-wrapped on every paint.
        if (currentCommand == -6) {
            lines = TextRenderer.wrapText(1, new StringBuffer().append(GameUtil.languageStrings[48]).append(" ")
                    .append(ReportClient.getInstance().resultItems.elementAt(0)).toString(), 166);
        } else if (currentCommand == -7 || currentCommand == -5) {
            lines = TextRenderer.wrapText(1, GameUtil.languageStrings[50], 166);
        } else {
            lines = TextRenderer.wrapText(1, GameUtil.languageStrings[49], 166);
        }

        drawLines(1, lines, 5, 39, 0, lines.length, 20, graphics);
    }

    /**
     * Actions are tested in priority order: submit (16384), back (4096), digit, delete (4), focus
     * down (64), focus up (2). After that, the letter-commit timeout runs every tick.
     */
    private void handleFormInput(int inputState) {
        if ((inputState & 16384) != 0) {
            if (selectedField == BUTTON_ONE) {
                MIDletController.getInstance().canvas.requestScene(0, 9, currentCommand);
            } else if (selectedField == BUTTON_TWO) {
                MIDletController.getInstance().canvas.requestScene(0, 16, currentCommand);
            } else if (selectedField == BUTTON_THREE) {
                MIDletController.getInstance().canvas.requestScene(0, 11, currentCommand);
            } else if (nameBuffer.toString().trim().length() > 0 && textBuffer.toString().trim().length() > 0) {
                MIDletController.getInstance().canvas.requestScene(0, 12, currentCommand);
                // The scene is requested first and the report sent after; the true flag marks a
                // submit from screen 10 as opposed to screen 11.
                ReportClient.getInstance().sendReport(frame == 10);
            } else {
                currentCommand = -7;
                MIDletController.getInstance().canvas.requestScene(0, 14, currentCommand);
            }
        } else if ((inputState & 4096) != 0) {
            if (frame == 10) {
                MIDletController.getInstance().canvas.requestScene(0, 3, -1);
            } else if (frame == 11) {
                MIDletController.getInstance().canvas.requestScene(0, 10, currentCommand);
            } else {
                MIDletController.getInstance().canvas.resumeQueued();
            }
        } else if ((inputState & 33521664) != 0) {
            // digit keys 0-9
            if (selectedField == FIELD_NAME) {
                cycleLetter(keyToDigit(inputState));
            } else if (selectedField == FIELD_TEXT) {
                if (textBuffer.length() < maxCodeLength) {
                    // The digit mask above guarantees keyToDigit finds a digit, so String.valueOf
                    // gives one character. At maxCodeLength (6) characters the last digit is
                    // replaced instead of appended.
                    textBuffer.append(String.valueOf(keyToDigit(inputState)).charAt(0));
                } else {
                    textBuffer.setCharAt(textBuffer.length() - 1,
                            String.valueOf(keyToDigit(inputState)).charAt(0));
                }
            }
        } else if ((inputState & 4) != 0) {
            if (selectedField == FIELD_TEXT) {
                if (textBuffer.length() > 0) {
                    textBuffer.setLength(textBuffer.length() - 1);
                }
            } else if (selectedField == FIELD_NAME) {
                // Deletes one letter in two steps: a trailing slot is dropped, and then the new
                // last character is blanked into a slot. So "AB " becomes "A ", a full "ABCDEFG"
                // becomes "ABCDEF ", and " " stays " ".
                if (nameBuffer.length() > 1 && nameBuffer.charAt(nameBuffer.length() - 1) == ' ') {
                    nameBuffer.setLength(nameBuffer.length() - 1);
                }
                nameBuffer.setCharAt(nameBuffer.length() - 1, ' ');
            }
            // Clearing the pending time stops the timeout from adding a slot after the blank that
            // was just made.
            lastKeyTime = 0L;
        } else if ((inputState & 64) != 0) {
            lastKeyTime = 0L;
            selectedField++;

            if (frame == 11 && selectedField > FIELD_TEXT) {
                selectedField = FIELD_NAME;
            } else if (selectedField > BUTTON_THREE) {
                selectedField = FIELD_NAME;
            }

            // Leaving the name field commits a pending letter by appending a slot while there is
            // room, so typing resumes in a fresh position when focus comes back.
            if (selectedField > FIELD_NAME && nameBuffer.length() < maxTextLength &&
                    nameBuffer.length() > 0 &&
                    nameBuffer.charAt(nameBuffer.length() - 1) != ' ') {
                nameBuffer.append(' ');
            }
        } else if ((inputState & 2) != 0) {
            lastKeyTime = 0L;
            selectedField--;

            if (selectedField < 0) {
                if (frame == 11) {
                    selectedField = FIELD_TEXT;
                } else {
                    selectedField = BUTTON_THREE;
                }
            }

            if (selectedField > FIELD_NAME && nameBuffer.length() < maxTextLength &&
                    nameBuffer.length() > 0 &&
                    nameBuffer.charAt(nameBuffer.length() - 1) != ' ') {
                nameBuffer.append(' ');
            }
        }

        // after a second without key presses the current letter is committed
        if (lastKeyTime != 0L && System.currentTimeMillis() - lastKeyTime > 1000L &&
                selectedField == FIELD_NAME && nameBuffer.length() < maxTextLength) {
            lastKeyTime = 0L;
            nameBuffer.append(' ');
        }
    }

    /**
     * A different key pressed while a letter is pending first commits that letter, if the name has
     * room. When the name is already 7 long, the last letter is replaced instead.
     */
    private void cycleLetter(int key) {
        if (lastKey != key && lastKeyTime != 0L && nameBuffer.length() <= maxTextLength - 1) {
            lastKeyTime = 0L;
            nameBuffer.append(' ');
        }

        int letterIndex = 0;

        if (nameBuffer.length() > 0) {
            // A space is in no key's string, so indexOf gives -1 and the +1 starts at the key's
            // first letter. On key 2: ' ' becomes 'A', then 'B', and after '2' (index 3) the 4 is
            // wrapped to 0, giving 'A' again.
            letterIndex = KEYPAD_CHARS[key].indexOf(nameBuffer.charAt(nameBuffer.length() - 1));
            letterIndex++;
        }

        if (letterIndex >= KEYPAD_CHARS[key].length()) {
            letterIndex = 0;
        }

        if (nameBuffer.length() > 0) {
            nameBuffer.setCharAt(nameBuffer.length() - 1, KEYPAD_CHARS[key].charAt(letterIndex));
        } else {
            nameBuffer.append(KEYPAD_CHARS[key].charAt(letterIndex));
        }

        // Starts the one-second window in which pressing the same key again changes this letter
        // instead of adding a new one.
        lastKeyTime = System.currentTimeMillis();
        lastKey = key;
    }

    // digit key flags occupy bits 15 to 24
    private static int keyToDigit(int inputState) {
        for (int digit = 0; digit <= 9; digit++) {
            // Shift binds looser than addition, so this tests bit digit + 15; the lowest digit
            // pressed wins, and -1 means no digit key was down.
            if ((inputState & 1 << digit + 15) != 0) {
                return digit;
            }
        }
        return -1;
    }

    public static final String getNameText() {
        if (nameBuffer != null) {
            // trim removes the blank slot; before any form screen has been configured, this
            // returns "".
            return nameBuffer.toString().trim();
        }
        return "";
    }

    public static final String getTextInput() {
        if (textBuffer != null) {
            return textBuffer.toString().trim();
        }
        return "";
    }

    /**
     * Results are read in groups of four: an Integer rank, a Byte type, a String and a String.
     * Count is size / 4, so a leftover partial group is ignored. Entries of other types would
     * throw ClassCastException.
     */
    private void loadRankings() {
        Vector entries = ReportClient.getInstance().resultItems;
        int rankCount = entries.size() / 4;
        rankTable = new String[2][rankCount];
        ranks = new int[rankCount];
        rankTypes = new byte[rankCount];
        int idx = 0;

        for (int row = 0; row < rankCount; row++) {
            ranks[row] = ((Integer) entries.elementAt(idx++)).intValue();
            rankTypes[row] = ((Byte) entries.elementAt(idx++)).byteValue();
            rankTable[0][row] = (String) entries.elementAt(idx++);

            String paddedScore = (String) entries.elementAt(idx++);

            // Left-pads with zeros to 7 characters: "1234" becomes "0001234"; longer values are
            // left unchanged.
            for (int i = paddedScore.length(); i < maxTextLength; i++) {
                paddedScore = new StringBuffer().append("0").append(paddedScore).toString();
            }

            rankTable[1][row] = paddedScore;
        }
    }

    /**
     * Ranks are drawn at x 40 and text at x 95, with rows starting at y 38 and spaced line height
     * plus 3.
     */
    private void paintRankings(Graphics graphics) {
        int scorePosY2 = 38;
        boolean dotsShown = false;

        for (int row = 0; row < rankTable[0].length; row++) {

            // Before the first row whose rank exceeds 5, one centred "..." line is
            // drawn (anchor 3), and the rows below it move down one line.
            if (ranks[row] > 5 && !dotsShown) {
                drawText(1, "...", 88, scorePosY2, 3, graphics);
                scorePosY2 += getLineHeight(1);
                dotsShown = true;
            }

            drawText(1, String.valueOf(ranks[row]), 40, scorePosY2, 20, graphics);

            // rows switch one by one from the first column to the second, then the cycle restarts
            if (lastKeyTime + (row + 1) * 1000 < System.currentTimeMillis()) {
                drawText(1, rankTable[1][row], 95, scorePosY2, 20, graphics);

                if (lastKeyTime + (rankTable[0].length + 1) * 1000 < System.currentTimeMillis()) {
                    lastKeyTime = System.currentTimeMillis();
                }
            } else {
                drawText(1, rankTable[0][row], 95, scorePosY2, 20, graphics);
            }

            scorePosY2 += getLineHeight(1) + 3;
        }
    }

    /**
     * true opens scene 13 and keeps the command as its arg; false returns to the scene whose
     * number is the stored command.
     */
    public static final void confirm(boolean confirmed) {
        if (confirmed) {
            MIDletController.getInstance().canvas.requestScene(0, 13, currentCommand);
        } else {
            MIDletController.getInstance().canvas.requestScene(0, currentCommand, -1);
        }
    }

    public final void pause() {
    }

    public final void resume() {
    }

    /**
     * Back goes to scene 4; the other keys scroll the list.
     */
    private void handleListInput(int inputState) {
        if ((inputState & 4096) != 0) {
            MIDletController.getInstance().canvas.requestScene(0, 4, -1);
            return;
        }

        if ((inputState & 8388672) != 0) {
            scrollDown();
        } else if ((inputState & 131074) != 0) {
            scrollUp();
        }
    }

    private void scrollDown() {
        // The exact-fit case returns early, because the clamp below would otherwise set the offset
        // to -1.
        if (menuItems == null || menuItems.length == visibleCount) {
            return;
        }

        // A list shorter than the view makes the right side negative, so the offset stays 0; the
        // guard above only covers a screen with no list and the exact fit.
        if (scrollOffset <= menuItems.length - visibleCount) {
            scrollOffset += 3;

            if (scrollOffset >= ((menuItems.length - visibleCount) - 1)) {
                scrollOffset = (menuItems.length - visibleCount) - 1;
            }
        }
    }

    private void scrollUp() {
        // Steps back by 3 and stops at 0, mirroring scrollDown.
        if (scrollOffset >= 3) {
            scrollOffset -= 3;
        } else {
            scrollOffset = 0;
        }
    }

    public final void setMessage(String message) {
        // Wraps to 176 pixels, the same width paintCenteredText centres within.
        messageLines = TextRenderer.wrapText(0, message, 176);
    }

    /**
     * Each item is wrapped with font 1 at 166 pixels and all the lines are flattened in order,
     * with "" appended. Items wrapping to 2 and 3 lines give 6 entries; an empty array gives {""}.
     */
    public final void setMenuItems(String[] items) {
        Vector wrappedGroups = new Vector();
        int totalLines = 0;

        for (int i = 0; i < items.length; i++) {
            String[] wrappedLines = TextRenderer.wrapText(1, items[i], 166);
            totalLines += wrappedLines.length;
            wrappedGroups.addElement(wrappedLines);
        }

        String[] result = new String[totalLines + 1];
        int offset = 0;

        for (int i = 0; i < wrappedGroups.size(); i++) {
            String[] group = (String[]) wrappedGroups.elementAt(i);
            System.arraycopy(group, 0, result, offset, group.length);
            offset += group.length;
        }

        result[result.length - 1] = "";
        menuItems = result;
    }

    static {
        // Index equals the key digit; keys 0 and 1 hold a single character, so repeated presses
        // keep it.
        KEYPAD_CHARS = new String[] {
            "0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
        };
        rankTable = null;
        ranks = null;
        rankTypes = null;
    }
}
