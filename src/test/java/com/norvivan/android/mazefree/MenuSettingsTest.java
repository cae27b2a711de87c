/*
 * Checks the options menu and the settings screen against a running game. Native graphics is used
 * so that drawn pixels can be compared. menu builds a RoboMenu, has the activity fill it, checks
 * an item's title and selects the item. settings opens MazePreferences from that menu, applies the
 * changes, leaves by the "back" preference and then gives the game a cancelled result. pixel turns
 * a cell and a fraction into bitmap coordinates using the view's private size and offsets, so the
 * drawing tests can sample the same point before and after a settings change.
 */
package com.norvivan.android.mazefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import java.util.List;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuSettingsTest {

  private static void menu(MazeActivity game, int id, String title) {
    // The menu is reached through the action bar, so it must be showing.
    assertTrue(game.getActionBar().isShowing());
    Menu menu = new RoboMenu(game);
    game.onCreateOptionsMenu(menu);
    MenuItem item = menu.findItem(id);
    assertEquals(title, item.getTitle().toString());
    game.onOptionsItemSelected(item);
  }

  /** Opens the settings from the menu, changes them, leaves by the back entry and returns. */
  private static MazePreferences settings(MazeActivity game, Consumer<MazePreferences> change) {
    menu(game, R.id.settings, "Settings");
    // The settings item starts MazePreferences for a result, and the shadow records that request.
    IntentForResult opened = shadowOf(game).getNextStartedActivityForResult();
    assertEquals(MazePreferences.class.getName(), opened.intent.getComponent().getClassName());
    MazePreferences prefs = Robolectric.buildActivity(MazePreferences.class, opened.intent).setup().get();
    change.accept(prefs);
    Preference back = prefs.findPreference("back");
    back.getOnPreferenceClickListener().onPreferenceClick(back);
    assertTrue(prefs.isFinishing());
    // The result comes back cancelled with no data, as after the back entry. Each test's later
    // asserts expect the changed values to be in effect from this point.
    shadowOf(game).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
    return prefs;
  }

  private static void set(MazePreferences prefs, String key, Object value) {
    Preference p = prefs.findPreference(key);
    // A String value goes to a ListPreference, and any other value is cast to Boolean for a
    // CheckBoxPreference. A value of the wrong type throws ClassCastException.
    if (value instanceof String) ((ListPreference) p).setValue((String) value);
    else ((CheckBoxPreference) p).setChecked((Boolean) value);
  }

  /** The pixel at a fraction of the way into a cell of the drawn maze. */
  private static int pixel(Bitmap shot, MazeView view, Node cell, float into) {
    // The coordinate is the cell index times the cell size, plus the offset, plus the fraction of
    // the size cut down to an int. For example, size 100, offsetX 20, x 2 and 0.5 give 270.
    int size = (Integer) Launch.field(view, "size");
    return shot.getPixel(cell.x * size + (Integer) Launch.field(view, "offsetX") + (int) (size * into),
        cell.y * size + (Integer) Launch.field(view, "offsetY") + (int) (size * into));
  }

  @Test
  public void optionsMenuRestartsMakesANewMazeAndOpensSettings() {
    MazeActivity game = Launch.game().get();
    Maze maze = Launch.maze(game);
    Node[] nodes = maze.getNodes();
    Node start = maze.getPosition();
    List<Integer> route = Launch.route(maze);
    // Three steps forward and one back, then 2 s of clock time, so the restart has moves, a
    // backtrack and a running clock to clear.
    for (int d : route.subList(0, 3)) Launch.key(game, d);
    Launch.key(game, Node.reverse(route.get(2)));
    Launch.idle(2000);

    // Restart keeps the same node array and start cell but clears the moves, the backtracks and
    // the started flag. Only the start cell remains on the path.
    menu(game, R.id.restart, "Restart");
    assertSame(nodes, maze.getNodes());
    assertSame(start, maze.getPosition());
    assertEquals(0, maze.getMoves());
    assertEquals(0, maze.getBacktracks());
    assertFalse(maze.isStarted());
    for (Node n : nodes) assertEquals(n == start, n.isPath());
    // The clock stays at 0:00 because the game is not started again.
    Launch.idle(2000);
    assertEquals("0:00", Launch.field(Launch.view(game), "clock"));

    // A new maze gets a fresh node array of the same 7×7 size.
    menu(game, R.id.new_maze, "New maze");
    assertNotSame(nodes, maze.getNodes());
    assertEquals(7, maze.getWidth());
    assertEquals(7, maze.getHeight());

    menu(game, R.id.settings, "Settings");
    assertEquals(MazePreferences.class.getName(),
        shadowOf(game).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void settingsScreenShowsTheVersionAndItsValuesReachTheGame() {
    MazeActivity game = Launch.game().get();
    MazeView view = Launch.view(game);
    // The size "7x9" gives a maze 9 wide and 11 high, two more than each number. Low sensitivity
    // sets the drag threshold to 60.
    MazePreferences prefs = settings(game, p -> {
      set(p, "sizePref", "7x9");
      set(p, "sensitivityPref", "low");
      set(p, "hapticBoolPref", false);
    });
    assertEquals("1.0", prefs.findPreference("versionName").getSummary());
    Maze maze = Launch.maze(game);
    assertEquals(9, maze.getWidth());
    assertEquals(11, maze.getHeight());
    assertEquals(60, Launch.field(view, "threshold"));
    Launch.key(game, 1);
    // With haptics off, the move performs no feedback, and the shadow reports -1.
    assertEquals(-1, shadowOf(view).lastHapticFeedbackPerformed());

    // An unchanged size keeps the game in progress.
    Node[] nodes = maze.getNodes();
    // Because the size is unchanged, the node array and the single move are kept. High sensitivity
    // gives a threshold of 20, and with haptics on the next key performs LONG_PRESS.
    settings(game, p -> {
      set(p, "sensitivityPref", "high");
      set(p, "hapticBoolPref", true);
    });
    assertSame(nodes, maze.getNodes());
    assertEquals(1, maze.getMoves());
    assertEquals(20, Launch.field(view, "threshold"));
    Launch.key(game, 3);
    assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(view).lastHapticFeedbackPerformed());
  }

  @Test
  public void showTrailAndShowVisitedDecideWhatTheTrailDraws() {
    MazeActivity game = Launch.game().get();
    MazeView view = Launch.view(game);
    Node start = Launch.maze(game).getPosition();
    Launch.key(game, 1);
    // The centre of the start cell is sampled after the player has left it, so that it is drawn as
    // trail. With the trail shown it is bluest. With the trail off but visited cells on it is
    // reddest. With both off it is neither.
    int trail = pixel(Launch.draw(view), view, start, 0.5f);
    settings(game, p -> set(p, "showTrailPref", false));
    int visited = pixel(Launch.draw(view), view, start, 0.5f);
    settings(game, p -> set(p, "showVisitedPref", false));
    int none = pixel(Launch.draw(view), view, start, 0.5f);
    assertTrue(Color.blue(trail) > Color.blue(visited) && Color.blue(trail) > Color.blue(none));
    assertTrue(Color.red(visited) > Color.red(trail) && Color.red(visited) > Color.red(none));
  }

  @Test
  public void invisibleWallsDrawOnlyTheWallsTouchingTheBorderRing() {
    MazeActivity game = Launch.game().get();
    MazeView view = Launch.view(game);
    Node[] nodes = Launch.maze(game).getNodes();
    Launch.key(game, 1); // takes the "start" text away
    Bitmap walls = Launch.draw(view);
    settings(game, p -> set(p, "invisiblePref", true));
    Bitmap invisible = Launch.draw(view);
    // Every inner cell has its corners drawn; in the middle cell no wall touches the ring.
    Node middle = nodes[3 * 7 + 3], byRing = nodes[1 * 7 + 1];
    // The sample 10% into the cell near its corner changes in the middle cell with invisible walls
    // on, but stays the same in the cell by the ring.
    assertNotEquals(pixel(walls, view, middle, 0.1f), pixel(invisible, view, middle, 0.1f));
    assertEquals(pixel(walls, view, byRing, 0.1f), pixel(invisible, view, byRing, 0.1f));
  }
}
