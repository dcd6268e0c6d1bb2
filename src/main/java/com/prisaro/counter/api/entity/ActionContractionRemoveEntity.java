/*
 * Request body that removes one contraction by uid, serialized by BaseAction as action "remove"
 * with its creation time.
 */
package com.prisaro.counter.api.entity;

import com.prisaro.counter.api.Const;
import com.google.gson.annotations.SerializedName;

public class ActionContractionRemoveEntity extends BaseAction {

    @SerializedName("contractionUid")
    private String mContractionUid;

    @SerializedName("action")
    private String mAction = Const.ACTION_REMOVE;

    @SerializedName("time")
    private long mTime = System.currentTimeMillis();

    public String getContractionUid() {
        return mContractionUid;
    }

    /**
     * Until this is set the uid is null, and default Gson omits null fields, so the JSON then has
     * no contractionUid key.
     */
    public void setContractionUid(String contractionUid) {
        mContractionUid = contractionUid;
    }
}
