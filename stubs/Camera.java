//A stand-in for the network camera: an HTTP server on 127.0.0.1 whose GET /snapshot.html
//streams the given files without end as frames ("JPGS", 4-byte big-endian length, the bytes, "JPGE").
//Run: java stubs/Camera.java PORT FILE...
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

public class Camera
{
	public static void main(String[] args) throws IOException
	{	final byte[][] frames=new byte[args.length-1][];
		for (int i=1;i<args.length;i++)
			frames[i-1]=Files.readAllBytes(Paths.get(args[i]));
		
		HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1",Integer.parseInt(args[0])),0);
		server.createContext("/",ex ->
		{	if (!ex.getRequestURI().getPath().equals("/snapshot.html"))
			{	ex.sendResponseHeaders(404,-1);
				ex.close();
				return;
			}
			ex.sendResponseHeaders(200,0);
			DataOutputStream out=new DataOutputStream(ex.getResponseBody());
			try
			{	for (int i=0;;i=(i+1)%frames.length)
				{	out.writeBytes("JPGS");
					out.writeInt(frames[i].length);
					out.write(frames[i]);
					out.writeBytes("JPGE");
					out.flush();
					Thread.sleep(100);
				}
			}
			catch (IOException|InterruptedException e)
			{	//the viewer hung up
			}
			ex.close();
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("camera on http://127.0.0.1:"+args[0]+"/snapshot.html");
	}
}
