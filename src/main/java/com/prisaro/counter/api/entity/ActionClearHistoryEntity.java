/*
 * Request body for clearing a session's history; BaseAction serializes it as
 * {"action":"clearHistory","time":<creation millis>}.
 */
package com.prisaro.counter.api.entity;

import com.prisaro.counter.api.Const;
import com.google.gson.annotations.SerializedName;

public class ActionClearHistoryEntity extends BaseAction {

    @SerializedName("action")
    private String mAction = Const.ACTION_CLEAR_HISTORY;

    @SerializedName("time")
    private long mTime = System.currentTimeMillis();

}
