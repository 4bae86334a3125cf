/**
 * Runs a bound tile's script opcodes against that tile's state array and the shared Stats.values.
 */
public final class ScriptRunner extends ScriptBase {
    /**
     * Receives the probe and move queries made by opcodes 55 to 57.
     */
    private TileGame board;
    private Tile tile;
    /**
     * The same array as tile.fields, so tile and tileState must be bound with bindTile before
     * runOpcode runs.
     */
    private int[] tileState;

    public ScriptRunner(TileGame board) {
        this.board = board;
    }

    public final void bindTile(Tile tile) {
        this.tile = tile;
        attach(3, tile.fields);
        tileState = tile.fields;
    }

    /**
     * Only the low 7 bits choose the opcode. The result stays 0 except for the probe, contact and
     * look-ahead opcodes.
     */
    public final int runOpcode(int opcode) {
        int result = 0;
        switch (opcode & 127) {
        // Moves args[0] pixels along the facing in state[9]: 2 up, 4 left, 6 right, 8 down.
        case 47:
            switch (tileState[9]) {
            case 2:
                tileState[5] -= args[0];
                break;
            case 4:
                tileState[4] -= args[0];
                break;
            case 6:
                tileState[4] += args[0];
                break;
            case 8:
                tileState[5] += args[0];
            }
            break;
        // Starts animation frame args[0] and clears the delay counter in state[11].
        case 48:
            tileState[10] = args[0];
            tileState[11] = 0;
            break;
        // Steps the frame within args[0] up to args[1]. With a third argument each frame is held
        // that many calls; for example, args 4, 7, 3 shows frame 4 three times, then frames 5 and
        // 6, then wraps back to 4.
        case 49:
            if (tileState[10] >= args[0] && tileState[10] < args[1]) {
                if (argCount == 3) {
                    ++tileState[11];
                    if (tileState[11] >= args[2]) {
                        tileState[11] = 0;
                        ++tileState[10];
                    }
                } else {
                    ++tileState[10];
                }
            } else {
                tileState[10] = args[0];
                tileState[11] = 0;
            }
            break;
        case 50:
            tileState[12] = args[0];
            break;
        case 51:
            tile.active = false;
            break;
        case 52:
            tile.setAnimation(args[0]);
            break;
        case 53:
            tile.setSpeed(args[0]);
            break;
        case 54:
            tile.destroy();
            break;
        case 55:
            chooseDirection: {
                int roll;
                if (argCount == 3) {
                    // When the roll is not positive it first tries to keep the current facing and
                    // stays on it if that probe succeeds.
                    if ((roll = GameEngine.randomRange(-args[0], 8)) <= 0) {
                        result = board.probeDirection(tile, tileState[9], args[1], args[2]);
                    }

                    if (result > 0) {
                        break chooseDirection;
                    }

                    // The four directions packed as nibbles, rotated to a random start
                    roll = 610804840 >> (GameEngine.randomRange(1, 4) << 2) & 0xFFFF;

                    int attempt;
                    for (attempt = 0; attempt < 4; ++attempt) {
                        // Tries up to four facings, one nibble at a time, and keeps the first one
                        // whose probe succeeds.
                        int direction = roll & 15;
                        if ((result = board.probeDirection(tile, direction, args[1], args[2])) > 0) {
                            tileState[9] = direction;
                            return result;
                        }
                        roll >>= 4;
                    }
                } else if ((roll = GameEngine.randomRange(-args[0], 8)) > 1) {
                    // A roll above 1 becomes an even facing: 3 gives 2, 5 gives 4 and 7 gives 6.
                    tileState[9] = roll & 14;
                }
            }
            break;
        // With two arguments the cell check uses mask 0, so any other tile blocks.
        case 56:
            result = board.canMoveTo(tile, args[0], args[1], argCount == 2 ? 0 : args[2]);
            break;
        case 57:
            result = board.probeDirection(tile, tileState[9], args[0], argCount == 1 ? 0 : args[1]);
            break;
        case 58:
            result = tile.testContact();
            break;
        case 59:
            tileState[9] = args[0];
        // Opcode 59 sets the facing and falls through into 63.
        case 63:
            tile.applyDirection();
            break;
        case 60:
            result = tile.testAhead();
            break;
        case 61:
            tile.layBomb(28);
            break;
        case 62:
            tile.emit(args[0]);
            break;
        case 64:
            // Backs pc up and clears running, so the script halts on this opcode and checks again
            // on the next run until Stats.values[5] reaches args[0].
            if (args[0] > Stats.values[5]) {
                --pc;
                running = false;
            }
        }

        return result;
    }
}
