/*
 * Tallies validate's outcomes over every code set; incompatibilityReport lists incompatible
 * matches one per line, leaving out those that ended in BestMatchMaxTests.
 */
package com.elvora.codematch;

public class TestReport {
    public int perfectMatches;
    public String incompatibilityReport;
    public int compatibleMatches;
    public int incompatibleMatches;
    public int mismatches;
    public int maxTestsReached;
    public int failedMaxTests;
    final CodeMatcher matcher;
    public TestReport(CodeMatcher matcher){
        this.matcher = matcher;
    }
}
