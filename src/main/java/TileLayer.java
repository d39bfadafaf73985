/*
 * Loads a paletted 2D image set from a stream and draws its cells with Graphics.drawRGB. load
 * reads a 32-bit flag word that decides which sections follow: a header with palettes and pixel
 * bytes, per-cell sizes, a frame table with 5-byte fragment records used by SpritePlayer, and
 * per-cell start positions into run-length pixel data. draw resolves a cell's size, decodes its
 * runs into a shared scratch buffer through the run tables from selectPalette, and blits it.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

class TileLayer {

    public TileLayer()
    {
        // scratch is shared by all layers and allocated once with 8192 ints, so a decoded cell
        // must fit in it.
        if(scratch == null)
            scratch = new int[8192];
    }

    final void load(InputStream inputstream)
    {
        try
        {
            // Flags are a little-endian 32-bit word; read failures are swallowed, leaving later
            // fields unset.
            flags = inputstream.read() & 0xff;
            flags |= (inputstream.read() & 0xff) << 8;
            flags |= (inputstream.read() & 0xff) << 16;
            flags |= (inputstream.read() & 0xff) << 24;
            readHeader(inputstream);
            // Either 0x200 or 0x800 brings per-cell size data; entryCount is then derived from it,
            // replacing any header value.
            if((flags & 0xa00L) != 0L)
            {
                readData(inputstream);
                entryCount = data.length / 2;
            }
            // Flag 0x10 adds a 16-bit start position into pixels for each cell, used by
            // drawFragment.
            if((flags & 0x10L) != 0L)
            {
                starts = new short[entryCount];
                for(int i = 0; i < entryCount; i++)
                    starts[i] = (short)(inputstream.read() & 0xff | (inputstream.read() & 0xff) << 8);

            }
            selectPalette(0);
        }
        catch(Exception exception) { }
        System.gc();
    }

    private void readHeader(InputStream inputstream)
    {
        try
        {
            // Default width, height and entry count are present only when none of 0x40000, 0x800
            // and 0x200 is set.
            if((flags & 0x40a00L) == 0L)
            {
                defaultWidth = inputstream.read() & 0xff;
                defaultHeight = inputstream.read() & 0xff;
                entryCount = inputstream.read() & 0xff;
            }
            // indexBits is read only for 0x40000, 0x10 or 0x8; otherwise it stays 0.
            if((flags & 0x40018L) != 0L)
                indexBits = inputstream.read() & 0xff;
            pixelCount = inputstream.read() & 0xff;
            pixelCount |= (inputstream.read() & 0xff) << 8;
            // indexMask keeps the low indexBits bits, e.g. 4 bits give 0x0F; with indexBits 0 it
            // is 0.
            indexMask = 255 >> 8 - indexBits;
            palettes = new int[inputstream.read() & 0xff][];
            int colorCount = inputstream.read() & 0xff;
            for(int l = 0; l < palettes.length; l++)
            {
                palettes[l] = new int[colorCount];
                for(int c = 0; c < colorCount; c++)
                {
                    // Each nibble is multiplied by 0x11 into its byte, e.g. 0xF8A0 becomes
                    // 0xFF88AA00; 4352 is 0x1100.
                    palettes[l][c] = inputstream.read() & 0xff;
                    palettes[l][c] |= (inputstream.read() & 0xff) << 8;
                    // expand ARGB4444 to ARGB8888
                    palettes[l][c] = ((palettes[l][c] & 0xf000) >>> 12) * 0x11000000 | ((palettes[l][c] & 0xf00) >>> 8) * 0x110000 | ((palettes[l][c] & 0xf0) >>> 4) * 4352 | (palettes[l][c] & 0xf) * 17;
                }

            }
            // The cache array must exist before selectPalette(0) indexes it.
            paletteCache = new int[palettes.length][][];
            selectPalette(0);
            // Unless flag 4 is set, pixelCount raw pixel bytes follow the palettes.
            if((flags & 4L) == 0L)
            {
                pixels = new byte[pixelCount];
                new DataInputStream(inputstream).readFully(pixels);
            }
        }
        catch(Exception exception) { }
        System.gc();
    }

    private void readData(InputStream inputstream)
    {
        try
        {
            int offset = 0;
            // A 16-bit cell count, each cell being a width byte and a height byte.
            data = new byte[((inputstream.read() & 0xff) | (inputstream.read() & 0xff) << 8) * 2];
            new DataInputStream(inputstream).readFully(data);
            // Without 0x800 there is no frame table or fragment records.
            if((flags & 0x800L) == 0L)
                return;
            int count = inputstream.read() & 0xff;
            offsets = new short[count];
            lengths = new byte[count];
            // Frame offsets are running sums of the lengths, e.g. lengths 3, 2, 4 give offsets 0,
            // 3, 5.
            for(int k = 0; k < count; k++)
            {
                offsets[k] = (short)offset;
                lengths[k] = (byte)(inputstream.read() & 0xff);
                offset += lengths[k] & 0xff;
            }

            // One byte is skipped before the 16-bit record count.
            inputstream.read();
            int records = inputstream.read() & 0xff;
            records |= (inputstream.read() & 0xff) << 8;
            // One spare record beyond those read stays zeroed.
            fragments = new byte[(records + 1) * 5];
            recordCount = records + 1;
            for(int r = 0; r < records; r++)
            {
                new DataInputStream(inputstream).readFully(fragments, r * 5, 5);
                // Bits 3-5 of byte 1 each announce one trailing byte, so up to three bytes are
                // skipped after a record.
                int extra = fragments[r * 5 + 1] & 0xf8 & ~0xc0;
                extra >>= 3;
                extra &= 7;
                if((extra & 4) != 0)
                    inputstream.read();
                if((extra & 2) != 0)
                    inputstream.read();
                if((extra & 1) != 0)
                    inputstream.read();
            }

        }
        catch(Exception exception) { }
        System.gc();
    }

    public final void setIndex(int index)
    {
        // Indices at or past entryCount leave the previous size in place.
        if(index >= entryCount)
            return;
        // Flag 0x400 forces the default size for every cell.
        if((flags & 0x400L) != 0L)
        {
            drawWidth = defaultWidth;
            drawHeight = defaultHeight;
        } else
        {
            drawWidth = data[index * 2 + 0] & 0xff;
            drawHeight = data[index * 2 + 1] & 0xff;
        }
    }

    // decodes run-length packed palette indices into the scratch buffer
    private void drawFragment(int fragment, int count)
    {
        int out = 0;
        // Decoding starts at the cell's entry in starts, read unsigned.
        int src = starts[fragment] & 0xffff;
        while(out < count)
        {
            // Bits above indexBits hold a run length and the low bits a palette index. Run 0
            // writes one pixel; otherwise run + 1 copies come from the prefilled row, e.g.
            // indexBits 4 and byte 0x35 write four pixels of color 5. A final run can pass count,
            // so scratch needs room beyond the cell.
            int run = (pixels[src] & 0xff) >> indexBits;
            if(run == 0)
            {
                scratch[out++] = palette[pixels[src++] & indexMask];
                continue;
            }
            int length = run + 1;
            System.arraycopy(currentPalette[pixels[src++] & indexMask], 0, scratch, out, length);
            out += length;
        }
    }

    final void selectPalette(int index)
    {
        // Out-of-range indices are ignored. For each color a row of (255 >> indexBits) + 1 copies
        // is built once and cached, e.g. 16 for indexBits 4, so any run can be copied with one
        // arraycopy.
        if(index >= palettes.length)
            return;
        palette = palettes[index];
        if(paletteCache[index] == null)
        {
            paletteCache[index] = new int[palettes[index].length][];
            for(int l = 0; l < paletteCache[index].length; l++)
            {
                paletteCache[index][l] = new int[(255 >> indexBits) + 1];
                for(int k = 0; k <= 255 >> indexBits; k++)
                    paletteCache[index][l][k] = palettes[index][l];

            }

        }
        currentPalette = paletteCache[index];
    }

    final void draw(int index, int x, int y, int drawFlags)
    {
        if(index >= entryCount)
            return;
        // Cells starting right of or below the clip are skipped before any decoding.
        if(x >= graphics.getClipX() + graphics.getClipWidth() || y >= graphics.getClipY() + graphics.getClipHeight())
            return;
        setIndex(index);
        if(drawWidth <= 0 || drawHeight <= 0)
            return;
        // Cells ending left of or above the clip are skipped too.
        if(x + drawWidth < graphics.getClipX() || y + drawHeight < graphics.getClipY())
        {
            return;
        } else
        {
            drawFragment(index, drawWidth * drawHeight);
            // Flag 0x10000 turns on alpha processing in drawRGB.
            graphics.drawRGB(scratch, 0, drawWidth, x, y, drawWidth, drawHeight, (flags & 0x10000L) != 0L);
            return;
        }
    }

    private static int scratch[];
    /**
     * Must be set before draw; shared by all layers.
     */
    static Graphics graphics;
    /**
     * Size of the cell last passed to setIndex, shared by all layers.
     */
    static int drawWidth;
    static int drawHeight;
    private byte pixels[];
    short starts[];
    int palettes[][];
    int palette[];
    int paletteCache[][][];
    private int currentPalette[][];
    long flags;
    int defaultWidth;
    int defaultHeight;
    private int pixelCount;
    private int indexBits;
    private int indexMask;
    /**
     * Width and height byte pairs, one pair per cell.
     */
    byte data[];
    /**
     * 5-byte fragment records, read by SpritePlayer.
     */
    byte fragments[];
    private int recordCount;
    /**
     * Start record of each frame in fragments.
     */
    short offsets[];
    /**
     * Record count per frame, read unsigned.
     */
    byte lengths[];
    private int entryCount;
}
