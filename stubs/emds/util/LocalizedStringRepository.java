// Stand-in for the host platform's API: localized texts. No text bundle is shipped: a key stands for its text.
package emds.util;

import java.text.MessageFormat;

public final class LocalizedStringRepository {
    private LocalizedStringRepository() {
    }

    public static String get(String key) {
        return key;
    }

    public static String get(String key, Object[] args) {
        return MessageFormat.format(key, args);
    }
}
