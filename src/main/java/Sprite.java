/*
 * Loads images into a Sprite whose frames are indexed [palette][frame]. A name not ending in .spr
 * becomes one image. A .spr file is decoded by build, which turns each frame's palette indices
 * into ARGB images, once per palette; loadWithPalette takes those palettes from a separate byte
 * table. draw chooses an image by palette and frame and draws it with a transform.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
    public Image[][] frames;

    public static Sprite load(String name) {
        Sprite s = new Sprite();
        if (!name.endsWith(".spr")) {
            s.frames = new Image[][] { { ResourceLoader.loadImage(name) } };
            return s;
        }
        byte[] data = ResourceLoader.readBytes(name);
        // The file's own colour table starts at byte 3 and holds data[2] colours, used as a single
        // palette.
        s.build(data, data, 3, data[2] & 0xff, 1);
        return s;
    }

    public static Sprite loadWithPalette(String name, byte[] palettes, int offset, int coloursPerPalette, int paletteCount,
            boolean flag) {
        Sprite s = new Sprite();
        // Palette k starts at byte offset + k × coloursPerPalette × 3 of palettes.
        s.build(ResourceLoader.readBytes(name), palettes, offset, coloursPerPalette, paletteCount);
        return s;
    }

    // .spr: frame count (LE), colour count n, n RGB triplets, then each frame's width, height and colours (0 clear)
    private void build(byte[] data, byte[] palette, int offset, int colours, int paletteCount) {
        int count = (data[0] & 0xff) | ((data[1] & 0xff) << 8);
        frames = new Image[paletteCount][count];
        // Frame data always starts after the file's own colour table, even when another palette is
        // used.
        int pos = 3 + (data[2] & 0xff) * 3;
        for (int f = 0; f < count; f++) {
            int w = data[pos++] & 0xff;
            int h = data[pos++] & 0xff;
            for (int p = 0; p < paletteCount; p++) {
                int base = offset + p * colours * 3;
                int[] rgb = new int[w * h];
                for (int i = 0; i < rgb.length; i++) {
                    int c = data[pos + i] & 0xff;
                    // Index 0 and any index at or above the palette's colour count stay 0, fully
                    // transparent; other pixels become opaque RGB from three palette bytes.
                    if (c != 0 && c < colours) {
                        int at = base + c * 3;
                        rgb[i] = 0xff000000 | (palette[at] & 0xff) << 16 | (palette[at + 1] & 0xff) << 8 | (palette[at + 2] & 0xff);
                    }
                }
                // Passing true keeps those zero pixels transparent.
                frames[p][f] = Image.createRGBImage(rgb, w, h, true);
            }
            pos += w * h;
        }
    }

    public int frameWidth(int i) {
        // Sizes are read from palette 0, since every palette is built with the same width and
        // height.
        return frames[0][i].getWidth();
    }

    public int frameHeight(int i) {
        return frames[0][i].getHeight();
    }

    public void draw(Graphics g, int x, int y, int frame, int palette, int anchor, int transform) {
        Image img = frames[palette][frame];
        // An anchor of 0 is treated as top-left.
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
