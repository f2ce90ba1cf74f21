/*
 * Loads one layer of vector shapes and image clips from a binary resource and draws it at an
 * adjustable origin. The constructor reads the whole file into memory, checks the version byte,
 * walks past earlier layers by their stored lengths, then decodes each shape record into an int
 * array whose first element is the shape type code. Images named by image records are loaded
 * during decoding and kept in a parallel array that those records index. paint replays the decoded
 * arrays in file order, so later shapes cover earlier ones, and offsets every coordinate by the
 * origin set through setOffset.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BvgLayer
{
    /**
     * One int array per shape, with element 0 holding the type code and the rest laid out by type
     * as the constructor sets up. An unknown type is stored as {-1}.
     */
    private int[][] shapes;
    /**
     * Images for 'I' and 'J' shapes, in the order their records appear; those shapes keep their
     * position in this array in element 4. paint skips null entries.
     */
    private Image[] images;
    /**
     * Added to every x and y in paint; both stay 0 until setOffset is called.
     */
    private int originX = 0;
    private int originY = 0;
 
    /**
     * Reads the resource at path and decodes layer layerToRead, counted from 0; a negative index
     * reads layer 0. A version byte other than 1.4, a layer index past the end, truncated shape
     * data or a read error all surface as IllegalArgumentException.
     */
    public BvgLayer(String path, int layerToRead) throws IllegalArgumentException
    {
        try
        {
 
            InputStream input = GameUtil.openResource(path);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
 
            int byteIn;
            // Copies the stream byte by byte so the whole file sits in one array before parsing;
            // every later offset is an absolute position in fileData.
            while((byteIn = input.read()) != -1)
                output.write(byteIn);
 
            byte[] fileData = output.toByteArray();
 
            if(input != null)
                input.close();
 
            output.close();
            byte fileVer;
 
            // Byte 3 holds the version as two nibbles, major in the high four bits and minor in
            // the low four, and only 20 is accepted. Example: a byte of 19 gives 19 >> 4 = 1 and
            // 19 & 0xf = 3, reported as 1.3.
            if((fileVer = fileData[3]) != 20)
            {
                String correctVer = "1.4";
 
                String playingVer;
                playingVer = new StringBuffer().append(fileVer >> 4).append(".").append(0xf & fileVer).toString();
 
                throw new IllegalArgumentException(new StringBuffer().append("Incorrect file version on ").append(path).append("Version ").append(correctVer).append(" expected, but file is version ").append(playingVer).toString());
            }
 
            // Layers start at offset 5. Each begins with a 3-byte header: a 2-byte length of its
            // shape data, then a 1-byte shape count.
            int readPointer = 5;
 
            int dataLength = readUnsignedShort(fileData[5], fileData[6]);
 
            // Skip over the layers stored before the requested one
            for(int n = 0; n < layerToRead; n++)
            {
                // Jumps over the current layer's 3-byte header and its data to the next header.
                // Example: a first layer of length 40 at offset 5 puts the second header at 5 + 40
                // + 3 = 48.
                readPointer += dataLength + 3;
                dataLength = readUnsignedShort(fileData[readPointer], fileData[readPointer + 1]);
            }
 
            // Moves past the header onto the first shape record, so the shape count is the byte at
            // readPointer - 1, read unsigned, allowing up to 255 shapes.
            readPointer += 3;
 
            // Collects images during decoding, because their number is only known after every
            // record is read.
            Vector imageVec = new Vector();
            this.shapes = new int[fileData[readPointer - 1] & 0xff][];
 
            for(int n = 0; n < this.shapes.length; n++)
            {
                int readLoc;
                // Each case reads a record starting at its type byte and sets readLoc to that
                // record's length in bytes, so readPointer lands on the next record.
                switch(fileData[readPointer])
                {
                    // Arc record, 15 bytes: type, then x, y, width and height as 2-byte values, a
                    // 3-byte color, and start angle and arc angle packed as two 12-bit values in
                    // the last 3 bytes.
                    case 65: // 'A'
                            case 66: // 'B'
                        readLoc = 15;
                        this.shapes[n] = new int[8];
                        this.shapes[n][0] = fileData[readPointer];
                        this.shapes[n][1] = readUnsignedShort(fileData[readPointer + 1], fileData[readPointer + 2]);
                        this.shapes[n][2] = readUnsignedShort(fileData[readPointer + 3], fileData[readPointer + 4]);
                        this.shapes[n][3] = readUnsignedShort(fileData[readPointer + 5], fileData[readPointer + 6]);
                        this.shapes[n][4] = readUnsignedShort(fileData[readPointer + 7], fileData[readPointer + 8]);
                        this.shapes[n][5] = read24Bit(fileData[readPointer + 9], fileData[readPointer + 10], fileData[readPointer + 11]);
                        int values[] = read12BitPair(fileData[readPointer + 12], fileData[readPointer + 13], fileData[readPointer + 14]);
                        this.shapes[n][6] = values[0];
                        this.shapes[n][7] = values[1];
                        break;
 
                    // Rectangle record, 12 bytes: type, then x, y, width and height as 2-byte
                    // values, then a 3-byte color; paint outlines 'R' and fills 'S'.
                    case 82: // 'R'
                            case 83: // 'S'
                        readLoc = 12;
                        this.shapes[n] = new int[6];
                        this.shapes[n][0] = fileData[readPointer];
                        this.shapes[n][1] = readUnsignedShort(fileData[readPointer + 1], fileData[readPointer + 2]);
                        this.shapes[n][2] = readUnsignedShort(fileData[readPointer + 3], fileData[readPointer + 4]);
                        this.shapes[n][3] = readUnsignedShort(fileData[readPointer + 5], fileData[readPointer + 6]);
                        this.shapes[n][4] = readUnsignedShort(fileData[readPointer + 7], fileData[readPointer + 8]);
                        this.shapes[n][5] = read24Bit(fileData[readPointer + 9], fileData[readPointer + 10], fileData[readPointer + 11]);
                        break;
 
                    // Whole-image record, 8 bytes: type, x, y, a one-byte transform, then a 2-byte
                    // image id passed to GameUtil.loadImage.
                    case 73: // 'I'
                            readLoc = 8;
                        this.shapes[n] = new int[5];
                        this.shapes[n][0] = fileData[readPointer];
                        this.shapes[n][1] = readUnsignedShort(fileData[readPointer + 1], fileData[readPointer + 2]);
                        this.shapes[n][2] = readUnsignedShort(fileData[readPointer + 3], fileData[readPointer + 4]);
                        this.shapes[n][3] = toUnsigned(fileData[readPointer + 5]);
                        // The vector's current size is the index the image is about to take, so
                        // images[shape[4]] finds it later.
                        this.shapes[n][4] = imageVec.size();
                        imageVec.addElement(GameUtil.loadImage(readUnsignedShort(fileData[readPointer + 6], fileData[readPointer + 7])));
                        break;
 
                    // Image-region record, 12 bytes: the same first 8 bytes as 'I', then source x,
                    // y, width and height as single unsigned bytes, so each is 0 to 255.
                    case 74: // 'J'
                            readLoc = 12;
                        this.shapes[n] = new int[9];
                        this.shapes[n][0] = fileData[readPointer];
                        this.shapes[n][1] = readUnsignedShort(fileData[readPointer + 1], fileData[readPointer + 2]);
                        this.shapes[n][2] = readUnsignedShort(fileData[readPointer + 3], fileData[readPointer + 4]);
                        this.shapes[n][3] = toUnsigned(fileData[readPointer + 5]);
                        this.shapes[n][4] = imageVec.size();
                        // The id is read here but the image is added after the region bytes;
                        // element 4 already holds the index it will take.
                        int readValue = readUnsignedShort(fileData[readPointer + 6], fileData[readPointer + 7]);
                        this.shapes[n][5] = toUnsigned(fileData[readPointer + 8]);
                        this.shapes[n][6] = toUnsigned(fileData[readPointer + 9]);
                        this.shapes[n][7] = toUnsigned(fileData[readPointer + 10]);
                        this.shapes[n][8] = toUnsigned(fileData[readPointer + 11]);
                        imageVec.addElement(GameUtil.loadImage(readValue));
                        break;
 
                    // Polyline record: type, a point count byte, 4 bytes per point, then a 3-byte
                    // color. Example: 3 points take 5 + 12 = 17 bytes and fill 3 + 6 = 9 ints:
                    // type, count, six coordinates, color.
                    case 76: // 'L'
                            int numberOfPoints = fileData[readPointer + 1];
                        readLoc = 5 + 4 * numberOfPoints;
                        int componentCount = 3 + 2 * numberOfPoints;
                        this.shapes[n] = new int[componentCount];
                        this.shapes[n][0] = fileData[readPointer];
                        this.shapes[n][1] = numberOfPoints;
 
                        for(int m = 0; m < numberOfPoints; m++)
                        {
                            // Point m's x and y start 4m + 2 bytes after the type byte and go to
                            // array slots 2m + 2 and 2m + 3.
                            this.shapes[n][m * 2 + 2] = readUnsignedShort(fileData[readPointer + m * 4 + 2], fileData[readPointer + m * 4 + 3]);
                            this.shapes[n][m * 2 + 3] = readUnsignedShort(fileData[readPointer + m * 4 + 4], fileData[readPointer + m * 4 + 5]);
                        }
 
                        // The color is the record's last 3 bytes and goes in the array's last
                        // slot.
                        this.shapes[n][componentCount - 1] = read24Bit(fileData[(readPointer + readLoc) - 3], fileData[(readPointer + readLoc) - 2], fileData[(readPointer + readLoc) - 1]);
                        break;
 
                    default:
                        // Unknown shape types occupy a single byte and are skipped when painting
                        readLoc = 1;
                        this.shapes[n] = new int[1];
                        this.shapes[n][0] = -1;
                        break;
                }
                readPointer += readLoc;
            }
 
            // Copies the vector into a fixed array in the same order, which keeps the indexes
            // stored in element 4 valid.
            this.images = new Image[imageVec.size()];
 
            for(int n = 0; n < this.images.length; n++)
                this.images[n] = (Image)imageVec.elementAt(n);
 
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            // Any read past the end of fileData lands here, whether from a missing layer or a
            // short record.
            throw new IllegalArgumentException(new StringBuffer().append("Layer ").append(layerToRead).append(" does not exist in the bvg file").toString());
        }
        catch(IOException e)
        {
            throw new IllegalArgumentException("I/O problems with the BVG file");
        }
 
    }
 
    /**
     * Widens a byte to 0 to 255 instead of the signed -128 to 127.
     */
    private static int toUnsigned(byte byteToRead)
    {
        return byteToRead & 0xff;
    }
 
    // Splits three bytes into two 12-bit values
    private static int[] read12BitPair(byte byte0, byte byte1, byte byte2)
    {
        // Example: bytes 0x12, 0x34, 0x56 give 0x123 and 0x456. The mask on byte0 << 4 drops the
        // sign bits that a negative byte brings in.
        int pair[] = new int[2];
        int firstValue = 0xfff & byte0 << 4;
        firstValue += 0xf & byte1 >> 4;
 
        int secondValue = (0xf & byte1) << 8;
        secondValue += 0xff & byte2;
 
        pair[0] = firstValue;
        pair[1] = secondValue;
 
        return pair;
    }
 
    /**
     * Joins two bytes big-endian, then casts to short, so results run from -32768 to 32767: 0x00
     * 0x64 gives 100 and 0xFF 0xFE gives -2.
     */
    private static int readUnsignedShort(byte highByte, byte lowByte)
    {
        return (short)(((highByte & 0xff) << 8) + (lowByte & 0xff));
    }
 
    /**
     * Joins three bytes big-endian; the middle and low bytes are made unsigned while the high byte
     * keeps its sign. Example: 0x12, 0x34, 0x56 gives 0x123456.
     */
    private static int read24Bit(byte highByte, byte middleByte, byte lowByte)
    {
        int highComponent = highByte;
        int middleComponent = middleByte;
        int lowComponent = lowByte;
 
        if(middleComponent < 0)
            middleComponent += 256;
 
        if(lowComponent < 0)
            lowComponent += 256;
 
        return (highComponent << 16) + (middleComponent << 8) + lowComponent;
    }
 
    /**
     * Sets the origin used by later paint calls and leaves the decoded shapes unchanged.
     */
    public final void setOffset(int offsetX, int offsetY)
    {
        this.originX = offsetX;
        this.originY = offsetY;
    }
 
    /**
     * Draws every shape in order with the colors stored in the records, leaving g's current color
     * set to the last one used. Shapes of unknown type (-1) match no case and are skipped.
     */
    public final void paint(Graphics g)
    {
        for(int n = 0; n < this.shapes.length; n++)
            switch(this.shapes[n][0])
            {
                case 82: // 'R'
                case 83: // 'S'
                    int x = this.shapes[n][1];
                    int y = this.shapes[n][2];
                    int width = this.shapes[n][3];
                    int height = this.shapes[n][4];
                    int fillColor = this.shapes[n][5];
                    g.setColor(fillColor);
 
                    if(this.shapes[n][0] == 82)
                        g.drawRect(x + this.originX, y + this.originY, width, height);
                    else
                        g.fillRect(x + this.originX, y + this.originY, width, height);
                    break;
 
                case 73: // 'I'
                    int imageX = this.shapes[n][1] + this.originX;
                    int imageY = this.shapes[n][2] + this.originY;
                    int transformInImage = this.shapes[n][3];
                    int imageIndex = this.shapes[n][4];
 
                    // A null image skips only this shape, and the rest of the layer still draws.
                    if(this.images[imageIndex] != null)
                    {
                        int imageWidth = this.images[imageIndex].getWidth();
                        int imageHeight = this.images[imageIndex].getHeight();
                        // Passes the whole image as the source region, with its width and height
                        // read on each paint, and anchor 0.
                        GameUtil.drawRegion(g, this.images[imageIndex], 0, 0, imageWidth, imageHeight, transformInImage, imageX, imageY, 0);
                    }
                    break;
 
                case 74: // 'J'
                    int clipX = this.shapes[n][1] + this.originX;
                    int clipY = this.shapes[n][2] + this.originY;
                    int transform = this.shapes[n][3];
                    int imageIndexOfClip = this.shapes[n][4];
                    int xRegionOfImageToDraw = this.shapes[n][5];
                    int yRegionOfImageToDraw = this.shapes[n][6];
                    int imageRegionWidth = this.shapes[n][7];
                    int imageRegionHeight = this.shapes[n][8];
 
                    if(this.images[imageIndexOfClip] != null)
                        GameUtil.drawRegion(g, this.images[imageIndexOfClip], xRegionOfImageToDraw, yRegionOfImageToDraw, imageRegionWidth, imageRegionHeight, transform, clipX, clipY, 0);
                    break;
 
                case 65: // 'A'
                case 66: // 'B'
                    int offsetX = this.shapes[n][1];
                    int offsetY = this.shapes[n][2];
                    int diameter1 = this.shapes[n][3];
                    int diameter2 = this.shapes[n][4];
                    int arcColor = this.shapes[n][5];
                    int startAngle = this.shapes[n][6];
                    int rotation = this.shapes[n][7];
                    g.setColor(arcColor);
 
                    // 65 ('A') outlines the arc and 66 ('B') fills it; the last two arguments are
                    // the start angle and arc angle from the 12-bit pair.
                    if(this.shapes[n][0] == 65)
                        g.drawArc(offsetX + this.originX, offsetY + this.originY, diameter1, diameter2, startAngle, rotation);
                    else
                        g.fillArc(offsetX + this.originX, offsetY + this.originY, diameter1, diameter2, startAngle, rotation);
                    break;
 
                case 76: // 'L'
                    int points = this.shapes[n][1];
                    // The color sits in the last slot, after the 2 × points coordinates.
                    g.setColor(this.shapes[n][this.shapes[n].length - 1]);
 
                    // Connects consecutive points without closing the path, so n points give n - 1
                    // segments and a record with 0 or 1 point draws nothing.
                    for(int m = 0; m < points - 1; m++)
                    {
                        int startX = this.shapes[n][2 + m * 2];
                        int startY = this.shapes[n][3 + m * 2];
                        int endX = this.shapes[n][4 + m * 2];
                        int endY = this.shapes[n][5 + m * 2];
                        g.drawLine(startX + this.originX, startY + this.originY, endX + this.originX, endY + this.originY);
                    }
 
                    break;
            }
 
    }
}
