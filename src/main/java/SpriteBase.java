/*
 * Defines the animation and drawing contract for sprites and holds the rendering state they all
 * share. graphics3D, layout, effect and transform are static and must be assigned before any
 * subclass draws, while worldTransform and combined are scratch matrices reused by every draw.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public abstract class SpriteBase {

    public abstract int getActionCount();

    public abstract void setActionIndex(int index);

    public abstract int getFrameCount(int action);

    public abstract void drawFrame(int frameIndex, int x, int y, int z, int flags);

    public abstract int getCurrentFrame();

    public static Graphics3D graphics3D;
    public static FigureLayout layout;
    public static Effect3D effect;
    public static AffineTrans transform;
    protected static AffineTrans worldTransform = new AffineTrans();
    protected static AffineTrans combined = new AffineTrans();

}
