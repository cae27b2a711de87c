/*
 * Drives a game opened through the splash, using D-pad keys and touch events on the MazeView, and
 * checks the Maze state that Launch reads from the activity by reflection. Each test starts its
 * own game with Launch.game(). Launch.idle advances the main looper, so timed behaviour such as
 * the held back button's repeat and the clock runs only when a test lets time pass. Launch.route
 * does a breadth-first search from the current position and returns the directions of a shortest
 * way to the end, and solve replays those directions as key presses. The save test closes the
 * game, opens it again and compares the maze strings with the elapsed time removed.
 */
package com.norvivan.android.mazefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

  /**
   * Builds a single-pointer event with zero down and event times and no meta state at view
   * coordinates (x, y), then dispatches it as if the system had delivered it.
   */
  private static void touch(MazeView view, int action, float x, float y) {
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
  }

  /**
   * The route starts at the current position, so this finishes the maze from wherever the player
   * stands, even after a backtrack.
   */
  private static void solve(MazeActivity activity) {
    for (int d : Launch.route(Launch.maze(activity))) Launch.key(activity, d);
  }

  @Test
  public void keysMoveThroughOpenLinksBacktrackAndSolve() {
    MazeActivity activity = Launch.game().get();
    Maze maze = Launch.maze(activity);
    Node start = maze.getPosition();
    Launch.key(activity, 3); // the start has a wall on its west
    assertSame(start, maze.getPosition());
    // A key into a wall does not count as a move.
    assertEquals(0, maze.getMoves());

    // East and then west back again count as 2 moves. The return along the trail counts as 1
    // backtrack, and the cell that was left stays visited but is no longer on the path.
    Launch.key(activity, 1);
    Node next = maze.getPosition();
    assertSame(start.getNeighbor(1), next);
    Launch.key(activity, 3);
    assertSame(start, maze.getPosition());
    assertEquals(2, maze.getMoves());
    assertEquals(1, maze.getBacktracks());
    assertFalse(next.isPath());
    assertTrue(next.isVisited());

    solve(activity);
    assertTrue(maze.isSolved());
    Node end = maze.getPosition();
    int moves = maze.getMoves();
    // Once the maze is solved, a further key changes neither the position nor the move count.
    Launch.key(activity, 3);
    assertSame(end, maze.getPosition());
    assertEquals(moves, maze.getMoves());
  }

  @Test
  public void dragMovesOneCellPerThresholdInItsMainDirection() {
    MazeActivity activity = Launch.game().get();
    Maze maze = Launch.maze(activity);
    MazeView view = Launch.view(activity);
    Node start = maze.getPosition();
    // The drag starts at the centre of the view so that it misses the corner buttons.
    float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
    touch(view, MotionEvent.ACTION_DOWN, x, y);
    // An offset of (39, 30) is mostly east but stays one pixel below the 40 the test expects as
    // the threshold. At 40 it moves one cell, and the larger x offset picks east over south.
    touch(view, MotionEvent.ACTION_MOVE, x + 39, y + 30);
    assertSame(start, maze.getPosition());
    touch(view, MotionEvent.ACTION_MOVE, x + 40, y + 30);
    touch(view, MotionEvent.ACTION_UP, x + 40, y + 30);
    assertSame(start.getNeighbor(1), maze.getPosition());
    assertEquals(1, maze.getMoves());
  }

  @Test
  public void heldBackButtonStepsBackAlongTheTrail() {
    MazeActivity activity = Launch.game().get();
    Maze maze = Launch.maze(activity);
    MazeView view = Launch.view(activity);
    List<Integer> route = Launch.route(maze);
    Node[] trail = new Node[5];
    // trail[0] is the start and trail[4] is the cell reached after the first four route steps.
    for (int i = 0; i < 5; i++) {
      trail[i] = maze.getPosition();
      if (i < 4) Launch.key(activity, route.get(i));
    }
    // A press at (10, height - 10) hits the bottom-left back button, and the press itself steps
    // back once right away, from trail[4] to trail[3].
    touch(view, MotionEvent.ACTION_DOWN, 10, view.getHeight() - 10);
    assertSame(trail[3], maze.getPosition());
    // The repeat starts 500 ms after the press: nothing happens at 499 ms, a step comes at 500 ms,
    // and the next step comes 75 ms later.
    Launch.idle(499);
    assertSame(trail[3], maze.getPosition());
    Launch.idle(1);
    assertSame(trail[2], maze.getPosition());
    Launch.idle(75);
    assertSame(trail[1], maze.getPosition());
    // Releasing the button stops the repeat. Three backtracks were made in all: one on the press,
    // one at 500 ms and one at 575 ms.
    touch(view, MotionEvent.ACTION_UP, 10, view.getHeight() - 10);
    Launch.idle(1000);
    assertSame(trail[1], maze.getPosition());
    assertEquals(3, maze.getBacktracks());

    // A tap, then a press within half a second: only the held press repeats, from its own start.
    for (int i = 1; i < 4; i++) Launch.key(activity, route.get(i));
    // The forward keys bring the player back to trail[4]. The tap steps to trail[3], and the press
    // 200 ms later steps to trail[2].
    touch(view, MotionEvent.ACTION_DOWN, 10, view.getHeight() - 10);
    touch(view, MotionEvent.ACTION_UP, 10, view.getHeight() - 10);
    Launch.idle(200);
    touch(view, MotionEvent.ACTION_DOWN, 10, view.getHeight() - 10);
    assertSame(trail[2], maze.getPosition());
    Launch.idle(499);
    assertSame(trail[2], maze.getPosition());
    Launch.idle(1);
    assertSame(trail[1], maze.getPosition());
  }

  @Test
  public void nextButtonMakesANewMazeOfTheSameSizeOnceSolved() {
    MazeActivity activity = Launch.game().get();
    Maze maze = Launch.maze(activity);
    MazeView view = Launch.view(activity);
    solve(activity);
    Node[] solved = maze.getNodes();
    // Once the maze is solved, the same bottom-left button gives a new maze: a new array of 49
    // nodes, unsolved and with no moves.
    touch(view, MotionEvent.ACTION_DOWN, 10, view.getHeight() - 10);
    touch(view, MotionEvent.ACTION_UP, 10, view.getHeight() - 10);
    assertNotSame(solved, maze.getNodes());
    assertEquals(7 * 7, maze.getNodes().length);
    assertFalse(maze.isSolved());
    assertEquals(0, maze.getMoves());
  }

  @Test
  public void settingsButtonOpensTheSettingsScreen() {
    MazeActivity activity = Launch.game().get();
    // A press near the top-left corner hits the settings button, and the down event alone starts
    // MazePreferences.
    touch(Launch.view(activity), MotionEvent.ACTION_DOWN, 10, 10);
    assertEquals(MazePreferences.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void clockRunsFromTheFirstMoveWhileResumedAndUnsolved() {
    ActivityController<MazeActivity> game = Launch.game();
    MazeActivity activity = game.get();
    MazeView view = Launch.view(activity);
    // The clock stays at 0:00 before the first move, however long the test waits.
    Launch.idle(3000);
    assertEquals("0:00", Launch.field(view, "clock"));
    Launch.key(activity, 1);
    Launch.idle(2500);
    // 2.5 s shows as 0:02, so the clock shows whole seconds cut down.
    assertEquals("0:02", Launch.field(view, "clock"));
    // While the game is paused the clock holds. After resume it goes on from 2.5 s, so 62.5 s
    // later in total it shows 1:02.
    game.pause();
    Launch.idle(60000);
    assertEquals("0:02", Launch.field(view, "clock"));
    game.resume();
    Launch.idle(60000);
    assertEquals("1:02", Launch.field(view, "clock"));
    solve(activity);
    // Solving stops the clock.
    Launch.idle(5000);
    assertEquals("1:02", Launch.field(view, "clock"));
  }

  @Test
  public void leavingSavesTheGameAndOpeningRestoresIt() {
    ActivityController<MazeActivity> game = Launch.game();
    MazeActivity activity = game.get();
    List<Integer> route = Launch.route(Launch.maze(activity));
    // Two steps forward and one back leave 3 moves and 1 backtrack. The 4.2 s of play should come
    // back as 0:04.
    Launch.key(activity, route.get(0));
    Launch.key(activity, route.get(1));
    Launch.key(activity, Node.reverse(route.get(1)));
    Launch.idle(4200);
    // The saved string is taken from the old activity's maze after destroy, which is the state the
    // save has to hold.
    game.pause().stop().destroy();
    String saved = Launch.maze(activity).toString();

    MazeActivity again = Launch.game().get();
    Maze restored = Launch.maze(again);
    assertEquals("0:04", Launch.field(Launch.view(again), "clock"));
    // Nodes with trail and visited marks, position, solved, started, moves and backtracks; the
    // time has gone on since the restore.
    String notTime = ";\\d+(;[tf];[tf];\\d+;\\d+)$";
    // The pattern removes the number just before the last four fields (two t/f flags and two
    // counts) and keeps those fields through $1, so the two strings must match everywhere except
    // in the elapsed time.
    assertEquals(saved.replaceAll(notTime, "$1"), restored.toString().replaceAll(notTime, "$1"));
    assertTrue(restored.isStarted());
    assertEquals(1, restored.getBacktracks());

    // A row that load rejects gives a new maze.
    SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("maze.db", 0, null);
    // Every row gets the data "1;2", far too few parts for a 7×7 maze. The next game then opens
    // with a different, unstarted maze of the default size.
    db.execSQL("update maze set data = ?", new Object[] {"1;2"});
    db.close();
    Maze fresh = Launch.maze(Launch.game().get());
    assertNotEquals(saved, fresh.toString());
    assertFalse(fresh.isStarted());
    assertEquals(7 * 7, fresh.getNodes().length);
  }
}
