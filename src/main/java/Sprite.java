import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images of one sprite. An animated sprite is one image holding frameCount frames stacked
 * vertically; any other sprite draws frames[frame].
 */
public final class Sprite {
    public Image[] frames;
    public int width, height;
    public int frameCount = 1;
    public boolean animated;
    public int frame;
    public int transform;
    public int x, y;

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void paint(Graphics g) {
        if (animated) {
            // Frames past the strip wrap around.
            int frameHeight = height / frameCount;
            int index = Math.abs(frame % frameCount);
            g.drawRegion(frames[0], 0, index * frameHeight, width, frameHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
        } else if (frame >= 0 && frame < frames.length && frames[frame] != null) {
            Image image = frames[frame];
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
