// Stand-in for MascotCapsule micro3d v3. The placeholder figure data is this stand-in's own:
// s16 x, s16 y, u16 width, u16 height (the box in model units), u8 red, green, blue; little-endian.
package com.mascotcapsule.micro3d.v3;

public class Figure {
    int x, y, width, height, color;
    Texture texture;
    ActionTable actions;
    int action, frame;

    public Figure(byte[] data) {
        x = (short) word(data, 0);
        y = (short) word(data, 2);
        width = word(data, 4);
        height = word(data, 6);
        color = (data[8] & 0xff) << 16 | (data[9] & 0xff) << 8 | data[10] & 0xff;
    }

    static int word(byte[] data, int at) {
        return data[at] & 0xff | (data[at + 1] & 0xff) << 8;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }

    public void setPosture(ActionTable actions, int action, int frame) {
        this.actions = actions;
        this.action = action;
        this.frame = frame;
    }

    /**
     * Empty in this stub; the library's dispose releases the figure's data.
     */
    public void dispose() {
    }
}
