/*
 * Draws a grid of tiles cut from a single tileset image. Cells are stored by column then row as
 * bytes: 0 is empty, a positive n draws the nth tile counting from 1 across then down, and a
 * negative value goes through tileRemap. setTileset precomputes each tile's pixel origin.
 * drawTiles visits only cells overlapping the current clip and draws each through a clip one cell
 * in size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
  private int offsetX = 0;
  private int offsetY = 0;
  private boolean visible = true;
  public int pixelWidth;
  public int pixelHeight;
  private int tileWidth;
  private int tileHeight;
  private byte[][] tiles;
  private Image tileImage;
  private int[] tileXs;
  private int[] tileYs;
  private byte[] tileRemap;
  private int tileCount;
  private int tilesPerRow;
  public int columns;
  public int rows;
  
  public TileMap(int columnCount, int rowCount, Image tileset, int tileW, int tileH)
  {
    tiles = new byte[columnCount][rowCount];
    columns = columnCount;
    rows = rowCount;
    pixelWidth = tileW * columnCount;
    pixelHeight = tileH * rowCount;
    setTileset(tileset, tileW, tileH);
  }
  
  public final void setTileset(Image tileset, int newTileW, int newTileH)
  {
    int x = 0;
    int y = 0;
    tileWidth = newTileW;
    tileHeight = newTileH;
    // A 64x32 image with 16x16 tiles gives tileXs {0,16,32,48}, tileYs {0,16} and 8 tiles; pixels
    // past the last whole tile are ignored.
    int tilesAcross = tileset.getWidth() / newTileW;
    int tilesDown = tileset.getHeight() / newTileH;
    tileImage = tileset;
    tileXs = new int[tilesAcross];
    for(int i = 0; i < tilesAcross; i++)
    {
      tileXs[i] = x;
      x = x + (newTileW);
    }
    tileYs = new int[tilesDown];
    for(int i = 0; i < tilesDown; i++)
    {
      tileYs[i] = y;
      y = y + newTileH;
    }
    // If the new tileset has fewer tiles than the old, every cell is cleared so no id points past
    // its end; the first call sees tileCount 0 and clears nothing.
    if(tilesAcross * tilesDown < tileCount)
    {
      for(int column = 0; column < this.tiles.length; column++)
      {
        for(int row = 0; row < tiles[column].length; row++)
        {
          tiles[column][row] = (byte) 0;
        }
      }
    }
    tileCount = tilesAcross * tilesDown;
    tilesPerRow = tilesAcross;
  }
  
  public final void drawTiles(Graphics g )
  {
    if(!visible)
    {
      return;
    }
	
    int clipX, clipY, clipWidth, clipHeight, firstColumn, lastColumn;
    int firstRow;
    int lastRow;
    int x;
    int y;
    int startY;
    byte[][] tileColumns;
    byte[] columnTiles;
    byte tile;
    int tileIndex;
    int imageX;
    int imageY;
	
    clipX = g.getClipX();
    clipY = g.getClipY();
    clipWidth = g.getClipWidth();
    clipHeight = g.getClipHeight();
	
    // Columns form a half-open range: offset 0, clip x 40, width 100 and 16-pixel tiles give
    // columns 2 up to 9, then capped at columns.
    if(offsetX < clipX)
    {
      firstColumn = (clipX - offsetX) / tileWidth;
      lastColumn = (clipX - offsetX + clipWidth) / tileWidth + 1;
    }
    else
    {
      firstColumn = 0;
      lastColumn = clipWidth / tileWidth + 1;
    }
	
    if(lastColumn > columns)
    {
      lastColumn = columns;
    }
	
    // Rows use the same arithmetic as columns, with the vertical offset, clip and tile height.
    if(offsetY < clipY)
    {
      firstRow = (clipY - offsetY) / tileHeight;
      lastRow = (clipY - offsetY + clipHeight) / tileHeight + 1;
    }
    else
    {
      firstRow = 0;
      lastRow = clipHeight / tileHeight + 1;
    }
	
    if(lastRow > rows)
    {
      lastRow = rows;
    }
	
    x = offsetX + firstColumn * tileWidth;
    startY = offsetY + firstRow * tileHeight;
    y = startY;
	
    tileColumns = tiles;
    for(int column = firstColumn; column < lastColumn; column++)
    {      
      columnTiles = tileColumns[column];
      for(int row = firstRow; row < lastRow; row++)
      {
        tile = columnTiles[row];
        if(tile != 0)
        {
          // Negative entries are looked up through the remap table
          if(tile < 0)
          {
            tileIndex = tileRemap[-1 * tile - 1] - 1;
          }
          else
          {
            tileIndex = tile - 1;
          }
          
          // Intersecting the cell with the caller's clip keeps each tile inside both.
          g.setClip(x, y, tileWidth, tileHeight);
          g.clipRect(clipX, clipY, clipWidth, clipHeight);
          // The whole tileset is drawn shifted so the wanted tile lands at (x, y): tile 6 with 4
          // tiles per row is index 5 at origin (16,16), drawn at x-16, y-16.
          imageX = x - tileXs[tileIndex % tilesPerRow];
          imageY = y - tileYs[tileIndex / tilesPerRow];
          g.drawImage(tileImage, imageX, imageY, Graphics.LEFT | Graphics.TOP);
        }
        y += tileHeight;
      }
      y = startY;
      x += tileWidth;
    }
    // Restores the caller's clip after the per-cell clips.
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
  
  public final int getTile(int column, int row)
  {
    // The byte is sign-extended, so remapped cells come back negative.
    return tiles[column][row];
  }
  
  public final void setTile(int column, int row, int tile)
  {
    // The cast keeps the low 8 bits, so 200 is stored as -56 and is then drawn through the remap
    // table.
    this.tiles[column][row] = (byte) tile;
  }
}
