/*
 * Loads a fixed table of short sounds into an Android SoundPool and plays them by table index,
 * once or looped. init must run before anything else: it creates the pool and the track array, and
 * loadTrack stores the sample id from SoundPool.load in each SoundTrack, which the play methods
 * then pass to SoundPool.play. Playback volume is the master volume times the track's relative
 * volume, used for both channels, and close releases the pool.
 */
package com.caldalio.umabase.managers.ui;

import android.content.Context;
import android.media.SoundPool;

import com.caldalio.umabase.R;
import com.caldalio.umabase.sound.SoundTrack;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.util.Debug;

public class SoundManager {

	/**
	 * Size of the tracks array; playSound and playSoundLoop index it directly, so an index at or
	 * above this throws ArrayIndexOutOfBoundsException.
	 */
	private static final int COUNT_SOUNDS = 1;
	
	public static final int SND_SERVICE_UPDATED = 0;
	
	private SoundPool pool;
	private SoundTrack[] tracks;
	
	private float masterVol;
	
	public void init(TakseeUIController tuc){
		
		masterVol = 1.0f;
		int maxSimultaneoStreams = 3;
		this.pool = new SoundPool(maxSimultaneoStreams, maxSimultaneoStreams, 0);
		tracks = new SoundTrack[COUNT_SOUNDS];
		
		//Carico qui i Tracks nel pool di sound.
		tracks[SND_SERVICE_UPDATED] = new SoundTrack(R.raw.snd_booking_updated ,SND_SERVICE_UPDATED); 
	
		//Effettivamente li carico
		Context ctx = tuc.getContext();
		SoundTrack xx;
		for (int i = 0; i < COUNT_SOUNDS; i++){
			xx = tracks[i];
			if (xx != null) loadTrack(xx, ctx);
		}
	}
	
	public void playSound(int z){
		if (tracks[z] != null)
			play(tracks[z]);
	}
	
	public int playSoundLoop(int z){
		Debug.d("Starting snd loop...");
		// Stays 0 when the slot is empty; SoundPool.play also returns 0 when playback fails.
		int sid = 0;
		if (tracks[z] != null)
			sid = playLoop(tracks[z]);
		
		Debug.d("Loop stream id is "+sid);
		
		return sid;
	}
	
	public int playSoundLoop(int z, int count){
		Debug.d("Starting snd loop [x"+count+"]...");
		int sid = 0;
		if (tracks[z] != null)
			sid = playLoop(tracks[z], count);
		
		Debug.d("Loop stream id is "+sid);
		
		return sid;
	}
	
	public void stopLoop(int sid){
		Debug.d("Stopping loop ("+sid+")");
		this.pool.stop(sid);
	}
	
	public void loadTrack(SoundTrack t, Context ctx){
		t.id = this.pool.load(ctx, t.rawResId, 1);
	}
	
	public void unloadTrack(SoundTrack t){
		this.pool.unload(t.id);
	}
	
	private void play(SoundTrack t){
		float vol = this.masterVol * t.relativeVolume;
		this.pool.play(t.id, vol, vol, t.priority, t.loop, t.rate);
	}
	
	private int playLoop(SoundTrack t){
		float vol = this.masterVol * t.relativeVolume;
		return this.pool.play(t.id, vol, vol, t.priority, -1, t.rate); //-1 = loop forever
	}
	
	private int playLoop(SoundTrack t, int ntimes){
		float vol = this.masterVol * t.relativeVolume;
		// ntimes is SoundPool's loop value, so 0 plays once and 2 plays three times in total.
		return this.pool.play(t.id, vol, vol, t.priority, ntimes, t.rate);
	}
	
	public void setMasterVolume(float vol){
		this.masterVol = vol;
	}
	
	public void close(){	
		if (this.pool != null)
			this.pool.release();
	}

	
}
