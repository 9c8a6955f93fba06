package com.caldalio.umabase.sound;

/**
 * A sound loaded into the SoundManager's SoundPool. id is the pool's sound id, set when the track
 * is loaded. The other fields are SoundPool.play arguments: play once, normal rate, full volume.
 */
public class SoundTrack {

	public int rawResId;
	public int id;
	public float relativeVolume = 1f;
	public int priority = 1;
	public int loop = 0;
	public float rate = 1f;

	/**
	 * index is the track's slot in SoundManager.tracks.
	 */
	public SoundTrack(int rawResId, int index) {
		this.rawResId = rawResId;
	}

}
