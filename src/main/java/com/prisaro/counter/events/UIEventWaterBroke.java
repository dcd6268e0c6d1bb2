/*
 * Bus event carrying a saved contraction whose waterBroke value is 1.
 */
package com.prisaro.counter.events;

import com.prisaro.counter.models.Contraction;

public class UIEventWaterBroke {
    public final Contraction contraction;

    public UIEventWaterBroke(Contraction contraction) {
        this.contraction = contraction;
    }
}
