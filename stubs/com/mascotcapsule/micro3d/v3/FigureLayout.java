// Stand-in for MascotCapsule micro3d v3: where a figure goes (transform) and how it is projected.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    AffineTrans trans = new AffineTrans();
    int centerX, centerY;
    int near = 1, far = 32767, angle;
    int parallelWidth;

    public void setAffineTrans(AffineTrans trans) {
        this.trans.set(trans);
    }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    /** angle: the horizontal field of view, 4096 = one turn. */
    public void setPerspective(int near, int far, int angle) {
        this.near = near;
        this.far = far;
        this.angle = angle;
    }

    /**
     * This stub ignores the height; the library uses it for the vertical scale.
     */
    public void setParallelSize(int width, int height) {
        parallelWidth = width;
        angle = 0;
    }

    /** Screen point of a model point: {x, y}, or null behind the near plane or past the far one. */
    int[] project(int x, int y, int z) {
        Vector3D v = trans.transform(new Vector3D(x, y, z));
        if (angle == 0) {
            int scale = parallelWidth == 0 ? 4096 : (centerX * 2 << 12) / parallelWidth;
            return new int[] {centerX + (v.x * scale >> 12), centerY + (v.y * scale >> 12)};
        }
        if (v.z < near || v.z > far) {
            return null;
        }
        int focal = centerX * Util3D.cos(angle / 2) / Util3D.sin(angle / 2);
        return new int[] {centerX + v.x * focal / v.z, centerY + v.y * focal / v.z};
    }
}
