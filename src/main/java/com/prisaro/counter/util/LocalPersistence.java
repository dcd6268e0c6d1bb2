/*
 * Saves and loads one Java-serialized object per app-private file, logging and swallowing errors
 * instead of throwing. The reader returns null whenever no object could be restored, so callers
 * must check for null and cast the result themselves.
 */
package com.prisaro.counter.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import timber.log.Timber;

public class LocalPersistence {
    public static void writeObjectToFile(Context context, Object object, String filename) {
        ObjectOutputStream objectOut = null;
        try {
            // MODE_PRIVATE replaces any existing file of that name.
            FileOutputStream fileOut = context.openFileOutput(filename, Context.MODE_PRIVATE);
            objectOut = new ObjectOutputStream(fileOut);
            objectOut.writeObject(object);
            // sync() blocks until the file system reports the descriptor's buffered data written
            // to the device.
            fileOut.getFD().sync();
        } catch (IOException e) {
            Timber.e(e);
        } finally {
            if (objectOut != null) {
                try {
                    objectOut.close();
                } catch (IOException e) {
                    // do nowt
                }
            }
        }
    }

    public static Object readObjectFromFile(Context context, String filename) {

        ObjectInputStream objectIn = null;
        FileInputStream fileIn = null;
        Object object = null;
        try {
            fileIn = context.getApplicationContext().openFileInput(filename);
            objectIn = new ObjectInputStream(fileIn);
            object = objectIn.readObject();
        } catch (FileNotFoundException e) {
            // Do nothing
        } catch (StackOverflowError e) {
            // Deeply nested object graphs can overflow the stack during readObject; catching it
            // makes the load simply yield null.
            Timber.e(e);
        } catch (IOException e) {
            Timber.e(e);
        } catch (ClassNotFoundException e) {
            Timber.e(e);
        } finally {
            // Closing the object stream also closes the file stream beneath it.
            if (objectIn != null) {
                try {
                    objectIn.close();
                } catch (IOException exc) {
                    // do nowt
                }
            } else if (fileIn != null) {
                // the stream header could not be read, so only the file stream is open
                try {
                    fileIn.close();
                } catch (IOException exc) {
                    // do nowt
                }
            }
        }
        return object;
    }
}
