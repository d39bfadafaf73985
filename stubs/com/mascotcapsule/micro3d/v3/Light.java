// Stand-in for MascotCapsule micro3d v3: ambient and parallel light, intensities scaled by 4096.
package com.mascotcapsule.micro3d.v3;

public class Light {
    int ambient = 4096, parallel;
    Vector3D direction = new Vector3D();

    public void setAmbientIntensity(int ambient) {
        this.ambient = ambient;
    }

    public void setParallelLightIntensity(int parallel) {
        this.parallel = parallel;
    }

    public void setParallelLightDirection(Vector3D direction) {
        this.direction = direction;
    }
}
