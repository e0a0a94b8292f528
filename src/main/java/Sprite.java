import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A sprite: frames, animations, palettes and (for fonts) text metrics, with 400 animation
 * slots per instance. The art is a blank placeholder: frames are drawn as rectangles in the
 * palette colour and text is drawn with the system font.
 *
 * Binary format read by load(data, offset). Big-endian (DataInputStream order), counts unsigned.
 *
 *   u8   version          1
 *   u8   flags            bit0 HAS_RECTS: a rect table follows the frame table
 *                         bit1 IS_FONT:   a font block follows the animation table
 *   u8   style            placeholder look of frames: 0 invisible, 1 outline, 2 filled.
 *                         For a font rendered with the system font (glyphCount 0) it is the
 *                         lcdui Font style instead: 0 plain, 1 bold, 2 italic, 4 underlined.
 *   u8   imageCount       image sets = palettes, >= 1
 *   u16  frameCount
 *   frameCount x { s16 ox, s16 oy, u16 w, u16 h }     top-left of the frame relative to the anchor
 *   if HAS_RECTS:
 *     frameCount x { s16 x, s16 y, s16 w, s16 h }     collision box -> frameRects[f*4 .. f*4+3]
 *   u16  animCount
 *   animCount x { u8 n, n x { u16 frame, u8 ticks } } n >= 1, ticks >= 1 (1 tick = 1 game update)
 *   if IS_FONT:
 *     u8  height          line height of glyph fonts (system-font height is used otherwise)
 *     s8  lineSpacing     initial value of the lineSpacing field
 *     s8  charSpacing     added to the advance of every character
 *     u8  spaceWidth      advance of ' '
 *     u16 glyphCount      0 = render with the system font
 *     glyphCount x { u16 char, u16 frame }              advance = frame w + charSpacing
 *   imageCount x { u32 colour, u32 outline }          0xAARRGGBB; text/placeholder colour and
 *                                                     text outline (outline alpha 0 = none)
 *
 * Short or malformed data gives an empty sprite (no frames, no animations, one palette).
 *
 * Text codes: "~d" and "^d" (d a digit) switch to palette d for the rest of the string and take
 * no width; '|' and '\n' break the line. Every draw call starts in the palette set by setPalette.
 */
public class Sprite {
    public static int textWidth, originX;

    public int imageCount;
    public Image[][] images;
    public int[] frameRects;
    public int lineSpacing;

    private static final int SLOTS = 400;
    private static final int LOOP = 1, DONE = 2;
    private static final Image[] LOADED = new Image[0];

    private int style;
    private short[] frames;       // ox, oy, w, h per frame
    private int[][] anims;        // per animation: frame, ticks, frame, ticks, ...
    private int[] colours, outlines;
    private int palette;

    private Font font;            // non-null for fonts drawn with the system font
    private int fontHeight, charSpacing, spaceWidth;
    private char[] glyphChars;
    private int[] glyphFrames;

    private int[] slotAnim;
    private short[] slotPos, slotTick;
    private byte[] slotFlags;

    // Line breaks of the last laid-out text: lines[2*i] = start, lines[2*i+1] = end (exclusive).
    private String layoutText;
    private int layoutWidth, lineTotal;
    private int[] lines = new int[16];
    private int runPalette;       // palette after the last run(), for codes spanning lines

    public Sprite() {
        clear();
    }

    private void clear() {
        imageCount = 1;
        images = new Image[1][];
        frameRects = new int[0];
        lineSpacing = 0;
        style = 0;
        frames = new short[0];
        anims = new int[0][];
        colours = new int[] { 0xFFFFFF };
        outlines = new int[1];
        palette = 0;
        font = null;
        fontHeight = charSpacing = spaceWidth = 0;
        glyphChars = null;
        glyphFrames = null;
        slotAnim = null;
        layoutText = null;
    }

    // ---------------------------------------------------------------- loading

    public void load(byte[] data, int offset) {
        clear();
        if (data == null || offset < 0 || offset >= data.length) return;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
            in.readUnsignedByte(); // version
            int flags = in.readUnsignedByte();
            int st = in.readUnsignedByte();
            int sets = in.readUnsignedByte();
            int count = in.readUnsignedShort();
            short[] fr = new short[count * 4];
            for (int i = 0; i < fr.length; i++) fr[i] = in.readShort();
            int[] rects = new int[count * 4];
            if ((flags & 1) != 0)
                for (int i = 0; i < rects.length; i++) rects[i] = in.readShort();
            int[][] an = new int[in.readUnsignedShort()][];
            for (int a = 0; a < an.length; a++) {
                int[] seq = new int[in.readUnsignedByte() * 2];
                for (int i = 0; i < seq.length; i += 2) {
                    seq[i] = in.readUnsignedShort();
                    seq[i + 1] = Math.max(1, in.readUnsignedByte());
                }
                an[a] = seq;
            }
            int height = 0, spacing = 0, chSpacing = 0, space = 0;
            char[] gc = null;
            int[] gf = null;
            if ((flags & 2) != 0) {
                height = in.readUnsignedByte();
                spacing = in.readByte();
                chSpacing = in.readByte();
                space = in.readUnsignedByte();
                int n = in.readUnsignedShort();
                if (n > 0) {
                    gc = new char[n];
                    gf = new int[n];
                    for (int i = 0; i < n; i++) {
                        gc[i] = in.readChar();
                        gf[i] = in.readUnsignedShort();
                    }
                }
            }
            int[] col = new int[Math.max(1, sets)];
            int[] out = new int[col.length];
            col[0] = 0xFFFFFF;
            for (int i = 0; i < sets; i++) {
                col[i] = in.readInt();
                out[i] = in.readInt();
            }

            imageCount = col.length;
            images = new Image[imageCount][];
            style = st;
            frames = fr;
            frameRects = rects;
            anims = an;
            colours = col;
            outlines = out;
            fontHeight = height;
            lineSpacing = spacing;
            charSpacing = chSpacing;
            spaceWidth = space;
            glyphChars = gc;
            glyphFrames = gf;
            if ((flags & 2) != 0 && gc == null)
                font = Font.getFont(Font.FACE_PROPORTIONAL, st & 7, Font.SIZE_SMALL);
        } catch (Exception e) {
            clear();
        }
    }

    // The images are placeholders: loading a set only marks it as present.
    public void loadImage(int image, int mode, int firstFrame, int lastFrame) {
        if (image >= 0 && image < imageCount) images[image] = LOADED;
    }

    // load() keeps no parse buffer, so there is nothing to release.
    public void finishLoading() {
    }

    // ---------------------------------------------------------------- animation slots

    public void setAnimation(int slot, int anim, boolean loop) {
        if (slot < 0 || slot >= SLOTS) return;
        if (slotAnim == null) {
            slotAnim = new int[SLOTS];
            slotPos = new short[SLOTS];
            slotTick = new short[SLOTS];
            slotFlags = new byte[SLOTS];
            for (int i = 0; i < SLOTS; i++) {
                slotAnim[i] = -1;
                slotFlags[i] = DONE;
            }
        }
        slotAnim[slot] = anim;
        slotPos[slot] = 0;
        slotTick[slot] = 0;
        // An animation that does not exist keeps its id but is done at once and draws nothing.
        slotFlags[slot] = (byte) (sequence(anim) == null ? DONE : loop ? LOOP : 0);
    }

    public void updateAnimation(int slot, boolean frozen) {
        if (frozen || isAnimationDone(slot)) return;
        int[] seq = anims[slotAnim[slot]];
        int pos = slotPos[slot];
        if (++slotTick[slot] < seq[pos * 2 + 1]) return;
        slotTick[slot] = 0;
        if (++pos >= seq.length / 2) {
            if ((slotFlags[slot] & LOOP) != 0) {
                pos = 0;
            } else {
                pos--;
                slotFlags[slot] |= DONE;
            }
        }
        slotPos[slot] = (short) pos;
    }

    public void drawAnimation(Graphics g, int slot, int x, int y, int flags, int r1, int r2) {
        if (sequence(getAnimation(slot)) != null)
            drawFrame(g, getFrame(slot), x, y, flags, r1, r2);
    }

    // Unset slots count as done; looping animations never are.
    public boolean isAnimationDone(int slot) {
        return slotAnim == null || slot < 0 || slot >= SLOTS || (slotFlags[slot] & DONE) != 0;
    }

    public int getAnimation(int slot) {
        return slotAnim == null || slot < 0 || slot >= SLOTS ? -1 : slotAnim[slot];
    }

    public int getFrame(int slot) {
        int[] seq = sequence(getAnimation(slot));
        return seq == null ? 0 : seq[slotPos[slot] * 2];
    }

    private int[] sequence(int anim) {
        return anim < 0 || anim >= anims.length || anims[anim].length == 0 ? null : anims[anim];
    }

    // ---------------------------------------------------------------- frames

    // flags: bit0 mirrors horizontally, bit1 vertically. r1 and r2 are unused.
    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int r1, int r2) {
        box(g, frame, x, y, flags, colours[palette]);
    }

    private void box(Graphics g, int frame, int x, int y, int flags, int colour) {
        if (g == null || style == 0 || style > 2 || frame < 0 || frame >= frames.length / 4) return;
        int w = frames[frame * 4 + 2] & 0xFFFF, h = frames[frame * 4 + 3] & 0xFFFF;
        if (w == 0 || h == 0) return;
        x = (flags & 1) != 0 ? x - frames[frame * 4] - w : x + frames[frame * 4];
        y = (flags & 2) != 0 ? y - frames[frame * 4 + 1] - h : y + frames[frame * 4 + 1];
        int old = g.getColor();
        g.setColor(colour & 0xFFFFFF);
        if (style == 1) g.drawRect(x, y, w - 1, h - 1);
        else g.fillRect(x, y, w, h);
        g.setColor(old);
    }

    // ---------------------------------------------------------------- palettes

    public void setPalette(int palette) {
        this.palette = palette >= 0 && palette < colours.length ? palette : 0;
    }

    // Returns the current palette index (not an RGB value).
    public int getPalette() {
        return palette;
    }

    // ---------------------------------------------------------------- text

    public int getFontHeight(int unused) {
        return font != null ? font.getHeight() : fontHeight;
    }

    public int measureText(String s) {
        textWidth = widest(s, Integer.MAX_VALUE);
        return textWidth;
    }

    // Draws a label without wrapping ('|' still breaks it). Sets textWidth and originX, the left
    // edge of the block after anchoring.
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        textWidth = widest(s, Integer.MAX_VALUE);
        originX = (anchor & Graphics.HCENTER) != 0 ? x - textWidth / 2
                : (anchor & Graphics.RIGHT) != 0 ? x - textWidth : x;
        drawLines(g, s, x, y, 0, lineTotal, anchor, false);
    }

    /*
     * Wraps s to width pixels. mode 0 draws lines firstLine .. firstLine+lineCount-1 (-1 = all)
     * placed by anchor; mode 2 draws the same window with its first line at top y; both return
     * the line count. mode 1 returns the total height (lines x pitch), mode 3 the line count;
     * g may be null for those. The layout is cached per text and width, so relayout is not needed.
     */
    public int drawWrappedText(Graphics g, String s, int x, int y, int width, int firstLine,
                               int lineCount, int anchor, int mode, boolean relayout) {
        int n = layout(s, width);
        if (mode == 1) return n * (getFontHeight(0) + lineSpacing);
        if (mode == 3) return n;
        int first = firstLine < 0 ? 0 : firstLine;
        int last = lineCount < 0 ? n : Math.min(n, first + lineCount);
        drawLines(g, s, x, y, first, last, anchor, mode == 2);
        return n;
    }

    // Draws the laid-out lines first .. last-1 of s (layout() must have run on s).
    private void drawLines(Graphics g, String s, int x, int y, int first, int last, int anchor, boolean top) {
        if (g == null || s == null || first >= last) return;
        int pitch = getFontHeight(0) + lineSpacing;
        int h = (last - first) * pitch - lineSpacing;
        if (!top && (anchor & Graphics.VCENTER) != 0) y -= h / 2;
        else if (!top && (anchor & Graphics.BOTTOM) != 0) y -= h;

        int oldColour = g.getColor();
        Font oldFont = g.getFont();
        if (font != null) g.setFont(font);
        runPalette = palette;
        for (int i = 0; i < last; i++) {
            int a = lines[i * 2], b = lines[i * 2 + 1];
            if (i < first) {
                run(null, s, a, b, 0, 0);   // only follows the palette codes
                continue;
            }
            int p = runPalette;
            int w = run(null, s, a, b, 0, 0);
            runPalette = p;
            int lx = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
            run(g, s, a, b, lx, y + (i - first) * pitch);
        }
        g.setColor(oldColour);
        g.setFont(oldFont);
    }

    // Measures (g == null) or draws s[a, b) from (x, y) top-left, starting in runPalette and
    // leaving the palette reached there. Returns the width.
    private int run(Graphics g, String s, int a, int b, int x, int y) {
        int x0 = x;
        for (int i = a; i < b; i++) {
            char c = s.charAt(i);
            if ((c == '~' || c == '^') && i + 1 < b && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9') {
                runPalette = s.charAt(++i) - '0';
                if (runPalette >= colours.length) runPalette = 0;
                continue;
            }
            int glyph = -1;
            if (glyphChars != null)
                for (int k = 0; k < glyphChars.length && glyph < 0; k++)
                    if (glyphChars[k] == c) glyph = glyphFrames[k];
            if (g != null && c != ' ') {
                if (font == null) {
                    box(g, glyph, x, y, 0, colours[runPalette]);
                } else {
                    int out = outlines[runPalette];
                    if ((out >>> 24) != 0) {
                        g.setColor(out & 0xFFFFFF);
                        g.drawChar(c, x - 1, y, Graphics.TOP | Graphics.LEFT);
                        g.drawChar(c, x + 1, y, Graphics.TOP | Graphics.LEFT);
                        g.drawChar(c, x, y - 1, Graphics.TOP | Graphics.LEFT);
                        g.drawChar(c, x, y + 1, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setColor(colours[runPalette] & 0xFFFFFF);
                    g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (c == ' ') x += spaceWidth;
            else if (font != null) x += font.charWidth(c);
            else if (glyph >= 0 && glyph < frames.length / 4) x += frames[glyph * 4 + 2] & 0xFFFF;
            else x += spaceWidth;
            x += charSpacing;
        }
        return x - x0;
    }

    // Lays s out at width and returns the widest line.
    private int widest(String s, int width) {
        int n = layout(s, width), max = 0;
        runPalette = palette;
        for (int i = 0; i < n; i++) max = Math.max(max, run(null, s, lines[i * 2], lines[i * 2 + 1], 0, 0));
        return max;
    }

    /*
     * Breaks s into lines at '|', '\n' and, where the width is exceeded, at spaces. A word wider
     * than width gets a line of its own. Fills lines[] and lineTotal; returns lineTotal.
     */
    private int layout(String s, int width) {
        if (s == null) s = "";
        if (s.equals(layoutText) && width == layoutWidth) return lineTotal;
        int len = s.length(), start = 0, n = 0;
        while (true) {
            int end = start, p = start;
            while (true) {
                int q = p;
                while (q < len && " |\n".indexOf(s.charAt(q)) < 0) q++;
                if (end > start && run(null, s, start, q, 0, 0) > width) break;
                end = q;
                if (q >= len || s.charAt(q) != ' ') break;
                p = q + 1;
            }
            if (n * 2 + 2 > lines.length) {
                int[] grown = new int[lines.length * 2];
                System.arraycopy(lines, 0, grown, 0, lines.length);
                lines = grown;
            }
            lines[n * 2] = start;
            lines[n * 2 + 1] = end;
            n++;
            if (end >= len) break;
            start = end + 1;   // skips the space or the break character
        }
        layoutText = s;
        layoutWidth = width;
        lineTotal = n;
        return n;
    }
}
