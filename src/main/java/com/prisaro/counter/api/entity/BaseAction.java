/*
 * Gives action entities a JSON toString using a default Gson, which writes the fields of the
 * object's runtime class.
 */
package com.prisaro.counter.api.entity;

import com.google.gson.Gson;

public abstract class BaseAction {

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
