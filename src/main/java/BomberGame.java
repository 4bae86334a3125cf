/*
 * Runs the game's screen state machine. requestState records a wanted state, updateState applies
 * it at the start of the next frame, and draw then paints that state and reads the key for the
 * frame. Menu, help, sound, pause and result screens are handled here. Play screens are passed to
 * the TileGame, and whenever GameScreen.state is positive, GameScreen takes over painting.
 * loadResources must run before initScenes and before any drawing, because draw and updateState
 * use the banks and objects it creates. The class also holds drawing helpers for labels, outlined
 * text and image-strip numbers, and updates saved counters in applyPurchase.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BomberGame {
	private TileGame game;
	private ImageBank helpTexts;
	private ImageBank2 menuImages;
	ImageBank powerUpTexts;
	public GameScreen screen;
	private int page;
	private int pageCount;
	private int helpCount;
	private StringBuffer optionText;
	private int selected;
	/**
	 * Stays -1 until the first request is applied, so draw matches no case before then; it is
	 * static, so draw and updateState share it.
	 */
	private static int currentState;
	/**
	 * -1 means no change is waiting; a second requestState in the same frame overwrites the first.
	 */
	private static int pendingState = -1;
	/**
	 * The state left by the last transition; the help, pause and volume screens return to it.
	 */
	private static int previousState = -1;
	/**
	 * Both counters are cleared on every state change; the title screen cycles blinkFrame through
	 * 0..7 and animFrame through 0..11.
	 */
	static int blinkFrame;
	static int animFrame;
	private static Scene titleScene;
	static Scene soundScene, gameScene;

	public BomberGame(GameEngine engine) {
		// 7-character menu labels, selected by index in drawOptions
		this.optionText = new StringBuffer("  \u8d85\u7ea7\u70b8\u5f39\u4eba  \u7ecf\u5178\u70b8\u5f39\u4eba   \u6e38\u620f\u5e2e\u52a9\u97f3\u6548    \u5f00   \u9000\u51fa\u6e38\u620f  \u5929\u5730\u6e38\u4e13\u533a \u6e38\u620f\u79ef\u5206\u67e5\u8be2   \u7ee7\u7eed\u6e38\u620f\u63d0     \u793a   \u8bd5\u73a9\u4e00\u6b21\u4e70  \u70b8  \u5f39\u4e70  \u706b  \u7130");
		// No state is current until updateState applies the first request made by the loader.
		currentState = -1;
	}

	/**
	 * Opens the save records first, then builds the screen and game objects and fills them from
	 * one bank; the openStream reads happen in this fixed sequence before that bank is closed.
	 */
	public final void loadResources() throws IOException {
		GameEngine.loadRecords();
		this.screen = new GameScreen(this);
		this.game = new TileGame(this);
		final ImageBank2 imageBank2 = new ImageBank2('r', 0, 0);
		screen.loadData(imageBank2);
		game.digitFont = imageBank2.toImage();
		game.spriteSheet = imageBank2.toImage();
		Tile.load(imageBank2.openStream());
		TileMap.loadTiles(imageBank2.openStream());
		game.status = new Status(imageBank2.openStream());
		this.helpTexts = new ImageBank(imageBank2.openStream());
		this.helpCount = helpTexts.count;
		// Each page holds ten lines and a remainder adds a page, so 23 help lines give 2 + 1 = 3
		// pages.
		this.pageCount = this.helpTexts.count / 10;
		if (this.helpCount % 10 != 0) {
			++this.pageCount;
		}
		this.powerUpTexts = new ImageBank(imageBank2.openStream());

		imageBank2.close();
		(game.spriteBank = new ImageBank2('p', 27, 27)).close();
		(this.menuImages = new ImageBank2('s', 8, 8)).close();
		game.menuImages = this.menuImages;
	}

	/**
	 * Creates the three sound scenes and the map bank; it must follow loadResources because it
	 * writes into the TileGame made there.
	 */
	public final void initScenes() throws IOException {
		titleScene = new Scene(0);
		soundScene = new Scene(101);
		gameScene = new Scene(2);
		(this.game.mapSource = new ImageBank2('m', 0, 0)).close();
		Stats.init();
	}

	/**
	 * Called once per frame before draw and acts only on a pending request, so calling it again
	 * without a new requestState does nothing. It saves the outgoing state and clears the frame
	 * counters before the per-state setup.
	 */
	public final void updateState() {
		if (pendingState < 0) {
			return;
		}
		previousState = currentState;
		currentState = pendingState;
		pendingState = -1;
		animFrame = 0;
		blinkFrame = 0;
		switch (currentState) {
		case 0: {
			GameEngine.startScene(BomberGame.titleScene);
			break;
		}
		case 2: {
			this.selected = 0;
			break;
		}
		case 4: {
			this.page = 0;
			break;
		}
		case 10: {
			this.game.initBoard();
			break;
		}
		case 18:
		case 19: {
			this.menuImages.unload(-1);
			this.game.spriteBank.unload(-1);
			break;
		}
		case 20: {
			this.selected = 0;
			break;
		}
		}
	}

	/**
	 * Only records the request; the state changes at the next updateState, so code after this call
	 * in draw still runs under the old state.
	 */
	public static void requestState(final int pendingState) {
		BomberGame.pendingState = pendingState;
	}

	public static void drawLeftLabel(final String text, final int color) {
		GameEngine.graphics.setColor(color);
		GameEngine.graphics.drawString(text, 6, 146, 20);
	}

	public static void drawRightLabel(final String text, final int color) {
		GameEngine.graphics.setColor(color);
		GameEngine.graphics.drawString(text, 122, 146, 24);
	}

	/**
	 * While GameScreen.state is positive, the normal state is neither drawn nor given keys here.
	 * Each case reads GameEngine.currentKey, which holds a press for one frame only, so every key
	 * action fires once.
	 */
	public final void draw(final Graphics graphics) {
		if (GameScreen.state > 0) {
			this.screen.paint(graphics);
			return;
		}
		switch (BomberGame.currentState) {
		case 1: {
			GameEngine.fillScreen(16777215);
			// Across these screens, keys -5, 53 and -6 act as confirm, and -7 as the right-label
			// key.
			if (GameEngine.currentKey == -5 || GameEngine.currentKey == 53 || GameEngine.currentKey == -6) {
				// Mode 9 is checked again on the state-19 screen, where it removes the left
				// action.
				this.game.startGame(9);
			} else if (GameEngine.currentKey == -7) {
				requestState(2);
			}
			graphics.setColor(0);
			graphics.drawString("\u672c\u6e38\u620f\u63d0\u4f9b\u4e00\u6b21\u7b80", 64, 1, 17);
			graphics.drawString("\u5355\u8bd5\u73a9,\u5f00\u542f\"\u7ecf\u5178", 64, 14, 17);
			graphics.drawString("\u70b8\u5f39\u4eba\"\u548c\"\u8d85\u7ea7", 64, 27, 17);
			graphics.drawString("\u70b8\u5f39\u4eba\"\u4f1a\u6709\u66f4\u591a", 64, 40, 17);
			graphics.drawString("\u5185\u5bb9\u7b49\u4f60\u6765\u6311\u6218", 64, 53, 17);
			drawLeftLabel("\u786e\u8ba4", 0);
			drawRightLabel("\u8fd4\u56de", 0);
			return;
		}
		case 7: {
			graphics.drawImage(this.menuImages.getImage(2), 0, 0, 20);
			if (GameEngine.currentKey == -5 || GameEngine.currentKey == 53 || GameEngine.currentKey == -6) {
				// Confirm sets full volume and -7 silences sound before the title; startScene
				// plays nothing at volume 0.
				GameEngine.soundVolume = 100;
				requestState(0);
			} else if (GameEngine.currentKey == -7) {
				GameEngine.soundVolume = 0;
				requestState(0);
			}
			drawShadowText(GameEngine.graphics, "\u8981\u6253\u5f00\u97f3\u6548\u5417?", 64, 93, 17, 0, 16777215);
			drawLeftLabel("\u6253\u5f00", 0);
			drawRightLabel("\u5173\u95ed", 0);
			return;
		}
		case 8: {
			GameEngine.fillScreen(0);
			graphics.setColor(16777215);
			graphics.drawString("\u58f0\u97f3\u5927\u5c0f", 64, 67, 17);
			// Volume moves in steps of 20, so the shown figure volume/20 runs 0..5.
			graphics.drawString(new StringBuffer().append("<      ")
					.append(GameEngine.soundVolume / 20).append("      >").toString(), 64, 93, 17);
			if (GameEngine.currentKey == -5 || GameEngine.currentKey == 53 || GameEngine.currentKey == -6) {
				requestState(previousState);
				return;
			}
			// The compound assignment changes the volume even when the test is false; only the
			// clamp branch returns early. From 0, a left press gives -20, which is clamped back to
			// 0.
			if ((GameEngine.currentKey == -3 || GameEngine.currentKey == 52)
					&& (GameEngine.soundVolume -= 20) < 0) {
				GameEngine.soundVolume = 0;
				return;
			}
			if ((GameEngine.currentKey == -4 || GameEngine.currentKey == 54)
					&& (GameEngine.soundVolume += 20) > 100) {
				GameEngine.soundVolume = 100;
				return;
			}
			break;
		}
		case 16: {
			this.game.handleInput();
			this.game.updateTiles();
			this.game.drawGame(graphics);
			return;
		}
		case 17: {
			this.game.loadLevelFrame(graphics);
			return;
		}
		case 10: {
			this.game.drawGameOver(graphics);
			return;
		}
		case 20: {
			this.game.drawChoiceMenu(graphics);
			return;
		}
		case 22: {
			this.game.drawFailIris(graphics);
			return;
		}
		case 21: {
			this.game.drawIrisOut(graphics);
			return;
		}
		case 19: {
			graphics.drawImage(this.menuImages.getImage(2), 0, 0, 20);
			graphics.drawImage(this.menuImages.getImage(4), 64, 80, 3);
			// In mode 9 there is no left action: confirm goes back to the menu just like -7.
			if (this.game.mode != 9) {
				drawLeftLabel("\u590d\u6d3b", 0);
			}
			drawRightLabel("\u7ed3\u675f", 0);
			if (GameEngine.currentKey == -5 || GameEngine.currentKey == 53 || GameEngine.currentKey == -6) {
				if (this.game.mode != 9) {
					this.screen.enter(5, false, false);
					return;
				}
				requestState(2);
				return;
			} else if (GameEngine.currentKey == -7) {
				requestState(2);
				return;
			}
			break;
		}
		case 18: {
			graphics.drawImage(this.menuImages.getImage(2), 0, 0, 20);
			graphics.drawImage(this.menuImages.getImage(3), 64, 80, 3);
			if (GameEngine.currentKey == -5 || GameEngine.currentKey == 53 || GameEngine.currentKey == -6
					|| GameEngine.currentKey == -7) {
				requestState(2);
				return;
			}
			break;
		}
		case 6: {
			if (GameEngine.currentKey == -5 || GameEngine.currentKey == 53 || GameEngine.currentKey == -6) {
				requestState(previousState);
			} else if (GameEngine.currentKey == -7) {
				requestState(2);
			}
			graphics.setColor(16777185);
			graphics.fillRect(0, 67, 128, 15);
			graphics.fillRect(0, 144, 128, 15);
			graphics.setColor(0);
			graphics.drawString("\u6682        \u505c", 64, 68, 17);
			drawLeftLabel("\u7ee7\u7eed", 0);
			drawRightLabel("\u9000\u51fa", 0);
			return;
		}
		case 15: {
			this.game.drawHelpPage(graphics);
			return;
		}
		case 0: {
			graphics.drawImage(this.menuImages.getImage(2), 0, 0, 20);
			++BomberGame.animFrame;
			BomberGame.animFrame %= 12;
			graphics.drawImage(this.game.spriteBank.getImage(26), 64, 1, 17);
			++blinkFrame;
			// Masking to 0..7 shows the prompt on frames 0..3 and hides it on 4..7.
			blinkFrame &= 0x7;
			if (blinkFrame < 4) {
				drawShadowText(GameEngine.graphics, "\u6309\u4efb\u610f\u952e\u5f00\u59cb", 64, 121, 17, 0,
						16777215);
			}
			// Any key leaves the title, not only confirm; 268435455 is the value GameEngine stores
			// when nothing was pressed this frame.
			if (GameEngine.currentKey != 268435455) {
				GameEngine.stopScene();
				requestState(2);
				return;
			}
			break;
		}
		case 4: {
			switch (GameEngine.currentKey) {
			case -4:
			case 54: {
				// Help paging clamps instead of wrapping, so pressing right on the last page stays
				// there.
				this.page = GameEngine.wrapNext(this.page, this.pageCount, false);
				break;
			}
			case -3:
			case 52: {
				this.page = GameEngine.wrapPrev(this.page, this.pageCount, false);
				break;
			}
			case -7: {
				requestState(previousState);
				break;
			}
			default:
				break;
			}
			graphics.setColor(16777185);
			graphics.fillRect(0, 0, 128, 160);
			graphics.setColor(14803455);
			graphics.drawRect(1, 1, 125, 143);
			graphics.setColor(0);
			// An arrow is drawn on each side only when a page lies in that direction.
			if (this.page > 0) {
				graphics.drawLine(6, 80, 6, 74);
				graphics.drawLine(5, 80, 2, 77);
				graphics.drawLine(2, 77, 5, 74);
			}
			if (this.page < this.pageCount - 1) {
				graphics.drawLine(121, 80, 121, 74);
				graphics.drawLine(122, 80, 125, 77);
				graphics.drawLine(125, 77, 122, 74);
			}
			int y = 7;
			int line = this.page * 10;
			// Lines are 13 pixels apart from y 7, so ten lines end at y 124, inside the frame
			// drawn down to y 144. The last page stops at helpCount.
			for (int i = 0; i < 10; ++i) {
				if (line >= this.helpCount) {
					break;
				}
				graphics.drawString(this.helpTexts.getText(line), 10, y, 20);
				y += 13;
				++line;
			}
			graphics.drawString(new StringBuffer().append("- ").append(this.page + 1).append("/")
					.append(this.pageCount).append(" -").toString(), 64, 147, 17);
			drawRightLabel("\u8fd4\u56de", 0);
			return;
		}
		case 2: {
			graphics.drawImage(this.menuImages.getImage(2), 0, 0, 20);
			int n;
			// Save byte 2 (33 >> 4) picks the menu. The seven-row labels 70590489 (hex 4352019)
			// put label 9 in row 0, ahead of the six labels packed in 4411905 (hex 435201).
			if (GameEngine.readByte(33) == 0) {
				n = drawOptions(graphics, 7, 70590489, 10, 5);
			} else {
				n = drawOptions(graphics, 6, 4411905, 10, 5);
			}
			switch (n) {
			case 0: {
				// Descriptor 196 (0xC4) has width 4 and base 12, so slot 2 is the counter at bytes
				// 20..23; while it is zero, GameScreen page 2 opens instead of the game.
				if (GameEngine.readBits(196, 2) == 0) {
					this.screen.enter(2, false, false);
					return;
				}
				this.game.startGame(n);
				return;
			}
			case 1: {
				// The same check on slot 1, bytes 16..19.
				if (GameEngine.readBits(196, 1) == 0) {
					this.screen.enter(1, false, false);
					return;
				}
				this.game.startGame(n);
				return;
			}
			case 2: {
				requestState(4);
				return;
			}
			case 3: {
				GameEngine.toggleSound(BomberGame.soundScene);
				return;
			}
			case 5: {
				// Both entries reset SmsSender.sendState and switch GameScreen to state 17413;
				// they differ only in infoType.
				SmsSender.sendState = 0;
				this.screen.infoType = 6;
				GameScreen.setState(17413);
				return;
			}
			case 9: {
				requestState(1);
				return;
			}
			case 4: {
				SmsSender.sendState = 0;
				this.screen.infoType = 262;
				GameScreen.setState(17413);
				return;
			}
			default:
				break;
			}
			break;
		}
		}
	}

	/**
	 * Draws up to visible rows of the menu's rows (all when visible < 0), starting at y top and 24
	 * pixels apart.
	 * Returns the chosen label index, -2 for back or -1 for none.
	 */
	final int drawOptions(final Graphics graphics, final int rows, final int labels, final int top,
			final int visible) {
		// each 4-bit nibble of labels holds the label index of one menu row
		int choice = -1;
		// The key is handled before drawing, so the highlight already shows a move made this
		// frame.
		switch (GameEngine.currentKey) {
		case -7: {
			choice = -2;
			break;
		}
		case -5:
		case 53:
		case -6: {
			// Any confirm also starts the game scene through pushScene, whichever row is chosen.
			GameEngine.pushScene(gameScene);
			// Takes the nibble of the selected row: row 2 shifts labels right by 8.
			choice = labels >> (this.selected << 2) & 0xF;
			break;
		}
		case -1:
		case 50: {
			// Moving wraps, so a step back from row 0 lands on row rows - 1.
			this.selected = GameEngine.wrapPrev(this.selected, rows, true);
			break;
		}
		case -2:
		case 56: {
			this.selected = GameEngine.wrapNext(this.selected, rows, true);
			break;
		}
		}
		// Label 3 spans characters 21..27, so this sets its last character from the sound state
		// before the labels are cut.
		this.optionText.setCharAt(27, (GameEngine.soundVolume != 0) ? '\u5f00' : '\u5173');
		++animFrame;
		animFrame %= 12;
		final String labelText = this.optionText.toString();
		int first = 0;
		// Scrolls so the selection is the bottom visible row: with visible 5 and selected 6, rows
		// 2..6 are drawn.
		if (visible > 0 && this.selected >= visible) {
			first = this.selected - visible + 1;
		}
		int y = top;
		for (int i = first; i < ((visible < 0) ? rows : (visible + first)); ++i, y += 24) {
			// The selected row's sprite is offset by animFrame + 1, animating through 1..12; other
			// rows use the base frame Tile.frames[30].
			Tile.draw(this.game.spriteBank,
					Tile.frames[30] + ((this.selected == i) ? (animFrame + 1) : 0), 48, y + 13);
			// Each label is the 7-character slice at index * 7, right-aligned at x 98 (anchor 24
			// is TOP|RIGHT).
			drawShadowText(graphics, labelText.substring((labels >> (i << 2) & 0xF) * 7,
					(labels >> (i << 2) & 0xF) * 7 + 7), 98, y, 24, 0, 16777215);
		}
		return choice;
	}

	/**
	 * Draws the text four times in black, each offset by one pixel, then in color on top, giving a
	 * one-pixel outline. The anchor is passed through unchanged; outlineColor is not read.
	 */
	public static void drawShadowText(final Graphics graphics, final String text, final int x, final int y,
			final int anchor, final int outlineColor, final int color) {
		graphics.setColor(0);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Draws value using 8x14 digit cells cut from a vertical strip in source; cellWidth and
	 * cellHeight are not read. Returns the left x after alignment.
	 */
	public static int drawNumber(final Graphics graphics, final Image source, int x, final int y, final int value,
			final int digits, final boolean zeroPad, final int anchor, final int cellWidth, final int cellHeight) {
		String s = Long.toString(value);
		int length = s.length();
		// Pads to digits characters with '0' or '@'; at most 16 can be added. 42 with digits 5 and
		// zeroPad true becomes "00042", 40 pixels wide.
		if (digits > length) {
			s = ((zeroPad ? "0000000000000000" : "@@@@@@@@@@@@@@@@").substring(0, digits - length) + s);
			length = digits;
		}
		// Only HCENTER (1) and RIGHT (8) move x; VCENTER is masked out. A centred five-digit
		// number moves 40 >> 1 = 20 pixels left.
		switch (anchor & 0xD) {
		case 1: {
			x -= (length << 3) >> 1;
			break;
		}
		case 8: {
			x -= length << 3;
			break;
		}
		}
		final int left = x;
		// Clipping to the number's box lets each drawImage show one 8x14 cell of the strip.
		graphics.setClip(x, y, length << 3, 14);
		for (int i = 0; i < length; ++i, x += 8) {
			// Digit d sits d * 14 pixels down the strip, so the image is raised by that much; the
			// '@' pad is cell 16 ('@' - '0'), 224 pixels down.
			graphics.drawImage(source, x, y - ((s.charAt(i) - '0') * 14), 20);
		}
		// Restores the full-screen clip for later drawing.
		graphics.setClip(0, 0, 128, 160);
		return left;
	}

	/**
	 * Adds one to the 4-byte counter at bytes 4..7 (descriptor 68) and to slot n of descriptor 196
	 * at byte 12 + 4n, applies the effect for n of 3, 4 or 5, then writes the whole buffer to the
	 * store.
	 */
	public final void applyPurchase(final int n) {
		GameEngine.writeBits(GameEngine.readBits(68, 0) + 1, 68, 0);
		GameEngine.writeBits(GameEngine.readBits(196, n) + 1, 196, n);
		switch (n) {
		case 3: {
			++this.game.bombLimit;
			break;
		}
		case 4: {
			Stats.values[3] += 2;
			break;
		}
		case 5: {
			this.game.lives = 2;
			this.game.restartLevel();
			break;
		}
		}
		GameEngine.saveRecords();
	}

	/**
	 * Adds one to the counter at bytes 8..11 (descriptor 132), clears GameScreen state and saves
	 * the buffer.
	 */
	public static void recordAndClose(final int n) {
		GameEngine.writeBits(GameEngine.readBits(132, 0) + 1, 132, 0);
		GameScreen.setState(0);
		GameEngine.saveRecords();
	}
}
