/*
 * Names MazeActivity as the activity the Splash base class launches.
 */
package com.norvivan.android.mazefree;

import com.norvivan.android.splashlite.Splash;

public class MazeSplash extends Splash {

  @Override
  protected Class getLaunchClass() {
    return MazeActivity.class;
  }
}
