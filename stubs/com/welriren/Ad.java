// Stand-in for the Batmobi ad SDK: one native ad (name, text, rating; no image addresses).
package com.welriren;

import java.util.ArrayList;
import java.util.List;

public class Ad {

    public static final String AD_CREATIVE_SIZE_320X200 = "320x200";

    private final String name;
    private final String description;
    private final String creativeSize;

    Ad(String name, String description, String creativeSize) {
        this.name = name;
        this.description = description;
        this.creativeSize = creativeSize;
    }

    /** The creative addresses of the given size: one entry, null as this ad has no image. */
    public List<String> getCreatives(String size) {
        List<String> creatives = new ArrayList<>();
        if (size != null && size.equals(creativeSize)) {
            creatives.add(null);
        }
        return creatives;
    }

    public String getIcon() {
        return null;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public float getRate() {
        return 4.5f;
    }
}
