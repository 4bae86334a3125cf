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

    // Per tileset, the map tiles that sprites may walk on and that bricks may fill, a bit a tile
    public static int[] walkMasks;
    public static int[] fillMasks;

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

    static void loadTiles(DataInputStream is) throws IOException {
        tileCount = is.readUnsignedByte();
        walkMasks = new int[3];
        fillMasks = new int[3];
        for (int i = 0; i < 3; i++) {
            walkMasks[i] = is.readInt();
            fillMasks[i] = is.readInt();
        }
        tiles = new ImageBank2('c', 3, 3);
        tiles.load();
        // 160 by 180 is exactly 8 columns by 9 rows of 20 px.
        tileImage = Image.createImage(160, 180);
        tileGraphics = tileImage.getGraphics();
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
        g.setClip(0, 0, 128, 160);

        int x = this.viewX;
        int y = this.viewY;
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

        int baseX = 160 - (x * 20) + this.shiftX;
        int baseY = 180 - (y * 20) + this.shiftY;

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
        this.viewX += delta;

        int startRow = this.viewY;
        int endRow = startRow + 9;
        if (endRow > this.mapHeight) {
            endRow = this.mapHeight;
        }
        if (startRow < 0) {
            startRow = 0;
        }

        int srcCol;
        if (delta == 1) {
            srcCol = this.viewX + 8 - 1;
        } else {
            srcCol = this.viewX;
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
        if (srcCol >= this.mapWidth) {
            return;
        }

        for (int r = startRow; r < endRow; r++) {
            drawTile(tileGraphics, srcCol, r);
        }
    }

    /**
     * This mirrors scrollX for rows. A delta of 1 refills viewY + 8 and any other delta refills
     * viewY.
     */
    public final void scrollY(int delta) {
        this.viewY += delta;

        int startCol = this.viewX;
        int endCol = startCol + 8;
        if (endCol > this.mapWidth) {
            endCol = this.mapWidth;
        }
        if (startCol < 0) {
            startCol = 0;
        }

        int srcRow;
        if (delta == 1) {
            srcRow = this.viewY + 9 - 1;
        } else {
            srcRow = this.viewY;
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
        if (srcRow >= this.mapHeight) {
            return;
        }

        for (int c = startCol; c < endCol; c++) {
            drawTile(tileGraphics, c, srcRow);
        }
    }

    /**
     * Moves the view's top-left to col, row, kept inside the map, then clears the buffer and
     * repaints the map's part of the 8 by 9 window starting at viewX, viewY.
     */
    public final void centerOn(int col, int row) {
        this.viewX = GameEngine.clamp(col, 0, this.mapWidth - 8);
        this.viewY = GameEngine.clamp(row, 0, this.mapHeight - 9);
        this.shiftX = 0;
        this.shiftY = 0;

        tileGraphics.setColor(0);
        tileGraphics.fillRect(0, 0, 160, 180);

        int endCol = Math.min(this.viewX + 8, this.mapWidth);
        int endRow = Math.min(this.viewY + 9, this.mapHeight);
        int c = this.viewX;
        int r = Math.max(this.viewY, 0);

        while (r < endRow) {
            c = Math.max(this.viewX, 0);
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
        // The low two bits of the tile byte pick the source column and the rest pick the source
        // row. For example, 11 reads from x 60, y 40.
        int srcX = (tileVal & 3) * 20;
        int srcY = (tileVal >> 2) * 20;
        g.drawRegion(tiles.getImage(this.imageIndex), srcX, srcY, 20, 20, 0, destX, destY, 20);
    }
}
