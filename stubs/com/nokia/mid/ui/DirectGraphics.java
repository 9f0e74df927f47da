// Stand-in for the Nokia UI API class DirectGraphics, written for this project.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Unlike the Nokia class, this stub's drawPixels accepts only the 4444 ARGB format and handles
 * only the two flip bits of the manipulation value, ignoring any rotation.
 */
public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 0x2000, FLIP_VERTICAL = 0x4000, TYPE_USHORT_4444_ARGB = 4444;
	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
		if (format != TYPE_USHORT_4444_ARGB) {
			throw new IllegalArgumentException();
		}
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			int r = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
			for (int col = 0; col < width; col++) {
				int c = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
				int p = pixels[offset + r * scanlength + c];
				int a = transparency ? p >> 12 & 15 : 15;
				argb[row * width + col] = a * 0x11000000 | (p >> 8 & 15) * 0x110000 | (p >> 4 & 15) * 0x1100 | (p & 15) * 0x11;
			}
		}
		// MicroEmulator's drawRGB neither blends nor clips, so the pixels go through an image.
		g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void setARGBColor(int argb) {
		g.setColor(argb & 0xffffff);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
		int old = g.getColor();
		g.setColor(argbColor & 0xffffff);
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
		g.setColor(old);
	}
}
