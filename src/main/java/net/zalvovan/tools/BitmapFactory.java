/*
 * Converts one BufferedImage, fixed at construction, into three kinds of pixel arrays: per-channel
 * 8-bit RGB planes, a single 8-bit gray plane, and a TwelveBitArray of gray values. Each
 * conversion method picks a branch by image type. For 3-byte BGR, byte gray and ushort gray images
 * it reads the raw data buffer directly. For any other type it falls back to getRGB row by row and
 * scales colors by alpha, so transparent pixels end up black. Outputs are row-major with index y *
 * width + x, and 16-bit samples go through DitherOperator with the checkerboard parity (x ^ y) &
 * 1.
 */
package net.zalvovan.tools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.SampleModel;

/**
 * Factory class that creates a bitmap from an image. It is implemented as an immutable class.
 */
public class BitmapFactory
{
	private final BufferedImage image;

	public BitmapFactory(final BufferedImage image)
	{
		// Rejecting null here lets every conversion method dereference image without a check of
		// its own.
		if (image == null) throw new NullPointerException("Cannot create bitmap from a null image");
		this.image = image;
	}

	/**
	 * Returns planes indexed by ColorChannel ordinal, so [0] is blue, [1] green and [2] red, with
	 * one byte per pixel. For TYPE_3BYTE_BGR and TYPE_BYTE_GRAY the plane length comes from the
	 * data buffer length rather than from width * height.
	 */
	public byte[][] createTrueColorFromBufferedImage()
	{
		byte[][] imageData = null;
		final int type = image.getType();
		// Pixels are stored as B, G, R byte triplets, so red sits at offset 2; in this branch y is
		// a byte offset stepping by 3, not a row number.
		if (type == BufferedImage.TYPE_3BYTE_BGR)
		{
			final byte[] bytes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
			final int dataLength = bytes.length;
			imageData = new byte[ColorChannel.values().length][dataLength / 3];
			int bytesIndex = 0;
			for (int y = 0; y < dataLength; y += 3)
			{
				// Split BGR bytes into channels
				imageData[ColorChannel.RED.ordinal()][bytesIndex] = bytes[y + 2];
				imageData[ColorChannel.GREEN.ordinal()][bytesIndex] = bytes[y + 1];
				imageData[ColorChannel.BLUE.ordinal()][bytesIndex] = bytes[y];
				bytesIndex++;
			}
		}
		else if (type == BufferedImage.TYPE_BYTE_GRAY)
		{
			final byte[] bytes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
			final int dataLength = bytes.length;
			imageData = new byte[ColorChannel.values().length][dataLength];
			for (int i = 0; i < dataLength; i++)
			{
				// Create color from grayscale
				imageData[ColorChannel.RED.ordinal()][i] = bytes[i];
				imageData[ColorChannel.GREEN.ordinal()][i] = bytes[i];
				imageData[ColorChannel.BLUE.ordinal()][i] = bytes[i];
			}
		}
		else if (type == BufferedImage.TYPE_USHORT_GRAY)
		{
			// Each 16-bit sample is reduced to 8 bits once, and that byte is copied into all three
			// planes.
			final short[] dataBuffer = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
			imageData = new byte[ColorChannel.values().length][dataBuffer.length];
			int dataIndex;
			for (int y = 0; y < image.getHeight(); y++)
			{
				dataIndex = y * image.getWidth();
				for (int x = 0; x < image.getWidth(); x++)
				{
					// (x ^ y) & 1 alternates 0 and 1 in a checkerboard: (0,0) gives 0, (1,0) gives
					// 1 and (1,1) gives 0, so neighbouring pixels get different dither phases.
					imageData[ColorChannel.RED.ordinal()][dataIndex] = (byte) DitherOperator.convertTo8Bit(dataBuffer[dataIndex], (x ^ y) & 1);
					imageData[ColorChannel.GREEN.ordinal()][dataIndex] = imageData[ColorChannel.RED.ordinal()][dataIndex];
					imageData[ColorChannel.BLUE.ordinal()][dataIndex] = imageData[ColorChannel.RED.ordinal()][dataIndex];
					dataIndex++;
				}
			}
		}
		else if (BufferedImageUtils.is48BitPerPixel(image))
		{
			final DataBuffer dataBuffer = image.getRaster().getDataBuffer();
			final SampleModel sampleModel = image.getRaster().getSampleModel();
			imageData = new byte[ColorChannel.values().length][image.getWidth() * image.getHeight()];
			int iValue, dataIndex;
			// pixel and ppixel are reused for every pixel instead of being allocated each time;
			// the color model then maps the short triplet to 8-bit red, green and blue.
			final int pixel[] = new int[3];
			final short ppixel[] = new short[3];
			for (int y = 0; y < image.getHeight(); y++)
			{
				dataIndex = y * image.getWidth();
				for (int x = 0; x < image.getWidth(); x++)
				{
					// getPixel fills pixel with the three band samples of the pixel at (x, y).
					sampleModel.getPixel(x, y, pixel, dataBuffer);
					// Color band 1 /////////////////
					iValue = pixel[0];
					iValue = DitherOperator.add16BitNoise(iValue, (x ^ y) & 1);
					ppixel[0] = (short) iValue;
					// Color band 2 /////////////////
					iValue = pixel[1];
					iValue = DitherOperator.add16BitNoise(iValue, (x ^ y) & 1);
					ppixel[1] = (short) iValue;
					// Color band 3 /////////////////
					iValue = pixel[2];
					iValue = DitherOperator.add16BitNoise(iValue, (x ^ y) & 1);
					ppixel[2] = (short) iValue;
					imageData[ColorChannel.RED.ordinal()][dataIndex] = (byte) image.getColorModel().getRed(ppixel);
					imageData[ColorChannel.GREEN.ordinal()][dataIndex] = (byte) image.getColorModel().getGreen(ppixel);
					imageData[ColorChannel.BLUE.ordinal()][dataIndex] = (byte) image.getColorModel().getBlue(ppixel);
					dataIndex++;
				}
			}
		}
		else
		{
			final int[] imageRow = new int[image.getWidth()];
			imageData = new byte[ColorChannel.values().length][image.getWidth() * image.getHeight()];
			for (int y = 0; y < image.getHeight(); y++)
			{
				int dataIndex = y * image.getWidth();
				image.getRGB(0, y, imageRow.length, 1, imageRow, 0, imageRow.length);
				for (int x = 0; x < image.getWidth(); x++)
				{
					final int channel = imageRow[x];
					// The unsigned shift keeps alpha in 0..255. Each channel is multiplied by
					// alpha / 255: ARGB 0x80FF0000 gives alpha 128 and red 255 * 128 / 255 = 128,
					// and alpha 0 gives black.
					final int alpha = channel >>> 24;
					imageData[ColorChannel.RED.ordinal()][dataIndex] = (byte) ((channel >> 16 & 0xff) * alpha / 255);
					imageData[ColorChannel.GREEN.ordinal()][dataIndex] = (byte) ((channel >> 8 & 0xff) * alpha / 255);
					imageData[ColorChannel.BLUE.ordinal()][dataIndex] = (byte) ((channel & 0xff) * alpha / 255);
					dataIndex++;
				}
			}
		}
		return imageData;
	}

	/**
	 * Transforms the image into grayscale for future processing. Its working depends on image different types.
	 * Transparent areas are turned into black colors.
	 * 
	 * @return Grayscale data
	 */
	public byte[] createGrayscaleFromBufferedImage()
	{
		byte[] convertedBytes = null;
		final int type = image.getType();
		// The rgbToDeepGray weights 55, 184 and 18 sum to 257, so white (255, 255, 255) maps to
		// 65535; convertTo8Bit then brings the value back to 8 bits.
		if (type == BufferedImage.TYPE_3BYTE_BGR)
		{
			final byte[] bytes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
			convertedBytes = new byte[bytes.length / 3];
			int bytesIndex = 0;
			for (int y = 0; y < image.getHeight(); y++)
			{
				int dataIndex = y * image.getWidth();
				for (int x = 0; x < image.getWidth(); x++)
				{
					final short grayscaleValue = (short) ColorTransformation.rgbToDeepGray(bytes[bytesIndex + 2] & 0xff, bytes[bytesIndex + 1] & 0xff,
					        bytes[bytesIndex] & 0xff); // Get 16-bit grayscale from RGB
					final short result = (short) DitherOperator.convertTo8Bit(grayscaleValue, (x ^ y) & 1);
					convertedBytes[dataIndex + x] = (byte) result;
					bytesIndex += 3;
				}
			}
		}
		else if (type == BufferedImage.TYPE_BYTE_GRAY)
		{
			final byte[] bytes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
			final int length = bytes.length;
			convertedBytes = new byte[length];
			// Copying makes the returned array separate from the image's raster, so writes to it
			// leave the image unchanged.
			System.arraycopy(bytes, 0, convertedBytes, 0, length);
		}
		else if (type == BufferedImage.TYPE_USHORT_GRAY)
		{
			final short[] dataBuffer = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
			convertedBytes = new byte[dataBuffer.length];
			int dataIndex;
			for (int y = 0; y < image.getHeight(); y++)
			{
				dataIndex = y * image.getWidth();
				for (int x = 0; x < image.getWidth(); x++)
				{
					final int result = DitherOperator.convertTo8Bit(dataBuffer[dataIndex], (x ^ y) & 1);
					convertedBytes[dataIndex] = (byte) result;
					dataIndex++;
				}
			}
		}
		else
		{
			final int[] imageRow = new int[image.getWidth()];
			convertedBytes = new byte[image.getWidth() * image.getHeight()];
			for (int y = 0; y < image.getHeight(); y++)
			{
				final int dataIndex = y * image.getWidth();
				image.getRGB(0, y, imageRow.length, 1, imageRow, 0, imageRow.length);
				for (int x = 0; x < image.getWidth(); x++)
				{
					final int channel = imageRow[x];
					// Gray is scaled by alpha before dithering, so alpha 0 gives 0, matching the
					// black-for-transparent rule of the RGB path.
					final short grayscaleValue = (short) (ColorTransformation.rgbToDeepGray(channel >> 16 & 0xff, channel >> 8 & 0xff, channel & 0xff)
					        * (channel >>> 24) / 255);
					final short result = (short) DitherOperator.convertTo8Bit(grayscaleValue, (x ^ y) & 1);
					convertedBytes[dataIndex + x] = (byte) result;
				}
			}
		}
		return convertedBytes;
	}

	/**
	 * Creates 12-bit grayscale from image compensated by pixel-dependent noise.
	 * 
	 * @return 12-bit grayscale
	 */
	public TwelveBitArray create12BitGrayFromBufferedImage()
	{
		TwelveBitArray grayscale = null;
		final int type = image.getType();
		// Uses the same branches and pixel order as createGrayscaleFromBufferedImage, but stores
		// each value through TwelveBitArray.set instead of a byte array.
		if (type == BufferedImage.TYPE_3BYTE_BGR)
		{
			final byte[] bytes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
			grayscale = TwelveBitArray.newArray(bytes.length / 3);
			int bytesIndex = 0;
			for (int y = 0; y < image.getHeight(); y++)
			{
				int dataIndex = y * image.getWidth();
				for (int x = 0; x < image.getWidth(); x++)
				{
					// Get 16-bit grayscale from RGB
					final short grayscaleValue = (short) ColorTransformation.rgbToDeepGray(bytes[bytesIndex + 2] & 0xff, bytes[bytesIndex + 1] & 0xff,
					        bytes[bytesIndex] & 0xff);
					final short result = (short) DitherOperator.convertTo8Bit(grayscaleValue, (x ^ y) & 1);
					grayscale.set(dataIndex + x, result);
					bytesIndex += 3;
				}
			}
		}
		else if (type == BufferedImage.TYPE_BYTE_GRAY)
		{
			final byte[] bytes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
			final int length = bytes.length;
			grayscale = TwelveBitArray.newArray(length);
			for (int i = 0; i < length; i++)
			{
				// & 0xff turns the signed byte into 0..255 before widening, so a byte of -1 is
				// stored as 255.
				grayscale.set(i, (short) (bytes[i] & 0xff));
			}
		}
		else if (type == BufferedImage.TYPE_USHORT_GRAY)
		{
			final short[] dataBuffer = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
			grayscale = TwelveBitArray.newArray(dataBuffer.length);
			int dataIndex;
			for (int y = 0; y < image.getHeight(); y++)
			{
				dataIndex = y * image.getWidth();
				for (int x = 0; x < image.getWidth(); x++)
				{
					final short result = (short) DitherOperator.convertTo8Bit(dataBuffer[dataIndex], (x ^ y) & 1);
					grayscale.set(dataIndex, result);
					dataIndex++;
				}
			}
		}
		else
		{
			final int[] imageRow = new int[image.getWidth()];
			grayscale = TwelveBitArray.newArray(image.getWidth() * image.getHeight());
			for (int y = 0; y < image.getHeight(); y++)
			{
				final int dataIndex = y * image.getWidth();
				image.getRGB(0, y, imageRow.length, 1, imageRow, 0, imageRow.length);
				for (int x = 0; x < image.getWidth(); x++)
				{
					final int rgb = imageRow[x];
					final short grayscaleValue = (short) (ColorTransformation.rgbToDeepGray(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff)
					        * (rgb >>> 24) / 255);
					final short result = (short) DitherOperator.convertTo8Bit(grayscaleValue, (x ^ y) & 1);
					grayscale.set(dataIndex + x, result);
				}
			}
		}
		return grayscale;
	}

	/**
	 * Delegates to the image's own toString, so the text depends on the wrapped image.
	 */
	@Override
	public String toString()
	{
		final StringBuilder builder = new StringBuilder("BitmapFactory [image=");
		builder.append(image.toString()).append(']');
		return builder.toString();
	}
}
