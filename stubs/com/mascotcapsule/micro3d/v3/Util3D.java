// Stand-in for MascotCapsule micro3d v3 (no registry serves it): integer math, 4096 = one turn = 1.0.
package com.mascotcapsule.micro3d.v3;

public class Util3D {
    public static int sqrt(int x) {
        return x <= 0 ? 0 : (int) Math.sqrt(x);
    }

    public static int sin(int a) {
        return (int) Math.round(Math.sin(a * Math.PI / 2048) * 4096);
    }

    public static int cos(int a) {
        return (int) Math.round(Math.cos(a * Math.PI / 2048) * 4096);
    }
}
