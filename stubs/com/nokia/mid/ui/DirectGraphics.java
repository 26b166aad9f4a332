// Stand-in for Nokia's UI API (no registry serves it): fills polygons in an ARGB colour, blending
// its alpha through an image made by Image.createRGBImage.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * DirectGraphics here is a class with one method, fillPolygon. In Nokia's UI API it is an
 * interface with many drawing and pixel methods, obtained through DirectUtils.getDirectGraphics.
 */
public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            minX = Math.min(minX, xPoints[xOffset + i]);
            maxX = Math.max(maxX, xPoints[xOffset + i]);
            minY = Math.min(minY, yPoints[yOffset + i]);
            maxY = Math.max(maxY, yPoints[yOffset + i]);
        }
        int width = maxX - minX, height = maxY - minY;
        if (nPoints < 3 || width <= 0 || height <= 0 || (argbColor >>> 24) == 0) {
            return;
        }
        // Even-odd scan of each pixel centre against the polygon's edges.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int py = 2 * (minY + y) + 1;
            for (int x = 0; x < width; x++) {
                int px = 2 * (minX + x) + 1;
                boolean inside = false;
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                    int xi = 2 * xPoints[xOffset + i], yi = 2 * yPoints[yOffset + i];
                    int xj = 2 * xPoints[xOffset + j], yj = 2 * yPoints[yOffset + j];
                    if ((yi > py) != (yj > py) && px < (long) (xj - xi) * (py - yi) / (yj - yi) + xi) {
                        inside = !inside;
                    }
                }
                if (inside) {
                    pixels[y * width + x] = argbColor;
                }
            }
        }
        g.drawImage(Image.createRGBImage(pixels, width, height, true), minX, minY, Graphics.TOP | Graphics.LEFT);
    }
}
