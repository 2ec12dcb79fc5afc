package unnamed;

public final class Segment {

    // --- member fields ---
    public int kind;
    public byte quadrants;
    public int x, y;
    public int startX, startY, endX, endY;  // line segment
    public int normalX, normalY;            // segment normal (fixed-point)
    public int length;
    public int orientation;
    public int radius;

    /**
     * Line segment from (x1, y1) to (x2, y2).
     */
    public Segment(int ordinal, int kind,
            int x1, int y1, int x2, int y2) {
        this.kind = kind;
        this.startX = x1;
        this.endX = x2;
        this.startY = y1;
        this.endY = y2;

        int dx = endX - startX;
        int dy = endY - startY;
        // Each square is shifted right by 8 before summing so the sum stays small; Arena.sqrt
        // undoes the shift, so length is full scale and the normal is 256 long. A zero-length
        // segment makes length 0 and the divisions below throw ArithmeticException.
        int lenSq = (dx * dx >> 8) + (dy * dy >> 8);
        this.length = Arena.sqrt(lenSq);

        // Normal perpendicular (fixed-point 24.8)
        this.normalX = (-dy << 8) / length;
        this.normalY = (dx << 8) / length;
        // -1 tests the segment in every quadrant; the corner constructor leaves quadrants at 0.
        this.quadrants = -1;
    }

    /**
     * Corner arc centred at (x, y) with the given radius, facing orientation (in degrees).
     */
    public Segment(int ordinal, int x, int y, int radius, int orientation) {
        this.x = x;
        this.y = y;
        this.radius = radius;
        this.orientation = orientation;
        // Corners built this way always get kind 1 and keep zero segment and normal fields.
        this.kind = 1;
    }
}
