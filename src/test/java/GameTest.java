/*
 * Drives the game through its static state and the canvas's key handlers. Frames are stepped by
 * hand once the canvas thread has stopped, and each test starts from a freshly loaded level.
 * Positions are whole units shifted left by 8, and a cell is 115 units wide.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The game as cMIDlet joins it, on the shipped level: the player starts on the ledge (cell 3, row 5)
// facing right, above the guard (id 2, cell 4, row 10); the patrol (id 3) walks cells 40 to 46.
public class GameTest {
  /**
   * One cell in position units: 115 << 8 = 29440. The player stands at a cell's start plus 57
   * units, and a standing y on row r is r * 115 + 114, so row 10 gives 1264.
   */
  static final int CELL = 115 << 8;
  static GameCanvas canvas;

  /**
   * startGame loads everything and starts the loop, and hideNotify stops it. The pause lets the
   * thread finish its last frame, so afterwards only the tests call frame.
   */
  @BeforeClass
  public static void start() throws Exception {
    Emulator.start();
    canvas = new GameCanvas();
    canvas.startGame();
    canvas.hideNotify();
    Thread.sleep(200);
  }

  /**
   * startLevel leaves the key bits alone, so a key still held from an earlier test would otherwise
   * carry over.
   */
  @Before
  public void restart() {
    Game.startLevel();
    Game.keysDown = Game.keysPressed = Game.keysRepeated = 0;
  }

  static void frames(int count) {
    for (int i = 0; i < count; i++) {
      Game.frame();
    }
  }

  static void press(int gameAction) {
    canvas.keyPressed(canvas.getKeyCode(gameAction));
  }

  static void release(int gameAction) {
    canvas.keyReleased(canvas.getKeyCode(gameAction));
  }

  static Actor byId(int typeId) {
    for (int i = 0; i < Game.actorCount; i++) {
      if (Game.actors[i] != null && Game.actors[i].typeId == typeId && Game.actors[i].type != 42) {
        return Game.actors[i];
      }
    }
    return null;
  }

  static int count(int type) {
    int n = 0;
    for (int i = 0; i < Game.actorCount; i++) {
      n += Game.actors[i] != null && Game.actors[i].type == type ? 1 : 0;
    }
    return n;
  }

  /** Puts the player on the floor (row 10) at a cell, facing right or left. */
  static Actor playerOnFloor(int cell, boolean right) {
    Actor player = Actor.player;
    player.setPosition(cell * CELL + (57 << 8), (10 * 115 + 114) << 8);
    // Flag bit 128 is the facing: set for right, clear for left.
    player.flags = right ? player.flags | 128 : player.flags & ~128;
    return player;
  }

  @Test
  public void startGameRunsFramesOnItsThreadUntilHidden() throws Exception {
    int before = Game.frameCount;
    canvas.startGame();
    Thread.sleep(400);
    canvas.hideNotify();
    Thread.sleep(200);
    int stopped = Game.frameCount;
    // Frames advanced while the thread ran, and they stopped once hideNotify took effect.
    assertTrue(stopped > before);
    Thread.sleep(200);
    assertEquals(stopped, Game.frameCount);
  }

  @Test
  public void framesRunAgainWhenTheMidletIsStartedAfterAPause() throws Exception {
    // Each startApp after a pauseApp must resume the frames. The finally block pauses again so
    // that later tests step frames alone.
    cMIDlet midlet = new cMIDlet();
    try {
      for (int i = 0; i < 3; i++) {
        midlet.startApp();
        Thread.sleep(300);
        int before = Game.frameCount;
        Thread.sleep(300);
        assertTrue("start " + i, Game.frameCount > before);
        midlet.pauseApp();
        Thread.sleep(200);
      }
    } finally {
      midlet.pauseApp();
      Thread.sleep(200);
    }
  }

  @Test
  public void levelStartPlacesThePlayerAndTheActorsOfTheLevel() {
    Actor player = Actor.player;
    assertEquals(player, Game.currentActor);
    assertEquals(3 * CELL + (57 << 8), player.posX);
    assertEquals((5 * 115 + 114) << 8, player.posY);
    assertEquals(60, player.timer);
    assertEquals(0, Game.state);
    assertTrue(Game.lightsOn);
    for (int type : new int[] {2, 5, 6, 10, 11, 12, 50, 51, 54, 55, 56, 60}) {
      assertTrue("type " + type, count(type) > 0);
    }
  }

  @Test
  public void keysSetHeldPressedAndRepeatedBitsUntilTheFrameEnds() {
    press(Canvas.RIGHT);
    canvas.keyPressed(Canvas.KEY_NUM0);
    canvas.keyRepeated(Canvas.KEY_NUM9);
    assertEquals(8 | 0x20000, Game.keysDown);
    assertEquals(8 | 0x20000, Game.keysPressed);
    // KEY_NUM9 was only repeated, so its bit 0x10000 appears in keysRepeated alone.
    assertEquals(8 | 0x20000 | 0x10000, Game.keysRepeated);
    canvas.keyReleased(Canvas.KEY_NUM0);
    Game.frame();
    assertEquals(8, Game.keysDown);
    assertEquals(0, Game.keysPressed | Game.keysRepeated);
  }

  @Test
  public void theHeldKeyWalksOneCellAStepTurnsAndFallsOffTheLedge() {
    Actor player = Actor.player;
    int x = player.posX;
    press(Canvas.RIGHT);
    // Five frames of a held key move the player exactly one cell.
    frames(5);
    assertEquals(x + CELL, player.posX);
    // Holding right walks off the ledge. After the release, 20 frames let the player land on row
    // 10, and a short left press then turns it.
    frames(40);
    release(Canvas.RIGHT);
    frames(20);
    assertEquals((10 * 115 + 114) << 8, player.posY);
    press(Canvas.LEFT);
    frames(2);
    release(Canvas.LEFT);
    assertEquals(0, player.flags & 128);
  }

  @Test
  public void aFootstepMarkGoesOnceItsSpritePlayerHasLooped() {
    press(Canvas.RIGHT);
    frames(5);
    release(Canvas.RIGHT);
    Actor mark = null;
    for (int i = 0; i < Game.actorCount; i++) {
      // The footstep mark is the actor whose template is tile layer 7.
      if (Game.actors[i] != null && Game.actors[i].template == Game.tileLayers[7]) {
        mark = Game.actors[i];
      }
    }
    assertNotNull(mark);
    // Within 30 frames its sprite plays through, and frame removes it.
    frames(30);
    for (int i = 0; i < Game.actorCount; i++) {
      assertTrue(Game.actors[i] != mark);
    }
  }

  @Test
  public void crouchAndStandUp() {
    press(Canvas.DOWN);
    frames(2);
    release(Canvas.DOWN);
    assertTrue((Actor.player.flags & 131072) != 0);
    press(Canvas.UP);
    frames(2);
    release(Canvas.UP);
    assertEquals(0, Actor.player.flags & 131072);
  }

  @Test
  public void fireShootsAimsAndReloadsWhenOutOfRounds() {
    Actor player = Actor.player;
    press(Canvas.FIRE);
    frames(1);
    release(Canvas.FIRE);
    assertEquals(1, Game.stats[1]);
    // The first shot counts in stats[1] and takes rounds (attribute 5) from 7 to 6; six more
    // shots, 10 frames apart, empty it. A fire with no rounds reloads instead of shooting:
    // stats[1] stays at 7, rounds return to 7 and magazines (attribute 6) read 4.
    assertEquals(6, player.getAttribute(5));
    assertEquals(1, count(13));
    press(Canvas.UP);
    frames(10);
    release(Canvas.UP);
    assertTrue(player.getAttribute(0) > 0);
    for (int shot = 0; shot < 6; shot++) {
      frames(10);
      press(Canvas.FIRE);
      frames(1);
      release(Canvas.FIRE);
    }
    assertEquals(0, player.getAttribute(5));
    frames(10);
    press(Canvas.FIRE);
    frames(1);
    release(Canvas.FIRE);
    assertEquals(7, Game.stats[1]);
    assertEquals(7, player.getAttribute(5));
    assertEquals(4, player.getAttribute(6));
  }

  @Test
  public void anAimingTypeSevenActorTakesTheSequenceOfItsAngle() {
    Actor actor = new Actor(FigureSprite.getSprite(0), 7, new int[] {99, 0, 0, 0, 0, 0}, 3);
    actor.setSequence(76);
    actor.setAttribute(0, 80 << 8);
    actor.update();
    assertEquals(73, actor.animState);
  }

  @Test
  public void aScriptPartComputesTheConditionsAboveBitFifteenThatItNames() {
    Actor player = Actor.player;
    // start: animation 0; loop part: condition 1 << 20 (no rounds, no magazines), and when it holds, crouch
    player.scripts = new byte[][] {{9, 0, 0, 0, 0, 0, 2, 0, 0, 13, 0, 0, 16, 0, 4, 0, 0, 16, 0, 2, 14, 2, 5, 0, 0, 0, 0}};
    // Drops the running script and empties the queue, as signal does, before command 1 starts the
    // new script.
    player.currentScript = null;
    player.queueTail = player.queueHead;
    player.executeCommand(1, 0);
    // With both attributes at 0, the condition holds within the three frames.
    player.setAttribute(5, 0);
    player.setAttribute(6, 0);
    frames(3);
    assertTrue((player.flags & 131072) != 0);
  }

  @Test
  public void forwardDownStunsTheGuardBelowTheLedge() {
    // Digit 9 is pressed from the ledge. The stun scores 50, half of the 100 that a kill scores in
    // aShotKillsAPatrollingEnemyAndScores.
    canvas.keyPressed(Canvas.KEY_NUM9);
    frames(1);
    Actor guard = byId(2);
    assertEquals(1, guard.flags & 1);
    assertEquals(1, Game.stats[2]);
    assertEquals(50, Game.score);
  }

  @Test
  public void fireBehindAnEnemyTakesItAndFireAgainLetsItGo() {
    Actor player = playerOnFloor(3, true);
    Actor guard = byId(2);
    press(Canvas.FIRE);
    frames(2);
    release(Canvas.FIRE);
    // children[2] holds the grabbed enemy, which has flag 65536 set; a second fire lets it go,
    // stunned.
    assertEquals(guard, player.children[2]);
    assertTrue((guard.flags & 65536) != 0);
    frames(8);
    press(Canvas.FIRE);
    frames(2);
    release(Canvas.FIRE);
    assertNull(player.children[2]);
    assertEquals(1, guard.flags & 1);
    assertEquals(1, Game.stats[2]);
  }

  @Test
  public void anEnemyThatSeesThePlayerRaisesTheAlarmAndShootsUntilTheGameIsOver() {
    Actor player = playerOnFloor(9, false);
    int frames = 0;
    // Capped at 400 frames, so a game that never ends fails the test instead of hanging it.
    while (Game.state != 1001 && frames++ < 400) {
      Game.frame();
    }
    assertTrue(Game.alarmRaised);
    assertEquals(1001, Game.state);
    assertTrue(player.timer <= 0);
    // At game over, any pressed key restarts the level through frame, resetting the timer, the
    // rounds and the alarm.
    canvas.keyPressed(Canvas.KEY_NUM5);
    Game.frame();
    assertEquals(0, Game.state);
    assertEquals(60, Actor.player.timer);
    assertEquals(7, Actor.player.getAttribute(5));
    assertFalse(Game.alarmRaised);
  }

  @Test
  public void aShotKillsAPatrollingEnemyAndScores() {
    playerOnFloor(33, true);
    press(Canvas.FIRE);
    frames(2);
    Actor patrol = byId(3);
    assertEquals(1, patrol.flags & 1);
    assertEquals(1, Game.stats[3]);
    assertEquals(100, Game.score);
  }

  @Test
  public void anAlertedEnemyReactsToAShotBeforeItGoesDown() {
    Actor guard = byId(2);
    Game.signal(byId(3), 3);
    frames(1);
    // The alerted guard survives the first hit with its timer running; the second hit downs it.
    guard.attack(1, 0, 0);
    assertEquals(0, guard.flags & 1);
    assertTrue(guard.timer > 0);
    guard.attack(1, 0, 0);
    assertEquals(1, guard.flags & 1);
    assertEquals(1, Game.stats[3]);
  }

  @Test
  public void theMineGoesOffNextToThePlayer() {
    playerOnFloor(36, true);
    frames(10);
    assertNull(byId(10));
    assertEquals(1001, Game.state);
  }

  @Test
  public void eventsSwitchTheActorsOfTheirListAndTheLights() {
    Actor door = byId(12);
    // Event 1 flips the door's bit 0 to 1, and event 5 leaves it at 1.
    Game.fireEvent(1, null);
    assertEquals(1, door.flags & 1);
    Game.fireEvent(5, null);
    assertEquals(1, door.flags & 1);
    Actor timer = byId(7);
    // Event 2 turns the lights out and leaves actor 7 with bit 0 clear. 152 frames later the
    // lights are on again, actor 7 is gone and actor 8 has flag 1024.
    Game.fireEvent(2, null);
    assertFalse(Game.lightsOn);
    assertEquals(0, timer.flags & 1);
    frames(152);
    assertTrue(Game.lightsOn);
    assertNull(byId(7));
    assertTrue((byId(8).flags & 1024) != 0);
    Game.fireEvent(1010, null);
    assertEquals(1001, Game.state);
  }

  @Test
  public void theTriggerOpensTheDoorAndTheCameraSwitchesItselfOffAndTheLaserOn() {
    playerOnFloor(20, true);
    frames(1);
    assertEquals(1, byId(12).flags & 1);
    playerOnFloor(28, true);
    frames(30);
    assertEquals(1, byId(4).flags & 1);
    assertEquals(0, byId(11).flags & 1);
  }

  @Test
  public void shootingTheLampPutsTheLightsOut() {
    playerOnFloor(8, true);
    press(Canvas.FIRE);
    frames(1);
    release(Canvas.FIRE);
    press(Canvas.UP);
    frames(24);
    release(Canvas.UP);
    press(Canvas.FIRE);
    frames(1);
    assertFalse(Game.lightsOn);
  }

  @Test
  public void theLaserFiresItsEventOnContactAndSwitchesItselfOff() {
    Game.fireEvent(3, null);
    Actor laser = byId(11);
    playerOnFloor(44, true);
    press(Canvas.DOWN);
    int frames = 0;
    while ((laser.flags & 1) == 0 && frames++ < 200) {
      Game.frame();
    }
    assertEquals(1, laser.flags & 1);
    assertFalse(Game.lightsOn);
  }

  @Test
  public void theCameraZoneChangesTheView() {
    playerOnFloor(31, true);
    frames(1);
    assertEquals(400, Game.world.zoom);
  }

  @Test
  public void theAlarmSignalReachesTheOtherEnemiesThatAreUpOnce() {
    Actor guard = byId(2);
    Actor patrol = byId(3);
    // The guard is downed and its queue emptied, so the alarm reaches only the patrol, queueing
    // sequence entry 42. A second alarm changes nothing, while kind 2 still gets through with 40.
    guard.flags |= 1;
    guard.queueTail = guard.queueHead;
    Game.signal(Actor.player, 3);
    assertTrue(Game.alarmRaised);
    assertEquals(42, patrol.commandQueue[patrol.queueHead]);
    assertEquals(guard.queueHead, guard.queueTail);
    patrol.queueTail = patrol.queueHead;
    Game.signal(Actor.player, 3);
    assertEquals(patrol.queueHead, patrol.queueTail);
    Game.signal(Actor.player, 2);
    assertEquals(40, patrol.commandQueue[patrol.queueHead]);
  }

  @Test
  public void findNearbyAnswersTheNearestFlaggedActorWithinTwoCells() {
    Actor player = playerOnFloor(6, true);
    Actor guard = byId(2);
    // The guard on cell 4 is in reach from cell 6 and out of reach from cell 7; no actor has bit 1
    // << 30.
    assertEquals(guard, Game.findNearby(player, 4096));
    assertNull(Game.findNearby(player, 1 << 30));
    playerOnFloor(7, true);
    assertNull(Game.findNearby(player, 4096));
  }

  @Test
  public void addAndRemoveKeepTheSlotsAndTheDrawListsTogether() {
    // Making an Actor adds it to the table and to draw list 2. Once it is removed, its slot is
    // free, and the next Actor takes that same slot as the lowest free one.
    Actor mark = new Actor(3, 42, null, 2);
    int slot = 0;
    while (Game.actors[slot] != mark) {
      slot++;
    }
    boolean listed = false;
    for (Actor a : Game.cells[2]) {
      listed |= a == mark;
    }
    assertTrue(listed);
    Game.removeActor(mark);
    assertNull(Game.actors[slot]);
    for (Actor a : Game.cells[2]) {
      assertTrue(a != mark);
    }
    Actor next = new Actor(3, 42, null, 2);
    assertEquals(next, Game.actors[slot]);
  }

  @Test
  public void anEffectOfTypeNinePlaysItsFiveFramesBeforeItHasLooped() {
    Actor effect = new Actor(ParticleEmitter.create((byte) 9), 42, null, 3);
    frames(5);
    assertEquals(0, effect.loopCount);
    frames(2);
    assertEquals(1, effect.loopCount);
  }

  @Test
  public void aTextureEntryReadsItsWholeByteCountAndOnlyThePalettesItHas() throws Exception {
    // texture 0 has one palette
    assertNull(TextureCache.getTexture(0, 1));
    // 8 x 8 at 8 bits a pixel, one colour: 31 words and 2 bytes of pixels (header 0x2800), then the next entry
    byte[] entry = new byte[11 + 64 + 1];
    entry[0] = 31;
    entry[2] = entry[4] = 8;
    entry[6] = 1;
    entry[8] = 0x28;
    entry[entry.length - 1] = 77;
    ByteArrayInputStream in = new ByteArrayInputStream(entry);
    Constructor<TextureCache> cache = TextureCache.class.getDeclaredConstructor();
    Method readEntry = TextureCache.class.getDeclaredMethod("readEntry", InputStream.class);
    cache.setAccessible(true);
    readEntry.setAccessible(true);
    readEntry.invoke(cache.newInstance(), in);
    // 77 being the next byte shows that the entry consumed exactly its 11 + 64 bytes; readEntry is
    // private and is reached through reflection.
    assertEquals(77, in.read());
  }

  @Test
  public void aLayerSkipsTheOptionalBytesThatARecordsFlagsAnnounce() {
    TileLayer layer = new TileLayer();
    layer.load(new ByteArrayInputStream(new byte[] {
        0x10, 0x0a, 0, 0,               // cell sizes, frames, cell starts
        4, 1, 0, 1, 1, 0x44, -1, 1,     // 4 bits an index, 1 pixel byte, 1 palette of 1 colour, the pixels
        1, 0, 8, 8,                     // one cell of 8 x 8
        1, 2, 0, 2, 0,                  // one frame of two records
        0, 0x08, 30, 4, 8, 0x77,        // a record with one optional byte
        0, 0, 40, 3, 4,
        5, 0}));                        // where the cell starts in the pixels
    assertEquals(40, layer.fragments[7]);
    assertEquals(5, layer.starts[0]);
  }

  @Test
  public void blendColorMixesEachChannel() {
    assertEquals(0x80007F20, Game.blendColor(0xFF000040, 0x0000FF00, 50));
    assertEquals(0x12345678, Game.blendColor(0x12345678, 0, 0));
    assertEquals(0x9ABCDEF0, Game.blendColor(0x12345678, 0x9ABCDEF0, 100));
  }

  @Test
  public void paintDrawsTheStageTheActorsAndTheHud() {
    Image image = Image.createImage(176, 220);
    // Paints one frame into a 176 x 220 image. The checks look for enough pixels of the player
    // colour 0x30C030, over 2000 lit pixels, and the HUD bar's red two pixels into a full bar on
    // row 5.
    canvas.paint(image.getGraphics());
    int[] pixels = new int[176 * 220];
    image.getRGB(pixels, 0, 176, 0, 0, 176, 220);
    int player = 0;
    int lit = 0;
    for (int p : pixels) {
      player += (p & 0xffffff) == 0x30C030 ? 1 : 0;
      lit += (p & 0xffffff) != 0 ? 1 : 0;
    }
    assertTrue(player > 50);
    assertTrue(lit > 2000);
    assertEquals(0xC03030, pixels[5 * 176 + UiLayout.centerX + 2] & 0xffffff);
  }
}
