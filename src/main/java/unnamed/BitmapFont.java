package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    private Image fontImage;
    public int glyphHeight;
    private int firstChar;
    private int lastChar;
    private int maxIndex;
    private int spaceWidth;
    private int charSpacing;
    /**
     * The x offset in the low 13 bits is a running sum of glyph widths that restarts at 0 on each
     * new row; bits 15-13 give the row within the image.
     */
    private short[] glyphInfo;   // packed: [row in bits 15-13] [xOffset in bits 12-0]
    private byte[] glyphWidths;
    private String charMap;

    public BitmapFont(String imagePath, String dataPath) {
        try {
            Image image = Image.createImage(imagePath);
            InputStream is = getClass().getResourceAsStream(dataPath);
            DataInputStream dis = new DataInputStream(is);
            load(image, dis);
            // Any failure, including a missing resource, is swallowed and the font stays unloaded,
            // so later calls would hit null fields.
            dis.close();
        } catch (Throwable t) {
        }
    }

    /**
     * Parses the font metrics from the binary data stream.
     */
    public final void load(Image image, DataInputStream dis) throws IOException {
        // Read header
        glyphHeight = dis.readByte() & 0xFF;
        spaceWidth = dis.readByte() & 0xFF;
        // Read signed, so the spacing can be negative to draw glyphs closer together.
        charSpacing = dis.readByte();
        firstChar = dis.readByte() & 0xFF;
        lastChar = dis.readByte() & 0xFF;
        int nonAsciiCount = dis.readByte() & 0xFF;
        // Mapped characters take the codes lastChar+1 to maxIndex, which follow the contiguous
        // glyphs.
        maxIndex = lastChar + nonAsciiCount;

        // Calculate number of glyph entries needed
        int glyphCount = (lastChar - firstChar) + 1 + nonAsciiCount;

        // Read non-ASCII char mapping (byte-by-byte)
        StringBuffer sb = new StringBuffer(nonAsciiCount);
        for (int i = 0; i < nonAsciiCount; i++) {
            sb.append((char) (dis.readByte() & 0xFF));
        }
        charMap = sb.toString();

        // Allocate glyph arrays with extra entry for easy end-lookups
        glyphWidths = new byte[glyphCount + 1];
        glyphInfo = new short[glyphCount + 1];

        // Read packed glyph metadata
        int lastYPacked = 0;
        for (int i = 0; i < glyphCount; i++) {
            int packed = dis.readByte() & 0xFF;
            int yPacked = packed & 0xE0;  // top 3 bits

            // Detect Y-offset (row) transitions
            if ((yPacked << 8) != lastYPacked) {
                lastYPacked = yPacked << 8;
                glyphInfo[i] = (short) lastYPacked;
            }

            // Store width (low 5 bits)
            int width = packed & 0x1F;
            glyphWidths[i] = (byte) width;

            // Glyph info: X-offset = sum of previous widths, Y encoded in top bits
            glyphInfo[i + 1] = (short) ((glyphInfo[i] + width) | (yPacked << 8));
        }

        fontImage = image;
    }

    // ===========================================================================
    // Rendering
    // ===========================================================================
    /**
     * Draws text at (x, y) with horizontal alignment from flags.
     */
    public final void drawText(Graphics g, String text, int x, int y, int flags) {
        // Horizontal alignment
        int xOffset = 0;
        if ((flags & 8) != 0) {
            xOffset = x - stringWidth(text);            // right-aligned
        } else if ((flags & 1) != 0) {
            xOffset = x - stringWidth(text) / 2;   // center-aligned
        } else {
            xOffset = x;                                // left-aligned
        }

        // Vertical alignment
        if ((flags & 32) != 0) {
            // Flag 32 treats y as the bottom of the text.
            y -= glyphHeight;
        }

        int textLength = text.length();
        for (int charIndex = 0; charIndex < textLength; charIndex++) {
            char ch = text.charAt(charIndex);

            // Space character
            if (ch == ' ') {
                xOffset += spaceWidth;
                continue;
            }

            // Non-ASCII remap
            if (ch < firstChar || ch > lastChar) {
                // Characters not found map to 0xFFFF, which the range check below skips.
                ch = mapChar(ch);
            }

            // Out of range
            if (ch < firstChar || ch > maxIndex) {
                continue;
            }

            // Draw glyph
            int glyphIndex = ch - firstChar;
            int srcX = glyphInfo[glyphIndex] & 0x1FFF;
            int glyphWidth = glyphWidths[glyphIndex];
            g.setClip(xOffset, y, glyphWidth, glyphHeight);
            // The whole image is shifted so the glyph's cell lands at xOffset, and the clip shows
            // only that cell. Rows are glyphHeight apart.
            g.drawImage(fontImage, xOffset - srcX,
                    y - ((glyphInfo[glyphIndex] >> 13) & 7) * glyphHeight,
                    Graphics.TOP | Graphics.LEFT);
            xOffset += glyphWidth + charSpacing;
        }
    }

    /**
     * Draws text with clipping to the current clip region.
     */
    public final void drawTextClipped(Graphics g, String text, int x, int y, int flags) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // Horizontal alignment
        int xOffset = 0;
        if ((flags & 8) != 0) {
            xOffset = x - stringWidth(text);
        } else if ((flags & 1) != 0) {
            xOffset = x - stringWidth(text) / 2;
        } else {
            xOffset = x;
        }

        // Vertical alignment
        if ((flags & 32) != 0) {
            y -= glyphHeight;
        }

        int textLength = text.length();
        for (int charIndex = 0; charIndex < textLength; charIndex++) {
            char ch = text.charAt(charIndex);

            if (ch == ' ') {
                xOffset += spaceWidth;
                continue;
            }

            if (ch < firstChar || ch > lastChar) {
                ch = mapChar(ch);
            }
            if (ch < firstChar || ch > maxIndex) {
                continue;
            }

            // Draw with clipping
            int glyphIndex = ch - firstChar;
            int srcX = glyphInfo[glyphIndex] & 0x1FFF;
            int glyphWidth = glyphWidths[glyphIndex];
            g.setClip(xOffset, y, glyphWidth, glyphHeight);
            // Intersecting with the caller's saved clip keeps glyphs inside it; drawText instead
            // leaves the clip set to the last glyph.
            g.clipRect(clipX, clipY, clipW, clipH);
            g.drawImage(fontImage, xOffset - srcX,
                    y - ((glyphInfo[glyphIndex] >> 13) & 7) * glyphHeight,
                    Graphics.TOP | Graphics.LEFT);
            xOffset += glyphWidth + charSpacing;
        }
    }

    // ===========================================================================
    // Metrics
    // ===========================================================================
    /**
     * Returns the horizontal advance for a single character.
     */
    public final int charAdvance(char ch) {
        int advance = 0;
        if (ch == ' ') {
            advance = spaceWidth;
        } else {
            if (ch < firstChar || ch > lastChar) {
                ch = mapChar(ch);
            }
            if (ch >= firstChar && ch <= maxIndex) {
                int glyphIndex = ch - firstChar;
                // Unknown characters advance 0, just as drawing skips them, so measured and drawn
                // widths match.
                advance = glyphWidths[glyphIndex] + charSpacing;
            }
        }
        return advance;
    }

    /**
     * Returns the total pixel width of a string.
     */
    public final int stringWidth(String text) {
        return stringWidthRange(text, 0, text.length());
    }

    /**
     * Returns the pixel width of a substring.
     */
    public final int stringWidthRange(String text, int startIndex, int length) {
        int totalWidth = 0;
        int endIndex = startIndex + length;
        for (int charIndex = startIndex; charIndex < endIndex; charIndex++) {
            totalWidth += charAdvance(text.charAt(charIndex));
        }
        return totalWidth;
    }

    // ===========================================================================
    // Internal
    // ===========================================================================
    /**
     * Maps characters outside the first..last range to font glyph indices via the charMap lookup.
     *
     * @return mapped character code, or 0xFFFF if not found
     */
    private final char mapChar(char ch) {
        for (int i = 0; i < charMap.length(); i++) {
            if (ch == charMap.charAt(i)) {
                // Index i in charMap maps to glyph code lastChar+1+i.
                return (char) (lastChar + i + 1);
            }
        }
        return (char) 0xFFFF;
    }

}
