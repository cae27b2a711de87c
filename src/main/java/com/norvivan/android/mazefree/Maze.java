/*
 * Generates a random grid maze, tracks a player moving through it and times play. makeMaze builds
 * a row-major grid and carves one solution path from a start cell in the left column to an end
 * cell in the right column. It then walks every interior cell until that walk joins the path. move
 * keeps the player's trail, move count and backtrack count, and ends the game on reaching the end.
 * A Handler-driven Chrono ticks play time while the maze is started and unsolved, toString and
 * load save and restore the whole state, and each change is announced to the registered
 * MazeListeners.
 */
package com.norvivan.android.mazefree;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

public class Maze {

  /**
   * Row-major grid: the cell at column x, row y is nodes[y * width + x].
   */
  private Node[] nodes;
  private Node start;
  private Node position;
  private boolean solved;
  private boolean started;
  private int moves;
  private int backtracks;
  private int width;
  private int height;
  /**
   * True while chrono is posted on handler; pause, resume and reset check it so the runnable is
   * not posted twice or its time counted twice.
   */
  private boolean running = false;
  private Handler handler;
  private Chrono chrono;
  /**
   * Uptime when the current run began; accruedTime holds milliseconds from earlier runs, so total
   * play is accruedTime + (now - startTime) while running.
   */
  private long startTime;
  private long accruedTime;
  private String clock;
  /**
   * Last whole second reported through timer(), so listeners hear each second once.
   */
  private int lastPlaytime;
  private ArrayList<MazeListener> listeners;

  private static final String TAG = "MazeClass";
  // MazeListener events
  private static final int GAME_OVER = 1;
  private static final int RESTART = 2;
  private static final int MOVE = 3;
  private static final int MADE = 4;
  private static final int TIMER = 5;

  public Maze() {
    this.setSolved(false);
    this.setStarted(false);
    moves = 0;
    backtracks = 0;
    width = 4;
    height = 4;
    listeners = new ArrayList<MazeListener>();
  }

  /**
   * Duplicates are not checked, so a listener added twice gets every event twice; listeners are
   * called in the order they were added.
   */
  public void setMazeListener(MazeListener listener) {
    listeners.add(listener);
  }

  private void notifyMazeListeners(int event) {
    switch (event) {
    case GAME_OVER:
      for (MazeListener l : listeners) {
        l.gameOver();
      }
      break;
    case RESTART:
      for (MazeListener l : listeners) {
        l.restarted();
      }
      break;
    case MOVE:
      for (MazeListener l : listeners) {
        l.moved();
      }
      break;
    case MADE:
      for (MazeListener l : listeners) {
        l.made();
      }
      break;
    case TIMER:
      for (MazeListener l : listeners) {
        l.timer(lastPlaytime);
      }
      break;
    }
  }

  public void makeMaze() {
    makeMaze(width, height);
  }

  public void makeMaze(int width, int height) {
    initNodes(width, height);
    // Order matters: findSolution picks the start and carves the path that connectToSolution then
    // joins every interior cell to.
    findSolution();
    connectToSolution();
    this.position = this.start;
    this.position.setPath();
    // Clearing solved and started neither pauses nor resumes the clock; reset below stops and
    // zeroes it, and it starts again on the first move.
    this.setSolved(false);
    this.setStarted(false);
    this.moves = 0;
    this.backtracks = 0;
    reset();
    notifyMazeListeners(MADE);
  }

  public void restart() {
    resetNodes();
    this.position = this.start;
    this.position.setPath();
    this.setSolved(false);
    this.setStarted(false);
    this.moves = 0;
    this.backtracks = 0;
    reset();
    notifyMazeListeners(RESTART);
  }

  public Node getPosition() {
    return position;
  }

  public void moveback() {
    // Only after the first move; backwards() supplies a direction that move still checks against
    // the links.
    if (!this.solved && started) {
      move(this.position.backwards());
    }
  }

  public boolean move(int direction) {
    boolean result = false;

    // A move needs a link in that direction; a move into a wall returns false and changes nothing.
    if (!this.solved && this.position.isConnected(direction)) {
      Node neighbor = this.position.getNeighbor(direction);
      this.moves++;
      // Stepping onto a cell already on the trail is a backtrack: the cell being left drops off
      // the trail and is marked visited.
      if (neighbor.isPath()) {
        this.position.setVisited();
        this.position.clearPath();
        this.backtracks++;
      }
      this.position = neighbor;
      this.position.setPath();
      if (this.position.isEnd()) {
        // setSolved(true) pauses the clock and fires gameOver before the moved event below.
        this.setSolved(true);
      }
      notifyMazeListeners(MOVE);
      // The first move starts the clock; if that move also solved the maze, resume sees solved and
      // leaves the clock stopped.
      if (!started) {
        // first move
        this.setStarted(true);
      }
      result = true;
    }

    return result;
  }

  public boolean isSolved() {
    return solved;
  }

  private void setSolved(boolean value) {
    this.solved = value;
    if (this.solved) {
      pause();
      notifyMazeListeners(GAME_OVER);
    }
  }

  public boolean isStarted() {
    return started;
  }

  private void setStarted(boolean value) {
    started = value;
    if (started) {
      resume();
    }
  }

  public int getMoves() {
    return moves;
  }

  public int getBacktracks() {
    return backtracks;
  }

  public Node[] getNodes() {
    return nodes;
  }

  private void initNodes(int w, int h) {
    start = null;
    position = null;
    width = w;
    height = h;

    nodes = new Node[width * height];

    // build my session of nodes
    for (int i = 0; i < nodes.length; i++) {
      int x, y;
      // Example with width 7: i = 15 gives x = 1, y = 2.
      x = i % width;
      y = i / width;
      nodes[i] = new Node(x, y);

      if (y > 0) {
        // North is the cell above and west the cell to the left; only these two are set, from
        // cells already built.
        nodes[i].setNeighbors(Node.N, nodes[((y - 1) * width) + x]);
      }
      if (x > 0) {
        nodes[i].setNeighbors(Node.W, nodes[i - 1]);
      }
      // Outer-ring cells are edges; the only edge cells the generators link are the start and the
      // end.
      if (x == 0) {
        nodes[i].setLeftEdge();
      }
      if (x == width - 1) {
        nodes[i].setRightEdge();
      }
      if (y == 0) {
        nodes[i].setTopEdge();
      }
      if (y == height - 1) {
        nodes[i].setBottomEdge();
      }
    }
  }

  private void resetNodes() {
    for (int i = 0; i < nodes.length; i++) {
      nodes[i].reset();
    }
  }

  /**
   * faults counts failed walks across the whole grid, not per cell, so the eleventh failure
   * anywhere logs and abandons the remaining cells. Visited marks are cleared after each cell so
   * that later walks may cross earlier ones.
   */
  private void connectToSolution() {
    int faults = 0;
    for (int i = 0; i < nodes.length; i++) {
      if (!nodes[i].isEdge()) {
        while (!connectToSolution(nodes[i])) {
          faults++;
          if (faults > 10) {
            Log.e(TAG, "connectToSolution faults");
            return;
          }
          clearVisited();
        }
        clearVisited();
      }
    }
  }

  private boolean connectToSolution(Node node) {
    boolean result = false;

    // Stops on reaching a cell already joined, so later walks end on earlier branches.
    while (!node.isSolution() && !node.isConnectedToSolution()) {
      node.setVisited();
      int choice = getRandomChoice(node, false);
      if (choice != -1) {
        node.setConnectedToSolution();
        node.connect(choice);
        node = node.getNeighbor(choice);
      } else {
        // Dead end: step back over a link and unmark that cell; if backup returns null, the walk
        // fails.
        node = backup(node);
        if (node != null) {
          node.clearConnectedToSolution();
        } else {
          return result;
        }
      }
    }
    result = true;

    return result;
  }

  private void clearVisited() {
    for (int i = 0; i < nodes.length; i++) {
      nodes[i].clearVisited();
    }
  }

  /**
   * Retries from the same start, clearing visited marks between tries; after eleven failures it
   * logs and keeps whatever links remain.
   */
  private void findSolution() {
    int faults = 0;

    Node start = pickStart();

    while (!findSolution(start)) {
      faults++;
      if (faults > 10) {
        Log.e(TAG, "findSolution faults");
        return;
      }
      clearVisited();
    }
    clearVisited();
  }

  private boolean findSolution(Node node) {
    boolean result = true;

    // Random walk through unvisited interior cells, marking each as solution and linking it onward,
    // until it steps into an allowed right-edge cell, which becomes the end.
    while (!node.isEnd()) {
      node.setVisited();
      int choice = getRandomChoice(node, true);
      if (choice != -1) {
        node.setSolution();
        node.connect(choice);
        node = node.getNeighbor(choice);
        if (node.isRightEdge()) {
          node.setSolution();
          node.setEnd();
        }
      } else {
        // The dead-end cell stays visited, so this try never re-enters it.
        node = backup(node);
        if (node != null) {
          node.clearSolution();
        } else {
          result = false;
          break;
        }
      }
    }

    return result;
  }

  /**
   * Removes the first link found, checking directions 0 to 3, and returns the cell across it;
   * returns null for the start or a cell with no links.
   */
  private Node backup(Node node) {
    Node result = null;
    if (!node.isStart()) {
      for (int i = 0; i < 4; i++) {
        if (node.isConnected(i)) {
          node.unconnect(i);
          return node.getNeighbor(i);
        }
      }
      Log.w(TAG, "restart connect to solution");
    } else {
      Log.w(TAG, "restart :(");
    }
    return result;
  }

  private int getRandomChoice(Node node, boolean end) {
    int choice;
    int[] choices = getChoices(node, end);

    if (choices == null) {
      choice = -1;
    } else {
      // Math.random() is below 1, so i runs from 0 to length - 1; with 3 choices, 0.7 gives index
      // 2.
      int i = (int)(Math.random() * choices.length);
      choice = choices[i];
    }

    return choice;
  }

  /**
   * Both passes apply the same test, first counting and then filling, so the array is exactly
   * sized; null, not an empty array, means no choice. An edge neighbour qualifies only when end is
   * true, it is in the right column and isEndOppositeStart accepts it.
   */
  private int[] getChoices(Node node, boolean end) {
    int count = 0;
    for (int i = 0; i < 4; i++) {
      Node e = node.getNeighbor(i);
      if (e != null && !e.isVisited()) {
        if (!e.isEdge()) {
          count++;
        } else if (end && e.isRightEdge() && isEndOppositeStart(e)) {
          count++;
        }
      }
    }
    if (count == 0) {
      return null;
    }
    int[] array = new int[count];

    count = 0;
    for (int i = 0; i < 4; i++) {
      Node e = node.getNeighbor(i);
      if (e != null && !e.isVisited()) {
        if (!e.isEdge()) {
          array[count++] = i;
        } else if (end && e.isRightEdge() && isEndOppositeStart(e)) {
          array[count++] = i;
        }
      }
    }

    return array;
  }

  private boolean isEndOppositeStart(Node n) {
    // Example with height 7: middle is 3, so a start in row 2 allows an end only in rows 4 and 5.
    int middle = height / 2;
    boolean result = true;

    // the end must lie in the other vertical half than the start
    if (start.y <= middle) {
      if (n.y <= middle) result = false;
    } else {
      if (n.y > middle) result = false;
    }

    return result;
  }

  private Node pickStart() {
    // The cast applies before the multiply, giving the first cell of a row from 1 to height - 2.
    // Example with width 7, height 7, random 0.5: (int)(2.5 + 1) = 3, index 21, cell (0, 3).
    int i = (int)(Math.random() * (height - 2) + 1) * width;
    Node node = nodes[i];
    node.setStart();
    start = node;
    return node;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  /**
   * Layout: each node's string, then x;y;accruedTime;solved;started;moves;backtracks, with t/f for
   * the booleans, which is the seven fields load expects.
   */
  public String toString() {
    StringBuffer data = new StringBuffer();
    for (int i = 0; i < nodes.length; i++){
      data.append(nodes[i].toString());
    }
    data.append(position.getX());
    data.append(";");
    data.append(position.getY());
    data.append(";");
    // Folds the running segment into accruedTime; this also stops the clock until resume is
    // called.
    pause();
    data.append(accruedTime);
    data.append(";");
    if (solved) data.append("t"); else data.append("f");
    data.append(";");
    if (started) data.append("t"); else data.append("f");
    data.append(";");
    data.append(moves);
    data.append(";");
    data.append(backtracks);
    return data.toString();
  }

  public boolean load(int width, int height, String data) {

    if (data.length() == 0) return false;

    String[] arr = data.split(";");

    // The grid is rebuilt before validation, so a rejected string still leaves fresh unlinked
    // nodes in place.
    initNodes(width, height);

    // validate attributes
    if (arr.length != (nodes.length + 7)) {
      // Example: a 7 by 7 grid needs 56 parts.
      Log.w(TAG, "data length error");
      return false;
    }

    int index = 0;
    for (int i = 0; i < nodes.length; i++) {
      Node n = nodes[i];
      if (!n.load(arr[index++])) return false;
      // The start comes from the node flags, since the trailing fields hold only the position.
      if (nodes[i].isStart()) start = nodes[i];
    }

    // A non-numeric field makes parseInt or parseLong throw NumberFormatException out of load
    // rather than return false.
    int x = Integer.parseInt(arr[index++]);
    int y = Integer.parseInt(arr[index++]);
    position = nodes[(y * width) + x];
    // reset restores the saved milliseconds with the clock stopped; resume below restarts it only
    // for a started, unsolved game.
    reset(Long.parseLong(arr[index++]));
    solved = arr[index++].equals("t");
    started = arr[index++].equals("t");
    moves = Integer.parseInt(arr[index++]);
    backtracks = Integer.parseInt(arr[index++]);
    resume();
    notifyMazeListeners(MADE);

    return true;
  }

  private class Chrono implements Runnable {
    public void run() {
      // Removing its own pending post before reposting keeps one tick in the queue.
      handler.removeCallbacks(this);

      // Example: started at uptime 10000, now 12500, 3000 accrued: 5500 / 1000 = 5 seconds.
      int playtime
        = (int)((SystemClock.uptimeMillis() - startTime + accruedTime) / 1000L);

      if (playtime > lastPlaytime) {
        lastPlaytime = playtime;
        notifyMazeListeners(TIMER);
      }
      handler.postDelayed(this, 100);
    }
  }

  public void reset() {
    reset(0L);
  }

  public void reset(long t) {
    // new Handler() binds to the calling thread's Looper, so the first reset must run on a thread
    // that has one.
    if (handler == null) {
      handler = new Handler();
    }
    if (chrono == null) {
      chrono = new Chrono();
    }
    if (running) {
      handler.removeCallbacks(chrono);
    }
    running = false;
    accruedTime = t;
    // Example: t = 65432 gives lastPlaytime 65, reported at once through timer().
    lastPlaytime = (int)(accruedTime / 1000L);
    notifyMazeListeners(TIMER);
  }

  public void pause() {
    // Before the first move the clock has not run, so nothing is added.
    if (running && started) {
      running = false;
      handler.removeCallbacks(chrono);
      accruedTime += SystemClock.uptimeMillis() - startTime;
    }
  }

  public void resume() {
    if (!running && started && !solved) {
      startTime = SystemClock.uptimeMillis();
      handler.post(chrono);
      running = true;
    }
  }

  /**
   * Text picture of the grid: each maze row becomes three lines (top border, contents, bottom
   * border), each cell three characters wide.
   */
  private String dump() {
    StringBuffer s = new StringBuffer();
    for (int y = 0; y < height; y++) {
      for (int part = 0; part < 3; part++) {
        for (int x = 0; x < width; x++) {
          int i = (y * width) + x;
          s.append(dumpNode(nodes[i], part));
        }
        s.append("\n");
      }
    }
    return s.toString();
  }
  private String dumpNode(Node node, int part) {
    StringBuffer s = new StringBuffer();
    switch (part) {
      case 0: // top border
        s.append("+");
        if (node.isConnected(Node.N)) {
          s.append(" ");
        } else {
          s.append("-");
        }
        s.append("+");
        break;
      case 1: // left border something right border
        if (node.isConnected(Node.W)) {
          s.append(" ");
        } else {
          s.append("|");
        }
        // S start, E end, s solution, v visited, blank otherwise; the first match wins.
        if (node.isStart()) {
          s.append("S");
        } else if (node.isEnd()) {
          s.append("E");
        } else if (node.isSolution()) {
          s.append("s");
        } else if (node.isVisited()) {
          s.append("v");
        } else {
          s.append(" ");
        }
        if (node.isConnected(Node.E)) {
          s.append(" ");
        } else {
          s.append("|");
        }
        break;
      case 2: // bottom border
        s.append("+");
        if (node.isConnected(Node.S)) {
          s.append(" ");
        } else {
          s.append("-");
        }
        s.append("+");
        break;
      default:
        Log.e(TAG, "pbt???");
        break;
    }
    return s.toString();
  }
}
