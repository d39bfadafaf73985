/*
 * Loads the "textures" resource into decoded paletted images and turns them into Micro3D Texture
 * objects on demand. loadTextures reads the offset table and decodes each entry's palettes and
 * bit-packed pixels. getTexture builds one Texture per index and palette from an in-memory BMP and
 * caches it. preload builds four textures and then releases the decoded entries.
 */
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.IOException;
import java.io.InputStream;

class TextureCache {

    public static final void loadTextures()
    {
        try
        {
            InputStream inputstream = ResourceLoader.openResource("textures");
            // The header is a 16-bit count of offsets; count - 1 entries lie between consecutive
            // offsets, with the last offset marking the end.
            int i = (inputstream.read() & 0xff) + ((inputstream.read() & 0xff) << 8);
            textures = new Texture[i - 1][];
            offsets = new int[i];
            lengths = new int[i - 1];
            for(int j = 0; j <= i - 1; j++)
            {
                offsets[j] = inputstream.read() & 0xff;
                offsets[j] += (inputstream.read() & 0xff) << 8;
                offsets[j] += (inputstream.read() & 0xff) << 16;
                offsets[j] += (inputstream.read() & 0xff) << 24;
                // Offsets are relative to the end of the table, e.g. 5 offsets occupy 22 bytes.
                offsets[j] += 2 + 4 * i;
                if(j > 0)
                    lengths[j - 1] = offsets[j] - offsets[j - 1];
            }

            entries = new TextureCache[i - 1];
            for(int k = 0; k < i - 1; k++)
            {
                entries[k] = new TextureCache();
                // Entries are read back to back in stream order; offsets and lengths are not used
                // to seek.
                entries[k].readEntry(inputstream);
                // One slot per palette, filled lazily by getTexture.
                textures[k] = new Texture[entries[k].getPaletteCount()];
            }

            inputstream.close();
            inputstream = null;
            System.gc();
        }
        catch(Exception exception) { }
    }

    public static final Texture getTexture(int index, int palette)
    {
        return getTexture(index, palette, true);
    }

    public static final Texture getTexture(int index, int palette, boolean forModel)
    {
        // An out-of-range index or palette gives null; forModel goes to the Texture constructor,
        // and the two-argument form passes true.
        if(textures == null)
            return null;
        if(index < 0 || index >= textures.length)
            return null;
        if(palette < 0 || palette >= textures[index].length)
            return null;
        if(textures[index][palette] != null)
        {
            return textures[index][palette];
        } else
        {
            // The first request converts the entry to a BMP and caches the Texture, so later calls
            // return the same object.
            textures[index][palette] = new Texture(entries[index].toBitmap(palette), forModel);
            System.gc();
            return textures[index][palette];
        }
    }

    private TextureCache()
    {
    }

    private void readEntry(InputStream inputstream)
        throws IOException
    {
        // The stored length counts 16-bit units, hence the doubling; the top nibble of the header
        // adds up to 15 more bytes to read.
        int length = readUnsignedShort(inputstream) << 1;
        width = readUnsignedShort(inputstream);
        height = readUnsignedShort(inputstream);
        // The palette count is one byte, and each palette holds colors 16-bit entries.
        palettes = new short[inputstream.read()][];
        int header = readUnsignedShort(inputstream);
        // Header bits 8-11 give bits per pixel and the low byte gives colors minus one, e.g.
        // 0x0403 means 4 bits and 4 colors.
        int bits = header >> 8 & 0xf;
        int colors = (header & 0xff) + 1;
        int byteCount = length + (header >> 12 & 0xf);
        for(int p = 0; p < palettes.length; p++)
        {
            palettes[p] = new short[colors];
            for(int c = 0; c < colors; c++)
                palettes[p][c] = (short)readUnsignedShort(inputstream);

        }

        // unpack pixels stored with 'bits' bits each, carrying leftover bits between bytes
        pixels = new byte[width * height];
        int bitPos = 0;
        int carry = 0;
        int index = 0;
        for(int n = 0; n < byteCount; n++)
        {
            // Pixels are packed low bits first. With bits 4 and no carry, byte 0xAB yields pixel
            // 0xB and carries 0xA with bitPos 4, then the inner loop emits 0xA and leaves bitPos
            // 0.
            int low = carry & (1 << bitPos) - 1;
            int value = inputstream.read() & 0xff;
            pixels[index++] = (byte)(low & 0xff | (value & (1 << bits - bitPos) - 1) << bitPos);
            carry = value >> bits - bitPos & 0xff;
            // bitPos is the number of leftover bits still held in carry.
            bitPos += 8 - bits;
            for(; bitPos >= bits; bitPos -= bits)
            {
                int rest = carry & 0xff;
                pixels[index++] = (byte)(rest & (1 << bits) - 1);
                carry = rest >> bits & 0xff;
            }

        }

    }

    static final void preload()
    {
        // Must follow loadTextures. Texture 3 is built with forModel false; entries is then
        // released so the decoded pixels can be collected, while textures cached so far stay in
        // textures.
        getTexture(0, 0);
        getTexture(1, 0);
        getTexture(2, 0);
        getTexture(3, 0, false);
        entries = null;
        System.gc();
    }

    // builds an 8-bit BMP file with a 256 color palette from the RGB565 palette
    private byte[] toBitmap(int palette)
    {
        // 1078 is the 14-byte file header, the 40-byte info header and 256 four-byte palette
        // entries.
        int headerSize = 1078;
        int fileSize = headerSize + pixels.length;
        byte bmp[] = new byte[fileSize];
        int pos = 0;
        int red = 0;
        int green = 0;
        int blue = 0;
        // The BMP signature "BM", then file size, a reserved field and the pixel data offset.
        bmp[pos++] = 66;
        bmp[pos++] = 77;
        writeInt(bmp, pos, fileSize);
        pos += 4;
        writeInt(bmp, pos, 0);
        pos += 4;
        writeInt(bmp, pos, headerSize);
        pos += 4;
        // Info header: its own size 40, the width, and a positive height, which makes rows
        // bottom-up.
        writeInt(bmp, pos, 40);
        pos += 4;
        writeInt(bmp, pos, width);
        pos += 4;
        writeInt(bmp, pos, height);
        pos += 4;
        // One plane and 8 bits per pixel, then no compression, image size 0, zero resolutions, 256
        // colors used and 0 important.
        bmp[pos++] = 1;
        bmp[pos++] = 0;
        bmp[pos++] = 8;
        bmp[pos++] = 0;
        writeInt(bmp, pos, 0);
        pos += 4;
        writeInt(bmp, pos, 0);
        pos += 4;
        writeInt(bmp, pos, 0);
        pos += 4;
        writeInt(bmp, pos, 0);
        pos += 4;
        writeInt(bmp, pos, 256);
        pos += 4;
        writeInt(bmp, pos, 0);
        pos += 4;
        for(int c = 0; c < 256; c++)
        {
            // Slots past the palette's length repeat the last real color because red, green and
            // blue keep their previous values; they are black if the palette is empty.
            if(c < palettes[palette].length)
            {
                red = palettes[palette][c] >> 11 & 0x1f;
                green = palettes[palette][c] >> 5 & 0x3f;
                blue = palettes[palette][c] & 0x1f;
            }
            // RGB565 widens by shifting, 5-bit channels by 3 and 6-bit green by 2, stored as blue,
            // green, red and a reserved byte.
            bmp[pos++] = (byte)(blue << 3);
            bmp[pos++] = (byte)(green << 2);
            bmp[pos++] = (byte)(red << 3);
            bmp[pos++] = 0;
        }

        // Rows are written from the bottom up to match the positive height.
        for(int y = height - 1; y >= 0; y--)
        {
            for(int x = 0; x < width; x++)
                bmp[pos++] = pixels[y * width + x];

        }

        return bmp;
    }

    private int getPaletteCount()
    {
        return palettes.length;
    }

    private int readUnsignedShort(InputStream inputstream)
        throws IOException
    {
        // Little-endian; at end of stream read gives -1, so each such byte becomes 0xFF.
        return (inputstream.read() & 0xff) | ((inputstream.read() & 0xff) << 8);
    }

    private void writeInt(byte buffer[], int offset, int value)
    {
        // Writes value little-endian into the four bytes at offset.
        buffer[offset++] = (byte)(value & 0xff);
        buffer[offset++] = (byte)(value >> 8 & 0xff);
        buffer[offset++] = (byte)(value >> 16 & 0xff);
        buffer[offset++] = (byte)(value >> 24 & 0xff);
    }

    private static int offsets[];
    private static int lengths[];
    private static Texture textures[][];
    private static TextureCache entries[];
    /**
     * RGB565 colors, one array per palette.
     */
    private short palettes[][];
    private byte pixels[];
    private int width;
    private int height;
}
