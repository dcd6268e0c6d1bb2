/*
 * Bus event carrying the saved contraction whose end time is still zero.
 */
package com.prisaro.counter.events;

import com.prisaro.counter.models.Contraction;

public class UIEventStartContraction {
    public final Contraction contraction;

    public UIEventStartContraction(Contraction contraction) {
        this.contraction = contraction;
    }
}
