/*
 * Migrates contractions from the legacy serialized list file into the current Contraction model,
 * once per install. It runs only when the preferences flag is unset and the new store holds
 * nothing, and it sets the flag afterwards whatever the outcome.
 */
package com.prisaro.counter.util;

import android.content.Context;

import com.prisaro.counter.models.Contraction;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ImportHelper {

    static public void importLegacyContractions(Context context) {
        if (Util.isImportPerformed(context)){
            Timber.d("Import already performed.");
            return;
        }

        List<Contraction> allContractions = Contraction.getAll();

        if (allContractions == null || allContractions.isEmpty()) {
            Timber.d("Start import.");
            try {
                ArrayList<com.prisaro.counter.Contraction> contractions =
                        (ArrayList<com.prisaro.counter.Contraction>) LocalPersistence.readObjectFromFile(context, "list");

                int newNumber = 1;

                if (contractions != null && !contractions.isEmpty()) {
                    for (com.prisaro.counter.Contraction legacyContraction : contractions) {
                        if (legacyContraction != null) {
                            Contraction contraction = new Contraction();
                            // Entries lacking either timestamp are skipped and numbering stays
                            // gapless: a legacy list of valid, null, end 0, valid saves numbers 1
                            // and 2 and logs "Imported: 2".
                            if (legacyContraction.getStartTimestamp() > 0 && legacyContraction.getEndTimestamp() > 0) {
                                contraction.number = newNumber;
                                newNumber ++;
                                contraction.startTime = legacyContraction.getStartTimestamp();
                                contraction.endTime = legacyContraction.getEndTimestamp();
                                contraction.save();
                            }
                        }
                    }
                }
                Timber.d("Import complete. Imported: " + (newNumber - 1) + " contractions.");
            } catch (Exception e) {
                // Any failure, including a cast error from unexpected file content, is only
                // logged.
                Timber.e(e);
            }
        } else {
            Timber.d("Import not required.");
        }
        // This is reached after success, failure or skip, so a failed import is never retried.
        Util.setImportPerformed(context);
    }
}
