// Stand-in for MascotCapsule micro3d v3. The placeholder action data is this stand-in's own:
// u16 number of actions, then one u8 frame count per action.
package com.mascotcapsule.micro3d.v3;

public class ActionTable {
    private final byte[] frames;

    public ActionTable(byte[] data) {
        frames = new byte[Figure.word(data, 0)];
        System.arraycopy(data, 2, frames, 0, frames.length);
    }

    public int getNumActions() {
        return frames.length;
    }

    /** Frames of an action in 16.16 fixed point. */
    public int getNumFrames(int action) {
        return action < 0 || action >= frames.length ? 0 : (frames[action] & 0xff) << 16;
    }

    public void dispose() {
    }
}
