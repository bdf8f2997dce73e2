// Stand-in for the native media engine: it carries no media; it only lets the SDK's code run in one JVM under Robolectric.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

/** Mandatory and optional key/value constraints. */
public class MediaConstraints {
    public static class KeyValuePair {
        final String key;
        final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> mandatory = new LinkedList<>();
    public final List<KeyValuePair> optional = new LinkedList<>();

    /** The first numeric value under one of the keys (mandatory before optional), or the fallback. */
    int number(int fallback, String... keys) {
        for (String key : keys) {
            for (List<KeyValuePair> list : List.of(mandatory, optional)) {
                for (KeyValuePair pair : list) {
                    if (key.equals(pair.key)) {
                        try {
                            return (int) Double.parseDouble(pair.value);
                        } catch (NumberFormatException | NullPointerException e) {
                            // not a number: keep looking
                        }
                    }
                }
            }
        }
        return fallback;
    }
}
