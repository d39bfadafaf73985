/**
 * Stores integer cell values on a grid in a quadtree built on demand, where each node covers an
 * inclusive rectangle. It draws the cells with a value above 0 that overlap a rectangle, in a
 * fixed order. insert descends by quadrant, creating children as needed, until it reaches a
 * single-cell leaf. replaceValue, fillLightLevel and query visit only existing children and clip
 * the rectangle to each node. query gathers matching leaves into a list hung off the static head
 * sentinel, sorted by compare, and passes each one to Game.world.drawTile. Because head is shared,
 * only one query may run at a time.
 */
public class QuadNode {
  private QuadNode next;
  private QuadNode[] children;
  private int minX;
  private int minY;
  private int maxX;
  private int maxY;
  private int midX;
  private int midY;
  private boolean animated;
  private int lightLevel;
  private int value;
  private static QuadNode head;
  static int currentLayer;

  public final int getMinX() {
    return minX;
  }

  public final int getMinY() {
    return minY;
  }

  public final int getLightLevel() {
    return lightLevel;
  }

  /**
   * A value of 0 marks an empty cell, so value 1 maps to index 0.
   */
  public final int getFigureIndex() {
    return value - 1;
  }

  public final boolean isAnimated() {
    return animated;
  }

  public static final void releaseTree(QuadNode node) {
    if (node == null) return;
    for (int i = 0; i < 4; ++i) {
      if (node.children[i] != null) {
        releaseTree(node.children[i]);
      }
    }
  }

  public QuadNode(int l, int t, int r, int b) {
    this.minX = l;
    this.minY = t;
    // Reversed bounds collapse to a single row or column. midX rounds up: 0..3 gives 2, with
    // halves 0..1 and 2..3, and 0..2 gives 1, with halves 0..0 and 1..2.
    this.maxX = r < l ? l : r;
    this.maxY = b < t ? t : b;
    this.midX = (this.minX + this.maxX + 1) >> 1;
    this.midY = (this.minY + this.maxY + 1) >> 1;
    this.children = new QuadNode[4];
    for (int i = 0; i < 4; ++i) {
      this.children[i] = null;
    }

    this.lightLevel = 512;
  }

  /**
   * A leaf covers exactly one cell.
   */
  public final boolean isLeaf() {
    if (this.maxX - this.minX != 0 || this.maxY - this.minY != 0) {
      return false;
    }
    return true;
  }

  public final void insert(int x, int y, int value) {
    // Adds 1 for the right half and 2 for the lower half; x >= midX with y < midY selects child 1.
    int i = 0;
    i += x < this.midX ? 0 : 1;
    i += y < this.midY ? 0 : 2;

    if (this.children[i] == null) {
      switch (i) {
        case 0:
          this.children[i] = new QuadNode(this.minX, this.minY, this.midX - 1, this.midY - 1);
          break;
        case 1:
          this.children[i] = new QuadNode(this.midX, this.minY, this.maxX, this.midY - 1);
          break;
        case 2:
          this.children[i] = new QuadNode(this.minX, this.midY, this.midX - 1, this.maxY);
          break;
        case 3:
          this.children[i] = new QuadNode(this.midX, this.midY, this.maxX, this.maxY);
      }

    }

    if (this.children[i].isLeaf()) {
      // Inserting at the same cell again overwrites its value and recomputes the animated flag
      // from the listed values.
      this.children[i].value = value;
      this.children[i].animated = (value == 36) || (value == 38) || (value == 39) || (value == 41) || (value == 42) || (value == 58) || (value == 60) || (value == 61) || (value == 93);
    }
    else {
      this.children[i].insert(x, y, value);
    }
  }

  /**
   * Passes the clipped rectangle down. Only existing leaves that hold oldValue change, so cells
   * never inserted are left alone.
   */
  public final void replaceValue(int left, int top, int right, int bottom, int oldValue, int newValue) {
    int l = Math.max(left, this.minX);
    int r = Math.min(right, this.maxX);
    if (l > r) return;

    int t = Math.max(top, this.minY);
    int b = Math.min(bottom, this.maxY);
    if (t > b) return;

    if (isLeaf()) {
      if (this.value == oldValue) this.value = newValue;
    }
    else {
      for (int i = 0; i < 4; ++i) {
        if (this.children[i] != null)
          this.children[i].replaceValue(l, t, r, b, oldValue, newValue);
      }
    }
  }

  /**
   * Only existing leaves are changed; all others keep the default of 512 set in the constructor.
   */
  public final void fillLightLevel(int left, int top, int right, int bottom, int lightLevel) {
    int l = Math.max(left, this.minX);
    int r = Math.min(right, this.maxX);
    if (l > r) return;

    int t = Math.max(top, this.minY);
    int b = Math.min(bottom, this.maxY);
    if (t > b) return;

    if (isLeaf()) {
      this.lightLevel = lightLevel;
    }
    else {
      for (int i = 0; i < 4; ++i)
        if (this.children[i] != null)
          this.children[i].fillLightLevel(l, t, r, b, lightLevel);
    }
  }

  private void insertIntoList() {
    // Leaves with value 0 or below are never listed, and that includes the head sentinel.
    if (this.value <= 0) {
      return;
    }
    QuadNode n = head;
    // Walks past every node that compare places before or level with this one. This gives rows in
    // order of falling minY, left to right within a row: cells (1,2), (0,2), (0,1) come out as
    // (0,2), (1,2), (0,1).
    while ((n.next != null) && (compare(n.next) >= 0)) {
      n = n.next;
    }
    this.next = n.next;
    n.next = this;
  }

  /**
   * Returns 1 if this node has a smaller minY, or the same minY and a larger minX; 0 for the same
   * corner; otherwise -1.
   */
  public final int compare(QuadNode other) {
    if (this.minY < other.minY)
      return 1;
    if (this.minY == other.minY) {
      if (this.minX > other.minX)
        return 1;
      if (this.minX == other.minX) {
        return 0;
      }
    }
    return -1;
  }

  public final void query(int left, int top, int right, int bottom) {
    // Clears the list left by the previous query before gathering.
    head.next = null;
    queryNode(left, top, right, bottom);
    for (QuadNode n = head.next; n != null; )
    {
      Game.world.drawTile(n);
      n = n.next;
    }
  }

  private void queryNode(int left, int top, int right, int bottom) {
    int l = Math.max(left, this.minX);
    int r = Math.min(right, this.maxX);
    if (l > r) return;

    int t = Math.max(top, this.minY);
    int b = Math.min(bottom, this.maxY);
    if (t > b) return;

    if (isLeaf()) {
      insertIntoList();
    }
    else {
      for (int i = 0; i < 4; ++i)
        if (this.children[i] != null)
          this.children[i].queryNode(l, t, r, b);
    }
  }

  static {
    head = new QuadNode(0, 0, 0, 0);

    currentLayer = 0;
  }
}
