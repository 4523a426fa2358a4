// Stand-in for support-emoji-bundled's BundledEmojiCompatConfig, which no registry here serves.
package android.support.text.emoji.bundled;

import android.content.Context;
import android.support.text.emoji.EmojiCompat;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {
    /**
     * Context ignored; the library loads its bundled font.
     */
    public BundledEmojiCompatConfig(Context context) {
    }
}
