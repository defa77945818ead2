// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws and reads
// 16-bit pixels (444 RGB, 4444 ARGB) through the MIDP Graphics that it wraps.
package com.nokia.mid.ui;

import java.awt.Color;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;
import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int TYPE_USHORT_444_RGB = 444;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    public DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** The next fill takes this colour, its alpha included where the emulator can blend. */
    public void setARGBColor(int argb) {
        graphics.setColor(argb & 0xFFFFFF);
        if (graphics instanceof J2SEDisplayGraphics) {
            ((J2SEDisplayGraphics) graphics).getGraphics().setColor(new Color(argb, true));
        }
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int pixel = pixels[offset + row * scanlength + column];
                int alpha = format == TYPE_USHORT_4444_ARGB ? pixel >> 12 : 0xF;
                // Only horizontal flip applied; Nokia's also flips vertically and rotates.
                int target = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - column : column;
                argb[row * width + target] = widen(alpha) << 24 | widen(pixel >> 8) << 16 | widen(pixel >> 4) << 8
                        | widen(pixel);
            }
        }
        // an image, so that transparent pixels are blended and the clip is kept
        graphics.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Reads back what was drawn into a mutable Image through this Graphics. */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
            int format) {
        int[] argb = new int[width * height];
        ((DisplayGraphics) graphics).getImage().getRGB(argb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int color = argb[row * width + column];
                int pixel = (color >> 12 & 0xF00) | (color >> 8 & 0xF0) | (color >> 4 & 0xF);
                if (format == TYPE_USHORT_4444_ARGB) {
                    pixel |= color >>> 16 & 0xF000;
                }
                pixels[offset + row * scanlength + column] = (short) pixel;
            }
        }
    }

    private static int widen(int nibble) {
        return (nibble & 0xF) * 0x11;
    }
}
