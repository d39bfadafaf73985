// Stand-in for MascotCapsule micro3d v3: a 3x4 affine transform, rotation part scaled by 4096.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00 = 4096, m01, m02, m03;
    public int m10, m11 = 4096, m12, m13;
    public int m20, m21, m22 = 4096, m23;

    public void set(AffineTrans a) {
        set(a.m00, a.m01, a.m02, a.m03, a.m10, a.m11, a.m12, a.m13, a.m20, a.m21, a.m22, a.m23);
    }

    private void set(int a00, int a01, int a02, int a03, int a10, int a11, int a12, int a13,
                     int a20, int a21, int a22, int a23) {
        m00 = a00; m01 = a01; m02 = a02; m03 = a03;
        m10 = a10; m11 = a11; m12 = a12; m13 = a13;
        m20 = a20; m21 = a21; m22 = a22; m23 = a23;
    }

    /** this = this * a */
    public void mul(AffineTrans a) {
        mul(this, a);
    }

    /** this = a * b */
    public void mul(AffineTrans a, AffineTrans b) {
        set((a.m00 * b.m00 + a.m01 * b.m10 + a.m02 * b.m20) >> 12,
            (a.m00 * b.m01 + a.m01 * b.m11 + a.m02 * b.m21) >> 12,
            (a.m00 * b.m02 + a.m01 * b.m12 + a.m02 * b.m22) >> 12,
            ((a.m00 * b.m03 + a.m01 * b.m13 + a.m02 * b.m23) >> 12) + a.m03,
            (a.m10 * b.m00 + a.m11 * b.m10 + a.m12 * b.m20) >> 12,
            (a.m10 * b.m01 + a.m11 * b.m11 + a.m12 * b.m21) >> 12,
            (a.m10 * b.m02 + a.m11 * b.m12 + a.m12 * b.m22) >> 12,
            ((a.m10 * b.m03 + a.m11 * b.m13 + a.m12 * b.m23) >> 12) + a.m13,
            (a.m20 * b.m00 + a.m21 * b.m10 + a.m22 * b.m20) >> 12,
            (a.m20 * b.m01 + a.m21 * b.m11 + a.m22 * b.m21) >> 12,
            (a.m20 * b.m02 + a.m21 * b.m12 + a.m22 * b.m22) >> 12,
            ((a.m20 * b.m03 + a.m21 * b.m13 + a.m22 * b.m23) >> 12) + a.m23);
    }

    public void rotationX(int a) {
        int c = Util3D.cos(a), s = Util3D.sin(a);
        set(4096, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0);
    }

    public void rotationY(int a) {
        int c = Util3D.cos(a), s = Util3D.sin(a);
        set(c, 0, s, 0, 0, 4096, 0, 0, -s, 0, c, 0);
    }

    public void rotationZ(int a) {
        int c = Util3D.cos(a), s = Util3D.sin(a);
        set(c, -s, 0, 0, s, c, 0, 0, 0, 0, 4096, 0);
    }

    /** The view transform of a camera at eye looking at target: x right, y along -up, z ahead. */
    public void lookAt(Vector3D eye, Vector3D target, Vector3D up) {
        int[] z = unit(target.x - eye.x, target.y - eye.y, target.z - eye.z);
        int[] x = unit((z[1] * up.z - z[2] * up.y) >> 12, (z[2] * up.x - z[0] * up.z) >> 12, (z[0] * up.y - z[1] * up.x) >> 12);
        int[] y = {(z[1] * x[2] - z[2] * x[1]) >> 12, (z[2] * x[0] - z[0] * x[2]) >> 12, (z[0] * x[1] - z[1] * x[0]) >> 12};
        set(x[0], x[1], x[2], -((x[0] * eye.x + x[1] * eye.y + x[2] * eye.z) >> 12),
            y[0], y[1], y[2], -((y[0] * eye.x + y[1] * eye.y + y[2] * eye.z) >> 12),
            z[0], z[1], z[2], -((z[0] * eye.x + z[1] * eye.y + z[2] * eye.z) >> 12));
    }

    private static int[] unit(int x, int y, int z) {
        int n = Util3D.sqrt(x * x + y * y + z * z);
        return n == 0 ? new int[3] : new int[] {(x << 12) / n, (y << 12) / n, (z << 12) / n};
    }

    public Vector3D transform(Vector3D v) {
        return new Vector3D(((m00 * v.x + m01 * v.y + m02 * v.z) >> 12) + m03,
                            ((m10 * v.x + m11 * v.y + m12 * v.z) >> 12) + m13,
                            ((m20 * v.x + m21 * v.y + m22 * v.z) >> 12) + m23);
    }
}
