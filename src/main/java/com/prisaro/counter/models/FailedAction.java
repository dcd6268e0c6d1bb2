package com.prisaro.counter.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * FailedAction contains JSONs with data about contractions
 * for the purposes of saving local data if internet connection is broken
 */
@Table(name = "FAILEDACTION")
public class FailedAction extends Model {

    /**
     * JSON payload passed unchanged to ContractionSender. The row stays until the server answers
     * "ACK".
     */
    @Column(name = "actionJSON")
    public String actionJSON = "";

    /**
     * No ORDER BY, so the resend order is whatever the database returns.
     */
    public static List<FailedAction> getAll() {

        return new Select()
                .from(FailedAction.class)
                .execute();
    }
}
