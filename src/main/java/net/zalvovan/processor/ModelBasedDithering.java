/*
 * Converts a true-colour image into a byte-per-pixel image whose channels are reduced to six
 * levels each, by iteratively lowering the error against a filtered copy of the input. execute
 * loads the three channel arrays and builds a convolved target image. It seeds the output raster
 * with ordered dithering on the outer border and plain posterization inside, then sweeps the inner
 * pixels again and again. For each pixel, tryToUpdatePixel tries the few palette entries near its
 * true colour and keeps one only if the convolved output neighbourhood then lies closer to the
 * target, as measured by ColorTransformation.rgbDiff. The output raster is updated in place, so
 * each pixel sees its neighbours' newest values, and sweeps stop once a pass changes no more than
 * sizeLevel pixels.
 */
package net.zalvovan.processor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import net.zalvovan.output.ProcessorListener;
import net.zalvovan.processor.util.ByteArrayList;
import net.zalvovan.processor.util.GaussianHvsModel;
import net.zalvovan.processor.util.KernelFilter;
import net.zalvovan.tools.BitmapFactory;
import net.zalvovan.tools.ColorChannel;
import net.zalvovan.tools.ColorTransformation;
import net.zalvovan.tools.ConsoleLogger;
import net.zalvovan.tools.ProgressLog;

public class ModelBasedDithering
    extends WebSafeDitheringProcessor
{
  private static final ColorChannel[] COLOR_CHANNEL_VALUES = ColorChannel.values();

  /**
   * Kernels chosen by getKernelFilter: three built with 3, 5 and 7, and the last from the 9x9
   * Gaussian matrix.
   */
  private static final KernelFilter[] KERNEL_ARRAY = createKernelFilterArray();

  /**
   * Lookup of i / 51 for i in 0..305, giving a level 0..5; the length covers 255 plus the largest
   * offset 50 that posterize receives, e.g. 255 + 50 = 305 gives 5.
   */
  private static final int[] DIV_51 = initializeDiv51();

  /**
   * 10! = 3628800, used both to scale sizeLevel from the pixel count and as the first progress
   * threshold.
   */
  private static final int ITERATION_RATIO = 10 * 9 * 8 * 7 * 6 * 5 * 4 * 3 * 2;

  public ModelBasedDithering(
      final ProcessorListener processorListener,
      final BufferedImage image)
  {
    super(processorListener, image);
  }

  private static int[] initializeDiv51()
  {
    final int[] vector = new int[306];
    for (int i = 0; i < vector.length; ++i)
    {
      vector[i] = i / 51;
    }
    return vector;
  }

  /**
   * Maps a per-pass change count to a progress step: starting at 2, while the count is below the
   * threshold the threshold is divided by 10, then 9, 8 and so on, and the step grows. For 5000:
   * 3628800, 362880, 40320, 5040, 720 gives 6; Integer.MAX_VALUE gives 2. execute only passes
   * counts above sizeLevel, so at least 1.
   */
  private static int getProgressionFromNumberUpdatedPixels(
      final int updatedPixels)
  {
    int progression = 2;
    int threshold = ITERATION_RATIO;
    int divisor = 10;
    while (updatedPixels < threshold)
    {
      threshold /= divisor;
      --divisor;
      ++progression;
    }
    return progression;
  }

  private static KernelFilter[] createKernelFilterArray()
  {
    final int[] gaussianHvsModel9x9Array = GaussianHvsModel.createMatrix(GaussianHvsModel.Preset.M9x9);
    KernelFilter[] array =
    { new KernelFilter(3), new KernelFilter(5), new KernelFilter(7), new KernelFilter(gaussianHvsModel9x9Array) };
    return array;
  }

  /**
   * Adds diff to every channel before the level lookup, so diff must stay within 0..50 to remain
   * inside DIV_51.
   */
  private static int posterize(final int redValue, final int greenValue, final int blueValue, final int diff)
  {
    return getIndexFromRGB(DIV_51[redValue + diff], DIV_51[greenValue + diff], DIV_51[blueValue + diff]);
  }

  private static int posterize(final int redValue, final int greenValue, final int blueValue)
  {
    return posterize(redValue, greenValue, blueValue, 0);
  }

  /**
   * Lists the distinct palette indices reached while raising all three channels together by 0 to
   * 50. Since 50 is below the level width 51, each channel climbs at most one level, so the list
   * holds at most four entries, the plain posterization first. E.g. (100, 10, 250) has levels
   * (1,0,4); red moves at +2, blue at +5 and green at +41, giving (1,0,4), (2,0,4), (2,0,5),
   * (2,1,5).
   */
  private static ByteArrayList createPixelCandidates(final byte rgbRedValue, final byte rgbGreenValue, final byte rgbBlueValue)
  {
    final int redValue = rgbRedValue & 0xFF;
    final int greenValue = rgbGreenValue & 0xFF;
    final int blueValue = rgbBlueValue & 0xFF;
    ByteArrayList list = new ByteArrayList();
    // Index at the largest offset; once it is reached no further change can occur, so the scan
    // returns early.
    final int lastDistinctPosterized = posterize(redValue, greenValue, blueValue, 0x32);
    int lastPosterized = posterize(redValue, greenValue, blueValue);
    list.add((byte) lastPosterized);
    for (int diff = 1; diff < 0x33; ++diff)
    {
      final int currentPosterized = posterize(redValue, greenValue, blueValue, diff);
      if (currentPosterized != lastPosterized)
      {
        list.add((byte) currentPosterized);
        if (currentPosterized == lastDistinctPosterized)
        {
          return list;
        }
        lastPosterized = currentPosterized;
      }
    }
    return list;
  }

  /**
   * Writes, per channel, the kernel response over the square around currentPixel taken from the
   * unfiltered channel.
   */
  private static void convolvedPixelCopy(
      final byte[][] rgbBytes,
      final byte[][] convolvedRgbBytes,
      final int currentPixel,
      final int width,
      final KernelFilter kernel)
  {
    for (ColorChannel colorChannel : COLOR_CHANNEL_VALUES)
    {
      final byte[] rgbSquare = kernel.createPixelSquareFromBitmap(currentPixel, width, rgbBytes[colorChannel.ordinal()]);
      convolvedRgbBytes[colorChannel.ordinal()][currentPixel] = (byte) kernel.convolvePixelSquare(rgbSquare);
    }
  }

  /**
   * Copies the unfiltered channel values for border pixels, which get no kernel response.
   */
  private static void pixelCopy(
      final byte[][] rgbBytes,
      final byte[][] convolvedRgbBytes,
      final int currentPixel)
  {
    for (ColorChannel colorChannel : COLOR_CHANNEL_VALUES)
    {
      convolvedRgbBytes[colorChannel.ordinal()][currentPixel] = rgbBytes[colorChannel.ordinal()][currentPixel];
    }
  }

  /**
   * Writes into byteArray the candidate whose convolved neighbourhood has the smallest diff to the
   * convolved target, but only if that diff is below the current pixel's. Returns 1 when the
   * stored index changed, else 0, so execute can sum the changes of a pass.
   */
  private static int tryToUpdatePixel(
      final byte[] byteArray,
      final int currentPixel,
      final int width,
      final byte[][] rgbBytes,
      final byte[][] convolvedRgbBytes,
      final KernelFilter kernel)
  {
    final byte initialPixel = byteArray[currentPixel];
    final byte[][] rgbSquares = new byte[COLOR_CHANNEL_VALUES.length][];
    for (ColorChannel colorChannel : COLOR_CHANNEL_VALUES)
    {
      // Squares are read from the output raster, so neighbours already changed earlier in this
      // pass count.
      rgbSquares[colorChannel.ordinal()] = kernel.createPixelSquareFromBitmap(currentPixel, width, colorChannel, byteArray);
    }

    final ColorDiffProcessor processor = new ColorDiffProcessor(
        kernel,
        convolvedRgbBytes[ColorChannel.RED.ordinal()][currentPixel] & 0xFF,
        convolvedRgbBytes[ColorChannel.GREEN.ordinal()][currentPixel] & 0xFF,
        convolvedRgbBytes[ColorChannel.BLUE.ordinal()][currentPixel] & 0xFF,
        rgbSquares);

    int minimum = processor.getInitialDiff();
    final ByteArrayList candidates = createPixelCandidates(
        rgbBytes[ColorChannel.RED.ordinal()][currentPixel],
        rgbBytes[ColorChannel.GREEN.ordinal()][currentPixel],
        rgbBytes[ColorChannel.BLUE.ordinal()][currentPixel]);
    for (int i = 0; i < candidates.size(); ++i)
    {
      final byte candidate = candidates.get(i);
      // The current value's diff is already the starting minimum.
      if (initialPixel != candidate)
      {
        final int diff = processor.getDiff(candidate);
        // Strict comparison: on ties the earlier choice stays, so a pixel moves only on a real
        // improvement.
        if (diff < minimum)
        {
          minimum = diff;
          byteArray[currentPixel] = candidate;
        }
      }
    }

    if (initialPixel != byteArray[currentPixel])
    {
      return 1;
    }
    return 0;
  }

  /**
   * Picks a kernel by the pixel's distance to the nearest edge: one step in gives index 0, two
   * steps index 1, three steps index 2, and four or more the 9x9 Gaussian. Callers only pass x in
   * 1..width-2 and y in 1..height-2.
   */
  private static KernelFilter getKernelFilter(int x, int y, int width, int height)
  {
    if (x == 1 || x == width - 2 || y == 1 || y == height - 2)
    {
      return KERNEL_ARRAY[0];
    }
    else if (x == 2 || x == width - 3 || y == 2 || y == height - 3)
    {
      return KERNEL_ARRAY[1];
    }
    else if (x == 3 || x == width - 4 || y == 3 || y == height - 4)
    {
      return KERNEL_ARRAY[2];
    }
    else
    {
      return KERNEL_ARRAY[3];
    }
  }

  /**
   * Builds the target that the output is compared against: border rows and columns are copied as
   * they are, and every inner pixel is replaced by its kernel response.
   */
  private static byte[][] createConvolvedImage(
      final byte[][] rgbBytes,
      final int width,
      final int height)
  {
    byte[][] convolvedRgbBytes = new byte[COLOR_CHANNEL_VALUES.length][width * height];

    // row 0
    int currentPixel = 0;
    for (int x = 0; x < width; ++x)
    {
      pixelCopy(rgbBytes, convolvedRgbBytes, currentPixel);
      ++currentPixel;
    }

    // col 0
    for (int y = 1; y < height - 1; ++y)
    {
      currentPixel = y * width;
      pixelCopy(rgbBytes, convolvedRgbBytes, currentPixel);

      // filter and copy
      ++currentPixel;
      for (int x = 1; x < width - 1; ++x)
      {
        convolvedPixelCopy(rgbBytes, convolvedRgbBytes, currentPixel, width, getKernelFilter(x, y, width, height));
        ++currentPixel;
      }

      // col width-1
      pixelCopy(rgbBytes, convolvedRgbBytes, currentPixel);
    }

    // row height-1
    currentPixel = (height - 1) * width;
    for (int x = 0; x < width; ++x)
    {
      pixelCopy(rgbBytes, convolvedRgbBytes, currentPixel);
      ++currentPixel;
    }

    return convolvedRgbBytes;
  }

  @Override
  public void execute()
  {
    BufferedImage image = getImage();
    final int width = image.getWidth();
    final int height = image.getHeight();
    int numberOfBigPixelsAsOutputForEachBigPixelAsInput = 3;
    // Pixel count divided by 10!, rounded to nearest: 1920 x 1080 = 2073600 gives (2073600 +
    // 1814400) / 3628800 = 1. Below 1814400 pixels it is 0, so sweeps continue until a pass
    // changes nothing.
    final int sizeLevel = (width * height + ITERATION_RATIO / 2) / ITERATION_RATIO;

    // load image
    BitmapFactory imageLoader = new BitmapFactory(image);
    ProgressLog.loadingImage("input image", width, height);

    byte[][] rgbBytes;

    if (sizeLevel > 0)
    {
      ConsoleLogger.getInstance().info("Caution big image loaded - Processing may take time, please wait...");
    }

    rgbBytes = imageLoader.createTrueColorFromBufferedImage();

    image = createWebSafeBufferedImage(width, height);

    // The image's own backing bytes, so every write here changes the result image directly.
    final byte[] byteArray = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();

    // Ten steps: 0 before convolution, 1 before seeding, then 2 onward for the sweeps.
    final int maxDisplay = 1 + numberOfBigPixelsAsOutputForEachBigPixelAsInput * 3;
    ProgressLog progressLog = new ProgressLog(maxDisplay);
    progressLog.display(0);
    final byte[][] convolvedRgbBytes = createConvolvedImage(rgbBytes, width, height);

    int currentPixel = 0;

    progressLog.display(1);
    // border pixels get ordered dithering, inner pixels start from plain posterization
    for (int y = 0; y < height; ++y)
    {
      for (int x = 0; x < width; ++x)
      {
        final byte value;
        // The sweeps never visit these pixels, so the value seeded here is final.
        if (x == 0 || x == width - 1 || y == 0 || y == height - 1)
        {
          value = (byte) getIndexFromRGB(
              applyOrderedDithering(rgbBytes[ColorChannel.RED.ordinal()][currentPixel] & 0xFF, x, y),
              applyOrderedDithering(rgbBytes[ColorChannel.GREEN.ordinal()][currentPixel] & 0xFF, x, y),
              applyOrderedDithering(rgbBytes[ColorChannel.BLUE.ordinal()][currentPixel] & 0xFF, x, y));
        }
        else
        {
          value = (byte) posterize(
              rgbBytes[ColorChannel.RED.ordinal()][currentPixel] & 0xFF,
              rgbBytes[ColorChannel.GREEN.ordinal()][currentPixel] & 0xFF,
              rgbBytes[ColorChannel.BLUE.ordinal()][currentPixel] & 0xFF);
        }
        byteArray[currentPixel] = value;
        ++currentPixel;
      }
    }

    // Start value forces at least one sweep.
    int numberUnupdatedPixels = Integer.MAX_VALUE;

    int alreadyDisplayedProgress = 2;
    progressLog.display(alreadyDisplayedProgress);
    while (numberUnupdatedPixels > sizeLevel)
    {
      final int newProgression = getProgressionFromNumberUpdatedPixels(numberUnupdatedPixels);
      while (alreadyDisplayedProgress < newProgression)
      {
        ++alreadyDisplayedProgress;
        progressLog.display(alreadyDisplayedProgress);
      }
      numberUnupdatedPixels = 0;

      // Index of (1, 1); the += 2 at each row end skips the last column of this row and the first
      // of the next.
      currentPixel = width + 1;
      for (int y = 1; y < height - 1; ++y)
      {
        // filter and copy
        for (int x = 1; x < width - 1; ++x)
        {
          final KernelFilter kernel = getKernelFilter(x, y, width, height);
          numberUnupdatedPixels += tryToUpdatePixel(byteArray, currentPixel, width, rgbBytes, convolvedRgbBytes, kernel);
          ++currentPixel;
        }
        currentPixel += 2;
      }
    }

    // Fills any progress steps the sweeps did not reach before completion is reported.
    while (alreadyDisplayedProgress < maxDisplay)
    {
      ++alreadyDisplayedProgress;
      progressLog.display(alreadyDisplayedProgress);
    }
    processingCompleted(image);

    // For large images, reports whether the last pass still changed pixels.
    if (sizeLevel > 0)
    {
      if (numberUnupdatedPixels > 0)
      {
        ConsoleLogger.getInstance().info("Processing finished with " + numberUnupdatedPixels + " pixel(s) skipped");
      }
      else
      {
        ConsoleLogger.getInstance().info("Processing completely executed");
      }
    }
  }

  /**
   * Scores candidate colours for one pixel. It keeps the kernel, the convolved target colour and
   * the three channel squares read from the output. It caches the centre values and the
   * per-channel kernel responses, so a candidate only reconvolves the channels it changes.
   * getInitialDiff must run first, because it fills both caches.
   */
  private static final class ColorDiffProcessor
  {
    private final KernelFilter kernel;

    private final int originalRedPixel;

    private final int originalGreenPixel;

    private final int originalBluePixel;

    private final byte[][] ditheredImagePart;

    private final byte[] centerRgbPixel;

    private final int[] convolvedRgbPixel;

    public ColorDiffProcessor(
        final KernelFilter kernel,
        final int originalRedPixel,
        final int originalGreenPixel,
        final int originalBluePixel,
        final byte[][] ditheredImagePart)
    {
      this.kernel = kernel;
      this.originalRedPixel = originalRedPixel;
      this.originalGreenPixel = originalGreenPixel;
      this.originalBluePixel = originalBluePixel;
      this.ditheredImagePart = ditheredImagePart;

      this.centerRgbPixel = new byte[COLOR_CHANNEL_VALUES.length];
      this.convolvedRgbPixel = new int[COLOR_CHANNEL_VALUES.length];
    }

    /**
     * Reads the current centre values and convolves all three squares, returning the diff for the
     * pixel as it stands.
     */
    public int getInitialDiff()
    {
      for (ColorChannel colorChannel : COLOR_CHANNEL_VALUES)
      {
        centerRgbPixel[colorChannel.ordinal()] = ditheredImagePart[colorChannel.ordinal()][kernel.centerPosition];
        convolvedRgbPixel[colorChannel.ordinal()] = kernel.convolvePixelSquare(ditheredImagePart[colorChannel.ordinal()]);
      }

      return ColorTransformation.rgbDiff(
          convolvedRgbPixel[ColorChannel.RED.ordinal()],
          convolvedRgbPixel[ColorChannel.GREEN.ordinal()],
          convolvedRgbPixel[ColorChannel.BLUE.ordinal()],
          originalRedPixel,
          originalGreenPixel,
          originalBluePixel);
    }

    /**
     * Writes each differing channel of the candidate into the square centre and reconvolves that
     * channel only. The squares keep the last candidate tried, not the best; tryToUpdatePixel uses
     * only the returned diff and then discards the squares.
     */
    public int getDiff(final byte candidate)
    {
      for (ColorChannel colorChannel : COLOR_CHANNEL_VALUES)
      {
        final byte candidateByte = (byte) ColorTransformation.getComponentValue(colorChannel, candidate);
        if (candidateByte != centerRgbPixel[colorChannel.ordinal()])
        {
          centerRgbPixel[colorChannel.ordinal()] = candidateByte;
          ditheredImagePart[colorChannel.ordinal()][kernel.centerPosition] = candidateByte;
          convolvedRgbPixel[colorChannel.ordinal()] = kernel.convolvePixelSquare(ditheredImagePart[colorChannel.ordinal()]);
        }
      }

      return ColorTransformation.rgbDiff(
          convolvedRgbPixel[ColorChannel.RED.ordinal()],
          convolvedRgbPixel[ColorChannel.GREEN.ordinal()],
          convolvedRgbPixel[ColorChannel.BLUE.ordinal()],
          originalRedPixel,
          originalGreenPixel,
          originalBluePixel);
    }
  }
}
