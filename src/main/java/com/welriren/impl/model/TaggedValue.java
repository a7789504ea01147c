/*
 * Pairs a numeric code with a string; toString joins them with no separator, so 7 and "ab" give
 * "7ab".
 */
package com.welriren.impl.model;

public final class TaggedValue {
    public TaggedValue(long code, String value) {
        mCode = code;
        mValue = value;
    }

    public long mCode;
    public String mValue;

    @Override
    public final String toString() {
        return mCode + mValue;
    }
}
