/*
 * Bus event carrying a contraction list, posted with Contraction.getAll() after a single removal
 * or after a history reload.
 */
package com.prisaro.counter.events;

import com.prisaro.counter.models.Contraction;

import java.util.List;

public class UIEventContractionsFetched {
    public final List<Contraction> contractions;

    public UIEventContractionsFetched(List<Contraction> contractions) {
        this.contractions = contractions;
    }
}
