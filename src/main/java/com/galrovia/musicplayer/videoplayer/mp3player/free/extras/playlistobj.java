/*
 * Holds one playlist's id, name and song count; the fields start as null, null and 0 and are
 * filled in through the setters.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.extras;

public class playlistobj {

	private Long id;
	
	//name
	private String name;
	
	//Number of songs
	private int numSongs;
	
	public playlistobj(){
		
	}
	
	public Long getId(){
		return this.id;
	}
	
	public String getName(){
		return this.name;
	}
	
	public int getNum_songs(){
		return this.numSongs;
	}
	
	public void setId(Long id){
		this.id = id;
	}
	
	public void setname(String Name){
		this.name = Name;
	}
	
	public void setNumber(int num){
		this.numSongs = num;
	}
}
