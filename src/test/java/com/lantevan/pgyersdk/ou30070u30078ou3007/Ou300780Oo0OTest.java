package com.lantevan.pgyersdk.ou30070u30078ou3007;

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
public class Ou300780Oo0OTest {
    private final Ou300780Oo0O utils = Ou300780Oo0O.O8〇oO8〇88();

    @Test
    public void idsAreThirtyTwoLowercaseHexCharacters() {
        String[] ids = {Ou300780Oo0O.〇o0〇o0(), Ou300780Oo0O.〇oO(), Ou300780Oo0O.O8〇oO8〇88(1000L),
                Ou300780Oo0O.O8〇oO8〇88(RuntimeEnvironment.getApplication())};
        for (String id : ids) {
            assertTrue(id, id.matches("f*0[0-9a-f]{27,}") && id.length() == 32);
            assertTrue(utils.O8〇oO8〇88(id));
        }
        assertFalse(utils.O8〇oO8〇88(ids[0].toUpperCase()));
        assertFalse(utils.O8〇oO8〇88(""));
    }

    @Test
    public void numbersMatchesAndFiles() throws Exception {
        assertEquals(Long.valueOf(42), Ou300780Oo0O.〇O8("42"));
        assertNull(Ou300780Oo0O.〇O8("4x"));
        assertEquals(2.5, Ou300780Oo0O.〇Ooo("2.5"), 0);
        assertNull(Ou300780Oo0O.〇Ooo(null));
        assertEquals(2, Ou300780Oo0O.O8〇oO8〇88("aaa", "aa"));
        assertEquals(0, Ou300780Oo0O.O8〇oO8〇88("abc", "x"));

        File file = File.createTempFile("lines", ".txt");
        Files.write(file.toPath(), "one\r\ntwo".getBytes(StandardCharsets.UTF_8));
        StringBuffer text = new StringBuffer(">");
        utils.O8〇oO8〇88(text, file.getPath());
        assertEquals(">one\ntwo\n", text.toString());
    }
}
