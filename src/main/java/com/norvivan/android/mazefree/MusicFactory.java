/*
 * Plays a short click through one static SoundPool shared by the app; setContext must run before
 * click, and release frees the pool.
 */
package com.norvivan.android.mazefree;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class MusicFactory
{
	private final static String TAG = "MusicFactory";
	private static Context context = null;
	private static SoundPool pool = null;
	
	private static int clickId;
	
	public static void setContext(Context c)
	{
		context = c;
		pool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		clickId = pool.load(context, R.raw.click, 1);
		pool.setLoop(clickId, 0);
	}
	
	public static void release()
	{
		if(pool != null)
		{
			pool.release();
			pool = null;
		}
	}
	
	private static void play(int id)
	{
		// Half volume on both channels, no loop, normal playback rate.
		pool.play(id, 0.5f, 0.5f, 1, 0, 1.0f);
	}

	public static void click()
	{
		play(clickId);
	}
}
