package net.zalvovan.tools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Class that tweaks image utilities in order to conform with Zalvovan requirements.
 */
public final class BufferedImageUtils
{

    /**
     * Empty constructor.
     */
    private BufferedImageUtils()
    {

    }

    private static Raster getRaster(final File f) throws IOException
    {
        // The stream is reused by every reader and closed once they have all been tried.
        final ImageInputStream iis = ImageIO.createImageInputStream(f);
        // 1. Get the readers that can decode the stream.
        final Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
        ImageReader reader;
        Raster raster = null;
        // 2. Try every reader; the last successful one provides the raster.
        while (readers.hasNext())
        {
            reader = readers.next();
            reader.setInput(iis);
            try
            {
                raster = reader.readRaster(0, null);
            }
            catch (IOException | UnsupportedOperationException thrownException)
            {
                // Ignore the failure and continue with the next reader.
            }
            reader.dispose();
        }
        iis.close();
        return raster;
    }

	/**
	 * Converts a raw 4-channel byte raster into BufferedImage; the first three channels are color values and the fourth channel is an
	 * 8-bit transparency mask multiplied into the colors.
	 * 
	 * @param raster
	 *            Raster to convert
	 * @return the converted BufferedImage
	 */
	private static BufferedImage createRgbImage(final Raster raster)
	{
		BufferedImage bufferedImage = null;
		// Only 4-band byte rasters are converted. Anything else yields null, which read reports as
		// unsupported.
		if (raster != null && raster.getDataBuffer().getDataType() == DataBuffer.TYPE_BYTE && raster.getNumBands() == 4)
		{
			final byte[] data = ((DataBufferByte) raster.getDataBuffer()).getData();
			bufferedImage = new BufferedImage(raster.getWidth(), raster.getHeight(), BufferedImage.TYPE_INT_RGB);
			final int[] imageData = ((DataBufferInt) bufferedImage.getRaster().getDataBuffer()).getData();
			int alpha, red, green, blue;
			for (int i = 0; i < imageData.length; i++)
			{
				// The fourth byte is treated as alpha and multiplied in, with no alpha channel in
				// the result.
				alpha = data[4 * i + 3] & 255;
				red = (data[4 * i] & 255) * alpha / 255 << 16;
				green = (data[4 * i + 1] & 255) * alpha / 255 << 8;
				blue = (data[4 * i + 2] & 255) * alpha / 255;
				imageData[i] = red | green | blue;
			}
		}
        return bufferedImage;
	}

	/**
	 * Checks whether the image is grayscale. For images without a grayscale type or palette every pixel is examined.
	 * 
	 * @param image
	 *            Image to examine
	 * @return <tt>true</tt> if the image is grayscale, <tt>false</tt> otherwise
	 */
	public static boolean isGrayscaleImage(final BufferedImage image)
	{
		final int imageType = image.getType();

		/**
		 * grayscale constants
		 */
		if (imageType == BufferedImage.TYPE_BYTE_GRAY || imageType == BufferedImage.TYPE_USHORT_GRAY)
		{
			return true;
		}

		/**
		 * 1-bit images with 2 colors
		 */
		if (imageType == BufferedImage.TYPE_BYTE_BINARY && image.getColorModel().getPixelSize() == 1)
		{
			return true;
		}

		/**
		 * Special case where color map is grayscale
		 */
		if (imageType == BufferedImage.TYPE_BYTE_INDEXED)
		{
			final IndexColorModel rasterColorModel = (IndexColorModel) image.getColorModel();
			// The palette counts as gray only if every entry has R = G = B, whether or not the
			// entry is used.
			for (int rasterMapIndex = 0; rasterMapIndex < rasterColorModel.getMapSize(); rasterMapIndex++)
			{
				if (rasterColorModel.getRed(rasterMapIndex) != rasterColorModel.getGreen(rasterMapIndex)
				        || rasterColorModel.getGreen(rasterMapIndex) != rasterColorModel.getBlue(rasterMapIndex))
				{
					return false;
				}
			}
			return true;
		}

		// /////////////////////////////// WARNING //////////////////////////////
		// This sequence is performance intense - change it with care
		final int[] imageRow = new int[image.getWidth()];
		// Scans one row at a time and returns at the first coloured pixel, so colour images
		// usually exit early.
		for (int y = 0; y < image.getHeight(); y++)
		{
			image.getRGB(0, y, image.getWidth(), 1, imageRow, 0, image.getWidth());
			for (int x = 0; x < image.getWidth(); x++)
			{
				final int r = (imageRow[x] >> 16) & 0xff;
				final int g = (imageRow[x] >> 8) & 0xff;
				final int b = imageRow[x] & 0xff;
				if (r != g || g != b)
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Checks if the image data are written with 48-bit depth per pixel.
	 * 
	 * @param image
	 *            Image to examine
	 * @return <tt>true</tt> if the image data are 48-bit/pixel, <tt>false</tt> otherwise
	 */
	public static boolean is48BitPerPixel(final BufferedImage image)
	{
		// All four conditions are needed: a custom type with 3 sRGB components and 48 bits per
		// pixel, meaning 16 bits per band.
		if (image.getType() == BufferedImage.TYPE_CUSTOM && image.getColorModel().getColorSpace().isCS_sRGB()
		        && image.getColorModel().getPixelSize() == 48 && image.getColorModel().getNumComponents() == 3)
		{
			return true;
		}
		return false;
	}

	/**
	 * Reads an image from the file and converts color mode to standard.
	 * 
	 * @param file
	 *            The image file.
	 * @return The image object.
	 * @throws IOException
	 *             If it is unable to read image file.
	 */
	public static BufferedImage read(final File file) throws IOException
	{
		BufferedImage image = null;
		if (file.exists())
		{
			try
			{
				image = ImageIO.read(file);
			}
			catch (IndexOutOfBoundsException e)
			{
				throw new IOException("Severe error occurred while reading data of the image " + file + ", " + e.getMessage()
						+ " - you should change image format and retry");
			}
			catch (IOException e)
			{
				// Only when ImageIO fails is raw raster decoding tried, as a fallback.
				final Raster raster = getRaster(file);
				// Fall back to reading the raw raster
				image = createRgbImage(raster);
			}
			if (image == null)
			{
				throw new IOException("Cannot decode image " + file + " - file format not supported");
			}
		}
		else
		{
			throw new IOException("Cannot find " + file);
		}
		return image;
	}
}
