package org.calranor.geea.spark2;

import android.content.Context;
import android.media.AudioManager;

import com.calranor.horsehaven.adventures.SparkActivity;

/**
 * AndroidInputJava
 * - Calls AudioManager adjustStreamVolume on the music stream
 *   @param direction direction to adjust the volume: AudioManager.[ADJUST_LOWER|ADJUST_RAISE|ADJUST_SAME...
 *   @param flags flags passed to the AudioManager: AudioManager.[FLAG_SHOW_UI|FLAG_PLAY_SOUND....
 */
public class AndroidInputJava
{
	/**
	 * Always acts on STREAM_MUSIC. The flags are passed through unchanged.
	 */
	public static void AdjustVolume(final int direction, final int flags)
	{
			AudioManager audioManager = (AudioManager)SparkActivity.thiz.getSystemService(Context.AUDIO_SERVICE);

			// Lowering from volume 1 sets the stream to 0 directly
			int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if(curVolume == 1 && direction == AudioManager.ADJUST_LOWER)
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,0,flags);
			else
				audioManager.adjustStreamVolume( AudioManager.STREAM_MUSIC, direction, flags);
	}
}
