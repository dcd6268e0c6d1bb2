/*
 * Bus event carrying a saved contraction whose end time is not zero.
 */
package com.prisaro.counter.events;

import com.prisaro.counter.models.Contraction;

public class UIEventStopContraction {
    public final Contraction contraction;

    public UIEventStopContraction(Contraction contraction) {
        this.contraction = contraction;
    }
}
