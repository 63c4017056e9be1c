/*
 * Checks the WuManber multi-pattern matcher on ASCII text. Patterns are added with numeric ids,
 * compliePattern runs once after all of them and before searchText, and an ALL_MATCH search
 * returns one record for each occurrence of each pattern. The helper turns records into
 * "id@position" strings so that whole result lists are easy to compare.
 */
package com.ralsavo.antivirus.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class WuManberTest {

    /**
     * Each record becomes its pattern id and match position joined by "@"; for example, id 7 at
     * position 6 gives "7@6".
     */
    private static List<String> search(WuManber matcher, String text, WuManber.m_resultType type) {
        List<String> hits = new ArrayList<String>();
        for (WuManber.ResultRecord r : matcher.searchText(text.getBytes(StandardCharsets.US_ASCII), type)) {
            hits.add(r.getMatchingPatternID() + "@" + r.getMatchPosition());
        }
        return hits;
    }

    @Test
    public void findsEveryOccurrenceOfEveryPatternWithItsId() {
        WuManber matcher = new WuManber();
        matcher.addPattern("evil".getBytes(StandardCharsets.US_ASCII), 7);
        matcher.addPattern("payload".getBytes(StandardCharsets.US_ASCII), 9);
        matcher.compliePattern();

        List<String> hits = search(matcher, "an evil payload, more evil", WuManber.m_resultType.ALL_MATCH);
        // "evil" spans indexes 3 to 6 and again 22 to 25, and "payload" spans 8 to 14, hence 7@6,
        // 9@14 and 7@25. The repeated pattern is reported once for each occurrence.
        assertEquals(3, hits.size());
        // a hit is reported at the index of its last byte
        assertTrue(hits.contains("7@6"));
        assertTrue(hits.contains("9@14"));
        assertTrue(hits.contains("7@25"));
        assertTrue(search(matcher, "nothing to see", WuManber.m_resultType.ALL_MATCH).isEmpty());
    }

    @Test
    public void patternsShorterThanTheHashBlockStillMatch() {
        WuManber matcher = new WuManber();
        matcher.addPattern("x".getBytes(StandardCharsets.US_ASCII), 1);
        matcher.addPattern("longer".getBytes(StandardCharsets.US_ASCII), 2);
        matcher.compliePattern();

        // In "a longer x" the one-byte pattern sits at index 9 and "longer" ends at index 7, so a
        // single-byte pattern is found next to a longer one.
        List<String> hits = search(matcher, "a longer x", WuManber.m_resultType.ALL_MATCH);
        assertTrue(hits.contains("1@9"));
        assertTrue(hits.contains("2@7"));
    }
}
