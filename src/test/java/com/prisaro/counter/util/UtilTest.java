/*
 * Checks Util's ordered string-array preferences, its int parsing and remove-last command, and
 * LocalPersistence's write and read of an object file.
 */
package com.prisaro.counter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Util's string-array preferences and parsing, and LocalPersistence's file round trip.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void stringArrayPreferenceKeepsItsOrder() {
        Util.setStringArrayPref(app, "k", new ArrayList<>(Arrays.asList("a", "b")));
        Util.appendStringToStringArrayPref(app, "k", "c");
        Util.appendStringToStringArrayPref(app, "k", "b");
        // Appending keeps duplicates, so "b" appears twice.
        assertEquals(Arrays.asList("a", "b", "c", "b"), Util.getStringArrayPref(app, "k"));
        // Removing "b" drops only its first occurrence: a, b, c, b becomes a, c, b.
        Util.removeStringFromStringArrayPref(app, "k", "b");
        assertEquals(Arrays.asList("a", "c", "b"), Util.getStringArrayPref(app, "k"));
        Util.removeLastFromStringArrayPref(app, "k");
        assertEquals(Arrays.asList("a", "c"), Util.getStringArrayPref(app, "k"));
        Util.clearAllStringArrayPref(app, "k");
        assertTrue(Util.getStringArrayPref(app, "k").isEmpty());
        // A key that was never set reads as an empty list, not null.
        assertTrue(Util.getStringArrayPref(app, "never set").isEmpty());
    }

    @Test
    public void parsingAndCommands() throws Exception {
        assertEquals(1234567, Util.tryParseInt("1234567"));
        assertEquals(-5, Util.tryParseInt("-5"));
        // Any text that is not an int gives 0, including a decimal, null and a number above
        // Integer.MAX_VALUE.
        assertEquals(0, Util.tryParseInt("12.5"));
        assertEquals(0, Util.tryParseInt(null));
        assertEquals(0, Util.tryParseInt("99999999999"));
        // The command is a JSON object holding the action name and the given timestamp.
        JSONObject command = new JSONObject(Util.removeLastCommand(12345));
        assertEquals("removeLast", command.getString("action"));
        assertEquals(12345, command.getLong("removeTimestamp"));
    }

    @Test
    public void objectsAreWrittenToAFileAndReadBack() {
        // Reading a file that was never written gives null.
        assertNull(LocalPersistence.readObjectFromFile(app, "list"));
        ArrayList<String> list = new ArrayList<>(Arrays.asList("one", "two"));
        LocalPersistence.writeObjectToFile(app, list, "list");
        assertEquals(list, LocalPersistence.readObjectFromFile(app, "list"));
    }
}
