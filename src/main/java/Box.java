/**
 * A rectangle with a separate hit rectangle, used for objects, hazards, the viewport and hit
 * boxes, with the per-object state that the scene keeps on it.
 */
public final class Box {
    public int x, y, width, height;
    public int hitX, hitY, hitWidth, hitHeight;
    public int lastX, lastY;
    public int startX, startY, endX, endY;
    public int type;
    public int collisionMode;
    public int startTick;
    public int triggerTick = -1;
    public int fallStartTick;
    public int lastBounceTick;
    public boolean triggered, moving, falling;
    public boolean active = true;
    public int branchSide = -100;
    public int branchX, branchY;
    public int[] motion;

    public Box() {
    }

    public Box(int width, int height) {
        this(0, 0, width, height);
    }

    /**
     * Also sets the hit rectangle and the start position to the same values.
     */
    public Box(int x, int y, int width, int height) {
        this.x = this.hitX = this.startX = x;
        this.y = this.hitY = this.startY = y;
        this.width = this.hitWidth = width;
        this.height = this.hitHeight = height;
    }

    public boolean intersects(Box other) {
        return x < other.x + other.width && other.x < x + width && y < other.y + other.height && other.y < y + height;
    }

    public boolean contains(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    /**
     * Tests this box's hit rectangle against the other box's rectangle.
     */
    public boolean collides(Box other) {
        return hitX < other.x + other.width && other.x < hitX + hitWidth && hitY < other.y + other.height && other.y < hitY + hitHeight;
    }
}
