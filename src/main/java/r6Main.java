/*
 * MIDlet entry point: builds one GameCanvas at construction, keeps itself and the canvas in static
 * fields, and forwards start and pause callbacks to that canvas.
 */
import javax.microedition.midlet.MIDlet;

public class r6Main extends MIDlet
{
	static			r6Main 	   instance;
	public static	long	   MAGIC_NUMBER = 0x12345678;
	
	static			GameCanvas canvas;

	public r6Main()
	{
		instance = this;
		canvas = new GameCanvas();
		GameCanvas.syncRecords(false);
	}

	public void startApp()
	{
		canvas.refreshDisplay();
	}

	public void pauseApp()
	{
		canvas.hideNotify();
		canvas.requestRepaint();
	}

	public void destroyApp(boolean unconditional)
	{
		// The unconditional flag is ignored, so every destroy request ends the MIDlet.
		notifyDestroyed();
	}

}
