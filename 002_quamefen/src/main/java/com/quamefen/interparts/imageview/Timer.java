/*
 * Runs a thread that toggles blinkOn about every blinkPause ms, checking in pause-ms steps, and
 * passes each new state to imageView.blinkUpdate. Setting active to false ends the loop.
 */
package com.quamefen.interparts.imageview;

public class Timer extends Thread
{
	private ImageView imageView;
	private int pause = 100, blinkCounter = 0;
	public int blinkPause = 650;
	public boolean active = false, blinkOn = true;
	
	public Timer (ImageView imageView)
	{
		this.imageView = imageView;
	}
	
	public synchronized void didSelect ()
	{
		// On the next tick 651*100 >= 650, so blinkOn flips to true at once.
		blinkCounter = blinkPause;
		blinkOn = false;
	}
	
  public void run ()
  {
  	active = true;

    while (active)
    {
      try { Thread.sleep (pause); } catch (InterruptedException e) {}
      try
      {
      	boolean update = false, state = false;
      	synchronized (this)
      	{
      	if (++blinkCounter*pause >= blinkPause)
      	{
      		blinkOn = ! blinkOn;
      		state = blinkOn;
      		update = true;
          blinkCounter = 0;
      	}
      	}
      	if (update) imageView.blinkUpdate (state);
      } catch (Exception e) { e.printStackTrace(); }
    }
  }
}
