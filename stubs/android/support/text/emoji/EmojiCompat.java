// Stand-in for the support library's EmojiCompat (support-emoji 28), which no registry here serves.
// It keeps the configuration it is given; text is shown as the platform draws it.
package android.support.text.emoji;

public class EmojiCompat {
    private static volatile EmojiCompat instance;
    private final Config config;

    public abstract static class Config {
    }

    private EmojiCompat(Config config) {
        this.config = config;
    }

    public static EmojiCompat init(Config config) {
        // Each call replaces it; the library keeps the first.
        instance = new EmojiCompat(config);
        return instance;
    }
}
