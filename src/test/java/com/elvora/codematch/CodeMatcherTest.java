/*
 * Builds setup maps in memory with map, then plays a device against a CodeMatcher with walk, which
 * answers each test the matcher proposes from a target signature until the search ends.
 */
package com.elvora.codematch;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class CodeMatcherTest {

    /** A setup map in CodeMatcher's file format: headers, then id and signature pairs. */
    static CodeMatcher map(String[] headers, String... idsAndSets) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        // Counts go out little-endian: reverseBytes undoes DataOutputStream's big-endian order, so
        // 3 headers become the bytes 03 00 00 00.
        out.writeInt(Integer.reverseBytes(headers.length));
        for (String header : headers) {
            // Each string has a one-byte length before it, so only the low eight bits of a length
            // of 256 or more are kept.
            out.writeByte(header.length());
            out.writeBytes(header);
        }
        // The strings alternate id and signature, so half of them is the number of pairs; -1 is
        // then written to end the list.
        out.writeInt(Integer.reverseBytes(idsAndSets.length / 2));
        for (String text : idsAndSets) {
            out.writeByte(text.length());
            out.writeBytes(text);
        }
        out.writeInt(Integer.reverseBytes(-1));
        CodeMatcher matcher = new CodeMatcher();
        matcher.deserialize(bytes.toByteArray());
        return matcher;
    }

    /** Answers each test as a device with the given signature would. */
    static MatchResult walk(CodeMatcher matcher, String target) {
        MatchResult result = new MatchResult(matcher);
        result.state = SearchState.Idle;
        // The loop goes on while the state is declared before Failed in SearchState, so every
        // final state the tests expect (Failed, FailedMaxTests, BestMatch, PerfectMatch) must sit
        // at or after Failed.
        while (result.state.ordinal() < SearchState.Failed.ordinal()) {
            MatchResult test = matcher.getCurrentMatch();
            int row = matcher.getCodeSetIds().indexOf(test.codeSetId);
            int column = matcher.getHeaders().indexOf(test.header);
            String tested = (String) matcher.getCodeSets().get(row);
            // The device answers yes when its signature has the same letter in the tested header's
            // column: with target ABA, testing T1 (AAA) under VL@ compares B with A and answers
            // no.
            result = matcher.advance(target.charAt(column) == tested.charAt(column));
        }
        return result;
    }

    @Test
    public void aDeviceInTheMapIsMatchedExactly() throws Exception {
        CodeMatcher matcher = map(new String[] {"PWR", "VL@", "CH@"}, "T1", "AAA", "T2", "ABA", "T3", "BBB");
        MatchResult result = walk(matcher, "ABA");
        assertEquals(SearchState.PerfectMatch, result.state);
        assertEquals("T2", result.codeSetId);
    }

    @Test
    public void aDeviceThatDiffersLateGetsTheBestMatch() throws Exception {
        CodeMatcher matcher = map(new String[] {"PWR", "VL@"}, "T1", "AA", "T2", "AB");
        // Both signatures share A under PWR and neither has C under VL@, and T1 is what the search
        // returns as its best match.
        MatchResult result = walk(matcher, "AC");
        assertEquals(SearchState.BestMatch, result.state);
        assertEquals("T1", result.codeSetId);
    }

    @Test
    public void theSearchFailsWithoutAHitOrAfterTheMaximumTests() throws Exception {
        CodeMatcher matcher = map(new String[] {"PWR"}, "T1", "A", "T2", "B");
        assertEquals(SearchState.Failed, walk(matcher, "C").state);
        // reset clears the finished search before the matcher is walked again.
        matcher.reset();
        matcher.setMaxMatches(1);
        // With only one test allowed, the walk for B ends with FailedMaxTests even though T2 would
        // match.
        assertEquals(SearchState.FailedMaxTests, walk(matcher, "B").state);
    }

    @Test
    public void candidatesRuledOutByAHitArePrunedByValue() throws Exception {
        CodeMatcher matcher = map(new String[] {"PWR", "VL@", "CH@", "MUT"},
                "T0", "AAAA", "T1", "ABAA", "T2", "ABAC", "T3", "AAAB");
        MatchResult result = walk(matcher, "AAAB");
        assertEquals(SearchState.PerfectMatch, result.state);
        assertEquals("T3", result.codeSetId);
        // The candidate ruled out is the first in the list.
        assertEquals("T2", walk(map(new String[] {"PWR", "VL@", "CH@"}, "T0", "AAB", "T1", "ABA", "T2", "ABB"), "ABB").codeSetId);
    }
}
