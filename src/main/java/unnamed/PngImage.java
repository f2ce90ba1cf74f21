/*
 * Edits palette colours inside an encoded PNG byte array in place, then re-signs the edited chunk
 * so the platform will decode it. setData locates the chunk whose type bytes match
 * paletteChunkType and reads its length. setEntry and setEntryRgb overwrite three-byte entries,
 * and decodeImage refreshes the chunk's CRC-32 before passing the bytes to Image.createImage.
 * Entries must be written before decodeImage, since the CRC is only updated there.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class PngImage
{
  private byte[] data;
  private int chunkDataOffset;
  private int chunkLength;
  private static final byte[] paletteChunkType = {0x50, 0x4C, 0x54, 0x45};
  private static final int[] crcTable = new int[256];
  
  /**
   * Builds the standard CRC-32 lookup table for the reflected polynomial 0xEDB88320, as PNG uses.
   */
  static
  {
	for (int index = 0; index < crcTable.length; index++)
	{
	  int value = index;
	  for (int bit = 0; bit < 8; bit++)
	  {
		if ((value & 1) == 1)
		{
		  value = (value >>> 1) ^ 0xEDB88320;
		}
		else
		{
		  value = value >>> 1;
		}
	  }
	  crcTable[index] = value;
	}
  }
  
  public PngImage(byte[] imageData)
  {
    this.data = null;
    this.chunkDataOffset = 0;
    this.chunkLength = 0;
    this.setData(imageData);
  }
  
  public final void setData(byte[] imageData)
  {
    data = imageData;
    findChunk();
  }
  
  public final Image decodeImage()
  {
    updateCrc();
    return Image.createImage(data, 0, data.length);
  }
  
  private void findChunk()
  {
    int chunkStart = 0;
    for (int pos = 0; pos < data.length; pos++)
    {
      int matched = 0;
      // Compares the four type bytes at pos; the first full match ends the scan.
      while (paletteChunkType[matched] == data[pos + matched])
      {
        matched++;
        if (matched == paletteChunkType.length)
        {
          chunkStart = pos;
          pos = data.length;
          break;
        }
      }
    }
    chunkDataOffset = (chunkStart + 4);
    // Big-endian chunk length stored in the four bytes before the chunk type
    chunkLength = ((data[(chunkStart - 1)] & 0xFF) + 256 * (data[(chunkStart - 2)] & 0xFF) + 65536 * (data[(chunkStart - 3)] & 0xFF) + 16777216 * (data[(chunkStart - 4)] & 0xFF));
  }
  
  private void updateCrc()
  {
    // The CRC covers the four type bytes plus the data, so the copy starts 4 bytes before
    // chunkDataOffset; the result goes right after the data.
    byte[] chunk = new byte[chunkLength + 4];
    for (int i = 0; i < chunk.length; i++)
    {
      chunk[i] = data[i + this.chunkDataOffset - 4];
    }
    byte[] crc = computeCrc(chunk);
    int crcOffset = chunkDataOffset + chunkLength;
    for(int i = 0; i < 4; i++)
    {
      data[i + crcOffset] = crc[i];
    }
  }
  
  public final void setEntryRgb(int index, int r, int g, int b)
  {
    // Three bytes per entry, so index 2 starts 6 bytes into the chunk data.
    int offset = index * 3 + chunkDataOffset;
    data[offset] = (byte) r;
    data[offset + 1] = (byte) g;
    data[offset + 2] = (byte) b;
  }
  
  public final void setEntry(int index, int color)
  {
 	// The byte casts keep only the low 8 bits, so 0x00FF8040 gives r=0xFF, g=0x80 and b=0x40, and
 	// any top byte is dropped.
 	setEntryRgb(index, color >> 16, color >> 8 & 255, color & 255);
  }
  
  private static byte[] computeCrc(byte[] input)
  {
    int crc = -1;
    int pos = 0;
    for(int remaining = input.length; remaining > 0; --remaining)
    {
      int inputByte = input[pos++];
      int tableIndex = (crc ^ (byte)inputByte) & 255;
      crc = crc >>> 8 ^ crcTable[tableIndex];
    }
    
    // Bring the register value into the negative range before inverting it
    long value = crc;
    // The subtractions total 4294967296 (2^32) and leave the low 32 bits unchanged; value * -1 - 1
    // is the bitwise complement, the final CRC-32 inversion, written big-endian.
    if(value > 0L)
    {  
      long equiv = value - 294967296;
      for(long i = 0; i < 2; i++)
      {
        equiv = equiv - 2000000000;
      }
    value = equiv;
    }
    
    byte[] result = new byte[4];
    result[0] = (byte)(0xFF & (value * -1 - 1) >> 24);
    result[1] = (byte)(0xFF & (value * -1 - 1) >> 16);
    result[2] = (byte)(0xFF & (value * -1 - 1) >> 8);
    result[3] = (byte)(0xFF & (value * -1 - 1));
    return result;
  }
}
