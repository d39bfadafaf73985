/*
 * Simulates and draws small 3D particle effects with the Micro3D library, each emitter set up by
 * the type code given to the constructor. Per-particle state lives in parallel arrays indexed by
 * particle number, with positions and velocities packed three ints per particle. update() runs
 * once per tick as a state machine. Type 1 loops a burst through spawnBurst and updateBurst. Types
 * 2 to 11 spawn every particle with spawnParticle and step them with updateParticles until none is
 * live, then respawn. drawFrame renders each live particle as one textured point sprite, using
 * static buffers that every emitter shares.
 */
import com.mascotcapsule.micro3d.v3.Texture;

import java.util.Random;

class ParticleEmitter extends SpriteBase
{

    /**
     * Fixed at construction, and every per-particle array has this length (three times it for
     * positions and velocities); an unknown type leaves it 0, so the emitter holds no particles.
     */
    private int particleCount;
    /**
     * Drives update(): 1 spawns a burst, 2 steps it, 3 restarts it, 4 spawns particles, 5 steps
     * them; an unknown type leaves 0, which matches no case.
     */
    private byte state;
    private int tickCount;
    private int type;
    private Texture texture;
    /**
     * Half-ranges of the random offset added to each spawn position per axis; 0 gives no offset,
     * since randomInRange(0, 0) returns 0.
     */
    private int spreadX;
    private int spreadY;
    private int spreadZ;
    private int baseVelX;
    private int baseVelY;
    private int baseVelZ;
    /**
     * Half-ranges of random variation added to the base velocity per axis at spawn.
     */
    private int velSpreadX;
    private int velSpreadY;
    private int velSpreadZ;
    /**
     * Constant term of the force in updateParticles; with no spring, as in type 11, targetY 2500
     * adds 2500 >> 8 = 9 to the y velocity every tick.
     */
    private int targetX;
    private int targetY;
    private int targetZ;
    /**
     * Multiply the position in the force, so each tick pulls the velocity towards 0 by position *
     * spring / 256; the damp values multiply the velocity the same way.
     */
    private int springX;
    private int springY;
    private int springZ;
    private int dampX;
    private int dampY;
    private int dampZ;
    /**
     * Base life in ticks, randomised by plus or minus lifetimeSpread in resetLife.
     */
    private int lifetime;
    private int lifetimeSpread;
    /**
     * When false, updateParticles respawns an expired particle in place instead of leaving it
     * dead.
     */
    private boolean oneShot;
    private int spriteWidth;
    private int spriteHeight;
    /**
     * UV rectangle copied into each particle at spawn; mirror swaps texU0 and texU1.
     */
    private int texU0;
    private int texU1;
    private int texV1;
    private int texV0;
    /**
     * Added to both U bounds every tick, sliding the rectangle along a strip of frames; 0 keeps
     * one image.
     */
    private int frameStep;
    /**
     * Either +1 or -1; sets the sign of the half-width x offset in spawnParticle and is flipped by
     * mirror.
     */
    private int direction;
    /**
     * x, y, z of particle p sit at p * 3, p * 3 + 1 and p * 3 + 2; velocities use the same layout.
     */
    private int positions[];
    private int velocities[];
    /**
     * Remaining ticks; zero or below marks a particle as inactive, so draw and update skip it.
     */
    private byte life[];
    private int widths[];
    private int heights[];
    private int u0s[];
    private int u1s[];
    private int v1s[];
    private int v0s[];
    /**
     * Command word passed to renderPrimitives for each particle.
     */
    private int commands[];
    private int angles[];
    /**
     * Burst group 0, 1 or 2 set by spawnBurst; it picks the gravity step and whether U animates.
     */
    private byte kinds[];
    // point sprite parameters: width, height, angle, u0, v0, u1, v1, mode
    private int spriteParams[] = {
        0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Shared by all emitters and seeded from the clock, so spawns differ between runs.
     */
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * Scratch arrays reused for every render call by every emitter, so draws from two emitters
     * must not run at once.
     */
    private static int pointBuffer[] = new int[3];
    private static int normalBuffer[] = new int[1];
    private static int colorBuffer[] = new int[1];

    /**
     * Negates the x launch speed and the spawn offset sign, and swaps the U bounds to reverse the
     * texture. Only particles spawned later are affected, because arrays of live particles are
     * left untouched.
     */
    public final void mirror()
    {
        baseVelX = -baseVelX;
        int tmp = texU0;
        texU0 = texU1;
        texU1 = tmp;
        direction = -direction;
    }

    /**
     * Fields a case does not set stay 0, so type 2 has no spread and a fixed x speed of 50. The
     * arrays are allocated after the switch because their size depends on particleCount.
     */
    public ParticleEmitter(byte emitterType)
    {
        tickCount = 0;
        direction = 1;
        // Slot 7 is the mode slot; it is reset to 0 here and some cases set it to 3.
        spriteParams[7] = 0;
        type = emitterType;
        switch(type)
        {
        case 1:
            particleCount = 20;
            state = 1;
            texture = TextureCache.getTexture(2, 0);
            break;

        case 2:
            particleCount = 1;
            baseVelX = 50;
            lifetime = 5;
            oneShot = true;
            spriteWidth = 24;
            spriteHeight = 20;
            texU0 = 0;
            texU1 = 23;
            texV1 = 44;
            texV0 = 25;
            frameStep = 24;
            state = 4;
            texture = TextureCache.getTexture(2, 0);
            spriteParams[7] = 3;
            break;

        case 3:
            particleCount = 20;
            spreadX = 20;
            spreadY = 20;
            spreadZ = 20;
            velSpreadX = 10;
            velSpreadY = 10;
            velSpreadZ = 10;
            springX = 4;
            springY = 8;
            springZ = 4;
            // A negative lifetime keeps type 3 particles alive for good, so updateParticles keeps
            // returning true and the emitter never leaves state 5.
            lifetime = -1;
            oneShot = true;
            spriteWidth = 47;
            spriteHeight = 47;
            texU0 = 88;
            texV1 = 96;
            texU1 = 96;
            texV0 = 104;
            state = 4;
            texture = TextureCache.getTexture(2, 0);
            break;

        case 4:
            particleCount = 1;
            lifetime = -1;
            oneShot = true;
            spriteWidth = 8;
            spriteHeight = 8;
            texU0 = 80;
            texV1 = 120;
            texU1 = 88;
            texV0 = 128;
            state = 4;
            spriteParams[7] = 3;
            texture = TextureCache.getTexture(2, 0);
            break;

        case 5:
            particleCount = 1;
            baseVelY = -30;
            springY = 128;
            lifetime = 5;
            oneShot = true;
            spriteWidth = 8;
            spriteHeight = 16;
            texU0 = 32;
            texU1 = 40;
            texV1 = 120;
            texV0 = 104;
            state = 4;
            spriteParams[7] = 3;
            texture = TextureCache.getTexture(2, 0);
            break;

        case 6:
            particleCount = 1;
            lifetime = 1;
            oneShot = true;
            spriteWidth = 8;
            spriteHeight = 8;
            texU0 = 32;
            texU1 = 40;
            texV1 = 104;
            texV0 = 96;
            frameStep = 0;
            state = 4;
            spriteParams[7] = 3;
            texture = TextureCache.getTexture(2, 0);
            break;

        case 7:
            particleCount = 1;
            lifetime = 6;
            oneShot = true;
            spriteWidth = 8;
            spriteHeight = 16;
            texU0 = 64;
            texU1 = 72;
            texV1 = 24;
            texV0 = 8;
            frameStep = 8;
            state = 4;
            spriteParams[7] = 3;
            texture = TextureCache.getTexture(2, 0);
            break;

        case 8:
            particleCount = 1;
            lifetime = 3;
            oneShot = true;
            spriteWidth = 9;
            spriteHeight = 3;
            texU0 = 36;
            texU1 = 45;
            texV1 = 11;
            texV0 = 8;
            frameStep = 9;
            state = 4;
            spriteParams[7] = 3;
            texture = TextureCache.getTexture(2, 0);
            break;

        case 9:
            particleCount = 1;
            lifetime = 5;
            oneShot = true;
            spriteWidth = 16;
            spriteHeight = 8;
            texU0 = 0;
            texU1 = 16;
            texV1 = 88;
            texV0 = 80;
            frameStep = 16;
            state = 4;
            spriteParams[7] = 3;
            texture = TextureCache.getTexture(2, 0);
            break;

        case 10:
            particleCount = 1;
            lifetime = 4;
            oneShot = true;
            spriteWidth = 12;
            spriteHeight = 24;
            texU0 = 40;
            texU1 = 52;
            texV1 = 120;
            texV0 = 96;
            frameStep = 12;
            state = 4;
            spriteParams[7] = 3;
            texture = TextureCache.getTexture(2, 0);
            break;

        case 11:
            particleCount = 10;
            spreadX = 30;
            spreadZ = 20;
            baseVelY = -45;
            velSpreadX = 4;
            velSpreadY = 10;
            targetY = 2500;
            lifetime = 8;
            oneShot = true;
            spriteWidth = 120;
            spriteHeight = 120;
            texU0 = 0;
            texV1 = 73;
            texU1 = 7;
            texV0 = 79;
            frameStep = 8;
            state = 4;
            texture = TextureCache.getTexture(2, 0);
            break;
        }
        positions = new int[particleCount * 3];
        velocities = new int[particleCount * 3];
        life = new byte[particleCount];
        widths = new int[particleCount];
        heights = new int[particleCount];
        u0s = new int[particleCount];
        u1s = new int[particleCount];
        v1s = new int[particleCount];
        v0s = new int[particleCount];
        commands = new int[particleCount];
        angles = new int[particleCount];
        kinds = new byte[particleCount];
    }

    /**
     * Only one action exists; setActionIndex accepts any index and changes nothing.
     */
    public final int getActionCount()
    {
        return 1;
    }

    public final void setActionIndex(int index)
    {
    }

    /**
     * Per-type constant, each a whole multiple of 65536: type 1 gives 983040 = 15 * 65536, and an
     * unknown type gives 0.
     */
    public final int getFrameCount(int action)
    {
        switch(type)
        {
        case 1:
            return 983040;

        case 2:
            return 327680;

        case 3:
        case 4:
            return 327680;

        case 5:
        case 6:
            return 65536;

        case 7:
            return 393216;

        case 8:
            return 196608;

        case 9:
            return 327680;

        case 10:
            return 262144;

        case 11:
            return 655360;
        }
        return 0;
    }

    /**
     * Places the emitter at (x, y, z) at unit scale, since 4096 is 1.0 in Micro3D affine matrices,
     * and combines this with SpriteBase.transform.
     */
    public final void drawFrame(int frame, int x, int y, int z, int flags)
    {
        SpriteBase.worldTransform.m00 = 4096;
        SpriteBase.worldTransform.m11 = 4096;
        SpriteBase.worldTransform.m22 = 4096;
        SpriteBase.worldTransform.m03 = x;
        SpriteBase.worldTransform.m13 = y;
        SpriteBase.worldTransform.m23 = z;
        // The combined matrix must be set on the layout before the loop, because each
        // renderPrimitives call reads that layout.
        SpriteBase.combined.mul(SpriteBase.transform, SpriteBase.worldTransform);
        SpriteBase.layout.setAffineTrans(SpriteBase.combined);
        for(int p = 0; p < particleCount; p++)
        {
            if(life[p] <= 0)
                continue;
            pointBuffer[0] = positions[p * 3];
            pointBuffer[1] = positions[p * 3 + 1];
            pointBuffer[2] = positions[p * 3 + 2];
            // Per-particle values go into the shared spriteParams; u1 goes to slot 5 and v0 to
            // slot 4 to match the slot order described above.
            spriteParams[0] = widths[p];
            spriteParams[1] = heights[p];
            spriteParams[2] = angles[p];
            spriteParams[3] = u0s[p];
            spriteParams[5] = u1s[p];
            spriteParams[4] = v0s[p];
            spriteParams[6] = v1s[p];
            colorBuffer[0] = 0xffffff;

            // Draws one point primitive per call with the particle's own command word and a white
            // colour.
            SpriteBase.graphics3D.renderPrimitives(texture, 0, 0, SpriteBase.layout, SpriteBase.effect, commands[p], 1, pointBuffer, normalBuffer, spriteParams, colorBuffer);
        }

    }

    public final int getCurrentFrame()
    {
        return type;
    }

    /**
     * Restarts every burst particle at once and splits them by index into three groups: the first
     * 80%, the next 10% and the rest. With 20 particles, firstGroupEnd = 16 and secondGroupEnd =
     * 18, so indices 16 and 17 form group 1 and 18 and 19 form group 2. Integer division rounds
     * down, so small counts can leave a group empty.
     */
    private void spawnBurst()
    {
        int firstGroupEnd = 80 * particleCount / 100;
        int secondGroupEnd = 90 * particleCount / 100;
        for(int p = 0; p < particleCount; p++)
        {
            // Life of 12 to 16 ticks inclusive.
            life[p] = (byte)randomInRange(12, 16);
            // Vertical speed between -90 and -50.
            velocities[p * 3 + 1] = -80 + randomInRange(-10, 30);
            positions[p * 3] = 0;
            positions[p * 3 + 1] = 0;
            positions[p * 3 + 2] = 0;
            // Angle 1024 + k * 256 with k from 0 to 12, so 1024 to 4096 in steps of 256.
            angles[p] = 1024 + randomInRange(0, 12) * 256;
            // Base word for all groups; each group ORs in 0x40 or 0x60, and 83898368 | 0x40 equals
            // the 83898432 used by spawnParticle.
            commands[p] = 83898368;
            if(p < firstGroupEnd)
            {
                velocities[p * 3] = randomInRange(-30, 30);
                velocities[p * 3 + 2] = 0;
                widths[p] = 180;
                heights[p] = 180;
                u0s[p] = 0;
                u1s[p] = 7;
                v1s[p] = 0;
                v0s[p] = 7;
                commands[p] |= 0x40;
                kinds[p] = 0;
                // Only group 0 gets a random start offset of plus or minus 20 per axis; groups 1
                // and 2 keep the zeroed origin set above.
                positions[p * 3] = randomInRange(-20, 20);
                positions[p * 3 + 1] = randomInRange(-20, 20);
                positions[p * 3 + 2] = randomInRange(-20, 20);
            } else
            if(p < secondGroupEnd)
            {
                velocities[p * 3] = randomInRange(-120, 120);
                velocities[p * 3 + 2] = randomInRange(-80, 0);
                widths[p] = 90;
                heights[p] = 90;
                u0s[p] = 0;
                u1s[p] = 16;
                v1s[p] = 8;
                v0s[p] = 24;
                commands[p] |= 0x60;
                kinds[p] = 1;
            } else
            {
                velocities[p * 3] = randomInRange(-120, 120);
                velocities[p * 3 + 2] = randomInRange(-80, 0);
                widths[p] = 90;
                heights[p] = 90;
                u0s[p] = 16;
                u1s[p] = 36;
                v1s[p] = 8;
                v0s[p] = 26;
                commands[p] |= 0x60;
                kinds[p] = 2;
            }
        }

    }

    /**
     * Returns whether any particle was live at the start of the tick. A particle whose life
     * reaches 0 here still counts, so update leaves state 2 one tick after the last one dies.
     */
    private boolean updateBurst()
    {
        boolean alive = false;
        for(int p = 0; p < particleCount; p++)
        {
            if(life[p] <= 0)
                continue;
            int idx = p * 3;
            positions[idx] += velocities[idx];
            idx++;
            // Gravity is added after the y position step, so it first moves the particle next
            // tick; kinds 1 and 2 gain 10 per tick, twice the 5 of kind 0.
            positions[idx] += velocities[idx];
            // gravity on the vertical velocity
            velocities[idx] += kinds[p] != 0 ? 10 : 5;
            idx++;
            positions[idx] += velocities[idx];
            life[p]--;
            // Kind 0 slides its 7-wide U window by 8 each tick, stepping through frames.
            if(kinds[p] == 0)
            {
                u0s[p] += 8;
                u1s[p] += 8;
            }
            alive = true;
        }

        return alive;
    }

    /**
     * Inclusive on both ends. For (12, 16) the modulus is 5, giving 0 to 4 and a result of 12 to
     * 16. max must be at least min, since max = min - 1 would divide by zero.
     */
    static final int randomInRange(int min, int max)
    {
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }

    /**
     * Called once per tick; tickCount advances only in the stepping states 2 and 5.
     */
    public final void update()
    {
        switch(state)
        {
        case 1:
            spawnBurst();
            state = 2;
            break;

        case 2:
            if(!updateBurst())
                state = 3;
            tickCount++;
            break;

        // Waits one tick with nothing live, then the next call respawns the burst.
        case 3:
            state = 1;
            break;

        case 4:
            for(int p = 0; p < particleCount; p++)
                spawnParticle(p);

            state = 5;
            break;

        case 5:
            // Once every particle has expired, state 4 respawns them all, so the effect repeats.
            if(!updateParticles())
                state = 4;
            tickCount++;
            break;
        }
    }

    public static final SpriteBase create(byte emitterType)
    {
        return new ParticleEmitter(emitterType);
    }

    /**
     * For type 2 (width 24, direction 1, no spread) the particle starts at x = 12 with x speed 50;
     * after mirror it starts at x = -12 with speed -50.
     */
    private void spawnParticle(int p)
    {
        widths[p] = spriteWidth;
        heights[p] = spriteHeight;
        positions[p * 3] = randomInRange(-spreadX, spreadX) + (widths[p] >> 1) * direction;
        positions[p * 3 + 1] = randomInRange(-spreadY, spreadY);
        positions[p * 3 + 2] = randomInRange(-spreadZ, spreadZ);
        velocities[p * 3] = baseVelX + randomInRange(-velSpreadX, velSpreadX);
        velocities[p * 3 + 1] = baseVelY + randomInRange(-velSpreadY, velSpreadY);
        velocities[p * 3 + 2] = baseVelZ + randomInRange(-velSpreadZ, velSpreadZ);
        resetLife(p);
        angles[p] = 0;
        commands[p] = 83898432;
        u0s[p] = texU0;
        u1s[p] = texU1;
        v1s[p] = texV1;
        v0s[p] = texV0;
    }

    /**
     * The result is stored as a byte. Lifetime 5 with spread 0 gives 5 ticks. A negative lifetime
     * stores 1 so the particle counts as live, and updateParticles never decrements it.
     */
    private void resetLife(int p)
    {
        // a negative lifetime means the particle never expires
        life[p] = (byte)(lifetime >= 0 ? lifetime + randomInRange(-lifetimeSpread, lifetimeSpread) : 1);
    }

    /**
     * idx always equals p * 3. Returns true if any particle was live at the start of the tick.
     */
    private boolean updateParticles()
    {
        boolean alive = false;
        int p = 0;
        for(int idx = 0; p < particleCount; idx += 3)
        {
            if(life[p] > 0)
            {
                // spring force towards the target, damped by the velocity
                int forceX = targetX - positions[idx + 0] * springX - velocities[idx + 0] * dampX;
                int forceY = targetY - positions[idx + 1] * springY - velocities[idx + 1] * dampY;
                int forceZ = targetZ - positions[idx + 2] * springZ - velocities[idx + 2] * dampZ;
                // Shifting the magnitude and restoring the sign rounds towards zero in both
                // directions: a force of -300 adds -1, where -300 >> 8 would give -2.
                velocities[idx + 0] += (forceX >= 0 ? 1 : -1) * (Math.abs(forceX) >> 8);
                velocities[idx + 1] += (forceY >= 0 ? 1 : -1) * (Math.abs(forceY) >> 8);
                velocities[idx + 2] += (forceZ >= 0 ? 1 : -1) * (Math.abs(forceZ) >> 8);
                positions[idx + 0] += velocities[idx + 0];
                positions[idx + 1] += velocities[idx + 1];
                positions[idx + 2] += velocities[idx + 2];
                u0s[p] += frameStep;
                u1s[p] += frameStep;
                if(lifetime >= 0)
                    life[p]--;
                alive = true;
            } else
            if(!oneShot)
            {
                spawnParticle(p);
            }
            p++;
        }

        return alive;
    }
}
