/*
 * Holds a message's int type and its read flag, both read-only after Gson parses them.
 */
package com.jalnoria.eber.models.datamodels;

import com.google.gson.annotations.SerializedName;

public class Message {

    @SerializedName("type")
    private int type;

    @SerializedName("is_read")
    private boolean is_read;

    public int getType() {
        return type;
    }

    public boolean isIs_read() {
        return is_read;
    }
}
