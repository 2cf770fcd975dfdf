/*
 * Reduces an image to the 216-colour web-safe palette with ordered dithering and passes the
 * indexed image to the listener. The constructor turns an OrderedDitherArg into a small strategy
 * object that quantises one 0-255 channel value to one of 6 levels at a given pixel position.
 * execute reads RGB lines through an ImageSlicer, dithers red, green and blue separately, and
 * combines the three levels into a palette index with getIndexFromRGB. The palette built in
 * createWebSafeBufferedImage is ordered so that this index points at the matching colour.
 */
package net.zalvovan.processor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;

import net.zalvovan.output.ProcessorListener;
import net.zalvovan.param.OrderedDitherArg;
import net.zalvovan.tools.DitherOperator;
import net.zalvovan.tools.ImageSlicer;
import net.zalvovan.tools.ImageSlicerFactory;
import net.zalvovan.tools.ProgressLog;

public class WebSafeDitheringProcessor extends DitheringProcessor
{
	private final ProcessorListener				processorListener;
	private final OrderedDitherProcessor	pixelProcessor;
	
	public WebSafeDitheringProcessor( final ProcessorListener processorListener,
			final BufferedImage image,
			final OrderedDitherArg orderedDitherArg )
	{
		super( image );
		this.processorListener = processorListener;
		// A null argument makes the switch throw NullPointerException; an unlisted constant hits
		// the IllegalArgumentException branch.
		pixelProcessor = createOrderedDitherProcessor( orderedDitherArg );
	}
	
	protected WebSafeDitheringProcessor(
			final ProcessorListener processorListener,
			final BufferedImage image )
	{
		// Uses the DEFAULT pattern, which maps to tile dithering.
		this( processorListener, image, OrderedDitherArg.DEFAULT );
	}
	
	// Builds an indexed image whose palette holds the 6x6x6 web-safe color cube.
	protected static BufferedImage createWebSafeBufferedImage(
			final int width,
			final int height )
	{
		final byte[] r = new byte[256];
		final byte[] g = new byte[256];
		final byte[] b = new byte[256];
		
		// After the loops i is 216; palette entries 216-255 keep their zero bytes and are black.
		int i = 0;
		
		for( int rl = 0; rl < 6; ++rl )
			for( int gl = 0; gl < 6; ++gl )
				for( int bl = 0; bl < 6; ++bl ) {
					// Levels 0-5 times 51 give 0, 51, 102, 153, 204 and 255, so level 5 is full
					// intensity.
					r[i] = (byte)( rl * 51 );
					g[i] = (byte)( gl * 51 );
					b[i] = (byte)( bl * 51 );
					
					i++;
				}
		
		IndexColorModel cm = new IndexColorModel( 8, 256, r, g, b );
		
		return new BufferedImage( width, height, BufferedImage.TYPE_BYTE_INDEXED, cm );
	}
	
	protected int applyOrderedDithering( final int value, final int x, final int y )
	{
		return pixelProcessor.applyOrderedDithering( value, x, y );
	}
	
	protected void processingCompleted( final BufferedImage bufferedImage )
	{
		processorListener.processingCompleted( bufferedImage );
	}
	
	/**
	 * Follows the palette loop order, with red outermost and blue innermost, so (r, g, b) = (2, 3,
	 * 4) gives 72 + 18 + 4 = 94, the entry filled with 102, 153, 204. The largest valid index is
	 * 215, for (5, 5, 5).
	 */
	protected static int getIndexFromRGB( final int r, final int g, final int b )
	{
		return 6 * 6 * r + 6 * g + b;
	}
	
	@Override
	public void execute()
	{
		final BufferedImage image = getImage();
		final int width = image.getWidth(), height = image.getHeight();
		
		ProgressLog.loadingImage( "input image", width, height );
		
		final ImageSlicer input = ImageSlicerFactory.createImageSlicer( image );
		final BufferedImage outputImage = createWebSafeBufferedImage( width, height );
		final byte[] pixel = ((DataBufferByte)( outputImage.getRaster().getDataBuffer() ))
				.getData();
		
		final ProgressLog log = new ProgressLog( height );
		final int[] line = new int[width];
		for( int y = 0; y < height; ++y ) {
			log.display( y );
			input.getImageRgbLine( y, line, 0 );
			// The output raster has one byte per pixel and a stride of width, so row y starts at y
			// * width. Indices above 127 become negative bytes, but the raster reads the bytes as
			// unsigned.
			for( int x = 0, index = y * width; x < width; ++x )
				pixel[index + x] = (byte)getIndexFromRGB(
						applyOrderedDithering( ( line[x] >> 16 ) & 0xff, x, y ),
						applyOrderedDithering( ( line[x] >> 8 ) & 0xff, x, y ),
						applyOrderedDithering( line[x] & 0xff, x, y ) );
		}
		
		processingCompleted( outputImage );
	}
	
	private static OrderedDitherProcessor createOrderedDitherProcessor(
			final OrderedDitherArg ditherArg )
	{
		// Each branch passes 6 as the number of output levels, so the result lines up with the
		// 6x6x6 palette.
		switch( ditherArg ) {
		case CHECKS:
			return new OrderedDitherProcessor() {
				
				public int applyOrderedDithering( final int originalValue, final int x, final int y )
				{
					return DitherOperator.applyChecksDithering( originalValue, 6, x, y );
				}
				
			};
		case DISPERSED:
			return new OrderedDitherProcessor() {
				
				public int applyOrderedDithering( final int originalValue, final int x, final int y )
				{
					return DitherOperator.applyDispersedDotDithering( originalValue, 6, x, y );
				}
				
			};
		case ARCADE:
			return new OrderedDitherProcessor() {
				
				public int applyOrderedDithering( final int originalValue, final int x, final int y )
				{
					// Arcade dithering uses only the row, so its pattern is the same along every
					// row.
					return DitherOperator.applyArcadeDithering( originalValue, 6, y );
				}
				
			};
		case DEFAULT:
			return new OrderedDitherProcessor() {
				
				public int applyOrderedDithering( final int originalValue, final int x, final int y )
				{
					return DitherOperator.applyTilesDithering( originalValue, 6, x, y );
				}
				
			};
		case LINES:
			return new OrderedDitherProcessor() {
				
				public int applyOrderedDithering( final int originalValue, final int x, final int y )
				{
					return DitherOperator.applyLinesDithering( originalValue, 6, x, y );
				}
				
			};
		case RANDOM:
			return new OrderedDitherProcessor() {
				
				public int applyOrderedDithering( final int originalValue, final int x, final int y )
				{
					return DitherOperator.applyRandomDithering( originalValue, 6, x, y );
				}
				
			};
		case VOID_AND_CLUSTER:
			return new OrderedDitherProcessor() {
				
				public int applyOrderedDithering( final int originalValue, final int x, final int y )
				{
					return DitherOperator.applyVoidAndClusterDithering( originalValue, 6, x, y );
				}
				
			};
		default:
			throw new IllegalArgumentException( "Invalid ordered dither method: " + ditherArg );
		}
	}
	
	/**
	 * The strategy that execute calls three times per pixel, once for each colour channel.
	 */
	private static interface OrderedDitherProcessor {
		int applyOrderedDithering( final int originalValue, final int x, final int y );
	}
}
