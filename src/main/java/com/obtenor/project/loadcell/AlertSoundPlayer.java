/*
 * Plays two bundled alert sounds and can raise the music stream to full volume. Before raising it,
 * it stores the current level in LoadCellSettings so that restoreVolume can put it back. Call
 * maximizeVolume before restoreVolume, or restore applies whatever level LoadCellSettings already
 * holds.
 */
package com.obtenor.project.loadcell;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class AlertSoundPlayer {
	final String tag = "AudioHandle";
	MediaPlayer damageSound;
	MediaPlayer notifySound;
	AudioManager audioManager;
	
	public AlertSoundPlayer(Context context) {
		damageSound = MediaPlayer.create(context, R.raw.damage);
		notifySound = MediaPlayer.create(context, R.raw.notify);
        if (audioManager == null) {
        	audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        }
	}
	
	public void maximizeVolume(){
		int streamMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// remember the current volume so restoreVolume() can bring it back
		LoadCellSettings.setSavedVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		// FLAG_SHOW_UI makes the system show its volume panel whenever this change, or the later
		// restore, takes effect.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamMax, AudioManager.FLAG_SHOW_UI);
	}
	
	public void restoreVolume(){
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, LoadCellSettings.getSavedVolume(), AudioManager.FLAG_SHOW_UI);
	}
	
	public void playNotify(){
		notifySound.start();
	}
	
	public void playDamage(){
		damageSound.start();
	}
}
