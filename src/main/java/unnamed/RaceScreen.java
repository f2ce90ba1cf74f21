package unnamed;

import com.meantime.j2me.MIDletController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The race screen.
// Builds the course from its track parts, runs the four cars, keeps track of laps
// and finishing order and draws the race together with its HUD.
public final class RaceScreen
{
    public int mode; // one of the values below
    private int previousMode = 1; // mode to return to after a pause
    static final int MODE_COUNTDOWN = 0;
    static final int MODE_RACE = 1;
    static final int MODE_PAUSE = 2;
    /**
     * MODE_OUTRO is used for the special screen. update runs the race step for it but skips the
     * timer, items, finish check and camera.
     */
    private static final int MODE_OUTRO = 4;

    // Set when the race is over and the screen can be left
    public boolean finished;
    /**
     * A car finishes when segmentsPassed / routeKeys.length + 1 exceeds this.
     */
    private static final int LAPS = 3; // number of laps

    private int cameraVelX, cameraVelY;

    private Vehicle player;
    private Vehicle opponent1;
    private Vehicle opponent2;
    private Vehicle opponent3;
    private Vehicle[] cars; // the same 4 objects as those in the 4 member vars above, in start order
    private boolean[] carOffTrack; // indexed like cars[]
    private boolean trackDirty; // true if the carOffTrack values must be re-computed on the next frame
    private Vehicle[] racers; // sorted by progress
    public int[] finishOrder; // slots of the finished cars, -1 while free
    public int[] finishTimes; // frame at which the car in the same place of finishOrder finished
    private boolean firstPlaceReported;
    private boolean raceOver;

    private BvgLayer start_line, finish_line;
    private BvgLayer[] trackSprite;

    private static final int ITEM_MAX = 3;
    private int itemsLeft = ITEM_MAX;
    private int itemDelay;

    private BvgLayer flag;
    private int frame; // counts up from -18 during the countdown, then ten frames per second of race time
    private int seconds, minutes;
    private int viewX, viewY; // screen position of the map view
    private int displayw, displayh; // displayed width/height
    private int mapx, mapy; // top left corner of the view in map pixels

    // HUD
    private Image color;
    private Image boom;
    private Image countdown_signal_arrow;
    private Image countdown_signal_ready;
    private Image imgs[]; // the five countdown lights
    private int countdownSecs;
    private BvgLayer sprite;

    // The last known values of different player states. When they change, they are rendered again.
    private int last_place;
    private int last_lap;

    private TileMap map;

    private long[] routeKeys; // points along the route

    public int trackIndex;

    private int blinkCounter;
    private int[] w; // length of each route segment
    private long[] cw; // direction of each route segment
    public int length; // total length of the route

    private boolean needsRedraw;

    public RaceScreen()
    {
    }

    // Releases the resources of the race
    public final void release()
    {
        GameUtil.clearImageCache();

        // Arrays:
        w = null;
        cw = null;
        routeKeys = null;
        start_line = null;
        finish_line = null;
        trackSprite = null;

        flag = null;
        player = null;
        opponent1 = null;
        opponent2 = null;
        opponent3 = null;
        cars = null;
        carOffTrack = null;
        racers = null;

        // HUD images
        color = null;
        boom = null;
        countdown_signal_arrow = null;
        imgs = null;
        sprite = null;
        countdown_signal_ready = null;
        GameUtil.runGc();
    }

    // Sets where the view is drawn on screen and how big it is
    public final void setViewport(int originX, int originY, int width, int height)
    {
        this.viewX = originX;
        this.viewY = originY;
        this.displayw = width;
        this.displayh = height;
    }

    public final void startRace(int trackIndex)
    {
        this.frame = -18;
        this.trackIndex = trackIndex;
        // The special screen skips the countdown and starts straight in MODE_OUTRO.
        mode = trackIndex == GameUtil.introTrack ? MODE_OUTRO : MODE_COUNTDOWN;
        finished = false;

        // Paths
        loadTrack(trackIndex);

        // Cars: initialize objects, compute their initial positions
        racers = new Vehicle[GameUtil.gridOrder.length];
        cars = new Vehicle[GameUtil.gridOrder.length];
        carOffTrack = new boolean[GameUtil.gridOrder.length];
        trackDirty = false;
        // Every later step uses player and the three opponents, so gridOrder must contain each
        // of the kinds 0 to 3.
        for (int i = 0; i < GameUtil.gridOrder.length;i++) {
            Vehicle v = new Vehicle(GameUtil.gridOrder[i], i);
            racers[i] = v;
            cars[i] = v;
            switch (GameUtil.gridOrder[i]) {
                case 0: player = v; break;
                case 1: opponent1 = v; break;
                case 2: opponent2 = v; break;
                case 3: opponent3 = v; break;
            }
        }
        if (trackIndex == GameUtil.introTrack) {
            for (int i = 0; i < cars.length;i++) {
                cars[i].setPosition(GameUtil.startPositions[i][0], GameUtil.startPositions[i][1]);
                // position is kept in fixed point and is rebuilt from the x and y just set.
                cars[i].position = GameUtil.makeFixed(GameUtil.toFixed(cars[i].x), GameUtil.toFixed(cars[i].y));
                cars[i].lastHeading = 3;
                cars[i].heading = 3;
            }
            mapx = 0;
            mapy = 0;
        } else {
            // Compute the map_x/map_y view
            mapx = 0;
            mapy = 0;
            cameraVelX = 0;
            cameraVelY = 0;
            // followCamera reads the player and the map, so it needs the cars built above and the
            // map from createMap.
            followCamera();

            flag = new BvgLayer("screens.bvg", 8);

            // spawnItem counts this down once per race frame, so the first item drops 7.5 to 20
            // seconds into the race.
            itemDelay = GameUtil.random(75, 200);

            // Only three places are kept, and -1 marks a free one.
            finishOrder = new int[3];
            finishTimes = new int[3];
                for (int i = 0; i < 3; i++) {
                finishOrder[i] = -1;
                finishTimes[i] = -1;
            }

            // HUD
            color = GameUtil.loadImage(5026);
            boom = GameUtil.loadImage(6004);
            countdown_signal_arrow = GameUtil.loadImage(6005);
            imgs = new Image[] {color, color, color, color, color};

            sprite = new BvgLayer("screens.bvg", 4);
            countdown_signal_ready = GameUtil.loadImage(6014);
        }
        blinkCounter = 0;
        firstPlaceReported = false;
        raceOver = false;

        // Paint state
        last_place = 0;
        last_lap = 0;
        needsRedraw = true;
    }

    // Pauses the race, remembering the mode to return to
    public final void pause()
    {
        // A second pause keeps the first saved mode, so resume never returns to MODE_PAUSE.
        if (mode != MODE_PAUSE) {
            previousMode = mode;
            mode = MODE_PAUSE;

        }
    }

    public final void resume()
    {
        // Without an earlier pause this returns to MODE_RACE, the initial previousMode.
        // needsRedraw makes paint draw the whole HUD again.
        mode = previousMode;
        needsRedraw = true;
    }

    private void loadTrack(int trackIndex)
    {
        // Path
        routeKeys = buildRoute(trackIndex);
        computeSegments();

        // Load the tile files of the track parts in use
        boolean[] have_subtrack = new boolean[3];
        if (trackIndex != GameUtil.introTrack) {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < GameUtil.trackParts[trackIndex].length; j++) {
                    // Parts 4*i to 4*i+3 come from file i. A part only counts for file i when it
                    // sits at position j and has the number j + 4*i.
                    if (j + 4*i == GameUtil.trackParts[trackIndex][j]) {
                        have_subtrack[i] = true;
                    }
                }
            }
            if (have_subtrack[0] == true) {
                GameUtil.loadTrackFile("track0.mmf", this);
            }
            if (have_subtrack[1] == true) {
                GameUtil.loadTrackFile("track1.mmf", this);
            }
            if (have_subtrack[2] == true) {
                GameUtil.loadTrackFile("track2.mmf", this);
            }
        }

        if (trackIndex != GameUtil.introTrack) {
            start_line = new BvgLayer("tracks.bvg", 0);
            finish_line = new BvgLayer("tracks.bvg", 13);
            trackSprite = new BvgLayer[4];
        } else {
            trackSprite = new BvgLayer[1];
        }
        // There is one sprite per listed part, so a course lists at most four parts and the
        // special screen exactly one.
        for (int i = 0;i < GameUtil.trackParts[trackIndex].length;i++) {
            int track = GameUtil.trackParts[trackIndex][i];
            if (trackIndex != GameUtil.introTrack) {
                // Frames 1 to 12 hold the parts 0 to 11, between the start line at frame 0 and the
                // finish line at frame 13.
                trackSprite[i] = new BvgLayer("tracks.bvg", 1 + track);
            } else {
                trackSprite[i] = new BvgLayer("screens.bvg", 7);
            }
        }
    }

    // Stitch together the path points of the tracks to make the complete racecourse
    private long[] buildRoute(int trackIndex)
    {
        int i = 0;
        int j = 0;
        long[][] allTracks = GameUtil.readPaths();
        // The array is sized over every listed part. The copy below takes four parts for a course
        // and one for the special screen, so the list must have exactly that many.
        for (int x = 0; x < GameUtil.trackParts[trackIndex].length; x++) {
            i += allTracks[GameUtil.trackParts[trackIndex][x]].length;
        }
        long[] routeKeys = new long[i];
        int x = 0;
        // four track parts make a course; the special screen uses only the first
        do {
            int t = GameUtil.trackParts[trackIndex][x];
            for (int w = 0; w < allTracks[t].length; w++) {
                routeKeys[j++] = allTracks[t][w];
            }
        } while ((x = (x + 1) % 4) != 0 && trackIndex != GameUtil.introTrack);
        return routeKeys;
    }

    private void computeSegments()
    {
        int pick = routeKeys.length;
        this.w = new int[pick];
        cw = new long[pick];
        long keyd;
        // the last segment closes the loop back to the first point
        int distance = GameUtil.vecLength((keyd = GameUtil.vecDiff(routeKeys[0], routeKeys[--pick])));
        this.w[pick] = distance;
        this.length = distance;
        cw[pick] = GameUtil.makeFixed(GameUtil.fixedDiv(GameUtil.highWord(keyd), distance), GameUtil.fixedDiv(GameUtil.lowWord(keyd), distance));
        for (int j = 0; j != pick; j++) {
            long key;
            int step = GameUtil.vecLength((key = GameUtil.vecDiff(routeKeys[j + 1], routeKeys[j])));
            this.w[j] = step;
            this.length += step;
            cw[j] = GameUtil.makeFixed(GameUtil.fixedDiv(GameUtil.highWord(key), step), GameUtil.fixedDiv(GameUtil.lowWord(key), step));
        }
        // length is kept in whole units, while w stays in the fixed point unit of the route.
        this.length = GameUtil.toUnits(this.length);
    }

    public final void createMap(int width, int height)
    {
        if (map == null) {
            Image imgMap = GameUtil.getImage(5024);
            // The map is twice the given size in each direction, one quarter per track part. It is
            // built only once and kept for later races.
            map = new TileMap(width * 2, height * 2, imgMap, 16, 16);
        }
    }

    // Places a tile read from a track file into the quarter of the map that its track part occupies
    public final void putTrackTile(int part, String track_names, int tx, int ty, int value)
    {
        int[] this_track = GameUtil.trackParts[trackIndex];
        int track = -1;
        for (int xx = 0; xx < this_track.length; xx++) {
            if (track_names.equals("track0.mmf")) {
                if (part == this_track[xx]) {
                    track = xx;
                    break;
                }
            } else if (track_names.equals("track1.mmf")) {
                if (part + 4 == this_track[xx]) {
                    track = xx;
                    break;
                }
            } else if (track_names.equals("track2.mmf")) {
                if (part + 8 == this_track[xx]) {
                    track = xx;
                    break;
                }
            }
        }

        // Position 0 of the course fills the top left quarter, 1 the top right, 2 the bottom right
        // and 3 the bottom left. Tiles of parts not in the course are dropped. On a 40 by 40 tile
        // map, tile (3, 5) of the part at position 2 lands at (23, 25).
        if (track >= 0) {
            if (track == 1 || track == 2) {
                tx += map.columns / 2;
            }
            if (track == 3 || track == 2) {
                ty += map.rows / 2;
            }
            this.map.setTile(tx, ty, value);
        }
    }

    public final void update(int elapsed)
    {
        switch (mode) {
        // MODE_PAUSE has no case, so frame and the timer stand still while paused.
        case MODE_COUNTDOWN:
            updateCountdown(elapsed);
            break;
        case MODE_RACE:
            updateRace(elapsed);
            break;
            case MODE_OUTRO:
                updateRace(elapsed);
                break;
        }

    }

    private void followCamera()
    {
        Vehicle car = player;

        int speed = car.speed;
        // look ahead in the driving direction, further the faster the car goes
        int x_pos = 0;
        int y_pos = 0;
        if (speed != 0) {
            x_pos = this.displayw / 4 * GameUtil.fixedDiv(GameUtil.toFixed(speed), GameUtil.toFixed(17));
            y_pos = this.displayh / 4 * GameUtil.fixedDiv(GameUtil.toFixed(speed), GameUtil.toFixed(17));
        }
        int headingLeft = GameUtil.fixedMul(GameUtil.highWord(car.getHeadingVector()), x_pos);
        int headingUp = GameUtil.fixedMul(GameUtil.lowWord(car.getHeadingVector()), y_pos);

        // move the camera offset a third of the way towards the look-ahead point each frame
        int look_ahead_x = GameUtil.toUnits(headingLeft);
        int look_ahead_y = GameUtil.toUnits(headingUp);
        // The offset moves a third of the remaining way each frame. With integer division it stops
        // up to two pixels short: towards 30 it goes 0, 10, 16, 20, 23.
        cameraVelX += (look_ahead_x - cameraVelX) / 3;
        cameraVelY += (look_ahead_y - cameraVelY) / 3;

        int newX = car.x + cameraVelX - this.displayw / 2;
        int newY = car.y + cameraVelY - this.displayh / 2;
        // keep the view inside the map
        if (newX > map.pixelWidth - this.displayw) {
            mapx = map.pixelWidth - this.displayw;
        } else if (newX < 0) {
            mapx = 0;
        } else {
            mapx = newX;
        }
        if (newY > map.pixelHeight - this.displayh) {
            mapy = map.pixelHeight - this.displayh;
        } else if (newY < 0) {
            mapy = 0;
        } else {
            mapy = newY;
        }
    }

    private void updateCountdown(int elapsed)
    {
        // The start sound plays on the first countdown frame only.
        if (frame == -18) {
            MIDletController.getSoundPlayer().play(3);
        }
        frame++;
        if (frame < 0) {
            // There are two frames per step, so from frame -17 countdownSecs goes 8, 8, 7, 7 and
            // so on. At 8 only light 5 shows boom, and each step adds one light to the left until
            // 4 shows all five. From 3 on, all lights show the arrow, and frame 0 starts the race.
            countdownSecs = -frame / 2;
            int c;
            for (c = 5; c >= 1; c--) {
                if (countdownSecs > 3) {
                    if (countdownSecs <= c + 3) {
                        imgs[c - 1] = boom;
                    } else {
                        imgs[c - 1] = color;
                    }
                } else {
                    imgs[c - 1] = countdown_signal_arrow;
                }
                player.hidden = !player.hidden;
            }
        } else if (frame == 0) {
            // Countdown over: start the race
            if (mode == MODE_COUNTDOWN) {
            player.hidden = false;
                mode = MODE_RACE;
                player.keysEnabled = true;
            } else {
                mode = MODE_OUTRO;
            }
        }
    }

    private void updateRace(int elapsed)
    {
        if (raceOver) {
            try {
                // keep the race end message on screen for a while
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            finished = true;
            return;
        }

        player.update(elapsed);

        moveCars();
        // Saved after the player moved and before the route check, so updateCarProgress compares
        // against the values from before this check.
        saveCarPositions();

        opponent1.update(elapsed);
        opponent2.update(elapsed);
        opponent3.update(elapsed);
        // the route check runs every second frame, or at once while a car is off the track
        if (trackDirty || frame % 2 == 0) {
            trackDirty = false;
            updateCarPhysics();
            updateCarProgress();
        }
        collideCars();
        // This only counts once sortRacers has marked the player, and it drives the blinking place
        // in paint.
        if (player.isFinished()) {
            blinkCounter++;
        }

        if (mode != MODE_OUTRO) {
            collectItems();
            frame++;
            // The clock stops once sortRacers has marked the player as finished.
            if (!player.isFinished()) {
                updateTimer();
            }
            // sortRacers fills finishOrder, which checkFinish reads next, so this order must stay.
            sortRacers();
            checkFinish();
            updateCarStates();
            if (itemsLeft > 0) {
                spawnItem();
            }
            followCamera();
        } else {
            player.steer();
        }
    }

    private void updateTimer() {
        // At ten frames per second, frame 725 shows 01' 12".
        seconds = ((frame / 10) % 60);
        minutes = (frame / (600));
    }

    // Remember the progress of each car before the next route check
    private void saveCarPositions()
    {
        for (int i = 0; i < this.cars.length; i++) {
            cars[i].savedSegments = cars[i].segmentsPassed;
            cars[i].savedProjection = cars[i].projection;
        }
    }

    // Sums up how far each car has moved backwards along the route; past a limit the car is flagged
    private void updateCarProgress()
    {
        for (int i = 0; i < this.cars.length; i++) {
            // A car counts as moving forward when its segment counter rose, or stayed the same
            // while its projection along the segment did not shrink. savedSegments and
            // savedProjection hold the values from before this route check.
            if (cars[i].segmentsPassed >= cars[i].savedSegments && (cars[i].segmentsPassed != cars[i].savedSegments || cars[i].projection >= cars[i].savedProjection)) {
                // moving forward
                cars[i].wrongWay = false;
                cars[i].backwardDistance = 0;
            } else {
                if (cars[i].savedSegments == cars[i].segmentsPassed) {
                    // On the same segment only the backwards distance is added. After dropping
                    // back a segment, the whole previous projection is added.
                    cars[i].backwardDistance += cars[i].savedProjection - cars[i].projection;
                } else {
                    cars[i].backwardDistance += cars[i].savedProjection;
                }
                // Backwards movement summed past 12800 sets wrongWay. That makes moveCars pull
                // the car towards the next route point and makes paint show the flag for the
                // player. Any forward check resets the sum.
                if (cars[i].backwardDistance > 50 * 256) {
                    cars[i].wrongWay = true;
                }
            }
        }
    }

    private void restoreItem()
    {
        if (itemsLeft < ITEM_MAX) {
            itemsLeft++;
        }
    }

    // Drops an item tile where the first opponent is, after a random delay
    private void spawnItem()
    {
        if (itemDelay > 0 || itemsLeft <= 0) {
            itemDelay--;
        } else {
            // The item tile goes on the map tile under the first opponent's pixel position.
            map.setTile(opponent1.x / 16, opponent1.y / 16, 11);
            itemDelay = GameUtil.random(75, 200);
            itemsLeft--;
        }
    }

    // Finds the nearest route segment of each car and handles cars that left the track
    private void updateCarPhysics()
    {
        for (int i = 0; i < this.cars.length; i++) {
            if (carOffTrack[i] || frame % 2 == 0) {
                int current = cars[i].segment;
                int previous = current > 0 ? current - 1 : routeKeys.length - 1;
                int next = current + 1 < routeKeys.length ? current + 1 : 0;
                int toCurrent, toPrevious, toNext; // distance to the current, previous and next segment
                toCurrent = distanceToTrack(cars[i], current);
                toPrevious = distanceToTrack(cars[i], previous);
                toNext = distanceToTrack(cars[i], next);
                int friction = 0;
                int distance; // b/w car and track
                int along;
                // Ties go to the current segment, then to the previous one, so a car moves on only
                // when the next segment is strictly closest. At most one segment step is taken per
                // check.
                if (toCurrent <= toPrevious && toCurrent <= toNext) {
                    distance = toCurrent;
                    along = GameUtil.dotVec(GameUtil.vecDiff(cars[i].position, routeKeys[current]), cw[current]);
                    cars[i].projection = along;
                } else if (toNext < toCurrent && toNext < toPrevious) {
                    distance = toNext;
                    along = GameUtil.dotVec(GameUtil.vecDiff(cars[i].position, routeKeys[next]), cw[next]);
                    cars[i].projection = along;
                    cars[i].segment = next;
                    // segmentsPassed counts the segments passed in total, so it drives both the sort
                    // order and the lap count.
                    cars[i].segmentForward();
                } else {
                    distance = toPrevious;
                    along = GameUtil.dotVec(GameUtil.vecDiff(cars[i].position, routeKeys[previous]), cw[previous]);
                    cars[i].projection = along;
                    cars[i].segment = previous;
                    cars[i].segmentBack();
                }
                // Past this distance the car is capped to speed 3 and is checked every frame until
                // it is back.
                if (distance > 0x00100000) {
                    // off the track: slow the car down
                    trackDirty = true;
                    carOffTrack[i] = true;
                    cars[i].speedCap = 3;
                    if (distance > 0x00510000) {
                        // too far off: put the car back on the route, facing along the segment
                        long alongRoute = GameUtil.scaleVec(cw[cars[i].segment], cars[i].projection);
                        long routePoint = routeKeys[cars[i].segment];
                        long snapped = GameUtil.addVec(alongRoute, routePoint);
                        cars[i].position = snapped;
                        cars[i].speed = 0;
                        long bestDot = -1;
                        int bestHeading = 0;
                        long direction = cw[cars[i].segment];
                        // This picks the heading vector with the largest dot product with the
                        // segment direction. With >=, a tie goes to the later index.
                        for (int x = 0; x < Vehicle.headingVectors.length; x++) {
                            long dot = GameUtil.dotVec(direction, Vehicle.headingVectors[x]);
                            if (dot >= bestDot) {
                                bestDot = dot;
                                bestHeading = x;
                            }
                        }
                        cars[i].heading = bestHeading;
                        cars[i].triggerFlash();
                        // aimSegment is reset too, so steering resumes from the segment the car was
                        // put back on.
                        cars[i].aimSegment = cars[i].segment;
                    } else if (distance > 0x00240000) {
                        cars[i].hidden = !cars[i].hidden;
                    } else {
                        cars[i].hidden = false;
                    }
                } else {
                    // Back on the track the cap returns to 17, and a flashing car keeps blinking.
                    cars[i].speedCap = 17;
                    if (!cars[i].flashing) {
                        cars[i].hidden = false;
                    }
                }
            }
        }
    }

    // Cars ahead of the player get slower, cars behind it faster
    private void updateCarStates()
    {
        boolean behindPlayer = false;
        for (int i = 0; i < racers.length; i++) {
            // racers is ordered leader first, and slot 0 is taken as the player here as in paint,
            // so the entries before it are ahead.
            if (racers[i].slot == 0) {
                behindPlayer = true;
            } else {
                // A cap of 3 marks a car that is off the track, and it is left as it is.
                if (racers[i].speedCap != 3) {
                    if (behindPlayer) {
                        racers[i].speedCap++;
                    } else {
                        racers[i].speedCap -= 2;
                    }
                }
            }
        }
    }

    private int distanceToTrack(Vehicle c, int segment)
    {
        int along;
        long dest;
        along = GameUtil.dotVec(GameUtil.vecDiff(c.position, routeKeys[segment]), cw[segment]);
        dest = 0;
        // Points before the segment start measure to the start, and points past its length measure
        // to the next point, wrapping to 0 after the last.
        if (along < 0) {
            dest = routeKeys[segment];
        } else if (along > w[segment]) {
            int next = segment + 1 < routeKeys.length ? segment + 1 : 0;
            dest = routeKeys[next];
        } else {
            dest = GameUtil.addVec(GameUtil.scaleVec(cw[segment], along), routeKeys[segment]);
        }
        return GameUtil.fixedNormSquared(GameUtil.vecDiff(c.position, dest));
    }

    private void sortRacers()
    { // ** bubbleSort **
        Vehicle swap;
        for (int i = 0; i < racers.length; i++) {
            for (int j = i + 1; j < racers.length; j++) {
                if (racers[j].segmentsPassed > racers[i].segmentsPassed || (racers[j].segmentsPassed == racers[i].segmentsPassed && racers[j].projection > racers[i].projection)) {
                    swap = racers[i];
                    racers[i] = racers[j];
                    racers[j] = swap;
                }
            }
        }
        // Check for finish
        for (int i = 0; i < cars.length; i++) {
            // On a route of 44 points, 100 segments passed give lap 3 and 132 give lap 4, which ends
            // the race for that car.
            int lap = (cars[i].segmentsPassed / routeKeys.length) + 1;
            if (!cars[i].isFinished() && lap > LAPS) {
                // record the finish in the first free place
                int j = 0;
                for (; j < finishOrder.length; j++) {
                    if (finishOrder[j] == -1) {
                        break;
                    }
                }
                if (j < finishOrder.length) {
                    if (finishOrder[j] == -1) {
                        finishOrder[j] = cars[i].slot;
                        finishTimes[j] = frame;
                    }
                }
                // Marking the car here keeps it from being recorded twice. A car that finds no
                // free place is still marked.
                cars[i].setFinished();
            } else if (lap <= LAPS && lap > cars[i].lap) {
                cars[i].lap = lap;
            }
        }
    }

    private void checkFinish()
    {
        if (player.isFinished()) {
            if (finishOrder[0] == 0 && !firstPlaceReported) {
                MIDletController.getSoundPlayer().play(0);
                firstPlaceReported = true;
            }
            if (player.speed == 0) {
                // give the places still free an estimated time from the route left to drive
                for (int i = 0; i < finishOrder.length; i++) {
                    if (finishOrder[i] == -1) {
                        int j = this.racers[i].segment;
                        int k = 0;
                        while (j < this.w.length) {
                            int l = this.w[j];
                            k += l;
                            j++;
                        }
                        finishOrder[i] = this.racers[i].slot;
                        // The time left is the length of the segments from the car's segment to
                        // the last one, at 17 units per frame. 1700 units left gives 100 frames,
                        // ten seconds.
                        finishTimes[i] = frame + (GameUtil.toUnits(k) / 17);
                    }
                }
                this.finished = true;
            }

        } else if (opponent1.isFinished() && opponent2.isFinished() && opponent3.isFinished()) {
            raceOver = true; // all opponents have finished before the player
        }
    }

    // Steers the computer cars along the route and away from each other
    private void moveCars()
    {
        for (int i = 0; i < cars.length; i++) {
            // The player is only left out here in MODE_RACE, so on the special screen it is
            // steered like the others.
            if (!(mode == MODE_RACE && cars[i] == player)) {
                long bpos;
                // A zero result means the aim point is close to the route, and only then do the
                // backwards pull and the avoidance apply.
                if ((bpos = computeSteering(cars[i], i)) != 0) {
                    cars[i].addForce(bpos);
                    cars[i].addForce(cw[cars[i].segment]);
                } else {
                    if (cars[i].wrongWay) {
                        int field = cars[i].segment + 1 < this.routeKeys.length ? cars[i].segment + 1 : 0;
                        cars[i].addForce(offsetFromRoute(cars[i], this.routeKeys[field]));
                    }
                    cars[i].addForce(computeAvoidance(cars[i]));
                }
            }
        }
    }

    public final void collideCars()
    {
        // Each pair of cars is tested once.
        for (int i = 0; i < cars.length - 1; i++) {
            for (int j = i + 1; j < cars.length; j++) {
                cars[i].pushApart(cars[j]);
            }
        }
    }

    // Checks the map tiles under each car
    public final void collectItems()
    {
        for (int i = 0; i < cars.length; i++) {
            // The box reaches 13 pixels around the car centre, moved by one step of its velocity,
            // so tiles are found where the car is about to be.
            int left = (cars[i].x - 13) + GameUtil.toUnits(GameUtil.highWord(cars[i].velocity));
            int right = (cars[i].x + 13) + GameUtil.toUnits(GameUtil.highWord(cars[i].velocity));
            int top = (cars[i].y - 13) + GameUtil.toUnits(GameUtil.lowWord(cars[i].velocity));
            int bottom = (cars[i].y + 13) + GameUtil.toUnits(GameUtil.lowWord(cars[i].velocity));
            int leftest, rightest, topest, bottomest;
            if ((leftest = left - (left % 16)) / 16 > 0) {
                leftest = leftest / 16;
            } else {
                leftest = 0;
            }
            if ((rightest = right / 16) >= map.rows) {
                rightest = map.rows - 1;
            }
            if ((topest = top - (top % 16)) / 16 > 0) {
                topest = topest / 16;
            } else {
                topest = 0;
            }
            if ((bottomest = bottom / 16) >= map.columns) {
                bottomest = map.columns - 1;
            }
            for (int x = leftest; x <= rightest; x++) {
                for (int y = topest; y <= bottomest; y++) {
                    if (map.getTile(x, y) == 10) {
                        long centre = GameUtil.makeFixed(GameUtil.toFixed(x * 16 + 8), GameUtil.toFixed(y * 16 + 8));
                        // Tile 10 pushes the car using the tile centre, 8 pixels into the 16 pixel
                        // tile.
                        cars[i].applyImpulse(centre);
                    } else if (map.getTile(x, y) == 11) { // item tile
                        // The first opponent is skipped, so the car that drops items never
                        // collects them. A pickup also needs the car to overlap the view, and it
                        // returns one item to the pool, up to ITEM_MAX.
                        if (cars[i].slot != opponent1.slot && overlapsView(cars[i])) {
                            cars[i].boost();
                            map.setTile(x, y, 0);
                            restoreItem();
                        }
                    }
                }
            }
        }
    }

    private boolean overlapsView(Vehicle car)
    {
        // 176 by 220 is the screen size also used for clipping in paint.
        return GameUtil.rectsOverlap(car.sprite.getX(), car.sprite.getY(), car.sprite.getWidth(),
                car.sprite.getHeight(), mapx, mapy, 176, 220);
    }

    public final long computeSteering(Vehicle car, int slot)
    {
        long aim, dest;
        long bpos = 0;
        aim = car.aimPoint();
        dest = advanceOnRoute(aim, car);
        // This steers only when the aim point is more than 32 units from its projection on the
        // route.
        if (GameUtil.vecLength(GameUtil.vecDiff(aim, dest)) > GameUtil.toFixed(32)) {
            bpos = offsetFromRoute(car, dest);
        }
        return bpos;
    }

    public final long computeAvoidance(Vehicle car)
    {
        long dodge = 0;
        for (int i = 0; i < cars.length; i++) {
            if (!(car.slot == cars[i].slot || cars[i].flashing)) {
                dodge = GameUtil.addVec(dodge, car.avoidance(cars[i]));
            }
        }
        return dodge;
    }

    private long offsetFromRoute(Vehicle car, long desired)
    {
        // Target minus position minus velocity, so a car already moving towards the target gets
        // less force.
        return GameUtil.vecDiff(GameUtil.vecDiff(desired, car.position), car.velocity);
    }

    // Projects a point onto the car's current route segment, moving on to the next segment when passed
    public final long advanceOnRoute(long point, Vehicle car)
    {
        int segment = car.aimSegment;
        long keyd;
        long next = 0;
        int along;
        // Uses aimSegment, not segment, and moves it on by at most one segment per call.
        along = GameUtil.dotVec((keyd = GameUtil.vecDiff(point, routeKeys[segment])), cw[segment]);
        if (along < 0) {
            next = routeKeys[segment];
        } else if (along > w[segment]) {
            int nextSegment = segment + 1 < routeKeys.length ? segment + 1 : 0;
            next = routeKeys[nextSegment];
            car.aimSegment = nextSegment;
        } else {
            next = GameUtil.addVec(GameUtil.scaleVec(cw[segment], along), routeKeys[segment]);
        }
        return next;
    }

    public final void paint(Graphics g)
    {
        if (mode != MODE_OUTRO) {
            // During the race the top 26 pixels hold the HUD and are left out of the map drawing.
            g.setClip(0, 26, 176, 194);
        }

        // This moves map coordinates to screen coordinates. The translate below must undo it
        // before the HUD is drawn.
        g.translate(-(mapx - this.viewX), -(mapy - this.viewY));

        if (mode != MODE_OUTRO) {
            start_line.paint(g);
        }
        for (int i = 0; i < trackSprite.length; i++) {
            trackSprite[i].paint(g);
        }
        if (mode != MODE_OUTRO) {
            finish_line.paint(g);
        }
        if (trackIndex != GameUtil.introTrack) {
            map.drawTiles(g);
        }

        player.render(g);
        opponent1.render(g);
        opponent2.render(g);
        opponent3.render(g);
        g.translate(mapx - this.viewX, mapy - this.viewY);

        g.setClip(0, 0, 176, 220);

        if (mode == MODE_COUNTDOWN) {
            // Countdown lights between two end pieces
            // With lights 20 pixels wide, the left end piece sits at 68, the five half width
            // lights at 78 to 118 and the right end piece at 128.
            int left_strut = (176 / 2) - color.getWidth();
            int right_strut = left_strut + 3 * color.getWidth();
            GameUtil.drawRegion(g, color, 0, 0, color.getWidth() / 2, color.getHeight(), 0, left_strut, 73, 33);
            GameUtil.drawRegion(g, color, 0, 0, color.getWidth() / 2, color.getHeight(), 2, right_strut, 73, 33);
            for (int i = 5; i >= 1; i--) {
                GameUtil.drawRegion(g, imgs[i - 1], color.getWidth()/2, 0, color.getWidth() / 2, color.getHeight(), 0, right_strut - (i * color
                        .getWidth() / 2), 73, 33);
            }
        }
        // HUD
        if (mode != MODE_OUTRO) {
            g.setFont(GameUtil.font);
            if (needsRedraw) {
                sprite.paint(g);
            }

            // The player's place
            int my_pos = 0;
            if (!player.isFinished()) {
                while (my_pos < 4 && racers[my_pos].slot != 0) {
                    my_pos++;
                }
            } else {
                while (my_pos < finishOrder.length && finishOrder[my_pos] != 0) {
                    my_pos++;
                }
            }

            g.setColor(0x4bcafe);
            // The place is redrawn only when it changes, and the fill erases the old digit first.
            if (this.last_place != my_pos || needsRedraw) {
                // countdown_signal_ready holds four place digits side by side, and my_pos picks
                // the quarter.
                int xOffset = my_pos * (countdown_signal_ready.getWidth()/4);
                g.fillRect(155+2, 5+2, countdown_signal_ready.getWidth()/4, countdown_signal_ready.getHeight());
                if (blinkCounter % 2 == 0) {
                    GameUtil.drawRegion(g, countdown_signal_ready, xOffset, 0, countdown_signal_ready.getWidth()/4, countdown_signal_ready.getHeight(), 0, 155+2, 5+2, Graphics.TOP | Graphics.LEFT);
                }
                this.last_place = my_pos;
            }

            // after the finish the place blinks
            if (player.isFinished()) {
                int xOffset = my_pos * (countdown_signal_ready.getWidth()/4);
                g.fillRect(155+2, 5+2, countdown_signal_ready.getWidth()/4, countdown_signal_ready.getHeight());
                if (this.blinkCounter % 2 == 0) {
                    GameUtil.drawRegion(g, countdown_signal_ready, xOffset, 0, countdown_signal_ready.getWidth()/4, countdown_signal_ready.getHeight(), 0, 155+2, 5+2, Graphics.TOP | Graphics.LEFT);
                }
            }

            // TIME elapsed
            String time = (this.minutes < 10 ? "0" : "") + this.minutes + "' " + (this.seconds < 10 ? "0" : "") + this.seconds + "\"";
            g.fillRect(26, 6+5, 33, TextRenderer.getLineHeight(1));
            TextRenderer.drawText(1, time, 26, 6 + 5, Graphics.TOP | Graphics.LEFT, g);

            // Lap # of #
            String current_lap = new StringBuffer().append(player.lap).append("/").append(LAPS).toString();
            if (this.last_lap != player.lap || needsRedraw) {
                int width_so_far = 0;
                for (int x = 0; x < current_lap.length(); x++) {
                    width_so_far += TextRenderer.getGlyphWidth(1, current_lap.charAt(x));
                }
                // The fill only covers the width of the new text.
                g.fillRect(91+3, 4+5, width_so_far, TextRenderer.getLineHeight(1));
                TextRenderer.drawText(1, current_lap, 91 + 3, 4 + 5, Graphics.TOP | Graphics.LEFT, g);
                this.last_lap = player.lap;
            }

            if (player.wrongWay) {
                this.flag.paint(g);
            }

            g.drawImage(GameUtil.loadImage(5011), 176 - 3, 220 - 3, Graphics.BOTTOM | Graphics.RIGHT);

            // Race end message
            if (raceOver) {
                g.setColor(0x4bcafe);
                String win_msg = GameUtil.languageStrings[34];
                int width = TextRenderer.measureText(1, win_msg);
                int space = TextRenderer.getSpaceWidth(1);
                g.fillRoundRect(88 - width / 2 - 2 * space, 102, width + 4 * space, 17, 18, 12);
                TextRenderer.drawText(1, win_msg, 88, 110, Graphics.VCENTER | Graphics.HCENTER, g);
            }
            // needsRedraw is cleared only after a full HUD pass.
            if (needsRedraw) {
                this.needsRedraw = false;
            }
        }
    }
}
