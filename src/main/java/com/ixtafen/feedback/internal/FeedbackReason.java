package com.ixtafen.feedback.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A feedback reason (or a tip) with its labels by locale id and its scenes; a scene has subtypes.
 * customInputMode: the user describes it in their own words, with no further choice.
 */
class FeedbackReason {
    private final String id;
    private final boolean customInputMode;
    private final Map<String, String> descriptions = new HashMap<>();
    private final List<Scene> scenes = new ArrayList<>();

    FeedbackReason(String id, boolean customInputMode) {
        this.id = id;
        this.customInputMode = customInputMode;
    }

    String getId() {
        return id;
    }

    boolean isCustomInputMode() {
        return customInputMode;
    }

    Map<String, String> getDescriptions() {
        return descriptions;
    }

    List<Scene> getScenes() {
        return scenes;
    }

    /** A scene is chosen like a subtype and has subtypes of its own. */
    static class Scene extends Subtype {
        private final List<Subtype> subtypes = new ArrayList<>();

        Scene(String id, boolean customInputMode) {
            super(id, customInputMode);
        }

        List<Subtype> getSubtypes() {
            return subtypes;
        }
    }

    static class Subtype {
        private final String id;
        private final boolean customInputMode;
        private final Map<String, String> descriptions = new HashMap<>();

        Subtype(String id, boolean customInputMode) {
            this.id = id;
            this.customInputMode = customInputMode;
        }

        String getId() {
            return id;
        }

        boolean isCustomInputMode() {
            return customInputMode;
        }

        Map<String, String> getDescriptions() {
            return descriptions;
        }
    }
}
