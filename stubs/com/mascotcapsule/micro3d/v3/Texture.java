// Stand-in for MascotCapsule micro3d v3: keeps the BMP it is made from; nothing samples it.
package com.mascotcapsule.micro3d.v3;

public class Texture {
    final byte[] bitmap;

    public Texture(byte[] bitmap, boolean forModel) {
        this.bitmap = bitmap;
    }
}
