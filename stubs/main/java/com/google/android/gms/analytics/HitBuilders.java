/*
 * Plain stand-in for the hit builders of Google Analytics (see GoogleAnalytics): an event is its
 * category, action and label.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {

    private HitBuilders() {
    }

    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder setCategory(String category) {
            hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("label", label);
            return this;
        }

        /**
         * Keys differ from the real event hit's "&ec", "&ea", "&el".
         */
        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }
}
