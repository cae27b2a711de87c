/*
 * Models one square of a grid maze: links to up to four adjacent nodes, a wall flag per direction,
 * and marker flags for solution, path, visited, start, end and grid edges. Links and walls are
 * always changed on both nodes at once, using reverse to find the opposite side. toString and load
 * turn the walls and the six marker flags into a compact '0'/'1' string and back; the links and
 * edge flags are not part of that string.
 */
package com.norvivan.android.mazefree;

public class Node {
  /**
   * Direction constants double as indices into the neighbors and wall arrays, so N, E, S and W
   * must stay 0 to 3; NONE only comes back from reverse for an unknown direction.
   */
  public static final int N = 0;
  public static final int E = 1;
  public static final int S = 2;
  public static final int W = 3;
  public static final int NONE = -1;

  public int x, y;
  /**
   * A null entry means no adjacent node was ever linked in that direction, such as beyond a grid
   * border.
   */
  private Node[] neighbors;
  /**
   * True means the side is closed; a new node starts with all four closed until connect opens a
   * passage.
   */
  private boolean[] wall;
  private boolean solution;
  private boolean connectedToSolution;
  private boolean visited;
  private boolean path;
  private boolean start;
  private boolean end;

  private boolean rightEdge, leftEdge, topEdge, bottomEdge;

  private char encodeBoolean(boolean b) {
    return b ? '1' : '0';
  }

  private boolean decodeBoolean(char c) {
    return c == '1';
  }

  /**
   * Output is four wall digits in N, E, S, W order, then solution, connectedToSolution, visited,
   * path, start, end, then ';', for example a node open only to the east with start set gives
   * "1011000010;".
   */
  public String toString() {
    StringBuffer data = new StringBuffer();
    for (int i=0; i<wall.length; i++) {
      data.append(encodeBoolean(wall[i]));
    }
    data.append(encodeBoolean(solution));
    data.append(encodeBoolean(connectedToSolution));
    data.append(encodeBoolean(visited));
    data.append(encodeBoolean(path));
    data.append(encodeBoolean(start));
    data.append(encodeBoolean(end));
    data.append(";");
  
    return data.toString();
  }

  /**
   * Accepts only a string of exactly wall.length + 6 (10) characters and returns false without
   * changing anything otherwise; any character other than '1' reads as false.
   */
  public boolean load(String data) {
    if (data.length() != wall.length + 6) return false;
    int pos = 0;
    for (int i=0; i<wall.length; i++) {
      wall[i] = decodeBoolean(data.charAt(pos++));
    }
    solution = decodeBoolean(data.charAt(pos++));
    connectedToSolution = decodeBoolean(data.charAt(pos++));
    visited = decodeBoolean(data.charAt(pos++));
    path = decodeBoolean(data.charAt(pos++));
    start = decodeBoolean(data.charAt(pos++));
    end = decodeBoolean(data.charAt(pos++));
    return true;
  }

  public Node(int x, int y) {
    this.x = x;
    this.y = y;
    this.neighbors = new Node[4];
    this.neighbors[N] = null;
    this.neighbors[E] = null;
    this.neighbors[S] = null;
    this.neighbors[W] = null;
    this.wall = new boolean[4];
    this.wall[N] = true;
    this.wall[E] = true;
    this.wall[S] = true;
    this.wall[W] = true;
    this.solution = false;
    this.connectedToSolution = false;
    this.visited = false;
    this.path = false;
    this.start = false;
    this.end = false;
    this.rightEdge = false;
    this.leftEdge = false;
    this.topEdge = false;
    this.bottomEdge = false;
  }

  public int getX() {
    return this.x;
  }

  public int getY() {
    return this.y;
  }

  /**
   * Also sets the reverse link on n, so n must not be null; linking this node east of n makes n
   * point west back here.
   */
  public void setNeighbors(int direction, Node n) {
    this.neighbors[direction] = n;
    n.setNeighborReverse(direction, this);
  }

  public void setNeighborReverse(int direction, Node n) {
    this.neighbors[reverse(direction)] = n;
  }

  public Node getNeighbor(int direction) {
    return this.neighbors[direction];
  }

  /**
   * Opens the wall on both sides; a neighbor must already be linked in that direction, or
   * getNeighbor returns null and this throws.
   */
  public void connect(int direction) {
    this.wall[direction] = false;
    this.getNeighbor(direction).connectReverse(direction);
  }

  public void connectReverse(int direction) {
    this.wall[reverse(direction)] = false;
  }

  public boolean isConnected(int direction) {
    return !this.wall[direction];
  }

  /**
   * Closes the passage on both sides, with the same need for an existing neighbor as connect.
   */
  public void unconnect(int direction) {
    this.wall[direction] = true;
    this.getNeighbor(direction).unconnectReverse(direction);
  }

  public void unconnectReverse(int direction) {
    this.wall[reverse(direction)] = true;
  }

  public void setSolution() {
    this.solution = true;
  }

  public void clearSolution() {
    this.solution = false;
  }

  public boolean isSolution() {
    return this.solution;
  }

  public void setConnectedToSolution() {
    this.connectedToSolution = true;
  }

  public void clearConnectedToSolution() {
    this.connectedToSolution = false;
  }

  public boolean isConnectedToSolution() {
    return this.connectedToSolution;
  }

  public void setVisited() {
    this.visited = true;
  }

  public void clearVisited() {
    this.visited = false;
  }

  public boolean isVisited() {
    return this.visited;
  }

  public void setPath() {
    this.path = true;
  }

  public void clearPath() {
    this.path = false;
  }

  public boolean isPath() {
    return this.path;
  }

  public void setEnd() {
    this.end = true;
  }

  public boolean isEnd() {
    return this.end;
  }

  public void setStart() {
    this.start = true;
  }

  public boolean isStart() {
    return this.start;
  }

  /**
   * True if any of the four border flags was set; no method ever clears them.
   */
  public boolean isEdge() {
    return this.rightEdge || this.leftEdge || this.topEdge || this.bottomEdge;
  }

  public void setRightEdge() {
    this.rightEdge = true;
  }

  public boolean isRightEdge() {
    return this.rightEdge;
  }

  public void setLeftEdge() {
    this.leftEdge = true;
  }

  public boolean isLeftEdge() {
    return this.leftEdge;
  }

  public void setTopEdge() {
    this.topEdge = true;
  }

  public boolean isTopEdge() {
    return this.topEdge;
  }

  public void setBottomEdge() {
    this.bottomEdge = true;
  }

  public boolean isBottomEdge() {
    return this.bottomEdge;
  }

  /**
   * Maps N<->S and E<->W; any other value yields NONE, which would fail as an array index in the
   * reverse helpers.
   */
  static public int reverse(int direction) {
    int ret = NONE;
    switch (direction) {
      case N:
        ret = S;
        break;
      case E:
        ret = W;
        break;
      case S:
        ret = N;
        break;
      case W:
        ret = E;
        break;
    }
    return ret;
  }

  /**
   * Clears only the search marks; solution, start, end and walls stay as they are.
   */
  public void reset() {
    this.visited = false;
    this.path = false;
  }

  /**
   * Checks directions in N, E, S, W order and returns the first one that is open and leads to a
   * neighbor marked as path, so with both E and S qualifying it returns E (1); if none qualifies
   * it returns W.
   */
  public int backwards() {
    for (int i=0; i< this.neighbors.length; i++) {
      Node neighbor = this.getNeighbor(i);
      if (neighbor != null) {
        if (this.isConnected(i)) {
          if (neighbor.isPath()) {
            return i;
          }
        }
      }
    }
    return W;
  }
}
