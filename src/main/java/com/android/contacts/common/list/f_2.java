package com.android.contacts.common.list;

import adapter.ListSource;

/**
 * A partition of the contact list that holds one directory's contacts (directory 0 is the local
 * address book), with its label and whether its rows show photos.
 */
public class f_2 extends ListSource.ListItem {

    private long directoryId;
    private String directoryType;
    private String label;
    private boolean priorityDirectory;
    private boolean photoSupported;

    public f_2(boolean showIfEmpty, boolean hasHeader) {
        super(showIfEmpty, hasHeader);
    }

    /** Sets the directory id. */
    public void a(long directoryId) {
        this.directoryId = directoryId;
    }

    /** The directory id. */
    public long a() {
        return directoryId;
    }

    /** Sets the directory type. */
    public void a(String directoryType) {
        this.directoryType = directoryType;
    }

    /** Sets whether this is a priority directory. */
    public void a(boolean priorityDirectory) {
        this.priorityDirectory = priorityDirectory;
    }

    /** Sets whether the rows show photos. */
    public void b(boolean photoSupported) {
        this.photoSupported = photoSupported;
    }

    /** Whether the rows show photos. */
    public boolean b() {
        return photoSupported;
    }

    /** Sets the label. */
    public void b(String label) {
        this.label = label;
    }
}
