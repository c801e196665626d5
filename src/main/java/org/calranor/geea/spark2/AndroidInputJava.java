package org.calranor.geea.spark2;

import android.content.Context;
import android.media.AudioManager;

import com.calranor.horsehaven.adventures.SparkActivity;

/**
 * AndroidInputJava
 * - Calls AudioManager adjustStreamVolume on the music stream
 *   @param audioStream direction to adjust the volume: AudioManager.[ADJUST_LOWER|ADJUST_RAISE|ADJUST_SAME...
 *   @param showUI flags passed to the AudioManager: AudioManager.[FLAG_SHOW_UI|FLAG_PLAY_SOUND....
 */
public class AndroidInputJava
{
	/**
	 * Always acts on STREAM_MUSIC. Despite its name, audioStream is the adjust direction, and
	 * showUI carries the flags, which are passed through unchanged.
	 */
	public static void AdjustVolume(final int audioStream, final int showUI)
	{
			AudioManager audioManager = (AudioManager)SparkActivity.thiz.getSystemService(Context.AUDIO_SERVICE);

			// Lowering from volume 1 sets the stream to 0 directly
			int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if(curVolume == 1 && audioStream == AudioManager.ADJUST_LOWER)
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,0,showUI);
			else
				audioManager.adjustStreamVolume( AudioManager.STREAM_MUSIC, audioStream, showUI);
	}
}
