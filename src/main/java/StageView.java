/*
 * Keeps one tile level in memory as two layered QuadNode trees plus a byte grid of cell codes,
 * draws the visible part with Micro3D, moves a follow camera and answers line-of-sight and
 * collision queries. Static loaders read the level offset table and the tileset table. loadLevel
 * copies one level's bytes into dataStream, setupLevel rereads that buffer from its start for the
 * map, and loadTiles must follow it to read the actor records that come next. loadFigures then
 * builds only the figures and action tables that setupLevel flagged. Each frame, updateCamera and
 * updateBounds prepare the view matrix and window that drawLayer and drawTile use.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

class StageView {
    /**
     * Holds the bytes of the current level. After loadLevel it is an in-memory
     * ByteArrayInputStream, so setupLevel can reset() it to the first byte. It is static, so all
     * instances share one level.
     */
    private static InputStream dataStream;
    public Graphics3D graphics;
    /**
     * Camera look-at plus pitch and yaw rotations, with its diagonal scaled by posture. It is
     * rebuilt only in updateViewMatrix and combined with each tile's translation in drawTile.
     */
    private AffineTrans viewMatrix = new AffineTrans();
    private AffineTrans savedMatrix = new AffineTrans();
    private AffineTrans finalMatrix = new AffineTrans();
    private AffineTrans rotationMatrix = new AffineTrans();
    private FigureLayout layout = new FigureLayout();
    private Vector3D eye = new Vector3D();
    private Vector3D target = new Vector3D();
    /**
     * Up is -4096 on y, 4096 being 1.0 in Micro3D fixed point, so smaller world y appears higher
     * on screen.
     */
    private Vector3D upVector = new Vector3D(0, -4096, 0);
    private Effect3D effect = new Effect3D();
    private Light light = new Light();
    private Vector3D lightDirection = new Vector3D();
    /**
     * Index 0 and 1 are the two tile layers. setTile maps a world z to a layer by dividing by 475,
     * and drawTile places layer k at z = k * 475.
     */
    private QuadNode[] layers = new QuadNode[2];
    /**
     * Absolute byte position of each level in the levels resource. Entry level + 1 marks where
     * that level ends, so the last entry only serves as an end marker.
     */
    private static int[] levelOffsets;
    private AffineTrans tempMatrix = new AffineTrans();
    private int tileLeft;
    private int tileTop;
    private int tileRight;
    private int tileBottom;
    /**
     * Result of the last traceLine or castRay: {x, y, hit flag, axis}. It has only the three
     * entries {x, y, flag} when the ray stops at its start.
     */
    int[] lastHit;
    /**
     * Actor the last ray stopped on, or null when no actor was crossed.
     */
    Actor hitActor;
    private int cameraX;
    private int cameraY;
    private int cameraZ;
    public int mapWidth = 100;
    public int mapHeight = 100;
    /**
     * Cell codes indexed [row][col], mapHeight rows of mapWidth bytes. isBlocked and
     * checkCondition use only the low four bits.
     */
    private byte[][] tiles;
    /**
     * Animation frame in 16.16 fixed point. advanceFrame adds one frame (65536) and wraps after 40
     * frames.
     */
    private int animPhase;
    /**
     * Camera mode, 0 to 6. Mode 3 is the timed shake and 6 the look-ahead set by updateCamera.
     * changeMode never leaves 4 or 5 stored: 4 becomes 2, and 5 returns before storing.
     */
    private int mode = 0;
    /**
     * Camera tilt about x, in 4096-per-turn units. updateCamera eases it toward targetPitch by at
     * most 32 per call.
     */
    int pitch = 80;
    private int yaw = 0;
    int targetPitch;
    private int targetYaw;
    private int dirtyPitch;
    private int dirtyYaw;
    private int dirtyPerspective;
    /**
     * View scale where 512 leaves the matrix unchanged: the diagonal is multiplied by posture and
     * shifted right by 9. It is eased toward targetPosture by 8 per call.
     */
    private int posture = 512;
    private int targetPosture;
    /**
     * Mode, camera position and posture saved by changeMode, so a shake (mode 3) can restore them
     * when it ends.
     */
    private int prevMode;
    /**
     * Shake frames elapsed so far.
     */
    private int stepCount;
    private int savedX;
    private int savedCameraY;
    private int savedPosture;
    /**
     * Pitch value that modes 0 and 5 copy into targetPitch.
     */
    int zoom = 80;
    /**
     * When false, changeMode leaves targetPosture alone. Mode 4 clears it, and mode 5 or
     * resetCamera sets it again.
     */
    private boolean allowScale = true;
    /**
     * While true, changeMode ignores every request. resetCamera ends with it set.
     */
    boolean locked;
    /**
     * Column range handed to QuadNode.query. Unlike tileLeft and tileRight, it is shifted by
     * facing or yaw and never clamped.
     */
    private int drawLeft;
    private int drawRight;
    private int cameraDelta = 0;
    /**
     * Eased camera speed. It changes by at most 10 per updateCamera call.
     */
    private int moveSpeed = 0;
    /**
     * Scratch rows of {distance, actor index} for collectNearby, with room for 64 actors.
     */
    int[][] hitScratch = new int[64][2];
    /**
     * tileOffsets, tileSizes, actionTables and loadedFlags share one index space. The first
     * tileFigures.length entries are figures and the rest are action tables. tileKinds,
     * tileActions and tileTextures have one entry per figure.
     */
    private static int[] tileOffsets;
    private static int[] tileSizes;
    private static byte[] tileKinds;
    private static short[] tileActions;
    private static byte[] tileTextures;
    private static ActionTable[] actionTables;
    private static Figure[] tileFigures;
    /**
     * Marks the entries loadFigures must build. setupLevel sets the figure and action table used
     * by each placed tile.
     */
    static boolean[] loadedFlags;

    public final Effect3D getEffect() {
        return this.effect;
    }

    public final FigureLayout getLayout() {
        return this.layout;
    }

    public final int getCameraX() {
        return this.cameraX;
    }

    public final int getCameraY() {
        return this.cameraY;
    }

    public final int getCameraZ() {
        return this.cameraZ;
    }

    public final AffineTrans getViewMatrix() {
        return this.viewMatrix;
    }

    public final void setTile(int x, int y, int z, byte value) {
        // Cells are 115 world units square and layers 475 deep, so (230, 460, 500) lands in column
        // 2, row 4, layer 1. The upper checks use >, so a column equal to mapWidth is accepted,
        // matching the mapWidth + 1 wide trees built in setupLevel.
        int col = x / 115;
        int row = y / 115;
        int layer = z / 475;
        if (col < 0 || row < 0 || layer < 0) {
            return;
        }
        if (col > this.mapWidth || row > this.mapHeight || layer > 1) {
            return;
        }
        this.layers[layer].insert(col, row, value);
    }

    public static final void loadLevels() {
        // Any read failure is swallowed, leaving levelOffsets null or partly filled.
        try {
            InputStream stream = ResourceLoader.openResource("levels");
            // The header is a 16-bit little-endian count followed by count 32-bit little-endian
            // offsets.
            int count = (stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8);
            levelOffsets = new int[count];
            for (int i = 0; i < count; i++) {
                levelOffsets[i] = stream.read() & 0xFF;
                levelOffsets[i] += (stream.read() & 0xFF) << 8;
                levelOffsets[i] += (stream.read() & 0xFF) << 16;
                levelOffsets[i] += (stream.read() & 0xFF) << 24;
                // Stored offsets count from the end of the header, so its size of 2 + 4 * count
                // bytes is added. With 3 levels, a stored 0 becomes 14.
                levelOffsets[i] += 2 + 4 * count;
            }
            stream.close();
            stream = null;
            System.gc();
        } catch (Exception exception) {
        }
    }

    public final void clearLayers() {
        // The layers slots are not reset here. setupLevel replaces them with new trees.
        QuadNode.releaseTree(this.layers[0]);
        QuadNode.releaseTree(this.layers[1]);
        System.gc();
    }

    public final void loadLevel(int level) {
        byte[] data = null;
        try {
            // Any previous stream is closed first. After the first call, that stream is the
            // in-memory copy of the earlier level.
            if (dataStream != null) {
                dataStream.close();
                dataStream = null;
                System.gc();
            }
            dataStream = ResourceLoader.openResource("levels");
            // Skips to the level's start and reads up to the next level's offset, so level must be
            // below levelOffsets.length - 1.
            new DataInputStream(dataStream).skipBytes(levelOffsets[level]);
            data = new byte[levelOffsets[level + 1] - levelOffsets[level]];
            new DataInputStream(dataStream).readFully(data);
            dataStream.close();
            dataStream = null;
            System.gc();
        } catch (Exception exception) {
        }
        // The in-memory copy lets setupLevel reset() to the level start. It also lets loadTiles
        // continue from where setupLevel stops reading.
        dataStream = new ByteArrayInputStream(data);
    }

    public final void setupLevel(int level) {
        // -1 turns off the look-ahead in updateCamera until other code sets these values again.
        Actor.nearestDistance = -1;
        Actor.nearestDistanceY = -1;
        // A negative level skips the map read and only resets camera, light and mode.
        if (level >= 0) {
            try {
                // On the in-memory stream, reset() returns to its default mark, the first byte of
                // the level.
                dataStream.reset();
                // Width and height are 16-bit little-endian.
                this.mapWidth = dataStream.read() & 0xFF;
                this.mapWidth += (dataStream.read() & 0xFF) << 8;
                this.mapHeight = dataStream.read() & 0xFF;
                this.mapHeight += (dataStream.read() & 0xFF) << 8;
                // Layer 1 is stored before layer 0. Each layer holds (mapHeight + 1) * (mapWidth +
                // 1) bytes in row order.
                for (int k = 1; k >= 0; k--) {
                    this.layers[k] = new QuadNode(0, 0, this.mapWidth + 1, this.mapHeight + 1);
                    for (int row = 0; row <= this.mapHeight; row++) {
                        for (int col = 0; col <= this.mapWidth; col++) {
                            // Bytes are shifted by one. A stored 0xFF wraps to 0 and means an
                            // empty cell, while a stored 0 becomes value 1, which is figure index
                            // 0.
                            byte value = (byte) ((dataStream.read() & 0xFF) + 1);
                            if (value == 0) {
                                continue;
                            }
                            // Flags the figure and its action table, so loadFigures builds them.
                            loadedFlags[value - 1] = true;
                            loadedFlags[tileActions[value - 1]] = true;
                            this.layers[k].insert(col, row, value);
                        }
                    }
                }
                this.tiles = null;
                System.gc();
                // The collision grid follows the layers and is one row and one column smaller:
                // mapHeight rows of mapWidth bytes.
                this.tiles = new byte[this.mapHeight][];
                for (int r = 0; r < this.mapHeight; r++) {
                    this.tiles[r] = new byte[this.mapWidth];
                    for (int c = 0; c < this.mapWidth; c++) {
                        this.tiles[r][c] = (byte) (dataStream.read() & 0xFF);
                    }
                }
            } catch (Exception exception) {
            }
        }
        // Fixed camera: the eye is 320 above and 1280 behind the origin, looking toward positive
        // z. Pitch, yaw and posture are applied on top in updateViewMatrix.
        this.eye.set(0, -320, -1280);
        this.target.set(0, -64, 2048);
        this.updateViewMatrix();
        // 690, six cells of 115, is the smallest camera coordinate that focusOn and updateCamera
        // allow.
        this.cameraX = 690;
        this.cameraY = 690;
        this.cameraZ = -64;
        this.setLightDirection(-1293, 323, 755, 2533, 512);
        // Entries 49 and 50 are flagged on every level, whatever tiles it uses.
        loadedFlags[49] = true;
        loadedFlags[50] = true;
        Texture texture = TextureCache.getTexture(3, 0, false);
        // The sphere texture is set only the first time. Later levels keep the one already on the
        // effect.
        if (this.effect.getSphereTexture() == null) {
            this.effect.setSphereTexture(texture);
        }
        this.animPhase = 0;
        // Returns to mode 0 with posture 512, unless the camera is locked or shaking, in which
        // case changeMode ignores the request.
        this.changeMode(0, 512);
    }

    public final void applyProjection(boolean perspective) {
        // Screen center is (88, 110). Perspective uses near 1, far 30000 and a 512-unit angle;
        // otherwise a parallel projection of size 0, 0 is set.
        this.layout.setCenter(88, 110);
        if (perspective) {
            this.layout.setPerspective(1, 30000, 512);
        } else {
            this.layout.setParallelSize(0, 0);
        }
    }

    public final void markArea(int x, int y, int w, int h) {
        // The rectangle is inclusive: x = 2 with w = 3 covers columns 2 to 5. On both layers,
        // light is set to 0 and any value 49 is replaced by 0.
        int x2 = w + x;
        int y2 = h + y;
        for (int k = 0; k < 2; k++) {
            this.layers[k].fillLightLevel(x, y, x2, y2, 0);
            this.layers[k].replaceValue(x, y, x2, y2, 49, 0);
        }
        // Empty cell code 0 becomes 13 across the rectangle. x + w and y + h must stay inside
        // tiles, because the loop indexes it directly.
        for (int r = y2; r >= y; r--) {
            for (int c = x2; c >= x; c--) {
                switch (this.tiles[r][c]) {
                    case 0: {
                        this.tiles[r][c] = 13;
                        break;
                    }
                }
            }
        }
    }

    public final void fillRegion(int x, int y, int w, int h, short value) {
        // Uses the same inclusive rectangle as markArea on both layers, but changes only the light
        // level.
        for (int k = 0; k < 2; k++) {
            this.layers[k].fillLightLevel(x, y, x + w, y + h, value);
        }
    }

    public final void setLightLevel(int level) {
        // Ambient takes level, and directional light takes level + 2048 capped at 4096: level 1024
        // gives 3072, and level 3000 gives 4096. drawTile calls this for every tile, overriding
        // the intensities setLightDirection set.
        int parallel = level + 2048;
        int limit = parallel > 4096 ? 4096 : parallel;
        this.light.setAmbientIntensity(level);
        this.light.setParallelLightIntensity(limit);
        this.effect.setLight(this.light);
    }

    public final void setLightDirection(int dx, int dy, int dz, int parallelIntensity, int ambientIntensity) {
        // The direction is stored in a field, handed to the light, and the light is set on the
        // effect. Transparency is switched on here as well.
        this.lightDirection.set(dx, dy, dz);
        this.light.setParallelLightIntensity(parallelIntensity);
        this.light.setAmbientIntensity(ambientIntensity);
        this.light.setParallelLightDirection(this.lightDirection);
        this.effect.setLight(this.light);
        this.effect.setTransparency(true);
    }

    public final void resetCamera() {
        // Sets every field directly instead of going through changeMode, then locks the camera so
        // later changeMode calls are ignored. The result is mode 1 with pitch 400 and posture
        // 1024, twice the neutral 512.
        this.locked = false;
        this.allowScale = true;
        this.zoom = 400;
        this.targetPitch = this.zoom;
        this.targetYaw = 0;
        this.targetPosture = 1024;
        this.mode = 1;
        this.locked = true;
    }

    public final void setDefaultMode() {
        // Sets mode 1 directly, bypassing the lock and shake checks in changeMode.
        this.mode = 1;
        this.targetYaw = 0;
        this.targetPosture = 450;
    }

    public final void changeMode(int newMode, int newPosture) {
        // Rules, in order: a locked camera ignores everything. Mode 5 only resets pitch to 80 and
        // re-enables posture changes, without leaving the current mode. During a shake (mode 3),
        // requests are dropped.
        if (this.locked) {
            return;
        }
        if (newMode == 5) {
            this.zoom = 80;
            this.targetPitch = this.zoom;
            this.allowScale = true;
            return;
        }
        if (this.mode == 3) {
            return;
        }
        // Saving position and posture before switching lets a shake restore them when it ends.
        this.prevMode = this.mode;
        this.savedX = this.cameraX;
        this.savedCameraY = this.cameraY;
        this.savedPosture = this.posture;
        this.mode = newMode;
        // A shake starts at step 0 and changes no targets. updateCamera counts its steps.
        if (this.mode == 3) {
            this.stepCount = 0;
            return;
        }
        if (this.allowScale) {
            this.targetPosture = newPosture;
        }
        // Mode 4 is stored as mode 2 with pitch 400 and yaw 0. It turns off posture changes until
        // mode 5 or resetCamera.
        if (this.mode == 4) {
            this.zoom = 400;
            this.targetPitch = this.zoom;
            this.targetYaw = 0;
            this.mode = 2;
            this.allowScale = false;
        }
        if (this.mode == 0) {
            this.targetPitch = this.zoom;
            this.targetYaw = 0;
        }
    }

    public final void loadTiles() {
        int[] args = new int[16];
        // Reads the actor records that follow the collision grid in dataStream, so it must run
        // right after setupLevel. Sprite tables from the previous level are cleared first.
        Actor.cellWidth = 115;
        Actor.cellHeight = 115;
        Game.spriteLimit = 0;
        if (Game.tileSprites == null) {
            Game.tileSprites = new short[500][];
        } else {
            for (int i = 0; i < 500; i++) {
                Game.tileSprites[i] = null;
            }
        }
        if (Game.cells != null) {
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 64; j++) {
                    Game.cells[i][j] = null;
                }
            }
        }
        System.gc();
        try {
            // The record count is 16-bit little-endian. Each record has a one-byte argCount that
            // includes the 16-bit type, then argCount - 1 16-bit little-endian values, at most 16.
            int count = (dataStream.read() & 0xFF) + ((dataStream.read() & 0xFF) << 8);
            for (int k = 0; k < count; k++) {
                int argCount = dataStream.read() & 0xFF;
                int type = (dataStream.read() & 0xFF) + ((dataStream.read() & 0xFF) << 8);
                --argCount;
                for (int a = 0; a < argCount; a++) {
                    args[a] = (dataStream.read() & 0xFF) + ((dataStream.read() & 0xFF) << 8);
                    // Values with bit 15 set are sign-extended: 0xFFFE (65534) gives -(65535 -
                    // 65533) = -2.
                    if ((args[a] & 0x8000) == 0) continue;
                    args[a] = -(65535 - (args[a] - 1));
                }
                // The last Actor argument differs by type. Types not listed are read and skipped.
                switch (type) {
                    case 2: {
                        new Actor(FigureSprite.getSprite(3), type, args, 2);
                        break;
                    }
                    case 5: {
                        new Actor(FigureSprite.getSprite(6), type, args, 2);
                        break;
                    }
                    case 6: {
                        // args[4] below 1000 is passed to ParticleEmitter.create. Values of 1000
                        // and above select sprite args[4] - 1000, so 1003 uses sprite 3.
                        if (args[4] < 1000) {
                            new Actor(ParticleEmitter.create((byte) args[4]), type, args, args[3]);
                            break;
                        }
                        new Actor(FigureSprite.getSprite(args[4] - 1000), type, args, args[3]);
                        break;
                    }
                    case 10: 
                    case 60: {
                        new Actor(null, type, args, 0);
                        break;
                    }
                    case 11: {
                        new Actor(null, type, args, 1);
                        break;
                    }
                    case 12: {
                        new Actor(null, type, args, 1);
                        break;
                    }
                    case 50: {
                        new Actor(FigureSprite.getSprite(2), type, args, 2);
                        break;
                    }
                    case 51: {
                        new Actor(FigureSprite.getSprite(1), type, args, 2);
                        break;
                    }
                    case 54: {
                        new Actor(FigureSprite.getSprite(8), type, args, 1);
                        break;
                    }
                    case 55: {
                        new Actor(FigureSprite.getSprite(args[4]), type, args, 0);
                        break;
                    }
                    case 56: {
                        new Actor(FigureSprite.getSprite(10), type, args, 2);
                        break;
                    }
                    case 1: {
                        // The type 1 actor is built empty, then initialised with this record's
                        // args, or with Game.sharedArgs when that exists, in which case only the
                        // first value comes from the record. It joins actor list 1, its second
                        // child joins list 3, and it becomes Game.currentActor.
                        Actor actor = new Actor(FigureSprite.getSprite(0), -1, null, -1);
                        if (Game.sharedArgs == null) {
                            actor.initType(type, args);
                        } else {
                            Game.sharedArgs[0] = args[0];
                            actor.initType(type, Game.sharedArgs);
                        }
                        Game.addActor(actor, 1);
                        Game.addActor(actor.children[1], 3);
                        Game.currentActor = actor;
                        break;
                    }
                    case 99: {
                        Game.setSpriteArgs(args[0], null);
                        break;
                    }
                    case 100: {
                        // argCount was already reduced by one for the type and now by one more for
                        // the index in args[0], so the table holds args[1] onward. spriteLimit
                        // ends as one more than the largest index seen.
                        Game.tileSprites[args[0]] = new short[--argCount];
                        if (Game.spriteLimit < args[0] + 1) {
                            Game.spriteLimit = args[0] + 1;
                        }
                        for (int j = 0; j < argCount; j++) {
                            Game.tileSprites[args[0]][j] = (short) args[j + 1];
                        }
                    }
                }
            }
            System.gc();
        } catch (Exception exception) {
        }
    }

    public final void updateBounds() {
        // The window is 36 columns by 32 rows around the camera cell. cameraX 1380 is column 12,
        // giving tileLeft -5 and tileRight 30 before clamping.
        this.tileLeft = this.cameraX / 115 - 17;
        this.tileRight = this.tileLeft + 35;
        this.tileTop = this.cameraY / 115 - 13;
        this.tileBottom = this.tileTop + 31;
        // The draw range copies the unclamped columns so it can be shifted toward where the camera
        // faces.
        this.drawLeft = this.tileLeft;
        this.drawRight = this.tileRight;
        if (Game.currentActor != null) {
            // side is 1 when the actor's 0x80 flag is clear. In mode 0 that shifts the draw range
            // one column toward smaller x; a set flag shifts it one column toward larger x.
            int side = (Game.currentActor.flags & 0x80) == 0 ? 1 : 0;
            if (this.mode == 0) {
                if (side != 0) {
                    --this.drawLeft;
                    --this.drawRight;
                } else {
                    ++this.drawLeft;
                    ++this.drawRight;
                }
            } else {
                // In other modes the shift follows yaw: yaw 200 moves it 4 columns toward smaller
                // x, and -200 moves it 4 toward larger x.
                this.drawLeft -= this.yaw * 2 / 100;
                this.drawRight -= this.yaw * 2 / 100;
            }
        }
        // Only the tile window is clamped to the map. getBounds reports these clamped values.
        if (this.tileLeft < 0) {
            this.tileLeft = 0;
        }
        if (this.tileRight > this.mapWidth) {
            this.tileRight = this.mapWidth;
        }
        if (this.tileTop < 0) {
            this.tileTop = 0;
        }
        if (this.tileBottom > this.mapHeight) {
            this.tileBottom = this.mapHeight;
        }
    }

    public final void drawTile(QuadNode node) {
        // updateViewMatrix leaves tempMatrix's rotation part at identity, so only its translation
        // is written here. That translation is the node's first cell times 115 minus the camera,
        // with the layer set by drawLayer times 475.
        int figIndex = node.getFigureIndex();
        this.tempMatrix.m03 = node.getMinX() * 115 - this.cameraX;
        this.tempMatrix.m13 = node.getMinY() * 115 - this.cameraY;
        this.tempMatrix.m23 = QuadNode.currentLayer * 475 - this.cameraZ;
        // finalMatrix = view × translation, so the tile is moved relative to the camera before the
        // view rotation and posture scale apply.
        this.finalMatrix.mul(this.viewMatrix, this.tempMatrix);
        this.layout.setAffineTrans(this.finalMatrix);
        // The light level comes from the node's low 16 bits.
        this.setLightLevel(node.getLightLevel() & 0xFFFF);
        tileFigures[figIndex].setTexture(TextureCache.getTexture(tileTextures[figIndex], 0));
        // Animated nodes are posed at the shared animPhase. Others keep whatever posture their
        // figure last received.
        if (node.isAnimated()) {
            tileFigures[figIndex].setPosture(StageView.getActionTable(tileActions[figIndex]), 0, this.animPhase);
        }
        this.graphics.drawFigure(tileFigures[figIndex], 0, 0, this.layout, this.effect);
    }

    public final void drawLayer(int layer) {
        // currentLayer is static so drawTile can read it. updateBounds must run first, because the
        // query uses its draw and row range.
        QuadNode.currentLayer = layer;
        this.layers[layer].query(this.drawLeft, this.tileTop, this.drawRight, this.tileBottom);
    }

    public final void advanceFrame() {
        // One frame is 65536. At 40 frames (2621440) the phase wraps to 0.
        this.animPhase += 65536;
        if (this.animPhase >= 2621440) {
            this.animPhase = 0;
        }
    }

    final int[] getBounds() {
        // Converts the clamped tile window to world units as {left, top, right, bottom}.
        int[] bounds = new int[4];
        bounds[0] = this.tileLeft * 115;
        bounds[1] = this.tileTop * 115;
        bounds[2] = this.tileRight * 115;
        bounds[3] = this.tileBottom * 115;
        return bounds;
    }

    public final int getTileAt(int x, int y) {
        // Outside the grid, this returns 9, which isBlocked treats as solid, so rays and checks
        // stop at the map edge. Java division truncates, so x from -114 to -1 still reads column
        // 0.
        int col = x / 115;
        int row = y / 115;
        if (row < 0 || row >= this.tiles.length) {
            return 9;
        }
        if (col < 0 || col >= this.tiles[row].length) {
            return 9;
        }
        return this.tiles[row][col];
    }

    private final void updateViewMatrix() {
        // After lookAt, pitch rotates about x and then yaw about y. Negative angles are moved into
        // 0..4095 by adding 4096, and a zero angle skips the multiply.
        this.viewMatrix.lookAt(this.eye, this.target, this.upVector);
        int pitchAngle = this.pitch + (this.pitch < 0 ? 4096 : 0);
        int yawAngle = this.yaw + (this.yaw < 0 ? 4096 : 0);
        if (pitchAngle > 0) {
            this.rotationMatrix.rotationX(pitchAngle);
            this.viewMatrix.mul(this.rotationMatrix);
        }
        if (yawAngle > 0) {
            this.rotationMatrix.rotationY(yawAngle);
            this.viewMatrix.mul(this.rotationMatrix);
        }
        // savedMatrix keeps the rotated matrix before posture scaling.
        this.savedMatrix.set(this.viewMatrix);
        // Only the diagonal is scaled by posture / 512: posture 1024 doubles it, and 450 gives
        // about 0.88.
        this.viewMatrix.m00 = this.viewMatrix.m00 * this.posture >> 9;
        this.viewMatrix.m11 = this.viewMatrix.m11 * this.posture >> 9;
        this.viewMatrix.m22 = this.viewMatrix.m22 * this.posture >> 9;
        // Resets tempMatrix's rotation part to identity. drawTile relies on this, since it writes
        // only the translation.
        this.tempMatrix.m00 = 4096;
        this.tempMatrix.m01 = 0;
        this.tempMatrix.m02 = 0;
        this.tempMatrix.m10 = 0;
        this.tempMatrix.m11 = 4096;
        this.tempMatrix.m12 = 0;
        this.tempMatrix.m20 = 0;
        this.tempMatrix.m21 = 0;
        this.tempMatrix.m22 = 4096;
    }

    public final void focusOn(Actor actor) {
        // Actor positions are shifted right by 8 into world units. The camera sits at |x - 230|
        // and is held at 690 or more: posX 256000 gives x 1000 and cameraX 770.
        int x = actor.posX >> 8;
        int y = actor.posY >> 8;
        this.cameraX = Math.abs(x - 230);
        this.cameraY = y;
        if (this.cameraX < 690) {
            this.cameraX = 690;
        }
        if (this.cameraY < 690) {
            this.cameraY = 690;
        }
    }

    /**
     * updateCamera uses this to cap speed changes at 10 in either direction.
     */
    private static int sign(int n) {
        if (n < 0) {
            return -1;
        }
        if (n > 0) {
            return 1;
        }
        return 0;
    }

    public final void setCamera(int cameraX, int cameraY) {
        // Unlike focusOn and updateCamera, this does no clamping.
        this.cameraX = cameraX;
        this.cameraY = cameraY;
    }

    public final void updateCamera(Actor actor) {
        // Each call does the following in order: optional look-ahead for the player, a horizontal
        // step toward a point set by the actor's facing, vertical drift of 30, shake handling,
        // easing of pitch, yaw and posture, and a view rebuild when any of them changed.
        int x = actor.posX >> 8;
        int y = actor.posY >> 8;
        boolean unflipped = (actor.flags & 0x80) == 0;
        boolean shaking = false;
        boolean viewChanged = false;
        boolean lookAhead = false;
        if (actor == Actor.player && !this.locked) {
            // While the camera is unlocked, a non-negative nearestDistance adds nearestDx >> 9 to
            // the followed x. A non-negative nearestDistanceY does the same for y.
            if (Actor.nearestDistance >= 0) {
                x += Actor.nearestDx >> 9;
                lookAhead = true;
            }
            if (Actor.nearestDistanceY >= 0) {
                y += Actor.nearestDy >> 9;
                lookAhead = true;
            }
            if (lookAhead) {
                this.targetPosture = 512;
                // Beyond 179200 the posture target shrinks linearly: nearestDistance 256000 gives
                // 512 - 76800 * 112 / 76800 = 400.
                if (Actor.nearestDistance >= 179200) {
                    this.targetPosture -= (Actor.nearestDistance - 179200) * 112 / 76800;
                }
                // Look-ahead sets mode 6 directly, replacing any mode, including a running shake.
                this.mode = 6;
                this.targetYaw = 0;
            }
        }
        int moved = actor.getMovedDistance();
        int dx = x - this.cameraX;
        // Modes 1, 2 and 6 keep a dead zone of 28 around the actor. The other modes aim at a point
        // 230 to one side of it, with the side chosen by flag 0x80.
        int horizontalOffset = this.mode != 1 && this.mode != 2 && this.mode != 6 ? 230 : 28;
        // distance is how far the camera is from that point: with dx 300 and the flag clear in
        // mode 0, it is |300 - 230| = 70.
        int distance = Math.abs(dx + (unflipped ? -horizontalOffset : horizontalOffset));
        // An actor reporting no movement is given half the distance as its speed, so the camera
        // still closes in.
        if (moved == 0) {
            moved = Math.abs(distance) >> 1;
        }
        // moveSpeed moves toward moved by at most 10 per call: going from 0 toward 35, it reads
        // 10, 20, 30, 35. The step taken never exceeds distance.
        int speed = Math.abs(moved - this.moveSpeed) > 10 ? StageView.sign(moved - this.moveSpeed) * 10 : moved - this.moveSpeed;
        this.moveSpeed += speed;
        int step = distance < this.moveSpeed ? distance : this.moveSpeed;
        this.cameraDelta = 0;
        switch (this.mode) {
            case 1: 
            case 2: 
            case 6: {
                // The camera moves only when the actor leaves the ±horizontalOffset dead zone.
                if (dx < -horizontalOffset) {
                    this.cameraDelta = -step;
                } else if (dx > horizontalOffset) {
                    this.cameraDelta = step;
                }
                if (this.mode == 1) {
                    // Mode 1 yaws 200 toward the flag's side, and mode 2 yaws 200 the opposite
                    // way. Mode 6 leaves targetYaw unchanged.
                    this.targetYaw = unflipped ? 200 : -200;
                    break;
                }
                if (this.mode != 2) break;
                this.targetYaw = unflipped ? -200 : 200;
                break;
            }
            case 0: 
            case 4: {
                // Modes 0 and 4 keep chasing the offset point on the side the flag selects, so the
                // camera moves whenever dx differs from that offset.
                if (unflipped) {
                    if (dx < horizontalOffset) {
                        this.cameraDelta = -step;
                    } else if (dx > horizontalOffset) {
                        this.cameraDelta = step;
                    }
                    break;
                }
                if (dx > -horizontalOffset) {
                    this.cameraDelta = step;
                } else if (dx < -horizontalOffset) {
                    this.cameraDelta = -step;
                }
                break;
            }
            case 3: {
                // Camera shake: jitter zoom and position for a few frames, then restore
                int randomStep;
                // Every shake call rebuilds the view. Steps 0 to 3 jitter posture by a random
                // multiple of 50 and position by random multiples of 60 around the saved values.
                // The next step restores the mode and values saved by changeMode.
                viewChanged = true;
                if (this.stepCount < 4) {
                    randomStep = ParticleEmitter.randomInRange(-1, 1);
                    this.posture = this.savedPosture + randomStep * 50;
                    shaking = true;
                    randomStep = ParticleEmitter.randomInRange(-1, 1);
                    this.cameraX = this.savedX + randomStep * 60;
                    randomStep = ParticleEmitter.randomInRange(-1, 1);
                    this.cameraY = this.savedCameraY + randomStep * 60;
                } else {
                    this.mode = this.prevMode;
                    this.cameraX = this.savedX;
                    this.cameraY = this.savedCameraY;
                    this.posture = this.savedPosture;
                }
                ++this.stepCount;
            }
        }
        // During a shake the jittered position is left as is. Otherwise y drifts 30 per call
        // toward the followed y, and x takes the chosen step.
        if (!shaking) {
            if (this.cameraY - y > 0) {
                this.cameraY -= 30;
            }
            if (y - this.cameraY > 0) {
                this.cameraY += 30;
            }
            this.cameraX += this.cameraDelta;
        }
        // The camera never goes below 690 on either axis, shaken or not.
        if (this.cameraX < 690) {
            this.cameraX = 690;
        }
        if (this.cameraY < 690) {
            this.cameraY = 690;
        }
        if (!shaking) {
            // Pitch and yaw ease by at most 32 per call, and posture by at most 8. Pitch going
            // from 80 to a target of 400 takes 10 calls.
            int delta = this.targetPitch - this.pitch;
            if (delta != 0) {
                int direction = delta > 0 ? 1 : -1;
                int abs = Math.abs(delta);
                this.pitch += direction * (abs > 32 ? 32 : abs);
                viewChanged = true;
            }
            delta = this.targetYaw - this.yaw;
            if (delta != 0) {
                int direction = delta > 0 ? 1 : -1;
                int abs = Math.abs(delta);
                this.yaw += direction * (abs > 32 ? 32 : abs);
                viewChanged = true;
            }
            delta = this.targetPosture - this.posture;
            if (delta != 0) {
                int direction = delta > 0 ? 1 : -1;
                int abs = Math.abs(delta);
                this.posture += direction * (abs > 8 ? 8 : abs);
                viewChanged = true;
            }
        }
        // The matrix is rebuilt only when a value changed, since updateViewMatrix recomputes
        // lookAt and both rotations.
        if (this.dirtyPitch != 0 || this.dirtyYaw != 0 || this.dirtyPerspective != 0 || viewChanged) {
            this.updateViewMatrix();
        }
    }

    final boolean isBlocked(int x, int y) {
        // Low nibble 9, which is also returned off the map, or 4 blocks. Every other code is
        // passable, including the 13 written by markArea.
        int t = this.getTileAt(x, y) & 0xF;
        if (t == 9 || t == 4) {
            return true;
        }
        return false;
    }

    final boolean checkCondition(int type, int x, int y, int dir) {
        // Each type tests cells near (x, y), with one column being 115 in the direction dir and
        // one row being 115 in y. Type 2: the cell at y + 115 is open.
        if (type == 2 && !this.isBlocked(x, y + 115)) {
            return true;
        }
        // Type 3: in the next column, the cell one or two rows toward smaller y is blocked. Type
        // 4: the cell one row toward smaller y in the next column is blocked.
        if (type == 3 && (this.isBlocked(x + 115 * dir, y - 115) || this.isBlocked(x + 115 * dir, y - 230))) {
            return true;
        }
        if (type == 4 && this.isBlocked(x + 115 * dir, y - 115)) {
            return true;
        }
        // Type 5: the next column at y + 115 is open. Type 6: the cell two rows toward smaller y
        // in the same column is open.
        if (type == 5 && !this.isBlocked(x + 115 * dir, y + 115)) {
            return true;
        }
        if (type == 6 && !this.isBlocked(x, y - 230)) {
            return true;
        }
        // Type 7 needs all four conditions: open one row toward smaller y here; blocked one row
        // toward smaller y in the next column; and open two and three rows toward smaller y in
        // that column.
        if (type == 7 && !this.isBlocked(x, y - 115) && this.isBlocked(x + 115 * dir, y - 115) && !this.isBlocked(x + 115 * dir, y - 230) && !this.isBlocked(x + 115 * dir, y - 345)) {
            return true;
        }
        if (type == 8) {
            // Type 8: the own cell's code is 6, 7 or 4.
            int t = this.getTileAt(x, y) & 0xF;
            if (t == 6 || t == 7 || t == 4) {
                return true;
            }
        } else if (type == 9) {
            // Type 9 returns at once: true only if the column at x - 115 * dir is open for the
            // four rows from y to y + 345.
            boolean clear = true;
            for (int k = 0; k <= 3; k++) {
                clear &= !this.isBlocked(x - 115 * dir, y + 115 * k);
            }
            return clear;
        }
        // Types 10 and 11 read the cell one row toward smaller y, and type 13 reads the own cell.
        // Any other type ends false.
        int below = this.getTileAt(x, y - 115) & 0xF;
        if (type == 10) {
            if (below == 2 || below == 3) {
                return true;
            }
        } else if (type == 11) {
            if (below == 12) {
                return true;
            }
        } else if (type == 13) {
            if ((this.getTileAt(x, y) & 0xF) == 8) {
                return true;
            }
        }
        return false;
    }

    // Traces from (x, y) toward the target through the tile map, then against nearby actors.
    final int[] traceLine(int x, int y, int targetX, int targetY, int attrMask) {
        // dirX is -1 unless the target lies at larger x. Both scans step in that x direction.
        int dirX = -1;
        this.hitActor = null;
        // A start inside a blocking cell returns the start with flag 1, and a target equal to the
        // start returns it with flag 0. Both of these arrays have only three entries.
        if (this.isBlocked(x, y)) {
            this.lastHit = new int[]{x, y, 1};
            return this.lastHit;
        }
        if (x == targetX && y == targetY) {
            this.lastHit = new int[]{x, y, 0};
            return this.lastHit;
        }
        if (x < targetX) {
            dirX = 1;
        }
        int spanX = Math.abs(x - targetX);
        // Slopes are in thousandths. From (0, 0) to (230, -115), slopeX = 115000 / 230 = 500, so
        // the column scan moves y by k / 2 toward smaller y for each k along x.
        long slopeX = spanX == 0 ? 0L : -(targetY - y) * 1000 / spanX;
        int[] hitA = this.scanRay(false, x, y, slopeX, dirX, spanX, 0);
        int spanY = Math.abs(y - targetY);
        // The row scan's slope is x per y in thousandths. For the same example it is 230 * 1000 /
        // 115 = 2000, two units of x per unit of y.
        long slopeY = spanY == 0 ? 0L : dirX * (targetX - x) * 1000 / (y - targetY);
        int[] hitB = this.scanRay(true, x, y, slopeY, dirX, spanY, targetY - y > 0 ? -1 : 1);
        // Each coordinate takes the nearer of the two scans' hits. When a span is under 8 units,
        // the other axis's scan supplies that coordinate. Index 3 stays 1 only when the column
        // scan supplied both. y offsets count toward smaller y, so they are subtracted.
        if (spanY < 8) {
            hitA[0] = hitA[0] + x;
        } else if (Math.abs(hitA[0]) < Math.abs(hitB[0])) {
            hitA[0] = hitA[0] + x;
        } else {
            hitA[0] = hitB[0] + x;
            hitA[3] = 0;
        }
        if (spanX < 8) {
            hitA[1] = y - hitB[1];
            hitA[3] = 0;
        } else if (Math.abs(hitA[1]) < Math.abs(hitB[1])) {
            hitA[1] = y - hitA[1];
        } else {
            hitA[1] = y - hitB[1];
            hitA[3] = 0;
        }
        // Index 2 is 1 if either scan stopped on a blocking cell.
        hitA[2] = hitA[2] | hitB[2];
        // lastHit must be set before intersectActors, which reads it as the end of the segment to
        // test.
        this.lastHit = hitA;
        int reach = Util3D.sqrt((x - hitA[0]) * (x - hitA[0]) + (y - hitA[1]) * (y - hitA[1]));
        // Only actors on the scanned side and within the tile hit distance are tested, nearest
        // first. A crossing replaces the end point but keeps indexes 2 and 3 from the tiles.
        Actor[] actors = this.collectNearby(x, y, reach, dirX, attrMask);
        int[] actorHit = this.intersectActors(actors, slopeX * dirX, x, y);
        if (this.hitActor != null) {
            hitA[0] = actorHit[0];
            hitA[1] = actorHit[1];
        }
        return this.lastHit;
    }

    // Steps along a ray one tile at a time until a blocking tile or the limit is reached.
    private final int[] scanRay(boolean vertical, int x, int y, long slope, int step, int limit, int startY) {
        // Returns offsets from the start: {dx, dy, hit flag, axis}, with axis 1 for the column
        // scan and 0 for the row scan. dy counts toward smaller y.
        int hitFlag = 0;
        int k;
        if (vertical) {
            // In the row scan, a nonzero slope overrides startY: positive moves toward smaller y,
            // negative toward larger y. The slope then takes step's sign so the x offset points
            // along dirX.
            if (slope != 0L) {
                if (slope > 0L) {
                    startY = 1;
                } else {
                    startY = -1;
                }
            }
            slope *= step * startY;
            // k starts one unit past the next row boundary. With y = 300 moving toward smaller y,
            // 300 % 115 = 70, so k = 71 and the first cell tested is y = 229, in the previous row.
            int startCol = startY == -1 ? 115 - y % 115 : y % 115;
            for (k = startCol + 1; k <= limit && !this.isBlocked(x + (int)(k * slope / 1000L), y - startY * k); k += 115) {
            }
        } else {
            // Columns work the same way: x = 100 stepping +1 gives 115 - 100 = 15, so k = 16 and
            // the first test is x = 116 in the next column. Each further test adds one cell of
            // 115.
            int startRow = step == 1 ? 115 - x % 115 : x % 115;
            k = startRow + 1;
            while (k <= limit) {
                if (this.isBlocked(x + step * k, y - (int)(k * slope / 1000L))) break;
                k += 115;
            }
        }
        // Running past limit clamps k to limit and reports no hit. Stopping early flags a blocking
        // cell.
        if (k > limit) {
            k = limit;
        } else {
            hitFlag = 1;
        }
        return vertical ? new int[]{(int)(k * slope / 1000L), startY * k, hitFlag, 0} : new int[]{step * k, (int)(k * slope / 1000L), hitFlag, 1};
    }

    private void sortByFirst(int[][] rows, int count) {
        // Bubble sort, ascending by the first value, of the first count rows only. Equal keys keep
        // their order.
        boolean swapped = true;
        while (swapped) {
            swapped = false;
            for (int j = 0; j < count - 1; j++) {
                if (rows[j][0] <= rows[j + 1][0]) continue;
                int[] temp = rows[j];
                rows[j] = rows[j + 1];
                rows[j + 1] = temp;
                swapped = true;
            }
        }
    }

    private final Actor[] collectNearby(int x, int y, int radius, int dirX, int attrMask) {
        int count = 0;
        for (int k = 0; k < Game.actorCount; k++) {
            // Skips empty slots, actors with flag bit 1 set, and actors sharing no bit with
            // attrMask.
            if (Game.actors[k] == null || (Game.actors[k].flags & 1) != 0 || (Game.actors[k].flags & attrMask) == 0) continue;
            int[] hit = Game.actors[k].getBounds();
            // getBounds is read as {left, top, right, bottom}, and the center is its midpoint.
            int centerX = hit[0] + hit[2] >> 1;
            int centerY = hit[1] + hit[3] >> 1;
            // Actors whose center lies opposite the ray's x direction are dropped. A center
            // exactly at x is kept.
            if (centerX > x && dirX == -1 || centerX < x && dirX == 1) continue;
            int dx = centerX - x;
            int dy = centerY - y;
            // dx is reused for the straight-line distance. Actors within radius + 1 are kept with
            // their index, then sorted nearest first.
            if ((dx = Util3D.sqrt(dx * dx + dy * dy)) <= radius + 1) {
                this.hitScratch[count][0] = dx;
                this.hitScratch[count++][1] = k;
            }
        }
        this.sortByFirst(this.hitScratch, count);
        Actor[] result = new Actor[count];
        for (int k = 0; k < count; k++) {
            result[k] = Game.actors[this.hitScratch[k][1]];
        }
        return result;
    }

    private final int[] intersectActors(Actor[] actors, long slope, int x, int y) {
        // Tests the segment from (x, y) to lastHit against each actor in order and returns the
        // first crossing, so the nearest-first order from collectNearby decides which actor wins.
        this.hitActor = null;
        int sx = this.lastHit[0];
        int sy = this.lastHit[1];
        int dx = sx - x;
        int dy = sy - y;
        for (int k = 0; k < actors.length; k++) {
            int x1;
            int x2;
            int y1;
            int y2;
            int[] bounds = actors[k].getBounds();
            // Each actor is reduced to one segment through its center along its longer side,
            // horizontal when width is at least height.
            if (bounds[2] - bounds[0] >= bounds[3] - bounds[1]) {
                x1 = bounds[0];
                x2 = bounds[2];
                y2 = y1 = bounds[1] + bounds[3] >> 1;
            } else {
                x2 = x1 = bounds[0] + bounds[2] >> 1;
                y1 = bounds[1];
                y2 = bounds[3];
            }
            int ex = x2 - x1;
            int ey = y2 - y1;
            int qx = x1 - x;
            int qy = y1 - y;
            // Solves start + u·d = actor start + t·e by Cramer's rule. det 0 means the segments
            // are parallel, and that actor is skipped.
            int det = dy * ex - dx * ey;
            if (det == 0) continue;
            // t and u are in 1/256 units, so both must lie in 0..256 for the point to be on both
            // segments. The returned point is on the actor's segment, and null means no actor was
            // crossed.
            int t = (dx * qy - dy * qx << 8) / det;
            int u = (ex * qy - ey * qx << 8) / det;
            if (t < 0 || t > 256 || u < 0 || u > 256) continue;
            this.hitActor = actors[k];
            return new int[]{x1 + (t * ex >> 8), y1 + (t * ey >> 8), 2, 0};
        }
        return null;
    }

    final int[] castRay(int x, int y, int angle, int range, int attrMask) {
        // Works like traceLine, but the direction comes from an angle with period 570 and the scan
        // lengths come from range.
        int dirX = -1;
        this.hitActor = null;
        if (this.isBlocked(x, y)) {
            this.lastHit = new int[]{x, y, 1};
            return this.lastHit;
        }
        // The angle is folded into -142..142, with dirX giving the x direction. 0..142 stays with
        // dirX 1; 143..285 becomes 285 - bearing with dirX -1; 286..427 becomes the negative 285 -
        // bearing with dirX -1; 428..569 becomes bearing - 570 with dirX 1. Angle 200 gives
        // bearing 85 and dirX -1.
        int bearing = angle % 570;
        if (bearing < 0) {
            bearing += 570;
        }
        if (bearing <= 142) {
            dirX = 1;
        } else if (bearing <= 285) {
            bearing = -(bearing - 285);
        } else if (bearing <= 427) {
            bearing = -(bearing - 285);
        } else if (bearing < 570) {
            bearing -= 570;
            dirX = 1;
        }
        // The column scan length is range times (100 - b² / 200) percent, and the row scan length
        // is range times |b - b³ / 60000| percent. Bearing 85 gives 64 and 75 percent.
        int reach = range * (100 - bearing * bearing / 200) / 100;
        int[] hitA = this.scanRay(false, x, y, this.slopeAt(bearing, 0), dirX, reach, 0);
        reach = Math.abs(range * (bearing - bearing * bearing * bearing / 60000) / 100);
        int[] hitB = this.scanRay(true, x, y, this.slopeAt(bearing, 1), dirX, reach, 1);
        // Within ±17 the column scan alone gives x, and from ±128 outward the row scan alone gives
        // y. Otherwise each coordinate takes the nearer hit, and index 3 drops to 0 when the row
        // scan supplies one.
        if (bearing >= -17 && bearing <= 17) {
            hitA[0] = hitA[0] + x;
        } else if (Math.abs(hitA[0]) < Math.abs(hitB[0])) {
            hitA[0] = hitA[0] + x;
        } else {
            hitA[0] = hitB[0] + x;
            hitA[3] = 0;
        }
        if (bearing > -128 && bearing < 128) {
            if (Math.abs(hitA[1]) < Math.abs(hitB[1])) {
                hitA[1] = y - hitA[1];
            } else {
                hitA[1] = y - hitB[1];
                hitA[3] = 0;
            }
        } else {
            hitA[1] = y - hitB[1];
            hitA[3] = 0;
        }
        hitA[2] = hitA[2] | hitB[2];
        int distance = Util3D.sqrt((x - hitA[0]) * (x - hitA[0]) + (y - hitA[1]) * (y - hitA[1]));
        // lastHit must be set before intersectActors reads it as the segment end.
        this.lastHit = hitA;
        Actor[] actors = this.collectNearby(x, y, distance, dirX, attrMask);
        int[] actorHit = this.intersectActors(actors, dirX * this.slopeAt(bearing, 0), x, y);
        if (this.hitActor != null) {
            hitA[0] = actorHit[0];
            hitA[1] = actorHit[1];
        }
        return this.lastHit;
    }

    private final long slopeAt(int angle, int axis) {
        // h = 100 - a² / 200 and v = a - a³ / 60000 are pushed away from zero with signs forced by
        // range, so neither division divides by zero; a = 0 forces v to -1. a = 85 gives h 64 and
        // v 75, so axis 0 returns 75000 / 64 = 1171 (y per x) and axis 1 returns 64000 / 75 = 853
        // (x per y).
        long horizontal = 100 - angle * angle / 200;
        if (angle >= -142 && angle <= 142) {
            if (horizontal <= 0L) {
                horizontal = 1L;
            }
        } else if (horizontal >= 0L) {
            horizontal = -1L;
        }
        long vertical = angle - angle * angle * angle / 60000;
        if (angle > 0 && angle < 285) {
            if (vertical <= 0L) {
                vertical = 1L;
            }
        } else if (vertical >= 0L) {
            vertical = -1L;
        }
        if (axis == 1) {
            return 1000L * horizontal / vertical;
        }
        return 1000L * vertical / horizontal;
    }

    public static final void loadTileset() {
        try {
            InputStream stream = ResourceLoader.openResource("tileset");
            // The header is a one-byte tile count, then three bytes per tile (kind, action index,
            // texture), then a 16-bit little-endian entry count and that many 32-bit little-endian
            // offsets.
            int tileCount = stream.read() & 0xFF;
            tileFigures = new Figure[tileCount];
            tileKinds = new byte[tileCount];
            tileActions = new short[tileCount];
            tileTextures = new byte[tileCount];
            for (int i = 0; i < tileCount; i++) {
                tileKinds[i] = (byte) (stream.read() & 0xFF);
                tileActions[i] = (short) (stream.read() & 0xFF);
                if (tileActions[i] < 0) {
                    tileActions[i] = (short) (256 + tileActions[i]);
                }
                tileTextures[i] = (byte) (stream.read() & 0xFF);
            }
            int actionCount = (stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8);
            actionTables = new ActionTable[actionCount];
            tileOffsets = new int[actionCount];
            tileSizes = new int[actionCount];
            // loadedFlags is reallocated all false, so this must run before setupLevel flags the
            // tiles it uses.
            loadedFlags = new boolean[actionCount];
            for (int i = 0; i < actionCount; i++) {
                tileOffsets[i] = stream.read() & 0xFF;
                tileOffsets[i] += (stream.read() & 0xFF) << 8;
                tileOffsets[i] += (stream.read() & 0xFF) << 16;
                tileOffsets[i] += (stream.read() & 0xFF) << 24;
                // Offsets are relative to the end of the header, which is 2 + 4 * actionCount + 1
                // + 3 * tileCount bytes long. Each size is the gap to the next offset, so the
                // final entry's size stays 0.
                tileOffsets[i] += 2 + 4 * actionCount + 1 + tileCount * 3;
                if (i <= 0) continue;
                tileSizes[i - 1] = tileOffsets[i] - tileOffsets[i - 1];
            }
            stream.close();
            stream = null;
            System.gc();
        } catch (Exception exception) {
        }
    }

    static final void releaseFigures() {
        // Disposes every figure, then clears flags and disposes tables only for action-table
        // indices. The figure entries of loadedFlags keep their values.
        int i;
        for (i = 0; i < tileFigures.length; ++i) {
            if (tileFigures[i] == null) continue;
            tileFigures[i].dispose();
            tileFigures[i] = null;
        }
        for (int j = i; j < actionTables.length; ++j) {
            StageView.loadedFlags[j] = false;
            if (actionTables[j] == null) continue;
            actionTables[j].dispose();
            actionTables[j] = null;
        }
        System.gc();
    }

    static final void loadFigures() {
        int i = 0;
        // Any read failure ends loading and keeps whatever was built so far.
        try {
            InputStream stream = ResourceLoader.openResource("tileset");
            new DataInputStream(stream).skipBytes(tileOffsets[0]);
            // The resource is read in one pass, so entries must appear in index order: figures
            // first, then action tables. Unflagged entries are skipped by their size, and an entry
            // that fails to parse stays null.
            for (i = 0; i < tileFigures.length; ++i) {
                if (!StageView.loadedFlags[i]) {
                    new DataInputStream(stream).skipBytes(tileSizes[i]);
                    continue;
                }
                byte[] data = new byte[tileSizes[i]];
                new DataInputStream(stream).readFully(data);
                try {
                    tileFigures[i] = new Figure(data);
                }
                catch (Exception exception) {
                    tileFigures[i] = null;
                }
            }
            i = tileFigures.length;
            while (i < actionTables.length) {
                if (!StageView.loadedFlags[i]) {
                    new DataInputStream(stream).skipBytes(tileSizes[i]);
                } else {
                    byte[] data = new byte[tileSizes[i]];
                    new DataInputStream(stream).readFully(data);
                    try {
                        actionTables[i] = new ActionTable(data);
                    }
                    catch (Exception exception) {
                        actionTables[i] = null;
                    }
                }
                ++i;
            }
            // Once all entries are read, each loaded figure gets its texture and frame 0 of its
            // action table. getActionTable gives null for a table that was not loaded.
            for (i = 0; i < tileFigures.length; ++i) {
                if (tileFigures[i] == null) continue;
                tileFigures[i].setTexture(TextureCache.getTexture(tileTextures[i], 0));
                tileFigures[i].setPosture(StageView.getActionTable(tileActions[i]), 0, 0);
            }
            stream.close();
            stream = null;
            System.gc();
        }
        catch (Exception exception) {
        }
    }

    private static final ActionTable getActionTable(int index) {
        // Returns null before loadTileset and for an index outside the table. A valid index can
        // still hold null when that table was not loaded.
        if (actionTables == null) {
            return null;
        }
        if (index < 0 || index >= actionTables.length) {
            return null;
        }
        return actionTables[index];
    }

}
