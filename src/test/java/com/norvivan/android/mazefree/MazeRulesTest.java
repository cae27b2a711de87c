/*
 * Tests Maze on its own, with no activity: saving a game with toString and loading it back, and
 * the rules of moveback on the trail.
 */
package com.norvivan.android.mazefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MazeRulesTest {

  @Test
  public void loadTakesItsOwnStringAndRejectsOnesOfTheWrongShape() {
    Maze maze = new Maze();
    maze.makeMaze(7, 7);
    // One move east gives the saved string a started game with a trail.
    maze.move(1);
    String saved = maze.toString();

    Maze copy = new Maze();
    // Loading a game's own string returns true and gives back the same string.
    assertTrue(copy.load(7, 7, saved));
    assertEquals(saved, copy.toString());
    assertFalse(copy.load(7, 7, ""));
    assertFalse(copy.load(9, 9, saved)); // too few parts for the size
    assertFalse(copy.load(7, 7, "0" + saved)); // a node part one flag too long
  }

  @Test
  public void movebackStepsAlongTheTrailOnlyInAStartedUnsolvedGame() {
    Maze maze = new Maze();
    maze.makeMaze(7, 7);
    Node start = maze.getPosition();
    // With no moves made, moveback changes nothing, not even the move count.
    maze.moveback();
    assertEquals(0, maze.getMoves());

    assertFalse(maze.move(3)); // a wall
    assertTrue(maze.move(1));
    // Stepping back to the start counts as a backtrack. A second moveback with nothing behind the
    // start leaves the move count at 2.
    maze.moveback();
    assertSame(start, maze.getPosition());
    assertEquals(1, maze.getBacktracks());
    maze.moveback(); // nothing on the trail behind the start
    assertSame(start, maze.getPosition());
    assertEquals(2, maze.getMoves());

    for (int d : Launch.route(maze)) assertTrue(maze.move(d));
    assertTrue(maze.isSolved());
    Node end = maze.getPosition();
    // After the end is reached, moveback and move are both ignored.
    maze.moveback();
    assertFalse(maze.move(3));
    assertSame(end, maze.getPosition());
  }
}
