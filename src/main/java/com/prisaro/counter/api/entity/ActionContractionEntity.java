/*
 * Wraps one Contraction as a "contraction" action, with matching Gson conversion to and from JSON.
 */
package com.prisaro.counter.api.entity;

import com.prisaro.counter.api.Const;
import com.prisaro.counter.models.Contraction;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Modifier;

public class ActionContractionEntity extends BaseAction {

    @SerializedName("contraction")
    private Contraction mContraction;

    @SerializedName("action")
    private String mAction = Const.ACTION_CONTRACTION;

    @SerializedName("time")
    private long mTime = System.currentTimeMillis();

    public Contraction getContraction() {
        return mContraction;
    }

    /**
     * Also moves the action time to the contraction's start, so the sent time matches the event
     * rather than object creation; a null contraction throws here.
     */
    public void setContraction(Contraction contraction) {
        mContraction = contraction;
        mTime = contraction.startTime;
    }

    /**
     * Replaces BaseAction's plain Gson so that final fields are left out along with transient and
     * static ones, here and in fromJson alike, keeping both directions symmetric.
     */
    @Override
    public String toString() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithModifiers
                (Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
        Gson customGson = gsonBuilder.create();
        return customGson.toJson(this);
    }

    /**
     * Gson creates the object through its no-arg constructor, so a key absent from the JSON keeps
     * its initializer value, such as action "contraction" or the parse time.
     */
    public static ActionContractionEntity fromJson(String response) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithModifiers
                (Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
        Gson customGson = gsonBuilder.create();
        return customGson.fromJson(response, ActionContractionEntity.class);
    }
}
