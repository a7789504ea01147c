package com.android.contacts.common.list;

import adapter.CompositeCursorAdapter;

/**
 * A partition of the contact list that holds one directory's contacts (directory 0 is the local
 * address book), with its label and whether its rows show photos.
 */
public class DirectoryPartition extends CompositeCursorAdapter.Partition {

    private long directoryId;
    private String directoryType;
    private String label;
    private boolean priorityDirectory;
    private boolean photoSupported;

    public DirectoryPartition(boolean showIfEmpty, boolean hasHeader) {
        super(showIfEmpty, hasHeader);
    }

    /** Sets the directory id. */
    public void setDirectoryId(long directoryId) {
        this.directoryId = directoryId;
    }

    /** The directory id. */
    public long getDirectoryId() {
        return directoryId;
    }

    /** Sets the directory type. */
    public void setDirectoryType(String directoryType) {
        this.directoryType = directoryType;
    }

    /** Sets whether this is a priority directory. */
    public void setPriorityDirectory(boolean priorityDirectory) {
        this.priorityDirectory = priorityDirectory;
    }

    /** Sets whether the rows show photos. */
    public void setPhotoSupported(boolean photoSupported) {
        this.photoSupported = photoSupported;
    }

    /** Whether the rows show photos. */
    public boolean isPhotoSupported() {
        return photoSupported;
    }

    /** Sets the label. */
    public void setLabel(String label) {
        this.label = label;
    }
}
