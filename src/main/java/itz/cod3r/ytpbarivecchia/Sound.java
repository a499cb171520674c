/*
 * Holds a raw audio resource id, a title and an image resource id that cannot change, with the
 * image set to 0 by the two-argument constructor.
 */
package itz.cod3r.ytpbarivecchia;

public class Sound {

	private  int audioRes = 0;
	private int imageRes = 0;
	private String title="";

	public Sound(int audio, String title,int image) {
		audioRes = audio;
		imageRes = image;
		this.title=title;
	}

	public Sound(int audio,String title) {
		this(audio, title,0);
	}
	
	public int getAudio() {
		return audioRes;
	}
	
	public int getImage() {
		return imageRes;
	}

	public String getTitle(){
		return title;
	}
	
}
