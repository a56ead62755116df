/*
 * Loads four WAV clips from /sound into prefetched players when an instance is built, then plays
 * and stops them through static methods shared by the whole program. The players array is filled
 * only by the constructor, so a SoundPlayer must be constructed before play has anything to start.
 * soundOn gates play but not the stop methods.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{

  /*********************************** SOUND ***********************************/
  static String fileNames[] =
  {
    "0.wav",
    "1.wav",
    "2.wav",
    "3.wav",
  };
  static String mimeTypes[] =
  {
    "audio/x-wav",
    "audio/x-wav",
    "audio/x-wav",
    "audio/x-wav",};
  private static Player[] players = new Player[fileNames.length];
  static boolean soundOn = true,// 声音
    musicEnabled = true;// bgm

  public SoundPlayer()
  {
    for (int i = 0; i < players.length; i++)
    {
      InputStream is = getClass().getResourceAsStream(
        "/sound/" + fileNames[i]);
      try
      {
        // If a file fails to load, its slot stays null; play() and stop() then swallow the error
        // silently.
        players[i] = Manager.createPlayer(is, mimeTypes[i]);
        // Each player is realized and prefetched up front so that start in play has less work; a
        // loop count of 1 plays the clip once.
        players[i].realize();
        players[i].setLoopCount(1);
        players[i].prefetch();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        try
        {
          is.close();
        }
        catch (Exception closeError)
        {
        }
      }
    }
  }

  public static void play(int playerNum)
  {
    if (soundOn)
    {
      try
      {
        players[playerNum].start();
      }
      catch (Exception e)
      {
      }
    }
  }

  public static final void stop(int playerIndex)
  {
    try
    {
      players[playerIndex].stop();
    }
    catch (Exception e)
    {
    }
  }

  public static final void stopAllExcept(int exceptNum)
  {
    for (int j = 0; j < players.length; j++)
    {
      // Passing an index outside the array stops every player.
      if (j != exceptNum)
      {
        stop(j);
      }
    }
  }

  public static final void stopAll()
  {
    for (int i = 0; i < players.length; i++)
    {
      stop(i);
    }
  }

  public static final void closeAll()
  {
    for (int i = 0; i < players.length; i++)
    {
      // Null slots from failed loads are skipped.
      if (players[i] != null)
      {
        players[i].close();
      }
    }
  }
}
