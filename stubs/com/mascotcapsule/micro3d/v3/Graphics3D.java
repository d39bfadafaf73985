// Stand-in for MascotCapsule micro3d v3: no renderer. It marks each figure with its box and each
// primitive with a line or a small box, projected through the layout, on the bound Graphics.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private Graphics graphics;

    public void bind(Graphics graphics) {
        this.graphics = graphics;
    }

    public void release(Graphics graphics) {
        this.graphics = null;
    }

    public void drawFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
        int[] a = layout.project(figure.x, figure.y, 0);
        int[] b = layout.project(figure.x + figure.width, figure.y + figure.height, 0);
        if (graphics == null || a == null || b == null) {
            return;
        }
        graphics.setColor(lit(figure.color, effect));
        graphics.fillRect(x + Math.min(a[0], b[0]), y + Math.min(a[1], b[1]),
                          Math.max(1, Math.abs(b[0] - a[0])), Math.max(1, Math.abs(b[1] - a[1])));
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect, int command,
                                 int count, int[] vertices, int[] normals, int[] texCoords, int[] colors) {
        // This stub marks only the first primitive and ignores count; the library draws count
        // primitives.
        int[] a = layout.project(vertices[0], vertices[1], vertices[2]);
        if (graphics == null || a == null) {
            return;
        }
        graphics.setColor(colors[0] & 0xffffff);
        if ((command & 0x7000000) == 0x2000000) {
            int[] b = layout.project(vertices[3], vertices[4], vertices[5]);
            if (b != null) {
                graphics.drawLine(x + a[0], y + a[1], x + b[0], y + b[1]);
            }
        } else {
            graphics.fillRect(x + a[0] - 1, y + a[1] - 1, 3, 3);
        }
    }

    /** The colour dimmed by the ambient light: 512 and more is full, 0 is half. */
    private static int lit(int color, Effect3D effect) {
        int level = effect == null || effect.light == null ? 512 : Math.min(512, effect.light.ambient);
        int scale = 256 + level / 2;
        return ((color >> 16 & 0xff) * scale >> 9) << 16 | ((color >> 8 & 0xff) * scale >> 9) << 8 | (color & 0xff) * scale >> 9;
    }
}
