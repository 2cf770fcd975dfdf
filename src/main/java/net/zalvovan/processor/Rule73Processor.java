/*
 * Draws an elementary cellular automaton as a 1-bit image, one generation per row. The first row
 * is all 1s except a 0 in the middle; the width is 2n-1 for n rows. An int buffer holds the
 * current and next rows with one padding cell on each side. Each generation is computed into the
 * second half, copied to the first, and packed into the image bytes.
 */
package net.zalvovan.processor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import net.zalvovan.output.ProcessorListener;
import net.zalvovan.processor.util.ImageUtils;
import net.zalvovan.tools.ProgressLog;

public class Rule73Processor implements ProcessorInterface {

    private final ProcessorListener processorListener;
    private final int iterationCount;


    public Rule73Processor(ProcessorListener processorListener, int count) {
        this.processorListener = processorListener;
        this.iterationCount = count;
    }

    // Neighbourhoods 001, 100 and 111 give 0, all others give 1
    private static int getCellValue(int index, int[] rowData) {

        if (rowData[index - 1] == 0 && rowData[index] == 0 && rowData[index + 1] == 1) {
            return 0;
        }

        if (rowData[index - 1] == 1 && rowData[index] == 0 && rowData[index + 1] == 0) {
            return 0;
        }

        if (rowData[index - 1] == 1 && rowData[index] == 1 && rowData[index + 1] == 1) {
            return 0;
        }

        return 1;
    }

    @Override
    public void execute() {

        // For n = 4 the image is 7 by 4; a count below 1 gives a non-positive size, which
        // BufferedImage rejects.
        int width = 2 * iterationCount - 1;
        BufferedImage image = new BufferedImage(width, iterationCount, BufferedImage.TYPE_BYTE_BINARY);
        DataBufferByte dataBufferByte = (DataBufferByte) image.getRaster().getDataBuffer();
        byte[] pixels = dataBufferByte.getData();

        // Binary images pack 8 pixels per byte with rows padded to whole bytes: width 7 needs 1
        // byte, width 9 needs 2.
        int stride = (width + 7) / 8;

        ProgressLog progressLog = new ProgressLog(iterationCount);

        // First half holds the current row, second half the next one
        int offset = width + 2;
        int[] rowData = new int[2 * offset];

        for (int i = 0; i < offset; ++i) {
            rowData[i] = 1;
        }

        // offset / 2 is the middle inner cell: width 7 gives offset 9 and index 4, the fourth of
        // cells 1 to 7.
        rowData[offset / 2] = 0;
        // Copying from index 1 leaves out the left padding cell.
        ImageUtils.copyFromIntArrayToBinaryArray(rowData, 1, pixels, 0, width);

        progressLog.display(0);

        for (int y = 1; y < iterationCount; ++y) {
            progressLog.display(y);

            // Only cells 1..width are computed; the padding cells then follow the background,
            // which flips every generation, by repeating their inner neighbours.
            for (int x = 1; x <= width; x++) {

                // Reads only the first half and writes only the second, so cells of the current
                // generation are never overwritten mid-row.
                rowData[offset + x] = getCellValue(x, rowData);
            }
            rowData[offset] = rowData[offset + 1];
            rowData[offset + width + 1] = rowData[offset + width];

            // Moves the new generation, padding included, into the first half for the next pass.
            System.arraycopy(rowData, offset, rowData, 0, offset);
            ImageUtils.copyFromIntArrayToBinaryArray(rowData, 1, pixels, y * stride, width);
        }

        processorListener.processingCompleted(image);
    }
}
