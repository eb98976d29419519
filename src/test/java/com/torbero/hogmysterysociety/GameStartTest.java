/*
 * Checks that the game starts from its launcher and answers requestValues with its 94 stored
 * defaults, where only the first answer carries IS_FIRST 1.
 */
package com.torbero.hogmysterysociety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import org.junit.Test;

public class GameStartTest extends GameTestBase {
    @Test
    public void startsFromLauncherAndAnswersRequestValuesWithStoredDefaults() {
        device.launch();
        device.send("requestValues", "{}");
        Map<String, String> first = last("setStartUpValues");
        assertEquals("0", first.get("CURRENCY"));
        assertEquals("50", first.get("ENERGY"));
        assertEquals("1", first.get("IS_FIRST"));
        assertEquals(94, first.size());

        // A second request in the same run reports IS_FIRST 0, and there are two answers in all.
        device.send("requestValues", "{}");
        assertEquals("0", last("setStartUpValues").get("IS_FIRST"));
        assertTrue(sent("setStartUpValues").size() == 2);
    }
}
