/*
 * Plays one MIDI resource at a time through a single MMAPI Player and keeps the input stream and
 * resource path alongside it. playMidi goes through loadAndPlay. Asking for the current path again
 * restarts the existing player; any other path closes everything and builds a new player that
 * starts at once. stop closes the player and stream and forgets the path, so the next play loads
 * afresh.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer
{

	public Player player = null;
	public InputStream stream = null;
	public String currentPath = null;
	public String mimeType;
	/**
	 * Passed to setLoopCount on each new player. In MMAPI, -1 loops forever.
	 */
	public int loopCount;

	public MidiPlayer(int loop)
	{
		loopCount = loop;
	}

	public final void playMidi(String path)
	{
		mimeType = "audio/midi";
		loadAndPlay(path);
	}

	private synchronized void loadAndPlay(String path)
	{
		if (currentPath != null)
		{
			if (currentPath.equals(path))
			{
				start();
				return;
			}
			releaseResources();
			currentPath = path;
			createPlayer();
		}
		else
		{
			releaseResources();
			currentPath = path;
			createPlayer();
		}
	}

	private void releaseResources()
	{
		if (player != null)
		{
			player.close();
			player = null;
		}
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (Exception panicException)
			{
			}
			stream = null;
		}
		currentPath = null;
	}

	public final synchronized void stop()
	{
		releaseResources();
	}

	/**
	 * Needs a player from an earlier successful play. Only MediaException is caught here.
	 */
	public final void start()
	{
		try
		{
			player.start();
		}
		catch (MediaException error)
		{
			error.printStackTrace();
		}
	}

	public final void pause()
	{
		try
		{
			player.stop();
		}
		catch (MediaException error)
		{
			error.printStackTrace();
		}
	}

	private void createPlayer()
	{
		player = null;
		if (currentPath != null)
		{
			try
			{
				stream = getClass().getResourceAsStream(currentPath);
				player = Manager.createPlayer(stream, mimeType);
				player.realize();
				// Volume is set to the top of the 0 to 100 scale for every path not ending in mmf.
				if (!currentPath.endsWith("mmf"))
				{
					VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
					if (volume != null)
					{
						volume.setLevel(100);
					}
				}
				player.setLoopCount(loopCount);
				player.start();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				releaseResources();
			}
			catch (MediaException error)
			{
				error.printStackTrace();
				releaseResources();
			}
		}
	}
}
