import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds a map of 20 px tiles. An 8 by 9 tile window of the map is kept in a 160 by 180 offscreen
 * image that wraps around, so scrolling only repaints the row or column that enters view.
 */
public final class TileMap {

    // -----------------------------------------------------------------------
    // Static resources
    // -----------------------------------------------------------------------

    private static ImageBank2 tiles;
    private static Image tileImage;
    private static Graphics tileGraphics;
    private static int tileCount;

    // -----------------------------------------------------------------------
    // Instance data
    // -----------------------------------------------------------------------

    public byte[] tileData;
    int imageIndex;

    public int viewX;
    public int viewY;
    public int shiftX;
    public int shiftY;
    public int mapWidth;
    public int mapHeight;
    public int pixelHeight;
    private int pixelWidth;
    private int cellCount;

    public static int[] offsetsX;
    public static int[] offsetsY;

    // -----------------------------------------------------------------------
    // Construction
    // -----------------------------------------------------------------------

    public TileMap(TileGame owner, DataInputStream in) throws IOException {
        // The header is image index, width and height, each an unsigned byte from 0 to 255. It is
        // followed by width times height tile bytes in row-major order.
        this.imageIndex = in.readUnsignedByte();
        this.mapWidth = in.readUnsignedByte();
        this.mapHeight = in.readUnsignedByte();
        this.pixelWidth = this.mapWidth * 20;
        this.pixelHeight = this.mapHeight * 20;
        this.cellCount = this.mapWidth * this.mapHeight;
        this.tileData = new byte[this.cellCount];
        in.readFully(this.tileData);
        this.viewX = 0;
        this.viewY = 0;
        this.shiftX = 0;
        this.shiftY = 0;
    }

    // -----------------------------------------------------------------------
    // Static tile loading
    // -----------------------------------------------------------------------

    static void loadTiles(DataInputStream is) {
        // Any failure while loading is rethrown unchanged as an undeclared exception.
        try {
            tileCount = is.readUnsignedByte();
            offsetsX = new int[3];
            offsetsY = new int[3];
            for (int i = 0; i < 3; i++) {
                offsetsX[i] = is.readInt();
                offsetsY[i] = is.readInt();
            }
            tiles = new ImageBank2('c', 3, 3);
            tiles.load();
            // 160 by 180 is exactly 8 columns by 9 rows of 20 px.
            tileImage = Image.createImage(160, 180);
            tileGraphics = tileImage.getGraphics();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // -----------------------------------------------------------------------
    // Cleanup
    // -----------------------------------------------------------------------

    public final void release() {
        tiles.unload(-1);
        this.tileData = null;
    }

    // -----------------------------------------------------------------------
    // Rendering
    // -----------------------------------------------------------------------

    public final void draw(Graphics g) {
        TileMap self = this;

        g.setClip(0, 0, 128, 160);

        int x = self.viewX;
        int y = self.viewY;
        // Java % keeps the sign of the dividend, so negatives are lifted first. For example, -3
        // becomes 5.
        while (x < 0) {
            x += 8;
        }
        x %= 8;
        while (y < 0) {
            y += 9;
        }
        y %= 9;

        int baseX = 160 - (x * 20) + self.shiftX;
        int baseY = 180 - (y * 20) + self.shiftY;

        // Anchor 20 is TOP | LEFT.
        g.drawImage(tileImage, baseX, baseY, 20);
        g.drawImage(tileImage, baseX - 160, baseY, 20);
        g.drawImage(tileImage, baseX, baseY - 180, 20);
        g.drawImage(tileImage, baseX - 160, baseY - 180, 20);

        g.setClip(0, 0, 128, 160);
    }

    // -----------------------------------------------------------------------
    // Scrolling
    // -----------------------------------------------------------------------

    public final void scrollX(int delta) {
        TileMap self = this;

        self.viewX += delta;

        int startRow = self.viewY;
        int endRow = startRow + 9;
        if (endRow > self.mapHeight) {
            endRow = self.mapHeight;
        }
        if (startRow < 0) {
            startRow = 0;
        }

        int dataIdx = 0;
        int tileShift = 0;
        int shift = 0;

        int srcCol;
        if (delta == 1) {
            srcCol = self.viewX + 8 - 1;
        } else {
            srcCol = self.viewX;
        }

        int col = srcCol;
        while (col < 0) {
            col += 8;
        }
        col %= 8;

        int destX = col * 20;
        tileGraphics.setColor(0);
        tileGraphics.fillRect(destX, 0, 20, 180);

        if (srcCol < 0) {
            return;
        }
        if (srcCol >= self.mapWidth) {
            return;
        }

        int c = srcCol;
        for (int r = startRow; r < endRow; r++) {
            drawTile(tileGraphics, c, r);
        }
    }

    /**
     * This mirrors scrollX for rows. A delta of 1 refills viewY + 8 and any other delta refills
     * viewY.
     */
    public final void scrollY(int delta) {
        TileMap self = this;

        self.viewY += delta;

        int startCol = self.viewX;
        int endCol = startCol + 8;
        if (endCol > self.mapWidth) {
            endCol = self.mapWidth;
        }
        if (startCol < 0) {
            startCol = 0;
        }

        int dataIdx = 0;
        int tileShift = 0;
        int shift = 0;

        int srcRow;
        if (delta == 1) {
            srcRow = self.viewY + 9 - 1;
        } else {
            srcRow = self.viewY;
        }

        int row = srcRow;
        while (row < 0) {
            row += 9;
        }
        row %= 9;

        int destY = row * 20;
        tileGraphics.setColor(0);
        tileGraphics.fillRect(0, destY, 160, 20);

        if (srcRow < 0) {
            return;
        }
        if (srcRow >= self.mapHeight) {
            return;
        }

        int r = srcRow;
        for (int c = startCol; c < endCol; c++) {
            drawTile(tileGraphics, c, r);
        }
    }

    /**
     * Moves the view's top-left to col, row, kept inside the map, then clears the buffer and
     * repaints the map's part of the 8 by 9 window starting at viewX, viewY.
     */
    public final void centerOn(int col, int row) {
        TileMap self = this;

        self.viewX = GameEngine.clamp(col, 0, self.mapWidth - 8);
        self.viewY = GameEngine.clamp(row, 0, self.mapHeight - 9);
        self.shiftX = 0;
        self.shiftY = 0;

        tileGraphics.setColor(0);
        tileGraphics.fillRect(0, 0, 160, 180);

        int endCol = Math.min(self.viewX + 8, self.mapWidth);
        int endRow = Math.min(self.viewY + 9, self.mapHeight);
        int c = self.viewX;
        int r = Math.max(self.viewY, 0);

        while (r < endRow) {
            c = Math.max(self.viewX, 0);
            while (c < endCol) {
                drawTile(tileGraphics, c, r);
                c++;
            }
            r++;
        }
    }

    // -----------------------------------------------------------------------
    // Private helpers
    // -----------------------------------------------------------------------

    private void drawTile(Graphics g, int col, int row) {
        // The tile's slot in the wrapped buffer is found with modulo, and its map index in
        // row-major order.
        int destX = (col % 8) * 20;
        int destY = (row % 9) * 20;
        int index = col + (row * this.mapWidth);
        int tileVal = 0xFF & this.tileData[index];
        int srcTile = this.imageIndex;
        // The low two bits of the tile byte pick the source column and the rest pick the source
        // row. For example, 11 reads from x 60, y 40.
        int flip = (tileVal & 3) * 20;
        int pixelW = (tileVal >> 2) * 20;
        g.drawRegion(tiles.getImage(srcTile), flip, pixelW, 20, 20, 0, destX, destY, 20);
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
