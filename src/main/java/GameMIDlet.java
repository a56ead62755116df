/*
 * Runs the game's MIDlet lifecycle and drives a frame loop on its own thread. Every 100 ms the
 * loop counts a frame, repaints the canvas and waits for that paint to finish, until destroyApp
 * clears the thread reference.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable
{

  static GameMIDlet instance;
  static Display display;
  CardGameCanvas canvas = new CardGameCanvas();
  final static short frameInterval = 100; // 每帧间隔(毫秒)
  static int frameCount = 0;  // 总周期
  Thread thread;

  public GameMIDlet()
  {
    instance = this;
    // The frame thread starts in the constructor, before startApp has shown the canvas.
    this.thread = new Thread(this);
    thread.start();
  }

  public void startApp()
  {
    // The first start shows the canvas; later resumes only notify it, pairing with hideNotify in
    // pauseApp.
    if (display == null)
    {
      display = Display.getDisplay(this);
      display.setCurrent(canvas);
    }
    else
    {
      canvas.showNotify();
    }
  }

  public void pauseApp()
  {
    canvas.hideNotify();
  }

  public void destroyApp(boolean unconditional)
  {
    thread = null;
  }

  public static void quit()
  {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }

  /**
   * The outer loop restarts the frame loop after any exception, including an interrupt, so drawing
   * stops only when destroyApp() lets the thread go.
   */
  public void run()
  {
    // 出现异常后继续刷新
    while (thread != null)
    {
      try
      {
        while (thread != null)
        {
          frameCount++;
          Thread.sleep(frameInterval);
          canvas.repaint();
          canvas.serviceRepaints();
        }
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * 打开链接
   *
   * @param index 链接序号
   */
  public static void openUrl(int index)
  {
    String[] url =
    {
      "http://portal.example/gamecms/go/jpgd",
      "http://portal.example/wap/s.do?j=3channel"
    };
    try
    {
      // Index 0 or 1 picks a URL; any other index or a platform error is swallowed.
      instance.platformRequest(url[index]);
    }
    catch (Exception ex)
    {
    }
  }
}
