/*
 * Plays MIDI tracks through one shared Player. allocateSlots must run first; addTrack and
 * addLoopingTrack register resource names in slots and return the slot index that play and stop
 * take. A request made while a track is started is queued by priority, and playerUpdate starts the
 * queued track when the current one reaches end of media. The slot's boolean flag chooses a
 * name.mid resource of type audio/x-mid or a name.midi resource of type audio/x-midi.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class Analytics implements PlayerListener
{
	/**
	 * Registered on every loaded player so that playerUpdate receives its events.
	 */
	private static Analytics listener=new Analytics();

	private static int currentTrack=-1;
	private static int queuedTrack=-1;
	private static int queuedPriority=-1;
	/**
	 * Slot whose player is held in player; stop resets it to -1 so the next play reloads the
	 * resource.
	 */
	private static int loadedTrack=-1;
	private static Player player=null;
	private static int slotCount=0;

	private static String[] trackNames=null;
	private static boolean[] trackLooping=null;


	public final void playerUpdate(Player p, String e, Object data)
	{
		try
		{
			if(queuedTrack!=-1&&e==PlayerListener.END_OF_MEDIA)
			{
				// Reloads only when the queued slot differs, so a queued repeat of the current
				// track just restarts it.
				if(currentTrack!=queuedTrack)
				{
					player.close();
					loadTrack(queuedTrack);
				}
				try
				{
					player.start();
				}
				catch(Exception aex){}
				currentTrack=queuedTrack;
				queuedTrack=-1;
				queuedPriority=-1;
			}
		}
		catch(Throwable tt){}
	}

	public static final void allocateSlots(int count)
	{
		trackNames=new String[count];
		trackLooping=new boolean[count];
	}

	public static final int addTrack(String name)
	{
		return addTrackSlot(name,false);
	}

	private static final void loadTrack(int track)
	{
		Player p=null;

		try
		{
			if(trackLooping[track]==true)
			{
				p=Manager.createPlayer(trackNames.getClass().getResourceAsStream(new StringBuffer().append(trackNames[track]).append(".mid").toString()),"audio/x-mid");
			}
			else
			{
				p=Manager.createPlayer(trackNames.getClass().getResourceAsStream(new StringBuffer().append(trackNames[track]).append(".midi").toString()),"audio/x-midi");
			}
			player=p;
			loadedTrack=track;
			p.addPlayerListener(listener);
		}
		catch(Exception e){}

		// Each stage has its own catch, so a failed realize still lets prefetch be tried.
		try
		{
			p.realize();
		}
		catch(Exception e){}

		try
		{
			p.prefetch();
			Thread.yield();
		}
		catch(Exception e){}
	}

	public static final int addLoopingTrack(String name)
	{
		return addTrackSlot(name,true);
	}

	/**
	 * When no track is started, a different slot replaces the player and the same slot restarts it
	 * with the new loop count. While one plays, the request is queued only when nothing is queued
	 * yet and priority beats queuedPriority, which is -1 when empty: priority 3 is queued, and a
	 * later priority 5 is dropped because a track is already waiting.
	 */
	public static final void playWithPriority(int track, int count, int priority)
	{
		if(track==-1)
			return;

		try
		{
			if(player==null||player.getState()!=Player.STARTED)
			{
				if(loadedTrack!=track)
				{
					if(player!=null)
					{
						try
						{
							try
							{
								player.stop();
							}
							catch(Exception ae){}

							try
							{
								player.deallocate();
							}
							catch(Exception ae){};
							try
							{
								player.close();
							}
							catch(Exception ae){}
							player=null;

							Runtime.getRuntime().gc();
							Thread.sleep(50);

						}
						catch(Exception e){}
					}

					loadTrack(track);
					try
					{
						player.setLoopCount(count);
						player.start();
					}
					catch(Exception ae){}
				}
				else if(player!=null)
				{
					player.setLoopCount(count);
					player.start();
				}
				currentTrack=track;
			}
			else
			{

				if(priority>queuedPriority&&queuedTrack==-1)
				{
					queuedTrack=track;
					queuedPriority=priority;
				}
			}
		}
		catch(Exception e){}
	}

	/**
	 * Maximum priority still does not displace a track that is already queued.
	 */
	public static final void play(int track, int count)
	{
		playWithPriority(track,count,Integer.MAX_VALUE);
	}

	public static final void stop(int track)
	{
		if(track==-1)
			return;

		try
		{
			loadedTrack=-1;
			if(player==null)
				return;

			try
			{
				player.stop();
			}
			catch(Exception ae){}

			try
			{
				player.deallocate();
			}
			catch(Exception ae){};
			try
			{
				player.close();
			}
			catch(Exception ae){}
			player=null;

			Runtime.getRuntime().gc();
			try{Thread.sleep(50);}catch(Exception aee){}

			if(track==currentTrack)
				currentTrack=-1;
		}
		catch(Exception e){}
	}

	/**
	 * Only the first stop releases the shared player; the later ones find it null.
	 */
	public static final void stopAll()
	{
		for(int i=0;i<slotCount;i++)
		{
			if(trackNames[i]!=null)
				stop(i);
		}
		currentTrack=-1;
		queuedTrack=-1;
		queuedPriority=-1;
	}

	/**
	 * Reuses the first null slot below slotCount before appending; with 4 slots allocated and all
	 * filled it returns -1.
	 */
	private static final int addTrackSlot(String name, boolean loop)
	{
		for(int i=0;i<slotCount;i++)
		{
			if(trackNames[i]==null)
			{
				trackNames[i]=name;
				trackLooping[i]=loop;
				return i;
			}
		}
		if(slotCount>=trackNames.length)
			return -1;
		trackNames[slotCount]=name;
		trackLooping[slotCount]=loop;
		return slotCount++;
	}
	
}
