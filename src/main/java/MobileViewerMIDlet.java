/*
 * Asks for a camera URL, then starts the image reader and drawing threads and shows a spinner
 * until a connection succeeds. commandAction handles three commands. Open trims the typed text
 * with CheckUrl and passes it to loadUrl. The text box's Exit quits at once, while the Exit on the
 * waiting and image screens stops both worker threads before quitting.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class MobileViewerMIDlet extends MIDlet implements CommandListener
{
	private Display display;
	private TextBox textUrl;
	private WaitCanvas wc;
	
	private CImageCanvas myCanvas;	//画布
	
	private CSource mySource;
	private Thread dispThread;	//要显示的主线程
	
	private Command input_openUrlCmd = new Command("Open", Command.ITEM, 1);
	private Command input_exitCmd = new Command("Exit", Command.ITEM, 1);
	private Command wait_exitCmd = new Command("Exit", Command.EXIT, 1);
	
	public MobileViewerMIDlet()
	{	display = Display.getDisplay(this);
		textUrl = new TextBox("Example Camera Viewer", "http://192.168.1.31:81/snapshot.html?name=admin&pass=PASSWORD",128, TextField.URL);
        wc=new WaitCanvas();
        wc.addCommand(wait_exitCmd);
        wc.setCommandListener(this);
        
		textUrl.addCommand(input_openUrlCmd);
		textUrl.addCommand(input_exitCmd);
		textUrl.setCommandListener(this);
	}

	protected void startApp()
	{
		display.setCurrent(textUrl);
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	protected void pauseApp()
	{
	}
	
	/**
	 * Each Open builds a fresh source and canvas and wires them to each other before either thread
	 * starts. The waiting canvas stays current until openConnect switches to the image canvas.
	 */
	private void loadUrl(String url)
	{	
		mySource=new CSource();
		myCanvas=new CImageCanvas();
		dispThread = new Thread(myCanvas);
		mySource.setUrl(url);
		mySource.display=display;
		mySource.setCanvas(myCanvas);
		myCanvas.setSource(mySource);
		myCanvas.addCommand(wait_exitCmd);
		myCanvas.setCommandListener(this);
		display.setCurrent(wc);
		wc.startTimer();	//开启等待界面
		dispThread.start();
		mySource.start();
	}
	
	private String CheckUrl(String url)
	{	//返回从http开始的字串.当遇到空格时,则为URL结束
		int iStart=0;
		int iEnd=0;
		
		boolean bFindHttp=false;
		
		//查找http的起始位置
		for (iStart=0;iStart<url.length();iStart++)
		{	char x=url.charAt(iStart);
			if ((x=='h'||x=='H')&&(iStart<url.length()-1))
			{	char next=url.charAt(iStart+1);
				if (next=='t'||next=='T')
				{	bFindHttp=true;
					break;
				}
			}
		}
		
		for (iEnd=iStart;iEnd<url.length();iEnd++)
		{	char x=url.charAt(iEnd);
			if (x==' ')
			{	break;
			}
		}
		
		if (bFindHttp==true)
		{	return url.substring(iStart,iEnd);
		}
		return url.substring(0,iEnd);
	}

	public void commandAction(Command c, Displayable d)
	{	
		if(c==wait_exitCmd)
		{	wc.stopTimer();
			try
			{	if (mySource!=null)
				{	if (mySource.isAlive())
					{
						// The source is stopped and joined first, so it can no longer notify the
						// canvas while the canvas thread is being stopped.
						mySource.stopSource();
						mySource.join();
					}
					
					if (dispThread!=null&&myCanvas!=null&&dispThread.isAlive())
					{	myCanvas.stop();
						dispThread.join();
					}
				}
			}
			catch (InterruptedException e)
			{
				
			}
			destroyApp(false);
	        notifyDestroyed();
		}
		else if(c==input_openUrlCmd)//连接WEBCAM
		{	String theUrl = CheckUrl(textUrl.getString());
			loadUrl(theUrl);
		}
		else if(c==input_exitCmd)//退出程序
		{	destroyApp(false);
            notifyDestroyed();
		}
	}
}
