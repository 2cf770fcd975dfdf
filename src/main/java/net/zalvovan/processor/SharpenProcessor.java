/*
 * Sharpens an image with a Gaussian unsharp mask and hands the result to a listener as a
 * TYPE_INT_RGB image. execute first packs the source into the output's own int buffer through
 * initializeOutputBitmap, then walks the image row by row. For each row, GaussianUnsharpMask
 * refreshes a slice from that buffer, copies the 7x7 neighbourhood of each pixel into a reusable
 * bloc, and computes the sharpened pixel. The same int array is both the source for the slices and
 * the destination of the results, so each row is written only after its slice has been updated.
 */
package net.zalvovan.processor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;

import net.zalvovan.output.ProcessorListener;
import net.zalvovan.tools.BufferedImageUtils;
import net.zalvovan.tools.DitherOperator;
import net.zalvovan.tools.GaussianUnsharpMask;
import net.zalvovan.tools.ProgressLog;

public class SharpenProcessor implements ProcessorInterface {
	
	private final ProcessorListener	processorListener;
	private final BufferedImage		image;
	/**
	 * Built once per processor from the radius and reused for every pixel.
	 */
	private final GaussianUnsharpMask	sharpen;
	
	public SharpenProcessor( final ProcessorListener processorListener,
			final BufferedImage image,
			final int radius )
	{
		this.processorListener = processorListener;
		this.image = image;
		sharpen = new GaussianUnsharpMask( radius );
	}
	
	// Fills the pixel buffer with the red sample moved to the top byte, green and blue kept in the low bytes.
	private static void initializeOutputBitmap(
			final BufferedImage image,
			final int[] pixels )
	{
		if( image.getType() == BufferedImage.TYPE_BYTE_GRAY ) {
			final byte[] data = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
			for( int index = 0; index < pixels.length; ++index ) {
				// Masking with 255 turns the signed byte into 0-255; for example 200 becomes
				// 0xC800C8C8.
				final int color = data[index] & 255;
				pixels[index] = ( color << 24 ) | ( color << 8 ) | color;
			}
		}
		else if( image.getType() == BufferedImage.TYPE_USHORT_GRAY ) {
			final short[] data = ((DataBufferUShort)image.getRaster().getDataBuffer()).getData();
			int index = 0;
			for( int y = 0; y < image.getHeight(); ++y )
				for( int x = 0; x < image.getWidth(); ++x ) {
					// The 16-bit sample is reduced with a checkerboard parity: (x ^ y) & 1
					// alternates 0 and 1 between neighbouring pixels.
					final int color = DitherOperator.convertTo8Bit( data[index], ( x ^ y ) & 1 );
					pixels[index] = ( color << 24 ) | ( color << 8 ) | color;
					++index;
				}
		}
		else {
			image.getRGB(
					0,
					0,
					image.getWidth(),
					image.getHeight(),
					pixels,
					0,
					image.getWidth() );
			// Bits 16-23 are cleared, so for example 0xFF112233 becomes 0x11002233.
			for( int index = 0; index < pixels.length; ++index )
				pixels[index] = ( ( pixels[index] >> 16 ) & 255 ) << 24 | ( pixels[index] & 65535 );
		}
	}
	
	@Override
	public void execute()
	{
		// Grayscale sources get one sample per pixel in the slices and blocs, colour sources
		// three.
		final int samplesPerPixel = BufferedImageUtils.isGrayscaleImage( image ) ? 1 : 3;
		final int width = image.getWidth(), height = image.getHeight();
		
		ProgressLog.loadingImage( "input image", width, height );
		
		final BufferedImage outputImage = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
		final int[] pixel = ((DataBufferInt)outputImage.getRaster().getDataBuffer()).getData();
		initializeOutputBitmap( image, pixel );
		
		final short[][] bloc = GaussianUnsharpMask.createPixelBloc7x7( samplesPerPixel );
		final short[][] slice = GaussianUnsharpMask.createImageSlice( pixel, width, samplesPerPixel );
		
		int pixelIndex = 0;
		final ProgressLog log = new ProgressLog( height );
		for( int y = 0; y < height; ++y ) {
			log.display( y );
			GaussianUnsharpMask.updateImageSlice( pixel, y, width, height, slice );
			for( int x = 0; x < width; ++x ) {
				GaussianUnsharpMask.pixelBlocCopy( slice, width, x, bloc );
				int value = sharpen.getSharpenedRgbPixel( bloc );
				// A single gray value is copied into all three RGB bytes, so 0x40 becomes
				// 0x404040.
				if( samplesPerPixel == 1 )
					value |= ( value << 8 ) | ( value << 16 );
				pixel[pixelIndex] = value;
				++pixelIndex;
			}
		}
		
		processorListener.processingCompleted( outputImage );
	}
}
