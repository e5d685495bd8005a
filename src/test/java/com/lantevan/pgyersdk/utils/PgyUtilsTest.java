/*
 * Robolectric tests of PgyUtils: every id helper must give 32 lowercase hex characters that isMd5
 * accepts, and the number, counting and file helpers must handle both good and bad input.
 */
package com.lantevan.pgyersdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PgyUtilsTest {
    private final PgyUtils utils = PgyUtils.getInstance();

    @Test
    public void idsAreThirtyTwoLowercaseHexCharacters() {
        String[] ids = {PgyUtils.randomId(), PgyUtils.anotherRandomId(), PgyUtils.randomId(1000L),
                PgyUtils.deviceId(RuntimeEnvironment.getApplication())};
        for (String id : ids) {
            // Any leading f's, then a 0, then hex to the end; with the length of 32 this fixes the
            // id's shape, not only its characters.
            assertTrue(id, id.matches("f*0[0-9a-f]{27,}") && id.length() == 32);
            assertTrue(utils.isMd5(id));
        }
        // isMd5 must reject uppercase hex and the empty string.
        assertFalse(utils.isMd5(ids[0].toUpperCase()));
        assertFalse(utils.isMd5(""));
    }

    @Test
    public void numbersMatchesAndFiles() throws Exception {
        assertEquals(Long.valueOf(42), PgyUtils.toLong("42"));
        // Unparsable or null input gives null instead of an exception.
        assertNull(PgyUtils.toLong("4x"));
        assertEquals(2.5, PgyUtils.toDouble("2.5"), 0);
        assertNull(PgyUtils.toDouble(null));
        // Overlapping matches count: "aa" is found at index 0 and index 1 of "aaa", giving 2.
        assertEquals(2, PgyUtils.countMatches("aaa", "aa"));
        assertEquals(0, PgyUtils.countMatches("abc", "x"));

        File file = File.createTempFile("lines", ".txt");
        Files.write(file.toPath(), "one\r\ntwo".getBytes(StandardCharsets.UTF_8));
        StringBuffer text = new StringBuffer(">");
        utils.readFile(text, file.getPath());
        // readFile appends to the buffer, keeping the '>', and ends every line with \n, so the
        // CRLF becomes \n and the last line gains one.
        assertEquals(">one\ntwo\n", text.toString());
    }
}
