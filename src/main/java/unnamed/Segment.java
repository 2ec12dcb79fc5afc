package unnamed;

public final class Segment {

    // --- member fields ---
    public int roomId;
    public byte neighborId;
    public int x, y;
    public int startX, startY, endX, endY;  // line segment
    public int normalX, normalY;            // segment normal (fixed-point)
    public int length;
    public int height;
    public int width;

    /**
     * Line segment from (x1, y1) to (x2, y2).
     */
    public Segment(int pageId, int roomId,
            int x1, int y1, int x2, int y2) {
        this.roomId = roomId;
        this.startX = x1;
        this.endX = x2;
        this.startY = y1;
        this.endY = y2;

        int dx = endX - startX;
        int dy = endY - startY;
        // Each square is shifted right by 8 before summing so the sum stays small; the resulting
        // length is in the same scale as the normal's divisor. A zero-length segment makes length
        // 0 and the divisions below throw ArithmeticException.
        int lenSq = (dx * dx >> 8) + (dy * dy >> 8);
        this.length = MathUtil.sqrt(lenSq);

        // Normal perpendicular (fixed-point 24.8)
        this.normalX = (-dy << 8) / length;
        this.normalY = (dx << 8) / length;
        // -1 marks a segment with no neighbor; the element constructor leaves neighborId at 0.
        this.neighborId = -1;
    }

    /**
     * Element at (x, y) with the given size.
     */
    public Segment(int pageId, int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // Elements built this way always get room 1 and keep zero segment and normal fields.
        this.roomId = 1;
    }
}
