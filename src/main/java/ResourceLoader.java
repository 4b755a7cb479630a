/*
 * Reads jar resources through the class stored by init, so init must run before any other call. A
 * resource's size is found by one full read, then the resource is opened again and read into a
 * buffer of exactly that size; loadShorts decodes those bytes.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class ResourceLoader {
    private static Class owner;

    public static void init(MIDlet midlet) {
        owner = midlet.getClass();
    }

    public static byte[] readBytes(String name) {
        return readResource(name, resourceSize(name));
    }

    public static byte[] readResource(String name, int size) {
        if (size < 0) {
            return null;
        }
        try {
            InputStream is = owner.getResourceAsStream(name);
            byte[] buf = new byte[size];
            int total = 0;
            int n;
            // Reads until size bytes are filled or the stream ends; a shorter stream leaves
            // trailing zeros in the buffer.
            while (total < size && (n = is.read(buf, total, size - total)) > 0) {
                total += n;
            }
            is.close();
            return buf;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Counts bytes by reading the whole stream; returns -1 if it can't be opened or read, which
     * readResource turns into null.
     */
    public static int resourceSize(String name) {
        try {
            InputStream is = owner.getResourceAsStream(name);
            int size = 0;
            byte[] buf = new byte[1024];
            int n;
            while ((n = is.read(buf)) > 0) {
                size += n;
            }
            is.close();
            return size;
        } catch (Exception ex) {
            return -1;
        }
    }

    // 16-bit little-endian values
    public static short[] loadShorts(String name) {
        byte[] data = readBytes(name);
        // An odd trailing byte is dropped; bytes 0x34, 0x12 give 0x1234.
        short[] values = new short[data.length >> 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = (short) ((data[i << 1] & 0xff) | ((data[(i << 1) + 1] & 0xff) << 8));
        }
        return values;
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception ex) {
            return null;
        }
    }
}
