/*
 * Callbacks a Maze raises for game over, restart, move, new maze and play-time seconds.
 */
package com.norvivan.android.mazefree;

public interface MazeListener {
  public void gameOver();
  public void restarted();
  public void moved();
  public void made();
  public void timer(int playtime);
}
