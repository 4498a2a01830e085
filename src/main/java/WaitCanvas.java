/*
 * Shows a spinning wait indicator. A timer advances count every 200 ms and repaints. paint draws
 * two opposite red quarter sectors, rotated by count × 10 degrees, inside a green circle.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

//等待对话框
class WaitCanvas extends Canvas
{
	int count = 0;
	private int width = getWidth();
	private int height = getHeight();
	private int x;
	private int y;
	private int radius;
	private int w2 = width / 2;
	private Timer timer;
	private boolean active;
	
	//构造函数
	public WaitCanvas()
	{	radius=40;
		x = w2 - radius / 2;
		y = (height - radius) / 2;
		active=false;
	}
	
	//开启指针的转动
	public void startTimer()
	{
		// The active flag keeps repeated starts from creating a second timer, and stopTimer
		// cancels only a running one.
		if (!active)
		{
			TimerTask task = new TimerTask()
			{	public void run()
				{	count = (count + 1) % 36;
					repaint();
				}
			};
			timer = new Timer();
			timer.schedule(task, 0, 200);
			active = true;
		}
	}
	
	//停止等待画面
	public void stopTimer()
	{
		if (active)
		{	timer.cancel();
			active = false;
		}
	}
	
	public void paint(Graphics g)
	{	 
		// count runs 0–35, so theta steps 10 degrees clockwise each tick and wraps after 36 ticks
		// (7.2 s).
		int theta = -(count * 10);
		//清空画板
		g.setColor(255,255,255);
		g.fillRect(0,0,width,height);
		//绘制等待指针
		g.setColor(0,0,0);
		g.drawString("connecting...",w2,5,Graphics.HCENTER|Graphics.TOP);
		g.setColor(0,255,0);
		g.drawArc(x, y, radius, radius, 0, 360);
		g.setColor(255,0,0); 
		g.fillArc(x, y, radius, radius, theta + 90, 90);
		g.fillArc(x, y, radius, radius, theta + 270, 90);
	}
}
