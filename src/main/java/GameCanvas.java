/*
 * Renders a 176-pixel-wide screen from three palette-indexed bands, plays MIDI music and records
 * key presses. Loader methods read indexed backgrounds, packed sprite frames, RGB444 palettes and
 * strings from resources. addLayerNode and addTextBox link sprites and text boxes into per-band
 * lists, and each successful add or remove reaches markDirty. markDirty clips the area, grows that
 * band's dirty rectangle and rebuilds those pixels from background, sprites and text. paint then
 * copies the dirty rectangles of visible bands into the shared back buffer and blits it, while
 * keyPressed latches presses that advanceKeys ages so isKeyPending reports each one for one tick.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Implements PlayerListener so the MIDI player's events update midiPlaying and lastMidiStopTime.
 */
public final class GameCanvas extends Canvas implements PlayerListener {
    /**
     * Tests bit 0, which is set only after advanceKeys has shifted a press latched in bit 1; key
     * must be 0-19, the size of keyStates.
     */
    public final boolean isKeyPending(int key) {
    	if ((keyStates[key] & 1) != 0) {
    		return true;
    	} else {
    		return false;
    	}
    }

    /**
     * Call once per game tick: each shift moves a fresh press from bit 1 to bit 0 and drops the
     * one already seen, so a single press is pending for exactly one tick.
     */
    public final void advanceKeys() {
        for (int i = 0; i < keyStates.length; i++) {
            keyStates[i] >>= 1;
        }
    }

    // Swaps a space (or underscore) that precedes one of "!?;:" so the punctuation stays on the same line.
    private static String swapSpaces( String in, boolean forward ) {
		// Forward turns ' ' into '_' and backward turns '_' back into ' ', each only when the next
		// character is one of !?;: so "Go !" forward gives "Go_!", and wrapText, which splits on
		// spaces, keeps the mark with its word.
		final int src = forward ? ' ' : '_';
		final int dst = forward ? '_' : ' ';
		StringBuffer out = new StringBuffer();

		int start = 0;	
		while( start < in.length() ) {
			int end = in.indexOf( src, start );
			// A source character in the last position has no follower and is copied unchanged with
			// the rest of the string.
			if( end != -1 && end != in.length() - 1 ) {
				if( "!?;:".indexOf( in.charAt( end + 1 ) ) != -1 ) {
					out.append( in.substring( start, end ) ).append( (char)dst ).append( in.charAt( end + 1 ) );
					// Skips past the punctuation just copied so it is not examined again.
					start = end + 2;
				} else {
					out.append( in.substring( start, end + 1 ) );
					start = end + 1;
				}
			} else {
				out.append( in.substring( start ) );
				start = in.length();
			}
		}
		return out.toString();
    }

    public GameCanvas( SimsApp parent ) {
        setFullScreenMode(true);

        app = parent;
        // Twenty slots: indexes 0-12 for game actions and 13-19 for the keys keyPressed maps
        // directly.
        keyStates = new byte[ 20 ];

        // One ARGB buffer per band, 176 pixels wide with the heights in bandHeights: 0 the scene,
        // 1 the bar, 2 the panel.
        bandPixels = new int[ 3 ][];
	for (int i = 0; i < 3; i++) {
        	bandPixels[i] = new int[176 * bandHeights[i]];
	}
        dirtyRects = new int[ 3 ][];
        indexBuffers = new byte[ 3 ][];
        spriteFrames = new byte[ 3 ][][];
        // Table 0 holds the palette from loadSimLook and tables 1-30 the common palettes;
        // drawLayer uses 1 or 2 for the scene and 3 for the other bands.
        paletteTables = new int[ 31 ][];
        layerSprites = new Node[ 3 ];
        layerTexts = new Node[ 2 ];
        layerTextsAlt = new Node[ 2 ];

	topPanelVisible = false;
	bottomPanelVisible = false;
    }

    public final void showNotify() {
        app.setPaused( false );
    }

    public final void hideNotify() {
        // Suspend the game when the canvas is hidden in states 14 and 15.
        if (SimsApp.instance.gameState == 14
			|| SimsApp.instance.gameState == 15) {
        // Saves the current state, scene and panel flags in the app's paused fields, then switches
        // to state 19.
        SimsApp.instance.nextState = SimsApp.instance.gameState;
        SimsApp.instance.pausedScene = SimsApp.instance.currentScene;
        SimsApp.instance.pausedTopPanel = this.topPanelVisible;
        SimsApp.instance.pausedBottomPanel = this.bottomPanelVisible;
        SimsApp.instance.gameState = 19;
        }
    }
    public static boolean midiPlaying = false;
    public static long lastMidiStopTime = 0;
    public final synchronized void playMidi( int midi, int loops, boolean looping ) {
      // Ignores the request while music is playing or within 400 ms of the last stop or
      // end-of-media event seen by playerUpdate; a looping track that is still started is also
      // left running.
      if (!midiPlaying && (System.currentTimeMillis() - lastMidiStopTime) >= 400) {
        if (player == null || !this.midiLooping || player.getState() != Player.STARTED) {
		stopMidi();
		// A loop count of 0 becomes -1, which MMAPI treats as looping forever.
		if( loops == 0 ) {
			loops = -1;
		}
		try {
			// The resource is named by the track number in hexadecimal, e.g. 26 loads "1a.mid".
			player = Manager.createPlayer( getClass().getResourceAsStream( Integer.toHexString( midi ) + ".mid" ), "audio/midi" );
			player.addPlayerListener(this);
			// The player must be realized before getControl can return its volume control.
			player.realize();
			volumeControl = (VolumeControl)(player).getControl("VolumeControl");
			if (volumeControl != null) {
				volumeControl.setLevel(99);
			}
			player.setLoopCount( loops );
			// Set before start so a second call arriving before the started event is refused.
			midiPlaying = true;
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Recorded even if creating the player failed.
		midiLooping = looping;
        }
      }
    }

    private Player player;
    private boolean midiLooping;
    public VolumeControl volumeControl;



    public final synchronized void stopMusic() {
        stopMidi();
    }

    /**
     * Closing releases the player; clearing midiPlaying here lets playMidi go ahead without a
     * listener event, and lastMidiStopTime is left unchanged.
     */
    public final synchronized void stopMidi() {
		if( player != null ) {
			player.close();
			player = null;
			midiPlaying = false;
		}
    }

    /**
     * Each frame record is log2 of pixels per byte (0 for 8-bit, 1 for 4-bit, 2 for 2-bit), width
     * and height, one byte each, then len bytes. The frame array keeps those three at bytes 0-2
     * and the len bytes from 3, where bytes 3 and 4 are the x and y anchors and packed pixels
     * start at byte 5.
     */
    private void readFrames( int dst, int n, DataInputStream in ) throws IOException {
        int i;

        spriteFrames[ dst ] = null;
        spriteFrames[ dst ] = new byte[ n ][];
        for( i = 0; i < n; ++i ) {
            final int log2BitsPerPixel = in.readUnsignedByte();
            final int width = in.readUnsignedByte();
            final int height = in.readUnsignedByte();
            // Pixel bytes rounded up plus 2 anchor bytes, e.g. log2 1 and 5x3: (15 + 6 - 1) >> 1 =
            // 10, that is 8 pixel bytes and 2 anchors.
            final int len = ( width * height + ( 3 << log2BitsPerPixel ) - 1 ) >> log2BitsPerPixel;
            in.readFully( spriteFrames[ dst ][ i ] = new byte[ len + 3 ], 3, len );
            spriteFrames[ dst ][ i ][ 0 ] = (byte)log2BitsPerPixel;
            spriteFrames[ dst ][ i ][ 1 ] = (byte)width;
            spriteFrames[ dst ][ i ][ 2 ] = (byte)height;
        }
    }

    /**
     * A read error leaves the sheet with its later frames null.
     */
    private void loadFrames( int dst, int n, String filename ) {
        try {
            DataInputStream in = new DataInputStream( getClass().getResourceAsStream( filename ) );
            readFrames( dst, n, in );
            in.close();
        } catch( IOException ioe ) {
        }
    }

    /**
     * offset skips bytes so loadSimLook can pick one record; each record is a size byte b giving 1
     * << (8 >> b) entries (256, 16 or 4 for b 0, 1, 2) followed by the RGB444 colours.
     */
    private void loadPalettes( int start, int end, String filename, int offset ) {
        try {
            DataInputStream in = new DataInputStream( getClass().getResourceAsStream( filename ) );
			in.skip( offset );
            for( int i = start; i < end; ++i ) {
                final short[] rgb444 = SimsApp.readShortArray( in, 1 << ( 8 >> in.readUnsignedByte() ) );
                paletteTables[ i ] = new int[ rgb444.length ];
                for( int j = 0; j < rgb444.length; ++j ) {
                    final int rgb = rgb444[ j ];
                    // Multiplying by 17 widens each 4-bit channel to 8 bits, e.g. 0xF84 becomes
                    // 0xFF8844.
                    paletteTables[ i ][ j ] = 17 *
                    	( ( ( rgb << 8 ) & 0xf0000 ) | ( ( rgb << 4 ) & 0x0f00 ) | ( rgb & 0xf ) );
                }
            }
            in.close();
        } catch( IOException ioe ) {
        }
    }

    public final void loadSprites() {
		// Sheet 0 holds both fonts' glyphs (frames from 0 and from 161) and the interface frames.
		loadFrames( 0, 368, "/g" );
	}

	public final void loadCommonPalettes() {
		loadPalettes( 1, 31, "/p", 0 );
	}

	public final void loadSimLook( int look ) {
        // Looks below 12 read sheet 1 from /m, the others from /w; the matching palette goes into
        // table 0 at a 33-byte stride.
        loadFrames( 1, 46, look < 12 ? "/m" : "/w" );
        loadPalettes( 0, 1, "/q", 33 * look );
    }

    // Number of sprite frames per scene, one nibble per scene.
    private final static long sceneSprites = 21111624L;

    /**
     * The resource holds the 176x204 index image first, then the scene's frames for sheet 2; only
     * scene 8 has a per-locale file, named with the upper-cased locale appended.
     */
    public final void loadScene( int scene ) {
        bandPixels[ 0 ] = null;
        indexBuffers[ 0 ] = null;
        indexBuffers[ 0 ] = new byte[ 176 * bandHeights[ 0 ] ];
        // Scenes 0-7 and 9 use palette 1, the others palette 2; scenes 0-6 keep their own bar
        // image in band 1, other scenes show the scene's bottom rows there.
        paletteIndex = scene < 8 || scene == 9 ? 1 : 2;
        roomScene = scene < 7;
        try {
            DataInputStream in = scene == 8 ? new DataInputStream( getClass().getResourceAsStream(
            	"/" + Integer.toHexString( scene ) + SimsApp.locale.toUpperCase() ) ) :
            		new DataInputStream( getClass().getResourceAsStream(
														  "/" + Integer.toHexString( scene ) ) );
            in.readFully( indexBuffers[ 0 ] );
            // The frame count is the scene's nibble, e.g. scene 3 uses bits 12-15.
            readFrames( 2, (int)( sceneSprites >> ( scene << 2 ) & 0xfL ), in );
            in.close();
        } catch( IOException ioe ) {
        }
        // Band 0 gets a fresh pixel buffer, and bands 0 and 1 are rebuilt in full since both may
        // read the new index image.
        bandPixels[ 0 ] = new int[ 176 * bandHeights[ 0 ] ];
        markDirty( 0, 0, 0, 176, bandHeights[ 0 ] );
        markDirty( 1, 0, 0, 176, bandHeights[ 1 ] );
    }

    public final void loadUiBackground() {
    	// /u holds the two 176x30 panel images followed by the 176x14 bar image.
    	altBackgrounds = new byte[ 2 ][ 176 * bandHeights[ 2 ] ];
		indexBuffers[ 1 ] = new byte[ 176 * bandHeights[ 1 ] ];
	try {
	    DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/u"));
		in.readFully(altBackgrounds[0]);
		in.readFully(altBackgrounds[1]);
		in.readFully(indexBuffers[1]);
	    in.close();
        } catch ( IOException e ) {
	}
	selectBackground(false);
	markDirty(1, 0, 0, 176, bandHeights[1]);
    }

    public final void selectBackground(boolean skills) {
        // Only swaps the reference, so both images stay loaded and switching needs no read.
        indexBuffers[2] = skills ? altBackgrounds[1] : altBackgrounds[0];
	markDirty(2, 0, 0, 176, bandHeights[2]);
    }

    public final void loadStrings() {
        try {
            DataInputStream in = new DataInputStream( getClass().getResourceAsStream( "/" + SimsApp.locale + "_s" ) );
            // A short count, then that many UTF strings, each stored as bytes in the platform's
            // default encoding.
            strings = new byte[ in.readShort() ][];
            for( int i = 0; i < strings.length; ++i ) {
                strings[ i ] = in.readUTF().getBytes();
            }
            in.close();
        } catch( IOException ioe ) {
        }
    }

    public final String getString( int index ) {
    	try {
	     // Decodes with the default encoding; any failure, such as an index out of range or
	     // strings not loaded, gives an empty string.
	     return new String( strings[ index ], 0, strings[ index ].length );
	} catch (Exception e) {
		return "";
	}
    }

    /**
     * Rebuilds one rectangle of a band back to front: palette-mapped background, then the band's
     * sprites, then for bands 0 and 1 the text boxes with their shading. The drawing flag makes
     * paint return early meanwhile; an exception ends the rebuild and the flag is still cleared.
     */
    private synchronized void drawLayer( int layer, int x, int y, int w, int h ) {
        drawing = true;

        try {
        int pixels[] = bandPixels[ layer ];
        // Rows are filled as r single pixels then q runs of eight, e.g. w 21 gives r 5 and q 2.
        int r = w & 7;
        int q = w >> 3;

        if( layer == 1 && !roomScene ) {
            // Layer 1 is taken from the bottom rows of the scene image.
            byte pxls[] = indexBuffers[ 0 ];
            int pal[] = paletteTables[ paletteIndex ];

            for( int j = 0; j < h; ++j ) {
                // Row start in the band; the scene image is also 176 wide, so adding 176 * 190
                // reads rows 190-203, the scene's last 14 rows, into the 14-row band.
                int i = x + ( y + j ) * 176;

                for( int k = 0; k < r; ++k, ++i )
                    pixels[ i ] = pal[ pxls[ i + 176 * 190 ] & 0xff ];
                for( int k = 0; k < q; ++k ) {
                    pixels[ i ] = pal[ pxls[ i + 176 * 190 ] & 0xff ]; ++i;
                    pixels[ i ] = pal[ pxls[ i + 176 * 190 ] & 0xff ]; ++i;
                    pixels[ i ] = pal[ pxls[ i + 176 * 190 ] & 0xff ]; ++i;
                    pixels[ i ] = pal[ pxls[ i + 176 * 190 ] & 0xff ]; ++i;
                    pixels[ i ] = pal[ pxls[ i + 176 * 190 ] & 0xff ]; ++i;
                    pixels[ i ] = pal[ pxls[ i + 176 * 190 ] & 0xff ]; ++i;
                    pixels[ i ] = pal[ pxls[ i + 176 * 190 ] & 0xff ]; ++i;
                    pixels[ i ] = pal[ pxls[ i + 176 * 190 ] & 0xff ]; ++i;
                }
            }
        } else {
            byte pxls[] = indexBuffers[ layer ];
            // Band 0 uses the scene's palette; band 1 in room scenes and band 2 use table 3.
            int pal[] = paletteTables[ layer == 0 ? paletteIndex : 3 ];

            for( int j = 0; j < h; ++j ) {
                int i = x + ( y + j ) * 176;

                for( int k = 0; k < r; ++k, ++i )
                    pixels[ i ] = pal[ pxls[ i ] & 0xff ];
                for( int k = 0; k < q; ++k ) {
                    pixels[ i ] = pal[ pxls[ i ] & 0xff ]; ++i;
                    pixels[ i ] = pal[ pxls[ i ] & 0xff ]; ++i;
                    pixels[ i ] = pal[ pxls[ i ] & 0xff ]; ++i;
                    pixels[ i ] = pal[ pxls[ i ] & 0xff ]; ++i;
                    pixels[ i ] = pal[ pxls[ i ] & 0xff ]; ++i;
                    pixels[ i ] = pal[ pxls[ i ] & 0xff ]; ++i;
                    pixels[ i ] = pal[ pxls[ i ] & 0xff ]; ++i;
                    pixels[ i ] = pal[ pxls[ i ] & 0xff ]; ++i;
                }
            }
        }
        // Drawn in list order, which addLayerNode keeps sorted by drawOrder, so later sprites
        // cover earlier ones.
        for( Node sl = layerSprites[ layer ]; sl != null; sl = sl.next ) {
            drawPackedSprite( layer, x, y, w, h, sl.x, sl.y, sl.sheetOrWidth, sl.frameOrFirstLine, sl.palette, sl.flags );
        }

        if( layer < 2 ) {
            Node tl = layerTexts[ layer ];
            // State 18 shows its own set of text boxes in place of the normal ones.
            if( app.gameState == 18 ) {
                tl = layerTextsAlt[ layer ];
            }
            for(; tl != null; tl = tl.next ) {
                // Any of the border bits 0x08-0x40 darkens the box first, starting one row below
                // the text position.
                if( ( tl.flags & 0x78 ) != 0 ) {
                   final int lineHeight = tl.lineCount * lineHeight( tl.flags & 4 );
                   shadeRegion( layer, x, y, w, h, tl.x, tl.y + 1, tl.sheetOrWidth, lineHeight, tl.flags );
                }
                wrapText( layer, x, y, w, h, tl.x, tl.y, tl.labels, tl.palette, tl.sheetOrWidth, tl.frameOrFirstLine, tl.lineCount, tl.flags, true );
            }
        } 
        } catch (Exception e) { }
        drawing = false;
    }

    /**
     * Clips the rectangle to the band, grows the band's dirty rectangle (x0, y0, x1, y1) to
     * include it, and rebuilds those pixels at once. E.g. x -5, w 20 becomes x 0, w 15; a
     * rectangle wholly off the band changes nothing.
     */
    private synchronized void markDirty( int layer, int x, int y, int w, int h ) {
        if( x < 0 ) {
            w += x;
            x = 0;
        }
        if( x + w > 176 ) {
            w = 176 - x;
        }
        if( w <= 0 ) {
            return;
        }
        if( y < 0 ) {
            h += y;
            y = 0;
        }
        if( y + h > bandHeights[ layer ] ) {
            h = bandHeights[ layer ] - y;
        }
        if( h <= 0 ) {
            return;
        }
        if( dirtyRects[ layer ] == null ) {
            dirtyRects[ layer ] = new int[] { x, y, x + w, y + h };
        } else {
            if( x < dirtyRects[ layer ][ 0 ] ) {
                dirtyRects[ layer ][ 0 ] = x;
            }
            if( y < dirtyRects[ layer ][ 1 ] ) {
                dirtyRects[ layer ][ 1 ] = y;
            }
            if( x + w > dirtyRects[ layer ][ 2 ] ) {
                dirtyRects[ layer ][ 2 ] = x + w;
            }
            if( y + h > dirtyRects[ layer ][ 3 ] ) {
                dirtyRects[ layer ][ 3 ] = y + h;
            }
        }
        drawLayer( layer, x, y, w, h );
    }

    private void drawFrame( int layer, int x, int y, int sprite, int frame, int flags ) {
        // Computes the box drawPackedSprite covers, using byte 3 as the x anchor (mirrored for
        // flags 1) and byte 4 as the y anchor, and marks it dirty so the band is rebuilt from the
        // current sprite list.
        byte[] frm = spriteFrames[ sprite ][ frame ];
        switch( flags ) {
        case 0:
            x -= frm[ 3 ];
            break;
        case 1:
            x -= frm[ 1 ] - frm[ 3 ];
            break;
        }
        markDirty( layer, x, y - frm[ 4 ], frm[ 1 ], frm[ 2 ] );
    }

    private void markDirtyText( int layer, int x, int y, int width, int lineCount, int font ) {
        // Margins of 2 pixels on each side, 1 above and 3 below match the border shadeRegion adds,
        // since it is drawn from y + 1.
        markDirty( layer, x - 2, y - 1, width + 4, lineCount * lineHeight( font ) + 4 );
    }

    /**
     * Bits 0x08, 0x10, 0x20 and 0x40 add a 2-pixel border on the left, right, top and bottom; the
     * outer pixel of each border is set to black and everything inside is darkened. A border cut
     * off by the clip is not drawn.
     */
    private void shadeRegion( int layer, int clipX, int clipY, int clipWidth, int clipHeight, int x, int y, int width, int height, int flags ) {
        boolean l = ( flags & 8 ) != 0;
        boolean r = ( flags & 0x10 ) != 0;
        boolean t = ( flags & 0x20 ) != 0;
        boolean b = ( flags & 0x40 ) != 0;

        if( l ) { x -= 2; width += 2; }
        if( r ) { width += 2; }
        if( t ) { y -= 2; height += 2; }
        if( b ) { height += 2; }

        if( x < clipX ) { width -= clipX - x; x = clipX; l = false; }
        if( x + width > clipX + clipWidth ) { width = clipX + clipWidth - x; r = false; }
        if( width <= 0 ) {
            return;
        }
        if( y < clipY ) { height -= clipY - y; y = clipY; t = false; }
        if( y + height > clipY + clipHeight ) { height = clipY + clipHeight - y; b = false; }
        if( height <= 0 ) {
            return;
        }

        int pixels[] = bandPixels[ layer ];
        if( l ) {
            for( int i = x + y * 176, j = 0; j < height; i += 176, ++j ) pixels[ i ] = 0;
            ++x;
            --width;
        }
        if( r ) {
            for( int i = x + width - 1 + y * 176, j = 0; j < height; i += 176, ++j ) pixels[ i ] = 0;
            --width;
        }
        if( t ) {
            for( int i = x + y * 176, j = 0; j < width; ++i, ++j ) pixels[ i ] = 0;
            ++y;
            --height;
        }
        if( b ) {
            for( int i = x + ( y + height - 1 ) * 176, j = 0; j < width; ++i, ++j ) pixels[ i ] = 0;
            --height;
        }
        for( int i = 0; i < height; ++i ) {
            int j = x + ( y + i ) * 176;
            final int r2 = width & 7;
            final int q2 = width >> 3;
            // Shifting right by 2 and masking keeps each channel at a quarter, e.g. 0xFF8040
            // becomes 0x3F2010.
            for( int k = 0; k < r2; ++k, ++j ) pixels[ j ] = ( pixels[ j ] >> 2 ) & 0x3f3f3f;
            for( int k = 0; k < q2; ++k ) {
                pixels[ j ] = ( pixels[ j ] >> 2 ) & 0x3f3f3f; ++j;
                pixels[ j ] = ( pixels[ j ] >> 2 ) & 0x3f3f3f; ++j;
                pixels[ j ] = ( pixels[ j ] >> 2 ) & 0x3f3f3f; ++j;
                pixels[ j ] = ( pixels[ j ] >> 2 ) & 0x3f3f3f; ++j;
                pixels[ j ] = ( pixels[ j ] >> 2 ) & 0x3f3f3f; ++j;
                pixels[ j ] = ( pixels[ j ] >> 2 ) & 0x3f3f3f; ++j;
                pixels[ j ] = ( pixels[ j ] >> 2 ) & 0x3f3f3f; ++j;
                pixels[ j ] = ( pixels[ j ] >> 2 ) & 0x3f3f3f; ++j;
            }
        }
    }

    /**
     * Draws one frame clipped to the given rectangle, with pixel value 0 transparent. Flags 0
     * draws normally, flags 1 mirrors by reading each row from its right end with step -1. i
     * counts pixels from the frame start, so the 5 leading bytes are 5, 10 or 20 pixels at 8, 4 or
     * 2 bits per pixel.
     */
    private void drawPackedSprite( int layer, int clipX, int clipY, int clipWidth, int clipHeight, int x, int y, int sprite, int frame, int palette, int flags ) {
        byte[] frm = spriteFrames[ sprite ][ frame ];
        final int log2BitsPerPixel = frm[ 0 ];
        int width = frm[ 1 ];
        int height = frm[ 2 ];
        int step = 0;
        int span = width;
        int offset = 0;
        switch( flags ) {
        case 0:
            x -= frm[ 3 ];
            step = 1;
            offset = 0;
            break;
        case 1:
            x -= frm[ 1 ] - frm[ 3 ];
            step = -1;
            offset = frm[ 1 ] - 1;
            break;
        }
        y -= frm[ 4 ];

        // Clipping on the left skips source pixels in the reading direction, backwards when
        // mirrored.
        if( x < clipX ) { offset += ( clipX - x ) * step; width -= clipX - x; x = clipX; }
        if( x + width > clipX + clipWidth ) { width = clipX + clipWidth - x; }
        if( width <= 0 ) {
            return;
        }
        // Clipping on top skips whole source rows of span pixels.
        if( y < clipY ) { offset += ( clipY - y ) * span; height -= clipY - y; y = clipY; }
        if( y + height > clipY + clipHeight ) { height = clipY + clipHeight - y; }
        if( height <= 0 ) {
            return;
        }

        int pixels[] = bandPixels[ layer ];
        int pal[] = paletteTables[ palette ];
        byte pxls[];
        int i, j, k, l;
        int m;
		switch( log2BitsPerPixel ) {
        case 0:
            pxls = frm;
            i = offset + 5;
			for( j = 0; j < height; ++j ) {
				for( k = x + ( y + j ) * 176, l = k + width; k < l; ++k, i += step )
					if( ( m = pxls[ i ] ) != 0 ) pixels[ k ] = pal[ m & 0xff ];
				// Moves i from the end of the drawn run to the same column of the next row;
				// mirrored with span 10 and width 10, i falls by 10 across the row and then rises
				// by 20.
				i += span - width * step;
            }
            break;
        case 1:
            pxls = frm;
			// Two pixels per byte: an even i reads the low nibble, an odd i the high one.
			i = offset + 10;
            for( j = 0; j < height; ++j ) {
        	    for( k = x + ( y + j ) * 176, l = k + width; k < l; ++k, i += step )
                    if( ( m = ( pxls[ i >> 1 ] >> ( ( i << 2 ) & 7 ) ) & 0xf ) != 0 ) pixels[ k ] = pal[ m ];
        	    i += span - width * step;
            }
            break;
        case 2:
            pxls = frm;
	    // Four pixels per byte, i mod 4 selecting bits 0-1, 2-3, 4-5 or 6-7.
	    i = offset + 20;
            for( j = 0; j < height; ++j ) {
        	    for( k = x + ( y + j ) * 176, l = k + width; k < l; ++k, i += step )
                    if( ( m = ( pxls[ i >> 2 ] >> ( ( i << 1 ) & 7 ) ) & 3 ) != 0 ) pixels[ k ] = pal[ m ];
		i += span - width * step;
	    }
            break;
        }
    }

	/**
	 * Maps '!' to '~' to glyphs 0-93, the inverted exclamation mark (161) to 95 and characters
	 * 191-255 to 96-160; anything else, space included, gives -1.
	 */
	private static int charToGlyph( char c ) {
		int glyph;
		     if( c >= '!' && c <= '~' ) glyph = c - '!';
		else if( c == 161 ) glyph = 95;
		else if( c >= 191 && c <= 255 ) glyph = 96 + ( c - 191 );
		else glyph = -1;
		return glyph;
	}

	private void drawTextLine( int layer, int clipX, int clipY, int clipWidth, int clipHeight, int x, int y, String text, int palette, int font ) {
		for( int i = 0; i < text.length(); ++i ) {
			char c = text.charAt( i );
			// A space draws nothing and advances 6 pixels in font 0, 4 in the other font.
			if( c == ' ' ) { x += font == 0 ? 6 : 4; }
			else {
				int glyph = charToGlyph( c );
				if( glyph < 0 )
					continue;
				drawPackedSprite( layer, clipX, clipY, clipWidth, clipHeight, x, y, 0, ( font == 0 ? 161 : 0 ) + glyph, palette, 0 );
				// '1' advances by the width of '0'
				if( c == '1' )
					glyph = charToGlyph( '0' );
				// Advances by the frame width plus one pixel of spacing.
				x += spriteFrames[ 0 ][ ( font == 0 ? 161 : 0 ) + glyph ][ 1 ] + 1;
			}
		}
	}

	/**
	 * Greedy wrap over the expanded template: words split at spaces are added while the line fits
	 * width, and a word starting with a newline forces a break. With render each finished line is
	 * drawn, aligned by flags & 3 (0 left, 1 centred, 2 right); otherwise lines are only counted.
	 * Returns lines produced minus firstLine.
	 */
	private int wrapText( int layer, int clipX, int clipY, int clipWidth, int clipHeight, int x, int y, String[] params, int palette, int width, int firstLine, int lineCount, int flags, boolean render ) {
		int align = flags & 3;
		int font = flags & 4;
		final String text = swapSpaces( expandTemplate( params ), true );
		String line = "";
		// firstLine leading lines are skipped, at most lineCount lines are produced
		int lines = - firstLine;
		int linesLeft = lineCount + firstLine;
		for ( int i = 0; i < text.length(); ) {
			int pos = text.indexOf( ' ', i );
			pos = ( pos >= 0 ) ? pos : text.length();
			String word = text.substring( i, pos );
			// Two spaces in a row yield an empty word, kept as a single space so the spacing
			// survives.
			word = pos == i ? " " : word;
			if( (line.length() > 0 && measureText( line + word, font ) > width) || (word.charAt (0) == '\n') ) {
				if( render && lines >= 0 ) {
					String textSeg = swapSpaces( line, false );
					int lineWidth = measureText( line.substring( 0, line.length() - 1 ), font );
					drawTextLine( layer, clipX, clipY, clipWidth, clipHeight, x + ( ( width - lineWidth ) * align >> 1 ), y + lines * lineHeight( font ), textSeg, palette, font );
				}
				++lines;
				if( --linesLeft == 0 )
					return lines;
				// Drops the newline so only the word starts the new line.
				if (!word.equals( "" ) && word.charAt( 0 ) == '\n' ) {
					word = word.substring( 1 );
				}
				line = word.equals( " " ) ? word : word + " ";
			} else {
				line = line + ( word.equals( " " ) ? word : word + " " );
			}
			i = pos + 1;
		}
		// Draws the last line, which no break has flushed.
		if( line.length() > 0 ) {
			if( render && lines >= 0 ) {
				String textSeg = swapSpaces( line, false );
				int lineWidth = measureText( line.substring( 0, line.length() - 1 ), font );
				drawTextLine( layer, clipX, clipY, clipWidth, clipHeight, x + ( ( width - lineWidth ) * align >> 1 ), y + lines * lineHeight( font ), textSeg, palette, font );
			}
			++lines;
		}
		return lines;
	}

    // Replaces "~n" in params[0] with params[1 + n].
    private static String expandTemplate( String params[] ) {
    	// Only one digit follows the tilde, so params[1] to params[10] can be referenced; e.g.
    	// {"~0 coins", "12"} gives "12 coins".
    	StringBuffer result = new StringBuffer();
    	for ( int i = 0; i < params[ 0 ].length(); ) {
    	    char c = params[ 0 ].charAt( i++ );
    	    if ( c == '~' ) {
                result.append( params[ 1 + ( params[ 0 ].charAt( i++ ) - '0' ) ] );
            } else {
                result.append( c );
            }
        }
        return result.toString();
    }

	/**
	 * Uses the same advances as drawTextLine, so the result is how far drawing the string moves x;
	 * '1' counts as '0' and unknown characters count zero.
	 */
	public final int measureText( String text, int font ) {
		int x = 0;
		for ( int k = 0; k < text.length(); k++ ) {
			char c = text.charAt( k );
			if( c == '1' )
				c = '0';
			if( c == ' ' ) { x += font == 0 ? 6 : 4; }
			else {
				int glyph = charToGlyph( c );
				if( glyph < 0 )
					continue;
				x += spriteFrames[ 0 ][ ( font == 0 ? 161 : 0 ) + glyph ][ 1 ] + 1;
			}
		}
		return x;
	}	
	public static int lineHeight( int font ) {
		// Font 0 rows are 14 pixels apart, the other font's 12.
		return font == 0 ? 12 + 2 : 12;
	}
	public final int countLines( String[] labels, int width, int flags ) {
		// Measures without drawing; firstLine 0 and the 32767 limit make the result the full line
		// count.
		return wrapText( 0, 0, 0, 0, 0, 0, 0, labels, 0, width, 0, 32767, flags, false );
	}

	// Sprites are drawn in order of y, the interface frames 325-355 of sheet 0 last.
	private static int drawOrder( int y, int sheet, int frame ) {
		// Ties in y keep the order addLayerNode's insertion rule gives.
		return ( sheet == 0 && frame >= 325 && frame <= 355 ) ? Integer.MAX_VALUE : y;
	}

	/**
	 * Inserts before the first node whose order is not lower, so among equal orders the newest is
	 * drawn first and lies underneath; e.g. with orders 10 and 20, a new sprite at y 20 goes
	 * between them. The node is linked before drawFrame marks its area, so the rebuild includes
	 * it.
	 */
	public final Node addLayerNode( int layer, int x, int y, int sheet, int frame, int palette, int flags ) {
		final int order = drawOrder( y, sheet, frame );
		Node previous, next;
		for (previous = null, next = layerSprites[ layer ];
			next != null && drawOrder( next.y, next.sheetOrWidth, next.frameOrFirstLine ) < order;
				previous = next, next = next.next );
		Node node = new Node( next, x, y, sheet, frame, 0, palette, flags, null );
		if( previous == null ) layerSprites[ layer ] = node;
		else {
			previous.next = node;
			node.next = next;
		}
		drawFrame( layer, x, y, sheet, frame, flags );
		return node;
	}

	/**
	 * Searches the three sprite lists and unlinks the first match before rebuilding its area, so
	 * the sprite disappears; a node not found changes nothing.
	 */
	public final void removeLayerNode( Node entry ) {
		if( entry == null )
			return;
		for( int i = 0; i < 3; ++i ) {
			Node le = layerSprites[ i ];
			if( le == entry ) {
				layerSprites[ i ] = le.next;
				drawFrame( i, entry.x, entry.y, entry.sheetOrWidth, entry.frameOrFirstLine, entry.flags );
				return;
			}
			for(; le != null; le = le.next ) {
				if( le.next == entry ) {
					le.next = le.next.next;
					drawFrame( i, entry.x, entry.y, entry.sheetOrWidth, entry.frameOrFirstLine, entry.flags );
					return;
				}
			}
		}
	}

	/**
	 * Width 0 sizes the box to the text's single-line width, capped at 152, then flags 1 centres
	 * it on the 176-pixel screen or flags 2 puts it against the right edge; e.g. width 100 centred
	 * gives x 38. lineCount 32767 is replaced by the counted lines. The node is pushed at the head
	 * of the normal list, or the alternate one in state 18.
	 */
	public final Node addTextBox( int layer, int x, int y, String[] labels, int palette, int width, int firstLine, int lineCount, int flags ) {
		if( width == 0 ) {
			width = measureText( expandTemplate( labels ), flags & 4 );
			width = width <= 152 ? width : 152;
			if( ( flags & 1 ) != 0 )
				x = ( 176 - width ) / 2;
			else if( ( flags & 2 ) != 0 )
				x += 176 - x - width;
		}
		if( lineCount == 32767 )
			lineCount = countLines( labels, width, flags );
		Node newTl = app.gameState != 18 ?
			( layerTexts[ layer ] = new Node( layerTexts[ layer ], x, y, width, firstLine, lineCount, palette, flags, labels ) )
			: ( layerTextsAlt[ layer ] = new Node( layerTextsAlt[ layer ], x, y, width, firstLine, lineCount, palette, flags, labels ) );
		markDirtyText( layer, x, y, width, lineCount, flags & 4 );
		return app.gameState != 18 ? layerTexts[ layer ] : layerTextsAlt[ layer ];
	}

        public final Node addTextLines( int layer, int x, int y, String[] labels, int palette, int width, int flags ) {
		return addTextBox( layer, x, y, labels, palette, width, 0, 32767, flags );
	}

	public final Node addTextLine( int layer, int x, int y, String label, int palette, int width, int flags ) {
		return addTextLines( layer, x, y, new String[]{ label }, palette, width, flags );
	}

	/**
	 * Searches only the list matching the current state, so a box added in state 18 is found only
	 * while the state is still 18.
	 */
	public final void removeTextNode( Node entry ) {
		if( entry == null )
			return;
		for( int i = 0; i < 2; ++i ) {
			Node child = layerTexts[ i ];
			if (app.gameState == 18) child = layerTextsAlt[i];
			if( child == entry ) {
				if (app.gameState != 18) layerTexts[ i ] = child.next;
				else layerTextsAlt[ i ] = child.next;
				markDirtyText( i, entry.x, entry.y, entry.sheetOrWidth, entry.lineCount, entry.flags & 4 );
				return;
			}
			for(; child != null; child = child.next ) {
				if( child.next == entry ) {
					child.next = child.next.next;
					markDirtyText( i, entry.x, entry.y, entry.sheetOrWidth, entry.lineCount, entry.flags & 4 );
					return;
				}
			}
		}
	}

	/**
	 * Only marks the whole scene and panel bands for copying; their pixel buffers are not rebuilt
	 * here.
	 */
	public final synchronized void setTopPanelVisible( boolean visible ) {
		this.topPanelVisible = visible;
		dirtyRects[ 0 ] = new int[] { 0, 0, 176, bandHeights[ 0 ] };
		dirtyRects[ 2 ] = new int[] { 0, 0, 176, bandHeights[ 2 ] };
	}

	public final synchronized void setBottomPanelVisible( boolean visible ) {
		this.bottomPanelVisible = visible;
		dirtyRects[ 1 ] = new int[] { 0, 0, 176, bandHeights[ 1 ] };
	}

	/**
	 * Replaces every dirty rectangle with its whole band, so the next paint copies all band
	 * pixels.
	 */
	public final synchronized void markAllDirty() {
		dirtyRects = new int[ 3 ][];
		for( int i = 0; i < 3; ++i ) {
			dirtyRects[ i ] = new int[] { 0, 0, 176, bandHeights[ i ] };
		}
	}

	/**
	 * Copies each visible band's dirty rectangle into the back buffer, then clears the screen and
	 * draws it with rows 0 and 219 clipped. Screen rows are 1-204 for the scene, 175-204 for the
	 * panel over it and 205-218 for the bar; it returns at once while drawLayer runs.
	 */
	public final synchronized void paint( Graphics graphics ) {
		if( drawing ) {
			return;
		}
		try {
			int[] main = dirtyRects[ 0 ];
			int[] bar = dirtyRects[ 1 ];
			int[] panel = dirtyRects[ 2 ];
			if( topPanelVisible ) {
				// The panel covers the lower 30 rows of the scene.
				if( main != null ) {
					// The copy runs from the rectangle's top to screen row 174, just above the
					// panel, whatever its bottom edge.
					backGraphics.drawRGB( bandPixels[ 0 ], main[ 0 ] + main[ 1 ] * 176, 176, main[ 0 ], main[ 1 ] + 1,
							main[ 2 ] - main[ 0 ], 174 - main[ 1 ], false );
				}
				if( panel != null ) {
					backGraphics.drawRGB( bandPixels[ 2 ], panel[ 0 ] + panel[ 1 ] * 176, 176, panel[ 0 ], panel[ 1 ] + 204 - 30 + 1,
							panel[ 2 ] - panel[ 0 ], panel[ 3 ] - panel[ 1 ], false );
				}
			} else if( main != null ) {
				// Without the panel the copy runs to the band's last row.
				backGraphics.drawRGB( bandPixels[ 0 ], main[ 0 ] + main[ 1 ] * 176, 176, main[ 0 ], main[ 1 ] + 1,
						main[ 2 ] - main[ 0 ], 204 - main[ 1 ], false );
			}
			if( bottomPanelVisible && bar != null ) {
				backGraphics.drawRGB( bandPixels[ 1 ], bar[ 0 ] + bar[ 1 ] * 176, 176, bar[ 0 ], bar[ 1 ] + 1 + 204,
						bar[ 2 ] - bar[ 0 ], bar[ 3 ] - bar[ 1 ], false );
			}
			graphics.setColor( 0 );
			graphics.fillRect( 0, 0, 176, 220 );
			graphics.setClip( 0, 1, 176, 218 );
			graphics.drawImage( backBuffer, 0, 0, 0 );
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Soft keys -7 and -6 map to slots 13 and 14, the digit keys 0, 2, 4, 6 and 8 (codes 48-56) to
	 * 15, 18, 16, 17 and 19; other keys use their game action when it is 0-12 and are otherwise
	 * ignored.
	 */
	public final void keyPressed( int keyCode ) {
		int key;
		switch( keyCode ) {
		case -7:
			key = 13;
			break;
		case -6:
			key = 14;
			break;
		case 48:
			key = 15;
			break;
		case 50:
			key = 18;
			break;
		case 52:
			key = 16;
			break;
		case 54:
			key = 17;
			break;
		case 56:
			key = 19;
			break;
		default:
			{
				int gameAction = getGameAction( keyCode );
				if( gameAction >= 0 && gameAction < 13 ) {
					key = gameAction;
					break;
				}
				return;
			}
		}
		// Bit 1 marks a new press; advanceKeys shifts it into bit 0.
		keyStates[ key ] |= 2;
	}

	/**
	 * Releases are not tracked; a press stays latched until advanceKeys ages it out.
	 */
	public final void keyReleased( int keyCode ) {}

	/**
	 * Event names are the MMAPI constant values; stopped and end-of-media both clear midiPlaying
	 * and start the 400 ms wait that playMidi checks.
	 */
	public final void playerUpdate( Player player, String event, Object eventData ) {
		System.out.println( "arg1=" + event );
		if( event.equals( "started" ) ) {
			midiPlaying = true;
		}
		if( event.equals( "endOfMedia" ) ) {
			midiPlaying = false;
			lastMidiStopTime = System.currentTimeMillis();
		}
		if( event.equals( "stopped" ) ) {
			midiPlaying = false;
			lastMidiStopTime = System.currentTimeMillis();
		}
	}

	/**
	 * Row counts of bands 0, 1 and 2; each band is 176 pixels wide.
	 */
	private final static int bandHeights[] = { 204, 14, 30 };
    /**
     * Static, so shared by all canvases; set by drawLayer while it fills a band.
     */
    private static boolean drawing;
	private byte[] keyStates;
    /**
     * Per-band 8-bit index images: 0 the scene (176x204), 1 the bar, 2 whichever panel image
     * selectBackground chose.
     */
    private byte[][] indexBuffers;
	private Node[] layerSprites;
	private Node[] layerTexts;
	private Node[] layerTextsAlt;
    private byte[][] altBackgrounds;
    private int[][] bandPixels;
    /**
     * Sprite sheets by index: 0 from loadSprites, 1 from loadSimLook, 2 from loadScene, each frame
     * laid out as readFrames stores it.
     */
    private byte[][][] spriteFrames;
    /**
     * Per band, the x0, y0, x1, y1 of the area paint copies, or null when nothing is marked.
     */
    private int[][] dirtyRects;
    private int[][] paletteTables;
    private byte[][] strings;
    /**
     * True for scenes 0-6, whose band 1 uses its own image instead of the scene's bottom rows.
     */
    private boolean roomScene;
    private int paletteIndex;
    public boolean topPanelVisible;
    public boolean bottomPanelVisible;
	/**
	 * Static and shared; paint copies only dirty areas into it, so it keeps earlier pixels between
	 * calls.
	 */
	public static Image backBuffer = Image.createImage(176, 220);
	public static Graphics backGraphics = backBuffer.getGraphics();
	private SimsApp app;
}
