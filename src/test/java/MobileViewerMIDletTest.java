/*
 * Runs MobileViewerMIDlet in a headless MicroEmulator and drives it the way a user would, by
 * pressing labelled soft keys, while the Camera stub serves framed JPEGs from a local port. start
 * boots the emulator and waits for the URL TextBox. press waits for a labelled soft key and then
 * fires its command. The tests then poll the shown screen and its CSource image until the expected
 * frame sizes, waits or alerts appear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

//Runs the MIDlet in MicroEmulator without a screen, against the camera stand-in in stubs/
public class MobileViewerMIDletTest
{
	/**
	 * Holds the generated JPEGs and frame files, which are removed after each test.
	 */
	@Rule
	public TemporaryFolder dir=new TemporaryFolder();
	@Rule
	public Timeout timeout=Timeout.seconds(60);

	private static Displayable current()
	{	MIDlet m=MIDletBridge.getCurrentMIDlet();
		// Null once no MIDlet is running, for example after Exit.
		return m==null?null:Display.getDisplay(m).getCurrent();
	}

	/**
	 * Polls every 10 ms up to 1000 times, about ten seconds. The final assert checks the condition
	 * again, so the test fails if it never became true.
	 */
	private static void waitFor(BooleanSupplier ok) throws InterruptedException
	{	for (int i=0;i<1000&&!ok.getAsBoolean();i++)
			Thread.sleep(10);
		assertTrue(ok.getAsBoolean());
	}

	//the command on the soft key that shows this label, or null
	private static Command softKey(String label)
	{	for (Object b : DeviceFactory.getDevice().getSoftButtons())
		{	Command c=((SoftButton)b).getCommand();
			if (c!=null&&c.getLabel().equals(label))
				return c;
		}
		return null;
	}

	//presses the soft key that shows this label, as the user does, once it shows
	private static void press(String label) throws InterruptedException
	{	waitFor(() -> softKey(label)!=null);
		// The command is sent with the current screen as its source, as a real key press would be.
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(softKey(label),current());
	}

	private static TextBox start() throws InterruptedException
	{	System.setProperty("java.awt.headless","true");
		Headless.main(new String[] {"--appclassloader","system","MobileViewerMIDlet"});
		waitFor(() -> current() instanceof TextBox);
		return (TextBox)current();
	}

	private static void exitAndCheckGone() throws InterruptedException
	{	press("Exit");
		waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MobileViewerMIDlet));
	}

	private File jpeg(int width,int height) throws Exception
	{	BufferedImage img=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
		// Seeded with the width, so a given size always gives the same noise. Random pixels
		// compress poorly, which keeps a 400x300 JPEG large.
		Random random=new Random(width);
		for (int y=0;y<height;y++)
			for (int x=0;x<width;x++)
				img.setRGB(x,y,random.nextInt());
		File f=dir.newFile();
		ImageIO.write(img,"jpg",f);
		return f;
	}

	//starts a camera on a free port and returns its address
	private static String camera(File... files) throws Exception
	{	String[] args=new String[files.length+1];
		// Port 0 lets the system pick a free port. The socket closes when the try block ends, so
		// Camera can bind that port.
		try (ServerSocket s=new ServerSocket(0))
		{	args[0]=""+s.getLocalPort();
		}
		for (int i=0;i<files.length;i++)
			args[i+1]=files[i].getPath();
		Camera.main(args);
		return "http://127.0.0.1:"+args[0];
	}

	@Test
	public void startsThenWatchesCameraUntilExit() throws Exception
	{	File big=jpeg(400,300);
		// The first frame's length needs more than 16 bits.
		assertTrue(big.length()>65535);
		String url=camera(big,jpeg(60,40))+"/snapshot.html";

		TextBox box=start();
		assertEquals("Example Camera Viewer",box.getTitle());
		assertEquals("http://192.168.1.31:81/snapshot.html?name=admin&pass=PASSWORD",box.getString());
		String keys="";
		for (Object b : DeviceFactory.getDevice().getSoftButtons())
			keys+=((SoftButton)b).getCommand()==null?"":((SoftButton)b).getCommand().getLabel()+" ";
		// Soft button labels in device order, each followed by a space.
		assertEquals("Exit Open ",keys);

		// The address sits among other words, yet frames from it still arrive below.
		box.setString("camera at "+url+" please");
		press("Open");
		waitFor(() -> current() instanceof CImageCanvas);
		CSource source=((CImageCanvas)current()).mySource;
		// Camera serves its files in order, so the 400x300 frame comes before the 60x40 one.
		waitFor(() -> source.img!=null&&source.img.getWidth()==400&&source.img.getHeight()==300);
		waitFor(() -> source.img.getWidth()==60&&source.img.getHeight()==40);

		exitAndCheckGone();
		// Exit also ended the CSource reading thread.
		assertFalse(source.isAlive());

		//Exit at once after Open, a few times as it races the reading thread's start
		for (int i=0;i<5;i++)
		{	start().setString(url);
			press("Open");
			waitFor(() -> !(current() instanceof TextBox));
			exitAndCheckGone();
		}
	}

	@Test
	public void cameraTroubleKeepsTrying() throws Exception
	{	start().setString(camera(jpeg(60,40))+"/wrong.html");
		press("Open");
		// Camera answers 404 for this path, and after 1.5 s the viewer is still waiting.
		Thread.sleep(1500);
		assertTrue(current() instanceof WaitCanvas);
		exitAndCheckGone();

		File bad=dir.newFile();
		Files.write(bad.toPath(),"no picture".getBytes());
		// Camera cycles through these files in order: 60x40, text that is not a JPEG, 400x300,
		// then an empty file.
		start().setString(camera(jpeg(60,40),bad,jpeg(400,300),dir.newFile())+"/snapshot.html");
		press("Open");
		waitFor(() -> current() instanceof CImageCanvas);
		CSource source=((CImageCanvas)current()).mySource;
		waitFor(() -> current() instanceof Alert);
		assertEquals("imageData is incorrectly formatted or otherwise cannot be decoded",((Alert)current()).getString().trim());
		//the good frame after the bad one, then the empty one breaks the stream and it opens again
		waitFor(() -> source.img.getWidth()==400);
		long broken=System.currentTimeMillis();
		waitFor(() -> source.img.getWidth()==60);
		// Between the 400x300 frame and the next 60x40 one, at least 900 ms pass while the stream
		// is opened again.
		assertTrue(System.currentTimeMillis()-broken>=900);
		exitAndCheckGone();
	}

	@Test
	public void exitFromUrlScreen() throws Exception
	{	start();
		exitAndCheckGone();
	}
}
