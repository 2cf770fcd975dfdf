/*
 * Picks a row reader for a BufferedImage by its storage: 8-bit gray, 16-bit gray, 48 bits per
 * pixel, or anything else read through getRGB. Each reader writes image-width values starting at
 * dst[index]. RGB is written as 0xRRGGBB with no alpha byte, and gray as a single 8-bit value.
 * Sixteen-bit samples are reduced with a dither phase of (i^line)&1, which alternates between
 * neighbouring pixels and rows like a checkerboard.
 */
package net.zalvovan.tools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;

public final class ImageSlicerFactory {

	private ImageSlicerFactory() {
		super();}

	public static ImageSlicer createImageSlicer(BufferedImage image) {
		if(image.getType()==BufferedImage.TYPE_BYTE_GRAY)
			return new ImageSlicer() {

				@Override
				public void getImageRgbLine(int line, int[] dst, int index) {
					// The raster buffer is indexed as rows of exactly image-width samples,
					// starting at line*width.
					byte[] body=((DataBufferByte)image.getRaster().getDataBuffer()).getData();
					final int srcIndex=line*image.getWidth();
					for(int i=0;i<image.getWidth();i++) {
						final int temp=body[srcIndex+i]&255;
						// Copies the gray byte into all three channels, so 0x80 becomes 0x808080.
						dst[index+i]=temp|(temp<<8)|(temp<<16);}}

				@Override
				public void getImageGrayLine(int line, int[] dst, int index) {
					byte[] body=((DataBufferByte)image.getRaster().getDataBuffer()).getData();
					final int srcIndex=line*image.getWidth();
					for(int i=0;i<image.getWidth();i++)
						dst[index+i]=body[srcIndex+i]&255;}};
		else
			if(image.getType()==BufferedImage.TYPE_USHORT_GRAY)
				return new ImageSlicer() {

					@Override
					public void getImageRgbLine(int line, int[] dst, int index) {
						short[] body=((DataBufferUShort)image.getRaster().getDataBuffer()).getData();
						final int srcIndex=line*image.getWidth();
						for(int i=0;i<image.getWidth();i++) {
							final int temp=DitherOperator.convertTo8Bit(body[srcIndex+i],(i^line)&1);
							dst[index+i]=temp|(temp<<8)|(temp<<16);}}

					@Override
					public void getImageGrayLine(int line, int[] dst, int index) {
						short[] body=((DataBufferUShort)image.getRaster().getDataBuffer()).getData();
						final int srcIndex=line*image.getWidth();
						for(int i=0;i<image.getWidth();i++)
							dst[index+i]=DitherOperator.convertTo8Bit(body[srcIndex+i],(i^line)&1);}};
			else {
				if(BufferedImageUtils.is48BitPerPixel(image))
					return new ImageSlicer() {

						@Override
						public void getImageRgbLine(int line, int[] dst, int index) {
							int[] temp=new int[3];
							short[] modif=new short[3];
							for(int i=0;i<image.getWidth();i++) {
								// Reads the three band samples of pixel (i, line) straight from
								// the sample model rather than through getRGB.
								image.getRaster().getSampleModel().getPixel(i,line,temp,image.getRaster().getDataBuffer());
								modif[0]=(short)DitherOperator.add16BitNoise(temp[0],(i^line)&1);
								modif[1]=(short)DitherOperator.add16BitNoise(temp[1],(i^line)&1);
								modif[2]=(short)DitherOperator.add16BitNoise(temp[2],(i^line)&1);
								// Dither noise is added to each 16-bit band before the colour
								// model turns it into 8-bit red, green and blue.
								dst[index+i]=image.getColorModel().getBlue(modif)
									|(image.getColorModel().getGreen(modif)<<8)
									|(image.getColorModel().getRed(modif)<<16);}}

						@Override
						public void getImageGrayLine(int line, int[] dst, int index) {
							image.getRGB(0,line,image.getWidth(),1,dst,index,dst.length);
							short modif=0;
							for(int i=0;i<image.getWidth();i++) {
								// The gray value of the ARGB pixel is weighted by alpha out of
								// 255, so a fully transparent pixel gives 0, and is then dithered
								// down to 8 bits.
								modif=(short)((ColorTransformation.rgbToDeepGray((dst[index+i]>>16)&255,(dst[index+i]>>8)&255,dst[index+i]&255)*(dst[index+i]>>>24))/255);
								dst[index+i]=DitherOperator.convertTo8Bit(modif,(i^line)&1);}}};
				else
					return new ImageSlicer() {

						@Override
						public void getImageRgbLine(int line, int[] dst, int index) {
							int red,green,blue;
							image.getRGB(0,line,image.getWidth(),1,dst,index,dst.length);
							for(int i=0;i<image.getWidth();i++) {
								// Premultiplies by alpha: red 200 with alpha 128 gives 200*128/255
								// = 100.
								red=(dst[index+i]>>>24)*((dst[index+i]>>16)&255)/255;
								green=(dst[index+i]>>>24)*((dst[index+i]>>8)&255)/255;
								blue=(dst[index+i]>>>24)*(dst[index+i]&255)/255;
								dst[index+i]=red<<16|green<<8|blue;}}

						@Override
						public void getImageGrayLine(int line, int[] dst, int index) {
							short modif=0;
							image.getRGB(0,line,image.getWidth(),1,dst,index,dst.length);
							for(int i=0;i<image.getWidth();i++) {
								modif=(short)((ColorTransformation.rgbToDeepGray((dst[index+i]>>16)&255,(dst[index+i]>>8)&255,dst[index+i]&255)*(dst[index+i]>>>24))/255);
								dst[index+i]=DitherOperator.convertTo8Bit(modif,(i^line)&1);}}};
			}}}
