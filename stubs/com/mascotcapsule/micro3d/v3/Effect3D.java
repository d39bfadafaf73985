// Stand-in for MascotCapsule micro3d v3: the light, sphere map and transparency a drawing uses.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    Light light;
    private Texture sphereTexture;
    boolean transparency;

    public void setLight(Light light) {
        this.light = light;
    }

    public Texture getSphereTexture() {
        return sphereTexture;
    }

    public void setSphereTexture(Texture texture) {
        sphereTexture = texture;
    }

    public void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }
}
