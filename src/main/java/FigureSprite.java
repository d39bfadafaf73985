/*
 * Wraps a Micro3D Figure and its ActionTable as an animated 3D sprite and keeps a fixed table of
 * twelve of them. loadOffsets must run first to read the section offset table of the "sprites"
 * resource. loadSprites then reads the twelve sprites from the first section and textures them
 * from TextureCache, and getSprite hands them out by index. drawFrame poses the figure, builds a
 * mirror, rotation and translation transform, and draws through the static rendering state
 * inherited from SpriteBase.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

class FigureSprite extends SpriteBase {

    public final int getActionCount()
    {
        // Returns -1 instead of a count when no action table has been loaded.
        if(actionTable == null)
            return -1;
        else
            return actionTable.getNumActions();
    }

    public final void setActionIndex(int index)
    {
        actionIndex = index;
    }

    public final int getFrameCount(int action)
    {
        if(actionTable == null)
            return -1;
        else
            return actionTable.getNumFrames(action);
    }

    /**
     * Static, so this Z rotation applies to every sprite drawn afterwards until it is changed
     * again.
     */
    public static final void setRotation(int angle)
    {
        rotation = angle;
    }

    public final void drawFrame(int frameIndex, int x, int y, int z, int flags)
    {
        // Poses the figure at the given frame of the action chosen by setActionIndex before any
        // transform is built.
        figure.setPosture(actionTable, actionIndex, frameIndex);

        // Flag bit 0x80 mirrors X and 0x40 mirrors Y by negating the diagonal; 4096 is the
        // library's fixed-point 1.0.
        worldTransform.m00 = (flags & 0x80) != 0 ? -4096 : 4096;
        worldTransform.m11 = (flags & 0x40) != 0 ? -4096 : 4096;

        worldTransform.m22 = 4096;
        // The product is rotation times mirror, so points are mirrored first and then rotated; the
        // translation is written into the product afterwards so mul cannot disturb it.
        scratchTrans.rotationZ(rotation);
        scratchTrans.mul(worldTransform);
        scratchTrans.m03 = x;
        scratchTrans.m13 = y;
        scratchTrans.m23 = z;

        // The caller-set transform is applied after this sprite's own placement.
        combined.mul(transform, scratchTrans);
        layout.setAffineTrans(combined);
        graphics3D.drawFigure(figure, 0, 0, layout, effect);
    }

    /**
     * Frames are not tracked here; callers pass the frame to drawFrame, so this always reports -1.
     */
    public final int getCurrentFrame()
    {
        return -1;
    }

    static final SpriteBase getSprite(int index)
    {
        if(index >= 0 && index < sprites.length)
            return sprites[index];
        else
            return null;
    }

    static final void loadSprites()
    {
        // Requires loadOffsets first; otherwise sectionOffsets is null, the exception is swallowed
        // and every slot stays null.
        try
        {
            InputStream inputstream = ResourceLoader.openResource("sprites");
            // The DataInputStream is used only to skip; it reads through the same stream, so the
            // position carries over.
            new DataInputStream(inputstream).skipBytes(sectionOffsets[0]);
            for(int i = 0; i < sprites.length; i++)
            {
                sprites[i] = readSprite(inputstream);
                // These four slots replace the texture set in readSprite with texture 0 and are
                // marked textured.
                if(i == 7 || i == 9 || i == 10 || i == 11)
                {
                    sprites[i].figure.setTexture(TextureCache.getTexture(0, 0));
                    sprites[i].textured = true;
                }
                // Consumes one separator byte after each sprite record.
                inputstream.read();
            }

            inputstream.close();
            inputstream = null;
            System.gc();
        }
        catch(Exception exception) { }
    }

    /**
     * Reads a little-endian 16-bit section count followed by that many little-endian 32-bit
     * offsets.
     */
    static final void loadOffsets()
    {
        try
        {
            InputStream inputstream = ResourceLoader.openResource("sprites");
            int i = (inputstream.read() & 0xff) + ((inputstream.read() & 0xff) << 8);
            sectionOffsets = new int[i];
            for(int j = 0; j < i; j++)
            {
                sectionOffsets[j] = inputstream.read() & 0xff;
                sectionOffsets[j] += (inputstream.read() & 0xff) << 8;
                sectionOffsets[j] += (inputstream.read() & 0xff) << 16;
                sectionOffsets[j] += (inputstream.read() & 0xff) << 24;
                // Offsets are relative to the end of the table, e.g. with 3 sections the table
                // takes 14 bytes, so a stored 0 becomes 14.
                sectionOffsets[j] += 2 + 4 * i;
            }

            inputstream.close();
            inputstream = null;
            System.gc();
        }
        catch(Exception exception) { }
    }

    /**
     * Each record starts with 2 skipped bytes and three little-endian offsets; the figure and
     * action table sizes are the gaps between them, e.g. offsets 12, 512, 700 give 500 and 188
     * bytes. Both blobs are read straight after this 14-byte header, so the third offset serves
     * only as the end bound.
     */
    private static final FigureSprite readSprite(InputStream inputstream)
        throws IOException
    {
        FigureSprite figuresprite = new FigureSprite();
        figuresprite.textured = false;
        int offsets[] = new int[3];
        int sizes[] = new int[2];
        new DataInputStream(inputstream).skipBytes(2);
        for(int i = 0; i < offsets.length; i++)
        {
            offsets[i] = inputstream.read() & 0xff;
            offsets[i] += (inputstream.read() & 0xff) << 8;
            offsets[i] += (inputstream.read() & 0xff) << 16;
            offsets[i] += (inputstream.read() & 0xff) << 24;
            if(i > 0)
                sizes[i - 1] = offsets[i] - offsets[i - 1];
        }

        byte bytes[] = new byte[sizes[0]];
        new DataInputStream(inputstream).readFully(bytes);
        figuresprite.figure = new Figure(bytes);
        bytes = new byte[sizes[1]];
        new DataInputStream(inputstream).readFully(bytes);
        figuresprite.actionTable = new ActionTable(bytes);
        // Every sprite starts with texture 1, palette 0; getTexture returns null if loadTextures
        // has not run.
        Texture texture = TextureCache.getTexture(1, 0);
        figuresprite.figure.setTexture(texture);
        bytes = null;
        System.gc();
        return figuresprite;
    }

    private Figure figure;
    private ActionTable actionTable;
    private boolean textured;
    private int actionIndex;
    private static int sectionOffsets[];
    /**
     * Fixed at twelve slots; loadSprites reads exactly this many records.
     */
    private static FigureSprite sprites[] = new FigureSprite[12];
    private static AffineTrans scratchTrans = new AffineTrans();
    private static int rotation;

}
