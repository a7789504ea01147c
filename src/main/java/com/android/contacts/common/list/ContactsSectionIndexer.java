package com.android.contacts.common.list;

import android.widget.SectionIndexer;

import java.util.Arrays;

/**
 * Section index from section titles and the number of rows under each, the rows coming in
 * section order.
 */
public class ContactsSectionIndexer implements SectionIndexer {

    private final String[] sections;
    private final int[] positions;
    private final int count;

    public ContactsSectionIndexer(String[] sections, int[] counts) {
        if (sections == null || counts == null || sections.length != counts.length) {
            throw new IllegalArgumentException("Sections and counts must match");
        }
        this.sections = sections;
        this.positions = new int[counts.length];
        int position = 0;
        for (int i = 0; i < counts.length; i++) {
            positions[i] = position;
            position += counts[i];
        }
        this.count = position;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    /** The first position of a section; past the ends, the first or the last section's. */
    @Override
    public int getPositionForSection(int section) {
        if (sections.length == 0) {
            return -1;
        }
        if (section < 0) {
            section = 0;
        } else if (section >= sections.length) {
            section = sections.length - 1;
        }
        return positions[section];
    }

    /** The section a position falls in; -1 outside the indexed rows. */
    @Override
    public int getSectionForPosition(int position) {
        if (position < 0 || position >= count) {
            return -1;
        }
        int index = Arrays.binarySearch(positions, position);
        // Sections with no rows share a position; the last of them holds the rows.
        if (index >= 0) {
            while (index + 1 < positions.length && positions[index + 1] == position) {
                index++;
            }
            return index;
        }
        return -index - 2;
    }
}
