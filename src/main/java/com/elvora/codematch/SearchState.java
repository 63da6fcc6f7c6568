package com.elvora.codematch;

// Idle: before the first test
// Searching: no test has matched yet
// Candidate: a test has matched and the candidates are being narrowed down
// Failed, FailedMaxTests: no match found, or a limit was reached while searching
// BestMatch, BestMatchMaxTests: no further test possible, or a limit was reached among candidates
// PerfectMatch: the candidates no longer differ
public enum SearchState
{
    /**
     * Code compares ordinals, so the declaration order is part of the logic.
     */
    Idle,
    Searching,
    Candidate,
    Failed,
    FailedMaxTests,
    BestMatch,
    BestMatchMaxTests,
    PerfectMatch
}
