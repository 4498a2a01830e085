/*
 * Fetches a stream of images over HTTP on its own thread and hands each one to the canvas.
 * readFrames loops until stopSource: it reconnects, then parses frames made of "JPGS", a 4-byte
 * big-endian length, the image bytes and "JPGE". Each decoded image is stored in img, and the
 * canvas is notified under its monitor. display and the canvas must be set before start. Any
 * failure ends the frame loop, and after a one-second pause the connection is reopened.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

class CSource extends Thread
{
	public String URL = null;
	private HttpConnection httpConn = null; //http连接
	public Image img = null;	
	public Object syncObj = new Object();
	/*定义输入、输出流对象*/
	private InputStream is = null;
	private OutputStream os = null;

	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
	public Display display;//画面
	private CImageCanvas myCanvas;	//画布
	
	private volatile boolean bStop=false;	//停止标志
	private int DeviceType;
	
	public CSource()
	{	DeviceType=0;
	}
	
	public CSource(String url)
	{	URL=url;
	}
	
	public void setUrl(String url)
	{	URL=url;
	}
	
	/**
	 * Sets the flag that ReadLen and readFrames check, then closes the stream and connection;
	 * errors from the close are ignored.
	 */
	public void stopSource()
	{
		bStop=true;
		try
		{
			closeConnect();
		}
		catch (IOException e)
		{
			
		}
	}
	
	public void setCanvas(CImageCanvas cas)
	{	myCanvas=cas;
	}
	
	
	//读取指定长度的数据
	private boolean ReadLen(byte[] data,int len) throws IOException
	{	int actual=0;
		int bytesread=0;
		
		while((bytesread!=len)&&(!bStop))
		{	actual=is.read(data,bytesread,len-bytesread);
			if (actual==-1)	//EOF
				return false;
			
			bytesread+=actual;
		}
		return true;
	}
	
	//建立连接
	public void openConnect(String url) throws IOException
	{	httpConn=(HttpConnection)Connector.open(url);
		int rep=httpConn.getResponseCode();
		if (rep!=HttpConnection.HTTP_OK)
		{	throw new IOException("HTTP response code:"+rep);
		}
		String serverStr=httpConn.getHeaderField("Server");
		if (serverStr!=null&&0==serverStr.compareTo("IPCAM9060"))
		{	DeviceType=1;
		}
		
		System.out.println("connect success");
		display.setCurrent(myCanvas);
		//创建输入流对象
		is=httpConn.openInputStream();
	}
	
	public void closeConnect() throws IOException
	{	
		/*关闭输入流和网络连接对象*/
		if(is!=null)
			is.close();
		if(httpConn!=null)
			httpConn.close();
	}

	private void readFrames()
	{
		while (!bStop)
		{	try
			{	//先关闭连接
				// Closing first releases the previous stream and connection on every retry. On the
				// first pass both are null, so nothing is closed.
				closeConnect();
				openConnect(URL);
				System.out.println("reconnect ...");
			    
				int len=0;
				boolean bSuccess;
			    
				do
				{	if (bStop)
						break;
					int datalen=0;
					bSuccess=true;
					
					len=0;
				   
					//读取头
					len=4;
					byte[] data=new byte[len];
					bSuccess=ReadLen(data, len);
					if (bSuccess)
					{	System.out.println("read 4 byte suc");
						// A header other than "JPGS" clears bSuccess, which skips the remaining
						// steps and ends this connection's loop.
						if ((data[0]==(byte)'J'&&data[1]==(byte)'P'
								&&data[2]==(byte)'G'&&data[3]==(byte)'S'))
						{	bSuccess=true;
							System.out.println("JPGS");
						}
						else
						{
							bSuccess=false;
						}
					}
				   
				    
					if (bSuccess)
					{	//读取长度(大端模式)
						len=4;
						data=new byte[len];
						bSuccess=ReadLen(data, len);
						if (bSuccess)
						{	int byte0=0;
							int byte1=0;
							int byte2=0;
							int byte3=0;
							byte0=data[0];
							byte1=data[1];
							byte2=data[2];
							byte3=data[3];
							
							// Java bytes are signed, so adding 256 maps, for example, -1 to 255
							// before shifting. The bytes 00 00 12 34 give 0x1234 = 4660.
							if (byte0<0) byte0+=256;
							if (byte1<0) byte1+=256;
							if (byte2<0) byte2+=256;
							if (byte3<0) byte3+=256;
							
							byte0<<=24;
							byte1<<=16;
							byte2<<=8;
							datalen=byte3|byte2|byte1|byte0;
							System.out.println("datalen = "+datalen);
							
							// A length of zero or less, as when the top byte is 128 or more and
							// the shifted int turns negative, ends this connection's loop.
							if (datalen>0)
							{	bSuccess=true;
							}
							else
							{	bSuccess=false;
							}
						}
					}
				   
					//读取图片
					if (bSuccess)
					{	len=datalen;
						data=new byte[len];
						bSuccess=ReadLen(data, len);
						if (bSuccess)
						{	
							// img is replaced and notify is called while the canvas monitor is
							// held. The canvas thread, which waits on itself, therefore wakes only
							// after img is set, and it draws under the same lock.
							synchronized (myCanvas)
							{
							
							String msg;
							// When decoding fails, a one-second alert is shown and the previous
							// img is kept; the canvas is still notified below.
							try {
								img = Image.createImage(data,0,len);
							} catch (ArrayIndexOutOfBoundsException e) {
								msg="imageOffset and imageLength specify an invalid range ";
								Alert alrt=new Alert("Error", msg,null,AlertType.ERROR);
								alrt.setTimeout(1000);
								display.setCurrent(alrt);
							} catch (NullPointerException e) {
								msg="imageData is null ";
								Alert alrt=new Alert("Error", msg,null,AlertType.ERROR);
								alrt.setTimeout(1000);
								display.setCurrent(alrt);
							} catch (IllegalArgumentException e) {
								msg="imageData is incorrectly formatted or otherwise cannot be decoded ";
								Alert alrt=new Alert("Error", msg,null,AlertType.ERROR);
								alrt.setTimeout(1000);
								display.setCurrent(alrt);
							}
							
							myCanvas.notify();
							System.out.println("notify");
							}
							
							//控制画面的刷新
							Thread.sleep(150);
						}
					}
					
					//读取结束符
					if (bSuccess)
					{	len=4;
						data=new byte[len];
						bSuccess=ReadLen(data, len);
						if (bSuccess)
						{	if ((data[0]==(byte)'J'&&data[1]==(byte)'P'
								&&data[2]==(byte)'G'&&data[3]==(byte)'E'))
							{	System.out.println("JPGE");
							}
							else
							{	bSuccess=false;
								break;
							}
						}
					}
				   
				} while (bSuccess);
			    
			    
			}
			catch (Exception e)
		    {	   
			    e.printStackTrace();
		    }
		    
			try
			{
				// Pause before reconnecting, whether the loop ended by exception, bad framing, end
				// of stream or a stop request.
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
			}
		}
		
		// Reached only after bStop is set; it releases whatever the last attempt left open.
		try
		{
			closeConnect();
		}
		catch (IOException e)
		{
		}
	}
	
	public void run()
	{	readFrames();
	}
}
