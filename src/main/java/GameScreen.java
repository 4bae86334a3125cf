import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Shows one of two screens chosen by the static state: STATE_NOTICE draws the order screen and
 * STATE_INFO the info page. Any other value, 0 included, makes paint draw nothing.
 */
public final class GameScreen {

    private BomberGame owner;

    static final int STATE_NOTICE = 0x4401;
    static final int STATE_INFO = 0x4405;

    static int state = 0;

    private String channelId = "100";
    private String subId = "000000";
    public int infoType;

    private static int currentIndex;
    private int scrollOffset;
    private int blinkCounter;

    private short[] frameDelays;
    private byte[] prices;
    private byte[] discounts;
    private ImageBank textList;

    private String promoText = "\u514d\u8d39\u4e0b\u8f7d\u66f4\u591a|\u7cbe\u54c1\u6e38\u620f\u8bf7\u8bbf\u95ee|\u661f\u6cb3\u6e38\u620f\u4e13\u533a";
    private String baseUrl = "http://wap.portal.example/";
    private boolean sending;
    private String downloadUrl = "http://down2.portal.example/download.asp?f=user@pho&amp;url=wap.portal.example&amp;title=XingHe";
    private String featureText = "\u5168\u7403\u9996\u521b\u96c6\u6210\u89c6\u9891|\u64ad\u653e,WAP,WEB\u53cc\u7f51|\u6d4f\u89c8,\u6781\u901f\u4e0b\u8f7d\u7b49|\u529f\u80fd\u7684\u624b\u673a\u6d4f\u89c8\u5668";

    // -----------------------------------------------------------------------
    // Construction
    // -----------------------------------------------------------------------

    public GameScreen(BomberGame owner) throws IOException {
        // The channel id is left-padded with zeros to three characters, so "7" becomes "007". A
        // property longer than three characters makes substring throw.
        this.channelId = Gamelet.getProperty("CH-ID", "000");
        this.channelId = "000".substring(this.channelId.length()) + this.channelId;

        // Padded to six digits the same way, so "42" becomes "000042".
        this.subId = Gamelet.getProperty("SUB-ID", "000000");
        this.subId = "000000".substring(this.subId.length()) + this.subId;

        // This only happens when the padded id is still "000". In that case the id is taken from
        // the first three bytes of /chid.txt.
        if (this.channelId.equals("000")) {
            DataInputStream is = new DataInputStream(new String().getClass().getResourceAsStream("/chid.txt"));
            byte[] idBytes = new byte[3];
            is.read(idBytes);
            this.channelId = new String(idBytes);
            is.close();
        }

        // Slot 996 is written only while it still holds 0, so the first stored value is kept. It
        // stores tenths of a second, masked to a non-negative int.
        if (GameEngine.readBits(996, 0) == 0) {
            long nowMs = System.currentTimeMillis();
            GameEngine.writeBits((int) ((nowMs / 100L) & 0x7FFFFFFF), 996, 0);
        }

        this.owner = owner;
    }

    // -----------------------------------------------------------------------
    // Rendering
    // -----------------------------------------------------------------------

    public final boolean paint(Graphics g) {
        switch (state) {
        case STATE_NOTICE:
            drawNotice(g);
            break;
        case STATE_INFO:
            drawInfoPage(g);
            break;
        default:
            break;
        }

        // Always reports the screen as handled, even when nothing was drawn.
        return true;
    }

    /**
     * The low byte of infoType picks the content. 0xEE gives no text and no left key. 6 gives
     * promoText with a URL built from baseUrl, channelId and subId. 0xFF gives featureText and
     * downloadUrl. Any other low byte keeps both empty. An infoType of 256 or more changes the
     * right key label and makes leaving go through GameEngine.requestQuit instead of resetting state
     * to 0.
     */
    private void drawInfoPage(Graphics g) {
        GameScreen self = this;

        GameEngine.fillScreen(0);
        g.setColor(0x444547);
        g.fillRect(0, 144, 128, 16);
        g.setColor(0x18191B);
        g.fillRect(0, 152, 128, 8);
        g.setColor(0xF2F2F2);

        String text = "";
        String url = "";
        String leftLabel = null;

        if ((self.infoType & 0xFF) == 0xEE) {
            text = null;
            url = null;
            leftLabel = null;
        } else {
            leftLabel = "\u8bbf\u95ee(\u514d\u8d39)";
            if ((self.infoType & 0xFF) == 6) {
                text = self.promoText;
                url = self.baseUrl + self.channelId + ".aspx?sid=" + self.subId;
            }
            if ((self.infoType & 0xFF) == 0xFF) {
                text = self.featureText;
                url = self.downloadUrl;
            }
        }

        String[] lines = ImageBank.split(text, "|");
        for (int i = 0; i < lines.length; i++) {
            // Lines are 13 px apart from y = 2 and centred on x = 64. Anchor 17 is HCENTER | TOP.
            g.drawString(lines[i], 64, 2 + i * 13, 17);
        }

        BomberGame.drawLeftLabel(leftLabel, 0xEEEFF1);
        BomberGame.drawRightLabel(self.infoType >= 256 ? "\u9000\u51fa" : "\u8fd4\u56de", 0xEEEFF1);

        // Keys are handled only while sendState is 0. A sendState of 2 leaves the screen and 3
        // closes it.
        switch (SmsSender.sendState) {
        case 0:
            switch (GameEngine.currentKey) {
            case 0xFFFFFFF9:
                if (self.infoType >= 256) {
                    GameEngine.requestQuit();
                } else {
                    self.state = 0;
                }
                return;
            case 0xFFFFFFFA:
            case 0xFFFFFFFB:
            case 0x35:
                if (self.infoType >= 256) {
                    GameEngine.saveRecords();
                }
                SmsSender.openUrl(url);
                return;
            default:
                return;
            }
        case 1:
            return;
        case 2:
            GameEngine.requestQuit();
            return;
        case 3:
            self.state = 0;
            return;
        default:
            return;
        }
    }

    final void loadData(ImageBank2 src) throws IOException {
        GameScreen self = this;

        // Two separate streams are opened. The first is parsed as the text list. The second holds
        // six shorts, then six price bytes, then six discount bytes, so indexes must stay within 0
        // to 5.
        self.textList = new ImageBank(src.openStream());

        DataInputStream is = src.openStream();
        self.frameDelays = new short[6];
        self.prices = new byte[6];
        self.discounts = new byte[6];

        for (int i = 0; i < 6; i++) {
            self.frameDelays[i] = is.readShort();
        }
        is.readFully(self.prices);
        is.readFully(self.discounts);
    }

    public static void setState(int val) {
        state = val;
    }

    final boolean enter(int id, boolean flag1, boolean flag2) {
        GameScreen self = this;

        self.blinkCounter = 0;
        // Starting at 110, the clip height, puts scrolling text just below the visible box.
        self.scrollOffset = 110;
        SmsSender.sendState = 0;
        currentIndex = id;
        self.state = STATE_NOTICE;
        self.sending = false;
        return true;
    }

    /**
     * The notice text is cut into 8-character lines, 13 px apart. It scrolls when the line
     * estimate times 13 reaches 110. For example, 70 characters give 9 lines and 117 px, so the
     * text scrolls. 60 characters give 8 lines and 104 px, so it stays still.
     */
    private void drawNotice(Graphics g) {
        GameScreen self = this;

        GameEngine.fillScreen(0);
        g.setColor(0x444547);
        g.fillRect(0, 144, 128, 16);
        g.setColor(0x18191B);
        g.fillRect(0, 152, 128, 8);

        String noticeText = self.textList.getText(currentIndex);
        int textLen = noticeText.length();
        int charCount = 8;
        int lines = (textLen / charCount) + 1;

        boolean needsScroll = lines * 13 >= 110;
        int baseY = needsScroll ? 2 + self.scrollOffset : 2;

        // Text is clipped to rows 2 through 111. The full clip is restored afterwards.
        g.setClip(0, 2, 128, 110);
        g.setColor(0xF2F2F2);
        int y = baseY;
        for (int i = 0; i < textLen; i += charCount) {
            g.drawSubstring(noticeText, i, Math.min(charCount, textLen - i), 64, y, 17);
            y += 13;
        }
        g.setClip(0, 0, 128, 160);

        if (needsScroll) {
            // The text moves up 1 px per paint. Once y, just past the last line, falls below -11,
            // it restarts at 110.
            self.scrollOffset--;
            if (y < -11) {
                self.scrollOffset = 110;
            }
        }

        g.setColor(0x8DB3E2);
        if (SmsSender.sendState == 1) {
            self.blinkCounter++;
            // The blinking text shows for 10 frames out of every 16.
            if ((self.blinkCounter & 0xF) < 10) {
                g.drawString("\u53d1\u9001\u4e2d...", 64, 131, 17);
            }
        }

        switch (SmsSender.sendState) {

        case 0:
            if (self.sending) {
                self.sendOrder();
            } else {
                g.setColor(0xF050);
                // With a price above 1, the counter in slot 833 tracks progress through a cycle.
                // For price 3 and count 4, 2 are still to go. Nothing is shown while the remaining
                // count equals the full price.
                int price = self.prices[currentIndex];
                if (price > 1) {
                    int count = GameEngine.readBits(833, currentIndex);
                    int remainder = count % price;
                    int remaining = price - remainder;
                    if (remaining != self.prices[currentIndex]) {
                        g.drawString("\u8fd8\u5269 " + remaining + " \u6761", 64, 118, 17);
                    }
                }
                BomberGame.drawLeftLabel("\u8d2d\u4e70", 0xEEEFF1);
                BomberGame.drawRightLabel("\u53d6\u6d88", 0xEEEFF1);
            }
            break;

        case 2:
            // Setting state 5 before falling through means applyPurchase runs only once. The success
            // text is still drawn on that same frame.
            SmsSender.sendState = 5;
            self.owner.applyPurchase(currentIndex);

        case 5:
            g.setColor(0xF050);
            g.drawString("\u8ba2\u8d2d\u4fe1\u606f\u53d1\u9001\u6210\u529f", 64, 131, 17);
            BomberGame.drawLeftLabel("\u786e\u5b9a", 0xEEEFF1);
            break;

        case 3:
        case 4:
            g.setColor(0xF050);
            int price2 = self.prices[currentIndex];
            if (price2 > 1) {
                int count2 = GameEngine.readBits(833, currentIndex);
                int remainder2 = count2 % price2;
                int remaining2 = price2 - remainder2;
                if (remaining2 != self.prices[currentIndex]) {
                    g.drawString("\u8fd8\u5269 " + remaining2 + " \u6761", 64, 118, 17);
                }
            }
            g.setColor(0xF00000);
            g.drawString(SmsSender.sendState == 3 ? "\u8ba2\u8d2d\u4fe1\u606f\u53d1\u9001\u5931\u8d25" : "\u8bbe\u5907\u4e0d\u652f\u6301\u53d1\u77ed\u4fe1", 64, 131, 17);
            BomberGame.drawLeftLabel("\u786e\u5b9a", 0xEEEFF1);
            break;
        }

        switch (GameEngine.currentKey) {
        case 0xFFFFFFF9:
            switch (SmsSender.sendState) {
            case 0:
            case 3:
            case 4:
                BomberGame.recordAndClose(currentIndex);
                break;
            case 5:
                self.state = 0;
                break;
            }
            break;
        case 0xFFFFFFFA:
            switch (SmsSender.sendState) {
            case 0:
                if (!self.sending) {
                    self.sendOrder();
                }
                break;
            case 3:
            case 4:
                BomberGame.recordAndClose(currentIndex);
                break;
            case 5:
                self.state = 0;
                break;
            }
            break;
        }
    }

    private void sendOrder() {
        GameScreen self = this;

        // The counter is reduced to its position within the current cycle, and confirmMultiple
        // becomes the number still needed. For price 3 and a stored 4, slot 833 becomes 1 and
        // confirmMultiple becomes 2.
        byte price = self.prices[currentIndex];
        int confirmMultiple = 1;
        if (price > 1) {
            int depositCount = GameEngine.readBits(833, currentIndex);
            GameEngine.writeBits(depositCount % price, 833, currentIndex);
            confirmMultiple = price - (depositCount % price);
        }

        int amount = 0;
        int selectedType = 0;

        // A delay of 100 gives type 16 and a delay of 200 gives type 20. Any other delay leaves 0,
        // and no message is sent.
        switch (self.frameDelays[currentIndex]) {
        case 100:
            GameEngine.saveRecords();
            selectedType = (0x10 >> 0 * 5) & 0x1F;
            break;
        case 200:
            GameEngine.saveRecords();
            selectedType = (0x14 >> 0 * 5) & 0x1F;
            break;
        }

        // The index is padded to two digits, so 3 becomes "03".
        String orderKey = currentIndex + "";
        orderKey = "00".substring(orderKey.length()) + orderKey;

        switch (selectedType) {
        case 10:
            // The ints are appended as decimal text, not added together, because the left operand
            // is already a String.
            SmsSender.send(Long.toString(106651071L), "DA005226" + self.channelId + 250 + 10 + orderKey + self.subId, confirmMultiple);
            break;
        case 12:
            SmsSender.send(Long.toString(10664321L), "KBTDTDY226" + self.channelId + 250 + 12 + orderKey + self.subId, confirmMultiple);
            break;
        case 15:
            SmsSender.send(Long.toString(106638001L), "21006226" + self.channelId + 250 + 15 + orderKey + self.subId, confirmMultiple);
            break;
        case 16:
            SmsSender.send(Long.toString(106653668L), "ADF226" + self.channelId + 250 + 16 + orderKey + self.subId, confirmMultiple);
            break;
        case 17:
            SmsSender.send(Long.toString(1066109855L), "a7501226" + self.channelId + 250 + 17 + orderKey + self.subId, confirmMultiple);
            break;
        case 20:
            SmsSender.send(Long.toString(106653660L), "MHC226" + self.channelId + 250 + 20 + orderKey + self.subId, confirmMultiple);
            break;
        }
    }

    public static void reportProgress(int step, int total) {
        // A negative index is ignored. Otherwise each call adds one to the slot 833 counter that
        // drawNotice and sendOrder read.
        if (currentIndex < 0) {
            return;
        }

        String progress = step + " / " + total;
        int processed = GameEngine.readBits(833, currentIndex);
        GameEngine.writeBits(processed + 1, 833, currentIndex);
        GameEngine.saveRecords();
    }
}
