/**
 * A growable char buffer for building strings. append copies into chars at length and grows the
 * array to twice the needed size when it is full. setCharAt can write past the end and extends
 * length to cover it, and setLength pads with spaces. toString copies the first length chars, and
 * the starting capacity is the product of the constructor's two arguments.
 */
final class TextBuffer {
    public char[] chars;
    public int length;

    public TextBuffer(int capacity, int n) {
        chars = new char[capacity * n];
    }

    private void ensure(int size) {
        if (size > chars.length) {
            char[] grown = new char[size * 2];
            System.arraycopy(chars, 0, grown, 0, length);
            chars = grown;
        }
    }

    public void append(String s) {
        ensure(length + s.length());
        s.getChars(0, s.length(), chars, length);
        length += s.length();
    }

    public void appendNumber(int n) {
        append(String.valueOf(n));
    }

    public void setCharAt(int i, char c) {
        ensure(i + 1);
        chars[i] = c;
        if (i >= length) {
            length = i + 1;
        }
    }

    public void setLength(int n) {
        ensure(n);
        for (int i = length; i < n; i++) {
            chars[i] = ' ';
        }
        length = n;
    }

    public String toString() {
        return new String(chars, 0, length);
    }
}
