import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
	public static GloftCSIN		midlet;
	public static GameCanvas	instance;

	public static Thread	gameThread;

	private static Graphics gr;

	private static final int FPS			= 15;
	/**
	 * Integer division gives 66 ms per frame, so the real rate is about 15.15 fps.
	 */
	private static final int MSPF 			= 1000 / FPS;

	private static int frameCount = 0;
	private static int dt = 0;
	private static long time = 0L;
	private static boolean limitFrameRate = true;

	private static int s_stack_size;
	private static int[] s_listFlag ;
	private static int[] listAddr ;
	private static int curSize;

	private static boolean canvasFlag = false;

	private static BitmapFont[] fonts	= new BitmapFont[ 1 ];

	private static int frameX;
	private static int frameY;
	private static int baseY;
	private static int accumX;
	private static int accumY;

	private static boolean softKeysDirty;
	private static byte softKeyMode;
	private static byte[] dataBuffer;
	private static byte[] paletteData;
	private static Graphics backBuffer;

	public static int stateId;
	public static int lastStateId;

	private static BitmapFont[] extraFonts;
	private static int selection;
	private static int scroll;
	private static int itemCount;
	private static int timer;
	private static int mode;

	private static byte[] inputData;
	private static short[] charTable;
	private static short[][] itemTable;
	private static short[] charStats;
	private static short[] tileInfo;
	private static short stateFlags;
	private static byte currentLang;
	private static Display display;
	public static boolean refreshRequested;
	private static int[] buffer;
	private static int[] backbuffer;
	private static Image bufferImage;
	private static Graphics bufferGraphics;
	private static byte[] tempBytes;
	private static byte[][] chunks;
	public static Actor[] entities;
	private static long[][] bridgeData;
	private static int listCount;
	private static byte[] blink_PRE;
	private static byte[][] frames_ICON;
	private static boolean[] flags_ICON;
	private static boolean recording;
	private static boolean finger;
	private static boolean extrass;
	private static int inputRepeat;
	private static int tileTarget;
	public static boolean overrideTiles;
	private static int[] tileStates;
	private static boolean dialogOpen;

	public final void run()
	{
		// Seeds the clock on the first call so the first dt is near zero instead of the whole
		// epoch.
		if( time <= 0L )
		{
			time = System.currentTimeMillis();
		}

		if( gameThread != null )
		{
			long now;
			dt = (int)((now = System.currentTimeMillis()) - time);
			time = now;

			int wait;
			if( limitFrameRate && dt < MSPF && (wait = MSPF - dt) > 0 )
			{
				try
				{
					Thread.sleep(wait);
					// Moves time to when the sleep was due to end, so the next dt includes the
					// sleep.
					time = now + wait;
					dt += wait;
				}
				catch(Exception ex){}
			}

			repaint();
			serviceRepaints();

			try
			{
				long interval;
				// Pads the rest of the frame after painting, measured from the adjusted time.
				if( (interval = System.currentTimeMillis() - time) < (long)MSPF )
				{
					Thread.sleep((long)MSPF - interval);
				}
			}
			catch(Exception ex){}

			// The loop keeps going by queueing itself again, and only while gameThread is
			// non-null.
			display.callSerially(this);

			return;
		}

		// Clearing gameThread (as key sequence 1 does) ends the loop and destroys the midlet here.
		midlet.destroyApp(true);
	}

	public final void paint(Graphics graphics)
	{
		frameX = accumX;
		frameY = baseY;
		accumX = 0;
		accumY = 0;

		// advance each key sequence; a completed sequence toggles its flag
		for (int i = 0; i < 16; i++)
		{
			if( frames_ICON[i] == null )
				continue;

			// The value at the current position is a bit index, tested as a one-bit mask. A wrong
			// key while any is held restarts the sequence.
			if( isMenuActive(1 << frames_ICON[i][blink_PRE[i]]) == true )
			{
				blink_PRE[i]++;
				if( blink_PRE[i] >= frames_ICON[i].length )
				{
					flags_ICON[i] = !flags_ICON[i];
					blink_PRE[i] = 0;
				}
			}
			else if( hasAnyMenu() == true )
			{
				blink_PRE[i] = 0;
			}
		}

		if( flags_ICON[0] == true )
		{
			finger = !finger;
			flags_ICON[0] = false;
		}

		if( flags_ICON[1] == true )
		{
			resetSaveData();
			saveRecords();
			gameThread = null;
		}

		if( flags_ICON[2] == true )
		{
			// The top bit of a stack entry is a flag, and the low 31 bits are the state id.
			if( (s_listFlag[s_stack_size] & 0x7FFFFFFF) == 18 )
				showHint(true, 520);

			flags_ICON[2] = false;
		}

		if( flags_ICON[3] == true )
		{
			if( stateId == 0 )
			{
				for (int i = 0; i < charStats.length / 12; i++)
					charStats[i * 12] = 2;

				for (int i = 0; i < entities.length; i++)
				{
					Actor e = entities[i];

					final short itemId = (short)e.values[1];

					switch( itemId )
					{
						case 48:
						case 19:
						case 4:
						case 39:
							setEntryState(lastStateId, e.id, 6, itemId, true);
							break;
					}
				}

				selectTarget();
			}
			flags_ICON[3] = false;
		}

		if( flags_ICON[4] == true )
		{
			if( dialogOpen == true )
				stateFlags |= 32;

			flags_ICON[4] = false;
		}

		if( flags_ICON[5] == true )
		{
			for (int i = 0; i < tileInfo.length / 6; i++)
				setTileState(i * 6, 1);

			buildVisibleList();

			flags_ICON[5] = false;

			writeSection(7);
		}

		if( flags_ICON[6] == true )
		{
			for (int i = 2; i < charTable.length / 3; i++)
			{
				final short pskills = charTable[i * 3];

				// Only records 4 to 98 whose low byte has neither bit 4 nor bit 2 set. 516 is
				// 0x204: bit 4 plus 0x200 in the high nibble. A 0x400 nibble is kept instead.
				if( i > 3 && i < 99 && (pskills & 0xFF & 4) != 4 && (pskills & 0xFF & 2) != 2 )
				{
					if( (pskills & 0xF00) != 1024 )
						charTable[i * 3] = (short)516;
					else
						charTable[i * 3] = (short)(4 | (pskills & 0xF00));
				}
			}

			flags_ICON[6] = false;

			writeSection(8);
			writeSection(9);
		}

		if( flags_ICON[7] == true )
		{
			for (int i = 2; i < charTable.length / 3; i++)
			{
				if( i > 99 && i < 104 )
					charTable[i * 3] = 4;
			}

			extrass = true;

			flags_ICON[7] = false;

			writeSection(8);
			writeSection(9);
		}

		if( flags_ICON[8] == true )
		{
			for (int i = 0; i < charTable.length / 3; i++)
			{
				// The short is sign-extended, so an upper byte of 0xFF shifts to -1, which marks a
				// record with no item table.
				final int type = charTable[(i * 3) + 1] >> 8;

				if( type != -1 )
				{
					for (short j = 10; j < itemTable[type].length / 2; j++)
					{
						// Entries come in pairs. Starting at pair 10, the low byte of each pair's
						// first short is set to 1.
						itemTable[type][j << 1] &= ~0xFF;
						itemTable[type][j << 1] |= 1;
					}
				}
			}

			flags_ICON[8] = false;

			writeSection(8);
			writeSection(9);
		}

		if( flags_ICON[9] == true )
		{
			runConditionsA(bridgeData, -1L, -1);
			flags_ICON[9] = false;
		}

		if( flags_ICON[10] == true )
		{
			// currentLang is set only for the load, then reset to -1 before saving.
			currentLang = 2;
			loadSave();
			disableAll();
			currentLang = -1;
			saveRecords();
			flags_ICON[10] = false;
		}
		if( flags_ICON[11] == true )
		{
			currentLang = 3;
			loadSave();
			disableAll();
			currentLang = -1;
			saveRecords();
			flags_ICON[11] = false;
		}
		if( flags_ICON[12] == true )
		{
			currentLang = 4;
			loadSave();
			disableAll();
			currentLang = -1;
			saveRecords();
			flags_ICON[12] = false;
		}
		if( flags_ICON[13] == true )
		{
			recording = true;
			flags_ICON[13] = false;
		}
		if( CanvasSetup.isLoaded() == true )
		{
			if( flags_ICON[14] == true )
				flags_ICON[14] = false;
		}
		if( flags_ICON[15] == true )
		{
			flags_ICON[15] = false;
		}

		gr = bufferGraphics;
		runStateAction(s_stack_size, 2);
		runStateAction(s_stack_size, 3);

		if( buffer == null )
		{
			// 36608 = 176 * 208. The back buffer holds the 2x frame, 352 * 416, which is four
			// times as many pixels.
			buffer = new int[36608];
			backbuffer = new int[buffer.length << 2];
		}

		if( bufferImage != null )
		{
			try
			{
				bufferImage.getRGB(buffer, 0, 176, 0, 0, 176, 208);

				// scale the 176x208 frame up 2x: double each pixel, then copy the row below
				for (int row = 0; row < 208; row++)
				{
					int src = row * 176;
					// Each source row fills two output rows of 352, so dst = src * 4. Row 1 gives
					// src 176 and dst 704.
					int dst = src << 2;
					for (int col = 0; col < 176; col++)
					{
						int pixel = buffer[src + col];
						backbuffer[dst + (col << 1)] = pixel;
						backbuffer[dst + (col << 1) + 1] = pixel;
					}
					System.arraycopy(backbuffer, dst, backbuffer, dst + 352, 352);
				}
			}
			catch(ArrayIndexOutOfBoundsException ex)
			{
				System.out.println("Error !!!");
			}
			drawPixels(graphics, backbuffer, 0, 352, 0, 0, 352, 416, false);
		}

		// The indicator blinks, drawn only during the second half of each 2-second period.
		if( recording == true && time % 2000L > 1000L )
		{
			gr.setClip(0, 0, 176, 208);
			gr.setColor(0xFF0000);
			gr.fillArc(86, 1, 3, 3, 0, 360);
			gr.drawString("Rec", 88, 7, Graphics.HCENTER | Graphics.BASELINE);
		}

		frameCount++;
		if( refreshRequested )
		{
			refreshRequested = false;

			clearInput();

			if( overrideTiles )
			{
				if( tileStates != null )
				{
					for (int i = 0; i < tileStates.length; i++)
						tileStates[i] = 6;
				}

				applyTiles(tileTarget, tileStates);
			}

			clearInput();

			runStateAction(s_stack_size, 7);

			// Resolving needs a non-negative target, and it runs only after state action 7.
			if( overrideTiles && tileTarget >= 0 && tileStates != null )
				resolveTiles(tileTarget, tileStates);
		}
	}

	private static void drawIconBar()
	{
		backBuffer.setClip(0, 192, 176, 16);
		backBuffer.setColor(0);
		backBuffer.fillRect(0, 192, 176, 16);

		applyFontGlyph(fonts[0], 0);
		gr.setClip(0, 193, 176, 15);

		if( dataBuffer != null )
		{
			fonts[0].setMode(softKeyMode);
			fonts[0].drawText(gr, dataBuffer, 1, 206, 36);
		}

		if( paletteData != null )
		{
			fonts[0].setMode(softKeyMode);
			fonts[0].drawText(gr, paletteData, 175, 206, 40);
		}

		softKeysDirty = false;
	}

	private static void setIcons(
		int	softKeyRight   ,
		int	softKeyLeft
	)
	{
		byte[]	left, right;
		// Only the low 16 bits count, so both -1 and 0xFFFF mean no label.
		right = ((short)softKeyRight) != -1 ? getChunk( (short)softKeyRight ) : null;
		left = ((short)softKeyLeft) != -1 ? getChunk( (short)softKeyLeft ) : null;

		// The bar is marked dirty only when a label reference changes, not its contents.
		if( dataBuffer != left || paletteData != right )
			softKeysDirty = true;

		dataBuffer = left;
		paletteData = right;
	}

	private static int readUint16LE(byte[] data, int offset)
	{
		// Bytes 0x34, 0x12 give 0x1234.
		return (data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8);
	}

	private static int readInt32BE(byte[] data, int offset)
	{
		return ((data[offset] & 0xFF) << 24) + ((data[offset + 1] & 0xFF) << 16)
				+ ((data[offset + 2] & 0xFF) << 8) + (data[offset + 3] & 0xFF);
	}

	private static int readInt32LE(byte[] data, int offset)
	{
		return ((data[offset + 3] & 0xFF) << 24) + ((data[offset + 2] & 0xFF) << 16)
				+ ((data[offset + 1] & 0xFF) << 8) + (data[offset] & 0xFF);
	}

	/**
	 * Returns the offset just past the written bytes, so writes can be chained.
	 */
	private static int writeInt32BE(byte[] data, int offset, int val)
	{
		data[offset] = (byte)(val >>> 24);
		data[offset + 1] = (byte)(val >> 16);
		data[offset + 2] = (byte)(val >> 8);
		data[offset + 3] = (byte)val;

		return offset + 4;
	}

	private static int writeInt16LE(byte[] data, int offset, int val)
	{
		data[offset] = (byte)val;
		data[offset + 1] = (byte)(val >> 8);
		return offset + 2;
	}

	private static short[] readShortArray(DataInputStream dis, int multi)
	{
		try
		{
			// The stored count is multiplied by multi. A negative count, or a failed read of the
			// count, returns null.
			short[] arr = new short[dis.readInt() * multi];

			// a short read keeps what was read so far
			try
			{
				for (int i = 0; i < arr.length; i++)
					arr[i] = dis.readShort();
			}
			catch(Exception ex){}

			return arr;
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	private static int[] readIntArray(DataInputStream dis, int multi)
	{
		try
		{
			int[] arr = new int[dis.readInt()];

			// a short read keeps what was read so far
			try
			{
				for (int i = 0; i < arr.length; i++)
					arr[i] = dis.readInt();
			}
			catch(Exception ex){}

			return arr;
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	private static byte[] readByteArray(DataInputStream dis, int n)
	{
		try
		{
			byte[] arr = new byte[dis.readInt()];
			dis.readFully(arr);
			return arr;
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	/**
	 * Before a new state goes on top, a flagged top entry has its flag cleared and runs action 4.
	 * The new entry then runs action 0.
	 */
	private static void pushState(int state)
	{
		if( s_stack_size >= 0 && (s_listFlag[s_stack_size] & 0x80000000) != 0 )
		{
			s_listFlag[s_stack_size] &= 0x7FFFFFFF;
			runStateAction(s_stack_size, 4);
		}

		s_listFlag[++s_stack_size] = state;
		// Saves curSize one slot above the new level so popState can restore it.
		listAddr[s_stack_size + 1] = curSize;
		runStateAction(s_stack_size, 0);
	}

	private static void popState()
	{
		if( (s_listFlag[s_stack_size] & 0x80000000) != 0 )
		{
			s_listFlag[s_stack_size] &= 0x7FFFFFFF;
			runStateAction(s_stack_size, 4);
		}

		// Action 1 runs before the slot is cleared to -1.
		runStateAction(s_stack_size, 1);
		s_listFlag[s_stack_size--] = -1;
		curSize = listAddr[s_stack_size + 1];
	}

	private static void replaceState(int state, boolean resetStack)
	{
		if( s_stack_size >= 0 )
			popState();

		if( resetStack )
		{
			// Empties the stack so the pushed state becomes the only entry.
			while( s_stack_size >= 0 )
				popState();
		}

		pushState(state);
	}

	public static final void popUntil(int state)
	{
		// Never pops the bottom entry. It stops at the first entry whose id matches.
		while( s_stack_size > 0 && (s_listFlag[s_stack_size] & 0x7FFFFFFF) != state )
			popState();
	}

	private static int currentStateId()
	{
		// Assumes the stack is not empty.
		return s_listFlag[s_stack_size] & 0x7FFFFFFF;
	}
}
