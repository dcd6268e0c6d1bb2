package com.prisaro.counter.models.demo;

import android.database.MatrixCursor;

import java.util.List;

/**
 * A cursor over rows held in memory, one Object[] per row in the column order given.
 */
public class InMemoryCursor extends MatrixCursor {

    public InMemoryCursor(String[] columnNames) {
        super(columnNames);
    }

    public void addAll(List<Object[]> rows) {
        for (Object[] row : rows) {
            addRow(row);
        }
    }
}
