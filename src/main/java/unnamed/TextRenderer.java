/*
 * Combines two roles. One is an abstract scene base: start launches a worker thread on this
 * Runnable, subclasses supply the pause, resume, per-frame, paint, release and configure steps,
 * and paintTitle draws a loading title. The other is a static bitmap-font renderer: loadFont loads
 * a font strip image and turns its charset string and width table into per-character x offsets and
 * widths, which measureText, wrapText, drawText and drawLines then read. Until a font is loaded,
 * drawText and drawLines return false and draw nothing, so loadFont must run first; unloadFont
 * drops the tables again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class TextRenderer implements Runnable {

    /**
     * Set by start to the thread running this object.
     */
    public Thread worker;
    public boolean running;
    public boolean finished;
    public int tick;
    public int frame;

    /**
     * Empty, so the thread started by start ends at once unless run is overridden.
     */
    public void run() {
    }

    public abstract void pause();

    public abstract void resume();

    public abstract void tickFrame();

    public abstract void paint(Graphics g);

    public abstract void release(int nextScene);

    public abstract void configure(int arg, int arg2);

    /**
     * tick and running are set before the thread starts, so the new thread sees them from its
     * first step.
     */
    public final void start() {
        tick = 0;
        running = true;
        worker = new Thread(this);
        worker.start();
    }
    private static final int CHAR_POSITION_WHITE = 0;
    public static final int FONT_WHITE = CHAR_POSITION_WHITE;
    private static final int CHAR_POSITION_YELLOW = 1;
    public static final int FONT_YELLOW = CHAR_POSITION_YELLOW;
    public static final int NUM_FONTS = 2;
    /**
     * Returned by the getters for an invalid font index, and also compared with the -1 that
     * String.indexOf returns for not found in wrapText.
     */
    private static final int CHAR_POSITION_SKIP = -1;
    /*--- images/font files (loaded on demand) */
    private static final Image[] fontImages = new Image[NUM_FONTS];
    /*---- layout: line height per font */
    private static final int[] VERTICAL_SPACING = {16, 10};
    /*--- glyph metrics */
    private static short[][] charOffsets = new short[NUM_FONTS][];
    /**
     * Per font, indexed directly by character code: the glyph's x offset in the strip image and
     * its width. Each table is sized to the largest charset character plus one.
     */
    private static byte[][] charWidths = new byte[NUM_FONTS][];
    /*---- layout: space width per font */
    private static final int[] spaceWidths = {3, 4};
    /*---- layout: gap between lines per font */
    private static final int[] lineSpacing = {3, 3};
    /*---- layout: extra gap between glyphs per font */
    private static final int[] glyphSpacing = {0, 1};
    /**
     * -1 means nothing drawn yet, -2 means the title without a track was drawn, and any other
     * value is the trackPortraits entry last drawn; paintTitle repaints fully only when this
     * changes.
     */
    private int lastIndex = -1;
    private BvgLayer titleBackground;
    private Image panelImage;
    private String titleText;

    /**
     * Clears the cached title state so the next paintTitle call draws everything again.
     */
    public final void reset() {
        lastIndex = -1;
        titleBackground = null;
        panelImage = null;
        titleText = null;
    }

    /**
     * The first call for a given state builds the layers, loads the images and paints the whole
     * screen. Later calls with the same state repaint only the background, limited to the bottom
     * panel strip when a track is shown so that the portrait and text from the first call stay.
     * Every call then draws the title text and the first third of panelImage, placed using tick
     * and GameUtil.baseY.
     */
    public final void paintTitle(Graphics g, int currentTrack) {
        if (currentTrack == -1 && lastIndex != -2) {
            titleBackground = new BvgLayer("screens.bvg", 3);
            panelImage = GameUtil.loadImage(5019);
            titleText = GameUtil.languageStrings[12].toUpperCase() + "...";
            titleBackground.paint(g);
            lastIndex = -2;
        } else if (currentTrack != -1 && lastIndex != GameUtil.trackPortraits[currentTrack]) {
            lastIndex = GameUtil.trackPortraits[currentTrack];
            String ownerLine = GameUtil.getLanguageString(lastIndex);
            String[] lines = wrapText(TextRenderer.FONT_YELLOW,
                    GameUtil.getSectionString(lastIndex), 138);
            titleBackground = new BvgLayer("screens.bvg", 3);
            panelImage = GameUtil.loadImage(5019);
            titleText = GameUtil.languageStrings[12].toUpperCase() + "...";
            Image levelImage = GameUtil.loadImage(5016);
            BvgLayer stamp = new BvgLayer("screens.bvg", 9);
            titleBackground.paint(g);
            stamp.paint(g);
            // The level image holds four equal frames side by side; GameUtil.mapRank picks the one
            // copied to (5, 5) with anchor 20, TOP|LEFT.
            int frameWidth = levelImage.getWidth() / 4;
            GameUtil.drawRegion(g, levelImage, frameWidth * GameUtil.mapRank(lastIndex), 0, frameWidth,
                    levelImage.getHeight(), 0, 5, 5, 20);
            drawText(TextRenderer.FONT_WHITE, ownerLine, 53, 32, 20, g);
            drawLines(TextRenderer.FONT_YELLOW, lines, 11, 62, 0, lines.length, 20, g);
        } else {
            if (currentTrack != -1) {
                // The clip runs from panelImage's height above the bottom edge at 220 down to that
                // edge, so only that strip of background is redrawn.
                int top = 220 - panelImage.getHeight();
                GameUtil.setClipRect(g, 0, top, 176, 220 - top);
            }
            titleBackground.paint(g);
        }
        // Anchor 33 is BOTTOM|HCENTER, so the text ends at y 211 and is centred on x 88. drawText
        // restores the clip it was given, so the strip clip above still applies to the panel draw.
        drawText(TextRenderer.FONT_WHITE, titleText, 88, 211, 33, g);
        GameUtil.drawRegion(g, panelImage, 0, 0, panelImage.getWidth() / 3, panelImage.getHeight(), 6, tick,
                GameUtil.baseY, 6);
    }

    /**
     * Resets the clip to the full 176 by 220 area even when color is negative, in which case
     * nothing is filled.
     */
    public final void fillBackground(Graphics g, int color) {
        g.setClip(0, 0, 176, 220);
        if (color >= 0) {
            g.setColor(color);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        }
    }

    /**
     * Offsets are a running sum of widths in charset order, so each offset is where that glyph
     * starts in the strip. For the white font, '?' (width 9) gets 0, the next character gets 9 and
     * the third gets 18. With uniform set, every character takes widths[0]. widths needs one entry
     * per charset character, as both tables here have (72 white, 76 yellow).
     */
    private static void loadCharset(int index, byte[] widths, String charset, boolean uniform) {
        int charsetLength = charset.length();
        int maxChar = 0;
        if (!isValidFont(index)) {
            return;
        }
        for (int k = 0; k < charsetLength; k++) {
            char chr = charset.charAt(k);
            if (chr > maxChar) {
                maxChar = chr;
            }
        }
        charOffsets[index] = new short[maxChar + 1];
        charWidths[index] = new byte[maxChar + 1];
        short xPos = 0;
        for (int k = 0; k < charsetLength; k++) {
            char chr = charset.charAt(k);
            charOffsets[index][chr] = xPos;
            if (!uniform) {
                charWidths[index][chr] = widths[k];
                xPos = (short) (xPos + widths[k]);
            } else {
                charWidths[index][chr] = widths[0];
                xPos = (short) (xPos + widths[0]);
            }
        }
        return;
    }

    /**
     * Both charsets hold uppercase letters, accented capitals, digits and some punctuation but no
     * lowercase letters and no space; the yellow one adds four symbols at the end.
     */
    private static final String getCharset(int index) {
        String charset = null;
        switch (index) {
            case CHAR_POSITION_WHITE:
                charset = "?\u00BF!\u00A1:.,-ABCDEFGHIJKLMNOPQRSTUVWXYZ'/#\u00C1\u00C0\u00C2\u00C3"
                        + "\u00C4\u00C9\u00C8\u00CA\u00CB\u00CD\u00CC\u00CE\u00CF\u00D3\u00D2\u00D4\u00D5"
                        + "\u00D6\u00DA\u00D9\u00DB\u00DC\u00C7\u00D1\u00DF0123456789";
                break;
            case CHAR_POSITION_YELLOW:
                charset = "?\u00BF!\u00A1:.,-ABCDEFGHIJKLMNOPQRSTUVWXYZ'/#\u00C1\u00C0\u00C2\u00C3"
                        + "\u00C4\u00C9\u00C8\u00CA\u00CB\u00CD\u00CC\u00CE\u00CF\u00D3\u00D2\u00D4\u00D5"
                        + "\u00D6\u00DA\u00D9\u00DB\u00DC\u00C7\u00D1\u00DF0123456789@*\u00A9\"";
                break;
        }
        return charset;
    }

    /**
     * Widths follow charset order, eight per row.
     */
    private static final byte[] getCharWidths(int index) {
        byte[] widths = null;
        switch (index) {
            case CHAR_POSITION_WHITE:
                widths = new byte[]{
                    9, 9, 4, 4, 4, 4, 4, 5,
                    10, 10, 10, 10, 9, 9, 11, 10,
                    5, 8, 11, 8, 12, 10, 11, 10,
                    11, 10, 10, 9, 10, 10, 14, 11,
                    11, 10, 3, 11, 6, 10, 10, 10,
                    10, 10, 9, 9, 9, 9, 5, 5,
                    6, 7, 11, 11, 11, 11, 11, 10,
                    10, 10, 10, 10, 10, 10, 8, 5,
                    7, 8, 8, 8, 8, 7, 8, 8
                };
                break;
            case CHAR_POSITION_YELLOW:
                widths = new byte[]{
                    4, 4, 1, 1, 1, 1, 2, 3,
                    5, 5, 5, 5, 4, 4, 5, 5,
                    3, 5, 5, 4, 5, 5, 5, 5,
                    5, 5, 5, 5, 5, 5, 5, 5,
                    5, 5, 1, 5, 5, 5, 5, 5,
                    5, 5, 4, 4, 4, 4, 3, 3,
                    3, 3, 5, 5, 5, 5, 5, 5,
                    5, 5, 5, 5, 5, 5, 5, 3,
                    5, 5, 5, 5, 5, 5, 5, 5,
                    5, 5, 5, 3
                };
                break;
        }
        return widths;
    }

    private static boolean isValidFont(int index) {
        if (index >= 0 && index < NUM_FONTS) {
            return true;
        }
        return false;
    }

    /**
     * A font counts as loaded only when its image and both tables are present.
     */
    private static boolean isFontLoaded(int index) {
        boolean loaded = false;
        if (isValidFont(index) && fontImages[index] != null
                && charOffsets[index] != null && charWidths[index] != null) {
            loaded = true;
        }
        return loaded;
    }

    public static final Image loadFontImage(int index) {
        Image fontImage = null;
        switch (index) {
            case CHAR_POSITION_WHITE:
                fontImage = GameUtil.loadImage(5007);
                break;
            case CHAR_POSITION_YELLOW:
                fontImage = GameUtil.loadImage(5006);
                break;
        }
        return fontImage;
    }

    /**
     * Loads at most once: if the font is already loaded, this returns true without rebuilding, so
     * uniform takes effect only on the first load. It returns false when the image can't be
     * loaded, leaving the tables as they were.
     */
    public static final boolean loadFont(int index, boolean uniform) {
        if (isValidFont(index)) {
            if (!isFontLoaded(index)) {
                fontImages[index] = loadFontImage(index);
                if (fontImages[index] == null) {
                    return false;
                }
                loadCharset(index, getCharWidths(index), getCharset(index), uniform);
            }
            return true;
        }
        return false;
    }

    /**
     * After this, drawText and drawLines return false for that font until loadFont runs again.
     */
    public static final boolean unloadFont(int index) {
        if (isValidFont(index)) {
            fontImages[index] = null;
            charOffsets[index] = null;
            charWidths[index] = null;
            return true;
        }
        return false;
    }

    public static final int getSpaceWidth(int index) {
        int width = CHAR_POSITION_SKIP;
        if (isValidFont(index)) {
            width = spaceWidths[index];
        }
        return width;
    }

    public static final int getLineSpacing(int index) {
        int spacing = CHAR_POSITION_SKIP;
        if (isValidFont(index)) {
            spacing = lineSpacing[index];
        }
        return spacing;
    }

    /**
     * Counts the lines that fit in availableHeight, with a gap between lines but none after the
     * last: for the white font, 100 pixels give (100 + 3) / (16 + 3) = 5, and five lines take 5 *
     * 16 + 4 * 3 = 92.
     */
    public static final int computeRow(int index, int availableHeight) {
        int row = CHAR_POSITION_SKIP;
        if (isValidFont(index)) {
            int adjusted = availableHeight + getLineSpacing(index);
            row = adjusted / (getLineHeight(index) + getLineSpacing(index));
        }
        return row;
    }

    public static final int getGlyphSpacing(int index) {
        int spacing = CHAR_POSITION_SKIP;
        if (isValidFont(index)) {
            spacing = glyphSpacing[index];
        }
        return spacing;
    }

    /**
     * Space is in neither charset, so drawText and measureText advance spaces and unknown
     * characters by the space width.
     */
    public static final boolean hasGlyph(int index, char chr) {
        if (isValidFont(index) && getCharset(index).indexOf(chr) >= 0) {
            return true;
        }
        return false;
    }

    public static final Image getFontImage(int index) {
        Image fontImage = null;
        if (isFontLoaded(index)) {
            fontImage = fontImages[index];
        }
        return fontImage;
    }

    /**
     * The character must belong to the font's charset; drawText and measureText check hasGlyph
     * first, so the index stays inside the table.
     */
    public static final int getGlyphWidth(int index, char chr) {
        int glyphWidth = CHAR_POSITION_SKIP;
        if (isFontLoaded(index)) {
            glyphWidth = charWidths[index][chr];
        }
        return glyphWidth;
    }

    public static final int getGlyphOffset(int index, char chr) {
        int glyphOffset = CHAR_POSITION_SKIP;
        if (isFontLoaded(index)) {
            glyphOffset = charOffsets[index][chr];
        }
        return glyphOffset;
    }

    public static final int getLineHeight(int index) {
        int lineHeight = CHAR_POSITION_SKIP;
        if (isValidFont(index)) {
            lineHeight = VERTICAL_SPACING[index];
        }
        return lineHeight;
    }

    /**
     * Each glyph adds its width plus the font's glyph gap, a character without a glyph adds one
     * space width, and one gap is removed at the end: yellow "AB" gives (5 + 1) + (5 + 1) - 1 =
     * 11. Empty text, or a font that isn't loaded, gives minus the gap, which is 0 for white and
     * -1 for yellow.
     */
    public static final int measureText(int index, String text) {
        int width = 0;
        if (isFontLoaded(index)) {
            for (int k = 0; k < text.length(); k++) {
                if (!hasGlyph(index, text.charAt(k))) {
                    width += getSpaceWidth(index);
                } else {
                    width += getGlyphWidth(index, text.charAt(k)) + getGlyphSpacing(index);
                }
            }
        }
        return width - getGlyphSpacing(index);
    }

    /**
     * Splits on single spaces, so two spaces in a row make an empty word, then fills lines
     * greedily, counting each word's width plus one space. Every line keeps a trailing space. For
     * yellow with maxWidth 30, three words "AB" count 11 + 4 = 15 each: the first two fill exactly
     * 30 and the third starts a new line, giving ["AB AB ", "AB "].
     */
    public static final String[] wrapText(int index, String text, int maxWidth) {
        if (!isValidFont(index)) {
            return null;
        }
        if (text.length() == 0) {
            return new String[]{""};
        }
        String[] result;
        Vector words = new Vector();
        int maxLineWidth = maxWidth;
        int i = 0;
        int j = 0;
        // Once no space remains, the rest of the text becomes the last word and j ends the loop.
        while (i < text.length() && j != CHAR_POSITION_SKIP) {
            j = text.indexOf(' ', i);
            if (j != CHAR_POSITION_SKIP) {
                words.addElement(text.substring(i, j));
                i = j + 1;
            } else {
                words.addElement(text.substring(i, text.length()));
            }
        }
        int currentLine = 0;
        int currentLineWidth = 0;
        // There is at most one line per word, so the word count bounds this array.
        String[] wrapped = new String[words.size()];
        for (i = 0; i < words.size(); i++) {
            if (wrapped[currentLine] == null) {
                wrapped[currentLine] = "";
            }
            String word = (String) words.elementAt(i);
            currentLineWidth += measureText(index, word) + getSpaceWidth(index);
            // A word ending in a newline leaves the line ending in a newline and a space, which
            // forces the next word onto a new line. An empty line never breaks, so a word wider
            // than maxWidth sits alone on a line that overflows.
            if (currentLineWidth > maxLineWidth || wrapped[currentLine].endsWith("\n ")) {
                if (!wrapped[currentLine].equals("")) {
                    currentLine++;
                }
                currentLineWidth = measureText(index, word) + getSpaceWidth(index);
                wrapped[currentLine] = word + " ";
            } else {
                wrapped[currentLine] = wrapped[currentLine] + word + " ";
            }
        }
        result = new String[currentLine + 1];
        System.arraycopy(wrapped, 0, result, 0, currentLine + 1);
        words.setSize(0);
        return result;
    }

    /**
     * Vertical anchors shift the whole block, sized for maxLines even when fewer lines remain: for
     * white with maxLines 3, BOTTOM moves y up by 3 * 16 + 2 * 3 = 54. Each line is then drawn
     * TOP-anchored with the horizontal anchor kept, stepping down by line height plus line gap.
     */
    public static final boolean drawLines(int index, String[] lines, int x, int y, int startLine, int maxLines,
            int anchor, Graphics g) {
        if (isFontLoaded(index)) {
            int totalHeight = maxLines * getLineHeight(index) + (maxLines - 1) * getLineSpacing(index);
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= totalHeight;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= totalHeight / 2;
            }
            int alignment = Graphics.TOP;
            if ((anchor & Graphics.RIGHT) != 0) {
                alignment = Graphics.TOP | Graphics.RIGHT;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                alignment = Graphics.HCENTER | Graphics.TOP;
            }
            int nextY = y;
            for (int i = startLine; i < lines.length && i < startLine + maxLines; i++) {
                drawText(index, lines[i], x, nextY, alignment, g);
                nextY += getLineHeight(index) + getLineSpacing(index);
            }
            return true;
        }
        return false;
    }

    /**
     * Only BOTTOM and VCENTER shift y and only RIGHT and HCENTER shift x; any other anchor draws
     * from the top-left. Each glyph is drawn by clipping to its cell and drawing the whole strip
     * shifted left by the glyph's offset, so only that glyph shows. The caller's clip is saved
     * first and restored after the loop.
     */
    public static final boolean drawText(int index, String text, int x, int y, int anchor, Graphics g) {
        if (isFontLoaded(index)) {
            int origClipX = g.getClipX();
            int origClipY = g.getClipY();
            int origClipWidth = g.getClipWidth();
            int origClipHeight = g.getClipHeight();
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= getLineHeight(index);
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= getLineHeight(index) / 2;
            }
            if ((anchor & Graphics.RIGHT) != 0) {
                x -= measureText(index, text);
            } else if ((anchor & Graphics.HCENTER) != 0) {
                x -= measureText(index, text) / 2;
            }
            int len = text.length();
            for (int i = 0; i < len; i++) {
                char chr = text.charAt(i);
                if (hasGlyph(index, chr)) {
                    GameUtil.setClipRect(g, x, y, getGlyphWidth(index, chr), getLineHeight(index));
                    g.drawImage(getFontImage(index), x - getGlyphOffset(index, chr), y, Graphics.TOP
                            | Graphics.LEFT);
                    x += getGlyphWidth(index, chr) + getGlyphSpacing(index);
                } else {
                    x += getSpaceWidth(index);
                }
            }
            g.setClip(origClipX, origClipY, origClipWidth, origClipHeight);
            return true;
        }
        return false;
    }
}
