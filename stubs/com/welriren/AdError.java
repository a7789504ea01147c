// Stand-in for the Batmobi ad SDK: a load error.
package com.welriren;

public class AdError {

    private final String msg;

    public AdError(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
