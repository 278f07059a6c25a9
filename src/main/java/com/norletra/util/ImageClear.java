/*
 * Turns images into black-and-white bitmaps through a chain of steps on one held image. A Builder
 * is created from a file or stream and holds the current BufferedImage. Each step replaces or
 * edits that image and returns the same Builder, and toFile writes the result. clear maps pixels
 * to gamma-weighted gray, picks a cut with the static Otsu routine and writes a one-bit image.
 * optimize treats red 0 as black and whitens black pixels that lack enough black neighbours, so it
 * works on clear's output. The static helpers measure brightness as the sum of the red, green and
 * blue channels.
 */
package com.norletra.util;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

/**
 * 图片清晰减噪处理
 *
 */
public class ImageClear {

	private ImageClear() {
	}

	/**
	 * 对于某一个色值是否为黑色的一个粗略判定，用RGB之和不大于300，说明颜色很黑了
	 *
	 * @param colorInt
	 *            是当前某一个像素点的色彩
	 * @return
	 */
	public static boolean isBlack(int colorInt) {
		Color color = new Color(colorInt);
		return color.getRed() + color.getGreen() + color.getBlue() <= 300;
	}

	/**
	 * 对于某一个色值是否为白色的一个粗略判定，用RGB之和大于300，说明颜色很白了
	 *
	 * @param colorInt
	 *            是当前某一个像素点的色彩
	 * @return
	 */
	public static boolean isWhite(int colorInt) {
		Color color = new Color(colorInt);
		return color.getRed() + color.getGreen() + color.getBlue() > 300;
	}

	/**
	 * Brightness runs from 0 to 765; this returns 1 for sums under 30 or over 730, and 0 for
	 * everything between.
	 */
	public static int isBlackOrWhite(int colorInt) {
		if (getColorBright(colorInt) < 30 || getColorBright(colorInt) > 730) {
			return 1;
		}
		return 0;
	}

	/**
	 * 眼睛可以看见的颜色的亮度来自于可见光的波，而波的“营养”（能量）又来自于光子的多少，对于这个颜色亮度的一个粗略的计算就是计算RGB的和，最小的（黑色）是
	 * r=g=b=0000
	 * ，最大的（白色）是r=g=b=255，所以颜色的亮度depth=red+green+blue的区间即为[0，255*3]<=>[0,765]
	 *
	 * @param colorInt
	 * @return
	 */
	public static int getColorBright(int colorInt) {
		Color color = new Color(colorInt);
		return color.getRed() + color.getGreen() + color.getBlue();
	}

	/**
	 * 此方法计算自适应阀值，二值化的分水岭。根据OTSU 算法(最大类间距离发)
	 *
	 * @param gray
	 *            各个像素点的颜色深度的二维数组
	 * @param w
	 *            二维数组的x长度
	 * @param h
	 *            二维数组的y长度，这里也可以通过gray的属性获得
	 * @return 自适应阀值
	 */
	public static int ostu(int[][] gray, int w, int h) {
		// Only the low byte of each value is binned, so inputs are expected in 0..255, the range
		// clear supplies.
		int[] histData = new int[256];
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				int red = 0xFF & gray[x][y];
				histData[red]++;
			}
		}
		int total = w * h;

		float sum = 0;
		for (int t = 0; t < 256; t++) {
			sum += t * histData[t];
		}
		float sumB = 0;
		int wB = 0, wF = 0;
		float varMax = 0;
		int threshold = 0;
		// For each cut t, pixels with value <= t form the background (weight wB, mean mB) and the
		// rest form the foreground. The t with the strictly largest wB*wF*(mB-mF)^2 wins, so ties
		// keep the lowest t.
		for (int t = 0; t < 256; t++) {
			wB += histData[t];
			if (wB == 0) {
				continue;
			}
			wF = total - wB;
			// Once every pixel is background no split remains. If all pixels share one value, this
			// is reached on the first counted t and 0 is returned.
			if (wF == 0) {
				break;
			}
			sumB += (t * histData[t]);
			float mB = sumB / wB;
			float mF = (sum - sumB) / wF;
			// wB is cast to float before multiplying, so large pixel counts do not overflow int.
			float varBetween = (float) wB * wF * (mB - mF) * (mB - mF);
			if (varBetween > varMax) {
				varMax = varBetween;
				threshold = t;
			}
		}
		return threshold;

	}

	/**
	 * A missing file is rethrown as RuntimeException instead of a checked exception.
	 */
	public static Builder of(File srcfile) {
		try {
			return new Builder(srcfile);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static Builder of(InputStream is) {
		return new Builder(is);
	}

	public static class Builder {
		private Builder(File srcFile) throws FileNotFoundException {
			this(new FileInputStream(srcFile));
		}

		/**
		 * ImageIO.read returns null when no reader recognises the data, so that case becomes an
		 * error here; the stream is closed in every case.
		 */
		private Builder(InputStream is) {
			try {
				this.srcBufferedImage = ImageIO.read(is);
				if (this.srcBufferedImage == null) {
					throw new IOException("无法读取的图片格式");
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				IOUtils.closeQuietly(is);
			}
		}

		public Builder clear() {
			return clear(0);
		}

		/**
		 * rate shifts the Otsu cut upward. With threshold 120 and rate 10, only gray values above
		 * 130 become light, so a positive rate darkens the result.
		 */
		public Builder clear(int rate) {
			try {
				// 1.图片转灰度
				// 1.1 图片数组，准备回填灰度
				int[][] gray = new int[srcBufferedImage.getWidth()][srcBufferedImage
						.getHeight()];
				// 1.2 计算灰度
				for (int x = 0; x < srcBufferedImage.getWidth(); x++) {
					for (int y = 0; y < srcBufferedImage.getHeight(); y++) {
						int argb = srcBufferedImage.getRGB(x, y);
						// Each channel is brightened as c*1.1+30 and capped at 255: 0 becomes 30,
						// 200 becomes 250, and 210 would be 261 and is capped.
						int r = (int) (((argb >> 16) & 0xFF) * 1.1 + 30);
						int g = (int) (((argb >> 8) & 0xFF) * 1.1 + 30);
						int b = (int) (((argb >> 0) & 0xFF) * 1.1 + 30);
						if (r >= 255) {
							r = 255;
						}
						if (g >= 255) {
							g = 255;
						}
						if (b >= 255) {
							b = 255;
						}
						// The weights sum to 1, so when all three channels equal c this returns c.
						// Gray values therefore lie between 30 and 255.
						gray[x][y] = (int) Math.pow((Math.pow(r, 2.2) * 0.2973
								+ Math.pow(g, 2.2) * 0.6274 + Math.pow(b, 2.2)
								* 0.0753), (1 / 2.2));
					}
				}
				// 2.二值化，自适应阀值(最大类间距法)
				int threshold = ostu(gray, srcBufferedImage.getWidth(),
						srcBufferedImage.getHeight());
				// 3.再次遍历各个像素，大于阀值设为白色，小于阀值设为黑色，生成最终二值化图片。
				srcBufferedImage = new BufferedImage(
						srcBufferedImage.getWidth(),
						srcBufferedImage.getHeight(),
						BufferedImage.TYPE_BYTE_BINARY);
				// The new image has the same size, so these loops still match the bounds of the
				// gray array.
				for (int x = 0; x < srcBufferedImage.getWidth(); x++) {
					for (int y = 0; y < srcBufferedImage.getHeight(); y++) {
						// Because gray never exceeds 255, the value written is 0x00FFFF above the
						// cut and 0 at or below it. The one-bit image maps each value to one of
						// its two colours.
						if (gray[x][y] > (threshold + rate)) {
							gray[x][y] |= 0x00FFFF;
						} else {
							gray[x][y] &= 0xFF0000;
						}
						srcBufferedImage.setRGB(x, y, gray[x][y]);
					}

				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return this;
		}

		/**
		 * Scans row by row and whitens a pixel when the blockWidth by blockHeight block starting
		 * at it is all black, but the one-pixel ring around that block holds fewer than
		 * neighborhoodMinCount black pixels. Only the anchor pixel changes, and each change
		 * applies at once, so later blocks see pixels already whitened.
		 */
		public Builder optimize(int blockWidth, int blockHeight,
				int neighborhoodMinCount) {
			int paddingX = 1;
			int paddingY = 1;
			int whitePoint = new Color(255, 255, 255).getRGB();
			for (int y = 0; y < srcBufferedImage.getHeight(); y++) {
				for (int x = 0; x < srcBufferedImage.getWidth(); x++) {
					int counter = 0;
					int topLeftXIndex = x - 1;
					int topLeftYIndex = y - 1;
					if (isBlackBlock(x, y, blockWidth, blockHeight)) {
						for (int x1 = topLeftXIndex; x1 <= topLeftXIndex
								+ blockWidth + paddingX; x1++) {
							for (int y1 = topLeftYIndex; y1 <= topLeftYIndex
									+ blockHeight + paddingY; y1++) {

								// The bounds tests drop ring pixels outside the image, and the
								// rest keeps only the ring's outer rows and columns. With a 1 by 1
								// block the ring is the eight neighbours, so with a minimum of 1
								// an isolated black pixel turns white.
								if (x1 >= srcBufferedImage.getWidth()
										|| x1 < 0
										|| y1 >= srcBufferedImage.getHeight()
										|| y1 < 0
										|| !(x1 == topLeftXIndex
										|| x1 == topLeftXIndex + blockWidth
										+ paddingX
										|| y1 == topLeftYIndex || y1 == topLeftYIndex
										+ blockHeight + paddingY)) {
									continue;
								}

								int val = new Color(
										srcBufferedImage.getRGB(x1, y1))
										.getRed();
								// A red value of 0 counts as black, the same test isBlackBlock
								// uses.
								if (val == 0) {
									counter++;

								}
							}
						}

						if (counter < neighborhoodMinCount) {
							srcBufferedImage.setRGB(x, y, whitePoint);
						}
					}
				}
			}
			return this;
		}

		/**
		 * Out-of-range pixels are ignored. The block counts as black only if it has at least one
		 * in-range pixel and all of them have red 0.
		 */
		private boolean isBlackBlock(int startX, int startY, int blockWidth,
									 int blockHeight) {
			int counter = 0;
			int total = 0;
			for (int x1 = startX; x1 <= startX + blockWidth - 1; x1++) {
				for (int y1 = startY; y1 <= startY + blockHeight - 1; y1++) {
					if (x1 >= srcBufferedImage.getWidth() || x1 < 0
							|| y1 >= srcBufferedImage.getHeight() || y1 < 0) {
						continue;
					}
					total++;

					int val = new Color(srcBufferedImage.getRGB(x1, y1))
							.getRed();

					if (val == 0) {
						counter++;

					}
				}
			}
			return (counter == total && total != 0);
		}

		public Builder gray() {
			ColorSpace cs = ColorSpace
					.getInstance(ColorSpace.CS_GRAY);
			ColorConvertOp op = new ColorConvertOp(cs, null);
			// With a null destination, filter allocates a new gray image, which replaces the
			// current one.
			srcBufferedImage = op.filter(srcBufferedImage, null);
			return this;
		}

		public Builder clip(int x, int y, int w, int h) {
			// getSubimage shares pixel data with the previous image and throws if the rectangle
			// falls outside it.
			srcBufferedImage = srcBufferedImage.getSubimage(x, y, w, h);
			return this;
		}

		public Builder reverse() {
			int white = new Color(255, 255, 255).getRGB();
			int black = new Color(0, 0, 0).getRGB();
			for (int x = 0; x < srcBufferedImage.getWidth(); x++) {
				for (int y = 0; y < srcBufferedImage.getHeight(); y++) {
					// Only exact opaque white becomes black, and every other pixel, grays
					// included, becomes white.
					if (srcBufferedImage.getRGB(x, y) == white) {
						srcBufferedImage.setRGB(x, y, black);
					} else {
						srcBufferedImage.setRGB(x, y, white);
					}

				}
			}
			return this;
		}

		/**
		 * 添加白色边框
		 *
		 * @param w
		 * @param h
		 * @return
		 */
		public Builder addWhiteBorder(int w, int h) {
			// The output is one-bit, so colour or gray pixels become black or white as they are
			// copied in.
			BufferedImage destBufferedImage = new BufferedImage(
					srcBufferedImage.getWidth() + w * 2,
					srcBufferedImage.getHeight() + h * 2,
					BufferedImage.TYPE_BYTE_BINARY);
			Graphics g = destBufferedImage.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, destBufferedImage.getWidth(),
					destBufferedImage.getHeight());
			g.dispose();
			destBufferedImage.flush();
			for (int x = 0; x < srcBufferedImage.getWidth(); x++) {
				for (int y = 0; y < srcBufferedImage.getHeight(); y++) {
					// Each source pixel is offset by (w, h). With w = h = 2, a 10 by 10 image
					// becomes 14 by 14 with a 2-pixel white margin.
					destBufferedImage.setRGB(x + w, y + h,
							srcBufferedImage.getRGB(x, y));
				}
			}
			srcBufferedImage = destBufferedImage;
			return this;
		}

		public void toFile(File destFile) {
			try {
				// The format name comes from the destination path's suffix. ImageIO.write returns
				// false when no writer handles that format, and this is turned into an exception.
				if (!ImageIO.write(
						srcBufferedImage,
						StringUtil.getSuffixByUrl(destFile.getAbsolutePath()),
						destFile)) {
					throw new RuntimeException("不支持的图片格式：" + destFile);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Holds the image every step reads and replaces; it is non-null once construction
		 * succeeds.
		 */
		private BufferedImage srcBufferedImage;
	}

}
