/*
 * Actor is the single runtime entity class for every kind of object, including the player,
 * enemies, shots, beams, triggers, timers, bombs and effects; its int type field chooses which
 * branches run. initType reads a spawn args array into position, flags, attributes and children,
 * and scripted kinds queue a first sequence from the static sequenceTables. Each tick, update runs
 * runScript until it yields. runScript checks evaluateConditions results and hands sub-ops to
 * executeCommand, and update then applies the per-type movement and triggers. draw and emitDraw
 * render through the sprite base, and attack applies damage per type. Instances share state
 * through the static player, cellWidth/cellHeight and the nearest* trackers, and through Game.
 * loadSequences must fill sequenceTables, and cellWidth must be nonzero, before any scripted or
 * grid-snapped actor is initialised.
 */
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Most per-kind data lives in the numbered attributes slots and the bits of flags, so the same
 * slot or bit means different things for different type values.
 */
final class Actor {
   /**
    * Assigned from Game.tileLayers only by the int-index constructor; the SpriteBase constructor
    * leaves it null.
    */
   TileLayer template;
   /**
    * Sprite that supplies action counts and draws frames; when it is null, updateFrame,
    * setSequence and advanceFrame return at once.
    */
   private SpriteBase base;
   /**
    * Positions carry 8 fractional bits: shifting right by 8 gives world units, and shifting left
    * by 8 stores units back.
    */
   int posX;
   int posY;
   /**
    * Initialised to 121600, which is 475 units, the same depth at which draw renders type 9 lines.
    */
   int posZ;
   /**
    * Copy of posX taken at the start of every update, so getMovedDistance and attack compare
    * against the position before this tick's script and motion.
    */
   private int prevPosX;
   /**
    * Base light level of 1664; emitDraw quarters it to 416 while flag 8 is set.
    */
   private int lightLevel;
   /**
    * Smallest |dx| (8.8 scaled) from the player to an enemy on the side the player's bit 128
    * selects, written by enemy updates. -1 is accepted as "nothing recorded", and enemies only
    * ever lower it, so a fresh value each tick needs it set back to -1 before the enemy updates.
    */
   static int nearestDistance;
   static int nearestDx;
   /**
    * Same tracking as nearestDistance but for |dy|, taken over the same candidate enemies and also
    * reset by setting -1.
    */
   static int nearestDistanceY;
   static int nearestDy;
   /**
    * Set by initType when a type 1 actor is created; many branches dereference it, so a type 1
    * actor must exist before enemies, beams or zones update.
    */
   static Actor player;
   /**
    * Action index passed to base.setActionIndex; setSequence clamps it to the base's action count.
    */
   int animState;
   /**
    * Whole-frame position within the current action; updateFrame wraps it to 0 once it passes the
    * action's frame count.
    */
   int frameCounter;
   int frameStep = 1;
   /**
    * XORed with flags on bits 64 and 128 to form spriteFlags, so a set bit here inverts that flag
    * for drawing only.
    */
   int renderMask;
   /**
    * frameCounter shifted left 16, the fixed-point frame position drawFrame expects.
    */
   int frameKey;
   int flags;
   /**
    * Number of wraps of the current action, reset to 0 when the action changes. It is not counted
    * for interruptible actions, which update and updateAim set to -1.
    */
   int loopCount;
   /**
    * Box as {left, top, right, bottom} in whole units. getBounds recomputes it only when
    * boundsValid is false, and other code writes it directly.
    */
   int[] bounds = new int[4];
   /**
    * Cleared by setPosition, snapToGrid, updateFrame and position-changing commands; set by
    * getBounds, setSegment and the zone types that fix their own box.
    */
   boolean boundsValid;
   /**
    * Copied from args[0]; enemies with value 8 start with attribute 5 at -1 instead of 0.
    */
   int typeId;
   int type;
   int[] attributes = new int[12];
   /**
    * For scripted actors, condition bits in runScript that overlap this mask are tested as input
    * through checkInput. Types 11, 12 and 51 instead keep an event id here for Game.fireEvent.
    */
   int mask;
   /**
    * Slot use differs by type. The player keeps the aim line in 1, the held enemy in 2, the grab
    * candidate in 3 and an alert effect in 4. Enemies keep an indicator effect in 0, and beam
    * emitters keep one line actor per beam.
    */
   Actor[] children;
   Actor target;
   /**
    * Per-tick velocity added to the 8.8 position by types 1, 2, 7 and 13. Type 51 reuses moveX as
    * its fuse counter and type 11 as its timer reload value.
    */
   int moveX;
   int moveY;
   /**
    * Hit points for types 1 and 2 (60 and 3 at spawn), a countdown for type 11, and a duration set
    * from args for type 6.
    */
   int timer;
   /**
    * Grid cell size in units, used by snapToGrid, script moves and range checks. In the shown code
    * only type 7 initialisation assigns it (115), and only when it is still 0.
    */
   static int cellWidth;
   static int cellHeight;
   /**
    * Initial spare-magazine count for the player, indexed by Game.level, so nine levels (0 to 8)
    * are covered.
    */
   static final byte[] startMagazines = new byte[]{5, 4, 4, 4, 4, 4, 4, 4, 4};
   /**
    * Per-level base sequence for type 5 scripts; executeCommand op 1 adds attribute 0 when asked
    * to queue exactly this base.
    */
   static final short[] cameraSequenceBase = new short[]{5, 5, 5, 5, 5};
   /**
    * When true, frame wraps in updateFrame do not increment loopCount, so runScript's phase-1 wait
    * on loopCount never ends by animation alone.
    */
   private boolean interruptible;
   /**
    * Shared scratch value, recomputed in emitDraw right before each drawFrame call.
    */
   static int spriteFlags;
   /**
    * Two 3D points (x, y, z each) for the single line drawn by type 9 actors; the arrays are
    * static, so every type 9 draw reuses them.
    */
   private static int[] vertexCoords = new int[6];
   private static int[] polyNormals = new int[1];
   private static int[] polyTexCoords = new int[1];
   private static int[] polyColors = new int[1];
   /**
    * Loaded whenever a type 9 actor is initialised, and shared by every type 9 draw.
    */
   private static Texture texture;
   /**
    * Argument byte count for each script sub-op 0 to 14: a value of 1 reads one unsigned byte and
    * 2 reads a little-endian 16-bit value.
    */
   byte[] subOpArgSizes = new byte[]{1, 1, 2, 2, 2, 2, 1, 2, 2, 1, 1, 1, 2, 1, 1};
   /**
    * Argument byte count for each condition op 0 to 4: op 0 has none, ops 1 and 2 take a byte, op
    * 3 takes 16 bits and op 4 takes 32 bits.
    */
   byte[] opArgSizes = new byte[]{0, 1, 1, 2, 4};
   /**
    * Collects Game.keysRepeated bits for the player across ticks; it is cleared when a step starts
    * or changes, if the mask's low four bits are nonzero.
    */
   int latchedKeys;
   /**
    * Indexed [table][sequence]. Table 0 serves types 1 and 7, 1 + level serves enemies, 6 + level
    * type 54, 11 + level type 56 and 16 + level type 5, so each group holds five levels.
    */
   static byte[][][] sequenceTables;
   /**
    * Ring buffer of (sequence, phase) byte pairs. Head and tail step by 2 and wrap after 60, which
    * gives 31 slots; head equal to tail means empty.
    */
   byte[] commandQueue;
   int queueHead;
   int queueTail;
   /**
    * Sequence table chosen by type in initType; startScript indexes it with the queued sequence
    * number.
    */
   byte[][] scripts;
   /**
    * Bytes of the running sequence, or null when none runs. Setting it to null makes runScript
    * start the queue head again on the next pass.
    */
   byte[] currentScript;
   /**
    * Offset of the current step. A step is a length byte that counts the whole step, four
    * little-endian eventFlags bytes, then condition records from offset 5.
    */
   int scriptPos;
   /**
    * Incremented at the end of every runScript pass that reaches the phase switch and reset to 0
    * when phase 0 ends; condition op 1 matches when it equals its argument.
    */
   int partFrame;
   /**
    * The current step's four header bytes; each set bit asks evaluateConditions to run one probe.
    */
   long eventFlags;
   /**
    * Bits produced by evaluateConditions each pass and tested by condition ops 2 to 4.
    */
   long conditions;

   /**
    * Spawns a type 13 projectile from sprite 5 on layer 3; the args array follows the layout
    * initType expects for type 13.
    */
   public final void spawnShot() {
	   int flagBits = 0;
	   int x = posX;
	   int y = posY;
	   int muzzleOffset = 220;
	   int angle;
	   int hitMask;
	   if(this.type == 1) {
	      // Only the player aims: its attribute 0 holds an 8.8 aim angle, so >> 8 gives whole
	      // angle units.
	      angle = this.getAttribute(0) >> 8;
	      hitMask = 12288;
	   } else {
	      angle = 0;
	      hitMask = 10240;
	   }

	   if((this.flags & 128) != 0) {
	      flagBits |= 128;
	   } else {
	      angle = 285 - angle;
	   }

	   int shotY;
	   // The muzzle height depends on the pose: these player and enemy actions fire from 240 units
	   // above the feet (61440 = 240 << 8), type 5 fires from 259 units, and everything else from
	   // 360 units.
	   if((this.type == 1 && (this.animState >= 96 && this.animState <= 109 || this.animState == 4 || this.animState == 64)) || (this.type == 2 && this.animState == 1)) {
	      shotY = y - 61440;
	   } else if(this.type == 5) {
	      shotY = y - 66304;
	      muzzleOffset = 240;
	   } else {
	      shotY = y - 92160;
	   }

	   int[] args = new int[]{0, x, shotY, flagBits, angle, hitMask, muzzleOffset};
	   new Actor(FigureSprite.getSprite(5), 13, args, 3);
   }

   /**
    * Whole units moved along x this tick. The shift happens before Math.abs, so a negative move
    * rounds away from zero, for example -300 becomes -2 and then 2.
    */
   public final int getMovedDistance() {
	   return Math.abs(this.posX - this.prevPosX >> 8);
   }

   /**
    * Looks up a tile layer by index and leaves base null, so these actors skip all frame handling.
    */
   Actor(int templateIndex, int newType, int[] args, int layer) {
	   this.template = Game.tileLayers[templateIndex];
	   this.init(null, newType, args, layer);
   }

   Actor(SpriteBase base, int newType, int[] args, int layer) {
      this.init(base, newType, args, layer);
   }

   /**
    * Shared setup for both constructors. The command queue is allocated before initType because
    * most types queue their first sequence there. newType -1 leaves the type unset, and layer -1
    * keeps the actor out of Game's lists.
    */
   private void init(SpriteBase base, int newType, int[] args, int layer) {
      if(this.bounds == null) {
         this.bounds = new int[4];
      }

      this.base = base;
      this.frameStep = 1;
      this.posZ = 121600;
      this.lightLevel = 1664;
      // With a fresh base this resets the frame key and invalidates the bounds; with a null base
      // it does nothing.
      this.updateFrame();
      this.commandQueue = new byte[62];
      if(newType != -1) {
         this.initType(newType, args);
      }

      if(layer != -1) {
    	  Game.addActor(this, layer);
      }
   }

   /**
    * Applies the spawn args for one type. Callers reuse it to turn a bare effect actor into type
    * 42 with null args, and only the branches that do not read args may receive null.
    */
   final void initType(int newType, int[] args) {
      this.type = newType;
      if(args != null) {
    	  // Spawn coordinates are masked to unsigned 16 bits. x is scaled by 115 and then by 4,
    	  // and y only by 115, for example args[1] = 10 gives posX 4600.
    	  this.setPosition((args[1] & 65535) * 115 << 2, (args[2] & 65535) * 115);
         this.typeId = args[0];
      }

      if(this.type == 1) {
         System.out.println("ID " + this.typeId + "  " + this.posX + " " + this.posY);
         player = this;
         this.children = new Actor[5];
         // The aim line is a line actor kept outside every layer list; update and updateAim
         // position it and draw for the player hides it through flag 32.
         this.children[1] = new Actor(ParticleEmitter.create((byte)4), 9, null, -1);
         this.mask = 61455;
         this.flags |= 256 | args[3] | 2048;
         this.scripts = sequenceTables[0];
         this.queueCommand(args[4]);
         // snapToGrid divides by cellWidth, so a type 7 actor (or other code) must have set
         // cellWidth first. pushOutOfWall then lifts the feet above any blocking tile.
         this.snapToGrid();
         this.pushOutOfWall();
         this.timer = 60;
         // Attribute 5 is the loaded count that updateAim lowers per shot; executeCommand op 9 arg
         // 7 refills it to 7 by taking one from attribute 6. Attribute 7 is the 120-tick budget
         // that update drains.
         this.setAttribute(5, 7);
         this.setAttribute(6, startMagazines[Game.level]);
         this.setAttribute(7, 120);
      }

      if(this.type == 13) {
         this.flags = 256 | args[3];
         this.setAttribute(0, args[1]);
         this.setAttribute(1, args[2]);
         this.setAttribute(2, args[4]);
         this.setAttribute(3, args[5]);
         this.setPosition(args[1], args[2]);
         // Attributes 0 and 1 keep the raw spawn point, and the ray starts from their whole-unit
         // values with a range of 1600 and the hit mask from args[5].
         int[] hit = Game.world.castRay(this.getAttribute(0) >> 8, this.getAttribute(1) >> 8, this.getAttribute(2), 1600, this.getAttribute(3));
         this.setAttribute(4, hit[0] << 8);
         this.setAttribute(5, hit[1] << 8);
         hit[0] <<= 8;
         hit[1] <<= 8;
         // Unary minus applies before the division, so args[4] = 285 gives -2048 and 0 gives 0.
         int angle = -(args[4] << 11) / 285;
         // Util3D returns values scaled by 4096, so >> 4 leaves a 256 scale, and multiplying by a
         // unit count gives an 8.8 offset. Cosine 0 gives 256, so args[6] moves exactly args[6]
         // units.
         int cosA = Util3D.cos(angle) >> 4;
         int sinA = Util3D.sin(angle) >> 4;
         this.posX += cosA * args[6];
         this.posY += sinA * args[6];
         this.moveX = cosA * 460;
         this.moveY = sinA * 460;
         // The spawn is backed off by one 460-unit step, so the first update's move puts the shot
         // back at the muzzle.
         this.posX -= this.moveX;
         this.posY -= this.moveY;
         hit[0] -= cosA * 580;
         hit[1] -= sinA * 580;
         // A shot with no motion gets its end point set to its start, so update's end test is met
         // at once and removes it on the first tick.
         if(this.moveX == 0 && this.moveY == 0) {
            hit[0] = this.posX;
            hit[1] = this.posY;
         }

         this.setAttribute(4, hit[0]);
         this.setAttribute(5, hit[1]);
      }

      if(this.type == 7) {
         this.children = new Actor[5];
         this.flags |= 256 | args[3] | 2048;
         this.scripts = sequenceTables[0];
         this.queueCommand(args[4]);
         this.setAttribute(4, args[5]);
         // Only this branch sets the grid size in the shown code; it leaves an existing nonzero
         // value untouched.
         if(cellWidth == 0) {
        	 cellWidth = 115;
        	 cellHeight = 115;
         }
      }

      if(this.type == 2) {
         // Enemies keep one child slot for the indicator effects created by executeCommand op 12
         // and the alert effect from update.
         this.children = new Actor[1];

         // Attributes 0 to 4 are per-enemy offsets that executeCommand op 1 adds to the matching
         // Game.enemySequenceBase row.
         for(int idx = 0; idx <= 4; ++idx) {
            this.setAttribute(idx, args[4 + idx]);
         }

         this.mask = 61440;
         // Spawn flag 32 would hide the actor in emitDraw, so it is moved to bit 268435456, which
         // only excludes the enemy from the player's nearest-enemy tracking.
         if((args[3] & 32) != 0) {
            args[3] &= -33;
            args[3] |= 268435456;
         }

         this.flags = args[3] | 4096;
         this.scripts = sequenceTables[1 + Game.level];
         this.queueCommand(Game.enemySequenceBase[0][Game.level] + this.getAttribute(0));
         this.snapToGrid();
         this.pushOutOfWall();
         // The untouched spawn flags are kept in attribute 9, and executeCommand op 10 arg 3 later
         // restores the facing bit from them.
         this.setAttribute(9, args[3]);
         this.setAttribute(11, args[11] * 115);
         if(this.typeId == 8) {
            this.setAttribute(5, -1);
         } else {
            this.setAttribute(5, 0);
         }

         // Patrol limits are taken after snapToGrid, so they are cell centres plus args[9] or
         // args[10] cells; args[9] = 3 with cellWidth 115 gives 3 * 115 * 256 = 88320, which is
         // 345 units.
         this.setAttribute(6, this.posX);
         this.setAttribute(7, this.posX + args[9] * cellWidth * 256);
         this.setAttribute(8, this.posX + args[10] * cellWidth * 256);
         this.timer = 3;
      }

      if(this.type == 5) {
    	 this.children = new Actor[1];
         // The line child is added to layer 3 and coloured by attributes 5 and 6;
         // evaluateConditions aims it through target each pass.
         this.children[0] = new Actor(ParticleEmitter.create((byte)4), 9, null, 3);
         this.children[0].setAttribute(5, 11468800);
         this.children[0].setAttribute(6, 5767168);
         this.setAttribute(3, args[3]);
         this.setAttribute(0, args[4]);
         this.setAttribute(1, args[5]);
         this.setAttribute(2, args[6]);
         this.scripts = sequenceTables[16 + Game.level];
         this.queueCommand(cameraSequenceBase[Game.level] + this.getAttribute(0));
         this.snapToGrid();
         int tile = Game.world.getTileAt(this.posX >> 8, this.posY >> 8);

         this.flags |= args[3];
         // Same tile test as updateTileFlag: a tile other than -1 with bit 0 set raises flag 8.
         if(tile != -1 && (tile & 1) != 0) {
            this.flags |= 8;
         } else {
            this.flags &= -9;
         }
      }

      if(this.type == 9) {
         this.setAttribute(5, 16711680);
         this.setAttribute(6, 11010048);
         this.setSequence(0);
         // The line texture is fetched when each type 9 actor is set up and stored statically for
         // every line draw.
         texture = TextureCache.getTexture(2, 0);
      }

      if(this.type == 6) {
         this.setSequence(args[5]);
         this.timer = args[6];
      }

      // A zone sized in cells: args[3] = 512 gives 512 * 115 >> 8 = 230 units. The box is fixed
      // here and boundsValid is set, so getBounds returns it as stored.
      if(this.type == 60) {
         this.flags = 32;
         this.setAttribute(0, args[3] * 115 >> 8);
         this.setAttribute(1, args[4] * 115 >> 8);
         this.setAttribute(2, args[5]);
         this.setAttribute(4, args[6]);
         this.setBound(0, this.posX >> 8);
         this.setBound(1, this.posY >> 8);
         this.setBound(2, (this.posX >> 8) + this.getAttribute(0));
         this.setBound(3, (this.posY >> 8) + this.getAttribute(1));
         this.boundsValid = true;
      }

      // Same zone box as type 60, but update fires the event in attribute 2 on entry instead of
      // changing the world mode.
      if(this.type == 10) {
         this.flags = 32 | args[3];
         this.setAttribute(0, args[4] * 115 >> 8);
         this.setAttribute(1, args[5] * 115 >> 8);
         this.setAttribute(2, args[6]);
         this.setBound(0, this.posX >> 8);
         this.setBound(1, this.posY >> 8);
         this.setBound(2, (this.posX >> 8) + this.getAttribute(0));
         this.setBound(3, (this.posY >> 8) + this.getAttribute(1));
         this.boundsValid = true;
      }

      if(this.type == 11) {
         // Bits 1 and 32 start set, so update skips the countdown until bit 1 is cleared and draw
         // never shows it; moveX keeps args[1] for reloading the timer.
         this.flags = 33 | args[3];
         this.timer = this.moveX = args[1];
         this.mask = args[2];
      }

      if(this.type == 12) {
         this.flags = 33 | args[3];
         this.mask = args[4];
      }

      if(this.type == 42) {
         this.flags |= 256;
      }

      if(this.type == 50) {
         this.flags = 8192 | args[3];
         this.setSequence(args[4]);
         this.setAttribute(2, args[5]);
      }

      if(this.type == 51) {
         // Bit 8192 lets explosions and laser hits find the bomb; moveX, zeroed by snapToGrid,
         // becomes the fuse count once attack arms it.
         this.flags |= 8192 | args[3];
         this.mask = args[4];
         this.setSequence(0);
         this.snapToGrid();
         this.updateTileFlag();
      }

      if(this.type == 55) {
         this.flags |= 256 | args[3];
         // With bit 1 clear the actor also gets bit 262144, which checkInput check 12 searches
         // for; update later switches sequence and bit 8192 as bit 1 changes.
         if((this.flags & 1) == 0) {
            this.flags |= 262144;
            this.setSequence(0);
         } else {
            this.setSequence(1);
         }

         this.updateFrame();
         this.snapToGrid();
      }

      if(this.type == 54) {
         // At least one beam is always made, and a colour of 0 is replaced by 63736.
         if(args[8] < 1) {
            args[8] = 1;
         }

         this.children = new Actor[args[8]];
         if(args[10] == 0) {
            args[10] = 63736;
         }

         for(int idx = 0; idx < args[8]; ++idx) {
            this.children[idx] = new Actor(ParticleEmitter.create((byte)4), 9, null, 0);
            // expand the 4-bit ARGB colour to 8 bits per channel
            this.children[idx].setAttribute(5, ((args[10] & 61440) >>> 12) * 285212672 | ((args[10] & 3840) >>> 8) * 1114112 | ((args[10] & 240) >>> 4) * 4352 | (args[10] & 15) * 17);
            this.children[idx].setAttribute(6, Game.blendColor(this.children[idx].attributes[5], -16777216, 50));
         }

         // Attribute 3 is the sequence offset, 5 the event id fired by attack, 6 the sweep speed
         // limit, 7 the beam count, 8 the ray length, and attributes[0] the 8.8 start angle.
         this.flags |= 8192 | args[3];
         this.setAttribute(3, args[4]);
         this.setAttribute(4, args[5]);
         this.setAttribute(5, args[6]);
         this.setAttribute(6, args[7]);
         this.setAttribute(7, args[8]);
         this.setAttribute(8, args[9]);
         this.attributes[0] = args[11];
         this.scripts = sequenceTables[6 + Game.level];
         this.queueCommand(Game.emitterSequenceBase[Game.level] + this.getAttribute(3));
         this.snapToGrid();
         this.updateTileFlag();
      }

      if(this.type == 56) {
         this.flags |= args[3];
         this.scripts = sequenceTables[11 + Game.level];
         this.queueCommand(Game.propSequenceBase[Game.level] + args[4]);
         this.snapToGrid();
         this.updateTileFlag();
      }

   }

   /**
    * Bit 0 of the tile under the feet sets flag 8, which quarters the light level in emitDraw; a
    * missing tile (-1) clears it.
    */
   private void updateTileFlag() {
      int tile = Game.world.getTileAt(this.posX >> 8, this.posY >> 8);

      if(tile != -1 && (tile & 1) != 0) {
         this.flags |= 8;
      } else {
         this.flags &= -9;
      }

   }

   /**
    * Frame counts come from the base in 16.16 form. The test is strictly greater, so frameCounter
    * may equal the count for one tick before wrapping to 0.
    */
   private final void updateFrame() {
      if(this.base == null) {
         return;
      } else {
         this.boundsValid = false;
         if(this.frameCounter > this.base.getFrameCount(this.animState) >> 16) {
            this.frameCounter = 0;
            if(!this.interruptible) {
               ++this.loopCount;
            }
         }

         this.frameKey = this.frameCounter << 16;
      }
   }

   /**
    * Marks some actions as interruptible by type, clamps the index to the base's action count, and
    * restarts frame and loop counts only when the index changes.
    */
   final void setSequence(int index) {
      if(this.base == null) {
         return;
      }

      this.interruptible = false;
      switch(this.type) {
      case 7:
    	  if(index == 4) {
    		  this.interruptible = true;
          }
      // Type 7 has no break above, so it also receives every index that case 1 marks
      // interruptible.
      case 1:
    	  if(index == 15 || index == 46 || index >= 73 && index <= 79 || index == 88 || index == 71) {
    		  this.interruptible = true;
          }
    	  break;
      case 2:
    	  if(index == 24 || index == 16 || index == 13 || index == 2 || index == 0) {
    		  this.interruptible = true;
          }
    	  break;
      case 5:
         if(index == 0) {
        	 this.interruptible = true;
         }
         break;
      default:
         break;
      }

      if(index >= this.base.getActionCount()) {
         index = 0;
      }

      // Setting the same index again keeps the running frame. executeCommand op 0 sets animState
      // to -1 first to force a restart.
      if(index != this.animState) {
         this.frameCounter = 0;
         this.loopCount = 0;
      }

      this.animState = index;
      this.updateFrame();
   }

   final void advanceFrame() {
      if(this.base == null) {
         return;
      } else {
         this.frameCounter += this.frameStep;
         // A positive current frame on the base is taken as a ParticleEmitter that needs its own
         // update.
         if(this.base.getCurrentFrame() > 0) {
            ((ParticleEmitter)this.base).update();
         }

         this.updateFrame();
      }
   }

   /**
    * Draws the base at the scaled position minus the camera offset; flag 32 suppresses drawing
    * entirely.
    */
   private final void emitDraw(int offX, int offY, int offZ) {
      if((this.flags & 32) != 0) {
         return;
      } else {
         Game.world.setLightLevel(this.lightLevel);
         if((this.flags & 8) != 0) {
            Game.world.setLightLevel(this.lightLevel >> 2);
         }

         // These player and enemy actions are drawn with light level 0, overriding any shade from
         // flag 8.
         if(this.type == 1 && this.animState == 93 || this.type == 2 && (this.animState == 32 || this.animState == 31)) {
            Game.world.setLightLevel(0);
         }

         if(this.type == 13) {
            spriteFlags = 0;
            // Rotates the projectile to its travel angle; the rotation is reset to 0 after
            // drawing, so later sprites are unaffected.
            FigureSprite.setRotation(2048 - (this.getAttribute(2) << 11) / 285);
         } else {
            // & binds tighter than ^, so this is (renderMask & 192) ^ (flags & 192).
            spriteFlags = this.renderMask & 192 ^ this.flags & 192;
         }

         this.base.setActionIndex(this.animState);
         this.base.drawFrame(this.frameKey, (this.posX >> 8) - offX, (this.posY >> 8) - offY, (this.posZ >> 8) - offZ, spriteFlags);
         if(this.type == 13) {
            FigureSprite.setRotation(0);
         }

      }
   }

   /**
    * Returns the shared bounds array itself, not a copy, so callers that change its entries change
    * this actor's cached box.
    */
   final int[] getBounds() {
      if(this.boundsValid) {
    	  return this.bounds;
      } else {
    	  // The cache is marked valid before the switch, so types with no case keep whatever box
    	  // was stored last.
    	  this.boundsValid = true;
         switch(this.type) {
         case 1:
         case 2:
        	// People are 230 units wide and 460 tall, standing on posY: posX 1000 and posY 2000
        	// give {885, 1540, 1115, 2000}.
        	setBound(0, (this.posX >> 8) - 115);
        	setBound(2, (this.posX >> 8) + 115);
        	setBound(1, (this.posY >> 8) - 460);
        	setBound(3, this.posY >> 8);
            // In these player actions the box drops 460 units to lie below the feet and moves one
            // cell toward the facing side.
            if(this.type == 1 && (this.animState == 25 || this.animState == 44 || this.animState == 42 || this.animState == 50 || this.animState == 43)) {
               setBound(1, this.bounds[1] + 460);
               setBound(3, this.bounds[3] + 460);
               if((this.flags & 128) != 0) {
                  setBound(0, this.bounds[0] - 115);
                  setBound(2, this.bounds[2] - 115);
               } else {
                  setBound(0, this.bounds[0] + 115);
                  setBound(2, this.bounds[2] + 115);
               }
            }
            break;
         case 5:
         case 6:
         case 13:
         case 54:
        	setBound(0, (this.posX >> 8) - 115);
        	setBound(2, (this.posX >> 8) + 115);
        	setBound(1, (this.posY >> 8) - 115);
        	setBound(3, (this.posY >> 8) + 115);
            break;
         case 50:
        	setBound(0, (this.posX >> 8) - 230);
        	setBound(2, (this.posX >> 8) + 230);
        	setBound(1, (this.posY >> 8) - 230);
        	setBound(3, (this.posY >> 8) + 230);
            break;
         case 51:
        	setBound(0, (this.posX >> 8) - 115);
        	setBound(2, (this.posX >> 8) + 115);
        	setBound(1, (this.posY >> 8) - 115);
        	setBound(3, this.posY >> 8);
            break;
         case 55:
        	setBound(0, this.posX >> 8);
        	setBound(2, (this.posX >> 8) + 115);
        	setBound(1, (this.posY >> 8) - 460);
        	setBound(3, this.posY >> 8);
            break;
         case 56:
        	setBound(0, (this.posX >> 8) - 115);
        	setBound(2, (this.posX >> 8) + 115);
        	setBound(1, (this.posY >> 8) - 115);
        	setBound(3, (this.posY >> 8) + 115);
         // Type 56 falls through to here, keeping the box it just computed.
         default:
            return this.bounds;
         }

         return this.bounds;
      }
   }

   /**
    * Applies damage by type and returns any hit effect created, which has already been added to
    * layer 3; other types return null.
    */
   final Actor attack(int damage, int refX, int refZ) {
      Actor other = null;
      switch(this.type) {
      case 1:
         int rnd = Game.random.nextInt();
         boolean wasDead = this.timer <= 0;
         // box is the cached bounds, so the +115 below stays in this actor's bounds until they are
         // next invalidated.
         int[] box = this.getBounds();
         box[1] += 115;
         // The effect height is random within one cell below the box top, and two cells lower when
         // bit 131072 is set.
         int spawnY = box[1] + Math.abs(rnd) % 115;
         if((this.flags & 131072) != 0) {
            spawnY += 230;
         }

         Game.vibrate(1000, 100);
         this.timer -= damage;
         if(Game.cheats[1] != 0) {
            this.timer = 60;
         }

         other = new Actor(ParticleEmitter.create((byte)2), 42, null, -1);
         if(this.prevPosX > refX) {
            ((ParticleEmitter)other.base).mirror();
            other.setPosition(this.posX, spawnY << 8);
         } else {
            other.setPosition(this.posX, spawnY << 8);
         }

         // An actor already at 0 or below before this hit only gets the effect, so the death
         // sequence is not queued twice.
         if(wasDead) {
            break;
         }

         if(this.timer <= 0) {
        	// Dying while holding an enemy first releases it through op 9 arg 4, then hides the
        	// aim line and clears the queue before the death sequence.
        	if(this.children[2] != null) {
               this.executeCommand(9, 4);
            }

        	this.children[1].flags |= 32;
        	this.flags |= 1;
        	this.currentScript = null;
        	this.queueTail = this.queueHead;
            if(this.animState != 25 && this.animState != 44 && this.animState != 26) {
               if((this.flags & 131072) != 0) {
                  this.queueCommand(206);
               } else {
                  this.queueCommand(207);
               }
            } else {
            	// In these actions the body moves one cell toward the facing side and two cells
            	// down (115 << 9 = 230 units), with a downward speed of 115 << 7 per tick.
            	this.posX += ((this.flags & 128) == 0?256:-256) * cellWidth;
            	this.posY += cellHeight << 9;
            	this.moveY = cellHeight << 7;
            	this.boundsValid = false;
            	this.queueCommand(180);
            }

            Game.fireEvent(1010, this);
         } else {
        	this.flags |= 2;
         }
         break;
      case 2:
    	  // Enemies lose twice the damage, plus the damage again unless attribute 5 is 4, -1 or 3
    	  // or the action is 34: from 3 hit points, one hit of 1 in state 0 leaves 0.
    	  this.timer -= damage << 1;
         if(this.animState == 34 || (this.getAttribute(5) != 4 && this.getAttribute(5) != -1 && this.getAttribute(5) != 3)) {
        	 this.timer -= damage;
         }

         // Negative damage comes from the player's stomp (op 9 args 3 and 5). The first time, it
         // counts a stun and adds the stun score; either way it queues sequence 24 and sets bit 1.
         if(damage < 0) {
            if((this.flags & 1) == 0) {
            	this.flags |= 32768;
            	Game.stats[2]++;
            	Game.score += Game.scoreValues[Game.level] >> Game.stunScoreShift[Game.level];
            } else {
            	this.flags &= -32769;
            }

            this.currentScript = null;
            this.queueTail = this.queueHead;
            this.queueCommand(24);
            this.flags |= 1;
            if(this.children[0] != null) {
               Game.removeActor(this.children[0]);
               this.children[0] = null;
            }
         } else if((this.flags & 1) != 0 && damage < 5 || this.timer > 0) {
            other = new Actor(ParticleEmitter.create((byte)2), 42, null, -1);
            if(this.prevPosX < refX) {
               ((ParticleEmitter)other.base).mirror();
            }

            if((this.flags & 1) == 0) {
            	this.currentScript = null;
            	this.queueTail = this.queueHead;
                this.queueCommand(22);
                this.queueCommand(23);
                if(this.getAttribute(5) == 4) {
                   this.executeCommand(1, Game.enemySequenceBase[4][Game.level]);
                } else {
                   this.executeCommand(1, Game.enemySequenceBase[3][Game.level]);
                }
            }
         } else {
            // Otherwise the enemy is killed: a kill is counted, the kill score is added and the
            // same down sequence 24 is queued.
            if((this.flags & 32768) != 0) {
               Game.stats[2]--;
            }

            ++Game.stats[3];
            Game.score += Game.scoreValues[Game.level] >> Game.killScoreShift[Game.level];
            if(this.children[0] != null) {
               Game.removeActor(this.children[0]);
               this.children[0] = null;
            }

            this.snapToGrid();
            other = new Actor(ParticleEmitter.create((byte)2), 42, null, -1);
            if(this.prevPosX < refX) {
               ((ParticleEmitter)other.base).mirror();
            }

            this.currentScript = null;
            this.queueTail = this.queueHead;
            this.queueCommand(24);
            this.flags |= 1;
         }

         // -34305 is the complement of 34304, so this clears bits 512, 1024 and 32768 after any
         // enemy hit.
         this.flags &= -34305;
         break;
      case 50:
         Game.fireEvent(this.getAttribute(2), this);
         this.setSequence(0);
         break;
      case 51:
         // Any hit arms a bomb by making moveX nonzero. Damage under 5 sets it to 5, so the next
         // update raises it to 6 and it explodes on that tick.
         if(this.moveX == 0) {
            ++this.moveX;
         }

         if(damage < 5) {
            this.moveX = 5;
         }
         break;
      case 52:
         Game.fireEvent(this.getAttribute(5), this);
         this.currentScript = null;
         this.queueTail = this.queueHead;
         this.queueCommand(0);
         // 32769 sets bits 1 and 32768 together, which disables the target for other checks.
         this.flags |= 32769;
         other = new Actor(3, 42, null, -1);
         break;
      case 53:
         Game.fireEvent(this.getAttribute(2), this);
         this.currentScript = null;
         this.queueTail = this.queueHead;
         this.queueCommand(0);
         this.flags |= 32769;
         other = new Actor(3, 42, null, -1);
         break;
      case 54:
         Game.fireEvent(this.getAttribute(5), this);
         this.currentScript = null;
         this.queueTail = this.queueHead;
         this.queueCommand(0);
         this.flags |= 32769;
         break;
      default:
         break;
      }

      if(other != null) {
         Game.addActor(other, 3);
      }

      return other;
   }

   /**
    * One tick for this actor: remember the old x, run scripts until they yield, then apply the
    * per-type behaviour. A type 56 actor with bit 1 set skips everything.
    */
   final void update() {
      int tileBefore = 0;
      this.prevPosX = this.posX;
      if(this.type == 56 && (this.flags & 1) != 0) {
         return;
      }

      if(this.type == 1 || this.type == 2) {
         // The tile under the feet before moving is kept so entering a tile whose bits 1 to 3
         // equal 10 can be detected once, not on every tick spent in it.
         tileBefore = Game.world.getTileAt(this.posX >> 8, this.posY >> 8);
      }

      // run script steps until the current one yields
      while(this.runScript()) {
      }

      switch(this.type) {
      case 1: {
         this.setPosition(this.posX + this.moveX, this.posY + this.moveY);
         int[] box = this.getBounds();
         int tile = Game.world.getTileAt(box[0] + box[2] >> 1, this.posY >> 8);
         if((tileBefore & 14) != 10 && (tile & 14) == 10) {
            Game.playSound(0, 1, 100, 1);
            Actor splash = new Actor(ParticleEmitter.create((byte)11), 42, null, 3);
            splash.setPosition(this.posX, this.posY);
            // The splash is lifted one unit at a time until it is no longer inside such a tile,
            // which places it at the surface.
            while((Game.world.getTileAt(this.posX >> 8, splash.posY >> 8) & 14) == 10) {
               splash.posY -= 256;
            }

            Game.signal(this, 2);
         }

         // While in such a tile with bit 131072, attribute 7 drops by 1 each tick and then costs
         // one hit point per tick at -1; elsewhere it refills by 2, capped at 120. A full budget
         // lasts 121 ticks.
         if((tile & 14) == 10 && (this.flags & 131072) != 0) {
            this.addAttribute(7, -1);
            if(this.getAttribute(7) < 0) {
               this.setAttribute(7, -1);
               --this.timer;
            }
         } else {
            this.addAttribute(7, 2);
            if(this.getAttribute(7) > 120) {
               this.setAttribute(7, 120);
            }
         }

         // The timer is set to 1 so attack(1) takes it to 0 with wasDead false, which runs the
         // single death path.
         if(this.timer <= 0 && (this.flags & 1) == 0 && Game.state == 0) {
            this.timer = 1;
            this.attack(1, this.posX, this.posY);
            Game.fireEvent(1010, this);
         }

         // Tiles whose low nibble is 9 leave flag 8 unchanged; attribute 4 equal to 1 or bit
         // 524288 forces it on.
         if((tile & 15) != 9) {
            if(tile != -1 && (tile & 1) != 0 || this.getAttribute(4) == 1) {
               this.flags |= 8;
            } else {
               this.flags &= -9;
            }
         }

         if((this.flags & 524288) != 0) {
            this.flags |= 8;
         }

         // While aiming, the line's attribute 0 counter rises by one per tick (op 9 arg 1 starts
         // it at -4), and updateAim hides the line until it is positive.
         if((this.flags & 512) != 0) {
            this.children[1].addAttribute(0, 1);
            // Aim speed (attribute 1) is clamped to ±2048 and the 8.8 angle (attribute 0) to ±100
            // units before and after adding it. Speed left unchanged since last tick is cut to a
            // third, so the aim slows once scripts stop pushing it.
            if(Math.abs(this.attributes[1]) > 2048) {
               this.attributes[1] = 2048 * (this.attributes[1] >= 0 ? 1 : -1);
            }

            if(Math.abs(this.attributes[0]) >> 8 > 100) {
               this.attributes[0] = 100 * (this.attributes[0] >= 0 ? 1 : -1) << 8;
            }

            this.attributes[0] += this.attributes[1];
            if(Math.abs(this.attributes[0]) >> 8 > 100) {
               this.attributes[0] = 100 * (this.attributes[0] >= 0 ? 1 : -1) << 8;
            }

            if(this.attributes[1] == this.attributes[2]) {
               this.attributes[1] /= 3;
            }

            this.attributes[2] = this.attributes[1];
            this.children[1].attributes[1] = this.posX >> 8;
            // The line starts at the player's x, 240 units above the feet in actions 96 to 109 and
            // 360 units otherwise, matching spawnShot's muzzle heights.
            if(this.animState >= 96 && this.animState <= 109) {
               this.children[1].attributes[2] = (this.posY >> 8) - 240;
            } else {
               this.children[1].attributes[2] = (this.posY >> 8) - 360;
            }
         } else {
            this.children[1].flags |= 32;
         }

         if(Game.cheats[1] != 0) {
            this.timer = 60;
         }
         break;
      }
      case 2: {
         this.setPosition(this.posX + this.moveX, this.posY + this.moveY);
         // Only free, unheld enemies not excluded by bit 268435456 compete for the nearest values.
         if((this.flags & 1) == 0 && this != player.children[2] && (this.flags & 268435456) == 0) {
            boolean playerFacingRight = (player.flags & 128) == 0;
            int dx = this.posX - player.posX;
            // track the closest enemy in front of the player
            if(playerFacingRight && dx < 0 || !playerFacingRight && dx > 0) {
               if(nearestDistance > Math.abs(dx) || nearestDistance == -1) {
                  nearestDx = dx;
                  nearestDistance = Math.abs(nearestDx);
               }

               int dy = this.posY - player.posY;
               if(nearestDistanceY > Math.abs(dy) || nearestDistanceY == -1) {
                  nearestDy = dy;
                  nearestDistanceY = Math.abs(nearestDy);
               }
            }
         }

         // 65537 tests bits 1 and 65536; while either is set, bit 256 follows whether a script is
         // running.
         if((this.flags & 65537) != 0) {
            if(this.currentScript != null) {
               this.flags |= 256;
            } else {
               this.flags &= -257;
            }
         }

         // Masking with 13 and comparing with 5 requires bits 1 and 4 and rejects bit 8. Each
         // targetable actor within attribute 11 and on the required side gets a line trace 360
         // units up, and every hit signals 3.
         if((this.flags & 13) == 5) {
            for(int idx = 0; idx < Game.actorCount; ++idx) {
               Actor other = Game.actors[idx];
               if(other != null && (other.flags & 65537) == 0 && (other.flags & 4096) != 0 && Math.abs(this.posX - other.posX) <= this.getAttribute(11) && ((other.flags & 128) != 0 || this.posX <= other.posX) && ((other.flags & 128) == 0 || this.posX >= other.posX)) {
                  other.getBounds();
                  Game.world.traceLine(this.posX >> 8, (this.posY >> 8) - 360, (other.posX >> 8) + (this.posX > other.posX ? -10 : 10), (this.posY >> 8) - 360, 4096);
                  if(Game.world.hitActor != null) {
                     if(!Game.alarmRaised && Game.showAlerts && this.children[0] == null) {
                        this.children[0] = new Actor(ParticleEmitter.create((byte)6), 42, null, 3);
                        this.children[0].setPosition(this.posX, this.bounds[1] << 8);
                     }

                     Game.signal(this, 3);
                  }
               }
            }
         }

         // Attribute 5 equal to 5 clears bit 4096, hiding this enemy from searches that need it.
         if(this.getAttribute(5) == 5) {
            this.flags &= -4097;
         } else {
            this.flags |= 4096;
         }

         int[] box = this.getBounds();
         int tile = Game.world.getTileAt(box[0] + box[2] >> 1, this.posY >> 8);
         if((tileBefore & 14) != 10 && (tile & 14) == 10) {
            Game.playSound(0, 1, 100, 1);
            Actor splash = new Actor(ParticleEmitter.create((byte)11), 42, null, 3);
            splash.setPosition(this.posX, this.posY);
            while((Game.world.getTileAt(this.posX >> 8, splash.posY >> 8) & 14) == 10) {
               splash.posY -= 256;
            }

            Game.signal(this, 2);
         }

         if((tile & 15) != 9) {
            if(tile != -1 && (tile & 1) != 0) {
               this.flags |= 8;
            } else {
               this.flags &= -9;
            }
         }

         // While bits 512 and 1024 are both set the enemy fires at whatever Game.world.hitActor
         // holds from the most recent trace, damaging it by 10 if it has bit 2048.
         if((this.flags & 512) != 0 && (this.flags & 1024) != 0) {
            Game.playSound(5, 1, 100, 0);
            Actor hit = Game.world.hitActor;
            if(hit != null && (hit.flags & 2048) != 0) {
               hit.attack(10, this.posX, this.posY);
            }
         }
         break;
      }
      case 7:
         this.setPosition(this.posX + this.moveX, this.posY + this.moveY);
         // Same aim limits as the player's; here a speed left unchanged is halved rather than cut
         // to a third.
         if(Math.abs(this.attributes[1]) > 2048) {
            this.attributes[1] = 2048 * (this.attributes[1] >= 0 ? 1 : -1);
         }

         if(Math.abs(this.attributes[0]) >> 8 > 100) {
            this.attributes[0] = 100 * (this.attributes[0] >= 0 ? 1 : -1) << 8;
         }

         this.attributes[0] += this.attributes[1];
         if(Math.abs(this.attributes[0]) >> 8 > 100) {
            this.attributes[0] = 100 * (this.attributes[0] >= 0 ? 1 : -1) << 8;
         }

         if(this.attributes[1] == this.attributes[2]) {
            this.attributes[1] >>= 1;
         }

         this.attributes[2] = this.attributes[1];
         // The action follows the aim angle: base + -(angle >> 8) * 3 / 80, so -80 gives 79, 0
         // gives 76 and 80 gives 73. loopCount -1 stops these actions counting as finished.
         if(this.animState >= 73 && this.animState <= 79 || this.animState >= 18 && this.animState <= 24) {
            this.setSequence(((this.flags & 1024) != 0 ? 21 : 76) + -(this.getAttribute(0) >> 8) * 3 / 80);
            this.loopCount = -1;
            break;
         }

         if(this.animState >= 96 && this.animState <= 109) {
            this.setSequence(((this.flags & 1024) != 0 ? 106 : 99) + -(this.getAttribute(0) >> 8) * 3 / 80);
            this.loopCount = -1;
         }
         break;
      case 10: {
         if((this.flags & 1) != 0) {
            this.flags &= -1025;
            break;
         }

         int[] playerBox = player.getBounds();
         // When bit 16 is set and the player has bit 131072, the player's box is tested one cell
         // lower, on a new array so the cache stays intact.
         if((this.flags & 16) != 0 && (player.flags & 131072) != 0) {
            playerBox = new int[] {playerBox[0], playerBox[1] + 115, playerBox[2], playerBox[3]};
         }

         boolean inside = this.intersects(playerBox);
         // After entry the zone grows by a cell on every side and shrinks back on exit, so a
         // player on the edge does not fire it again and again.
         if((this.flags & 1024) != 0 && !inside) {
            this.flags &= -1025;
            this.bounds[0] += cellWidth;
            this.bounds[2] -= cellWidth;
            this.bounds[1] += cellHeight;
            this.bounds[3] -= cellHeight;
            break;
         }

         if((this.flags & 1024) == 0 && inside) {
            this.bounds[0] -= cellWidth;
            this.bounds[2] += cellWidth;
            this.bounds[1] -= cellHeight;
            this.bounds[3] += cellHeight;
            this.flags |= 1024;
            Game.fireEvent(this.getAttribute(2), this);
            // Without bit 2 the zone removes itself after firing once.
            if((this.flags & 2) == 0) {
               Game.removeActor(this);
            }
         }
         break;
      }
      case 11:
         // Bit 1 pauses the countdown; a timer of 3 fires on the fourth unpaused tick, when it
         // reaches -1.
         if((this.flags & 1) != 0 || --this.timer >= 0) {
            break;
         }

         Game.fireEvent(this.mask, this);
         if((this.flags & 2) == 0) {
            Game.removeActor(this);
            break;
         }

         this.flags |= 1;
         this.timer = this.moveX;
         break;
      case 12:
         // Bit 1024 marks that this trigger has fired. With lights off the mark clears, and the
         // next lights-on tick clears bit 1 so it can fire again.
         if(Game.lightsOn) {
            if((this.flags & 1024) == 0) {
               this.flags &= -2;
            }
         } else {
            this.flags &= -1025;
         }

         if((this.flags & 1) != 0) {
            break;
         }

         this.flags |= 1024;
         Game.fireEvent(this.mask, this);
         Game.activate(this);
         if((this.flags & 2) == 0) {
            Game.removeActor(this);
            break;
         }

         this.flags |= 1;
         break;
      case 13: {
         boolean movingLeft = (this.flags & 128) == 0;
         this.setPosition(this.posX + this.moveX, this.posY + this.moveY);
         // The shot is removed when its next step would reach or pass the end point in attribute
         // 4, measured in the direction bit 128 selects.
         if(!movingLeft && this.posX + this.moveX >= this.getAttribute(4) || movingLeft && this.posX + this.moveX <= this.getAttribute(4)) {
            Game.removeActor(this);
         }
         break;
      }
      case 51:
         for(int idx = 0; idx < Game.actorCount; ++idx) {
            Actor other = Game.actors[idx];
            // 6144 covers bits 2048 and 4096. On the same row, the player must be within 115 units
            // of the bomb's x, and an enemy within 29440 (one 115-unit cell in 8.8); the first
            // match arms the fuse and stops the scan.
            if(other != null && other != this && other.posY == this.posY && (other.flags & 6144) != 0) {
               switch(other.type) {
               case 1: {
                  int[] box = other.getBounds();
                  if(other.getAttribute(4) == 3 || Math.abs((box[0] + box[2] >> 1) - (this.posX >> 8)) > 115) {
                     continue;
                  }
                  break;
               }
               case 2:
                  if(Math.abs(other.posX - this.posX) > 29440) {
                     continue;
                  }
                  break;
               default:
                  continue;
               }

               this.attack(1, this.posX, this.posY);
               break;
            }
         }

         // Once armed, the fuse counts one per tick, so a bomb armed at 1 explodes five ticks
         // later.
         if(this.moveX != 0) {
            ++this.moveX;
         }

         // fuse ran out: explode and damage everything in range
         if(this.moveX > 5) {
            Game.vibrate(1000, 1000);
            if(this.mask != 0) {
               Game.fireEvent(this.mask, this);
            }

            Game.removeActor(this);
            Game.playSound(7, 1, 100, 3);
            for(int idx = 0; idx < Game.actorCount; ++idx) {
               Actor other = Game.actors[idx];
               int[] box = other == null ? null : other.getBounds();
               // Damage reaches actors with any of bits 2048, 4096 or 8192 whose box centre is
               // within three cells across (cellWidth * 768) and whose feet are within two cells
               // vertically. Other bombs have bit 8192, so they are armed in turn.
               if(other != null && (other.flags & 14336) != 0 && Math.abs((box[0] + box[2] << 7) - this.posX) <= cellWidth * 768 && Math.abs(other.posY - this.posY) <= cellHeight * 512) {
                  other.attack(60, this.posX, this.posY);
               }
            }

            Game.signal(this, 2);
            new Actor(ParticleEmitter.create((byte)1), 42, null, 3).setPosition(this.posX, this.posY);
         }
         break;
      case 52:
         // Attribute 1 wraps from above 4352 back to -4352 and does not bounce.
         if(this.getAttribute(1) > 4352) {
            this.setAttribute(1, -4352);
         }
         break;
      case 54:
         // Bit 1 hides every beam; otherwise each beam's counter advances by a random 0 or 1.
         if((this.flags & 1) != 0) {
            for(int idx = 0; idx < this.getAttribute(7); ++idx) {
               this.children[idx].flags |= 32;
            }
            break;
         }

         for(int idx = 0; idx < this.getAttribute(7); ++idx) {
            this.children[idx].addAttribute(0, Game.random.nextInt() & 1);
         }

         // The sweep speed is clamped to ±attribute 6, added to the angle, and cut to three
         // quarters when unchanged since the last tick.
         if(Math.abs(this.getAttribute(1)) > this.getAttribute(6)) {
            this.setAttribute(1, this.getAttribute(6) * (this.getAttribute(1) >= 0 ? 1 : -1));
         }

         this.addAttribute(0, this.getAttribute(1));
         if(this.getAttribute(1) == this.getAttribute(2)) {
            this.attributes[1] = this.attributes[1] * 3 / 4;
         }

         this.setAttribute(2, this.getAttribute(1));
         break;
      case 55:
         if((this.flags & 1) == 0) {
            this.flags |= 8192;
            this.setSequence(0);
            break;
         }

         this.flags &= -8193;
         this.setSequence(1);
         break;
      case 60:
         if(this.intersects(player.getBounds())) {
            Game.world.changeMode(this.getAttribute(2), this.getAttribute(4));
         }
         break;
      default:
         break;
      }
   }

   /**
    * Every position change must invalidate the cached box; code that writes posX or posY directly
    * clears boundsValid itself.
    */
   final void setPosition(int x, int y) {
	   this.posX = x;
	   this.posY = y;
	   this.boundsValid = false;
   }

   // aligns the 8.8 fixed-point position to the grid cell
   private final void snapToGrid() {
      // Worked through for posX 1000 units with cellWidth 115: 1000 / 115 = 8 cells, 8 * 115 =
      // 920, and adding the half cell 57 gives 977.
      this.posX >>= 8;
      this.posX /= cellWidth;
      this.posX *= cellWidth;
      this.posX += cellWidth >> 1;
      this.posX <<= 8;
      this.posY >>= 8;
      this.posY /= cellHeight;
      this.posY *= cellHeight;
      // People and type 55 stand on the cell's bottom row (920 + 114 = 1034); others sit one unit
      // above its top (919). Velocity is cleared either way.
      if(this.type != 1 && this.type != 2 && this.type != 55) {
         --this.posY;
      } else {
         this.posY += cellHeight - 1;
      }

      this.posY <<= 8;
      this.boundsValid = false;
      this.moveX = 0;
      this.moveY = 0;
   }

   /**
    * Updates attached effects for some types, then calls emitDraw. Types that break out of the
    * labelled block are drawn even when bit 1 is set; types 5 and 51 to 56 reach the bit 1 check.
    */
   final void draw(int offX, int offY, int offZ) {
      skipDeadCheck: {
         switch(this.type) {
         case 1:
            if((this.flags & 512) != 0 && (this.flags & 1024) == 0) {
               if(this.children[1].getAttribute(0) > 0) {
                  int startX = this.children[1].getAttribute(1) - (offX >> 8);
                  int startY = this.children[1].getAttribute(2) - (offY >> 8);
                  int dx = this.children[1].getAttribute(3) - this.children[1].getAttribute(1);
                  int dy = this.children[1].getAttribute(4) - this.children[1].getAttribute(2);
                  // The aim line is hidden when a 150-unit step toward its end lands on the side
                  // away from the facing.
                  int length = Util3D.sqrt(dx * dx + dy * dy);
                  if(length != 0) {
                     int endX = startX + 150 * dx / length;
                     int endY = startY + 150 * dy / length;
                     if((this.flags & 128) == 0 && endX > this.children[1].getAttribute(1) - (offX >> 8) || (this.flags & 128) != 0 && endX < this.children[1].getAttribute(1) - (offX >> 8)) {
                        this.children[1].flags |= 32;
                     }
                  }
               } else {
                  this.children[1].flags |= 32;
               }
            }

            if(this.children[4] != null) {
               // Alert effects are dropped after one loop of their animation; until then they
               // follow the top centre of the box.
               if(this.children[4].loopCount > 0) {
                  this.children[4] = null;
               } else {
                  this.children[4].setPosition(this.bounds[0] + this.bounds[2] << 7, this.bounds[1] << 8);
               }
            }
            break skipDeadCheck;
         case 2:
            if(this.children[0] != null) {
               if(this.children[0].loopCount > 0) {
                  this.children[0] = null;
               } else {
                  this.children[0].setPosition(this.bounds[0] + this.bounds[2] << 7, this.bounds[1] - 230 << 8);
               }
            }
            break skipDeadCheck;
         case 5:
         case 51:
         case 52:
         case 53:
         case 54: {
            int tile = Game.world.getTileAt(this.posX >> 8, this.posY >> 8);
            if(tile != -1 && (tile & 1) != 0) {
               this.flags |= 8;
               break;
            }

            this.flags &= -9;
            break;
         }
         case 9:
            // A hidden line sets its box to -1 on every side and returns without drawing.
            if((this.flags & 32) != 0) {
               for(int idx = 0; idx < 4; ++idx) {
                  this.bounds[idx] = -1;
               }
               return;
            }

            vertexCoords[0] = this.getAttribute(1) - offX;
            vertexCoords[1] = this.getAttribute(2) - offY;
            vertexCoords[2] = 475 - offZ;
            vertexCoords[3] = this.getAttribute(3) - offX;
            vertexCoords[4] = this.getAttribute(4) - offY;
            vertexCoords[5] = 475 - offZ;
            // alternate between the two line colours
            if((this.getAttribute(0) & 1) == 0) {
               polyColors[0] = this.getAttribute(5);
            } else {
               polyColors[0] = this.getAttribute(6);
            }

            SpriteBase.layout.setAffineTrans(SpriteBase.transform);
            SpriteBase.graphics3D.renderPrimitives(texture, 0, 0, SpriteBase.layout, SpriteBase.effect, 33555456, 1, vertexCoords, polyNormals, polyTexCoords, polyColors);
            // Attributes 1 to 3 are zeroed after drawing, so the line must be given new end points
            // before the next draw.
            for(int idx = 1; idx <= 3; ++idx) {
               this.attributes[idx] = 0;
            }
            break skipDeadCheck;
         case 42:
            this.flags |= 256;
            // One-shot effects remove themselves after their first loop. Type 42 effects also
            // write tiles 50 and 51 on frame counters 1 and 2 while the base reports frame 1.
            if(this.loopCount > 0) {
               Game.removeActor(this);
               return;
            }

            if(this.base.getCurrentFrame() == 1) {
               if(this.frameCounter == 1) {
                  Game.world.setTile(this.posX >> 8, this.posY >> 8, this.posZ >> 8, (byte)50);
               } else if(this.frameCounter == 2) {
                  Game.world.setTile(this.posX >> 8, this.posY >> 8, this.posZ >> 8, (byte)51);
               }
            }
            break skipDeadCheck;
         case 55:
            // A type 55 actor is drawn only while bit 4 is set.
            if((this.flags & 4) == 0) {
               return;
            }
            break skipDeadCheck;
         case 56:
            break;
         default:
            break skipDeadCheck;
         }

         if((this.flags & 1) != 0) {
            return;
         }
      }

      this.emitDraw(offX, offY, offZ);
   }

   /**
    * Inclusive overlap test against this actor's freshly computed box; an array shorter than 4 is
    * treated as the point (box[0], box[1]).
    */
   final boolean intersects(int[] box) {
      this.getBounds();
      if(this.bounds[2] >= box[0] && this.bounds[3] >= box[1]) {
         if(box.length < 4) {
            if(this.bounds[0] > box[0] || this.bounds[1] > box[1]) {
               return false;
            }
         } else if(this.bounds[0] > box[2] || this.bounds[1] > box[3]) {
            return false;
         }

         return true;
      }

      return false;
   }

   private final void pushOutOfWall() {
      // Lifts the actor one unit at a time until the world reports its foot position is free.
      while(Game.world.isBlocked(this.posX >> 8, this.posY >> 8)) {
         this.posY -= 256;
      }
   }

   /**
    * Queues walk sequences to reach targetX in whole cells. Each cell takes one queue slot, and
    * steps alternate between two sequences chosen by Game.lightsOn, so three cells give 11, 13,
    * 11.
    */
   private final boolean stepToward(int targetX) {
      // Integer division drops partial cells, so a target less than a cell away returns false and
      // queues nothing.
      int steps = (targetX - this.posX) / (cellWidth << 8);
      boolean firstFoot = true;
      if(steps == 0) {
         return false;
      }

      // Sequence 8 is queued first when the target lies on the positive side with bit 128 clear,
      // or on the negative side with bit 128 set.
      if((this.flags & 128) == 0) {
         if(steps > 0) {
            this.queueCommand(8);
         }
      } else if(steps < 0) {
         this.queueCommand(8);
      }

      int remaining = Math.abs(steps);
      while(remaining-- > 0) {
         if(Game.lightsOn) {
            this.queueCommand(firstFoot ? 11 : 13);
         } else {
            this.queueCommand(firstFoot ? 10 : 12);
         }

         firstFoot = !firstFoot;
      }

      return true;
   }

   /**
    * Casts the player's aim ray, picks the aim action from the angle, places the aim line and,
    * while firing, spends ammo and damages the hit actor.
    */
   final void updateAim() {
      Actor effect = null;
      int angle = this.getAttribute(0) >> 8;
      if((this.flags & 128) == 0) {
         angle = 285 - angle;
      }

      // The ray starts at the aim line's origin with range 1600 and mask 12288 (bits 4096 and
      // 8192), so people and bombs can stop it.
      int[] hit = Game.world.castRay(this.children[1].getAttribute(1), this.children[1].getAttribute(2), angle, 1600, 12288);
      boolean inFirstAimRange = this.animState >= 73 && this.animState <= 79;
      boolean inSecondAimRange = this.animState >= 18 && this.animState <= 24;
      if(!inFirstAimRange && !inSecondAimRange) {
         if(this.animState >= 96 && this.animState <= 109) {
            this.setSequence(((this.flags & 1024) != 0 ? 106 : 99) + -(this.getAttribute(0) >> 8) * 3 / 80);
            this.children[1].flags &= -33;
         } else {
            this.children[1].flags |= 32;
         }
      } else {
         this.setSequence((inFirstAimRange ? 76 : 21) + -(this.getAttribute(0) >> 8) * 3 / 80);
         this.children[1].flags &= -33;
      }

      int startX = this.children[1].getAttribute(1);
      int startY = this.children[1].getAttribute(2);
      int dx = hit[0] - this.children[1].getAttribute(1);
      int dy = hit[1] - this.children[1].getAttribute(2);
      int length = Util3D.sqrt(dx * dx + dy * dy);
      // The drawn segment starts 150 units from the origin toward the hit; if the hit is closer
      // than that on the facing side, it collapses to the hit point.
      if(length != 0 && dx != 0) {
         int endX = startX + 150 * dx / length;
         int endY = startY + 150 * dy / length;
         if((this.flags & 128) == 0 && endX < hit[0] || (this.flags & 128) != 0 && endX > hit[0]) {
            this.children[1].setSegment(hit[0], hit[1], hit[0], hit[1]);
         } else {
            this.children[1].setSegment(endX, endY, hit[0], hit[1]);
         }
      }

      // Bit 1024 marks a shot this tick: the shot is counted, attribute 5 drops by one, and the
      // actor left in Game.world.hitActor by the ray takes one point of damage.
      if((this.flags & 1024) != 0) {
         Game.stats[1]++;
         this.addAttribute(5, -1);
         if(effect != null) {
            effect.initType(42, null);
            effect.flags |= this.flags & 128;
            effect.setPosition(this.posX, this.posY);
            effect.setSequence(this.animState);
            Game.addActor(effect, 3);
         }

         Actor hitActor = Game.world.hitActor;
         if(hitActor != null) {
            if((hitActor.flags & 8192) != 0) {
               Game.playSound(8, 1, 100, 1);
            } else {
               Game.playSound(1, 1, 50, 1);
            }

            hitActor.attack(1, this.posX, this.posY);
         } else {
            Game.playSound(1, 1, 100, 1);
         }
      }

      if(this.children[1].getAttribute(0) <= 0) {
         this.children[1].flags |= 32;
      }
   }

   /**
    * Makes this actor a line from (x1, y1) to (x2, y2) in whole units. The position is set to the
    * end point and the box pads both ends by 2 and is marked valid, so getBounds keeps it.
    */
   private final void setSegment(int x1, int y1, int x2, int y2) {
      this.posX = x2 << 8;
      this.posY = y2 << 8;
      this.setAttribute(1, x1);
      this.setAttribute(2, y1);
      this.setAttribute(3, x2);
      this.setAttribute(4, y2);
      this.setBound(0, (x1 < x2 ? x1 : x2) - 2);
      this.setBound(1, (y1 < y2 ? y1 : y2) - 2);
      this.setBound(2, (x1 > x2 ? x1 : x2) + 2);
      this.setBound(3, (y1 > y2 ? y1 : y2) + 2);
      this.boundsValid = true;
   }

   final void setAttribute(int index, int value) {
      this.attributes[index] = value;
   }

   final int getAttribute(int index) {
      return this.attributes[index];
   }

   private final void addAttribute(int index, int delta) {
      this.attributes[index] += delta;
   }

   private final void setBound(int index, int value) {
      this.bounds[index] = value;
   }

   // reads a table of length-prefixed (little-endian 16 bit) sequences
   static final void loadSequences(InputStream stream, int index) {
      // Expects a count byte, then each sequence as a little-endian 16-bit length and that many
      // bytes. Any exception ends loading quietly and keeps what was read, and sequenceTables must
      // already be allocated.
      try {
         int count = stream.read() & 255;
         sequenceTables[index] = new byte[count][];
         for(int seq = 0; seq < count; ++seq) {
            sequenceTables[index][seq] = new byte[stream.read() & 255 | (stream.read() & 255) << 8];
            new DataInputStream(stream).readFully(sequenceTables[index][seq]);
         }
      } catch (Exception e) {
      }
   }

   /**
    * A sequence holds up to three steps laid out one after another; variant, clamped to 2, skips
    * that many steps by their length bytes.
    */
   private final void startScript(int sequence, int variant) {
      if(variant > 2) {
         variant = 2;
      }

      this.scriptPos = 0;
      this.currentScript = this.scripts[sequence];
      for(int idx = 0; idx < variant; ++idx) {
         this.scriptPos += this.currentScript[this.scriptPos] & 255;
      }

      this.conditions = 0L;
      this.eventFlags = this.currentScript[this.scriptPos + 1] & 255 | (this.currentScript[this.scriptPos + 2] & 255) << 8 | ((this.currentScript[this.scriptPos + 3] & 255) << 16 | (this.currentScript[this.scriptPos + 4] & 255) << 24);
      if((this.mask & 15) != 0) {
         this.latchedKeys = 0;
      }
   }

   // queue entries are pairs of (sequence, variant) in a ring buffer
   private final void queueCommand(int sequence) {
      this.commandQueue[this.queueTail + 0] = (byte)sequence;
      this.commandQueue[this.queueTail + 1] = 0;
      this.queueTail += 2;
      if(this.queueTail > 60) {
         this.queueTail = 0;
      }
   }

   /**
    * Runs one pass of the current step and returns true when the caller should call again this
    * tick because a script started, finished or changed step, and false when it should wait for
    * the next tick.
    */
   private final boolean runScript() {
      int value = 0;
      boolean matched = false;
      boolean finished = false;
      // The head entry's phase byte is passed as the variant, so a script cleared by a sub-op
      // resumes at the step it had reached.
      if(this.currentScript == null && this.queueHead != this.queueTail) {
         this.startScript(this.commandQueue[this.queueHead + 0] & 255, this.commandQueue[this.queueHead + 1]);
      }

      if(this.currentScript == null) {
         return false;
      }

      this.evaluateConditions();
      int pos = this.scriptPos + 5;
      int end = this.scriptPos + (this.currentScript[this.scriptPos] & 255);
      // Each record is an op byte, its argument, a block length byte and a block of sub-ops; the
      // block runs when the condition matches and is skipped otherwise.
      while(pos < end) {
         int op = this.currentScript[pos++] & 255;
         if(this.opArgSizes[op] == 1) {
            value = this.currentScript[pos++] & 255;
         } else if(this.opArgSizes[op] == 2) {
            value = this.currentScript[pos] & 255 | (this.currentScript[pos + 1] & 255) << 8;
            pos += 2;
         } else if(this.opArgSizes[op] == 4) {
            value = this.currentScript[pos] & 255 | (this.currentScript[pos + 1] & 255) << 8 | ((this.currentScript[pos + 2] & 255) << 16 | (this.currentScript[pos + 3] & 255) << 24);
            pos += 4;
         }

         int blockLength = this.currentScript[pos++] & 255;
         if(op == 0) {
            matched = true;
         } else if(op >= 2 && op <= 4) {
            // Condition bits that overlap the mask are input selectors: the remaining bits must
            // all be present in conditions and checkInput must agree. Bit 128 inverts the input
            // test, and without mask bits it turns "all present" into "none present".
            if((value & this.mask) != 0) {
               if((value & 128) == 0) {
                  if((this.conditions & (value & ~this.mask)) == (value & ~this.mask) && this.checkInput(value)) {
                     matched = true;
                  }
               } else {
                  value &= -129;
                  if((this.conditions & (value & ~this.mask)) == (value & ~this.mask) && !this.checkInput(value)) {
                     matched = true;
                  }
               }
            } else if((value & 128) == 0) {
               if((this.conditions & value) == value) {
                  matched = true;
               }
            } else {
               value &= -129;
               if((this.conditions & value) == 0L) {
                  matched = true;
               }
            }
         } else if(op == 1 && this.partFrame == value) {
            matched = true;
         }

         if(matched) {
            int blockEnd = blockLength + pos;
            while(pos < blockEnd && this.currentScript != null) {
               int subOp = this.currentScript[pos++] & 255;
               if(this.subOpArgSizes[subOp] == 1) {
                  value = this.currentScript[pos++] & 255;
               } else if(this.subOpArgSizes[subOp] == 2) {
                  value = this.currentScript[pos] & 255 | (this.currentScript[pos + 1] & 255) << 8;
                  pos += 2;
               } else {
                  ++pos;
               }

               // Every sub-op in a matched block runs; any one returning true finishes the whole
               // script once the block ends.
               finished |= this.executeCommand(subOp, value);
            }
         } else {
            pos += blockLength;
         }

         // A sub-op may clear currentScript; returning true lets the next pass restart from the
         // queue.
         if(this.currentScript == null) {
            return true;
         }

         if(finished) {
            this.currentScript = null;
            this.queueHead += 2;
            if(this.queueHead > 60) {
               this.queueHead = 0;
            }
            return true;
         }

         matched = false;
      }

      // The phase byte advances 0, 1, 2. Phase 0 moves to the second step after one pass. Phase 1
      // repeats that step until the animation has looped at least once. Phase 2 runs the third
      // step once and then pops the entry.
      ++this.partFrame;
      switch(this.commandQueue[this.queueHead + 1]) {
      case 0:
         this.partFrame = 0;
         if((this.mask & 15) != 0) {
            this.latchedKeys = 0;
         }

         this.scriptPos += this.currentScript[this.scriptPos] & 255;
         this.eventFlags = this.currentScript[this.scriptPos + 1] & 255 | (this.currentScript[this.scriptPos + 2] & 255) << 8 | ((this.currentScript[this.scriptPos + 3] & 255) << 16 | (this.currentScript[this.scriptPos + 4] & 255) << 24);
         this.commandQueue[this.queueHead + 1] = 1;
         return true;
      case 1:
         if(this.loopCount == 0) {
            return false;
         }

         if((this.mask & 15) != 0) {
            this.latchedKeys = 0;
         }

         this.scriptPos += this.currentScript[this.scriptPos] & 255;
         this.eventFlags = this.currentScript[this.scriptPos + 1] & 255 | (this.currentScript[this.scriptPos + 2] & 255) << 8 | ((this.currentScript[this.scriptPos + 3] & 255) << 16 | (this.currentScript[this.scriptPos + 4] & 255) << 24);
         this.commandQueue[this.queueHead + 1] = 2;
         return true;
      case 2:
         this.currentScript = null;
         this.queueHead += 2;
         if(this.queueHead > 60) {
            this.queueHead = 0;
         }
         return true;
      default:
         return false;
      }
   }

   /**
    * Runs one script sub-op; it returns true only for op 1 (queue a sequence) and op 11, which
    * finish the calling script.
    */
   final boolean executeCommand(int op, int arg) {
      switch(op) {
      case 0:
          this.animState = -1;
          this.setSequence(arg);
          break;
      case 1:
    	  switch(this.type) {
    	  case 2:
    		  int idx;
    		  // If arg equals one of this level's enemy base sequences, the enemy's matching
    		  // attribute is added as an offset; otherwise arg is queued unchanged.
    		  for(idx = 0; idx <= 4; ++idx) {
    			  if(arg == Game.enemySequenceBase[idx][Game.level]) {
    				  this.queueCommand(arg + this.getAttribute(idx));
    				  break;
    			  }
    		  }

    		  if(idx > 4) {
    			  this.queueCommand(arg);
    		  }
    		  break;
    	case 5:
    		  if(arg == cameraSequenceBase[Game.level]) {
    			  this.queueCommand(arg + this.getAttribute(0));
    		  } else {
    			  this.queueCommand(arg);
    		  }
    		  break;
    	case 54:
    		  if(arg == Game.emitterSequenceBase[Game.level]) {
    			  this.queueCommand(arg + this.getAttribute(3));
    		  } else {
    			  this.queueCommand(arg);
    		  }
    		  break;
    	default:
    		  this.queueCommand(arg);
    	  }
         return true;
      case 2:
         // 16-bit arguments are signed
         if((arg & 32768) != 0) {
        	 // Turns an unsigned 16-bit value into its signed form, arg - 65536, so 65535 becomes
        	 // -1.
        	 arg = -(65535 - (arg - 1));
         }

         int dirSign = (this.flags & 128) == 0?-1:1;

         // arg is not shifted, so it counts 1/256 of a cell: 256 moves one cell. Positive values
         // go toward -x when bit 128 is clear and +x when it is set.
         this.posX += arg * dirSign * cellWidth;
         this.boundsValid = false;
         break;
      case 3:
    	  if((arg & 32768) != 0) {
    		  arg = -(65535 - (arg - 1));
    	  }

    	  this.posY += arg * cellHeight;
    	  this.boundsValid = false;
    	  break;
      case 4:
    	  if((arg & 32768) != 0) {
    		  arg = -(65535 - (arg - 1));
    	  }

         dirSign = (this.flags & 128) == 0?-1:1;
         this.moveX += arg * dirSign * cellWidth;
         break;
      case 5:
    	  if((arg & 32768) != 0) {
    		  arg = -(65535 - (arg - 1));
    	  }

    	  this.moveY += arg * cellHeight;
    	  break;
      case 6:
    	  // 0 clears bit 128, 1 sets it and 2 toggles it.
    	  if(arg == 0) {
    		  this.flags &= -129;
    	  }

    	  if(arg == 1) {
    		  this.flags |= 128;
    	  }

    	  if(arg == 2) {
    		  this.flags = this.flags & -129 | (this.flags ^ 128) & 128;
    	  }
    	  break;
      case 7:
    	  if((arg & 32768) != 0) {
    		  arg = -(65535 - (arg - 1));
    	  }

    	  this.addAttribute(1, arg);
    	  break;
      case 8:
    	  if((arg & 32768) != 0) {
    		  arg = -(65535 - (arg - 1));
    	  }

    	  this.setAttribute(0, arg);
    	  break;
      case 9:
         if(arg == 0) {
        	 // -1537 clears bits 512 and 1024.
        	 this.flags &= -1537;
         }

         if(arg == 1) {
        	 this.flags |= 512;
        	 this.flags &= -1025;
            if(this.type == 1) {
               this.children[1].setAttribute(0, -4);
            }
         }

         if(arg == 2) {
        	 this.flags |= 1024;
         }

         // Stomp: each free enemy more than one cell but at most five cells below (three for arg
         // 5) and within a cell horizontally takes -1 or -2 damage, then is snapped to the grid.
         if(arg == 3 || arg == 5) {
        	 this.getBounds();

            for(int idx = 0; idx < Game.actorCount; ++idx) {
               Actor other = Game.actors[idx];
               int dxToOther = other == null ? 0 : (this.bounds[0] + this.bounds[2] << 7) - other.posX;
               if(other != null && other.type == 2 && (other.flags & 1) == 0 && ((this.posY + cellHeight * 1280 >= other.posY && arg == 3) || (this.posY + cellHeight * 768 >= other.posY && arg == 5)) && this.posY + (cellHeight << 8) < other.posY && Math.abs(dxToOther) <= cellWidth << 8) {
                  if((other.flags & 1) == 0) {
                     Game.playSound(6, 1, 100, 1);
                  }

                  other.attack(arg == 5?-2:-1, this.posX, this.posY);
                  other.snapToGrid();
               }
            }
         }

         // If an enemy is held, it is released with sequence 56 or 62 and marked with bits 1 and
         // 32768. Otherwise the candidate from evaluateConditions is grabbed: it is placed one
         // cell ahead, both actors get bit 65536, and it is turned to match.
         if(arg == 4) {
        	 this.target = this.children[2];
            if(this.target != null) {
            	this.flags &= -65537;
            	this.target.currentScript = null;
            	this.target.queueTail = this.target.queueHead;
               if((this.target.flags & 1) == 0) {
                  Game.stats[2]++;
                  Game.score += Game.scoreValues[Game.level] >> Game.stunScoreShift[Game.level];
                  Game.playSound(6, 1, 100, 1);
                  this.target.queueCommand(56);
               } else {
                  this.target.queueCommand(62);
               }

               this.target.flags &= -65537;
               this.target.flags |= 32769;
               this.children[2] = null;
            } else if(this.children[3] != null) {
               this.flags |= 65536;
               this.target = this.children[2] = this.children[3];
               this.target.posX = this.posX + (((this.flags & 128) == 0?-cellWidth:cellWidth) << 8);
               this.target.currentScript = null;
               this.target.queueTail = this.target.queueHead;
               this.target.flags |= 65536;
               if((this.target.flags & 1) == 0) {
                  this.target.queueCommand(51);
                  Game.playSound(2, 1, 100, 1);
                  this.target.executeCommand(12, 502);
               } else {
                  this.target.queueCommand(58);
               }

               this.target.flags &= -129;
               this.target.flags |= this.flags & 128;
            }
         }

         if(arg == 6) {
            int[] playerBounds = player.getBounds();
            // Contact damage needs box overlap and the player's centre within half a cell of this
            // x; one point comes off per call, and reaching 0 goes through attack unless
            // Game.state is 1001.
            if(this.intersects(player.getBounds()) && Math.abs(this.posX - (playerBounds[0] + playerBounds[2] << 7)) <= cellWidth << 7) {
               --player.timer;
               if(player.timer <= 0) {
                  player.timer = 1;
                  if(Game.state != 1001) {
                     player.attack(1, this.posX, this.posY);
                     Game.fireEvent(1010, this);
                  }
               }
            }
         }

         // Reload only when empty: attribute 6 = 1 becomes 0 and refills attribute 5 to 7, while
         // attribute 6 = 0 becomes -1 and leaves attribute 5 empty.
         if(arg == 7 && this.getAttribute(5) <= 0) {
            this.addAttribute(6, -1);
            if(this.getAttribute(6) >= 0) {
               this.setAttribute(5, 7);
            }
         }
         break;
      case 10:
         switch(arg) {
         case 1:
            this.posX = Game.world.lastHit[0] << 8;
            this.posY = Game.world.lastHit[1] - 115 << 8;
            break;
         case 2:
            this.pushOutOfWall();
            break;
         case 3:
            int limit = 0;
            // Attribute 5 picks the patrol limit from attributes 6 to 8, and any other value
            // targets x = 0. Once at the limit the facing is restored from attribute 9.
            switch(this.getAttribute(5)) {
            case 1:
               limit = this.getAttribute(6);
               break;
            case 2:
               limit = this.getAttribute(7);
               break;
            case 3:
               limit = this.getAttribute(8);
            default:
               break;
            }
            if(!stepToward(limit)) {
               this.flags &= -129;
               this.flags |= this.getAttribute(9) & 128;
            } else if((this.getAttribute(9) & 128) == 0) {
               if(this.posX < limit) {
                  this.queueCommand(8);
               }
            } else if(this.posX > limit) {
               this.queueCommand(8);
            }
         }

         // Every op 10 argument ends on the grid with velocity cleared, including the teleport to
         // Game.world.lastHit.
         this.snapToGrid();
         break;
      case 11:
         return true;
      case 12:
         // Values 500 to 599 select type-specific actions numbered from 0; all other values are
         // fired as Game events.
         if(arg >= 500 && arg < 600) {
            arg -= 500;
            switch(this.type) {
            case 1:
               this.target = this.children[2];
               // A held enemy still running sequence 52 or 59 has its script and queue cleared
               // before the new command is queued.
               if(this.target != null && (this.target.currentScript == this.target.scripts[52] || this.target.currentScript == this.target.scripts[59])) {
                   this.target.currentScript = null;
                   this.target.queueTail = this.target.queueHead;
               }

               if(arg == 0) {
                  if((this.target.flags & 1) != 0) {
                     this.target.queueCommand(60);
                  } else {
                     this.target.queueCommand(54);
                  }
               }

               if(arg == 1) {
                  if((this.target.flags & 1) != 0) {
                     this.target.queueCommand(61);
                  } else {
                     this.target.queueCommand(55);
                  }
               }

               if(arg == 2) {
                  this.target.queueCommand(53);
               }

               if(arg == 3) {
                  if((this.target.flags & 1) != 0) {
                     this.target.queueCommand(59);
                  } else {
                     this.target.queueCommand(52);
                  }
               }

               if(arg == 4) {
                  if((this.flags & 1) == 0) {
                     Game.stats[2]++;
                  }

                  this.flags &= -65537;
                  this.target.flags &= -65537;
                  this.target.flags |= 32769;
                  this.target.queueCommand(25);
                  this.children[2] = null;
               }

               if(arg == 5) {
                  this.flags &= -65537;
                  this.target.flags &= -65537;
                  this.target.flags |= 32769;
                  this.target.queueCommand(24);
                  this.children[2] = null;
               }

               if(arg == 6 && Game.stepEffects[Game.level]) {
                  Actor other = new Actor(7, 42, null, 3);
                  other.flags = other.flags | this.flags & 128;
                  other.setPosition(this.posX, this.posY);
               }

               if(arg == 7) {
                  this.target.queueCommand(64);
               }
               return false;
            case 2:
               boolean spawned = false;
               // An indicator is added to layer 3 only when the slot was empty; values 0 to 3
               // replace it with a specific effect, and the chosen one becomes target and is made
               // type 42.
               if(this.children[0] == null && arg <= 5) {
                  spawned = true;
                  this.children[0] = new Actor(ParticleEmitter.create((byte)5), -1, null, -1);
               }

               if(arg == 0) {
                  this.children[0] = new Actor(ParticleEmitter.create((byte)10), -1, null, -1);
               }

               if(arg == 1) {
                  this.children[0] = new Actor(ParticleEmitter.create((byte)8), -1, null, -1);
               }

               if(arg == 2) {
                  this.children[0] = new Actor(ParticleEmitter.create((byte)7), -1, null, -1);
                  if((this.flags & 65536) == 0) {
                     Game.playSound(3, 1, 100, 0);
                  }
               }

               if(arg == 3) {
                  this.children[0] = new Actor(ParticleEmitter.create((byte)5), -1, null, -1);
                  Game.playSound(4, 1, 100, 2);
               }

               this.target = this.children[0];
               if(arg == 6) {
                  if(Game.stepEffects[Game.level]) {
                     Actor other = new Actor(7, 42, null, 3);
                     other.flags |= this.flags & 128;
                     other.setPosition(this.posX, this.posY);
                  }
                  return false;
               }

               if(arg == 7) {
                  Game.playSound(12, 1, 100, 1);
                  return false;
               }

               if(arg == 8) {
                  Game.playSound(10, 1, 100, 1);
                  return false;
               }

               this.target.initType(42, null);
               if(spawned) {
                  Game.addActor(this.target, 3);
               }
               return false;
            case 5:
            case 52:
            case 53:
            case 54:
               if(arg == 0) {
            	   // Value 0 drops pending commands and spawns an effect 115 units (29440 in 8.8)
            	   // above; values 1 to 3 fire the event stored in attribute 4 or 1 and stop the
            	   // script.
            	   this.queueTail = this.queueHead;
                   new Actor(ParticleEmitter.create((byte)5), 42, null, 3).setPosition(this.posX, this.posY - 29440);
               }

               if(arg == 1) {
                  Game.fireEvent(this.getAttribute(4), this);
                  this.currentScript = null;
               }

               if(arg == 2) {
                  Game.fireEvent(this.getAttribute(4), this);
                  this.currentScript = null;
               }

               if(arg == 3) {
                  Game.fireEvent(this.getAttribute(1), this);
                  this.currentScript = null;
               }

               // Queues sequence 3 when bit 128 differs from the spawn facing kept in attribute 3.
               if(arg == 8) {
                  if((this.getAttribute(3) & 128) == 0) {
                     if((this.flags & 128) != 0) {
                    	 this.queueCommand(3);
                     }
                  } else if((this.flags & 128) == 0) {
                	  this.queueCommand(3);
                  }
               }
               return false;
            default:
               return false;
            }
         }

         Game.fireEvent(arg, this);
         break;
      case 13:
         Game.signal(this, arg);
         break;
      case 14:
         // For the player, 1 and 11 set and clear bit 524288, and 2 and 12 set and clear bit
         // 131072, while attribute 4 keeps the raw value; enemies just store it in attribute 5.
         if(this.type == 1) {
        	 this.setAttribute(4, arg);
            if(arg == 1) {
               this.flags |= 524288;
            }

            if(arg == 11) {
               this.flags &= -524289;
            }

            if(arg == 2) {
               this.flags |= 131072;
            }

            if(arg == 12) {
               this.flags &= -131073;
            }
         }

         if(this.type == 2) {
        	 this.setAttribute(5, arg);
         }
         break;
      default:
         break;
      }

      return false;
   }

   /**
    * Fills conditions for the current step. Probes run only for bits present in eventFlags, and
    * most types start from zero each pass.
    */
   private final void evaluateConditions() {
      if(this.children != null) {
         this.target = this.children[0];
      }

      switch(this.type) {
      case 1:
         // Bit 64 survives from earlier passes and is set while any latched key is still held, so
         // a key tapped once keeps counting until the step changes.
         this.conditions &= 64L;
         this.latchedKeys |= Game.keysRepeated & 43535;
         if((Game.keysDown & this.latchedKeys) != 0) {
            this.conditions |= 64L;
         }

         if((this.flags & 128) != 0) {
            this.conditions |= 16L;
         }

         // Bit 2, set by attack when the player survives a hit, is consumed here as condition 32.
         if((this.flags & 2) != 0) {
            this.conditions |= 32L;
            this.flags &= -3;
         }

         if((this.eventFlags & 256L) != 0L) {
            this.getBounds();
            int idx;
            for(idx = 0; idx < Game.actorCount; ++idx) {
               Actor other = Game.actors[idx];
               // Grab candidate: a free target on the same row within two cells (cellWidth << 9)
               // and on the facing side, either facing the same way or at the same x. If none
               // matches, slot 3 is cleared.
               if(other != null && (other.flags & 4096) != 0 && this.posY == other.posY && Math.abs(this.posX - other.posX) <= cellWidth << 9 && (other.flags & 1) == 0 && ((this.flags & 128) == (other.flags & 128) || this.posX == other.posX) && ((this.flags & 128) != 0 || this.posX >= other.posX) && ((this.flags & 128) == 0 || this.posX <= other.posX)) {
                  this.children[3] = other;
                  this.conditions |= 256L;
                  break;
               }
            }

            if(idx == Game.actorCount) {
               this.children[3] = null;
            }
         }

         if((this.eventFlags & 512L) != 0L && (this.conditions & 256L) == 0L) {
            Actor other = Game.findNearby(this, 4096);
            if(other != null && this.posY == other.posY && (other.flags & 1) != 0) {
               this.children[3] = other;
               this.conditions |= 512L;
            }
         }

         if((this.eventFlags & 1024L) != 0L && Game.lightsOn) {
            for(int idx = 0; idx < Game.actorCount; ++idx) {
               Actor other = Game.actors[idx];
               // Only the first free target on the facing side is traced; the loop stops after it
               // whether or not the line reaches an actor.
               if(other != null && (other.flags & 4096) != 0 && (other.flags & 65537) == 0 && ((this.flags & 128) == 0 && this.posX > other.posX || (this.flags & 128) != 0 && this.posX < other.posX)) {
                  Game.world.traceLine(this.posX >> 8, (this.posY >> 8) - 360, (other.posX >> 8) + ((this.flags & 128) == 0 ? -2 : 2), (other.posY >> 8) - 360, 266240);
                  if(Game.world.hitActor != null) {
                     this.conditions |= 1024L;
                  }
                  break;
               }
            }
         }

         if((this.eventFlags & 2048L) != 0L && this.getAttribute(5) <= 0) {
            this.conditions |= 2048L;
         }

         if((this.eventFlags & 1048576L) != 0L && this.getAttribute(5) <= 0 && this.getAttribute(6) <= 0) {
            this.conditions |= 1048576L;
         }
         break;
      case 2: {
         Actor hero = player;
         int[] heroBox = hero.getBounds();
         this.conditions = 0L;
         int slope;
         if(this.posY >> 8 == heroBox[3]) {
            slope = 256;
         } else {
            // The x distance is 8.8 but the y distance is in units, so a slope of 256 means equal
            // distances in units. Same-row cases skip the division and count as 256.
            slope = Math.abs((this.posX - hero.posX) / ((this.posY >> 8) - heroBox[3]));
         }

         // line of sight towards the player
         if((this.eventFlags & 1L) != 0L && (this.flags & 4) != 0 && (Game.lightsOn || (hero.flags & 8) == 0) && (slope >= 256 || slope == 0 && (this.posY >> 8) - heroBox[3] <= cellHeight * 3) && ((this.flags & 128) == 0 && this.posX >= hero.posX || (this.flags & 128) != 0 && this.posX <= hero.posX)) {
            int[] box = hero.getBounds();
            int eyeY = (this.posY >> 8) - ((hero.flags & 131072) != 0 ? 220 : 240);
            Game.world.traceLine(this.posX >> 8, eyeY, box[0] + box[2] >> 1, eyeY, 264192);
            hero = Game.world.hitActor;
            if(hero != null && Math.abs(this.posX - hero.posX) > this.getAttribute(11)) {
               hero = null;
            }

            if(hero != null && (hero.flags & 2048) != 0) {
               this.conditions |= 1L;
            }
         }

         if((this.eventFlags & 1024L) != 0L && (this.flags & 4) != 0 && (Game.lightsOn || (hero.flags & 8) == 0)) {
            int[] box = hero.getBounds();
            Game.world.traceLine(this.posX >> 8, (this.posY >> 8) - 240, (box[0] + box[2] >> 1) + (this.posX > hero.posX ? -2 : 2), (this.posY >> 8) - 240, 264192);
            Actor seen = Game.world.hitActor;
            if(seen != null && (seen.flags & 2048) != 0) {
               this.conditions |= 1024L;
            }
         }

         // Ticks in which a sight probe ran but saw nothing are counted in attribute 10.
         if((this.eventFlags & 1025L) != 0L && (this.conditions & 1025L) == 0L) {
            this.addAttribute(10, 1);
         }

         if((this.flags & 128) != 0) {
            this.conditions |= 16L;
         }

         if((this.flags & 1) != 0) {
            this.conditions |= 512L;
         }

         if((this.eventFlags & 8L) != 0L && ((this.flags & 128) == 0 && this.posX < player.posX || (this.flags & 128) != 0 && this.posX >= player.posX)) {
            this.conditions |= 8L;
         }

         // Bit 256 is raised when the player is holding an enemy and this enemy stands in front of
         // the player.
         if((this.eventFlags & 256L) != 0L && (player.flags & 65536) != 0 && ((player.flags & 128) == 0 && this.posX < player.posX || (player.flags & 128) != 0 && this.posX > player.posX)) {
            this.conditions |= 256L;
         }
         break;
      }
      case 5: {
         this.conditions = 0L;
         this.target.flags |= 32;
         if((this.flags & 1) == 0 && (this.eventFlags & 1L) != 0L) {
            int angle = (this.flags & 128) == 0 ? 285 : 0;
            // The beam starts 240 units to the side and 259 up, points straight along x (0 or the
            // 285 half turn) over 1200 units, and is redrawn each pass. While firing it hits a
            // seen target for 5.
            int[] hit = Game.world.castRay((this.posX >> 8) + ((this.flags & 128) == 0 ? -240 : 240), (this.posY >> 8) - 259, angle, 1200, 264192);
            Actor seen = Game.world.hitActor;
            if(seen != null && (seen.flags & 2048) != 0) {
               this.conditions |= 1L;
            }

            this.target.setSegment((this.posX >> 8) + ((this.flags & 128) == 0 ? -240 : 240), (this.posY >> 8) - 259, hit[0], hit[1]);
            this.target.flags &= -33;
            if((this.flags & 1024) != 0) {
               Game.playSound(5, 1, 100, 0);
               if(seen != null && (seen.flags & 2048) != 0) {
                  seen.attack(5, this.posX, this.posY);
               }
            }
         }
         break;
      }
      case 52: {
         Actor hero = player;
         this.conditions = 0L;
         if((this.flags & 1) == 0 && (hero.flags & 8) == 0 && (this.eventFlags & 1L) != 0L) {
            // The scan angle is the sum of the sweep angle and speed in units, minus 141.
            int angle = (this.getAttribute(0) + this.getAttribute(1) >> 8) - 141;
            Game.world.castRay(this.posX >> 8, this.posY >> 8, angle, 1600, 264192);
            Actor seen = Game.world.hitActor;
            if(seen != null && (seen.flags & 2048) != 0) {
               this.conditions |= 1L;
            }
         }
         break;
      }
      case 53: {
         Actor hero = player;
         this.conditions = 0L;
         if((this.flags & 1) == 0 && hero.getAttribute(4) != 6 && (this.eventFlags & 1L) != 0L) {
            int[] box = hero.getBounds();
            // The trace aims at the player's box centre, moved by a quarter of the vertical gap
            // and by a quarter of the box height that alternates sign with Game.frameCount, so
            // alternate frames probe high and low.
            Game.world.traceLine(this.posX >> 8, this.posY >> 8, (box[0] + box[2] >> 1) + (this.posX > hero.posX ? -2 : 2), (box[1] + box[3] >> 1) + ((box[3] << 8) - this.posY >> 10) + (((Game.frameCount & 1) == 0 ? -(box[3] - box[1]) : box[3] - box[1]) >> 2), 264192);
            Actor seen = Game.world.hitActor;
            if(seen != null && (seen.flags & 2048) != 0) {
               this.conditions |= 1L;
            }
         }
         break;
      }
      case 54: {
         this.conditions = 0L;
         if((this.flags & 1) == 0 && (this.eventFlags & 1L) != 0L) {
            for(int idx = 0; idx < this.getAttribute(7); ++idx) {
               // Beams are spread evenly over 570 units, two half turns: four beams sit 142 units
               // apart.
               int angle = (this.getAttribute(0) >> 8) + 570 * idx / this.getAttribute(7);
               int[] hit = Game.world.castRay(this.posX >> 8, this.posY >> 8, angle, this.getAttribute(8), 264192);
               Actor seen = Game.world.hitActor;
               if(seen != null && (seen.flags & 2048) != 0 && (seen.loopCount == 0 || (seen.flags & 131072) != 0)) {
                  this.conditions |= 1L;
               }

               this.children[idx].flags &= -33;
               this.children[idx].setSegment(this.posX >> 8, this.posY >> 8, hit[0], hit[1]);
            }
            break;
         }

         for(int idx = 0; idx < this.attributes[7]; ++idx) {
            this.children[idx].flags |= 32;
         }
         break;
      }
      default:
         break;
      }

      // Any other actor that sees the player creates the player's alert effect once, when no alarm
      // is raised, alerts are shown and the slot is empty.
      if(this != player && player != null && player.children != null && (this.conditions & 1L) != 0L && !Game.alarmRaised && Game.showAlerts && player.children[4] == null) {
         player.children[4] = new Actor(ParticleEmitter.create((byte)6), 42, null, 3);
      }
   }

   /**
    * The low nibble picks a key test relative to facing, and the value 0 passes; bits 12 to 15 add
    * a terrain or neighbour check that can only turn a pass into a fail.
    */
   private final boolean checkInput(long condition) {
      boolean result = false;
      boolean facingLeft = (this.flags & 128) != 0;
      if((condition & 15L) != 0L) {
         switch((int)(condition & 15L)) {
         case 1:
            if((Game.keysDown & 513) != 0) {
               result = true;
            }
            break;
         case 2:
            if((Game.keysDown & 32770) != 0) {
               result = true;
            }
            break;
         case 3:
            // While aiming (bit 512) the directional tests use freshly pressed keys; otherwise
            // held keys count.
            if((this.flags & 512) != 0) {
               if(!facingLeft && (Game.keysPressed & 2052) != 0 || facingLeft && (Game.keysPressed & 8200) != 0) {
                  result = true;
               }
               break;
            }

            if(!facingLeft && (Game.keysDown & 2052) != 0 || facingLeft && (Game.keysDown & 8200) != 0) {
               result = true;
            }
            break;
         case 4:
            if((this.flags & 512) != 0) {
               if(facingLeft && (Game.keysPressed & 2052) != 0 || !facingLeft && (Game.keysPressed & 8200) != 0) {
                  result = true;
               }
               break;
            }

            if(facingLeft && (Game.keysDown & 2052) != 0 || !facingLeft && (Game.keysDown & 8200) != 0) {
               result = true;
            }
            break;
         case 5:
            if((Game.keysPressed & 131072) != 0) {
               result = true;
            }
            break;
         case 6:
            if((Game.keysPressed & 4112) != 0) {
               result = true;
            }
            break;
         case 7:
            if(!facingLeft && (Game.keysDown & 256) != 0 || facingLeft && (Game.keysDown & 1024) != 0) {
               result = true;
            }
            break;
         case 8:
            if(facingLeft && (Game.keysDown & 256) != 0 || !facingLeft && (Game.keysDown & 1024) != 0) {
               result = true;
            }
            break;
         case 9:
            if(!facingLeft && (Game.keysDown & 16384) != 0 || facingLeft && (Game.keysDown & 65536) != 0) {
               result = true;
            }
            break;
         case 10:
            if(facingLeft && (Game.keysDown & 16384) != 0 || !facingLeft && (Game.keysDown & 65536) != 0) {
               result = true;
            }
            break;
         default:
            break;
         }
      } else {
         result = true;
      }

      // the upper nibble selects an additional terrain check
      if((condition & 61440L) != 0L) {
         int dir = (this.flags & 128) != 0 ? 1 : -1;
         int check = (int)(condition & 61440L) >>> 12;
         // Check 1 fails when a trace along this tick's velocity reports a nonzero third value.
         if(check == 1 && Game.world.traceLine(this.posX >> 8, this.posY >> 8, this.posX + this.moveX >> 8, this.posY + this.moveY >> 8, 0)[2] != 0) {
            result = false;
         }

         if(check >= 2 && check <= 11 && !Game.world.checkCondition(check, this.posX >> 8, this.posY >> 8, dir)) {
            result = false;
         }

         if(check == 12) {
            // Check 12 needs a free actor with bit 262144 on the same row exactly two cells away
            // (cellWidth * 512 in 8.8), on the side bit 128 selects.
            dir <<= 9;
            int idx;
            for(idx = 0; idx < Game.actorCount; ++idx) {
               Actor other = Game.actors[idx];
               if(other != null && (other.flags & 1) == 0 && (other.flags & 262144) != 0 && this.posY == other.posY && this.posX + cellWidth * dir == other.posX) {
                  break;
               }
            }

            if(idx >= Game.actorCount) {
               result = false;
            }
         }

         if(check == 13 && !Game.world.checkCondition(13, this.posX >> 8, this.posY >> 8, dir)) {
            result = false;
         }
      }

      return result;
   }
}
