/*
 * Draws each new frame on its own thread. run waits on the canvas monitor until CSource or stop()
 * calls notify. It then centers the source's current image at the top and flushes the off-screen
 * buffer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

class CImageCanvas extends GameCanvas implements Runnable
{	private volatile boolean bStop = false;	//停止标志
	CSource mySource;
	//构造函数
	public CImageCanvas()
	{	super(true);
	}
	
	public void stop()
	{	bStop=true;
		synchronized(this)
		{	notify();
		}
	}
	
	//设置绘图数据源
	public void setSource(CSource source)
	{	mySource=source;
	}
	
	//绘制图形
	public void run()
	{	//Graphics是定义在GameCanvas中的
		Graphics g = getGraphics();
		while(!bStop)
		{	//开始绘制图形
			synchronized(this)
			{	try
				{
					// The check is made under the lock, so a stop() that has already notified is
					// never followed by a wait that nobody wakes.
					if (!bStop)
						wait();
					System.out.println("wake up");
				}
				catch (InterruptedException e)
				{
					System.out.println("InterruptedException");
				}
				
				//绘图,忽略null参数和错误参数
				 try
				 {
					// A wake-up before any image has been decoded finds img null, and the
					// swallowed exception means nothing is drawn.
					int x=(this.getWidth()-mySource.img.getWidth())/2;
	 				g.drawImage(mySource.img,x,0,Graphics.LEFT|Graphics.TOP);
				 }
				 catch (IllegalArgumentException ex)
				 {
				 }
				 catch (NullPointerException ex)
				 {
				 }
			}
			flushGraphics();
		}
	}
}
