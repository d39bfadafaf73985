/*
 * Keeps the game as static state and rules: up to 128 actors with four draw lists, the level
 * state, the score and the key bits. GameCanvas calls startLevel after loading resources, then
 * frame from its thread. Each frame updates every actor, then advances animations and drops 2D
 * marks whose sprite has looped. fireEvent and signal let one actor switch other actors, the
 * lights or the enemies' scripts. frame locks Game.class, as paint and the press handlers do, so a
 * frame never runs during a draw.
 */
import com.mascotcapsule.micro3d.v3.Util3D;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;

// The game's state and rules, shared by the actors and the stage; GameCanvas is its screen.
abstract class Game extends Canvas {
  static StageView world;
  static Actor[] actors = new Actor[128];
  static int actorCount;
  static Actor[][] cells = new Actor[4][64];
  static Actor currentActor;
  static int level;
  /**
   * 1001 means the game is over: frame then restarts the level on the next pressed key, and
   * drawHud shows the result.
   */
  static int state;
  static int frameCount;
  static int score;
  static int[] stats = new int[4];
  static int[] cheats = new int[2];
  static boolean lightsOn;
  static boolean alarmRaised;
  static boolean showAlerts = true;
  static Random random = new Random(cMIDlet.seedValue);
  /**
   * Bits from GameCanvas.keyBits: keysDown holds the keys now held, while keysPressed and
   * keysRepeated collect presses and repeats until the end of the next frame.
   */
  static int keysDown;
  static int keysPressed;
  static int keysRepeated;
  static TileLayer[] tileLayers = new TileLayer[8];
  static short[][] tileSprites;
  static int spriteLimit;
  static int[] sharedArgs;
  static Hashtable spritePlayers = new Hashtable();

  // per level: the script entries of each enemy group, of the lasers and of the props
  static final int[][] enemySequenceBase = {{30}, {40}, {40}, {42}, {42}};
  static final int[] emitterSequenceBase = {0};
  static final int[] propSequenceBase = {0};
  static final int[] scoreValues = {100};
  static final int[] stunScoreShift = {1};
  static final int[] killScoreShift = {0};
  static final boolean[] stepEffects = {true};

  /**
   * Takes the lowest slot that is free or already holds the actor, so a second add keeps one slot.
   * With slots 0 to 2 filled and slot 1 freed, the next actor takes slot 1 and actorCount stays 3.
   * A full table drops the actor without listing it; a full layer leaves it in the table but
   * undrawn.
   */
  static final void addActor(Actor actor, int layer) {
    int slot = 0;
    while (slot < actors.length && actors[slot] != null && actors[slot] != actor) {
      slot++;
    }
    if (slot == actors.length) {
      return;
    }
    actors[slot] = actor;
    if (actorCount <= slot) {
      actorCount = slot + 1;
    }
    for (int i = 0; i < cells[layer].length; i++) {
      if (cells[layer][i] == null || cells[layer][i] == actor) {
        cells[layer][i] = actor;
        return;
      }
    }
  }

  static final void removeActor(Actor actor) {
    for (int i = 0; i < actorCount; i++) {
      if (actors[i] == actor) {
        actors[i] = null;
      }
    }
    for (int layer = 0; layer < cells.length; layer++) {
      for (int i = 0; i < cells[layer].length; i++) {
        if (cells[layer][i] == actor) {
          cells[layer][i] = null;
        }
      }
    }
    spritePlayers.remove(actor);
  }

  /**
   * Returns the nearest other actor that has any of the mask bits and lies within 2 cell widths,
   * else null. Positions carry 8 fraction bits, which are dropped before squaring, so dx 3 and dy
   * 4 give a distance of 5. Because the test is <=, a tie goes to the later slot.
   */
  static final Actor findNearby(Actor actor, int mask) {
    Actor nearest = null;
    int best = Actor.cellWidth * 2;
    for (int i = 0; i < actorCount; i++) {
      Actor other = actors[i];
      if (other == null || other == actor || (other.flags & mask) == 0) {
        continue;
      }
      int dx = (other.posX - actor.posX) >> 8;
      int dy = (other.posY - actor.posY) >> 8;
      int distance = Util3D.sqrt(dx * dx + dy * dy);
      if (distance <= best) {
        best = distance;
        nearest = other;
      }
    }
    return nearest;
  }

  /**
   * 1010 ends the game; an id out of range or without a list does nothing. In a list, 0 flips the
   * lights and refills the whole map with 512 or 0. Any other value flips flag bit 0 of each actor
   * with that typeId, so a value listed twice cancels out.
   */
  static final void fireEvent(int id, Actor source) {
    if (id == 1010) {
      state = 1001;
      world.resetCamera();
      return;
    }
    if (id < 0 || id >= spriteLimit || tileSprites[id] == null) {
      return;
    }
    short[] targets = tileSprites[id];
    for (int t = 0; t < targets.length; t++) {
      if (targets[t] == 0) {
        lightsOn = !lightsOn;
        world.fillRegion(0, 0, world.mapWidth, world.mapHeight, (short) (lightsOn ? 512 : 0));
        continue;
      }
      for (int i = 0; i < actorCount; i++) {
        if (actors[i] != null && actors[i].typeId == targets[t]) {
          actors[i].flags ^= 1;
        }
      }
    }
  }

  static final void setSpriteArgs(int id, short[] targets) {
    tileSprites[id] = targets;
  }

  /**
   * Kind 3, the alarm, runs once until startLevel clears alarmRaised; other kinds run every time.
   * Every type 2 actor except the source, and only while its flag bit 0 is clear, loses its script
   * and queue. It then gets command 1 with enemySequenceBase[kind][level]: on level 0 that is 42
   * for kind 3 and 40 for kind 2.
   */
  static final void signal(Actor source, int kind) {
    if (kind == 3) {
      if (alarmRaised) {
        return;
      }
      alarmRaised = true;
    }
    for (int i = 0; i < actorCount; i++) {
      Actor other = actors[i];
      if (other != null && other != source && other.type == 2 && (other.flags & 1) == 0) {
        other.currentScript = null;
        other.queueTail = other.queueHead;
        other.executeCommand(1, enemySequenceBase[kind][level]);
      }
    }
  }

  static final void activate(Actor actor) {
    world.focusOn(actor);
  }

  // no sound art: each sound is a short tone
  static final void playSound(int sound, int loops, int volume, int priority) {
    try {
      Manager.playTone(60 + sound, 80, volume);
    } catch (Exception e) {
    }
  }

  static final void vibrate(int strength, int millis) {
    if (cMIDlet.instance != null) {
      Display.getDisplay(cMIDlet.instance).vibrate(millis);
    }
  }

  /**
   * Mixes each byte separately, truncating toward zero; 0 returns a and 100 returns b. At 50, 0xFF
   * toward 0x00 gives 255 - 127 = 0x80, and 0x00 toward 0xFF gives 0x7F. A percent within 0 to 100
   * keeps each byte in range.
   */
  static final int blendColor(int a, int b, int percent) {
    int color = 0;
    for (int shift = 0; shift < 32; shift += 8) {
      int from = a >>> shift & 0xff;
      int to = b >>> shift & 0xff;
      color |= (from + (to - from) * percent / 100) << shift;
    }
    return color;
  }

  static final void startLevel() {
    if (currentActor != null) {
      world.clearLayers();
      StageView.releaseFigures();
      world.locked = false;
      world.changeMode(5, 512);
    }
    for (int i = 0; i < actors.length; i++) {
      actors[i] = null;
    }
    actorCount = 0;
    spritePlayers.clear();
    score = 0;
    stats = new int[4];
    world.loadLevel(level);
    world.setupLevel(level);
    world.loadTiles();
    StageView.loadFigures();
    state = 0;
    lightsOn = true;
    alarmRaised = false;
    world.focusOn(currentActor);
  }

  static final SpritePlayer spriteOf(Actor actor) {
    SpritePlayer player = (SpritePlayer) spritePlayers.get(actor);
    if (player == null) {
      player = new SpritePlayer(actor.template);
      spritePlayers.put(actor, player);
    }
    return player;
  }

  // one frame of play
  static final synchronized void frame() {
    // Once the game is over, any pressed key restarts the level, and the press is cleared so it
    // does not act on the new level.
    if (state == 1001 && keysPressed != 0) {
      startLevel();
      keysPressed = 0;
    }
    Actor.nearestDistance = -1;
    Actor.nearestDistanceY = -1;
    // actorCount is read on every pass, so an actor added during the loop is updated in this same
    // frame; removeActor never lowers it, which is why null slots are skipped.
    for (int i = 0; i < actorCount; i++) {
      Actor actor = actors[i];
      if (actor == null) {
        continue;
      }
      actor.update();
      if (actor == Actor.player && (actor.flags & 512) != 0) {
        actor.updateAim();
      }
      if ((actor.type == 1 || actor.type == 2 || actor.type == 5) && (actor.flags & 1536) == 1536) {
        actor.spawnShot();
      }
    }
    for (int i = 0; i < actorCount; i++) {
      Actor actor = actors[i];
      if (actor == null) {
        continue;
      }
      actor.advanceFrame();
      if (actor.template != null) {
        SpritePlayer player = spriteOf(actor);
        player.advance();
        if (player.loopCount > 0) {
          removeActor(actor);
        }
      }
    }
    world.updateCamera(currentActor);
    world.advanceFrame();
    frameCount++;
    keysPressed = 0;
    keysRepeated = 0;
  }
}
