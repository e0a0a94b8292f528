/*
 * Tests Sprite's loader, animation slots and text layout using byte arrays built in memory. build
 * writes the binary layout that Sprite.load reads, and load wraps it. animated gives a three-frame
 * sprite with two animations, used by the first two tests. Results are read back through public
 * fields and getters. Drawing calls get a null Graphics, so only the returned counts and sizes are
 * checked.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class SpriteTest {

    // Builds sprite data in the format documented at the top of Sprite.java.
    private static byte[] build(int[][] frames, int[][] rects, int[][] anims, String glyphs, int palettes)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        // Bit 1 marks a rects block and bit 2 a glyph block; the optional blocks below are written
        // only when their bit is set, so flags and data always agree.
        out.writeByte((rects != null ? 1 : 0) | (glyphs != null ? 2 : 0));
        out.writeByte(2);
        out.writeByte(palettes);
        // Each frame row is written as four shorts. Rects carry no count of their own, so callers
        // pass exactly one rect per frame.
        out.writeShort(frames.length);
        for (int[] f : frames) for (int v : f) out.writeShort(v);
        if (rects != null) for (int[] r : rects) for (int v : r) out.writeShort(v);
        out.writeShort(anims.length);
        for (int[] a : anims) {
            // An animation is its pair count, then for each pair a frame index as a short and a
            // tick count as a byte; {2, 2, 1, 3} gives 2 pairs.
            out.writeByte(a.length / 2);
            for (int i = 0; i < a.length; i += 2) {
                out.writeShort(a[i]);
                out.writeByte(a[i + 1]);
            }
        }
        if (glyphs != null) {
            out.write(new byte[] { 10, 2, 1, 3 });   // height, lineSpacing, charSpacing, spaceWidth
            out.writeShort(glyphs.length());
            for (int i = 0; i < glyphs.length(); i++) {
                out.writeChar(glyphs.charAt(i));
                out.writeShort(0);   // every glyph uses frame 0, 5 px wide
            }
        }
        // Each palette is written as two ints. The palette count also becomes the image count the
        // tests expect.
        for (int p = 0; p < palettes; p++) {
            out.writeInt(0xFF000000 | p);
            out.writeInt(0);
        }
        return bytes.toByteArray();
    }

    private static Sprite load(byte[] data) {
        Sprite s = new Sprite();
        s.load(data, 0);
        return s;
    }

    // Animation 0: frame 2 for 2 ticks, then frame 1 for 3 ticks (5 ticks in total).
    private static Sprite animated() throws IOException {
        int[][] frames = { { 0, 0, 4, 4 }, { -3, -6, 6, 6 }, { 0, 0, 8, 8 } };
        int[][] rects = { { 1, 2, 3, 4 }, { -10, -20, 20, 20 }, { 0, 0, 0, 0 } };
        // Animation 1 shows frame 0 for a single tick.
        int[][] anims = { { 2, 2, 1, 3 }, { 0, 1 } };
        return load(build(frames, rects, anims, null, 2));
    }

    @Test
    public void parsesFramesRectsAnimationsAndBadData() throws IOException {
        Sprite s = animated();
        assertEquals(2, s.imageCount);
        assertEquals(2, s.images.length);
        assertArrayEquals(new int[] { 1, 2, 3, 4, -10, -20, 20, 20, 0, 0, 0, 0 }, s.frameRects);
        // Slot 6 plays animation 1, whose only frame is 0.
        s.setAnimation(6, 1, false);
        assertEquals(0, s.getFrame(6));

        s.loadImage(1, 0, -1, -1);
        s.loadImage(7, 0, -1, -1);   // out of range: ignored
        s.finishLoading();
        // Only the image index loaded before finishLoading is filled.
        assertTrue(s.images[0] == null && s.images[1] != null);

        s.setPalette(1);
        assertEquals(1, s.getPalette());

        byte[] good = build(new int[][] { { 0, 0, 4, 4 } }, null, new int[][] { { 0, 1 } }, null, 1);
        // Dropping the last three bytes cuts into the final palette int.
        byte[] truncated = new byte[good.length - 3];
        System.arraycopy(good, 0, truncated, 0, truncated.length);
        // Every bad input (null, empty, a two-byte header, a cut-off file) must still yield one
        // image and a finished animation, and drawFrame must not throw.
        byte[][] bad = { null, new byte[0], new byte[] { 1, 0 }, truncated };
        for (byte[] data : bad) {
            Sprite e = load(data);
            assertEquals(1, e.imageCount);
            assertEquals(1, e.images.length);
            e.setAnimation(0, 0, true);
            assertTrue(e.isAnimationDone(0));
            e.drawFrame(null, 3, 0, 0, 0, 0, 0);
        }
    }

    @Test
    public void animationTiming() throws IOException {
        Sprite s = animated();
        // Unset and out-of-range slots.
        assertEquals(-1, s.getAnimation(399));
        assertEquals(0, s.getFrame(399));
        assertTrue(s.isAnimationDone(399));
        // Slots 400 and -1 are outside the slot range and are ignored.
        s.setAnimation(400, 0, true);
        s.setAnimation(-1, 0, true);
        assertEquals(-1, s.getAnimation(400));

        // One-shot: done after exactly 5 ticks, then holds the last frame.
        s.setAnimation(3, 0, false);
        assertEquals(0, s.getAnimation(3));
        // Tick 1 is still within frame 2's 2 ticks. Ticks 2 to 4 show frame 1, and the fifth tick
        // (2 + 3) ends the animation.
        for (int t = 1; t <= 4; t++) {
            s.updateAnimation(3, false);
            assertFalse("tick " + t, s.isAnimationDone(3));
            assertEquals(t < 2 ? 2 : 1, s.getFrame(3));
        }
        s.updateAnimation(3, false);
        assertTrue(s.isAnimationDone(3));
        for (int t = 0; t < 10; t++) s.updateAnimation(3, false);
        assertEquals(1, s.getFrame(3));

        // Loop: back to the first frame after 5 ticks, never done.
        s.setAnimation(4, 0, true);
        // Five ticks wrap the 5-tick loop back to its first frame, 2.
        for (int t = 0; t < 5; t++) s.updateAnimation(4, false);
        assertEquals(2, s.getFrame(4));
        for (int t = 0; t < 100; t++) s.updateAnimation(4, false);
        assertFalse(s.isAnimationDone(4));

        // Frozen does not advance; setAnimation restarts the same animation.
        s.setAnimation(3, 0, false);
        for (int t = 0; t < 10; t++) s.updateAnimation(3, true);
        assertEquals(2, s.getFrame(3));
        assertFalse(s.isAnimationDone(3));

        // An unknown animation keeps its id, is done and shows frame 0.
        s.setAnimation(7, 42, true);
        assertEquals(42, s.getAnimation(7));
        assertTrue(s.isAnimationDone(7));
        assertEquals(0, s.getFrame(7));
    }

    @Test
    public void textLayoutAndMeasurement() throws IOException {
        // Glyph font: every letter advances 5 + 1 = 6 px, a space 3 + 1 = 4 px; pitch 10 + 2.
        Sprite f = load(build(new int[][] { { 0, 0, 5, 10 } }, null, new int[0][], "ABCD", 3));
        assertEquals(10, f.getFontHeight(0));
        assertEquals(2, f.lineSpacing);

        // With 3 as the mode argument the result is a line count. With 1 it is the height in
        // pixels: lines × (font height + lineSpacing).
        assertEquals(1, f.drawWrappedText(null, "AB CD", 0, 0, 176, -1, -1, 20, 3, true));
        assertEquals(2, f.drawWrappedText(null, "AB|CD", 0, 0, 176, -1, -1, 20, 3, true));
        assertEquals(3, f.drawWrappedText(null, "A\nB|C", 0, 0, 176, -1, -1, 20, 3, true));

        // "AAA AAA" is 18 + 4 + 18 = 40 px wide.
        assertEquals(2, f.drawWrappedText(null, "AAA AAA AAA", 0, 0, 40, -1, -1, 20, 3, true));
        assertEquals(3, f.drawWrappedText(null, "AAA AAA AAA", 0, 0, 39, -1, -1, 20, 3, true));
        // Three lines at a pitch of 12 give 36.
        assertEquals(36, f.drawWrappedText(null, "AAA AAA AAA", 0, 0, 39, -1, -1, 20, 1, true));
        // A word wider than the width gets its own line, and nothing loops.
        assertEquals(1, f.drawWrappedText(null, "ABCDABCDAB", 0, 0, 20, -1, -1, 20, 3, true));
        // The long word fills the middle line, with A before it and B after it on lines of their
        // own.
        assertEquals(3, f.drawWrappedText(null, "A ABCDABCDAB B", 0, 0, 20, -1, -1, 20, 3, true));
        // Width 0 puts each word on its own line.
        assertEquals(4, f.drawWrappedText(null, "A B C D", 0, 0, 0, -1, -1, 20, 3, true));
        f.lineSpacing = 5;
        // Two lines at 10 + 5 give 30.
        assertEquals(30, f.drawWrappedText(null, "AB|CD", 0, 0, 176, -1, -1, 20, 1, true));

        // Codes take no width; textWidth is the widest line.
        f.measureText("~1AB~0C");
        // A, B and C at 6 px each make 18.
        assertEquals(18, Sprite.textWidth);
        f.measureText("A^1B|~2ABCD");
        // The lines are AB (12) and ABCD (24); the widest, 24, is kept.
        assertEquals(24, Sprite.textWidth);
        f.measureText("AB CD");
        // 12 + 4 + 12 = 28.
        assertEquals(28, Sprite.textWidth);
        // Codes do not count as characters when wrapping either.
        assertEquals(1, f.drawWrappedText(null, "~1AAA ~2AAA", 0, 0, 40, -1, -1, 20, 3, true));
    }
}
