/*
 * Checks how the app starts and what the first game looks like. The splash opens the game after
 * about a second, or at once when tapped. The game is a 7×7 maze with its start on the west edge
 * and its end on the east edge, and every inner cell is reachable from the start. Native graphics
 * lets the test check the drawn buttons by exact pixel values, and the picture is also written to
 * target/maze.png.
 */
package com.norvivan.android.mazefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

  @Test
  public void splashOpensTheGameAfterOneSecond() {
    MazeSplash splash = Robolectric.buildActivity(MazeSplash.class).setup().get();
    // Nothing is started at 900 ms. By 1100 ms the game has been started and the splash is
    // finishing.
    Launch.idle(900);
    assertNull(shadowOf(splash).getNextStartedActivity());
    Launch.idle(200);
    assertEquals(MazeActivity.class.getName(),
        shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    assertTrue(splash.isFinishing());
  }

  @Test
  public void splashTapBeforeAndAfterResumeOpensTheGameAtOnce() {
    // The activity is only created. A tap before resume starts nothing, and the game opens as soon
    // as the splash resumes.
    ActivityController<MazeSplash> early = Robolectric.buildActivity(MazeSplash.class).create();
    early.get().findViewById(R.id.splashView).performClick();
    assertNull(shadowOf(early.get()).getNextStartedActivity());
    early.start().resume();
    assertTrue(early.get().isFinishing());
    assertEquals(MazeActivity.class.getName(),
        shadowOf(early.get()).getNextStartedActivity().getComponent().getClassName());

    // After a full setup, a tap opens the game at once.
    MazeSplash splash = Robolectric.buildActivity(MazeSplash.class).setup().get();
    splash.findViewById(R.id.splashView).performClick();
    assertTrue(splash.isFinishing());
    assertEquals(MazeActivity.class.getName(),
        shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void newGameIsASevenBySevenMazeWithEveryInnerCellJoined() throws Exception {
    MazeActivity activity = Launch.game().get();
    Maze maze = Launch.maze(activity);
    assertEquals(7, maze.getWidth());
    assertEquals(7, maze.getHeight());
    Node start = null, end = null;
    for (Node n : maze.getNodes()) {
      if (n.isStart()) { assertNull(start); start = n; }
      if (n.isEnd()) { assertNull(end); end = n; }
    }
    // The start is in column 0 and the end in column 6. Exactly one of the two lies in rows 0 to
    // 3, so they sit in opposite halves.
    assertEquals(0, start.x);
    assertEquals(6, end.x);
    assertTrue((start.y <= 3) != (end.y <= 3));
    assertEquals(start, maze.getPosition());
    assertFalse(maze.isStarted());

    Set<Node> reached = new HashSet<>();
    ArrayDeque<Node> todo = new ArrayDeque<>();
    todo.add(start);
    // A flood fill along open links from the start. The set skips cells that are reached more than
    // once.
    while (!todo.isEmpty()) {
      Node n = todo.poll();
      if (!reached.add(n)) continue;
      for (int d = 0; d < 4; d++) if (n.isConnected(d)) todo.add(n.getNeighbor(d));
    }
    // The reachable cells are exactly the inner cells plus the start and the end, so no other
    // border cell is joined.
    for (Node n : maze.getNodes()) assertEquals(!n.isEdge() || n == start || n == end, reached.contains(n));

    // The view draws the settings button top left and the back button bottom left.
    MazeView view = Launch.view(activity);
    Bitmap shot = Launch.draw(view);
    try (FileOutputStream out = new FileOutputStream("target/maze.png")) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // The pixel values are exact opaque ARGB values: one inside the settings button at (40, 70),
    // and one 12 px above the bottom inside the back button.
    assertEquals(0xff1565c0, shot.getPixel(40, 70));
    assertEquals(0xffc62828, shot.getPixel(40, view.getHeight() - 12));
  }
}
