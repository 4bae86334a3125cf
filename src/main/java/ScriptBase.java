/**
 * The script machine behind every Tile. A program is a list of instructions, each an opcode and
 * its arguments; update runs one frame of it, until an instruction with the top bit set (the last
 * of the frame), a wait or the end. Opcodes below 47 are the machine's own; the rest go to
 * runOpcode, whose result the jumps below test.
 */
public abstract class ScriptBase {
	/** Every program, loaded with the sprite data by Tile.load. */
	static short[][][] programs;
	int pc;
	boolean running;
	int[] args;
	int argCount;
	private short[][] code;
	private int[] vars;
	private int waitFrames;
	private int event = -1;

	/**
	 * argSlots is the most arguments an instruction has; vars is the array that the machine's
	 * own opcodes read and write.
	 */
	final void attach(final int argSlots, final int[] vars) {
		this.args = new int[argSlots];
		this.vars = vars;
	}

	final void play(final int program) {
		this.code = ScriptBase.programs[program];
		this.pc = 0;
		this.waitFrames = 0;
		this.event = -1;
	}

	/** Posts an event that the program's ON instruction reacts to. */
	final void queue(final int event) {
		this.event = event;
	}

	final void update() {
		if (this.waitFrames > 0) {
			--this.waitFrames;
			return;
		}
		int result = 0;
		this.running = this.code != null;
		while (this.running) {
			final short[] instruction = this.code[this.pc++];
			this.argCount = instruction.length - 1;
			for (int i = 0; i < this.argCount; ++i) {
				this.args[i] = instruction[i + 1];
			}
			final int opcode = instruction[0];
			result = ((opcode & 127) < 47) ? runBase(opcode & 127, result) : runOpcode(opcode);
			if ((opcode & 128) != 0) {
				this.running = false;
			}
		}
	}

	private int runBase(final int opcode, final int result) {
		switch (opcode) {
		case 0: // END
			this.code = null;
			this.running = false;
			break;
		case 1: // JUMP to
			this.pc = this.args[0];
			break;
		case 2: // JZ to
			if (result == 0) {
				this.pc = this.args[0];
			}
			break;
		case 3: // JNZ to
			if (result != 0) {
				this.pc = this.args[0];
			}
			break;
		case 4: // WAIT frames: this frame ends, and the next ones are skipped
			this.waitFrames = this.args[0];
			this.running = false;
			break;
		case 5: // SET var, value
			this.vars[this.args[0]] = this.args[1];
			break;
		case 6: // ADD var, value: the result is the new value
			return this.vars[this.args[0]] += this.args[1];
		case 7: // OR var, bits
			this.vars[this.args[0]] |= this.args[1];
			break;
		case 8: // GSET global, value
			Stats.values[this.args[0]] = this.args[1];
			break;
		case 9: // GADD global, value: the result is the new value
			return Stats.values[this.args[0]] += this.args[1];
		case 10: // ON event, to
			if (this.event == this.args[0]) {
				this.event = -1;
				this.pc = this.args[1];
			}
			break;
		case 11: // LOAD var, global
			this.vars[this.args[0]] = Stats.values[this.args[1]];
			break;
		}
		return result;
	}

	public abstract int runOpcode(int opcode);
}
