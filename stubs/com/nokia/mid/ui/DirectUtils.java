// Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which no registry serves.
// Written for this project on the MIDP 2.0 that MicroEmulator serves: opaque triangles go to
// Graphics.fillTriangle, translucent ones are rasterised into an ARGB buffer that is drawn as an image
// (Image.createRGBImage + drawImage; MicroEmulator's Graphics.drawRGB ignores alpha, translation and clip).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

	private DirectUtils() {
	}

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new MidpDirectGraphics(g);
	}

	private static final class MidpDirectGraphics implements DirectGraphics {

		private final Graphics g;

		MidpDirectGraphics(Graphics g) {
			this.g = g;
		}

		public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
			int alpha = argbColor >>> 24;
			if (alpha == 0) {
				return;
			}
			if (alpha == 0xFF) {
				int old = g.getColor();
				g.setColor(argbColor & 0xFFFFFF);
				g.fillTriangle(x1, y1, x2, y2, x3, y3);
				g.setColor(old);
				return;
			}
			// bounding box, clipped; clip and arguments are both in translated coordinates
			int left = Math.max(Math.min(x1, Math.min(x2, x3)), g.getClipX());
			int top = Math.max(Math.min(y1, Math.min(y2, y3)), g.getClipY());
			int right = Math.min(Math.max(x1, Math.max(x2, x3)) + 1, g.getClipX() + g.getClipWidth());
			int bottom = Math.min(Math.max(y1, Math.max(y2, y3)) + 1, g.getClipY() + g.getClipHeight());
			int w = right - left;
			int h = bottom - top;
			if (w <= 0 || h <= 0) {
				return;
			}
			int[] buf = new int[w * h];
			boolean any = false;
			for (int row = 0; row < h; row++) {
				int py = top + row;
				for (int col = 0; col < w; col++) {
					if (inside(left + col, py, x1, y1, x2, y2, x3, y3)) {
						buf[row * w + col] = argbColor;
						any = true;
					}
				}
			}
			if (any) {
				g.drawImage(Image.createRGBImage(buf, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
			}
		}

		// the pixel (px, py) lies inside or on the edge of the triangle, either winding
		private static boolean inside(int px, int py, int x1, int y1, int x2, int y2, int x3, int y3) {
			long d1 = edge(px, py, x1, y1, x2, y2);
			long d2 = edge(px, py, x2, y2, x3, y3);
			long d3 = edge(px, py, x3, y3, x1, y1);
			boolean neg = d1 < 0 || d2 < 0 || d3 < 0;
			boolean pos = d1 > 0 || d2 > 0 || d3 > 0;
			return !(neg && pos);
		}

		private static long edge(int px, int py, int ax, int ay, int bx, int by) {
			return (long) (bx - ax) * (py - ay) - (long) (by - ay) * (px - ax);
		}
	}
}
