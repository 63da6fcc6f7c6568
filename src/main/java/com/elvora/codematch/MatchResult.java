/*
 * One search step: the code set and header to test, or the matched ID and new state.
 */
package com.elvora.codematch;

public class MatchResult {
    public SearchState state;
    public String codeSetId;
    public String header;
    final CodeMatcher matcher;
    public MatchResult(CodeMatcher matcher){
        this.matcher = matcher;
    }
}
