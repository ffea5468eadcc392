/*
 * Loads a binary sprite-font resource into parallel arrays and draws from them. The arrays hold
 * glyphs (bitmaps or coloured rectangles), frame elements that place a glyph or a nested frame at
 * a pivot, frames that list runs of elements, and parts that pick frames with offsets and flip
 * flags. Drawing runs drawPart → drawFrame → drawElement → drawGlyph; bitmap pixels come from a
 * per-layer cache filled by cacheLayer, or are decoded on demand into one shared static buffer.
 * Text maps each byte through ASCII_TABLE or EXT_TABLE to an element of frame 0, and measureRange
 * walks text the same way. The graphics target, clip bounds and text range are static, so they are
 * shared by every instance, and setGraphics must run before anything is drawn.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

final class BitmapFont
{
	/**
	 * Shared by all instances; setGraphics sets it, and each public draw entry calls setGraphics
	 * before drawing.
	 */
	private static Graphics			gFONT;
	private static DirectGraphics	gDIRECT;

	/**
	 * Width of the widest line found by the last measureText, with one trailing char gap taken
	 * off.
	 */
	static int						maxWidth;
	/**
	 * Total text height: one glyph-0 height plus lineSpacing and glyph-0 height for each line
	 * break that measureRange counts.
	 */
	private static int				lineHeight;

	/**
	 * Maps a byte below 0x80 to an element index; text drawing passes it to drawElement with frame
	 * 0.
	 */
	static byte[]					ASCII_TABLE;
	/**
	 * Same role as ASCII_TABLE for the second byte of two-byte sequences, indexed with an offset
	 * that depends on the lead byte.
	 */
	static byte[]					EXT_TABLE;

	/**
	 * When a bound is 0 or more, drawing and measuring use only bytes from rangeStart up to but
	 * not including rangeEnd; -1 means the start or end of the string.
	 */
	static int						rangeStart,
									rangeEnd;

	/**
	 * Decode buffer shared by all instances. getPixels returns it, so its contents are valid only
	 * until the next decode, and a glyph's width times height must fit in 5120 shorts.
	 */
	private static short[]			PIXELS;

	/** Alternate glyph widths used for special accented chars. */
	static byte[]					ATLAS;

	/**
	 * Bounds accumulator (min x, min y, max x, max y); while drawClip is 1, drawGlyph only widens
	 * these and draws nothing.
	 */
	private static int				xClip, yClip, xClip1, yClip1, drawClip;

	/**
	 * rangeStart and rangeEnd start at -1 (whole string), and drawClip at 0 (real drawing).
	 */
	static
	{
		int[] order = { 0, 2, 1, 3, 5, 7, 4, 6 };
		rangeStart = -1;
		rangeEnd = -1;
		PIXELS = new short[ 5120 ];
		ATLAS = new byte[ 35 ];
		drawClip = 0;
	}

	/**
	 * savedLayer holds the palette layer that was active when the outermost drawStringEx call
	 * began, so the call can restore it.
	 */
	private int					lineSpacing = 0,
								savedLayer;

	/**
	 * True while a drawStringEx call is in progress, so nested calls leave savedLayer alone.
	 */
	private boolean				layerSaved;

	/**
	 * Extra pixels added after every character advance.
	 */
	private int					charGap = 1;

	/**
	 * flags bits choose optional or wide fields in loadFont: 0x20 glyph positions, 0x400 16-bit
	 * pivots, 0x40000 16-bit part offsets, 0x1000000 palette and pixel section. indexMask and
	 * indexShift are used only by the 0x64F0 decoder.
	 */
	private int					glyphCount,
								flags,
								paletteCols,
								currentLayer,
								indexMask,
								indexShift;

	/**
	 * Number of palettes read; a layer number selects one palette.
	 */
	int							layerCount;
	/**
	 * Set once any 4444 palette colour has an alpha nibble other than 0xF; it is passed to
	 * drawPixels for every glyph.
	 */
	boolean						hasAlpha;

	/**
	 * One palette per layer, each paletteCols 4444 colours; there are ten slots.
	 */
	short[][]					paletteCache;
	/**
	 * Indexed [layer][glyph]; filled by cacheLayer, and a null entry makes drawGlyph decode that
	 * glyph instead.
	 */
	private short[][][]			pixelCache;

	/**
	 * frameCount and frameStart give each frame's element count and first element index;
	 * animationStart gives each part's first subframe; pivots are per element, part offsets per
	 * subframe.
	 */
	private short[]				glyphXPos,
								glyphYPos,
								frameCount,
								frameStart,
								pivotX,
								pivotY,
								animationStart,
								partOffsetX,
								partOffsetY;

	/**
	 * byteFrameElements and frameIndices hold the low 8 bits of ids whose bits 8 and 9 come from
	 * the top two bits of transCache and partFlags.
	 */
	private byte[]				pGlyphWidth,
								pGlyphType,
								byteFrameElements,
								transCache,
								animationData,
								frameIndices,
								indices,
								partFlags;

	byte[]						pGlyphHeight;

	/**
	 * ARGB int for rectangle glyphs, read little-endian after the 0xFF or 0xFE marker.
	 */
	private int[]				glyphColors;

	/**
	 * Compression code that picks the decoder in getPixels.
	 */
	private short				compr;

	/**
	 * Compressed pixel blocks of all glyphs joined together; offsets[g] is the start of glyph g's
	 * block. clearPixelData releases both.
	 */
	byte[]						pixelData;
	int[]						offsets;


	/**
	 * Load font data from a byte stream and decode it into internal data structures.
	 *
	 * @param stream Font data.
	 * @param i Read position.
	 */
	final void loadFont( byte stream[], int i )
	{
		// Any exception, for example from reading past the end of a short stream, is caught here;
		// every field assigned before it keeps its value.
		try
		{
			System.gc();

			// Header fields are read from fixed offsets; the cursor skips past them.
			i += 2;
			// flags and glyphCount are read at fixed offsets 2–7, whatever i is. Starting from i =
			// 0, the cursor ends at 8, just past glyphCount.
			flags = ( stream[ 2 ] & 0xFF ) + ( ( stream[ 3 ] & 0xFF ) << 8 ) + ( ( stream[ 4 ] & 0xFF ) << 16 ) + ( ( stream[ 5 ] & 0xFF ) << 24 );
			glyphCount = ( stream[ 6 ] & 0xFF ) + ( ( stream[ 7 ] & 0xFF ) << 8 );
			i += 6;

			int c = 0;

			// Glyph x/y arrays exist only when flag 0x22 is set, and they are read only for bitmap
			// glyphs when 0x20 is set.
			if( glyphCount > 0 )
			{
				if( ( flags & 0x22 ) != 0 )
				{
					glyphXPos = new short[ glyphCount ];
					glyphYPos = new short[ glyphCount ];
				}

				pGlyphWidth = new byte[ glyphCount ];
				pGlyphHeight = new byte[ glyphCount ];
				pGlyphType = new byte[ glyphCount ];
				glyphColors = new int[ glyphCount ];

				for( c = 0; c < glyphCount; c++ )
				{
					// A 0xFF or 0xFE marker byte is followed by a 4-byte little-endian colour;
					// with no marker the glyph is a bitmap and no byte is used up here.
					if ( ( stream[ i ] & 0xFF ) == 0xFF )
					{
						i++;

						// Outlined rectangle.
						pGlyphType[ c ] = 1;
						glyphColors[ c ] = ( ( stream[ i ] & 0xFF ) ) + ( ( stream[ i + 1 ] & 0xFF ) << 8 ) + ( ( stream[ i + 2 ] & 0xFF ) << 16 ) + ( ( stream[ i + 3 ] & 0xFF ) << 24 );
						i += 4;
					}
					else if ( ( stream[ i ] & 0xFF ) == 0xFE )
					{
						i++;

						// Filled rectangle.
						pGlyphType[ c ] = 2;
						glyphColors[ c ] = ( stream[ i ] & 0xFF ) + ( ( stream[ i + 1 ] & 0xFF ) << 8 ) + ( ( stream[ i + 2 ] & 0xFF ) << 16 ) + ( ( stream[ i + 3 ] & 0xFF ) << 24 );
						i += 4;
					}
					else
						pGlyphType[ c ] = 0;

					if ( pGlyphType[ c ] == 0 && ( flags & 0x20 ) != 0 )
					{
						glyphXPos[ c ] = ( short )( ( stream[ i++ ] & 0xFF ) + ( ( stream[ i++ ] & 0xFF ) << 8 ) );
						glyphYPos[ c ] = ( short )( ( stream[ i++ ] & 0xFF ) + ( ( stream[ i++ ] & 0xFF ) << 8 ) );
					}

					// Stored as signed bytes; readers mask them with 0xFF, so sizes range from 0
					// to 255.
					pGlyphWidth[ c ] = stream[ i++ ];
					pGlyphHeight[ c ] = stream[ i++ ];
				}
			}

			// Each element record holds a glyph id byte, an x/y pivot (two signed bytes, or two
			// 16-bit values with flag 0x400) and a flag byte.
			int elems = ( stream[ i++ ] & 0xFF ) + ( ( stream[ i++ ] & 0xFF ) << 8 );
			if ( elems > 0 )
			{
				byteFrameElements = new byte[ elems ];
				pivotX = new short[ elems ];
				pivotY = new short[ elems ];
				transCache = new byte[ elems ];

				for( c = 0; c < elems; c++ )
				{
					// Glyph id of the element.
					byteFrameElements[ c ] = stream[ i++ ];

					if( ( flags & 0x400 ) != 0 )
					{
						pivotX[ c ] = ( short )( ( stream[ i++ ] & 0xFF ) + ( ( stream[ i++ ] & 0xFF ) << 8 ) );
						pivotY[ c ] = ( short )( ( stream[ i++ ] & 0xFF ) + ( ( stream[ i++ ] & 0xFF ) << 8 ) );
					}
					else
					{
						// The byte form sign-extends, so a stored 0xFE is a pivot of -2.
						pivotX[ c ] = stream[ i++ ];
						pivotY[ c ] = stream[ i++ ];
					}

					// Bits 6–7 become bits 8–9 of the id, 0x10 marks a nested frame, and the low 4
					// bits are flip bits XORed into the anchor.
					transCache[ c ] = stream[ i++ ];
				}
			}

			int frames = ( stream[ i++ ] & 0xFF ) + ( ( stream[ i++ ] & 0xFF ) << 8 );
			if( frames > 0 )
			{
				frameCount = new short[ frames ];
				frameStart = new short[ frames ];

				for( c = 0; c < frames; c++ )
				{
					frameCount[ c ] = ( short )( ( stream[ i++ ] & 0xFF ) + ( ( stream[ i++ ] & 0xFF ) << 8 ) );
					frameStart[ c ] = ( short )( ( stream[ i++ ] & 0xFF ) + ( ( stream[ i++ ] & 0xFF ) << 8 ) );
				}

				// After the frame table, a further four bytes per frame are skipped and not
				// stored.
				i += ( frames << 2 );
			}

			// Subframe records: frame id byte, index byte, x/y offset (signed bytes, or 16-bit
			// with flag 0x40000), then a flag byte.
			int subframes = ( stream[ i++ ] & 0xFF ) + ( ( stream[ i++ ] & 0xFF ) << 8 );
			if( subframes > 0 )
			{
				frameIndices = new byte[ subframes ];
				indices = new byte[ subframes ];
				partOffsetX = new short[ subframes ];
				partOffsetY = new short[ subframes ];
				partFlags = new byte[ subframes ];

				for( c = 0; c < subframes; c++ )
				{
					frameIndices[ c ] = stream[ i++ ];
					indices[ c ] = stream[ i++ ];

					if( ( flags & 0x40000 ) != 0 )
					{
						partOffsetX[ c ] = ( short )( ( stream[ i++ ] & 0xFF ) + ( ( stream[ i++ ] & 0xFF ) << 8 ) );
						partOffsetY[ c ] = ( short )( ( stream[ i++ ] & 0xFF ) + ( ( stream[ i++ ] & 0xFF ) << 8 ) );
					}
					else
					{
						partOffsetX[ c ] = stream[ i++ ];
						partOffsetY[ c ] = stream[ i++ ];
					}

					// Same layout as transCache: bits 6–7 extend the frame id, and the low 4 bits
					// are flip bits.
					partFlags[ c ] = stream[ i++ ];
				}
			}

			//
			// Animations.
			//
			int animations = ( stream[ i++ ] & 0xFF ) + ( ( stream[ i++ ] & 0xFF ) << 8 );
			// Each animation record is 4 bytes: a data byte, one skipped byte, and a 16-bit start
			// index into the subframe arrays.
			if( animations > 0 )
			{
				animationData = new byte[ animations ];
				animationStart = new short[ animations ];

				for( c = 0; c < animations; c++ )
				{
					animationData[ c ] = stream[ i++ ];
					i++;
					animationStart[ c ] = ( short )( ( stream[ i++ ] & 0xFF ) + ( ( stream[ i++ ] & 0xFF ) << 8 ) );
				}
			}

			if( ( flags & 0x1000000 ) != 0 )
			{
				// Colours are read only when the format is 0x4444; any other format leaves each
				// palette zero-filled and reads no colour bytes.
				short format = ( short ) ( ( ( stream [ i++ ] & 0xFF ) + ( ( stream [ i++ ] & 0xFF ) << 8 ) ) );

				// Layer count
				layerCount = stream[ i++ ] & 0xFF;

				// Palette size
				paletteCols = stream[ i++ ] & 0xFF;
				// A stored count of 0 means 256 colours.
				paletteCols = ( paletteCols == 0 ) ? 0x100 : paletteCols;
				// Ten fixed slots; a layerCount above 10 throws, and the catch block above
				// swallows it.
				paletteCache = new short[ 10 ][];

				// Read palettes into palette cache
				for ( int layer = 0; layer < layerCount; layer ++ )
				{
					paletteCache[ layer ] = new short[ paletteCols ];
					if ( format == 0x4444 )
					{
						for ( int k = 0; k < paletteCols; ++k )
						{
							// Read one color
							int color = stream[ i++ ] & 0xFF;
							color += ( stream[ i++ ] & 0xFF ) << 8 ;

							// Check if color has alpha
							if ( ( color & 0xF000 ) != 0xF000 )
								hasAlpha = true;

							paletteCache[ layer ][ k ] = ( short ) color;
						}
					}
				}

				// Compression type
				compr = ( short ) ( ( ( stream[ i++ ] & 0xFF ) + ( ( stream[ i++ ] & 0xFF ) << 8 ) ) );

				// Bit-packed run format needs an index mask and a run length shift.
				if ( compr == 0x64F0 )
				{
					// Get number of bits for indexing into paletteCols
					int bitsForPalcols = paletteCols - 1;

					// The loop counts the bits needed for the largest palette index. With 16
					// colours, 15 shifts to 0 in 4 steps, so indexShift is 4 and indexMask is 16 -
					// 1 = 15.
					indexMask = 1;
					indexShift = 0;

					while ( bitsForPalcols != 0 )
					{
						bitsForPalcols = bitsForPalcols >> 1;
						indexMask = indexMask << 1 ;
						indexShift ++;
					}
					// Creating indexMask
					indexMask -- ;
				}

				// Each glyph block is a 16-bit little-endian length followed by the data. The
				// first pass only sums the lengths to size pixelData and record offsets, without
				// moving i; the second pass copies the blocks.
				if( glyphCount > 0 )
				{
					// Calculating length of data
					offsets = new int[ glyphCount ];
					int size = 0;
					for ( int glyph = i, index = 0; index < glyphCount; index ++ )
					{
						int length = ( stream[ glyph ++ ] & 0xFF );
						length += ( ( stream[ glyph ++ ] & 0xFF ) << 8 ) ;
						offsets[ index ] = size;
						glyph += length;
						size += length;
					}

					pixelData = new byte[ size ];

					// Read it
					for ( int glyph = 0; glyph < glyphCount; glyph ++ )
					{
						// get size
						int length = ( stream[ i ++ ] & 0xFF );
						length += ( ( stream[ i ++ ] & 0xFF ) << 8 ) ;

						// move from stream to array
						System.arraycopy( stream, i, pixelData, offsets[ glyph ], length );
						i += length;
					}
				}
			}

			System.gc();
		}
		catch( Exception e )
		{
			// Corrupted data; keep what was loaded.
		}
	}


	/**
	 * Decodes glyphs cStart..cEnd into pixelCache[rLayer] using palette rLayer; cEnd -1 means the
	 * last glyph. Once a layer has been cached, later calls for it return at once, even for a
	 * different glyph range.
	 */
	final void cacheLayer( int rLayer, int cStart, int cEnd, int colCount )
	{
		if( glyphCount == 0 )
			return;

		if( cEnd == -1 )
			cEnd = glyphCount - 1;

		// Sized by layerCount on the first call, so rLayer must be below the layerCount in force
		// at that time.
		if( pixelCache == null )
			pixelCache = new short[ layerCount ][][];

		if( ( flags & 0x1000000 ) != 0 )
		{
			// Check if layer cached.
			if( pixelCache[ rLayer ] != null )
				return;

			pixelCache[ rLayer ] = new short[ glyphCount ][];

			// getPixels reads the palette through currentLayer, so the layer is switched for the
			// loop and restored after it.
			final int oldLayer = currentLayer;

			// Update cache layer.
			currentLayer = rLayer;

			System.gc();

			for( int c = cStart; c <= cEnd; c++ )
			{
				final int w = pGlyphWidth[ c ] & 0xFF;
				final int h = pGlyphHeight[ c ] & 0xFF;
				short[] p;

				// The shared PIXELS buffer is overwritten by the next decode, so each glyph's
				// pixels are copied out. Rectangles and zero-size glyphs stay null.
				if( w > 0 && h > 0 && pGlyphType[ c ] == 0 && ( p = getPixels( c ) ) != null )
				{
					pixelCache[ rLayer ][ c ] = new short[ w * h ];
					System.arraycopy( p, 0, pixelCache[ rLayer ][ c ], 0, w * h );
				}
			}

			System.gc();

			currentLayer = oldLayer;
		}

		System.gc();
	}


	/**
	 * After this, getPixels returns null, so only glyphs already in pixelCache can still be drawn.
	 */
	final void clearPixelData()
	{
		pixelData = null;
		offsets = null;
		System.gc();
	}


	final int getPartValue( int frameId, int elemId )
	{
		return indices[ animationStart[ frameId ] + elemId ] & 0xFF;
	}


	final int getFrameValue( int id )
	{
		return animationData[ id ] & 0xFF;
	}


	final int getFrameCount( int frameId )
	{
		return frameCount[ frameId ] & 0xFFFF;
	}


	/**
	 * Returns the stored byte sign-extended, without the 0xC0 id bits from transCache.
	 */
	final int getFrameElement( int frame, int element )
	{
		return byteFrameElements[ frameStart[ frame ] + element ];
	}


	final int getPartIndex( int id, int elemId )
	{
		return frameIndices[ animationStart[ id ] + elemId ] & 0xFF;
	}


	/**
	 * The DirectGraphics wrapper is needed for drawPixels with 4444 data and flip manipulation.
	 */
	static void setGraphics( Graphics g )
	{
		gFONT = g;
		gDIRECT = DirectUtils.getDirectGraphics( g );
	}


	/** Measures the bounds of an animation part without drawing it. */
	final void measureFrame( int[] area, int frame, int anchor, int x, int y, int flipMode )
	{
		// Starts bounds at ±102400 so the first glyph replaces them, then measures drawPart(frame,
		// anchor, 0, 0, 0): part index anchor of animation frame, at the origin with no flip. With
		// no glyph of positive size, area keeps min greater than max.
		xClip = yClip = 100 << 10;
		xClip1 = yClip1 = -( 100 << 10 );

		drawClip = 1;
		drawPart( frame, anchor, 0, 0, 0 );
		drawClip = 0;

		area[ 0 ] = xClip;
		area[ 1 ] = yClip;
		area[ 2 ] = xClip1;
		area[ 3 ] = yClip1;
	}


	/** Measures the bounds of a frame without drawing it. */
	final void measureSprite( int[] area, int anchor, int x, int y, int flipMode )
	{
		// Same as measureFrame with sentinels ±(25 << 20), measuring frame anchor at the origin.
		xClip = yClip = 25 << 20;
		xClip1 = yClip1 = -( 25 << 20 );
		drawClip = 1;
		drawFrame( anchor, 0, 0, 0 );
		drawClip = 0;
		area[ 0 ] = xClip;
		area[ 1 ] = yClip;
		area[ 2 ] = xClip1;
		area[ 3 ] = yClip1;
	}


	private void drawPart( int id, int sId, int x, int y, int anchor )
	{
		int part = animationStart[ id ] + sId;

		// Builds a 10-bit frame id: frameIndices 0x05 with partFlags 0x40 gives 0x05 | 0x100 =
		// 261.
		int cId = frameIndices[ part ] & 0xFF | ( partFlags[ part ] & 0xC0 ) << 2;

		// Anchor bit 0x20 skips the part offset; bits 1 and 2 mirror it horizontally and
		// vertically.
		if( ( anchor & 0x20 ) == 0 )
		{
			// Apply part offsets, mirrored by the flip flags.
			if( ( anchor & 1 ) != 0 )
				x -= partOffsetX[ part ];
			else
				x += partOffsetX[ part ];

			if( ( anchor & 2 ) != 0 )
				y -= partOffsetY[ part ];
			else
				y += partOffsetY[ part ];
		}

		// & binds tighter than ^, so the part's low 4 flip bits toggle the incoming anchor bits.
		drawFrame( cId, x, y, anchor ^ partFlags[ part ] & 0xF );
	}


	/**
	 * Draws elements in list order, so later elements land on top of earlier ones.
	 */
	final void drawFrame( int frame, int x, int y, int anchor )
	{
		for( int i = 0, l = frameCount[ frame ] & 0xFFFF; i < l; i ++ )
			drawElement( frame, i, x, y, anchor );
	}


	private void drawElement( int frame, int frameId, int x, int y, int anchor )
	{
		int elem = frameStart[ frame ] + frameId;

		// Bit 0x10 means the element is a nested frame; otherwise it is a glyph.
		int flipData = transCache[ elem ] & 0xFF;

		// Glyph or frame id of the element.
		final int glyphId = ( byteFrameElements[ elem ] & 0xFF ) | ( flipData & 0xC0 ) << 2;
		int px, py;

		// Nested frames are only shifted by the pivot, mirrored according to the flip bits.
		if( ( flipData & 0x10 ) != 0 )
		{
			if( ( anchor & 1 ) != 0 )
				px = x - pivotX[ elem ];
			else
				px = x + pivotX[ elem ];

			if ( ( anchor & 2 ) != 0 )
				py = y - pivotY[ elem ];
			else
				py = y + pivotY[ elem ];
		}
		else
		{
			// A flipped glyph also moves back by its own size: x 50, pivot 3, width 10 with bit 1
			// set gives px = 50 - 13 = 37.
			if ( ( anchor & 1 ) != 0 )
				px = x - ( pivotX[ elem ] + ( pGlyphWidth[ glyphId ] & 0xFF ) );
			else
				px = x + ( pivotX[ elem ] );

			if ( ( anchor & 2 ) != 0 )
				py = y - ( pivotY[ elem ] + ( pGlyphHeight[ glyphId ] & 0xFF ) );
			else
				py = y + ( pivotY[ elem ] );
		}

		if( ( flipData & 0x10 ) != 0 )
		{
			// Draw frame.
			drawFrame( glyphId, px, py, anchor ^ flipData & 0xF );
			return;
		}

		// Draw glyph
		drawGlyph( glyphId, px, py, anchor ^ flipData & 0xF );
	}


	/**
	 * sc carries the flip bits: bit 1 horizontal, bit 2 vertical.
	 */
	private void drawGlyph( final int glyphId, int x, int y, int sc )
	{
		final int maxXSize = pGlyphWidth[ glyphId ] & 0xFF;
		final int maxYSize = pGlyphHeight[ glyphId ] & 0xFF;

		if( maxXSize <= 0 || maxYSize <= 0 )
		{
			return;
		}

		// Only collect bounds.
		if( drawClip == 1 )
		{
			if( x < xClip )
				xClip = x;

			if ( y < yClip )
				yClip = y;

			if ( x + maxXSize > xClip1 )
				xClip1 = x + maxXSize;

			if ( y + maxYSize > yClip1 )
				yClip1 = y + maxYSize;

			return;
		}

		// Handling colored rectangles.
		if( pGlyphType[ glyphId ] != 0 )
		{
			// For outlines, drawRect covers width+1 by height+1 pixels, while fillRect covers
			// exactly width by height.
			gFONT.setColor( glyphColors[ glyphId ] );

			// Filled.
			if( pGlyphType[ glyphId ] == 2 )
				gFONT.fillRect( x, y, pGlyphWidth[ glyphId ] & 0xFF, pGlyphHeight[ glyphId ] & 0xFF );

			// Outline
			if( pGlyphType[ glyphId ] == 1 )
				gFONT.drawRect( x, y, pGlyphWidth[ glyphId ] & 0xFF, pGlyphHeight[ glyphId ] & 0xFF );

			return;
		}

		short[] src = null;
		if( pixelCache != null && pixelCache[ currentLayer ] != null )
			src = pixelCache[ currentLayer ][ glyphId ];

		// Uses DirectGraphics FLIP_HORIZONTAL (0x2000) and FLIP_VERTICAL (0x4000); 4444 below is
		// the ARGB 4444 pixel type.
		final int pixelSpan = maxXSize;

		// Horizontal and vertical flip manipulation.
		final int manipulation = 0 + ( ( sc & 0x1 ) != 0 ? 0x2000 : 0 ) + ( ( sc & 0x2 ) != 0 ? 0x4000 : 0 );

		// Only case 0 draws; drawClip 1 has already returned above.
		switch( drawClip )
		{
			// Draw cached pixels
			case 0:
			{
				if( src != null )
				{
					gDIRECT.drawPixels( src, hasAlpha, 0, pixelSpan, x, y, maxXSize, maxYSize, manipulation, 4444 );
					return;
				}

				// Direct data source.
				src = getPixels( glyphId );

				// Invalid glyph.
				if( src == null )
					return;

				gDIRECT.drawPixels( src, hasAlpha, 0, pixelSpan, x, y, maxXSize, maxYSize, manipulation, 4444 );
				break;
			}
			default:
				break;
		}
	}


	/** Decodes the pixels of a glyph into a shared buffer using the current palette layer. */
	private short[] getPixels( int glyphId )
	{
		// Returns null for rectangle glyphs, after clearPixelData, or when the current layer has
		// no palette.
		if( pixelData == null || offsets == null || pGlyphType[ glyphId ] != 0 )
			return null;

		final int width = pGlyphWidth[ glyphId ] & 0xFF,
				 height = pGlyphHeight[ glyphId ] & 0xFF;

		// The data.
		int data_pos = offsets[ glyphId ];

		// Number of values written to array.
		int j = 0;

		// Decoders loop until j reaches TOTAL; a run may write a few entries past TOTAL, and
		// drawPixels reads only width times height of them.
		final int TOTAL = width * height;

		// Shared buffer to reduce garbage collector workload.
		final short[] pixels = PIXELS;
		final short USED_COLOR_CACHE[] = paletteCache[ currentLayer ];

		if ( USED_COLOR_CACHE == null )
			return null;

		// Decompressing data depending on method.
		if ( compr == 0x64F0 )
		{
			// Each byte is one run: the low indexShift bits pick the colour and the high bits give
			// the run length minus one. With indexShift 4, 0x35 paints 4 pixels of colour 5.
			while( j < TOTAL )
			{
				// Low bits index the palette, high bits hold the run length.
				int index = pixelData[ data_pos ++ ] & 0xFF;
				final short color = USED_COLOR_CACHE[ index & indexMask ];
				index = ( index  >> indexShift );

				for ( ; index >= 0; -- index )
					pixels[ j++ ] = color;
			}
		}
		else if ( compr == 0x27F1 )
		{
			// A byte above 0x7F means a run of (byte - 0x80) pixels of the colour index in the
			// next byte: 0x83 0x05 gives three pixels of colour 5. A smaller byte is one pixel's
			// index.
			while ( j < TOTAL )
			{
				int len = pixelData[ data_pos ++ ] & 0xFF;

				if ( len > 0x7F )
				{
					// Run of one color
					len -= 0x80;

					final short color = USED_COLOR_CACHE[ pixelData[ data_pos ++ ] & 0xFF ];
					for ( ; len > 0; --len )
						pixels[ j++ ] = color;
				}
				else
				{
					// Single palette index
					pixels[ j++ ] = USED_COLOR_CACHE[ len ];
				}
			}
		}
		else if ( compr == 0x56F2 )
		{
			// A byte above 0x7F starts a literal run of (byte - 0x80) indices; otherwise the byte
			// is a run length for the next index. So 0x04 0x02 gives four pixels of colour 2, and
			// 0x82 0x07 0x09 gives colours 7 then 9.
			while ( j < TOTAL )
			{
				// Read length of the run
				int len = pixelData[ data_pos ++ ] & 0xFF;

				if ( len > 0x7F )
				{
					// Literal run, one index per pixel
					len -= 0x80;
					for ( ; len > 0; --len )
						pixels[ j++ ] = USED_COLOR_CACHE[ pixelData[ data_pos ++ ] & 0xFF ];
				}
				else
				{
					// Run of one color
					final short color = USED_COLOR_CACHE[ pixelData[ data_pos ++ ] & 0xFF ];
					for ( ; len > 0; -- len )
						pixels[ j ++ ] = color;
				}
			}
		}
		else if ( compr == 0x5602 )
		{
			// One palette index byte per pixel.
			while ( j < TOTAL )
				pixels[ j++ ] = USED_COLOR_CACHE[ pixelData[ data_pos++ ] & 0xFF ];
		}
		else if ( compr == 0x1600 )
		{
			// Two 4-bit indices per byte, high nibble first; masking with 0xF strips the sign
			// extension of the byte.
			while ( j < TOTAL )
			{
				pixels[ j++ ] = USED_COLOR_CACHE[ pixelData[ data_pos ] >> 4 & 0xF ];
				pixels[ j++ ] = USED_COLOR_CACHE[ pixelData[ data_pos ] & 0xF ];

				data_pos++;
			}
		}
		else if ( compr == 0x800 )
		{
			// 3 bits per pixel, 8 pixels in 3 bytes
			while ( j < TOTAL )
			{
				// Eight 3-bit indices packed into three bytes, high bits first. Pixel 2 takes the
				// low two bits of byte 0 and the top bit of byte 1; pixel 5 takes the low bit of
				// byte 1 and the top two bits of byte 2.
				pixels[ j++ ] = USED_COLOR_CACHE[ pixelData[ data_pos ] >> 5 & 0x7 ];
				pixels[ j++ ] = USED_COLOR_CACHE[ pixelData[ data_pos ] >> 2 & 0x7 ];

				// Early returns after pixels 2 and 5 stop a partly used group from reading its
				// later bytes.
				if ( j >= TOTAL ) return pixels;

				pixels[ j++ ] = USED_COLOR_CACHE[ ( pixelData[ data_pos ] << 1 & 0x6 ) | ( pixelData[ data_pos + 1 ] >> 7 & 0x1 ) ];

				pixels[ j++ ] = USED_COLOR_CACHE[ pixelData[ data_pos + 1 ] >> 4 & 0x7 ];
				pixels[ j++ ] = USED_COLOR_CACHE[ pixelData[ data_pos + 1 ] >> 1 & 0x7 ];

				if ( j >= TOTAL ) return pixels;

				pixels[ j++ ] = USED_COLOR_CACHE[ ( pixelData[ data_pos + 1 ] << 2 & 0x4 ) | ( pixelData[ data_pos + 2 ] >> 6 & 0x3 ) ];

				pixels[ j++ ] = USED_COLOR_CACHE[ pixelData [ data_pos + 2 ] >> 3 & 0x7 ];
				pixels[ j++ ] = USED_COLOR_CACHE[ pixelData [ data_pos + 2 ] & 0x7 ];

				data_pos += 3;
			}
		}
		else if ( compr == 0x400 )
		{
			// Four 2-bit indices per byte, high bits first.
			while ( j < TOTAL )
			{
				pixels[ j++ ] = USED_COLOR_CACHE[ pixelData[ data_pos ] >> 6 & 0x3 ];
				pixels[ j++ ] = USED_COLOR_CACHE[ pixelData[ data_pos ] >> 4 & 0x3 ];
				pixels[ j++ ] = USED_COLOR_CACHE[ pixelData[ data_pos ] >> 2 & 0x3 ];
				pixels[ j++ ] = USED_COLOR_CACHE[ pixelData[ data_pos ] & 0x3 ];

				data_pos++;
			}
		}
		else if ( compr == 0x200 )
		{
			// Eight 1-bit indices per byte, most significant bit first.
			while ( j < TOTAL )
			{
				pixels[ j++ ] = USED_COLOR_CACHE[ pixelData[ data_pos ] >> 7 & 0x1 ];
				pixels[ j++ ] = USED_COLOR_CACHE[ pixelData[ data_pos ] >> 6 & 0x1 ];
				pixels[ j++ ] = USED_COLOR_CACHE[ pixelData[ data_pos ] >> 5 & 0x1 ];
				pixels[ j++ ] = USED_COLOR_CACHE[ pixelData[ data_pos ] >> 4 & 0x1 ];

				pixels[ j++ ] = USED_COLOR_CACHE[ pixelData[ data_pos ] >> 3 & 0x1 ];
				pixels[ j++ ] = USED_COLOR_CACHE[ pixelData[ data_pos ] >> 2 & 0x1 ];
				pixels[ j++ ] = USED_COLOR_CACHE[ pixelData[ data_pos ] >> 1 & 0x1 ];
				pixels[ j++ ] = USED_COLOR_CACHE[ pixelData[ data_pos ] & 0x1 ];

				data_pos++;
			}
		}

		// With an unrecognised compr value, the buffer comes back as the last decode left it.
		return pixels;
	}


	final int getLineSpacing()
	{
		return lineSpacing;
	}


	/**
	 * Extra pixels added to glyph 0's height at each line break, in both drawing and measuring.
	 */
	final void setLineSpacing( int spacing )
	{
		lineSpacing = spacing;
	}


	/**
	 * Draws a glyph by id, with no frame element or pivot; anchor is used directly as flip bits.
	 */
	final void drawGlyphSlot( Graphics g, int cId, int x, int y, int anchor )
	{
		setGraphics( g );
		drawGlyph( cId, x, y, anchor );
	}


	final void drawFrame( Graphics g, int frame, int x, int y, int anchor )
	{
		setGraphics( g );
		drawFrame( frame, x, y, anchor );
	}


	final void drawPart( Graphics g, int id, int sId, int x, int y, int anchor )
	{
		setGraphics( g );
		drawPart( id, sId, x, y, anchor );
	}


	/**
	 * Reads the subframe at animationStart[id] + elemId: bits 6–7 extend the frame id, and the low
	 * 4 bits are flip bits.
	 */
	final int getPartFlags( int id, int elemId )
	{
		return partFlags[ animationStart[ id ] + elemId ] & 0xFF;
	}


	final void drawString( final Graphics g, byte[] str, int xStart, int yStart, int anchor )
	{
		drawStringEx( g, str, xStart, yStart, anchor, null, null, null );
	}


	/**
	 * Escape sequences in str: '\\' plus a digit switches layer; '^' plus a code calls
	 * applyControlCode; 0x01 plus a layer byte selects a layer, with 0xFF restoring the saved one;
	 * 0x02 plus a byte draws that element index directly. Per character, fontAnchors gives flip
	 * bits, and colorFilters bit 0x10 or 0x20 paints a green or red background whose alpha comes
	 * from opacity.
	 */
	final void drawStringEx( final Graphics g, byte[] str, int xStart, int yStart, final int anchor, byte[] fontAnchors, byte[] colorFilters, byte[] opacity )
	{
		setGraphics( g );

		// Set for certain accented characters, whose advance then comes from ATLAS instead of the
		// glyph width.
		boolean rightChar = false;

		// save is true only when no enclosing call is in progress, so only the outermost call
		// records and restores the layer.
		boolean save = !layerSaved;
		layerSaved = true;

		int yFloat = yStart - pivotY[ 0 ],
			letterGap = charGap;

		// measureText fills maxWidth and lineHeight; its second argument also makes measureRange
		// apply '^' codes while measuring. For a width of 60, RIGHT moves the start by -60 and
		// HCENTER by -30.
		if( ( anchor & ( Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER ) ) != 0 )
		{
			measureText( str, ( anchor & ( Graphics.RIGHT | Graphics.HCENTER ) ) != 0 );

			if( ( anchor & Graphics.RIGHT ) != 0 )
				xStart -= maxWidth;
			else if( ( anchor & Graphics.HCENTER ) != 0 )
				xStart -= maxWidth >> 1;

			if( ( anchor & Graphics.BOTTOM ) != 0 )
				yFloat -= lineHeight;
			else if( ( anchor & Graphics.VCENTER ) != 0 )
				yFloat -= lineHeight >> 1;
		}

		int glyphXStart = xStart,
			glyphHeight = 0;

		if( save )
			savedLayer = currentLayer;

		int min = rangeStart >= 0 ? rangeStart : 0,
			max = rangeEnd >= 0 ? rangeEnd : str.length;


		for( int c = min; c < max; c++ )
		{
			final int ch = str[ c ] & 0xFF;

			// The byte after '\\' is a layer digit, and it is skipped whether or not the layer
			// changes.
			if( ch == '\\' )
			{
				// Layer switch.
				c++;
				setCurrentLayer( ( str[ c ] & 0xFF ) - '0' );
				continue;
			}

			int fontType;

			if( ch > 32 )
			{
				glyphHeight = pGlyphHeight[ 0 ] & 0xFF;

				if( ch == '^' )
				{
					// Control code.
					c++;
					// The handler for the code may change charGap, so letterGap is read again
					// afterwards.
					applyControlCode( ( byte )str[ c ] );
					letterGap = charGap;
					continue;
				}

				rightChar = false;

				// Check if char is a UTF-8 lead byte.
				if( ch >= 0x80 )
				{
					// The second byte picks an EXT_TABLE entry using an offset per lead byte: C2
					// subtracts 0xA1, C3 0x61, C4 0x48, C5 0x18. So C3 A9 reads EXT_TABLE[0x48].
					// Other lead bytes use the second byte itself as the element index.
					final int extCh = ch;

					// Read next byte.
					c ++;
					fontType = str[ c ] & 0xFF;

					switch( extCh )
					{
						case 0xA9:
						{
							fontType = EXT_TABLE[ 40 ] & 0xFF;
							break;
						}

						case 0xC2:	// C2.
						{
							fontType = EXT_TABLE[ fontType - 0xA1 ] & 0xFF;
							break;
						}

						case 0xC3:	// C3.
						{
							// The pair C3 9F keeps 0x9F itself as the element index.
							if( fontType != 0x9F )
							{
								fontType = EXT_TABLE[ fontType - 0x61 ] & 0xFF;
								rightChar = true;
							}
							break;
						}

						case 0xC4:	// C4.
						{
							if( fontType == 0x8C || fontType == 0x8E || fontType == 0x9A )
								rightChar = true;

							fontType = EXT_TABLE[ fontType - 0x48 ] & 0xFF;
							break;
						}

						case 0xC5:	// C5
						{
							if( fontType == 0x87 || fontType == 0x98 || fontType == 0xA0 || fontType == 0xA4 || fontType == 0xAE || fontType == 0xBD )
								rightChar = true;

							fontType = EXT_TABLE[ fontType - 0x18 ] & 0xFF;
							break;
						}

						case 0xD0:	// D0.
						{
							// A second byte of 0xB0 or more is moved down by 0x20. Codes below
							// 0x80 go through ASCII_TABLE; higher ones read EXT_TABLE[code +
							// 0x28], so D0 B5 gives 0x95 and then index 0xBD.
							if( fontType >= 0xB0 )
								fontType -= 0x20;

							if( fontType == 0x20 )	// Space ' '.
							{
								// Background fills are one pixel narrower than the advance, so the
								// gap column stays clear.
								int length = ( pGlyphWidth[ 0 ] & 0xFF ) + letterGap;

								// Draw background color
								if( colorFilters != null )
								{
									if( ( colorFilters[ c ] & 0x10 ) == 0x10 && opacity != null )
									{
										// The opacity byte becomes the alpha of a solid colour:
										// opacity 0x80 gives 0x8000FF00.
										int opa = ( opacity[ c ] << 24 ) | 0x00FF00;
										int[] rgbData = new int[ ( length - 1 ) * glyphHeight ];
										for( int j = 0; j < ( length - 1 ) * glyphHeight; j++ )
											rgbData[ j ] = opa;

										g.drawRGB( rgbData, 0, length - 1, xStart, yFloat, length - 1, glyphHeight, true );
									}

									if( ( colorFilters[ c ] & 0x20 ) == 0x20 && opacity != null )
									{
										int opa = ( opacity[ c ] << 24 ) | 0xFF0000;
										int[] rgbData = new int[ ( length - 1 ) * glyphHeight ];
										for( int j = 0; j < ( length - 1 ) * glyphHeight; j++ )
											rgbData[ j ] = opa;

										g.drawRGB( rgbData, 0, length - 1, xStart, yFloat, length - 1, glyphHeight, true );
									}
								}

								xStart += ( pGlyphWidth[ 0 ] & 0xFF ) + letterGap;
								continue;
							}

							if( fontType < 0x80 )
								fontType = ASCII_TABLE[ fontType ] & 0xFF;
							else
								fontType = EXT_TABLE[ fontType - -0x28 ] & 0xFF;

							break;
						}

						default:
							break;
					}
				}
				else
				{
					// Bytes 33–127 map straight through ASCII_TABLE.
					fontType = ASCII_TABLE[ ch ] & 0xFF;
				}
			}
			else
			{
				if( ch == ' ' )
				{
					int length = ( pGlyphWidth[ 0 ] & 0xFF ) + letterGap;

					// Draw background color
					if( colorFilters != null )
					{
						if( ( colorFilters[ c ] & 0x10 ) == 0x10 && opacity != null )
						{
							int opa = ( opacity[ c ] << 24 ) | 0x00FF00;
							int[] rgbData = new int[ ( length - 1 ) * glyphHeight ];
							for( int j = 0; j < ( length - 1 ) * glyphHeight; j++ )
								rgbData[ j ] = opa;

							GameCanvas.drawPixels( g, rgbData, 0, length - 1, xStart, yFloat, length - 1, glyphHeight, true );
						}

						if( ( colorFilters[ c ] & 0x20 ) == 0x20 && opacity != null )
						{
							int opa = ( opacity[ c ] << 24 ) | 0xFF0000;
							int[] rgbData = new int[ ( length - 1 ) * glyphHeight ];
							for( int j = 0; j < ( length - 1 ) * glyphHeight; j++ )
								rgbData[ j ] = opa;

							GameCanvas.drawPixels( g, rgbData, 0, length - 1, xStart, yFloat, length - 1, glyphHeight, true );
						}
					}

					// Space is always glyph with index 0.
					xStart += ( pGlyphWidth[ 0 ] & 0xFF ) + letterGap;
					continue;
				}

				// Line break: back to the line's starting x, and down by glyph 0's height plus
				// lineSpacing.
				if( ch == '\n' || ch == '\r' )
				{
					xStart = glyphXStart;
					yFloat += ( lineSpacing + ( pGlyphHeight[ 0 ] & 0xFF ) );
					continue;
				}

				glyphHeight = pGlyphHeight[ 0 ] & 0xFF;

				if( ch == 1 )
				{
					// Layer selection.
					c++;

					final int layer = str[ c ] & 0xFF;

					// 0xFF restores the layer saved when the outermost call began; an index at or
					// above layerCount is ignored.
					if( layer == 0xFF )
					{
						// Restore saved layer.
						currentLayer = savedLayer;
						continue;
					}

					if( layer < layerCount )
						currentLayer = layer;

					continue;
				}

				// Any other control byte is skipped without drawing or advancing.
				if( ch != 2 )
					continue;		// Unsupported control char so just skip it!

				// Direct glyph index follows.
				c++;
				fontType = str[ c ] & 0xFF;
			}

			// Looks up the element's glyph directly by fontType. The advance is that glyph's
			// width, or its ATLAS width when rightChar is set, minus the element's x pivot: width
			// 8 with pivot 1 advances 7 plus the gap.
			final int fi = byteFrameElements[ fontType ] & 0xFF;
			final int elemWidth;

			if( rightChar )
				elemWidth = ( ATLAS[ fi ] & 0xFF ) - pivotX[ fontType ];
			else
				elemWidth = ( pGlyphWidth[ fi ] & 0xFF ) - pivotX[ fontType ];

			setGraphics( g );

			int iX = 0, iY = 0;
			byte gCo = 0;

			// Per-char flip flags.
			if( fontAnchors != null && c < fontAnchors.length )
			{
				// A flipped character starts at its far edge (width - 1 or height - 1), and the
				// flip bits go to drawElement as the anchor.
				if( ( fontAnchors[ c ] & 1 ) == 1 )
					iX = elemWidth - 1;
				if( ( fontAnchors[ c ] & 2 ) == 2 )
					iY = glyphHeight - 1;

				gCo = fontAnchors[ c ];
			}

			// Draw background color.
			if( colorFilters != null && c < colorFilters.length )
			{
				// Backgrounds are elemWidth - 1 pixels wide and one glyph-0 height tall, drawn at
				// the pen position before the glyph.
				if( ( colorFilters[ c ] & 0x10 ) == 0x10 && opacity != null )
				{
					int opa = ( opacity[ c ] << 24 ) | 0x00FF00;
					int pixelLength = elemWidth - 1;
					int[] rgbData = new int[ pixelLength * glyphHeight ];

					for( int j = 0; j < pixelLength * glyphHeight; j++ )
						rgbData[ j ] = opa;

					GameCanvas.drawPixels( g, rgbData, 0, pixelLength, xStart, yFloat, pixelLength, glyphHeight, true );
				}

				if( ( colorFilters[ c ] & 0x20 ) == 0x20 && opacity != null )
				{
					int opa = ( opacity[ c ] << 24 ) | 0xFF0000;
					int pixelLength = elemWidth - 1;
					int[] rgbData = new int[ pixelLength * glyphHeight ];

					for( int j = 0; j < pixelLength * glyphHeight; j++ )
						rgbData[ j ] = opa;

					GameCanvas.drawPixels( g, rgbData, 0, pixelLength, xStart, yFloat, pixelLength, glyphHeight, true );
				}
			}

			// Element fontType of frame 0 is drawn at the pen position, with the flip bits as its
			// anchor.
			drawElement( 0, fontType, xStart + iX, yFloat + iY, gCo );

			xStart += elemWidth + letterGap;
		}

		// The layer is restored only by the call that saved it.
		if( save )
		{
			currentLayer = savedLayer;
			layerSaved = false;
		}
	}


	/**
	 * Always uses the first subframe of anim; the part offset is added unmirrored, and the part's
	 * flip bits become the anchor.
	 */
	final void drawPartElement( int anim, int part, int elem, int x, int y, int anchor )
	{
		final short s = animationStart[ anim ];

		drawElement( frameIndices[ s ] & 0xFF | ( partFlags[ s ] & 0xC0 ) << 2, elem, x + partOffsetX[ s ], y + partOffsetY[ s ], 0 ^ partFlags[ s ] & 0xF );
	}


	/** Applies a font control code. */
	final void applyControlCode( byte c )
	{
		// Check if requested layer is in a range.
		if( c >= '0' && c <= '9' )
		{
			// Layers past the last available one are clamped: with layerCount 3, '7' passes (3 -
			// 1) << 2 = 8.
			final int target = c - '0';

			if( target < layerCount )
				GameCanvas.selectFontGlyph( this, target << 2 );
			else
				GameCanvas.selectFontGlyph( this, ( layerCount - 1 ) << 2 );	// Use last available layer.
		}
		else if( c == 'H' )
			GameCanvas.restoreFontAlignment( this, true );
		else if( c == 'E' )
			GameCanvas.restoreFontAlignment( this, false );
		else if( c == 'B' )
			GameCanvas.setFontAlignment( this, true );
		else if( c == 'b' )
			GameCanvas.setFontAlignment( this, false );
	}


	/**
	 * With count set, any '^' codes in the text are applied while measuring.
	 */
	final void measureText( byte[] str, boolean count )
	{
		int gap = charGap;

		maxWidth = 0;
		lineHeight = pGlyphHeight[ 0 ] & 0xFF;

		// "AB" with widths 6 and 7, zero pivots and gap 1 measures 6+1+7+1 = 15, and the trailing
		// gap leaves 14.
		int width = measureRange( str, rangeStart >= 0 ? rangeStart : 0, rangeEnd >= 0 ? rangeEnd : str.length, count, true );

		if( width > maxWidth )
			maxWidth = width;

		if( maxWidth > 0 )
			maxWidth -= gap;
	}


	// Returns the width of the last line; with countLines it also tracks the widest line and total height.
	final int measureRange( byte[] str, int start, int end, boolean count, boolean countLines )
	{
		boolean rightCH = false;

		int xStart = 0,
			gap = charGap,
			ch,
			letter, min, max, fontElement;

		// The start and end passed in are not read; the bounds come from rangeStart and rangeEnd,
		// as in drawing.
		min = rangeStart >= 0 ? rangeStart : 0;
		max = rangeEnd >= 0 ? rangeEnd : str.length;

		for ( int c = min; c < max; c++ )
		{
			ch = str[ c ] & 0xFF;

			// The '\\' layer escape uses up its digit byte without adding width.
			if ( ch == '\\' )
				c ++;
			else
			{
				if ( ch > 32 )
				{
					// Control code.
					if( ch == '^' )
					{
						c ++;
						// Control codes are applied only when count is set, which changes the
						// font's state during measuring.
						if( count )
						{
							applyControlCode( ( byte )str[ c ] );
							gap = charGap;
						}
						continue;
					}

					rightCH = false;

					if( ch >= 0x80 )
					{
						// UTF-8 lead byte, read next byte.
						c ++;
						letter = str[ c ] & 0xFF;

						switch ( ch )
						{
							case 0xA9: letter = EXT_TABLE[ 40 ] & 0xFF; break;

							case 0xC2: letter = EXT_TABLE[ letter - 0xA1 ] & 0xFF; break;

							case 0xC3: // C3
								if ( letter != 0x9F )
								{
									letter = EXT_TABLE[ letter - 0x61 ] & 0xFF;
									rightCH = true;
								}
								break;

							case 0xC4: // C4
								if( letter == 0x8C || letter == 0x8E || letter == 0x9A )
									rightCH = true;
								letter = EXT_TABLE[ letter - 0x48 ] & 0xFF;
								break;

							case 0xC5: // C5
								if( letter == 0x87 || letter == 0x98 || letter == 0xA0 || letter == 0xA4 || letter == 0xAE || letter == 0xBD )
									rightCH = true;
								letter = EXT_TABLE[ letter - 0x18 ] & 0xFF;
								break;

							case 0xD0: // D0
								if( letter >= 0xB0 )
									letter -= 0x20;

								if( letter == 0x20 )
								{
									// Space is always glyph with index 0.
									xStart += ( pGlyphWidth[ 0 ] & 0xFF ) + gap;
									continue;
								}

								if( letter < 0x80 )
									letter = ASCII_TABLE[ letter ] & 0xFF;
								else
									letter = EXT_TABLE[ letter - -0x28 ] & 0xFF;
								break;

							default:
								break;
						}
					}
					else
					{
						// use regular table.
						letter = ASCII_TABLE[ ch ] & 0xFF;
					}
				}
				else
				{
					if( ch == 32 )
					{
						// Space is always glyph with index 0.
						xStart += ( pGlyphWidth[ 0 ] & 0xFF ) + gap;
						continue;
					}
					else if( ch == '\n' || ch == '\r' )
					{
						// Without countLines, a line break adds nothing and xStart keeps running
						// into the next line.
						if( countLines )
						{
							// Remember biggest line width!
							if ( xStart > maxWidth )
								maxWidth = xStart;

							xStart = 0;
							lineHeight += ( lineSpacing + ( pGlyphHeight[ 0 ] & 0xFF ) );
						}
						continue;
					}
					else if( ch == 1 )
					{
						// Skips the layer byte of a 0x01 escape.
						c ++;
						continue;
					}
					else if( ch == 2 )
					{
						// Direct glyph index follows.
						c++;
						letter = str[ c ] & 0xFF;
					}
					else
						continue; // Unsupported control char so just skip it!
				}

				// Advance rules match drawStringEx, so measured widths match drawn widths.
				fontElement = byteFrameElements[ letter ] & 0xFF;

				if( rightCH )
					xStart += ( ATLAS[ fontElement ] & 0xFF ) - pivotX[ letter ] + gap;
				else
					xStart += ( pGlyphWidth[ fontElement ] & 0xFF ) - pivotX[ letter ] + gap;
			}
		}

		return xStart;
	}


	/**
	 * Initialize modifier for additional space between letter in text. Value is added to gap between letters.
	 * @param charGap Size in pixels.
	 */
	final void setCharGap( int charGap )
	{
		this.charGap = charGap;
	}


	/**
	 * Measures the width of the chars from c1 to c2, inclusive.
	 *
	 * @param str Text.
	 * @param c1 First char.
	 * @param c2 Last char.
	 * @return Width including the char gap.
	 */
	final int measureWidth( byte[] str, int c1, int c2 )
	{
		// Save state!
		final int rS = rangeStart;
		final int rE = rangeEnd;
		final int maxW = maxWidth;

		rangeStart = c1;
		rangeEnd = c2 + 1;

		measureText( str, true );

		c1 = maxWidth;

		// Restore state
		rangeStart = rS;
		rangeEnd = rE;
		maxWidth = maxW;

		// measureText took off one gap, so adding charGap back gives the sum of full advances from
		// c1 to c2. lineHeight is not restored.
		return c1 + charGap;
	}


	final int wrapText( byte[] strBuffer, int maxSize )
	{
		return wrapLines( strBuffer, maxSize, true );
	}


	/**
	 * Breaks lines by replacing the byte before a word with '\n'. With format set, existing '\n'
	 * bytes first become spaces. Returns the number of lines.
	 */
	final int wrapLines( byte[] strBuffer, int maxSize, boolean format )
	{
		if( format )
		{
			// Replace existing newlines with spaces.
			for( int i = 0; i < strBuffer.length; i++ )
			{
				if( strBuffer[ i ] == '\n' )
					strBuffer[ i ] = ' ';
			}
		}

		int lineLen = 0,
			lineCount = 1,
			wordWidth;

		for( int iW = 0; iW < strBuffer.length; )
		{
			if( strBuffer[ iW ] == '\n' || strBuffer[ iW ] == '\r' )
			{
				lineLen = 0;
				lineCount ++;
				iW ++;
				continue;
			}
			else if( strBuffer[ iW ] == ' ' )
			{
				// A space counts as the width of the glyph used by frame 0's first element plus
				// pivotX[0].
				lineLen += ( pGlyphWidth[ byteFrameElements[ frameStart[ 0 ] ] & 0xFF ] & 0xFF ) + pivotX[ 0 ];
				iW ++;
				continue;
			}

			int i = iW;

			// Find where current word ends.
			while( i < strBuffer.length )
			{
				// i stops on the word's last byte, before the delimiter.
				if( strBuffer[ i ] == ' ' || strBuffer[ i ] == '\n' || strBuffer[ i ] == '\r' )
				{
					i --;
					break;
				}
				i++;
			}

			if( i >= strBuffer.length )
				i = strBuffer.length - 1;

			wordWidth = measureWidth( strBuffer, iW, i );

			// The final word of the buffer has pivotX[0] taken off its width.
			if( i == strBuffer.length - 1 )
				wordWidth -= pivotX[ 0 ];

			lineLen += wordWidth;

			// Break the line before this word.
			if( lineLen > maxSize && iW > 0 )
			{
				// With maxSize 50, a 30-wide word, a 4-wide space and a 25-wide word reach 59, so
				// a break goes before the second word and the new line starts at 25. A single word
				// wider than maxSize at the start of the buffer is never broken.
				strBuffer[ iW - 1 ] = '\n';
				lineLen = wordWidth;
				lineCount ++;
			}

			iW = i + 1;
		}

		return lineCount;
	}


	/**
	 * Only the upper bound is checked against layerCount.
	 */
	final void setCurrentLayer( int layer )
	{
		if( layer < layerCount )
			currentLayer = layer;
	}


	final int getCurrentLayer()
	{
		return currentLayer;
	}
}
