package app.style;

import java.util.Comparator;

/**
 * Orders styles by package update time, the most recently installed or updated first.
 */
public class RaldeTixComparator implements Comparator<RaldeTixItem> {

    @Override
    public int compare(RaldeTixItem a, RaldeTixItem b) {
        return Long.compare(b.getUpdateTime(), a.getUpdateTime());
    }
}
