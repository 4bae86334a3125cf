/*
 * Game state machine that both moves between states and draws each one. GameCanvas.paint calls
 * updateState(), which applies a state queued through next_state, resets the animation counters
 * and runs that state's entry actions; render() then draws the current state and reads
 * GameCanvas.currentKey to queue the next one. old_state remembers the previous state so the
 * pause, volume and help screens can return to it. While ScreenManager.active is positive,
 * ScreenManager draws instead of the state. initGame() and loadScenes() must run before the first
 * render, because the menus use the loaders and scenes they create.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLogic
{
	/**
	 * next_state -1 means no change is queued; old_state is the state left at the last transition.
	 */
	private static int
            current_state,
            next_state = -1,
            old_state = -1;
        /**
         * s_select is the menu cursor, page_cnt the current help page, page_size the page count
         * and item_cnt the help entry count.
         */
        private int
                s_select,
                page_size,
                page_cnt,
                item_cnt;
        /**
         * Menu labels packed as 7-character slots; a label is slot n, characters 7n to 7n+6.
         * handleSelector rewrites character 27, the last one of slot 3, to show sound on or off.
         */
        private StringBuffer s_list = new StringBuffer(" 超级炸弹人  经典炸弹人 游 戏 帮 助音效    开退 出 游 戏 天地游专区 游戏积分 查询继 续 游 戏提     示试 玩 一 次买  炸  弹买  火  焰");
	private static Scene	scene_title;
	static Scene		scene_settings,scene_mainmenu;
	static int			frame_anim2;
	static int			frame_anim1;
	private GameBoard	game;
        private Sprites      s_fonts;
	private ImageLoader	loader;
	Sprites				counters;
	public ScreenManager	screen;

	public GameLogic(GameCanvas canvas)
	{
		// 游戏还没加载出来,此处进入的是Loader:
		current_state = -1;
	}

	public final void initGame() throws IOException
	{
		// The save buffer has to be loaded before ScreenManager and the menus read it.
		GameCanvas.loadRecords();

		screen = new ScreenManager(this);

		game = new GameBoard(this);

		// 加载背景和前景
                ImageLoader res_loader = new ImageLoader('r',0,0);
		// The following images and data blocks are read one after another from res_loader before
		// finish().
		screen.load(res_loader);

		game.backgroundImage = res_loader.nextImage();
		game.foregroundImage = res_loader.nextImage();

		SpriteRenderer.init(res_loader.nextData());
		Camera.init(res_loader.nextData());
		game.cursor         = new CursorInput(res_loader.nextData());
                s_fonts          = new Sprites(res_loader.nextData());

		// 每页10项,计算页数
                item_cnt = s_fonts.count;
		// Ceiling division into pages of 10; for example 23 entries gives 2, plus 1 for the
		// remainder, so 3 pages.
		page_size = s_fonts.count / 10;
		if(item_cnt % 10 != 0)
			page_size ++;
		counters = new Sprites(res_loader.nextData());

		res_loader.finish();
		game.soundPlayer = new ImageLoader('p',27,27);
		game.soundPlayer.finish();
		loader = new ImageLoader('s',11,11);
		loader.finish();

		game.effectPlayer = loader;
	}
        public final void loadScenes() throws IOException
        {
		scene_title    = new Scene(0);
		scene_settings = new Scene(101);
		scene_mainmenu = new Scene(2);

		game.levelLoader = new ImageLoader('m',0,0);
		game.levelLoader.finish();

		ScriptRunner.init();
	}

	public final void updateState()
	{
		// Returns unless a change is queued, so entry actions run once per transition.
		if(next_state < 0)
			return;

		// Kept for states that return to wherever they were opened from.
		old_state = current_state;
		current_state = next_state;
		next_state = -1;
		// Each state's animation restarts from frame 0.
		frame_anim2 = 0;
		frame_anim1 = 0;

		switch(current_state)
		{
		case 0:
			// The title scene plays looped; with volume 0, pushScene does nothing.
			GameCanvas.pushScene(scene_title);
			return;

		case 2:
			s_select = 0;
			return;

		case 4:
			page_cnt = 0;
			return;
		case 5:
			return;
		case 10:
			game.initTiles();
			return;
		case 16:
			return;
		case 17:
			return;
		case 18:
		case 19:
			// Entering either result screen resets both loaders.
			loader.reset(-1);
			game.soundPlayer.reset(-1);
			return;
		case 20:
			s_select = 0;
			break;
		default:
			break;
		}
	}

	public static void setNextState(int state)
	{
		next_state = state;
	}

	public static void drawLeftButton(String label, int intensity)
	{
		// 绘制左按钮
		GameCanvas.graphics.setColor(intensity);
		GameCanvas.graphics.drawString(label,6,201,Graphics.TOP|Graphics.LEFT);
	}

	public static void drawRightButton(String label, int intensity)
	{
		// 绘制右按钮
		GameCanvas.graphics.setColor(intensity);
		GameCanvas.graphics.drawString(label,170,201,Graphics.TOP|Graphics.RIGHT);
	}

	// 每帧绘制
	public final void render(Graphics g)
	{
		// An open ScreenManager overlay replaces the whole state drawing.
		if(ScreenManager.active > 0)
		{
			screen.paint(g);
			return;
		}

		switch(current_state)
		{
		case 0:
		{
			// Four quarter images at x 0/88 and y 0/110 tile the 176×220 screen; several menu
			// states reuse this.
			g.drawImage(loader.getImage(2) ,0     , 0   ,Graphics.TOP |Graphics.LEFT);
			g.drawImage(loader.getImage(3) ,88     , 0   ,Graphics.TOP |Graphics.LEFT);
			g.drawImage(loader.getImage(4) ,0     , 110,Graphics.TOP |Graphics.LEFT);
			g.drawImage(loader.getImage(5) ,88     , 110,Graphics.TOP |Graphics.LEFT);
			// 12-frame cycle used to pick the animated sprite frame.
			frame_anim1 = (frame_anim1 + 1) % 12;
                        g.drawImage(game.soundPlayer.getImage(26) ,88     , 1   ,Graphics.TOP|Graphics.HCENTER);
                        SpriteRenderer.draw(game.soundPlayer,SpriteRenderer.frameStart[30] + frame_anim1 + 1, 96,184);
	    frame_anim2 = (frame_anim2 + 1) &7;
                        GameLogic.drawOutlinedText(GameCanvas.graphics,"按任意键开始",88, 166,Graphics.TOP|Graphics.HCENTER,0,16777215);
			// Any key leaves the title: the looped scene stops and the main menu is queued.
			if(GameCanvas.currentKey != 268435455)
			{
				GameCanvas.popScene();
				next_state = 2;
			}
			return;
		}

		case 1:
			GameCanvas.fillScreen(16777215);
                        // Trial info screen: the confirm group (-6, -5, 53) starts level 9 and -7
                        // returns to the menu.
                        switch(GameCanvas.currentKey)
			{
			case -7:
				next_state = 2;
				break;
                                case -6:
                                case  -5:
			case  53:
				game.setLevel(9);
				break;
			}
			g.setColor(0);
			g.drawString("本游戏提供一次简单试",88,55,Graphics.TOP|Graphics.HCENTER);
			g.drawString("玩,开启\"经典炸弹人\"",88,73,Graphics.TOP|Graphics.HCENTER);
			g.drawString("和\"超级炸弹人\"会有",88,91,Graphics.TOP|Graphics.HCENTER);
			g.drawString("更多精彩关卡和火爆",88,109,Graphics.TOP|Graphics.HCENTER);
			g.drawString("刺激的内容等你来挑战",88,127,Graphics.TOP|Graphics.HCENTER);
                        drawLeftButton("确认",0);
                        drawRightButton("返回",0);
                        return;
		case 2:
		{
                        g.drawImage(loader.getImage(2) ,0     , 0   ,Graphics.TOP |Graphics.LEFT);
			g.drawImage(loader.getImage(3) ,88     , 0   ,Graphics.TOP |Graphics.LEFT);
			g.drawImage(loader.getImage(4) ,0     , 110,Graphics.TOP |Graphics.LEFT);
			g.drawImage(loader.getImage(5) ,88     , 110,Graphics.TOP |Graphics.LEFT);
                        int selection_menu;
                        // Byte 2 of the save chooses between a 7-entry and a 6-entry menu, each
                        // with its own packed slot list.
                        if(GameCanvas.readByte(33) == 0)
                                selection_menu = handleSelector(g,7,70590489,20,5);
                        else
                                selection_menu = handleSelector(g,6,4411905,20,5);
			switch(selection_menu)
			{
                        case 0:
                                // The counter at bytes 20 to 23 decides between screen 2 and
                                // starting this level directly.
                                if(GameCanvas.readBits(196,2) == 0)
                                        screen.show(2,false,false);
				else
                                        game.setLevel(selection_menu);
				break;
                        case 1:
                                // The counter at bytes 16 to 19 (base 12, width 4, index 1)
                                // controls this entry the same way.
                                if(GameCanvas.readBits(196,1) == 0)
					screen.show(1,false,false);
				else
                                        game.setLevel(selection_menu);
				break;
			case 2:
                                // Opens the help pages; their back key returns through old_state.
                                next_state = 4;
				break;

			case 3:
                                GameCanvas.toggleSound(scene_settings);
				break;

			case 4:
                                Config.state = 0;
				screen.action = 262;
                                ScreenManager.open(17413);
				break;

			case 5:
                                Config.state = 0;
                                screen.action = 6;
				ScreenManager.open(17413);
				break;

			// Returned value 9 leads to the trial info screen. The values -1 (no choice) and -2
			// (back) do nothing.
			case 9:
                                next_state = 1;
				break;
			}
			return;
		}

		case 4:
                        renderPagedList(g);
			return;
		case 5:
			return;
		case 6:
                        switch(GameCanvas.currentKey)
                        {
                        case -7:
                            next_state = 2;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // Resume returns to the state that opened the pause.
                            next_state = old_state;
                            break;
                        }
                        g.setColor(16777185);
			g.fillRect(0, 92,176,20);
			g.fillRect(0,199,176,20);
			g.setColor(0);
			g.drawString("暂        停",88,93,Graphics.TOP|Graphics.HCENTER);
                        drawLeftButton("继续",0);
                        drawRightButton("退出",0);
			return;

		case 7:
		{
			g.drawImage(loader.getImage(2) ,0     , 0   ,Graphics.TOP |Graphics.LEFT);
			g.drawImage(loader.getImage(3) ,88     , 0   ,Graphics.TOP |Graphics.LEFT);
			g.drawImage(loader.getImage(4) ,0     , 110,Graphics.TOP |Graphics.LEFT);
			g.drawImage(loader.getImage(5) ,88     , 110,Graphics.TOP |Graphics.LEFT);
			switch(GameCanvas.currentKey)
			{
			case -7:
                                // Both choices go to the title state; the volume chosen here
                                // decides whether its looped scene plays.
                                GameCanvas.volume = 0;//关闭音效(sound off)
                                next_state = 0;
				break;

			case -6:
			case -5:
			case 53:
                                GameCanvas.volume = 100;	//打开音效(sound on)
                                next_state = 0;
				break;
			}
			frame_anim1 = (frame_anim1 + 1) % 12;
			SpriteRenderer.draw(game.soundPlayer,SpriteRenderer.frameStart[30] + frame_anim1 + 1,96,146);

                        drawOutlinedText(GameCanvas.graphics,"要打开音效吗?",88,128,Graphics.TOP|Graphics.HCENTER,0,16777215);
                        drawLeftButton("打开",0);
                        drawRightButton("关闭",0);
			break;
		}

		case 8:
                        GameCanvas.fillScreen(0);
			g.setColor(16777215);
                        g.drawString("声音大小",88,92,Graphics.TOP|Graphics.HCENTER);
			// Shown as steps 0 to 5 (volume / 20).
			g.drawString("<      "+(GameCanvas.volume / 20)+"      >",88,128,Graphics.TOP|Graphics.HCENTER);

			switch(GameCanvas.currentKey)
			{
			case -6:
			case -5:
			case 53:
                                next_state = old_state;
				break;
			case -4:
			case  54: //or key_right
				// Left and right move in steps of 20, clamped to 0 to 100.
				if((GameCanvas.volume += 20) > 100)
					GameCanvas.volume = 100;
				break;
			case -3:
			case  52: //or key_left
				if((GameCanvas.volume -= 20) < 0)
					GameCanvas.volume = 0;
				break;
			}
			return;

		case 9:
			return;
		case 10:
			game.drawOverlay(g);
			return;
		case 15:
			game.drawMessage(g);
			return;
		case 16:
			game.handleInput();
			game.updateTiles();
			game.drawWorld(g);
			return;
		case 17:
			game.drawLoadScreen(g);
			return;
		case 18:
			g.drawImage(loader.getImage(2) ,0     , 0   ,Graphics.TOP |Graphics.LEFT);
			g.drawImage(loader.getImage(3) ,88     , 0   ,Graphics.TOP |Graphics.LEFT);
			g.drawImage(loader.getImage(4) ,0     , 110,Graphics.TOP |Graphics.LEFT);
			g.drawImage(loader.getImage(5) ,88     , 110,Graphics.TOP |Graphics.LEFT);
			g.drawImage(loader.getImage(6) ,88     , 110,Graphics.VCENTER |Graphics.HCENTER);
			switch(GameCanvas.currentKey)
			{
			case -7:
			case -6:
			case -5:
			case 53:
				next_state = 2;
				break;
			}
			return;
		case 19:
			g.drawImage(loader.getImage(2) ,0     , 0   ,Graphics.TOP |Graphics.LEFT);
			g.drawImage(loader.getImage(3) ,88     , 0   ,Graphics.TOP |Graphics.LEFT);
			g.drawImage(loader.getImage(4) ,0     , 110,Graphics.TOP |Graphics.LEFT);
			g.drawImage(loader.getImage(5) ,88     , 110,Graphics.TOP |Graphics.LEFT);
			g.drawImage(loader.getImage(7) ,88     , 110,Graphics.VCENTER |Graphics.HCENTER);
			// Level 9 is the trial level started from state 1; it offers no revive, and confirm
			// returns to the menu.
			if(game.level != 9)
				drawLeftButton("复活",0);
			drawRightButton("结束",0);
			switch(GameCanvas.currentKey)
			{
			case -7:
				next_state = 2;
				break;
			case -6:
			case -5:
			case 53:
				if(game.level != 9)
					screen.show(5,false,false);
				else
					next_state = 2;
				break;
			}
			return;
		case 20:
			game.drawMenu(g);
			return;
		case 21:
			game.drawFadeOut(g);
			return;
		case 22:
			game.drawFadeIn(g);
			return;
		}
	}

	private void renderPagedList(Graphics g)
	{
          	// Left and right stop at the first and last page, without wrapping.
          	switch(GameCanvas.currentKey)
		{
		case -7:
                        next_state = old_state;
			break;

		case -4:
		case  54:
			page_cnt = GameCanvas.wrapIncrement(page_cnt,page_size,false);
			break;

		case -3:
		case  52:
			page_cnt = GameCanvas.wrapDecrement(page_cnt,page_size,false);
			break;
		}
		g.setColor(16777185);
		g.fillRect(0, 0 ,176,220);
		g.setColor(14803455);
		g.drawRect(1, 1, 173, 198);
		g.setColor(0);
		// Arrow marks are drawn only on sides that have another page.
		if(page_cnt > 0)
		{
			g.drawLine(6, 110,6, 104);
			g.drawLine(5, 110,2, 107);
			g.drawLine(2, 107,5, 104);
		}
		if(page_cnt<(page_size - 1))
		{
			g.drawLine(169, 110,169,104);
			g.drawLine(170,110,173,107);
			g.drawLine(173,107,170,104);
		}
		int __y = 7;
		// First entry shown is page_cnt*10; page 2 shows entries 20 to 29, fewer on the last page.
		int __8 = page_cnt * 10,__s=0;
		while((__s < 10) && (__8<item_cnt))
		{
			g.drawString(s_fonts.getText(__8),10, __y, Graphics.TOP |Graphics.LEFT);
                        __y += 18;
			++ __8;
			__s++;
		}
		// Footer in the form "- 2/3 -", using a 1-based page number.
		g.drawString("- "+(page_cnt + 1)+"/"+page_size+" -",88,202,Graphics.TOP|Graphics.HCENTER);
		drawRightButton("返回",0);
	}

	// 菜单选择器: 返回选中项, -1 未选择, -2 返回键
	final int handleSelector(Graphics g,int __r, int quote, int __y, int itemOnScreen)
	{
		// Returns the slot number chosen from quote, -1 when nothing was chosen this frame, or -2
		// for the back key; __r is the entry count and the cursor wraps around it.
		int result = -1;
                switch(GameCanvas.currentKey)
		{
		case -7:
			result = - 2;
			break;

		case -6:
		case -5:
		case 53:
                    GameCanvas.replaceScene(scene_mainmenu);
			// quote packs one 4-bit slot number per entry; entry s_select uses bits 4*s_select to
			// 4*s_select+3, so entry 2 reads bits 8 to 11.
			result = (quote >> (s_select << 2)) &15;
			break;

		case -2:
		case 56:
			//向下键
			s_select = GameCanvas.wrapIncrement(s_select,__r,true);
			break;

                case -1:                        //向上键
		case  50:                       //键盘2代替上键
                        s_select = GameCanvas.wrapDecrement(s_select,__r,true);
			break;
		}
		// Updated every frame, so the label follows volume changes immediately.
		s_list.setCharAt(27,(GameCanvas.volume != 0) ? '开' : '关');

		//
		// draw visible items:
		//
		frame_anim1 = (frame_anim1 + 1) % 12;
                String __stringtinstring = s_list.toString();
                int __inputinstring = 0;
                // With 5 rows visible and s_select 6, drawing starts at entry 2, so the cursor
                // stays on the last row.
                if(itemOnScreen > 0)                       // 滚动,使选中项保持可见
		{
                    if(s_select >= itemOnScreen)
                            __inputinstring =(s_select - itemOnScreen + 1);
		}

                // A negative itemOnScreen draws all __r entries without scrolling.
                for(int i = __inputinstring ; i< (itemOnScreen < 0 ? __r :(itemOnScreen+__inputinstring)); i++)
		{
                    int r_r = __y;
                    // Only the selected row's sprite animates; the others show the base frame.
                    SpriteRenderer.draw(game.soundPlayer,SpriteRenderer.frameStart[30] + ((s_select == i) ? frame_anim1 + 1 : 0)
			,96,r_r + 18);
                    // The slot number from quote picks the label's 7-character slice of s_list.
                    drawOutlinedText(g,__stringtinstring.substring(((quote >> (i << 2)) &15) * 7,((quote >> (i << 2)) &15) * 7 + 7),88,r_r,Graphics.TOP|Graphics.HCENTER,0,16777215);
                    __y += 30;
                }
                return result;
	}

	//画描边文字
	public static void drawOutlinedText(Graphics gfx, String str, int x, int y, int anchor, int _x, int color)
        {
		// Four black copies offset by one pixel form the outline under the colored text.
		gfx.setColor(0);
		gfx.drawString(str, x - 1, y, anchor);
		gfx.drawString(str, x + 1, y, anchor);
		gfx.drawString(str, x, y - 1, anchor);
		gfx.drawString(str, x, y + 1, anchor);
		gfx.setColor(color);
		gfx.drawString(str, x, y, anchor);
	}

	// 用数字图片绘制数字
	public static int drawNumber(Graphics g, Image i, int x, int y, int __charstring, int n1,boolean flag, int xalign, int ___, int _0)
	{
		// The digit string is left-padded to n1 characters with '0' or '@', depending on flag.
		String __charit = Long.toString(__charstring);                    // 将数字转换为字符串
                int v_l = __charit.length();                                       // 数字的长度
		if(n1 > v_l)
		{
			// 左侧补位到 n1 位
			String zero_1 = "@@@@@@@@@@@@@@@@";
			if(flag)                                                    // 用"0"补位
				zero_1 = "0000000000000000";
			__charit = zero_1.substring(0,n1 - v_l) + __charit;
			v_l = n1;
		}
		// Uses the MIDP anchor bits HCENTER (1), LEFT (4) and RIGHT (8). Three digits centered on
		// x=88 start at 76, and right-aligned at 88 they start at 64.
		switch(xalign&(0x08|0x04|0x01))
		{
		case 0x01:
                        x -=(v_l * 8 >> 1);
			break;
		case 0x08:
                        x -=(v_l * 8);
			break;
		}
		int xx = x;
		g.setClip(x,y,v_l * 8 ,14);
		int __charindex = 0;
		while(__charindex < v_l)
		{
                        // The glyph image is a vertical strip of 14-pixel rows; shifting it up by
                        // (char - '0') * 14 brings that row into the 8×14 clip cell.
                        g.drawImage(i,x,y -((__charit.charAt(__charindex)) - 48) * 14, Graphics.TOP |Graphics.LEFT);
			x += 8;
			++ __charindex;
		}
		g.setClip(0,0,176,220);
		return xx;
	}

        public final void selectItem(int selection)
	{
		// The counter at bytes 4 to 7 counts every purchase.
		GameCanvas.writeBits(GameCanvas.readBits(68,0) + 1,68,0);
		// Per-item counter at bytes 12+4*selection, the same counters the main menu reads for
		// entries 0 and 1.
		GameCanvas.writeBits(GameCanvas.readBits(196,selection) + 1,196,selection);

		switch(selection)
		{
		case 3:
                    game.spawnCount ++;
			break;

		case 4:
			ScriptRunner.values[3] += 2;
			break;
		case 5:
			game.difficulty = 2;
                        game.resetLevel();
			break;
		}
		GameCanvas.saveRecords();
	}

	public static void toggleSound(int __s)
	{
		// The counter at bytes 8 to 11 is incremented and saved at once.
		GameCanvas.writeBits(GameCanvas.readBits(132,0) + 1,132,0);
		ScreenManager.open(0);
		GameCanvas.saveRecords();
	}
}
