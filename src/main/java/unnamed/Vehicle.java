package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One kart of the race. Slot 0 is the player, who drives with the held keys once the race has
 * started; the others steer towards the forces RaceScreen hands them. Positions and vectors are
 * 8.8 fixed point packed in a long (GameUtil.makeFixed), speed is in pixels per frame.
 */
public final class Vehicle extends SpriteSlot
{
    /**
     * Twelve unit vectors, 30 degrees apart and counter-clockwise on screen from pointing right,
     * so index 3 points up. The sprite holds one frame per heading in the same order.
     */
    public static long[] headingVectors = {
        GameUtil.makeFixed(256, 0), GameUtil.makeFixed(222, -128), GameUtil.makeFixed(128, -222),
        GameUtil.makeFixed(0, -256), GameUtil.makeFixed(-128, -222), GameUtil.makeFixed(-222, -128),
        GameUtil.makeFixed(-256, 0), GameUtil.makeFixed(-222, 128), GameUtil.makeFixed(-128, 222),
        GameUtil.makeFixed(0, 256), GameUtil.makeFixed(128, 222), GameUtil.makeFixed(222, 128)
    };

    public int slot;
    public int heading = 3;
    public int lastHeading = 3;
    public int speed;
    public int speedCap = 17;
    public long position;
    public long velocity;
    private long force;

    // Route bookkeeping, read and written by RaceScreen
    public int segment;
    public int aimSegment;
    public int segmentsPassed;
    public int projection;
    public int savedSegments;
    public int savedProjection;
    public int backwardDistance;
    public boolean wrongWay;
    public int lap;

    private boolean finished;
    public boolean flashing;
    private int flashTime;
    public boolean hidden;
    public boolean keysEnabled;

    public Vehicle(int slot, int gridPlace)
    {
        super(gridPlace, 1);
        this.slot = slot;
        setSprite(GameUtil.createSprite(slot), 0);
        this.sprite.defineReferencePixel(17, 17);
        this.sprite.setFrame(heading);
        setPosition(GameUtil.startPositions[gridPlace][0], GameUtil.startPositions[gridPlace][1]);
        this.position = GameUtil.makeFixed(GameUtil.toFixed(x), GameUtil.toFixed(y));
    }

    public final long getHeadingVector()
    {
        return headingVectors[heading];
    }

    public final void update(int keys)
    {
        lastHeading = heading;
        if (finished)
        {
            if (speed > 0)
                speed--;
        }
        else if (slot == 0 && keysEnabled)
        {
            // left and right turn, up or fire accelerates, down brakes
            if ((keys & 4) != 0)
                heading = (heading + 1) % headingVectors.length;
            else if ((keys & 0x20) != 0)
                heading = (heading + headingVectors.length - 1) % headingVectors.length;
            if ((keys & 0x102) != 0)
                speed += 2;
            else if ((keys & 0x40) != 0)
                speed -= 3;
            else if (speed > 0)
                speed--;
        }
        else
        {
            // RaceScreen steers the player itself when nobody drives it
            if (slot != 0)
                steer();
            speed += 2;
        }
        if (speed > speedCap)
            speed = speedCap;
        if (speed < 0)
            speed = 0;
        velocity = GameUtil.fixedMulInt(getHeadingVector(), speed);
        position = GameUtil.addVec(position, velocity);
        sprite.setFrame(heading);
        setPosition(GameUtil.toUnits(GameUtil.highWord(position)), GameUtil.toUnits(GameUtil.lowWord(position)));
        if (flashing)
        {
            hidden = !hidden;
            if (--flashTime <= 0)
            {
                flashing = false;
                hidden = false;
            }
        }
    }

    public final void addForce(long f)
    {
        force = GameUtil.addVec(force, f);
    }

    /**
     * Turns one heading towards the summed force and clears it.
     */
    public final void steer()
    {
        if (force != 0)
        {
            int best = heading;
            for (int i = 0; i < headingVectors.length; i++)
            {
                if (GameUtil.dotVec(headingVectors[i], force) > GameUtil.dotVec(headingVectors[best], force))
                    best = i;
            }
            int turn = (best - heading + headingVectors.length) % headingVectors.length;
            if (turn != 0)
                heading = (heading + (turn <= headingVectors.length / 2 ? 1 : headingVectors.length - 1)) % headingVectors.length;
        }
        force = 0;
    }

    public final long aimPoint()
    {
        return GameUtil.addVec(position, GameUtil.fixedMulInt(getHeadingVector(), 48));
    }

    /**
     * A push away from another kart less than 48 pixels ahead; 0 otherwise.
     */
    public final long avoidance(Vehicle other)
    {
        long d = GameUtil.vecDiff(other.position, position);
        if (GameUtil.dotVec(d, getHeadingVector()) > 0 && GameUtil.fixedNormSquared(d) < GameUtil.toFixed(48 * 48))
            return GameUtil.vecDiff(position, other.position);
        return 0;
    }

    /**
     * Two karts closer than 20 pixels push each other apart.
     */
    public final void pushApart(Vehicle other)
    {
        long d = GameUtil.vecDiff(other.position, position);
        if (GameUtil.fixedNormSquared(d) < GameUtil.toFixed(20 * 20))
        {
            long push = GameUtil.makeFixed(GameUtil.highWord(d) / 4, GameUtil.lowWord(d) / 4);
            other.position = GameUtil.addVec(other.position, push);
            position = GameUtil.vecDiff(position, push);
        }
    }

    public final void applyImpulse(long centre)
    {
        long d = GameUtil.vecDiff(position, centre);
        position = GameUtil.addVec(position, GameUtil.makeFixed(GameUtil.highWord(d) / 2, GameUtil.lowWord(d) / 2));
    }

    /**
     * An item gives the kart its full speed at once.
     */
    public final void boost()
    {
        speed = speedCap;
    }

    public final void segmentForward()
    {
        segmentsPassed++;
    }

    public final void segmentBack()
    {
        segmentsPassed--;
    }

    public final boolean isFinished()
    {
        return finished;
    }

    public final void setFinished()
    {
        finished = true;
    }

    public final void triggerFlash()
    {
        flashing = true;
        flashTime = 20;
    }

    public final void render(Graphics g)
    {
        if (!hidden)
            sprite.paint(g);
    }
}
