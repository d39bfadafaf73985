/**
 * Plays an animation from a TileLayer's frame table while tracking one sprite's position, flip
 * flags and bounding box. setFrame picks a sequence, advance steps through its records by
 * accumulating speed into tick, and updateFrame decodes the current 5-byte record into cell index,
 * anchor offsets, flips and size. draw and computeVertices then place the cell using positions
 * with 8 fractional bits, mirroring the anchor when flipped.
 */
final class SpritePlayer {

    public SpritePlayer(TileLayer tileLayer)
    {
        speed = 3;
        vertices = new int[4];
        verticesValid = false;
        layer = tileLayer;
        updateFrame();
    }

    private final void updateFrame()
    {
        // Returns early for a layer without records or for a zero-length frame, keeping the
        // previous cell.
        if(layer == null)
            return;
        if(layer.fragments == null)
            return;
        if(layer.fragments.length == 0)
            return;
        if(layer.lengths[frameIndex] == 0)
            return;
        verticesValid = false;
        // Past the last record of the sequence it wraps to the first and counts a completed loop.
        if(subFrame >= (layer.lengths[frameIndex] & 0xff))
        {
            subFrame = 0;
            loopCount++;
        }
        // The record index is the frame's start offset plus subFrame; records are 5 bytes each.
        cellIndex = layer.offsets[frameIndex] + subFrame;
        tileIndex = cellIndex * 5;
        // The cell index is 13 bits: byte 0 plus the low 5 bits of byte 1, e.g. 0x34 and 0x42 give
        // 0x234 (564); the top 3 bits of byte 1 are the flip flags (0x40 here).
        cellIndex = (layer.fragments[tileIndex + 0] & 0xff) + ((layer.fragments[tileIndex + 1] & 0x1f) << 8);
        // Anchor offsets are signed bytes.
        offsetX = layer.fragments[tileIndex + 3];
        offsetY = layer.fragments[tileIndex + 4];
        flipFlags = layer.fragments[tileIndex + 1] & 0xe0;
        // Flag 0x200 means per-cell sizes stored as width and height byte pairs in data; otherwise
        // all cells share the default size.
        if((layer.flags & 0x200L) != 0L)
        {
            width = layer.data[cellIndex * 2 + 0] & 0xff;
            height = layer.data[cellIndex * 2 + 1] & 0xff;
        } else
        {
            width = layer.defaultWidth;
            height = layer.defaultHeight;
        }
    }

    final void setFrame(int frame)
    {
        // An out-of-range frame falls back to 0; counters reset only when the frame changes, so
        // setting the current frame again keeps it running.
        if(layer == null)
            return;
        if(frame >= layer.offsets.length)
            frame = 0;
        if(frame != frameIndex)
        {
            tick = 0;
            subFrame = 0;
            loopCount = 0;
        }
        frameIndex = frame;
        updateFrame();
    }

    final void advance()
    {
        if(layer == null)
            return;
        if(layer.fragments == null)
            return;
        if(layer.fragments.length == 0)
            return;
        // Byte 2 of the record is its duration; zero holds the current record indefinitely.
        tmpStep = layer.fragments[tileIndex + 2] & 0xff;
        if(tmpStep == 0)
            return;
        // Example: speed 3 and duration 8 give ticks 3, 6, 9, so the record changes on the third
        // call; any excess over the duration is discarded.
        tick += speed;
        if(tick < tmpStep)
        {
            return;
        } else
        {
            tick = 0;
            subFrame++;
            updateFrame();
            return;
        }
    }

    final void draw(int cameraX, int cameraY)
    {
        // Bit 0x20 of flags hides the sprite.
        if((flags & 0x20) != 0)
            return;
        // Record flips and player flips combine by XOR in bits 0x80 and 0x40, so flipping an
        // already mirrored cell restores it.
        drawFlags = flipFlags & 0xc0 ^ flags & 0xc0;
        // the anchor offset is mirrored when the sprite is flipped
        int screenX = (posX >> 8) - (cameraX >> 8) - ((flags & 0x80) == 0 ? offsetX : (width - offsetX));
        int screenY = (posY >> 8) - (cameraY >> 8);
        // The Y anchor mirrors like X, and the cell is drawn with its anchor at the position.
        int anchorY = (flags & 0x40) == 0 ? offsetY : (height - offsetY);
        layer.draw(cellIndex, screenX, screenY - anchorY, drawFlags);
    }

    final int[] computeVertices()
    {
        // Returns the cached box as left, top, right, bottom in pixels; the array is reused, so
        // its contents change after setPosition or a new record. Example: posX 0x1400 (20 px),
        // offsetX 4, width 10 gives 16..26 unflipped and 14..24 when flipped by 0x80.
        if(verticesValid)
            return vertices;
        verticesValid = true;
        if((flags & 0x80) == 0)
        {
            setVertex(0, (posX >> 8) - offsetX);
            setVertex(2, ((posX >> 8) - offsetX) + width);
        } else
        {
            setVertex(0, ((posX >> 8) + offsetX) - width);
            setVertex(2, (posX >> 8) + offsetX);
        }
        if((flags & 0x40) == 0)
        {
            setVertex(1, (posY >> 8) - offsetY);
            setVertex(3, ((posY >> 8) - offsetY) + height);
        } else
        {
            setVertex(1, ((posY >> 8) + offsetY) - height);
            setVertex(3, (posY >> 8) + offsetY);
        }
        return vertices;
    }

    final void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
        verticesValid = false;
    }

    private final void setVertex(int index, int value)
    {
        vertices[index] = value;
    }

    TileLayer layer;
    int posX;
    int posY;
    int width;
    int height;
    int offsetX;
    int offsetY;
    int frameIndex;
    int subFrame;
    int tileIndex;
    int tick;
    int flipFlags;
    int cellIndex;
    int speed;
    int flags;
    /**
     * Shared scratch for advance, holding the last record duration read.
     */
    static int tmpStep;
    int loopCount;
    int vertices[];
    boolean verticesValid;
    /**
     * Shared by all players and recomputed on each draw.
     */
    static int drawFlags;
}
