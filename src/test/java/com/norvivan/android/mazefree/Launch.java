package com.norvivan.android.mazefree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as its users do: MazeSplash, then the MazeActivity that the splash opens. */
final class Launch {
  static ActivityController<MazeActivity> game() {
    MazeSplash splash = Robolectric.buildActivity(MazeSplash.class).setup().get();
    idle(1100);
    Intent next = shadowOf(splash).getNextStartedActivity();
    assertEquals(MazeActivity.class.getName(), next.getComponent().getClassName());
    return Robolectric.buildActivity(MazeActivity.class, next).setup();
  }

  static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Reads a private field, for state that the app shows only by drawing it. */
  static Object field(Object owner, String name) {
    try {
      Field f = owner.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static Maze maze(MazeActivity activity) {
    return (Maze) field(activity, "maze");
  }

  static MazeView view(MazeActivity activity) {
    return (MazeView) activity.findViewById(R.id.mazeview);
  }

  /** What the view shows, drawn over a bitmap (real pixels in native graphics mode). */
  static Bitmap draw(MazeView view) {
    Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(shot));
    return shot;
  }

  private static final int[] KEYS = {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT,
    KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT};

  /** Presses the D-pad key of a direction (0 north, 1 east, 2 south, 3 west) on the game screen. */
  static void key(MazeActivity activity, int direction) {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KEYS[direction]));
  }

  /** The directions that lead through open links from the position to the end. */
  static List<Integer> route(Maze maze) {
    Map<Node, Integer> cameBy = new HashMap<>();
    ArrayDeque<Node> todo = new ArrayDeque<>();
    todo.add(maze.getPosition());
    cameBy.put(maze.getPosition(), -1);
    Node n = null;
    while (!(n = todo.poll()).isEnd()) {
      for (int d = 0; d < 4; d++) {
        if (n.isConnected(d) && cameBy.putIfAbsent(n.getNeighbor(d), d) == null) {
          todo.add(n.getNeighbor(d));
        }
      }
    }
    LinkedList<Integer> route = new LinkedList<>();
    for (int d; (d = cameBy.get(n)) != -1; n = n.getNeighbor(Node.reverse(d))) route.addFirst(d);
    return route;
  }
}
