/**
 * Loads /strings.txt, decoding as UTF-8 with a default-charset fallback, and splits it on newlines
 * into GameEngine.strings.
 */
final class StartupLoader {

    public static void init() {
        byte[] data = ResourceLoader.readBytes("/strings.txt");
        String all;
        try {
            all = new String(data, "UTF-8");
        } catch (Exception ex) {
            all = new String(data);
        }
        GameEngine.strings = GameEngine.split(all, '\n');
    }
}
