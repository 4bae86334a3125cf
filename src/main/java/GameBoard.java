/*
 * Runs one level of a grid game on 20-pixel cells: it loads the map and sprites from a stream,
 * keeps a pool of 256 SpriteRenderer tiles, and drives the load, play, message, menu and iris-fade
 * screens. setLevel and resetLevel reset counters and request a state through
 * GameLogic.setNextState, and the load screen then builds the level on its first frame. During
 * play, handleInput steers the cursor tile (slot 0) and updateTiles counts down the timer, updates
 * tiles, tests pairwise contacts and scrolls the Camera. Tiles share their pixel position in
 * state[4] and state[5] (cell = pixel / 20), their facing in state[9] and their mode in state[12].
 * Occupancy for random placement lives in collisionMasks, while canMoveTo checks the map cell and
 * live tiles directly.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {
    /**
     * In this class it is the icon source for SpriteRenderer.drawIcon, and it is released with
     * release(-1) when a level loads.
     */
    ImageLoader musicPlayer;
    ImageLoader levelLoader;
    /**
     * In this class it supplies the HUD, banner, overlay and message images through getImage.
     */
    ImageLoader effectPlayer;
    Image backgroundImage;
    Image foregroundImage;
    /**
     * The value 9 is special: it starts difficulty at 0, makes a finished fade-out go to state 2,
     * and makes the overlay exit restart at levelIndex 3.
     */
    int level;
    private GameLogic logic;
    private Camera camera;
    /**
     * Slot 0 is the cursor tile, slots 1 to spriteCount come from the level data, and the rest are
     * handed out by findFreeTile.
     */
    private SpriteRenderer[] tiles;
    SpriteRenderer cursorTile;
    CursorInput cursor;
    /**
     * Holds one list head per pixel row, indexed by a tile's y (state[5]). -1 marks an empty row
     * and nextInRow links the tiles within a row.
     */
    private int[] tileOrder;
    /**
     * The tables below are indexed by levelIndex, from 0 to 9. This one gives the tile type
     * scattered into random free cells.
     */
    private byte[] stepTypes = {0, 0, 0, 0, 0, 1, 1, 1, 1, 1};
    /**
     * Gives the percentage of free room cells that get a random tile, for example 30 percent of 41
     * cells gives 1230 / 100 = 12 tiles.
     */
    private byte[] moveChances = {15, 20, 25, 30, 30, 20, 35, 25, 30, 30};
    /**
     * Multiplied by 1000 to give timeLeft, which counts updateTiles calls; for example, level 0
     * gives 3000.
     */
    private byte[] levelTimers = {3, 4, 5, 5, 6, 4, 4, 5, 6, 7};
    private int levelIndex;
    private int entityCount;
    private byte[] entityTypes;
    private byte[] entityCols;
    private byte[] entityRows;
    /**
     * Holds one long per map row, with bit col set when that cell is taken. Java uses only the low
     * 6 bits of a long shift count, so columns must stay below 64.
     */
    private long[] collisionMasks;
    /**
     * Holds the room area minus the blocked cells counted during loading; it is only meaningful
     * after the room pass adds the area back.
     */
    private int freeCells;
    /**
     * The maximum number of drops per level; handleInput compares pushCount against it.
     */
    int spawnCount;
    int pushCount;
    private int stepCounter;
    boolean hasKey;
    boolean hasLight;
    boolean hasBoost;
    private boolean hasBomb;
    /**
     * Both timers drop by one per updateTiles call, and their HUD icons show while they are above
     * zero.
     */
    int bonusTimer;
    int shieldTimer;
    /**
     * Drawn on the HUD and decremented each time drawFadeIn finishes; going below zero moves to
     * state 19 instead of reloading.
     */
    int difficulty;
    int score;
    /**
     * Reaching zero makes updateTiles start the cursor's timeout program.
     */
    private int timeLeft;
    /**
     * The room rectangle, in cells, bounds random placement and every canMoveTo check.
     */
    private int roomX;
    private int roomY;
    private int roomWidth;
    private int roomHeight;
    /**
     * Tile type picked up above 18; drawMessage shows text entries (type - 19) * 2 for the title
     * and the next one for the body.
     */
    private int pendingTileType;
    /**
     * Pairs of tile type and script program. initTiles puts each pair into the slot equal to the
     * pair's even offset, so slots 0, 2, ... 30 are used.
     */
    private static byte[] tileSpawnTable = { 17, 60, 28, 61, 4, 62,
        6, 63, 7, 64, 14, 65, 8, 66, 16, 68, 16, 69, 16, 70, 16, 71, 16,
        72, 16, 73, 16, 74, 16, 75, 16, 76
                                         };

    /**
     * Fills all 256 slots up front and never replaces them, so later code only toggles active and
     * respawns existing objects.
     */
    public GameBoard(GameLogic logic) {
        this.logic = logic;
        tiles = new SpriteRenderer[256];

        for (int i = 0; i < 256; ++i) {
            tiles[i] = new SpriteRenderer(this, i);
        }

        cursorTile = tiles[0];
    }

    /**
     * Starts a fresh run: it clears score and items, sets difficulty, then requests state 10.
     * resetLevel repeats the item reset but keeps score and difficulty.
     */
    public final void setLevel(int level) {
        this.level = level;
        difficulty = level == 9 ? 0 : 2;
        score = 0;
        hasKey = false;
        hasLight = false;
        hasBoost = false;
        hasBomb = false;
        spawnCount = 1 + GameCanvas.readBits(196, 3);
        // globalVars[2] is the scroll speed that updateTiles passes to scrollView; tile type 22
        // raises it to 5.
        ScriptRunner.globalVars[2] = 4;
        // The shift doubles the value read, so this is always an even number of at least 2; tile
        // type 20 increments it.
        ScriptRunner.globalVars[3] = 2 + (GameCanvas.readBits(196, 4) << 1);
        ScriptRunner.globalVars[4] = 50;
        GameLogic.setNextState(10);
    }

    /**
     * Used after a lost life: it keeps score, difficulty and levelIndex and requests state 17 to
     * reload the same level.
     */
    public final void resetLevel() {
        hasKey = false;
        hasLight = false;
        hasBoost = false;
        hasBomb = false;
        spawnCount = 1 + GameCanvas.readBits(196, 3);
        ScriptRunner.globalVars[2] = 4;
        ScriptRunner.globalVars[3] = 2 + (GameCanvas.readBits(196, 4) << 1);
        GameLogic.setNextState(17);
    }

    /**
     * Draws in y order by bucketing tiles into per-row lists. Every visible tile's state[5] must
     * lie between 0 and pixelHeight, or indexing tileOrder fails.
     */
    private void drawSortedTiles(Graphics graphics) {
        // Converts map pixels to screen pixels: the sub-cell offset minus the first visible column
        // times 20.
        int originX = 0 + camera.offsetX - camera.column * 20;
        int originY = 0 + camera.offsetY - camera.row * 20;

        int i;
        for (i = 0; i < tileOrder.length; ++i) {
            tileOrder[i] = -1;
        }

        // Chain visible tiles into per-row lists so they are drawn top to bottom
        for (i = 0; i < 256; ++i) {
            if (!tiles[i].hidden) {
                // Each tile is pushed onto the front of its row's list, so tiles with the same y
                // are drawn from the highest index to the lowest.
                tiles[i].nextInRow = tileOrder[tiles[i].state[5]];
                tileOrder[tiles[i].state[5]] = i;
            }
        }

        for (i = 0; i < tileOrder.length; ++i) {
            for (int current = tileOrder[i]; current >= 0; current = tiles[current].nextInRow) {
                if (!tiles[current].hidden) {
                    tiles[current].draw(originX, originY);
                }
            }
        }
    }

    /**
     * A callout for pendingTileType drawn over the frozen scene; a select or soft key returns to
     * state 16.
     */
    public final void drawMessage(Graphics graphics) {
        drawScene(graphics, false);
        drawHud(graphics);
        graphics.drawImage(effectPlayer.getImage(0), 0, 70, 20);
        SpriteRenderer.drawIcon(musicPlayer, SpriteRenderer.icons[pendingTileType], 15, 95);
        // Shift binds looser than minus, so for type 21 this reads (21 - 19) * 2 = entry 4, and
        // the body is entry 5.
        GameLogic.drawOutlinedText(graphics, logic.counters.getText(pendingTileType - 19 << 1), 29, 77, 20, 0, '\uff00');
        String text = logic.counters.getText((pendingTileType - 19 << 1) + 1);

        int line;
        // Wraps the body every 9 characters at 20-pixel spacing. For 20 characters the loop draws
        // 0-9 and 9-18, and the last call draws 18-20; for exactly 18 characters it stops after
        // 0-9 and the last call draws 9-18.
        for (line = 0; (line + 1) * 9 < text.length(); ++line) {
            GameLogic.drawOutlinedText(graphics, text.substring(line * 9, line * 9 + 9), 5, 99 + line * 20, 20, 0, 16777215);
        }

        GameLogic.drawOutlinedText(graphics, text.substring(line * 9, text.length()), 5, 99 + line * 20, 20, 0, 16777215);
        switch (GameCanvas.currentKey) {
        case -7:
        case -6:
        case -5:
        case 53:
            GameLogic.setNextState(16);
        default:
        }
    }

    public final void drawMenu(Graphics graphics) {
        drawScene(graphics, false);
        drawHud(graphics);
        // Maps the selector result: -2 or 7 resumes play (state 16), 3 toggles sound, 4 requests
        // state 2, and 10 or 11 open screens 3 or 4.
        switch (logic.handleSelector(graphics, 5, 276395, 40, -1)) {
        case -2:
        case 7:
            GameLogic.setNextState(16);
            return;
        case 3:
            GameCanvas.toggleSound(GameLogic.optionsScene);
            return;
        case 4:
            GameLogic.setNextState(2);
            return;
        case 10:
            logic.screen.open(3, false, false);
            return;
        case 11:
            logic.screen.open(4, false, false);
            return;
        default:
        }
    }

    /**
     * On frame 0 it builds the level and sets animFrame to 1; later frames show the banner
     * animation and switch to state 16 after frame 30.
     */
    public final void drawLoadScreen(Graphics graphics) {
        if (GameLogic.animFrame == 0) {
            GameLogic.animFrame = 1;
            GameCanvas.fillScreen(0);

            try {
                // Setting animFrame before the try means a failed load still moves on to the
                // animation frames next time.
                musicPlayer.release(-1);
                effectPlayer.release(-1);
                if (camera != null) {
                    camera.reset();
                }

                pushCount = 0;
                stepCounter = 0;
                bonusTimer = 0;
                shieldTimer = 0;
                timeLeft = levelTimers[levelIndex] * 1000;

                // Deactivates every tile first so none from the previous level survive; slots are
                // refilled below.
                for (int i = 0; i < 256; ++i) {
                    tiles[i].active = false;
                }

                // The stream is read in a fixed order: the Camera reads the map, then the sprite
                // records, then the entity arrays and finally the room rectangle.
                DataInputStream stream = levelLoader.open(levelIndex);
                camera = new Camera(this, stream);
                collisionMasks = null;
                collisionMasks = new long[camera.height];

                int spriteCount = stream.readUnsignedByte();
                // Sprites take slots from 1 upward, keeping slot 0 for the cursor, and are placed
                // at cell centres (col * 20 + 10).
                for (int i = 1; i <= spriteCount; ++i) {
                    byte type = stream.readByte();
                    byte col = stream.readByte();
                    byte row = stream.readByte();
                    byte direction = stream.readByte();
                    tiles[i].spawn(type, col * 20 + 10, row * 20 + 10, direction);
                    collisionMasks[row] |= 1L << col;
                }

                // The entity arrays are stored one after another: all types, then all columns,
                // then all rows.
                entityCount = stream.readByte();
                entityTypes = new byte[entityCount];
                entityCols = new byte[entityCount];
                entityRows = new byte[entityCount];
                stream.readFully(entityTypes);
                stream.readFully(entityCols);
                stream.readFully(entityRows);
                freeCells = 0;

                // Marks each entity cell as taken, up to and including the first type-3 entity,
                // where the loop ends after placing the cursor there.
                for (int i = 0; i < entityCount; ++i) {
                    collisionMasks[entityRows[i]] |= 1L << entityCols[i];
                    --freeCells;
                    if (entityTypes[i] == 3) {
                        // The start cell and its four neighbours stay empty
                        collisionMasks[entityRows[i]] |= 1L << entityCols[i] - 1;
                        collisionMasks[entityRows[i]] |= 1L << entityCols[i] + 1;
                        // Marking the rows above and below needs the start cell to be off the top
                        // and bottom map edges.
                        collisionMasks[entityRows[i] - 1] |= 1L << entityCols[i];
                        collisionMasks[entityRows[i] + 1] |= 1L << entityCols[i];
                        // The cursor becomes type 17, facing 8 (down), at the start cell's centre.
                        cursorTile.spawn(17, entityCols[i] * 20 + 10, entityRows[i] * 20 + 10, 8);
                        break;
                    }
                }

                roomX = stream.readByte();
                roomY = stream.readByte();
                roomWidth = stream.readByte();
                roomHeight = stream.readByte();

                // Every room cell whose map tile is not in this tileset's openMask is marked taken
                // and subtracted from freeCells.
                for (int row = roomY; row < roomY + roomHeight; ++row) {
                    for (int col = roomX; col < roomX + roomWidth; ++col) {
                        int cellIndex = col + row * camera.width;
                        byte cell = camera.cells[cellIndex];
                        if ((Camera.openMask[camera.tileset] & 1 << cell) == 0) {
                            collisionMasks[row] |= 1L << col;
                            --freeCells;
                        }
                    }
                }

                // Turns the running negative count into free cells, for example an 8x6 room with 5
                // closed cells and 2 entities gives 48 - 7 = 41.
                freeCells += roomWidth * roomHeight;
                stream.close();
                levelLoader.close();
                tileOrder = null;
                tileOrder = new int[camera.pixelHeight + 1];
                int remaining = moveChances[levelIndex] * freeCells / 100;

                SpriteRenderer spawned;
                // Random cells that are already taken are retried without using up the count. The
                // loop ends when the count reaches zero or no pool slot is free.
                while (remaining > 0) {
                    int row = GameCanvas.randomInRange(roomY, roomY + roomHeight - 1);
                    int col = GameCanvas.randomInRange(roomX, roomX + roomWidth - 1);
                    if ((collisionMasks[row] & 1L << col) == 0L) {
                        if ((spawned = findFreeTile("ResetMap")) == null) {
                            break;
                        }

                        collisionMasks[row] |= 1L << col;
                        spawned.spawn(stepTypes[levelIndex], col * 20 + 10, row * 20 + 10, 8);
                        --remaining;
                    }
                }

                camera.scrollTo(0, 0);
            } catch (Exception e) {
                return;
            }
        } else {
            // Scrolls toward the cursor at speed 4 while the banner plays over the scene.
            scrollView(cursorTile.state[4], cursorTile.state[5], 4);
            drawScene(graphics, false);
            drawHud(graphics);
            // After frame 10 the banner sits at rest; before that it is cut into five 33-pixel
            // slices that bounce.
            if (GameLogic.animFrame > 10) {
                graphics.drawImage(effectPlayer.getImage(10), 5, 79, 20);
            } else {
                // Each 3-bit slot selects the raised segment for one frame
                int raised = 175294088 >>> GameLogic.animFrame * 3 & 7;
                // A slot value of 0 becomes -1, which leaves every slice at rest on that frame.
                --raised;

                for (int segment = 0; segment < 5; ++segment) {
                    int lift = 0;
                    if (raised >= 0) {
                        if (raised == segment) {
                            lift = 40;
                        }

                        // The raised slice lifts 40 pixels and its two neighbours lift 20.
                        if (raised == segment + 1 || raised == segment - 1) {
                            lift = 20;
                        }
                    }

                    GameCanvas.drawClippedImage(effectPlayer.getImage(10), 5 + segment * 33, 79 - lift, segment * 33, 0, 33, 31);
                }
            }

            ++GameLogic.animFrame;
            if (GameLogic.animFrame > 30) {
                GameLogic.setNextState(16);
            }
        }
    }

    /**
     * Iris close: blinkFrame grows by about 1.5 times per frame and the open square around the
     * cursor shrinks with it. Then 10 black frames follow before it moves on.
     */
    public final void drawFadeOut(Graphics graphics) {
        // The left ++ runs first, so the division sees the new value: 0, 1, 3, 6, 10, 16, 25, 39,
        // 60, 91, 138, 208, 313.
        GameLogic.blinkFrame = ++GameLogic.blinkFrame + GameLogic.blinkFrame / 2;
        int radius;
        // Integer division rounds toward zero, so the radius turns negative only once blinkFrame
        // passes 221; with the sequence above that happens at 313.
        if ((radius = (220 - GameLogic.blinkFrame) / 2) < 0) {
            GameCanvas.fillScreen(0);
            ++GameLogic.animFrame;
            if (GameLogic.animFrame > 10) {
                int nextState;
                // Level 9 goes straight to state 2. Otherwise levelIndex moves on, loading the
                // next level (state 17) or, after the tenth, going to state 18.
                if (level == 9) {
                    nextState = 2;
                } else {
                    ++levelIndex;
                    nextState = levelIndex < 10 ? 17 : 18;
                }

                GameLogic.setNextState(nextState);
            }

        } else {
            drawScene(graphics, true);
            int centerX = 0 + camera.offsetX - camera.column * 20;
            int centerY = 0 + camera.offsetY - camera.row * 20;
            centerX += cursorTile.state[4];
            centerY += cursorTile.state[5];
            graphics.setColor(0);
            // The four rectangles blacken a 440-pixel box around the cursor and leave a square
            // hole reaching radius pixels from its centre.
            graphics.fillRect(centerX - 220, centerY - 220, 440, 220 - radius);
            graphics.fillRect(centerX - 220, centerY - 220, 220 - radius, 440);
            graphics.fillRect(centerX - 220, centerY + radius, 440, 220 - radius);
            graphics.fillRect(centerX + radius, centerY - 220, 220 - radius, 440);
        }
    }

    /**
     * Unlike drawScene, this does not refresh hidden flags, so it draws whatever updateTiles last
     * left.
     */
    public final void drawWorld(Graphics graphics) {
        GameCanvas.fillScreen(16711935);
        camera.draw(graphics);
        drawSortedTiles(graphics);
        drawHud(graphics);
    }

    /**
     * Sets up the scripted overlay scene: globalVars[5] starts at 0 and drawOverlay leaves once it
     * goes negative.
     */
    final void initTiles() {
        ScriptRunner.globalVars[5] = 0;

        int i;
        for (i = 0; i < 256; ++i) {
            tiles[i].active = false;
        }

        for (i = 0; i < tileSpawnTable.length; i += 2) {
            tiles[i].spawn(tileSpawnTable[i], 0, 0, 8);
            tiles[i].script.start(tileSpawnTable[i + 1]);
        }

    }

    /**
     * Each frame steps every active tile's script before drawing it at origin (-32, 160).
     */
    final void drawOverlay(Graphics graphics) {
        graphics.drawImage(effectPlayer.getImage(2), 0, 0, 20);
        graphics.drawImage(effectPlayer.getImage(3), 88, 0, 20);
        graphics.drawImage(effectPlayer.getImage(4), 0, 110, 20);
        graphics.drawImage(effectPlayer.getImage(5), 88, 110, 20);

        for (int i = 0; i < 256; ++i) {
            if (tiles[i].active) {
                tiles[i].script.step();
                tiles[i].draw(-32, 160);
            }
        }

        // Leaves when a script has made globalVars[5] negative, or when byte 49 is set and key 53
        // (the MIDP code for the 5 key) is pressed.
        if (ScriptRunner.globalVars[5] < 0 || GameCanvas.readByte(49) != 0 && GameCanvas.currentKey == 53) {
            GameCanvas.markByte((byte) 1, 33);
            GameCanvas.markByte((byte) 1, 49);
            GameCanvas.saveRecords();
            // Marks bytes 33 and 49 and saves them before loading, then starts at levelIndex 3 for
            // level 9 and at 0 otherwise.
            levelIndex = level == 9 ? 3 : 0;
            GameLogic.setNextState(17);
        }
    }

    /**
     * Inactive tiles are always hidden; active ones either run update (during fades, so play keeps
     * moving) or are just unhidden (while frozen).
     */
    private void drawScene(Graphics graphics, boolean animate) {
        int i;
        for (i = 0; i < 256; ++i) {
            if (tiles[i].active) {
                if (animate) {
                    tiles[i].update();
                } else {
                    tiles[i].hidden = false;
                }
            } else {
                tiles[i].hidden = true;
            }
        }

        camera.draw(graphics);
        drawSortedTiles(graphics);
    }

    /**
     * Uses the same iris as drawFadeOut, but on completion it costs one difficulty point and
     * reloads the same level.
     */
    public final void drawFadeIn(Graphics graphics) {
        GameLogic.blinkFrame = ++GameLogic.blinkFrame + GameLogic.blinkFrame / 2;
        int radius;
        if ((radius = (220 - GameLogic.blinkFrame) / 2) < 0) {
            GameCanvas.fillScreen(0);
            ++GameLogic.animFrame;
            if (GameLogic.animFrame > 10) {
                --difficulty;
                if (difficulty < 0) {
                    GameLogic.setNextState(19);
                    return;
                }

                resetLevel();
            }

        } else {
            drawScene(graphics, true);
            int centerX = 0 + camera.offsetX - camera.column * 20;
            int centerY = 0 + camera.offsetY - camera.row * 20;
            centerX += cursorTile.state[4];
            centerY += cursorTile.state[5];
            graphics.setColor(0);
            graphics.fillRect(centerX - 220, centerY - 220, 440, 220 - radius);
            graphics.fillRect(centerX - 220, centerY - 220, 220 - radius, 440);
            graphics.fillRect(centerX - 220, centerY + radius, 440, 220 - radius);
            graphics.fillRect(centerX + radius, centerY - 220, 220 - radius, 440);
        }
    }

    /**
     * Draws difficulty, a 6-digit score and a 4-digit timeLeft, plus icons while the bonus and
     * shield timers run.
     */
    private void drawHud(Graphics graphics) {
        graphics.drawImage(effectPlayer.getImage(8), 1, 2, 20);
        graphics.drawImage(effectPlayer.getImage(9), 39, 2, 20);
        graphics.drawImage(effectPlayer.getImage(1), 1, 17, 20);
        GameLogic.drawNumber(graphics, backgroundImage, 23, 2, difficulty, 0, false, 20, 8, 14);
        GameLogic.drawNumber(graphics, backgroundImage, 133, 2, score, 6, true, 24, 8, 14);
        GameLogic.drawNumber(graphics, backgroundImage, 57, 18, timeLeft, 4, true, 24, 8, 14);
        if (bonusTimer > 0) {
            SpriteRenderer.drawIcon(musicPlayer, SpriteRenderer.icons[24], 146, 22);
        }

        if (shieldTimer > 0) {
            SpriteRenderer.drawIcon(musicPlayer, SpriteRenderer.icons[27], 166, 22);
        }

    }

    /**
     * Returns the lowest inactive slot, or null once all 256 are active.
     */
    final SpriteRenderer findFreeTile(String reason) {
        for (int i = 0; i < 256; ++i) {
            if (!tiles[i].active) {
                return tiles[i];
            }
        }

        return null;
    }

    /**
     * Mode 2 in the cursor's state[12] ignores all input; updateTiles uses the same value to stop
     * restarting the timeout.
     */
    public final void handleInput() {
        int mode;
        if ((mode = cursorTile.state[12]) == 2) {
            return;
        }

        int key = GameCanvas.currentKey;
        // A held direction key, in its MIDP or soft-key code (50/52/54/56 are keys 2/4/6/8),
        // replaces the current key so movement repeats while held.
        switch (GameCanvas.lastKey) {
        case -4:
        case -3:
        case -2:
        case -1:
        case 50:
        case 52:
        case 54:
        case 56:
            key = GameCanvas.lastKey;
        case -7:
        case -6:
        case -5:
        default:
            switch (key) {
            case -7:
            case 42:
            case 55:
                logic.screen.open(3, false, false);
                return;
            case -6:
                GameLogic.setNextState(20);
                return;
            case -5:
            case 53:
                // A drop needs spare drops and the cursor's own cell to pass canMoveTo with mask
                // 16, which lets only kind 101 tiles share it.
                if (pushCount < spawnCount && canMoveTo(cursorTile, cursorTile.state[4] / 20, cursorTile.state[5] / 20, 16) == 1) {
                    // With the bomb item the first drop is type 29 and later ones type 28.
                    // pushCount grows only when the drop succeeds.
                    if (cursorTile.dropItem(hasBomb ? pushCount == 0 ? 29 : 28 : 28)) {
                        ++pushCount;
                        return;
                    }
                }
                break;
            case -4:
            case 54:
                cursorTile.steer(6);
                return;
            case -3:
            case 52:
                cursorTile.steer(4);
                return;
            case -2:
            case 56:
                cursorTile.steer(8);
                return;
            case -1:
            case 50:
                cursorTile.steer(2);
                return;
            case 35:
            case 48:
            case 57:
                logic.screen.open(4, false, false);
                return;
            default:
                // With no recognised key, a cursor in mode 1 restarts its program 0.
                switch (mode) {
                case 1:
                    cursorTile.script.start(cursorTile.programFor(0));
                    return;
                default:
                }
            }
        }
    }

    /**
     * One game tick: the timer, the item timers, tile updates, the clear check, contact tests,
     * scrolling and the exit test, in that order.
     */
    public final void updateTiles() {
        --timeLeft;
        if (timeLeft <= 0) {
            timeLeft = 0;
            // The timeout program is restarted every tick while time is zero, until the cursor's
            // state[12] becomes 2.
            if (cursorTile.state[12] != 2) {
                cursorTile.script.start(SpriteRenderer.timeoutPrograms[cursorTile.type]);
            }
        }

        // Stays true only if no active tile has kind 101 or type 18. In that case the first active
        // kind-100 tile receives signal 7.
        boolean cleared = true;
        if (bonusTimer > 0) {
            --bonusTimer;
        }

        if (shieldTimer > 0) {
            --shieldTimer;
        }

        int i;
        for (i = 0; i < 256; ++i) {
            if (tiles[i].active) {
                if (cleared) {
                    if (SpriteRenderer.kinds[tiles[i].type] == 101) {
                        cleared = false;
                    }

                    if (tiles[i].type == 18) {
                        cleared = false;
                    }
                }

                tiles[i].update();
            } else {
                tiles[i].hidden = true;
            }
        }

        int other;
        if (cleared) {
            for (other = 0; other < 256; ++other) {
                if (SpriteRenderer.kinds[tiles[other].type] == 100 && tiles[other].active) {
                    tiles[other].script.signal(7);
                    break;
                }
            }
        }

        // Kinds are letters from 'a'; the masks pick which kinds can hit which
        for (i = 0; i < 256; ++i) {
            // A contact is tested only when tile i's kind bit is in 176 and the other tile's kind
            // bit is in 266554.
            if (tiles[i].active && (1 << SpriteRenderer.kinds[tiles[i].type] - 97 & 176) != 0) {
                for (other = 0; other < 256; ++other) {
                    if (i != other && tiles[other].active && (1 << SpriteRenderer.kinds[tiles[other].type] - 97 & 266554) != 0) {
                        SpriteRenderer first = tiles[i];
                        SpriteRenderer second = tiles[other];
                        // Each box is 18 pixels square, starting 10 pixels left of and above the
                        // tile's position.
                        if (GameCanvas.rectsIntersect(first.state[4] - 10, first.state[5] - 10, 18, 18, second.state[4] - 10, second.state[5] - 10, 18, 18)) {
                            tiles[i].collideWith(tiles[other]);
                            // Stops testing tile i once a contact has removed it.
                            if (!tiles[i].active) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        scrollView(cursorTile.state[4], cursorTile.state[5], ScriptRunner.globalVars[2]);
        // Bit 2 of the cursor's state[1] requests state 22.
        if ((cursorTile.state[1] & 2) == 2) {
            GameLogic.setNextState(22);
        }
    }

    /**
     * Applies a picked-up tile: types above 18 also queue their message screen (state 15), and the
     * tile is then removed.
     */
    final void applyTileEffect(SpriteRenderer tile) {
        GameCanvas.readByte(GameLogic.gameScene);
        if (tile.type > 18) {
            pendingTileType = tile.type;
            GameLogic.setNextState(15);
        }

        // Types 18 to 27 each set one counter, flag or timer; for example, type 24 gives 1000
        // ticks of bonus and type 27 gives 400 of shield.
        switch (tile.type) {
        case 18:
            ++stepCounter;
            break;
        case 19:
            ++spawnCount;
            break;
        case 20:
            ScriptRunner.globalVars[3]++;
            break;
        case 21:
            hasKey = true;
            break;
        case 22:
            ScriptRunner.globalVars[2] = 5;
            break;
        case 23:
            hasLight = true;
            break;
        case 24:
            bonusTimer = 1000;
            break;
        case 25:
            hasBomb = true;
            break;
        case 26:
            hasBoost = true;
            break;
        case 27:
            shieldTimer = 400;
        }

        SpriteRenderer picked = tile;
        tile.active = false;
    }

    /**
     * A tile in mode 1 cannot be pushed.
     */
    final void tryPushTile(SpriteRenderer tile) {
        if (tile.state[12] != 1) {
            int tileCol = tile.state[4] / 20;
            int tileRow = tile.state[5] / 20;
            int cursorCol = cursorTile.state[4] / 20;
            int cursorRow = cursorTile.state[5] / 20;
            int facing = cursorTile.state[9];
            boolean pushed = false;
            // The tile must share the cursor's column or row and lie on the side the cursor faces,
            // at any distance. For example, cursor (3,5) facing 6 pushes a tile at (7,5) but not
            // one at (2,5).
            if (tileCol == cursorCol && (tileRow < cursorRow && facing == 2 || tileRow > cursorRow && facing == 8)) {
                pushed = true;
            }

            if (tileRow == cursorRow && (tileCol < cursorCol && facing == 4 || tileCol > cursorCol && facing == 6)) {
                pushed = true;
            }

            // The cursor runs program 4 and the tile takes over the cursor's facing before
            // starting its own program 1.
            if (pushed) {
                cursorTile.script.start(4);
                tile.state[9] = facing;
                tile.script.start(tile.programFor(1));
            }

        }
    }

    /**
     * Offsets the tile's cell by distance in direction 2 (up), 4 (left), 6 (right) or 8 (down);
     * any other direction gives 0.
     */
    final int probeDirection(SpriteRenderer tile, int direction, int distance, int mask) {
        int result = 0;
        int col = tile.state[4] / 20;
        int row = tile.state[5] / 20;
        switch (direction) {
        case 2:
            result = canMoveTo(tile, col, row - distance, mask);
            break;
        case 4:
            result = canMoveTo(tile, col - distance, row, mask);
            break;
        case 6:
            result = canMoveTo(tile, col + distance, row, mask);
            break;
        case 8:
            result = canMoveTo(tile, col, row + distance, mask);
        }

        return result;
    }

    /**
     * Returns 1 if the cell can be entered and 0 if not.
     */
    final int canMoveTo(SpriteRenderer tile, int col, int row, int mask) {
        if (!GameCanvas.pointInRect(col, row, roomX, roomY, roomWidth, roomHeight)) {
            return 0;
        } else {
            int cellIndex = col + row * camera.width;
            byte cell = camera.cells[cellIndex];
            // The map tile must be in the tileset's walkableMask. A negative mask skips the tile
            // check that follows.
            if ((Camera.walkableMask[camera.tileset] & 1 << cell) == 0) {
                return 0;
            } else if (mask < 0) {
                return 1;
            } else {
                // Any other active tile in the cell blocks it unless its kind bit (kind - 97) is
                // set in mask, so mask 0 means any tile blocks.
                for (int i = 0; i < 256; ++i) {
                    if (tile.index != i && tiles[i].active && tiles[i].state[4] / 20 == col && tiles[i].state[5] / 20 == row && (mask & 1 << SpriteRenderer.kinds[tiles[i].type] - 97) == 0) {
                        return 0;
                    }
                }

                return 1;
            }
        }
    }

    /**
     * Moves the view by at most speed pixels so the target stays inside the box x 72-103 and y
     * 86-133 on screen.
     */
    private int scrollView(int x, int y, int speed) {
        int startX = camera.offsetX;
        int startY = camera.offsetY;
        // Converts the target from map pixels to screen pixels.
        x = x + camera.offsetX - camera.column * 20;
        y = y + camera.offsetY - camera.row * 20;
        Camera view;
        // Keeps offsetX between -24 and 0 by shifting the tile window one column and adjusting by
        // 20. For example, offset 0, column 3, target at x 60 and speed 4 gives +4, then a shift
        // left and -16.
        if (x < 72) {
            view = camera;
            view.offsetX += Math.min(72 - x, speed);
            if (camera.offsetX > 0) {
                if (camera.column > 0) {
                    camera.shiftColumns(-1);
                    view = camera;
                    view.offsetX -= 20;
                } else {
                    camera.offsetX = 0;
                }
            }
        }

        // Scrolling stops at the right edge once column + 10 reaches the map width.
        if (x >= 104) {
            view = camera;
            view.offsetX -= Math.min(x - 104, speed);
            if (camera.offsetX <= -24) {
                if (camera.column + 10 < camera.width) {
                    camera.shiftColumns(1);
                    view = camera;
                    view.offsetX += 20;
                } else {
                    camera.offsetX = -24;
                }
            }
        }

        // Rows work the same way, with offsetY kept between -20 and 0.
        if (y < 86) {
            view = camera;
            view.offsetY += Math.min(86 - y, speed);
            if (camera.offsetY > 0) {
                if (camera.row > 0) {
                    camera.shiftRows(-1);
                    view = camera;
                    view.offsetY -= 20;
                } else {
                    camera.offsetY = 0;
                }
            }
        }

        // Scrolling stops at the bottom edge once row + 12 reaches the map height.
        if (y >= 134) {
            view = camera;
            view.offsetY -= Math.min(y - 134, speed);
            if (camera.offsetY <= -20) {
                if (camera.row + 12 < camera.height) {
                    camera.shiftRows(1);
                    view = camera;
                    view.offsetY += 20;
                } else {
                    camera.offsetY = -20;
                }
            }
        }

        // Returns 1 when the view did not move and 0 when it scrolled.
        return startX == camera.offsetX && startY == camera.offsetY ? 1 : 0;
    }
}
