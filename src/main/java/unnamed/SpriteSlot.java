/*
 * Holds one sprite per frame slot plus a position; sprite is the slot for currentIndex, which
 * stays 0.
 */
package unnamed;

import javax.microedition.lcdui.game.Sprite;

public class SpriteSlot
{
 
    public int index;
    public int x;
    public int y;
    private Sprite[] sprites;
    private int currentIndex;
    public Sprite sprite;
 
    public SpriteSlot(int positionInList, int expectedFrames)
    {
        this.index = positionInList;
        this.sprites = new Sprite[expectedFrames];
        this.currentIndex = 0;
        // sprites[0] is still null here, so setSprite(s, 0) must come before setPosition.
        this.sprite = this.sprites[0];
    }
 
    public final void setPosition(int x, int y)
    {
        this.y = y;
        this.x = x;
        this.sprite.setRefPixelPosition(x, y);
    }
 
    public final void setSprite(Sprite sprite, int index)
    {
        if(index >= 0 && index < this.sprites.length)
            this.sprites[index] = sprite;
 
        // Only index 0 refreshes sprite, since currentIndex never changes.
        if(index == this.currentIndex)
            this.sprite = sprite;
    }
}
