/*
 * Lets another object ask its host to open the settings screen.
 */
package com.norvivan.android.mazefree;

public interface MazeSettings {
  public void showSettings();
}
