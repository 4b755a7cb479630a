// Loads the string table that GameEngine.loadString reads: /strings.txt, one string a line, line n is text id n
final class StartupLoader {

    public static void init() {
        byte[] data = ResourceLoader.readBytes("/strings.txt");
        String all;
        try {
            all = new String(data, "UTF-8");
        } catch (Exception ex) {
            all = new String(data);
        }
        int count = 1;
        for (int i = 0; i < all.length(); i++) {
            if (all.charAt(i) == '\n') {
                count++;
            }
        }
        String[] strings = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            strings[i] = all.substring(start, end);
            start = end + 1;
        }
        GameEngine.strings = strings;
    }
}
