/*
 * Hosts the game screen: creates the Maze and its MazeView, applies the saved display preferences,
 * and restores the last game from a SQLite table or builds a new maze sized from preferences. On
 * pause it stops the clock and saves the maze's serialized string as the single row named CURRENT,
 * replacing the earlier one. On resume the clock restarts. The options menu restarts the maze,
 * builds a new one or opens MazePreferences, and on return from that screen the maze is rebuilt
 * only if the size changed.
 */
package com.norvivan.android.mazefree;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class MazeActivity extends Activity implements MazeSettings {
  private static final String TAG = "MazeActivity";

  /**
   * Request code that onActivityResult matches to recognise a return from the settings screen.
   */
  private static final int OPTIONS_SET = 1;

  private Maze maze;
  private MazeView mazeView;
  private MazeDbHelper dbHelper;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    MusicFactory.setContext(this);
    setContentView(R.layout.main);
    maze = new Maze();
    mazeView = (MazeView)findViewById(R.id.mazeview);
    mazeView.setMaze(maze);
    // Gives the view this activity as its MazeSettings so it can call showSettings.
    mazeView.setMazeSettings(this);
    // attach last settings
    setPreferences();
    dbHelper = new MazeDbHelper(this);
    // A missing row or a string that load rejects falls back to a fresh maze.
    if (!loadMaze()) {
      Dimension dim = readSizePrefs();
      maze.makeMaze(dim.w, dim.h);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    MusicFactory.release();
  }

  private boolean loadMaze() {
    boolean result = false;
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor c = db.rawQuery(
      "select width, height, data"
      + " from " + MazeDbHelper.TABLE_MAZE
      + " where " + MazeDbHelper.COL_NAME + " = '" + MazeDbHelper.CURRENT + "';", null);

    // No saved row: close cursor and database and report nothing loaded.
    if (c.getCount() == 0) {
      c.close();
      db.close();
    } else {
      c.moveToFirst();
      int width = c.getInt(0);
      int height = c.getInt(1);
      String data = c.getString(2);
      c.close();
      db.close();
      // The string is read out before closing, so load works with no database open.
      result = maze.load(width, height, data);
    }
    return result;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stopping the clock first folds the running time into what saveMaze serializes.
    maze.pause();
    saveMaze();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Maze.resume restarts the clock only for a started, unsolved game.
    maze.resume();
  }

  private void deleteCurrentMaze() {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    String clause =
      MazeDbHelper.COL_NAME + " = '" + MazeDbHelper.CURRENT + "'";
    db.delete(MazeDbHelper.TABLE_MAZE, clause, null);
    db.close();
  }

  /**
   * Deleting first keeps exactly one CURRENT row, and frees the fixed primary key 0 so the insert
   * below does not collide with the old row.
   */
  private void saveMaze() {
    // first delete the current maze
    deleteCurrentMaze();
    // then save it
    int width = maze.getWidth();
    int height = maze.getHeight();
    String data = maze.toString();
    ContentValues values = new ContentValues();
    values.put(MazeDbHelper.COL_ID, "0");
    values.put(MazeDbHelper.COL_NAME, MazeDbHelper.CURRENT);
    values.put(MazeDbHelper.COL_WIDTH, width);
    values.put(MazeDbHelper.COL_HEIGHT, height);
    values.put(MazeDbHelper.COL_DATA, data);
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // COL_DATA is the null-column hack SQLiteDatabase.insert needs if values were empty.
    db.insert(MazeDbHelper.TABLE_MAZE, MazeDbHelper.COL_DATA, values);
    db.close();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.options, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case R.id.restart:
        maze.restart();
        break;
      case R.id.new_maze:
        maze.makeMaze();
        break;
      case R.id.settings:
        showSettings();
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }

  public void showSettings() {
    Intent intent = new Intent(getBaseContext(), MazePreferences.class);
    startActivityForResult(intent, OPTIONS_SET);
  }

  /**
   * Runs whatever the result code, so any return from settings rereads the preferences.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case OPTIONS_SET:
        onPreferencesChanged();
        break;
      default:
        Log.w(TAG, "unknown request code");
        break;
    }
  }

  private void onPreferencesChanged() {
    SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(getBaseContext());

    // check size preferences
    Dimension d = readSizePrefs(prefs);
    // Only a size change rebuilds; other preferences leave the game in progress.
    if (d.w != maze.getWidth() || d.h != maze.getHeight()) {
      maze.makeMaze(d.w, d.h);
    }

    // update the maze view
    setPreferences(prefs);
  }

  private Dimension readSizePrefs() {
    return readSizePrefs(PreferenceManager.getDefaultSharedPreferences(getBaseContext()));
  }

  private Dimension readSizePrefs(SharedPreferences prefs) {
    Dimension d;
    // Example: "7x9" gives Dimension(9, 11). A value without "x" throws
    // ArrayIndexOutOfBoundsException, which is caught and gives 5 by 5, so 7 by 7.
    String[] dim = prefs.getString("sizePref", "5x5").split("x");
    int w, h;
    try {
      w = Integer.parseInt(dim[0]);
      h = Integer.parseInt(dim[1]);
    } catch (Exception e) {
      w = h = 5;
    }
    // bump the size for the start/end loop borders
    d = new Dimension(w + 2, h + 2);
    return d;
  }

  private void setPreferences() {
    setPreferences(PreferenceManager.getDefaultSharedPreferences(getBaseContext()));
  }

  private void setPreferences(SharedPreferences prefs) {
    mazeView.setShowVisited(prefs.getBoolean("showVisitedPref", true));
    mazeView.setShowTrail(prefs.getBoolean("showTrailPref", true));
    mazeView.setHaptic(prefs.getBoolean("hapticBoolPref", true));
    mazeView.setInvisible(prefs.getBoolean("invisiblePref", false));
    mazeView.setSensitivity(prefs.getString("sensitivityPref", "medium"));
  }

  private class Dimension {
    public int w;
    public int h;
    public Dimension(int width, int height) {
      this.w = width;
      this.h = height;
    }
  }

  /**
   * onUpgrade drops the table, so any version change discards the saved game.
   */
  private static class MazeDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "maze.db";
    private static final int DB_VER = 5;
    public static final String TABLE_MAZE = "maze";
    public static final String COL_ID = "id";
    public static final String COL_NAME = "name";
    public static final String COL_WIDTH = "width";
    public static final String COL_HEIGHT = "height";
    public static final String COL_DATA = "data";
    /**
     * Name of the single autosave row.
     */
    public static final String CURRENT = "__current";

    public MazeDbHelper(Context context) {
      super(context, DB_NAME, null, DB_VER);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL("create table " + TABLE_MAZE + " ("
        + COL_ID + " integer primary key, "
        + COL_NAME + " text, "
        + COL_WIDTH + " integer, "
        + COL_HEIGHT + " integer, "
        + COL_DATA + " text );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
      db.execSQL("drop table if exists " + TABLE_MAZE);
      onCreate(db);
    }
  }
}
