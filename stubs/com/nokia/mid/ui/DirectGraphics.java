// Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics, which no registry serves.
// Written for this project on the MIDP 2.0 that MicroEmulator serves; DirectUtils.getDirectGraphics
// returns an implementation that draws through javax.microedition.lcdui.Graphics.
package com.nokia.mid.ui;

public interface DirectGraphics {

	// fills the triangle with a colour 0xAARRGGBB, blended by its alpha byte
	void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
