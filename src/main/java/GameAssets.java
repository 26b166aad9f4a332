/*
 * Loads a scene's sprite images from one packed data file, looks them up by file name, turns level
 * files into GameScene spawn calls, and offers integer square roots, a sine table and throttled
 * vibration. loadSprites must run before findSprite, because both use currentSpriteNames and
 * sprites, whose indices follow the chosen row of spriteFileNames. Most methods first compare one
 * of four guard fields with a Config.guardKeys entry and return a default when they differ.
 * toUnsigned does this too, so a mismatched loadGuard turns every decoded header byte into 0.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class GameAssets
{
	/**
	 * Time value of the last vibration started; vibrate compares the caller's totaltime with it to
	 * space vibrations apart.
	 */
	private static int lastVibrateTime = 0;
	/**
	 * MIDlet handed to Display.getDisplay in vibrate, so it must be set before vibrate is used.
	 */
	public static FlippysFlyingFrenzy game = null;

	/**
	 * Filled by loadSprites in the same order as currentSpriteNames, so sprites[i] belongs to
	 * currentSpriteNames[i]; slots stay null when loading stops early.
	 */
	public static Sprite[] sprites; // All the sprites of this scene
	// [scene][number]
	public static String[][] spriteFileNames =
	{
	    { "arrow.kspr", "baloonBlue.kspr", "baloonPop.kspr", "baloonRed.kspr", "baloonYellow.kspr", "barbwire.kspr", "battery.kspr", "birdie.kspr", "bubble.kspr", "border_bot.kspr", "border_left.kspr", "border_right.kspr", "branches.kspr", "Bush.kspr", "clouds.kspr", "combo_off.kspr", "combo_on.kspr", "cuddlesIntro.kspr", "dust.kspr", "dynamite.kspr", "fan.kspr", "fanblade.kspr", "feather.kspr", "fire.kspr", "firespark.kspr", "fireworks.kspr", "flamethrower.kspr", "flippyBody.kspr", "flippyFace.kspr", "flippyHand.kspr", "flippyHead.kspr", "Flower.kspr", "FlowerCluster.kspr", "font.kspr", "gigglesIntro.kspr", "Grenade.kspr", "GroundBag.kspr", "GroundFront.kspr", "highscore_erase.kspr", "highscore_ok.kspr", "iron.kspr", "jackhammer.kspr", "knife.kspr", "lake.kspr", "laserGadget.kspr", "leafClusters.kspr", "leaves.kspr", "life.kspr", "loading.kspr", "lock_Locked.kspr", "log.kspr", "logs.kspr", "megafon.kspr", "menuCorner.kspr", "numbers.kspr", "button_back.kspr", "button_close.kspr", "button_ok.kspr", "powerline.kspr", "rock.kspr", "saw.kspr", "sign.kspr", "Sky.kspr", "smoke.kspr", "spikes.kspr", "talisman.kspr", "thundercloud.kspr", "toothyIntro.kspr", "torch.kspr", "trap.kspr", "Tree01.kspr", "Tree02.kspr", "Tree03.kspr", "TreesFarBack01.kspr", "TreesFarBack02.kspr", "TreesFarBack03.kspr", "TreeTopBack.kspr", "TreeTopFront.kspr", "TreeTopMid.kspr", "tripwire.kspr", "unlock.kspr" },
	    { "chopper.kspr", "chopperFaces.kspr", "chopperHead.kspr" },
	    { "gigglesBody01.kspr", "gigglesBody02.kspr", "gigglesBody03.kspr", "gigglesBody04.kspr", "gigglesBody05.kspr", "gigglesHeads01.kspr", "gigglesHeads02.kspr", "gigglesHeads03.kspr", "gigglesHeads04.kspr", "gigglesHeads05.kspr", "gore.kspr" },
	    { "cuddlesBody01.kspr", "cuddlesBody02.kspr", "cuddlesBody03.kspr", "cuddlesBody04.kspr", "cuddlesBody05.kspr", "cuddlesHeads01.kspr", "cuddlesHeads02.kspr", "cuddlesHeads03.kspr", "cuddlesHeads04.kspr", "cuddlesHeads05.kspr", "gore.kspr" },
	    { "toothyBody01.kspr", "toothyBody02.kspr", "toothyBody03.kspr", "toothyBody04.kspr", "toothyBody05.kspr", "toothyHeads01.kspr", "toothyHeads02.kspr", "toothyHeads03.kspr", "toothyHeads04.kspr", "toothyHeads05.kspr", "gore.kspr" }
	};

	private static String[] currentSpriteNames; // List of the spritesNames of this scene

	/**
	 * Maps a Java byte in -128..127 to 0..255 by adding 256 to negatives, e.g. -1 becomes 255 and
	 * 64 stays 64.
	 */
	private static int toUnsigned(byte signed)
	{
		if( loadGuard != Config.guardKeys[15] )
			return 0;
		int unsigned = signed;
		if( signed < 0 )
		{
			unsigned += 256;
		}
		return unsigned;
	}

	/**
	 * The scene index picks both a name row of spriteFileNames and the data file at the same index
	 * in BINFILES, so the two lists must stay parallel; sprites are read in name order from that
	 * single stream.
	 */
	public static void loadSprites( int scene )
	{
		if( spriteGuard != Config.guardKeys[17] )
			return;
		// Dropping the previous scene's sprites before the gc call lets their images be freed
		// before the new array and images are allocated.
		sprites = null;
		System.gc();
		currentSpriteNames = spriteFileNames[ scene ];

		sprites = new Sprite[ currentSpriteNames.length ];
		final String[] BINFILES = { "/res/intro.dat", "/res/ingame.dat", "/res/giggles.dat", "/res/cuddles.dat", "/res/toothy.dat" };

		try
		{
			InputStream is = "".getClass().getResourceAsStream( BINFILES[scene] );
			DataInputStream dis = new DataInputStream( is );

			byte[] buffer = new byte[8];
			Sprite sprite = null;

			for( int s = 0; s < currentSpriteNames.length; s++ )
			{
				// Each sprite advances the splash screen's counter and requests a repaint so
				// loading progress shows; exceptions here are swallowed so they cannot stop
				// loading.
				if( FlippysFlyingFrenzy.splashScreen != null )
				{
					try
					{
						FlippysFlyingFrenzy.splashScreen.loadProgress += 1;
						FlippysFlyingFrenzy.canvas.requestRepaint();
						FlippysFlyingFrenzy.collectGarbage();
					} catch( Exception e )
					{
					}
					Thread.yield();
				}

				// For scene 1 and above the game world's progress counter also advances, and a 50
				// ms sleep per sprite gives the repaint a chance to run.
				if( scene >= 1 )
				{
					FlippysFlyingFrenzy.gameWorld.loadProgress++;
					FlippysFlyingFrenzy.canvas.requestRepaint();
					try
					{
						Thread.sleep( 50 );
					} catch( Exception e )
					{
						System.out.println( "Error during loading" );
					}
				}

				// Each sprite record starts with an 8-byte header: byte 2 is the frame count, byte
				// 3 the type, bytes 4-5 and 6-7 the big-endian width and height.
				readFully( dis, buffer );
				int spriteType = toUnsigned( buffer[3] );
				// Only type 0x11 is decoded into frames.
				if( spriteType == 0x11 )
				{
					int frames = toUnsigned( buffer[2] );
					// Two bytes combine high first, e.g. 0x01 and 0x40 give (1 << 8) + 64 = 320.
					int width = (toUnsigned( buffer[4] ) << 8) + toUnsigned( buffer[5] );
					int height = (toUnsigned( buffer[6] ) << 8) + toUnsigned( buffer[7] );
					sprite = new Sprite();
					sprite.frames = new Image[ frames ];
					sprite.width = width;
					sprite.height = height;
					for( int f = 0; f < frames; f++ )
					{
						// Read size
						int b1 = toUnsigned( (byte) is.read() );
						int b2 = toUnsigned( (byte) is.read() );
						int b3 = toUnsigned( (byte) is.read() );
						int b4 = toUnsigned( (byte) is.read() );
						// Each frame is preceded by a 4-byte big-endian length read from the
						// underlying stream, e.g. 0, 0, 2, 0 gives 512 bytes of image data.
						int length = (b1 << 24) + (b2 << 16) + (b3 << 8) + b4;

						byte[] imageData = new byte[ length ];
						readFully( dis, imageData );
						// Image.createImage decodes the whole byte array into one frame.
						sprite.frames[ f ] = Image.createImage( imageData, 0, imageData.length );
					}
				} else
				{
					System.out.println( "Unknown sprite" );
				}

				sprites[ s ] = sprite;
			}
			// On an exception the stack trace is printed and sprites keeps the entries read so
			// far, with the rest null.
			closeStream( dis );
		} catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Linear search for an exact name in the current scene's list; returns the sprite at the same
	 * index, or prints a message and returns null when the name is not in this scene.
	 */
	public static Sprite findSprite( String spriteName )
	{
		if( loadGuard != Config.guardKeys[15] )
			return null;
		int id;
		for( id = 0; id < currentSpriteNames.length; id++ )
		{
			if( spriteName.equals( currentSpriteNames[ id ] ) )
				break;
		}

		if( id < currentSpriteNames.length )
			return sprites[ id ];
		else
		{
			System.out.println( spriteName + " not found." );
			return null;
		}
	}

	/**
	 * Opens a file under /res/ as a data stream; returns null when the guard differs or opening
	 * throws.
	 */
	private static DataInputStream openResource( String name )
	{
		if( streamGuard != Config.guardKeys[16] )
			return null;
		InputStream is;
		try
		{
			is = "".getClass().getResourceAsStream( "/res/" + name );
			return new DataInputStream( is );
		} catch( Exception e )
		{
		}
		return null;
	}

	private static boolean closeStream( DataInputStream stream )
	{
		if( spriteGuard != Config.guardKeys[17] )
			return false;
		try
		{
			stream.close();
			return true;
		} catch( Exception e )
		{
		}
		return false;
	}

	/**
	 * Repeats read until the buffer is full or the stream reports its end, since one read may
	 * return fewer bytes than requested.
	 */
	private static boolean readFully( DataInputStream stream, byte[] buffer )
	{
		if( streamGuard != Config.guardKeys[16] )
			return false;
		int read;
		int offset = 0;
		try
		{
			do
			{
				read = stream.read( buffer, offset, buffer.length - offset );
				offset += read;
			} while( read != -1 && offset < buffer.length );
			return true;
		} catch( Exception e )
		{
		}
		return false;
	}

	// Bitwise integer square root
	public static long integerSqrt( long x )
	{
		if( spriteGuard != Config.guardKeys[17] )
			return 0;
		// For x from 0 to 2^32 - 1 this yields floor(sqrt(x)): bit walks powers of four down from
		// 2^30, and when trial fits it is subtracted and bit joins the root. E.g. x = 16: only bit
		// 16 fits, root becomes 16, then halves twice to 4.
		long root = 0;
		for( long bit = 0x40000000L; bit != 0; bit >>= 2 )
		{
			long trial = root + bit;
			root >>= 1;
			if( trial <= x )
			{
				x -= trial;
				root += bit;
			}
		}
		return root;
	}

	/**
	 * Newton's method starting from n / 2 for at most sqrtIterations steps, stopping early only
	 * when the estimate reaches 0, so n of 0 or 1 returns 0 and large n may return before
	 * converging.
	 */
	public static long newtonSqrt( long n )
	{
		if( loadGuard != Config.guardKeys[ 15 ] )
			return 0;
		long i = n >> 1;
		for( int s = 0; s < sqrtIterations && i != 0; s++ )
		{
			// Java uses only the low six bits of a long shift count, so with sqrtShift 32 the
			// shift by 64 leaves n unchanged and each step is i = (i + n / i) / 2; e.g. n = 100
			// goes 50, 26, 14, 10, 10.
			i = (i + ((n << (sqrtShift * 2)) / i)) >> 1;
		}
		return i;
	}

	private static int sqrtIterations = 8;
	private static int sqrtShift = 32;

	/**
	 * Does nothing when the vibra setting is 0; otherwise vibrates for ms only if totaltime is
	 * more than 8 past the last vibration, e.g. with last 100, 108 is skipped and 109 vibrates and
	 * becomes the new last.
	 */
	public static void vibrate( int ms, int totaltime )
	{
		if( vibraGuard != Config.guardKeys[14] )
			return;
		if( Settings.getSetting( "vibra" ) == 0 )
			return;
		try
		{
			if( totaltime - lastVibrateTime > 8 )
			{
				Display.getDisplay( game ).vibrate( ms );
				lastVibrateTime = totaltime;
			}
		} catch( Exception e )
		{
		}
	}

	/**
	 * Reads a 4-byte big-endian int; an EOFException at the end of the stream propagates, which is
	 * how loadLevel detects the end of a level.
	 */
	private static int readInt( DataInputStream stream ) throws IOException
	{
		if( spriteGuard != Config.guardKeys[17] )
			return 0;
		return stream.readInt();
	}

	public static short[] sineTable =
	{ 0, 4, 8, 13, 17, 22, 26, 31, 35, 39, 44, 48, 53, 57, 61, 65, 70, 74, 78, 83, 87, 91, 95, 99, 103, 107, 111, 115, 119, 123, 127, 131, 135, 138, 142, 146, 149, 153, 156, 160, 163, 167, 170, 173, 177, 180, 183, 186, 189, 192, 195, 198, 200, 203, 206, 208, 211, 213, 216, 218, 220, 223, 225, 227, 229, 231, 232, 234, 236, 238, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 251, 252, 253, 253, 254, 254, 254, 254, 254, 255, 254, 254, 254, 254, 254, 253, 253, 252, 251, 251, 250, 249, 248, 247, 246, 245, 243, 242, 241, 239, 238, 236, 234, 232, 231, 229, 227, 225, 223, 220, 218, 216, 213, 211, 208, 206, 203, 200, 198, 195, 192, 189, 186, 183, 180, 177, 173, 170, 167, 163, 160, 156, 153, 149, 146, 142, 138, 135, 131, 127, 123, 119, 115, 111, 107, 103, 99, 95, 91, 87, 83, 78, 74, 70, 65, 61, 57, 53, 48, 44, 39, 35, 31, 26, 22, 17, 13, 8, 4, 0, -4, -8, -13, -17, -22, -26, -31, -35, -39, -44, -48, -53, -57, -61, -65, -70, -74, -78, -83, -87, -91, -95, -99, -103, -107, -111, -115, -119, -123, -127, -131, -135, -138, -142, -146, -149, -153, -156, -160, -163, -167, -170, -173, -177, -180, -183, -186, -189, -192, -195, -198, -200, -203, -206, -208, -211, -213, -216, -218, -220, -223, -225, -227, -229, -231, -232, -234, -236, -238, -239, -241, -242, -243, -245, -246, -247, -248, -249, -250, -251, -251, -252, -253, -253, -254, -254, -254, -254, -254, -255, -254, -254, -254, -254, -254, -253, -253, -252, -251, -251, -250, -249, -248, -247, -246, -245, -243, -242, -241, -239, -238, -236, -234, -232, -231, -229, -227, -225, -223, -220, -218, -216, -213, -211, -208, -206, -203, -200, -198, -195, -192, -189, -186, -183, -180, -177, -173, -170, -167, -163, -160, -156, -153, -149, -146, -142, -138, -135, -131, -127, -123, -119, -115, -111, -107, -103, -99, -95, -91, -87, -83, -78, -74, -70, -65, -61, -57, -53, -48, -44, -39, -35, -31, -26, -22, -17, -13, -8, -4 };

	/**
	 * Each guard must equal its Config.guardKeys entry, 14 to 17 in this order, or the methods that
	 * check it return early or return a default.
	 */
	public static int vibraGuard = 21940;
	public static int loadGuard = 11986;
	public static int streamGuard = 27587;
	public static int spriteGuard = 37941;

	/**
	 * Reads /res/REAL-LEVEL followed by the number: a header of seven ints, of which only the
	 * second, the distance limit, is kept, then object records until end of file.
	 */
	public static void loadLevel( int number ) throws IOException
	{
		if( vibraGuard != Config.guardKeys[14] )
			return;
		DataInputStream stream = openResource( "REAL-LEVEL" + number );
		readInt( stream );
		GameScene.distanceLimit = readInt( stream );
		readInt( stream );
		readInt( stream );
		readInt( stream );
		readInt( stream );
		readInt( stream );
		boolean addrope = false;
		int[] parms = new int[ 6 ];
		int i = 0;
		// Records are three ints unless the second is negative, which makes the record six ints
		// whose last four go to spawnObject. E.g. 5, 120, 40 calls spawnObject(5, 120, 40, -1,
		// -1); 7, -1, 200, 30, 10, 20 calls spawnObject(7, 200, 30, 10, 20).
		while( true )
		{
			try
			{
				parms[ i ] = readInt( stream );
				if( i == 1 && parms[ 1 ] < 0 )
				{
					addrope = true;
				}
				if( !addrope && i == 2 )
				{
					// Type 101 in a three-int record spawns a hazard from its second value alone.
					if( parms[ 0 ] == 101 )
					{
						GameScene.spawnHazard( parms[ 1 ] );
					} else
						GameScene.spawnObject( (byte) parms[ 0 ], parms[ 1 ], parms[ 2 ], -1, -1 );
				}
				if( addrope && i == 5 )
				{
					GameScene.spawnObject( (byte) parms[ 0 ], parms[ 2 ], parms[ 3 ], parms[ 4 ], parms[ 5 ] );
				}
				i++;
				if( !addrope )
				{
					i %= 3;
				} else
				{
					i %= 6;
				}
				// Clearing addrope when i wraps to 0 makes the next record start as a three-int
				// one again.
				if( i == 0 )
				{
					addrope = false;
				}
			} catch( EOFException e )
			{
				// End of file is the normal end of a level, so the stream is closed and loading
				// returns; other exceptions are printed and reading goes on.
				System.out.println( "end of file reached" );
				closeStream( stream );
				return;
			} catch( Exception e )
			{
				System.out.println( "ERROR during loading: " + e.getMessage() );
				e.printStackTrace();
			}
		}
	}
}
