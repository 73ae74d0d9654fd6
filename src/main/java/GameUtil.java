/*
 * Static helpers for the game: key-code constants, MIDI playback through one shared MMAPI Player,
 * loading images from resources, reading a packed image file, and drawing a translucent rectangle
 * from an ARGB pixel buffer. Music state is held in static fields. playMusic creates and starts
 * player, applies the stored volume through setVolume and sets playing; stopMusic closes the
 * player and clears playing. setVolume reads player directly, so it must run after playMusic has
 * assigned one. loadPackedImage uses readShort for its lengths and decodeUtf8 for its text, and
 * leaves the header and strings it read in static fields for callers.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import engine.res.io.ResourceReader;
import engine.core.BaseUtil;

public class GameUtil extends BaseUtil
{
	/**
	 * The digit, star and hash values equal the character codes of '0' to '9', '*' and '#', which
	 * are also the MIDP key codes for those keys.
	 */
	public static final byte KEY_0 = 48;

	public static final byte KEY_1 = 49;

	public static final byte KEY_2 = 50;

	public static final byte KEY_3 = 51;

	public static final byte KEY_4 = 52;

	public static final byte KEY_5 = 53;

	public static final byte KEY_6 = 54;

	public static final byte KEY_7 = 55;

	public static final byte KEY_8 = 56;

	public static final byte KEY_9 = 57;

	public static final byte KEY_STAR = 42;

	public static final byte KEY_HASH = 35;

	/**
	 * These values match the MIDP Canvas game-action constants, so compare them with getGameAction
	 * results rather than with raw key codes.
	 */
	public static final byte KEY_UP = 1;

	public static final byte KEY_DOWN = 6;

	public static final byte KEY_LEFT = 2;

	public static final byte KEY_RIGHT = 5;

	public static final byte KEY_FIRE = 8;
	/**
	 * Starts false, so playMusic does nothing until a caller enables it; clearing it and then
	 * calling playMusic stops a running track.
	 */
	public static boolean musicEnabled;
	public static boolean soundEnabled=true;

	// SoftKey
	public static final byte SOFT_LEFT_KEY = -6;

	public static final byte SOFT_RIGHT_KEY = -7;

	public static final byte SOFT_LEFT_CODE = -6;

	public static final byte SOFT_RIGHT_CODE = -7;

	
	/**
	 * Transform 0 means no rotation or mirroring, so this draws the same result as drawing the
	 * whole image at the anchor.
	 */
	public static void drawImageAt(Image image, Graphics g, int x, int y, int anchor)
	{
		g.drawRegion(image,0,0,image.getWidth(),image.getHeight(),0,x,y,anchor);
	}
	
 	/**
 	 * volume is stored even when the level is outside 0-4, but only 0-4 change the player; each
 	 * step is worth 10 on the VolumeControl scale, so level 3 sets 30.
 	 */
 	public static void setVolume(int volumeLevel)//0-4
	{
		VolumeControl vc=(VolumeControl)player.getControl("VolumeControl");
		
		volume=(byte)volumeLevel;
		
		switch(volume)
	    {
	    	case 0:
	    		vc.setLevel(0);
			break;
	    	
	    	case 1:
	    		vc.setLevel(10);
			break;
			
	    	case 2:
	    		vc.setLevel(20);
			break;
			
	    	case 3:
	    		vc.setLevel(30);
			break;
			
	    	case 4:
	    		vc.setLevel(40);
			break;
    	}
	}
 	
	public static Player player = null;

	/**
	 * Stops playMusic from building a second player over a running one; it is set only after start
	 * succeeds.
	 */
	private static boolean playing = false;
	private static boolean retrying = false;
	public static byte volume=4;
	public static String midiPath = "";

	// cos((i + 1) * 3°) * 1000
	public static final int[] COS_TABLE = {998, 994, 987, 978, 965, 951, 933, 913, 891, 866, 838, 809, 777, 743, 707, 669, 629,
			587, 544, 500, 453, 406, 358, 309, 258, 207, 156, 104, 52, 0, -52, -104, -156, -207, -258, -309, -358, -406,
			-453, -500, -544, -587, -629, -669, -707, -743, -777, -809, -838, -866, -891, -913, -933, -951, -965, -978,
			-987, -994, -998, -1000, -998, -994, -987, -978, -965, -951, -933, -913, -891, -866, -838, -809, -777, -743,
			-707, -669, -629, -587, -544, -500, -453, -406, -358, -309, -258, -207, -156, -104, -52, 0, 52, 104, 156,
			207, 258, 309, 358, 406, 453, 500, 544, 587, 629, 669, 707, 743, 777, 809, 838, 866, 891, 913, 933, 951,
			965, 978, 987, 994, 998, 1000};

	// sin((i + 1) * 3°) * 1000
	public static final int[] SIN_TABLE = {52, 104, 156, 207, 258, 309, 358, 406, 453, 500, 544, 587, 629, 669, 707, 743, 777,
			809, 838, 866, 891, 913, 933, 951, 965, 978, 987, 994, 998, 1000, 998, 994, 987, 978, 965, 951, 933, 913,
			891, 866, 838, 809, 777, 743, 707, 669, 629, 587, 544, 500, 453, 406, 358, 309, 258, 207, 156, 104, 52, 0,
			-52, -104, -156, -207, -258, -309, -358, -406, -453, -500, -544, -587, -629, -669, -707, -743, -777, -809,
			-838, -866, -891, -913, -933, -951, -965, -978, -987, -994, -998, -1000, -998, -994, -987, -978, -965, -951,
			-933, -913, -891, -866, -838, -809, -777, -743, -707, -669, -629, -587, -544, -500, -453, -406, -358, -309,
			-258, -207, -156, -104, -52, 0};

	/**
	 * loop is passed to Player.setLoopCount, so 3 plays the track three times and -1 repeats it
	 * without end; the MIDI file is looked up at the classpath root.
	 */
	public static void playMusic(byte loop)
	{
		if ( musicEnabled )
		{
			if ( playing == false )
			{
				Object object = new Object();
				InputStream audioStream = null;

				try{
					audioStream = object.getClass().getResourceAsStream("/" + midiPath);
					player = Manager.createPlayer(audioStream, "audio/midi");
					player.setLoopCount(loop);
					player.prefetch();
					// Runs after player is assigned, because setVolume reads that field, and
					// before start, so playback begins at the stored level.
					setVolume(volume);//0-4
					player.start();
					playing = true;
				}catch( Exception e){
					{
					// The player that failed is closed with its stream before any retry.
					try{
						if(player != null) player.close();
						if(audioStream != null) audioStream.close();
					}catch( Exception closeError){}
					// Compares the exception's full toString text, so only that exact
					// MediaException message leads to one retry.
					if(e.toString().equals("javax.microedition.media.MediaException: -18") && !retrying)
					{
						retrying = true;
						stopMusic();
						playMusic(loop);
						retrying = false;
					}
					}
				}
				object = null;
				audioStream = null;
			}
		}
		else if ( playing == true )
			stopMusic();
	}
	
	/**
	 * playing is cleared only when realize and close both return normally; an exception leaves it
	 * true.
	 */
	public static void stopMusic()
	{
		if ( playing == true )
		{
			try{
			
				player.realize();
				player.close();
				playing = false;
			}catch( Exception e){}
		}
	}
	
	/**
	 * Names are resolved under the /exe/ resource folder, and any failure returns null, so callers
	 * must check the result.
	 */
	public static Image loadImage(String s)
	{
		try {
			return ResourceReader.readImage("/exe/" + s);
		} catch (Exception e) {
			return null;
		}
	}

	 public static int abs(int i)
	 {
		 return (i >= 0) ? i : -i; 
	 }
		
	/**
	 * Clamps the rectangle to the range from 0 to the clip width and height, then draws a
	 * width*height buffer holding the current colour plus alpha. For example, x = -10 and width =
	 * 30 give gX = 0 and gW = 20.
	 */
	public static void fillRectAlpha(Graphics g, int x, int y, int width, int height, int alpha)
	{
		// alpha should be 0-255, since it becomes the top byte of the colour; for example, alpha =
		// 128 with colour 0x3366FF gives 0x803366FF.
		int c = g.getColor() | (alpha << 24);

		int gX = 0; // Graphics Clip Start X
		int gY = 0; // Graphics Clip Start Y
		int gW = 0; // Graphics Clip Start Width
		int gH = 0; // Graphics Clip Start Height
		
		gX = x;
		gY = y;
		gW = width;
		gH = height;
		
		if ( gX < 0 )
		{
			gW += gX;
			gX = 0;
		}

		if ( gX + gW > g.getClipWidth() )
		{
			gW = g.getClipWidth() - gX;
		}
		
		if ( gY < 0 )
		{
			gH += gY;
			gY = 0;
		}
		
		if ( gY + gH > g.getClipHeight() )
		{
			gH = g.getClipHeight() - gY;
		}

		if ( gW < 0 || gH < 0 || gX > g.getClipWidth() || gY > g.getClipHeight() || gX + gW < 0 || gY + gH < 0)
			return;
		
		int[] rgbData = null;
		rgbData = new int[gW * gH];
		fillArray(rgbData, rgbData.length, c);

		try
		{
			drawPixels(g, rgbData, gX, gY, gW, gH);
		}
		finally
		{
			rgbData = null;
		}
	}

	private static void drawPixels(Graphics g, int[] pixels, int x, int y, int width, int height)
	{
		// Passing true makes drawRGB blend each pixel using its top byte; the scan length equals
		// the width because the buffer rows are packed with no gaps.
		g.drawRGB(pixels, 0, width, x, y, width, height, true);
	}

	/**
	 * Fills the first dataSize entries by doubling. It makes one direct write, then copies the
	 * filled prefix onward, and cuts the last block to fit. For dataSize 5, indices 0 and 1 are
	 * written directly, 0-1 are copied to 2-3, and index 4 is written last. A dataSize of 0 writes
	 * nothing.
	 */
	public static void fillArray(int[] array, int dataSize, int data)
	{
		int toCopySize = 1, copiedSize = 0, nextSize = 1;
		while (copiedSize < dataSize)
		{
			if (toCopySize == 1)
			{
				array[copiedSize] = data;
			}
			else
			{
				System.arraycopy(array, 0, array, copiedSize, toCopySize);
			}

			copiedSize = nextSize;
			toCopySize = copiedSize;
			nextSize = copiedSize + toCopySize;
			
			if (nextSize >= dataSize)
			{
				toCopySize = dataSize - copiedSize;
				nextSize = dataSize;
			}
		}
	}

	/* 加载图片包 */
	public static String[] strings = null;
	/**
	 * header and strings get new arrays on every loadPackedImage call and hold what the most
	 * recent call read.
	 */
	public static byte[] header = null;
	/**
	 * Reads, in order, two header bytes, nine strings each preceded by a two-byte little-endian
	 * length, and then a length-prefixed image. The path is used exactly as given. Returns null
	 * when the image length is 0 or any read throws; strings read before a failure stay in
	 * strings.
	 */
	public static Image loadPackedImage(String imageName)
	{
		Image img = null;
		InputStream is = null;
		Object object = null;
		short stringCount = 9;

		strings = new String[stringCount];
		header = new byte[2];

		object = new Object();
		try
		{
			is = object.getClass().getResourceAsStream(imageName);
			byte[] data = new byte[1];
			
			is.read(data);
			header[0] = data[0];
			is.read(data);
			header[1] = data[0];

			for (short i = 0; i < stringCount; i++)
			{
				byte[] sizeData = new byte[2];
				is.read(sizeData);
				short size = readShort(sizeData);

				byte[] stringData = new byte[size];
				new DataInputStream(is).readFully(stringData);
				
				strings[i] = decodeUtf8(stringData);
			}

			byte[] sizeData = new byte[2];
			is.read(sizeData);
			short size = readShort(sizeData);
			if (size != 0)
			{
				byte[] imageData = new byte[size];
				new DataInputStream(is).readFully(imageData);
				img = Image.createImage(imageData, 0, imageData.length);
			}
			
			is.close();
			is = null;
			object = null;
			System.gc();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			try
			{
				is.close();
			}
			catch (Exception closeError)
			{
			}
		}

		return img;
	}
		
	/**
	 * Little-endian, with b[0] as the low byte: {0x34, 0x12} gives 0x1234 (4660). A high byte of
	 * 0x80 or more gives a negative short.
	 */
	public static short readShort(byte[] b)
	{
		short ret = 0;
		ret = (short)(b[0] & 0x000000ff);
		ret |= (short)((b[1] & 0x000000ff) << 8);
		return ret;
	}
	
	/**
	 * Surrounding whitespace and control characters are trimmed, and a decoding failure returns an
	 * empty string.
	 */
	public static String decodeUtf8(byte[] b)
	{
		String ret = "";
		try
		{
			ret = new String(b, "UTF-8").trim();
		}
		catch (Exception exception)
		{
		}
		
		return ret;
	}

}
