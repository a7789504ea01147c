// Stand-in for the Facebook Audience Network SDK: a load error.
package com.facebook.ads;

public class c_2 {

    public static final int NO_FILL = 1001;

    private final int code;
    private final String message;

    public c_2(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + " " + message;
    }
}
