/*
 * Loads the game data once, then runs the frames on its own thread at roughly 15 a second. Each
 * frame is followed by a paint that draws the stage, the actors and the HUD. The thread field is
 * the stop signal: hideNotify and exitGame clear it, and the loop ends after its current frame.
 * startGame starts a new thread only when none is set.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// The screen: loads the data, runs the frames on its own thread, draws the stage and reads the keys.
class GameCanvas extends Game implements Runnable {
  private Thread thread;

  /**
   * Synchronized, so overlapping calls load and start once. Resources load only while world is
   * null. The 21 script tables share one stream and the 8 tile layers share another, each read in
   * turn. startLevel comes last because it needs the new world.
   */
  public synchronized void startGame() {
    if (world == null) {
      TextureCache.loadTextures();
      TextureCache.preload();
      FigureSprite.loadOffsets();
      FigureSprite.loadSprites();
      StageView.loadLevels();
      StageView.loadTileset();
      Actor.sequenceTables = new byte[21][][];
      InputStream stream = ResourceLoader.openResource("scripts");
      for (int i = 0; i < Actor.sequenceTables.length; i++) {
        Actor.loadSequences(stream, i);
      }
      close(stream);
      stream = ResourceLoader.openResource("layers");
      for (int i = 0; i < tileLayers.length; i++) {
        tileLayers[i] = new TileLayer();
        tileLayers[i].load(stream);
      }
      close(stream);
      world = new StageView();
      world.graphics = SpriteBase.graphics3D = new Graphics3D();
      SpriteBase.layout = world.getLayout();
      SpriteBase.effect = world.getEffect();
      SpriteBase.transform = world.getViewMatrix();
      world.applyProjection(true);
      startLevel();
    }
    if (thread == null) {
      thread = new Thread(this);
      thread.start();
    }
  }

  private static void close(InputStream stream) {
    try {
      stream.close();
    } catch (IOException e) {
    }
  }

  /**
   * Sleeps out the rest of a 66 ms frame, but at least 5 ms: a 40 ms frame sleeps 26 ms, and an 80
   * ms frame sleeps 5 ms. Once thread is cleared or replaced, this thread leaves after its current
   * frame.
   */
  public void run() {
    while (thread == Thread.currentThread()) {
      long start = System.currentTimeMillis();
      frame();
      repaint();
      serviceRepaints();
      try {
        Thread.sleep(Math.max(5, 66 - (System.currentTimeMillis() - start)));
      } catch (InterruptedException e) {
      }
    }
  }

  public void hideNotify() {
    thread = null;
  }

  // shown again: start the loop as startApp does, queued behind the hideNotify that MicroEmulator's
  // setCurrent sends the canvas after showing it once more
  protected void showNotify() {
    Display.getDisplay(cMIDlet.instance).callSerially(new Runnable() {
      public void run() {
        startGame();
      }
    });
  }

  public void exitGame() {
    thread = null;
  }

  protected void paint(Graphics g) {
    synchronized (Game.class) {
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      if (world == null) {
        return;
      }
      int cameraX = world.getCameraX();
      int cameraY = world.getCameraY();
      int cameraZ = world.getCameraZ();
      SpriteBase.graphics3D.bind(g);
      TileLayer.graphics = g;
      world.updateBounds();
      world.drawLayer(0);
      world.drawLayer(1);
      for (int layer = 0; layer < cells.length; layer++) {
        for (int i = 0; i < cells[layer].length; i++) {
          Actor actor = cells[layer][i];
          if (actor == null) {
            continue;
          }
          if (actor.template == null) {
            actor.draw(cameraX, cameraY, cameraZ);
            continue;
          }
          // a 2D mark: projected as the stage is, through a 45 degree view centred on 88, 110 (focal 212);
          // only whole on the screen, as MicroEmulator's drawRGB does not clip
          Vector3D at = world.getViewMatrix().transform(new Vector3D((actor.posX >> 8) - cameraX, (actor.posY >> 8) - cameraY, (actor.posZ >> 8) - cameraZ));
          // A point at or behind the camera gets -1, which fails the bounds test below.
          int x = at.z > 0 ? 88 + at.x * 212 / at.z : -1;
          int y = at.z > 0 ? 110 + at.y * 212 / at.z : -1;
          if (x >= 16 && y >= 16 && x < getWidth() - 16 && y < getHeight()) {
            SpritePlayer player = spriteOf(actor);
            player.setPosition(x << 8, y << 8);
            player.draw(0, 0);
          }
        }
      }
      SpriteBase.graphics3D.release(g);
      drawHud(g);
    }
  }

  private void drawHud(Graphics g) {
    Actor player = Actor.player;
    g.setColor(0xffffff);
    g.drawRect(UiLayout.centerX, 2, UiLayout.barWidths[0], UiLayout.barHeights[0]);
    g.setColor(0xc03030);
    // The bar is full at a timer of 60 and empty at 0 or below. For example, a timer of 30 with a
    // bar width of 61 fills 30 * 60 / 60 = 30 pixels.
    g.fillRect(UiLayout.centerX + 1, 3, Math.max(0, player.timer) * (UiLayout.barWidths[0] - 1) / 60, UiLayout.barHeights[0] - 1);
    g.setColor(0xffffff);
    g.drawString(String.valueOf(score), 2, 2, Graphics.TOP | Graphics.LEFT);
    // These are attributes 5 and 6, which the tests treat as rounds and magazines.
    g.drawString(player.getAttribute(5) + "/" + player.getAttribute(6), getWidth() - 2, 2, Graphics.TOP | Graphics.RIGHT);
    if (state == 1001) {
      int y = getHeight() / 2 - 30;
      g.drawString("GAME OVER  " + score, getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
      g.drawString("shots " + stats[1] + " stunned " + stats[2], getWidth() / 2, y + 20, Graphics.TOP | Graphics.HCENTER);
      g.drawString("downed " + stats[3], getWidth() / 2, y + 40, Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * Digits are checked first, so a digit key that also has a game action gives its digit bit. Keys
   * 1 to 9 give 0x100 to 0x10000 (9 gives 0x100 << 8), and 0 gives 0x20000. Other keys map through
   * their game action to 1, 2, 4, 8 or 16, or else to 0.
   */
  private int keyBits(int keyCode) {
    if (keyCode == KEY_NUM0) {
      return 0x20000;
    }
    if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
      return 0x100 << (keyCode - KEY_NUM1);
    }
    switch (getGameAction(keyCode)) {
      case UP:
        return 1;
      case DOWN:
        return 2;
      case LEFT:
        return 4;
      case RIGHT:
        return 8;
      case FIRE:
        return 16;
      default:
        return 0;
    }
  }

  /**
   * Pressed and repeated bits stay until the next frame ends, so a tap shorter than a frame still
   * counts.
   */
  protected void keyPressed(int keyCode) {
    int bits = keyBits(keyCode);
    synchronized (Game.class) {
      keysDown |= bits;
      keysPressed |= bits;
      keysRepeated |= bits;
    }
  }

  protected void keyRepeated(int keyCode) {
    synchronized (Game.class) {
      keysRepeated |= keyBits(keyCode);
    }
  }

  protected void keyReleased(int keyCode) {
    keysDown &= ~keyBits(keyCode);
  }
}
