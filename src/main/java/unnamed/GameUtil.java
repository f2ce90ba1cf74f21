/*
 * Static helpers shared across the game: loading images, track and path data from bundled
 * resources, reading localized text, keeping progress in a record store, and math on two-component
 * vectors packed into a long. Images come from one packed data file. readChunk pulls a
 * length-prefixed block at a table offset, buildImageBytes wraps it with the stored header and
 * trailer, and getImage decodes it directly or recolours it through PngImage, caching each result
 * until clearImageCache. Text comes from two language files whose sections end at marker lines,
 * and every reader except loadDefaultLanguage relies on the language code it records. Progress
 * lives in static fields: every setter writes the whole state back through saveData, and
 * loadSaveData must read fields in the same order saveData writes them.
 */
package unnamed;

import com.meantime.j2me.MIDletController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameUtil {
    /**
     * Each row lists part indices: eight rows of four, then one single-entry row, which introTrack
     * selects as the last index.
     */
    public static final int[][] trackParts = { new int[]{0, 1, 2, 3}, new int[]{4, 1, 6, 3}, new int[]{4, 5, 2, 7}, new int[]{8, 1, 2, 11}, new int[]{0, 9, 10, 3}, new int[]{8, 1, 6, 7}, new int[]{4, 5, 10, 11}, new int[]{8, 9, 10, 7}, new int[]{12} };
    public static final int introTrack = trackParts.length - 1;
    /**
     * Computed once at class load from the line height of TextRenderer style 0; for example, a
     * line height of 14 would give 211 - 7 = 204.
     */
    public static final int baseY = 211 - TextRenderer.getLineHeight(0) / 2;

    // Images are stored without the PNG signature/IHDR prefix and IEND trailer; these are added back on load.
    private static byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82};
    private static byte[] pngTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    /**
     * Reuse state for readChunk: the open stream, its resource name and the byte position just
     * past the last chunk read from it. readChunk takes this path only when cacheValid is set, the
     * name matches and the wanted offset is not behind cachedPos.
     */
    private static InputStream cachedStream = null;
    private static String cachedName = "";
    private static long cachedPos = 0;
    private static boolean cacheValid = false;

    /**
     * Start offsets in a.dat of each stored image; image id 5000 + i reads entry i, so ids 5000 to
     * 5028 are valid.
     */
    private static final int[] imageOffsets = new int[]{0, 165, 392, 573, 860, 2357, 4019, 4371, 5748, 6113, 6408, 6520, 6628, 7157, 7397, 7791, 8340, 10072, 10302, 10426, 11187, 11475, 11922, 12214, 12399, 13283, 13455, 13715, 13910};
    /**
     * One row per recoloured image, with id 6001 + row: the base image id, then (palette entry,
     * colour) pairs that loadComposite hands to PngImage.setEntry.
     */
    private static final int[][] imageSpecs = new int[][]{{5019, 2, 12671371, 3, 10228821, 4, 10228821, 6, 12671371, 8, 12671371, 9, 12671371, 10, 15000804, 11, 12671371, 12, 12671371, 13, 0, 15, 15000804, 16, 4868682}, {5019, 2, 103900, 3, 94631, 4, 94631, 6, 504062, 8, 16776960, 9, 103900, 10, 103900, 11, 103900, 12, 16776960, 13, 11460, 16, 3630335}, {5019, 2, 14600960, 3, 6625996, 4, 6625996, 6, 10832639, 8, 14600960, 9, 6625996, 10, 6625996, 11, 16508928, 12, 14600960, 13, 6625996, 14, 14600960, 15, 14600960, 16, 10832639}, {5026, 4, 16614180, 5, 16614180, 6, 16209708, 9, 16725028, 12, 12613888, 16, 12613888, 18, 12613888}, {5026, 2, 1305363, 7, 498973, 10, 34321, 11, 509447, 13, 509447, 15, 35337, 17, 35337}, {5013, 1, 5000268, 2, 13421772, 3, 10066329, 4, 16777214}, {5013, 1, 6235670, 2, 13922601, 3, 11356712, 4, 16760676}, {5000, 1, 16777214, 2, 13421772, 3, 10066329, 4, 5000268}, {5000, 1, 16760676, 2, 13922601, 3, 11356712, 4, 6235670}, {5000, 1, 37851, 2, 37851, 3, 37851, 4, 37851}, {5018, 1, 16560384, 2, 12354560}, {5018, 1, 54030, 2, 40459}, {5018, 1, 11665579, 2, 8781953}, {5008, 1, 16776960, 2, 6621700, 3, 6621700, 4, 6621700, 5, 6621700, 6, 16776960, 7, 10189824, 8, 16776960, 9, 16776960, 10, 16776960, 11, 10189824, 12, 10189824}};
    /**
     * Rows are indexed by createSprite's argument: image id, frame width, frame height.
     */
    private static final int[][] spriteSpecs = new int[][]{{5019, 34, 34}, {6001, 34, 34}, {6002, 34, 34}, {6003, 34, 34}, {5020, 34, 34}, {5023, 12, 11}, {5018, 7, 5}, {6013, 7, 5}, {6011, 7, 5}, {6012, 7, 5}};

    /**
     * Decoded images, one slot per entry of the matching table; getImage fills them lazily and
     * clearImageCache empties them.
     */
    private static final Image[] imageCache = new Image[imageOffsets.length];
    private static final Image[] compositeCache = new Image[imageSpecs.length];

    public static final int[] trackPortraits = new int[]{0, 1, 2, 3, 0, 1, 2, 3};
    /**
     * Indexed by rank - 1 in computeScore.
     */
    public static final int[] timeBonus = new int[]{1000, 600, 200};
    public static final int[] gridOrder = new int[]{1, 0, 2, 3};
    public static final int[][] startPositions = new int[][]{{491, 682}, {442, 709}, {491, 739}, {442, 768}};
    public static final int[][] pathPoints = new int[][]{{87, 243}, {93, 245}, {206, 542}, {185, 599}};
    public static final int[][] sparklePositions = new int[][]{{73, 47}, {17, 40}, {6, 17}};

    public static final Font font = Font.getFont(0, 0, 0);

    private static String languageCode = null;
    private static String[] languageSuffixes = new String[]{".txt", "_help.txt"};
    private static Random random = new Random();
    private static boolean soundEnabled = false;
    /**
     * Per-track progress for eight tracks, indexed by track number and written to the record store
     * in saveData's order.
     */
    private static int[] trackBest = new int[8];
    private static int[] trackTime = new int[8];
    private static int[] trackStars = new int[8];
    /**
     * Tracks 0 to 2 start open and 3 to 7 start locked.
     */
    private static boolean[] locked = new boolean[]{false, false, false, true, true, true, true, true};
    private static boolean gameCompleted = false;
    private static String playerName = "";
    private static String playerTag = "";

    /**
     * Resolves the name against the class-path root through the controller's class; loadTrackFile
     * and openLanguageReader treat a null result as a missing resource.
     */
    public static final InputStream openResource(final String name) {
        return MIDletController.getInstance().getClass().getResourceAsStream("/" + name);
    }

    /**
     * The format is two bytes passed to createMap, then a group count byte. Each group has a type
     * count byte, and each type has a type byte, a big-endian 16-bit tile count and that many byte
     * pairs. Each pair goes to putTrackTile with the group index, the file name and the type; Java
     * evaluates arguments left to right, so the first byte read is the first coordinate argument.
     */
    public static final void loadTrackFile(final String name, final RaceScreen screen) {
        InputStream in;

        // A missing resource throws rather than building an empty map.
        if ((in = openResource(name)) == null) {
            throw new IllegalArgumentException();
        }
        try {
            final int row = in.read();
            final int col = in.read();
            screen.createMap(row, col);

            for (int groupCount = in.read(), i = 0; i < groupCount; ++i) {
                for (int typeCount = in.read(), j = 0; j < typeCount; ++j) {
                    final int type = in.read();

                    // The count is two bytes, high byte first: bytes 1 and 44 give 256 + 44 = 300
                    // tiles.
                    for (int c = in.read() << 8 | in.read(), k = 0; k < c; ++k) {
                        screen.putTrackTile(i, name, in.read(), in.read(), type);
                    }
                }
            }
            in.close();
        }
        catch (IOException ex) {
            // An IOException is only printed, so the screen may hold a partly built map.
            ex.printStackTrace();
        }
    }

    /**
     * Reads paths.dat: a byte path count, then for each path a byte point count and that many
     * longs read with readLong (8 bytes, big-endian).
     */
    public static final long[][] readPaths() {
        final DataInputStream in = new DataInputStream(openResource("paths.dat"));
        long[][] paths = null;
        try {
            final int p = in.read(); paths = new long[p][];
            for (int i = 0; i < p; ++i) {
                final int n = in.read();
                paths[i] = new long[n];
                for (int j = 0; j < n; ++j) paths[i][j] = in.readLong();
            }
            in.close();
        }
        catch (IOException ex) {
            // On IOException the array comes back with its unread rows null, or as null itself if
            // reading the path count failed.
            ex.printStackTrace();
        }
        return paths;
    }

    /**
     * Ids below 6001 map to plain images (index id - 5000) and the rest to recoloured ones (index
     * id - 6001); each is decoded on first request and then served from its cache. Any
     * ArrayIndexOutOfBoundsException from the index arithmetic or the tables, such as for an id
     * below 5000, is caught and null is returned.
     */
    public static final Image getImage(final int id) {
        Image im = null;
        try {
            if (id < 6001) {
                int n;
                if ((n = id - 5000) < GameUtil.imageOffsets.length) {
                    if (GameUtil.imageCache[n] == null) GameUtil.imageCache[n] = loadImage(id);
                    im = GameUtil.imageCache[n];
                }
            }
            else {
                int n;
                if ((n = id - 6001) < GameUtil.imageOffsets.length) {
                    if (GameUtil.compositeCache[n] == null) GameUtil.compositeCache[n] = loadComposite(id);
                    im = GameUtil.compositeCache[n];
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        return im;
    }

    /**
     * The argument indexes spriteSpecs (0 to 9), not an image id. The Sprite constructor requires
     * the image size to be a whole multiple of the frame size.
     */
    public static final Sprite createSprite(final int id) {
        final int[] specs = GameUtil.spriteSpecs[id];
        return new Sprite(getImage(specs[0]), specs[1], specs[2]);
    }

    /**
     * The result length is header + chunk + trailer: a 100-byte chunk gives 16 + 100 + 12 = 128
     * bytes.
     */
    private static byte[] buildImageBytes(final int index) {
        final byte[] chunk;
        final int length = (chunk = readChunk("a.dat", GameUtil.imageOffsets[index])).length;
        final byte[] dest = new byte[GameUtil.pngHeader.length + length + GameUtil.pngTrailer.length];
        System.arraycopy(GameUtil.pngHeader, 0, dest, 0, GameUtil.pngHeader.length);
        System.arraycopy(chunk, 0, dest, GameUtil.pngHeader.length, length);
        System.arraycopy(GameUtil.pngTrailer, 0, dest, GameUtil.pngHeader.length + length, GameUtil.pngTrailer.length);
        return dest;
    }

    // Reads a chunk at the given offset, prefixed by a big-endian 4-byte length.
    public static final byte[] readChunk(final String name, final long offset) {
        try {
            // The stream is reopened unless reuse is on for the same file and the offset lies at
            // or after the current position, because an InputStream can only move forward.
            final boolean fresh = !GameUtil.cacheValid || !name.equals(GameUtil.cachedName) || offset < GameUtil.cachedPos;
            InputStream in;
            long skipped;

            if (fresh) {
                in = openResource(name);
                skipped = 0L;
            }
            else {
                in = GameUtil.cachedStream;
                skipped = GameUtil.cachedPos;
            }

            // Skips from the stream's current position to the chunk start; on a fresh stream that
            // is the whole offset.
            in.skip(offset - skipped);
            final int b1 = in.read();
            final int b2 = in.read();
            final int b3 = in.read();
            final int b4 = in.read();
            final int value = (b1 & 0xff) << 24 | (b2 & 0xff) << 16 | (b3 & 0xff) << 8 | (b4 & 0xff);

            // The length prefix sizes the buffer. readFully blocks until the buffer is full or
            // throws EOFException, which the catch turns into a null result.
            final byte[] buffer = new byte[value];
            new DataInputStream(in).readFully(buffer);

            // A fresh stream is closed. A reused one stays open and records that it now sits just
            // past this chunk: offset 100 with a 20-byte chunk leaves it at 124.
            if (fresh) {
                in.close();
            }
            else {
                GameUtil.cachedPos = offset + 4L + value;
            }

            System.gc();

            return buffer;
        }
        catch (Exception ex) {
            ex.printStackTrace();

            System.gc();

            return null;
        }
    }

    /**
     * Unlike getImage, this decodes on every call and does not touch the caches.
     */
    public static final Image loadImage(final int id) {
        Image am = null;
        if (id < 6001) {
            final byte[] array = buildImageBytes(id - 5000);
            am = Image.createImage(array, 0, array.length);
        } else {
            am = loadComposite(id);
        }
        return am;
    }

    // Builds a recoloured image: a base image followed by (palette entry, colour) pairs.
    public static final Image loadComposite(final int compId) {
        // compId - 6001 selects the row. The base image is rebuilt from a.dat, and each pair
        // rewrites one palette entry before decoding; a row of 9 ints gives (9 - 1) / 2 = 4 pairs.
        final int[] specs = GameUtil.imageSpecs[compId - 6001];
        final int imgId = specs[0];
        final byte[] rawPng = buildImageBytes(imgId - 5000);
        final PngImage pi = new PngImage(rawPng);
        final int pairs = (specs.length - 1) / 2;
        for (int i = 0; i < pairs; i++) {
            pi.setEntry(specs[1 + i * 2], specs[2 + i * 2]);
        }
        return pi.decodeImage();
    }

    /**
     * Drops every cached image so the next getImage reloads from a.dat, then calls runGc.
     */
    public static final void clearImageCache() {
        for (int i = 0; i < GameUtil.imageCache.length; ++i) GameUtil.imageCache[i] = null;
        for (int i = 0; i < GameUtil.compositeCache.length; ++i) GameUtil.compositeCache[i] = null;
        runGc();
    }

    /**
     * Requests five collections in a row; System.gc is only a hint to the VM.
     */
    public static final void runGc() {
        for (int i = 0; i < 5; ++i) System.gc();
    }

    /**
     * Converts the anchor to a top-left position using the Graphics bits RIGHT (0x8), HCENTER
     * (0x1), BOTTOM (0x20) and VCENTER (0x2). It then skips regions wholly outside the clip and
     * draws with TOP|LEFT.
     */
    public static final void drawRegion(final Graphics g, final Image img, final int x_src, final int y_src, final int width, final int height, final int transform, int x_dest, int y_dest, final int anchor) {
        if ((anchor & 0x8) != 0x0) {
            // Right anchoring shifts by width - 1, so the region's last pixel column lands on
            // x_dest: width 20 at x_dest 100 covers columns 81 to 100.
            x_dest -= width - 1;
        }
        else if ((anchor & 0x1) != 0x0) {
            x_dest -= width / 2;
        }
        if ((anchor & 0x20) != 0x0) {
            y_dest -= height - 1;
        }
        else if ((anchor & 0x2) != 0x0) {
            y_dest -= height / 2;
        }

        // The overlap test counts touching edges as overlap, so a region that only touches the
        // clip edge still reaches g.drawRegion.
        if (!rectsOverlap(x_dest, y_dest, width, height, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight())) return;

        try {
            // Any exception is logged with the computed parameters and swallowed, so drawing
            // carries on with the next call.
            g.drawRegion(img, x_src, y_src, width, height, transform, x_dest, y_dest, 0x10 | 0x4);
        }
        catch (Exception ex) {
            System.out.println("drawRegion: source(" + x_src + ", " + y_src + ", " + width + ", " + height + "), trans(" + transform + "), dest(" + x_dest + ", " + y_dest + ")");
            ex.printStackTrace();
        }
    }

    /**
     * Resets the clip to the full 176x220 area first, so the result is the given rectangle cut to
     * the screen rather than to any clip left from earlier drawing.
     */
    public static final void setClipRect(final Graphics g, final int x, final int y, final int width, final int height) {
        g.setClip(0, 0, 176, 220);
        g.clipRect(x, y, width, height);
    }

    public static final void drawLeftSoftKey(final Graphics g, final String text) {
        drawBar(g, false, text);
    }

    public static final void drawRightSoftKey(final Graphics g, final String text) {
        drawBar(g, true, text);
    }

    /**
     * Size and placement come from image 5010, and repeat getImage calls for it hit the cache. The
     * label is centred on the bar, one pixel lower, using TextRenderer style 1 and anchor 3.
     */
    private static void drawBar(final Graphics g, boolean right, final String text) {
        final int width = getImage(5010).getWidth();
        final int height = getImage(5010).getHeight();
        final int y = 220 - height;
        final int x = 176 - width;
        // Both bars sit on the bottom edge. The left soft key is drawn unmirrored at the left, and
        // the right soft key at the right, mirrored.
        drawRegion(g, getImage(5010), 0, 0, width, height,
            right ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, right ? x : 0, y, 0x10 | 0x4);
        TextRenderer.drawText(1, text, (right ? x : 0) + width / 2, y + height / 2 + 1, 3, g);
    }

    /**
     * Closed-interval test: x 0 with width 10 overlaps x2 10, because 0 <= 10 + width2 and 0 + 10
     * >= 10.
     */
    private static boolean rangesOverlap(final int x, final int width, final int x2, final int width2) {
        return x <= x2 + width2 && x + width >= x2;
    }

    /**
     * Rectangles overlap only when both their x ranges and their y ranges overlap.
     */
    public static final boolean rectsOverlap(final int x, final int y, final int width, final int height, final int rect2x, final int rect2y, final int rect2width, final int rect2height) {
        return rangesOverlap(x, width, rect2x, rect2width) && rangesOverlap(y, height, rect2y, rect2height);
    }

    /**
     * Reads the first section of name + ".txt" into languageStrings and records the code only
     * afterwards, so a failed load leaves the previous code in place.
     */
    private static void loadLanguage(final String name) throws IOException {
        final Reader in = openLanguageReader(name, 0);
        readLanguageStrings(in);
        in.close();
        GameUtil.languageCode = name;
    }

    public static final void loadDefaultLanguage() throws IOException {
        loadLanguage("lang");
    }

    /**
     * Lines of the main language file up to its first "." marker line, filled by
     * loadDefaultLanguage.
     */
    public static String[] languageStrings;

    private static void readLanguageStrings(final Reader in) throws IOException {
        languageStrings = readSection(".", in);
    }

    /**
     * Skips everything up to the ".." marker line in the help file, then returns the lines up to
     * the next ".". Because only an exact match ends a section, any "." lines before ".." are
     * skipped too.
     */
    public static final String[] readMenuEntries() {
        String[] menuStrings = null;
        try {
            final Reader in = openLanguageReader(GameUtil.languageCode, 1);
            readSection("..", in);
            menuStrings = readSection(".", in);
            in.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return menuStrings;
    }

    /**
     * Makes the same skip to ".." as readMenuEntries, then discards the section ending at the next
     * "." and returns the one after it.
     */
    public static final String[] readSubMenu() {
        String[] menuStrings = null;
        try {
            final Reader in = openLanguageReader(GameUtil.languageCode, 1);
            readSection("..", in);
            readSection(".", in);
            menuStrings = readSection(".", in);
            in.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return menuStrings;
    }

    /**
     * Returns the section after the "..." marker with the MIDlet-Version property appended to its
     * second line. The section needs at least two lines: a shorter one throws
     * ArrayIndexOutOfBoundsException, which this method does not catch.
     */
    public static final String[] readAboutEntries() {
        String[] abouts = null;
        try {
            final Reader in = openLanguageReader(GameUtil.languageCode, 1);
            readSection("...", in);
            abouts = readSection(".", in);
            in.close();
            abouts[1] = abouts[1] + " " + MIDletController.getInstance().getAppProperty("MIDlet-Version");
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return abouts;
    }

    /**
     * Reopens the help file on every call and returns line id of its first section; an id outside
     * that section throws ArrayIndexOutOfBoundsException.
     */
    public static final String getLanguageString(final int id) {
        String string = null;
        try {
            final Reader in = openLanguageReader(GameUtil.languageCode, 1);
            final String[] sections = readSection(".", in);
            in.close();
            string = sections[id];
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return string;
    }

    /**
     * Works like getLanguageString but indexes the second section, the one between the first and
     * second "." markers.
     */
    public static final String getSectionString(final int id) {
        String string = null;
        try {
            final Reader in = openLanguageReader(GameUtil.languageCode, 1);
            readSection(".", in);
            final String[] strings = readSection(".", in);
            in.close();
            string = strings[id];
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return string;
    }

    /**
     * Type 0 opens name + ".txt" and type 1 opens name + "_help.txt". Callers passing languageCode
     * need loadDefaultLanguage to have run first. InputStreamReader decodes with the platform's
     * default encoding.
     */
    private static Reader openLanguageReader(final String name, final int type) throws IOException {
        InputStream in;
        final String n = name + GameUtil.languageSuffixes[type];
        if ((in = openResource(n)) == null) {
            throw new IOException("Language file not found.");
        }
        return new InputStreamReader(in);
    }

    // Returns the next non-empty line, or null at end of input.
    private static String readLine(final Reader in) throws IOException {
        // Reads one char at a time. CR and LF both end a line, and lines that come out empty, such
        // as blank lines or the LF of a CRLF pair, are passed over. At end of input a last line
        // without a newline is still returned if it has text.
        final char[] c = new char[1];
        final StringBuffer buffer = new StringBuffer();
        boolean stop = false;
        while (true) {
            final int read;
            if ((read = in.read(c, 0, 1)) == -1) {
                stop = true;
            }
            else if (c[0] != '\n' && c[0] != '\r') {
                buffer.append(c[0]);
                continue;
            }
            if (!stop && buffer.toString().equals("")) {
                continue;
            }
            break;
        }
        if (stop && buffer.length() == 0) {
            return null;
        }
        return buffer.toString();
    }

    /**
     * Collects lines until one equals the marker exactly or input ends. The marker line is
     * consumed and not returned, leaving the reader at the start of the next section; a missing
     * marker returns everything to the end.
     */
    private static String[] readSection(final String section, final Reader in) throws IOException {
        final Vector v = new Vector();
        String line = readLine(in);
        while (line != null && !line.equals(section)) {
            v.addElement(line);
            line = readLine(in);
        }
        final String[] string = new String[v.size()];
        v.copyInto(string);
        return string;
    }

    public static final boolean isSoundOn() {
        return GameUtil.soundEnabled;
    }

    /**
     * This setter and the ones below write the whole save record at once through saveData.
     */
    public static final void setSoundOn(final boolean b) {
        GameUtil.soundEnabled = b;
        saveData();
    }

    public static final boolean isGameCompleted() {
        return GameUtil.gameCompleted;
    }

    public static final void setGameCompleted(final boolean b) {
        GameUtil.gameCompleted = b;
        saveData();
    }

    public static final int getBestScore(final int n) {
        return GameUtil.trackBest[n];
    }

    public static final int getTrackTime(final int n) {
        return GameUtil.trackTime[n];
    }

    public static final int getTrackRank(final int n) {
        return GameUtil.trackStars[n];
    }

    /**
     * Overwrites all three values for the track without comparing against the stored best.
     */
    public static final void setTrackValues(final int track, final int score, final int seconds, final int rank) {
        GameUtil.trackBest[track] = score;
        GameUtil.trackTime[track] = seconds;
        GameUtil.trackStars[track] = rank;
        saveData();
    }

    public static final boolean isTrackLocked(final int n) {
        return GameUtil.locked[n];
    }

    public static final void setTrackLocked(final int n, final boolean b) {
        GameUtil.locked[n] = b;
        saveData();
    }

    /**
     * Clears exactly the indices that resetSave locks, then saves.
     */
    public static final void unlockBonusTracks() {
        GameUtil.locked[3] = false;
        GameUtil.locked[4] = false;
        GameUtil.locked[5] = false;
        GameUtil.locked[6] = false;
        GameUtil.locked[7] = false;
        saveData();
    }

    /**
     * Restores the defaults and writes them, so the record store then holds a complete default
     * record.
     */
    public static final void resetSave() {
        GameUtil.soundEnabled = false;
        GameUtil.playerName = "";
        GameUtil.playerTag = "";
        GameUtil.trackBest = new int[8];
        GameUtil.trackTime = new int[8];
        GameUtil.trackStars = new int[8];
        // Indices 3 to 7 start locked, and unlockBonusTracks clears exactly those.
        GameUtil.locked = new boolean[] { false, false, false, true, true, true, true, true };
        GameUtil.gameCompleted = false;
        saveData();
    }

    public static final String getPlayerName() {
        return GameUtil.playerName;
    }

    public static final void setPlayerName(final String playerName) {
        GameUtil.playerName = playerName;
        saveData();
    }

    public static final String getPlayerTag() {
        return GameUtil.playerTag;
    }

    public static final void setPlayerTag(final String playerTag) {
        GameUtil.playerTag = playerTag;
        saveData();
    }

    /**
     * Reads record 1 of the "GOKART" store in the exact field order saveData writes, and seeds an
     * empty store through resetSave. A record cut short throws EOFException after some fields are
     * already overwritten, leaving a mix of loaded and earlier values. The store is closed in
     * every case.
     */
    public static final void loadSaveData() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("GOKART", true);
            if (store.getNumRecords() > 0) {
                final byte[] record = store.getRecord(1);
                final ByteArrayInputStream in = new ByteArrayInputStream(record);
                final DataInputStream dataIn = new DataInputStream(in);
                GameUtil.soundEnabled = dataIn.readBoolean();
                for (int i = 0; i < 8; ++i) {
                    GameUtil.trackBest[i] = dataIn.readInt();
                    GameUtil.trackTime[i] = dataIn.readInt();
                    GameUtil.trackStars[i] = dataIn.readInt();
                    GameUtil.locked[i] = dataIn.readBoolean();
                }
                GameUtil.gameCompleted = dataIn.readBoolean();
                GameUtil.playerName = dataIn.readUTF();
                GameUtil.playerTag = dataIn.readUTF();
                dataIn.close();
            } else {
                resetSave();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
    }

    /**
     * The record layout is boolean sound; then, for each of 8 tracks, int best, int time, int
     * stars and boolean locked; then boolean completed and two writeUTF strings. With empty names
     * that is 1 + 8 * 13 + 1 + 2 + 2 = 110 bytes. Returns true only when the record was written.
     */
    public static final boolean saveData() {
        RecordStore store = null;
        boolean saved = false;
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(baos);
            out.writeBoolean(GameUtil.soundEnabled);
            for (int i = 0; i < 8; ++i) {
                out.writeInt(GameUtil.trackBest[i]);
                out.writeInt(GameUtil.trackTime[i]);
                out.writeInt(GameUtil.trackStars[i]);
                out.writeBoolean(GameUtil.locked[i]);
            }
            out.writeBoolean(GameUtil.gameCompleted);
            out.writeUTF(GameUtil.playerName);
            out.writeUTF(GameUtil.playerTag);
            final byte[] datas = baos.toByteArray();
            out.close();
            store = RecordStore.openRecordStore("GOKART", true);
            // Record 1 is overwritten once any record exists. On a new store addRecord creates it,
            // since record ids start at 1.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, datas, 0, datas.length);
            } else {
                store.addRecord(datas, 0, datas.length);
            }
            saved = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
        return saved;
    }

    /**
     * The arithmetic shift keeps the sign: the high word stored by makeFixed(-3, 5) comes back as
     * -3.
     */
    public static final int highWord(final long num) {
        return (int)(num >> 32);
    }

    /**
     * The cast keeps the low 32 bits, undoing makeFixed's mask.
     */
    public static final int lowWord(final long num) {
        return (int)num;
    }

    // Packs two 8.8 fixed-point components into one long (high word, low word).
    public static final long makeFixed(final int high, final int low) {
        // The low word is masked so its sign extension cannot overwrite the high word:
        // makeFixed(1, -1) gives 0x00000001FFFFFFFF, not -1.
        return (long) high << 32 | (low & 0xffffffffL);
    }

    /**
     * Sums the component products, each shifted right by 8: (512, 256) dotted with (384, 256)
     * gives 768 + 256 = 1024, that is (2.0, 1.0) · (1.5, 1.0) = 4.0.
     */
    public static final int dotVec(final long x, final long y) {
        return fixedMul(highWord(x), highWord(y)) + fixedMul(lowWord(x), lowWord(y));
    }

    public static final int vecLength(final long val) {
        // The length: the square root of the squared norm.
        return fixedSqrt(fixedNormSquared(val));
    }

    public static final int fixedNormSquared(final long val) {
        return dotVec(val, val);
    }

    /**
     * Component-wise addition; vecDiff below subtracts the same way.
     */
    public static final long addVec(final long x, final long y) {
        return makeFixed(highWord(x) + highWord(y), lowWord(x) + lowWord(y));
    }

    public static final long vecDiff(final long x, final long y) {
        return makeFixed(highWord(x) - highWord(y), lowWord(x) - lowWord(y));
    }

    /**
     * Multiplies by a plain integer with no shift, unlike scaleVec, which treats its factor as
     * having 8 fractional bits: here 2 doubles the vector, while scaleVec with 2 scales it by
     * 2/256.
     */
    public static final long fixedMulInt(final long val, final int mula) {
        return makeFixed(mula * highWord(val), mula * lowWord(val));
    }

    public static final long scaleVec(final long val, final int divis) {
        return makeFixed(fixedMul(highWord(val), divis), fixedMul(lowWord(val), divis));
    }

    public static final long fixedNegate(final long val) {
        return makeFixed(-highWord(val), -lowWord(val));
    }

    /**
     * Turns (high, low) into (-low, high): (1, 0) becomes (0, 1), and (0, 1) becomes (-1, 0).
     */
    public static final long fixedRotate90(final long val) {
        return makeFixed(-lowWord(val), highWord(val));
    }

    // Newton iteration for the square root in 8.8 fixed point.
    public static final int fixedSqrt(int val) {
        int guess = val + 256 >> 1;
        for (int i = 8; i != 0; --i) {
            guess = fixedDiv(val, guess) + guess >> 1;
        }
        return guess;
    }

    /**
     * Shifts whole units up by 8 fractional bits: 3 becomes 768.
     */
    public static final int toFixed(final int val) {
        return val << 8;
    }

    public static final int toUnits(final int val) {
        // An arithmetic shift rounds toward negative infinity, so -100 alone would give -1; values
        // from -255 to -1 are forced to 0 instead. Below that the floor still applies: -300 gives
        // -2.
        if (val < 0 && val > -256) return 0;
        return val >> 8;
    }

    /**
     * Widened to long before multiplying so the intermediate product cannot overflow: 512 * 384 >>
     * 8 = 768, that is 2.0 times 1.5 = 3.0.
     */
    public static final int fixedMul(final int a, final int b) {
        return (int)((long) a * b >> 8);
    }

    /**
     * Shifts the dividend up 8 bits in long before dividing: fixedDiv(768, 512) = 196608 / 512 =
     * 384, that is 3.0 / 2.0 = 1.5. A zero divisor throws ArithmeticException.
     */
    public static final int fixedDiv(final int a, final int b) {
        return (int)(((long) a << 8) / b);
    }

    /**
     * True when the controller's canvas is at least 220 pixels high, the height setClipRect and
     * drawBar use.
     */
    public static final boolean isTallScreen() {
        return MIDletController.getInstance().canvas.getHeight() >= 220;
    }

    /**
     * Shifting off the sign bit makes the value non-negative before the modulo, so the result lies
     * in a to b - 1: random(2, 5) yields 2, 3 or 4. Equal bounds divide by zero.
     */
    public static final int random(final int a, final int b) {
        return a + (random.nextInt() >>> 1) % (b - a);
    }

    /**
     * Ticks are tenths of a second: 754 gives 75 seconds, shown as 01'15". Minutes are not
     * wrapped, so 6000 ticks show as 10'00".
     */
    public static final String formatRaceTime(final int ticks) {
        final int seconds = ticks / 10 % 60, minutes = ticks / 600;
        return (minutes < 10 ? "0" : "") + minutes + "'" + (seconds < 10 ? "0" : "") + seconds + "\"";
    }

    /**
     * 125 gives 02' 05''; minutes above 99 print with more digits.
     */
    public static final String formatSeconds(final int seconds) {
        final int sec = seconds % 60, min = seconds / 60;
        return (min < 10 ? "0" : "") + min + "' " + (sec < 10 ? "0" : "") + sec + "''";
    }

    public static final int computeScore(final int trackLength, final int rank, final int seconds) {
        // Rank must be 1 to 3 to index timeBonus. For example, track length 1700, rank 2 and 40
        // seconds give (100 - 40) * 10 + 600 = 1200.
        int points = (trackLength / 17 - seconds) * 10;
        // Slow times floor the time part at zero: length 340 allows 20 seconds, so 30 seconds
        // gives -100, which is clamped to 0, leaving only the rank bonus.
        if (points < 0) {
            points = 0;
        }
        return GameUtil.timeBonus[rank - 1] + points;
    }

    /**
     * Returns its input for 0 to 3 and 0 for any other value.
     */
    public static final int mapRank(final int i) {
        int n = 0;
        switch (i) {
            case 0: {
                n = 0;
                break;
            }
            case 1: {
                n = 1;
                break;
            }
            case 2: {
                n = 2;
                break;
            }
            case 3: {
                n = 3;
                break;
            }
        }
        return n;
    }
}
