package com.elvora.codematch;

import com.elvora.filelog.FileUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * CodeMatcher holds a map of code sets (one character per column header) and walks through it to find the code set
 * that matches a device. Each step offers a code set and header to test, and the result of the test moves the search
 * on. The search starts in the Searching state and switches to the Candidate state after the first match, from where
 * only the candidates compatible with the matched prefix are tested. The '~' character is a wildcard in the map.
 * Limits on tests, hits and depth can stop a search early.
 */

public class CodeMatcher {
	public static final byte DEFAULT_FLAGS = 0;
	public static final char WILDCARD = '~';
	public static final int DEFAULT_INDEX = 0;

	private static final int DEFAULT_COUNT = 0;
	private static final int DEFAULT_OFFSET = 0;
	private static final int DEFAULT_LIMIT = 0;
	/**
	 * Shared by all instances; filled by the no-arg constructor and read only by unescape.
	 */
	private static final Map escapeMap = new HashMap();

	private byte flags = DEFAULT_FLAGS;
	private ArrayList headers = null;
	private ArrayList codeSetIds = null;
	private ArrayList codeSets = null;
	private SearchState state = SearchState.Idle;
	// Variables for navigation
	private int matchedIndex = DEFAULT_OFFSET;
	private int matchDepth = DEFAULT_OFFSET;
	private int codeSetIndex = DEFAULT_OFFSET;
	private int charIndex = DEFAULT_OFFSET;
	private String matchPrefix = "";
	/**
	 * Characters already tested in the current column. A miss rules out every set with that
	 * character there, so the searches skip them.
	 */
	private ArrayList excludedChars = new ArrayList();
	/**
	 * Indices into codeSets, boxed as Integer, of the sets still compatible with matchPrefix.
	 */
	private ArrayList candidates = new ArrayList();
	// Variables for stats
	private int matchCount = DEFAULT_COUNT;
	private int hitCount = DEFAULT_COUNT;
	// Variables for limits
	private int maxMatches = DEFAULT_LIMIT;
	private int maxTests = DEFAULT_LIMIT;
	private int maxDepth = DEFAULT_LIMIT;
	// Variables for primary code set
	private int primaryIndex = -1;
	private boolean hasPrimary = false;

	/* Reads a variable sized integer, seven bits per byte, low bits first */
	private int readVarInt(DataInputStream stream) throws IOException {
		boolean terminated = false;
		int shift = 0;
		int result = 0;
		while (!(terminated)) {
			byte val = stream.readByte();
			// On a signed byte, val >> 7 is 0 only when bit 7 is clear; when it is set the result
			// is -1.
			terminated = (val >> 7) == 0;
			byte temp = (byte) (val & ~(1 << 7));
			result += temp << (shift * 7);
			shift++;
		}
		return result;
	}

	/* Reads a string prefixed by its variable sized length */
	private String readString(DataInputStream stream) throws IOException {
		int size = readVarInt(stream);
		byte[] array = new byte[size];
		for (int i = 0; i < array.length; i++)
			array[i] = stream.readByte();
		// Decoded with the platform default charset, one byte per char as written by writeString.
		return new String(array);
	}

	/* Replaces the first escape sequence found in the string */
	private String unescape(String orig) {
		String result = orig;
		if (orig != null && orig.length() > 0) {
			Iterator it = escapeMap.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				if (result.indexOf(key) != -1) {
					String value = (String) escapeMap.get(key);
					// replaceAll replaces every occurrence of this one key. No other key is
					// applied after the break.
					result = result.replaceAll(key, value);
					break;
				}
			}
		}
		return result;
	}

	/* Writes a variable sized integer, seven bits per byte, low bits first */
	private void writeVarInt(DataOutputStream stream, int length) throws IOException {
		// Example: 300 is written as 0xAC (low seven bits 0x2C with bit 7 set), then 0x02. Values
		// below 128 take one byte.
		int val = length;
		while (val >= 128) {
			byte temp = (byte) (val & ~(1 << 7));
			byte buffer = (byte) (temp | (1 << 7)); // Set bit position 7
			stream.write(buffer);
			val >>= 7;
		}
		byte buffer = (byte) (val);
		stream.write(buffer);
	}

	/* Writes a string prefixed by its variable sized length */
	private void writeString(DataOutputStream stream, String val) throws IOException {
		// The length is the char count. Each char is written as its low byte, so the length equals
		// the number of bytes that follow.
		writeVarInt(stream, val.length());
		for (int i = 0; i < val.length(); i++) {
			stream.writeByte(val.charAt(i));
		}
	}

	/*
	 * Fills the map to handle character escape sequences, setup a call to
	 * deserialize/loadFromFile afterwards.
	 */
	public CodeMatcher() {
		// The map is static, so every construction puts the same three entries again.
		escapeMap.put("@", "+");
		escapeMap.put("&", "<");
		escapeMap.put("!", ">");
	}

	/* Constructor preallocates the lists for the given sizes. */
	public CodeMatcher(int columns, int codeSets) {
		this.initialize(columns, codeSets);
	}

	// Static method determines if strings with wildcards evaluate the same.
	public static boolean isCompatible(String strX, String strY, boolean strict) {
		boolean retVal = true;
		String strA = strX;
		String strB = strY;

		// The longer is always search target, shorter possible candidate
		if (strA.length() > strB.length()) {
			strA = strX;
			strB = strY;
		} else {
			strA = strY;
			strB = strX;
		}

		// Comparison over the shorter string respects strict or wildcard (Loose) mode
		for (int i = 0; i < strB.length(); i++) {
			// Check if index that is equal, if not, maybe that is accepted in loose mode
			if (strA.charAt(i) != strB.charAt(i)) {
				if (strict) {
					retVal = false;
					break;
				} else {
					if (strA.charAt(i) != WILDCARD && strB.charAt(i) != WILDCARD) {
						retVal = false;
						break;
					}
				}
			}
		}
		return retVal;
	}

	// Fetches state byte
	public byte getFlags() {
		return this.flags;
	}

	// Returns the total number of code sets in the list
	public int getCodeSetCount() {
		return this.codeSetIds.size();
	}

	// Selects the primary code set given an ID, returns the index in list
	public int selectPrimary(String id) {
		// indexOf gives -1 for an unknown ID, which reset treats as no primary.
		setPrimaryIndex(getCodeSetIds().indexOf(id));
		return getPrimaryIndex();
	}

	// Returns the code set and header to test next and excludes its character from further tests
	public MatchResult getCurrentMatch() {
		MatchResult retVal = null;
		if (this.getState() == SearchState.Idle) {
			this.setState(SearchState.Searching);
		}
		String id = (String) this.getCodeSetIds().get(this.codeSetIndex);
		String header = (String) this.getHeaders().get(this.charIndex);
		// After a miss, this lets the search skip every other set with the same character in this
		// column. commitMatch clears the list after a hit.
		this.excludeChar(((String) this.getCodeSets().get(this.codeSetIndex)).charAt(this.charIndex));
		retVal = new MatchResult(this);
		retVal.codeSetId = id;
		retVal.header = header;
		retVal.state = this.getState();
		return retVal;
	}

	/*
	 * Records the result of the current test and moves the search on. The result
	 * holds the best matched code set ID and the new search state.
	 */
	public MatchResult advance(boolean match) {
		MatchResult retVal = new MatchResult(this);
		this.matchCount++;
		if (match) {
			this.hitCount++;
			// This must run before filtering, because candidates are chosen by the prefix and
			// depth it sets.
			this.commitMatch();
			this.filterCandidates(false);
			if (this.getCandidateCount() > 1) {
				// With several candidates left, the next test moves to the first column where they
				// differ. If none differs, any of them fits.
				boolean divergenceFound = this.findDivergence();
				if (!divergenceFound) {
					this.setState(SearchState.PerfectMatch);
				}
			} else {
				this.setState(SearchState.PerfectMatch);
			}
		} else {
			if (this.getState() == SearchState.Searching) {
				// The primary was tried out of order. Restarting from -1 makes searchForward scan
				// from index 0. The primary's character is already excluded, so the rescan skips
				// it and every set that shares it.
				if (hasPrimary) {
					hasPrimary = false;
					this.codeSetIndex = -1;
				}
				boolean searchFail = !(searchForward());
				if (searchFail) {
					this.setState(SearchState.Failed);
				}
			} else {
				boolean searchFail = !(searchCandidates());
				if (searchFail) {
					this.setState(SearchState.BestMatch);
				}
			}
		}
		// Before any hit or wildcard step, matchedIndex is still 0 from reset, so a Failed result
		// carries the first code set's ID.
		retVal.codeSetId = (String) this.getCodeSetIds().get(this.matchedIndex);
		this.checkLimits();
		retVal.state = this.getState(); // Reset state must occur after checked limits
		return retVal;
	}

	// Returns the current search state
	public SearchState getState() {
		return this.state;
	}

	/*
	 * This method runs a search for every code set in the list and checks to see if
	 * it finds the correct code set or a compatible one, or fails. The limits set on
	 * this instance can halt a search early.
	 */
	public TestReport validate() {
		TestReport status = new TestReport(this);
		StringBuilder incompatibilityReport = new StringBuilder();
		status.perfectMatches = 0;
		status.compatibleMatches = 0;
		status.incompatibleMatches = 0;
		status.mismatches = 0;
		status.maxTestsReached = 0;
		status.failedMaxTests = 0;

		// Prints the validation progress to stdout
		System.out.println("\nValidating Setup Map...");
		if (getPrimaryIndex() != -1) {
			System.out.println(MessageFormat.format("Primary Code Set - [{0}] : {1}", getPrimaryIndex(),
					(getCodeSetIds().get(getPrimaryIndex()))));
		}
		for (int row = 0; row < this.getCodeSetCount(); row++) {
			// Output appended with each code set, next is displayed with character by
			// character comparison
			String expectedId = (String) getCodeSetIds().get(row);
			System.out.println("\n\nTesting setup of " + expectedId);

			MatchResult result = new MatchResult(this);
			int iteration = 1;
			result.state = SearchState.Idle;
			this.reset();
			// States declared before Failed are still running, so this loop depends on the enum
			// order.
			while (result.state.ordinal() < SearchState.Failed.ordinal()) {
				MatchResult candidate = getCurrentMatch();
				// indexOf maps back to the first equal entry, so IDs and headers are taken to be
				// unique here.
				int candidateRow = getCodeSetIds().indexOf(candidate.codeSetId);
				int candidateCol = getHeaders().indexOf(candidate.header);
				System.out.print("\t" + MessageFormat.format("{0, number, 00}  ", iteration) + candidate.codeSetId + ":"
						+ candidateRow + " , " + candidate.header + ":" + candidateCol);

				// A test hits only when the target set has exactly the tested character in that
				// column. A wildcard in the target matches only a wildcard.
				boolean hit = false;
				if (((String) this.getCodeSets().get(row)).charAt(candidateCol) == ((String) this.getCodeSets()
						.get(candidateRow)).charAt(candidateCol))
					hit = true;

				System.out.println(" --- [Test] " + ((String) this.getCodeSets().get(candidateRow)).charAt(candidateCol)
						+ " , [Target] " + ((String) this.getCodeSets().get(row)).charAt(candidateCol) + " = " + hit);

				result = advance(hit);
				iteration++;
			}
			System.out.println("\t{" + result.state + "} Best Match Code Set ID = " + result.codeSetId);
			// BestMatch, BestMatchMaxTests and PerfectMatch all yield a code set; the Failed
			// states do not.
			if (result.state.ordinal() >= SearchState.BestMatch.ordinal()) {
				if (result.codeSetId.compareTo(expectedId) == 0) {
					status.perfectMatches++;
					System.out.println("\tSUCCESS: Perfect Match");
				} else {
					String expectedCodeSet = (String) this.getCodeSets().get(row); // row outter loop counter
					int matchedRow = getCodeSetIds().indexOf(result.codeSetId);
					String returnedCodeSet = (String) this.getCodeSets().get(matchedRow);
					if (CodeMatcher.isCompatible(expectedCodeSet, returnedCodeSet, false)) {
						status.compatibleMatches++;
						System.out.println("\tSUCCESS: Compatible");
					} else {
						status.incompatibleMatches++;
						System.out.println("\tSUCCESS: ***Incompatible***");
						// Matches cut short by the test limit are counted but left out of the text
						// report.
						if(result.state != SearchState.BestMatchMaxTests){
							incompatibilityReport.append("Incompatible Match of " + result.codeSetId + " for " + expectedId + System.getProperty("line.separator"));
						}
					}
				}
				if (result.state == SearchState.BestMatchMaxTests)
					status.maxTestsReached++;
			} else {
				status.mismatches++;
				System.out.println("\tFAILURE: Mismatch");
				if (result.state == SearchState.FailedMaxTests)
					status.failedMaxTests++;
			}

		}
		status.incompatibilityReport = incompatibilityReport.toString();
		return status;
	}

	// Return the ID of the matched code set at the current iteration
	public String getMatchedId() {
		return (String) codeSetIds.get(matchedIndex);
	}

	// Fetches the list of code set IDs
	public ArrayList getCodeSetIds() {
		return this.codeSetIds;
	}

	// Fetches candidate list
	protected List getCandidates() {
		return this.candidates;
	}

	// Clears the search position, the buffers and the counters
	public void reset() {
		// Preset only vars related to map iteration/search
		this.matchedIndex = DEFAULT_INDEX;
		this.matchDepth = DEFAULT_INDEX;
		this.codeSetIndex = DEFAULT_INDEX;
		this.charIndex = DEFAULT_INDEX;
		this.matchPrefix = "";
		this.excludedChars.clear();
		this.clearCandidates();

		this.matchCount = 0;
		this.hitCount = 0;

		// Start from the primary code set when one is selected and mapped
		if (this.getPrimaryIndex() == -1 || this.getPrimaryIndex() == 0) {
			hasPrimary = false;
		} else {
			// The first test is at column 0, and a wildcard there cannot be tested, so such a
			// primary is ignored.
			if (((String) this.getCodeSets().get(this.getPrimaryIndex())).charAt(0) != WILDCARD) {
				this.codeSetIndex = this.getPrimaryIndex();
				this.hasPrimary = true;
			} else {
				System.out.println("Ignoring primary code set due to lack of mapped function");
			}
		}
		this.setState(SearchState.Idle);
	}

	// Sets the flags byte
	public void setFlags(byte flagValue) {
		this.flags = flagValue;
	}

	// The excluded chars are skipped when searching for the next test
	protected void excludeChar(char val) {
		this.excludedChars.add(val);
	}

	/*
	 * MaxTests Property limits the search by the number of hits, with 0 meaning no
	 * limit.
	 */
	public int getMaxTests() {
		return this.maxTests;
	}

	/*
	 * Sets the limit on the match depth once candidates are being tested, negative
	 * values become 0 which means no limit.
	 */
	public void setMaxDepth(int maxDepth) {
		if (maxDepth >= 0) {
			this.maxDepth = maxDepth;
		} else {
			this.maxDepth = 0;
		}
	}

	// MaxMatches Accessors
	public int getMaxMatches() {
		return this.maxMatches;
	}

	// Allocates the lists filled with nulls for the given sizes
	protected void initialize(int headerLength, int codeSetLength) {
		// The lists are filled with nulls so that set(i, ...) works. A capacity alone leaves the
		// size at 0, and getColumnCount and getCodeSetCount read the sizes.
		this.headers = new ArrayList(headerLength);
		for (int i = 0; i < headerLength; i++) {
			this.headers.add(null);
		}
		this.codeSetIds = new ArrayList(codeSetLength);
		for (int i = 0; i < codeSetLength; i++) {
			this.codeSetIds.add(null);
		}
		this.codeSets = new ArrayList(codeSetLength);
		for (int i = 0; i < codeSetLength; i++) {
			this.codeSets.add(null);
		}
	}

	// State accessor sets current state of the search
	protected void setState(SearchState val) {
		this.state = val;
	}

	/*
	 * Builds the candidate list from the code sets compatible with the match
	 * prefix, or prunes the existing list.
	 */
	protected void filterCandidates(boolean strictMode) {
		if (this.getCandidateCount() == 0) {
			for (int i = 0; i < this.getCodeSetCount(); i++) {
				String tmp = ((String) this.getCodeSets().get(i)).substring(0, this.matchDepth + 1);
				if (CodeMatcher.isCompatible(matchPrefix, tmp, strictMode))
					this.addCandidate(i);
			}
		} else {
			this.pruneCandidates();
		}
	}

	// Check whether a limit has been reached, and set the matching max tests state
	protected boolean checkLimits() {
		boolean retVal = false;
		// States from Failed on are left as they are.
		if (this.getState().ordinal() < SearchState.Failed.ordinal()) {
			// MaxMatches, checks the number of tests made
			if (this.getMaxMatches() != 0) {
				// matchCount counts every test, hits and misses alike.
				if (this.getMatchCount() >= this.getMaxMatches()) {
					retVal = true;
				}
			}
			// MaxTests, checks the number of hits
			if (this.getMaxTests() != 0) {
				if (this.getHitCount() >= this.getMaxTests()) {
					retVal = true;
				}
			}
			// MaxDepth, Checks depth of search once candidates are tested
			if (this.getMaxDepth() != 0) {
				if (this.getState().ordinal() >= SearchState.Candidate.ordinal()) {
					// Depth counts columns: with maxDepth 3, the search stops once a match reaches
					// column index 2.
					if (this.matchDepth + 1 >= this.getMaxDepth()) {
						retVal = true;
					}
				}
			}
			// Adjust the current state if any of the conditions above exceeded
			if (retVal) {
				if (this.getState() == SearchState.Searching) {
					this.setState(SearchState.FailedMaxTests);
				} else if (this.getState() == SearchState.Candidate) {
					this.setState(SearchState.BestMatchMaxTests);
				}
			}
		}
		return retVal;
	}

	// A character can be tested if it is neither a wildcard nor excluded
	protected boolean isAllowed(char testChar) {
		// A wildcard is never offered for a test, since the map treats it as matching anything.
		boolean retVal = false;
		if (!(testChar == WILDCARD)) {
			retVal = !(this.excludedChars.contains(testChar));
		}
		return retVal;
	}

	// Removes the candidate at the given position of the candidate list
	protected boolean removeCandidate(int index) {
		boolean retVal = false;
		// Positions below 0 or past the end are ignored and return false.
		if (index >= 0 && index < this.candidates.size()) {
			this.candidates.remove(index);
			retVal = true;
		}
		return retVal;
	}

	// Loads function match data from a file on disk
	public boolean loadFromFile(String filePath) {
		boolean retVal = true;
		byte[] buffer = null;
		try {
			// Any read or parse error ends in false, with the stack trace printed.
			buffer = FileUtils.readBytes(new File(filePath));
			retVal = this.deserialize(buffer);
		} catch (Exception e) {
			retVal = false;
			e.printStackTrace();
		}
		return retVal;
	}

	/*
	 * Reads flags, headers, code sets and the primary index from the byte array
	 * written by serialize.
	 */
	public boolean deserialize(byte[] array) throws IOException {
		boolean retVal = true;
		DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(array));

		this.setFlags(inputStream.readByte());

		// Pre allocate column headers
		int numColumns = Integer.reverseBytes(inputStream.readInt());
		ArrayList tmpHeaders = new ArrayList();
		for (int i = 0; i < numColumns; i++) {
			// Only headers are unescaped; IDs and code sets are kept as read.
			tmpHeaders.add(unescape(readString(inputStream)));
		}

		// Get the number of code sets to deserialize
		int numCodeSets = Integer.reverseBytes(inputStream.readInt());
		ArrayList tmpCodeSetIds = new ArrayList();
		ArrayList tmpCodeSets = new ArrayList();
		for (int i = 0; i < numCodeSets; i++) {
			String key = readString(inputStream);
			String val = readString(inputStream);
			tmpCodeSetIds.add(key);
			tmpCodeSets.add(val);
		}

		/*
		 * Variables are not assigned until after read, to avoid partial
		 * deserialization.
		 */
		this.initialize(numColumns, numCodeSets);
		for (int i = 0; i < numColumns; i++) {
			this.headers.set(i, (String) tmpHeaders.get(i));
		}
		for (int i = 0; i < numCodeSets; i++) {
			this.codeSetIds.set(i, (String) tmpCodeSetIds.get(i));
			this.codeSets.set(i, (String) tmpCodeSets.get(i));
		}

		// struct - 4 byte int32 Primary Code Set index
		primaryIndex = Integer.reverseBytes(inputStream.readInt());

		inputStream.close();
		return retVal;
	}

	/*
	 * Writes flags, headers, code sets and the primary index into a byte array.
	 */
	public byte[] serialize() throws IOException {
		byte[] retVal = null;
		DataOutputStream stream = null;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

		stream = new DataOutputStream(byteStream);

		// 1. Output file tracks state by byte
		stream.writeByte(this.getFlags());

		// Write # of columns
		stream.writeInt(Integer.reverseBytes(this.getColumnCount()));
		// Write headers with length
		for (String header : (ArrayList<String>) this.getHeaders()) {
			writeString(stream, header);
		}
		// Write # of code sets
		stream.writeInt(Integer.reverseBytes(this.getCodeSetCount()));
		// Write code set IDs and code set binary map
		for (int i = 0; i < this.getCodeSetCount(); i++) {
			writeString(stream, (String) this.getCodeSetIds().get(i));
			writeString(stream, (String) this.getCodeSets().get(i));
		}
		// Write index of primary code set
		stream.writeInt(Integer.reverseBytes(this.getPrimaryIndex()));
		stream.flush();
		stream.close();
		retVal = byteStream.toByteArray();
		return retVal;
	}

	/* Returns the number of candidates */
	protected int getCandidateCount() {
		return this.candidates.size();
	}

	// Builds a tab separated table of all code sets
	public String toTableString() {
		StringBuilder sb = new StringBuilder();
		sb.append("DXXXX\t");
		for (int col = 0; col < this.getColumnCount(); col++) {
			sb.append((String) this.getHeaders().get(col));
			sb.append("\t");
		}
		sb.append("\n");
		for (int row = 0; row < this.getCodeSetCount(); row++) {
			// Display the initial column
			sb.append((String) this.getCodeSetIds().get(row));
			sb.append("\t");
			for (int col = 0; col < this.getColumnCount(); col++) {
				sb.append(((String) this.getCodeSets().get(row)).charAt(col));
				sb.append(" \t");
			}
			sb.append("\n");
		}
		return sb.toString();
	}

	// Fetches the list of column headers
	public ArrayList getHeaders() {
		return this.headers;
	}

	// Commits the current test as a match and moves the search into the Candidate state
	protected void commitMatch() {
		if (this.getState() == SearchState.Searching) {
			this.setState(SearchState.Candidate);
		}
		// The prefix runs through the matched column, so a hit at column 2 of "ABCD" gives "ABC".
		this.matchPrefix = ((String) this.getCodeSets().get(this.codeSetIndex)).substring(0, this.charIndex + 1);
		this.matchedIndex = this.codeSetIndex;
		this.matchDepth = this.charIndex;
		// Excluded characters belong to the previous column, so they are dropped.
		this.clearExcluded();
	}

	// Sets the limit on hits, negative values become 0 which means no limit
	public void setMaxTests(int maxTests) {
		if (maxTests >= 0) {
			this.maxTests = maxTests;
		} else {
			this.maxTests = 0;
		}
	}

	/*
	 * Searches the following code sets for a character in the current column that
	 * can be tested, returns true if one is found
	 */
	protected boolean searchForward() {
		boolean retVal = false;
		// Sets before codeSetIndex were passed over already, so the scan resumes after it.
		for (int i = this.codeSetIndex + 1; i < this.getCodeSetCount(); i++) {
			char temp = ((String) this.getCodeSets().get(i)).charAt(this.charIndex);
			if (this.isAllowed(temp)) {
				this.codeSetIndex = i;
				retVal = true;
				break;
			}
		}
		// Check if a wildcard matched that can carry search forward to next column
		if (!retVal) {
			// When no testable character is left in this column, a set with a wildcard here is
			// taken as the match so far, without a test. The search then moves on to its next
			// testable column.
			if (this.searchWildcard()) {
				this.commitCandidate();
				// Strict, so only sets with the same literal prefix, wildcards included, remain
				// candidates.
				this.filterCandidates(true);
				if (this.findNextColumn())
					retVal = true;
			}
		}
		return retVal;
	}

	/* Writes the serialized map to a file, returns false on failure */
	public boolean saveToFile(String filePath) {
		boolean retVal = true;
		byte[] buffer = null;
		FileOutputStream fos = null;
		try {
			buffer = this.serialize();
			fos = new FileOutputStream(filePath);
			fos.write(buffer);
			fos.close();
		} catch (Exception e) {
			retVal = false;
			e.printStackTrace();
		}
		return retVal;
	}

	/* Number of tests confirmed as matches */
	public int getHitCount() {
		return this.hitCount;
	}

	// Fetches the list of code sets
	public ArrayList getCodeSets() {
		return this.codeSets;
	}

	// Commits the current position as the match without changing the state
	protected void commitCandidate() {
		// Same as commitMatch, but the state stays, because no test confirmed this position.
		this.matchPrefix = ((String) this.getCodeSets().get(this.codeSetIndex)).substring(0, this.charIndex + 1);
		this.matchedIndex = this.codeSetIndex;
		this.matchDepth = this.charIndex;
		this.clearExcluded();
	}

	/*
	 * MaxMatches Property limits the search by the number of tests made,
	 * negative values become 0 which means no limit.
	 */
	public void setMaxMatches(int max) {
		if (max >= 0) {
			this.maxMatches = max;
		} else {
			this.maxMatches = 0;
		}
	}

	/* Searches the candidates for a character in the current column that can be tested */
	protected boolean searchCandidates() {
		boolean retVal = false;
		Iterator it = this.getCandidates().iterator();
		while (it.hasNext()) {
			int n = (int) it.next();
			char temp = ((String) this.getCodeSets().get(n)).charAt(this.charIndex);
			if (this.isAllowed(temp)) {
				this.codeSetIndex = n;
				retVal = true;
				break;
			}
		}
		// Next check if the set of candidates contains a wildcard that can advance
		// search
		if (!retVal) {
			// When every candidate's character here is excluded or a wildcard, a wildcard
			// candidate carries the match past this column without a test.
			if (this.findWildcardCandidate()) {
				this.commitCandidate();
				// Loose, so candidates with a wildcard in the prefix stay.
				this.filterCandidates(false);
				if (this.findNextColumn()) {
					retVal = true;
				}
			}
		}
		return retVal;
	}

	// MaxDepth Accessor
	public int getMaxDepth() {
		return this.maxDepth;
	}

	// Clears the candidate range buffer
	protected void clearCandidates() {
		this.candidates.clear();
	}

	// Clears the excluded characters
	protected void clearExcluded() {
		this.excludedChars.clear();
	}

	// Accessor sets the primary code set index of the map
	protected void setPrimaryIndex(int value) {
		this.primaryIndex = value;
	}

	/* Finds the first code set with a wildcard in the current column */
	protected boolean searchWildcard() {
		boolean retVal = false;
		for (int i = 0; i < this.getCodeSetCount(); i++) {
			if (((String) this.getCodeSets().get(i)).charAt(this.charIndex) == WILDCARD) {
				retVal = true;
				this.codeSetIndex = i;
				break;
			}
		}
		return retVal;
	}

	/* Appends the given index to the current candidate vector */
	protected void addCandidate(int val) {
		this.candidates.add(val);
	}

	/*
	 * Grows a range of columns after the match depth until a candidate is no longer
	 * compatible with the matched code set, and moves the test to the last column
	 * of that range.
	 */
	protected boolean findDivergence() {
		boolean retVal = false;
		boolean growSearch = false;
		int candidateStartColumn = matchDepth + 1;
		int candidateEndColumn = candidateStartColumn + 1;
		while (!(retVal) & candidateEndColumn <= getColumnCount()) {
			String prefix = ((String) this.getCodeSets().get(matchedIndex)).substring(candidateStartColumn,
					candidateEndColumn);
			Iterator it = this.getCandidates().iterator();
			growSearch = true;
			while (it.hasNext()) {
				int n = (int) it.next();
				if (!(isCompatible(prefix, ((String) this.getCodeSets().get(n))
						.substring(candidateStartColumn, candidateEndColumn), false))) {
					growSearch = false;
					break;
				} else {
					growSearch = true;
				}
			}
			if (growSearch) {
				candidateEndColumn++;
			} else { // if compatible is false, then stop the growing search
				// codeSetIndex stays at matchedIndex, so the next test is the matched set at the
				// diverging column.
				this.charIndex = candidateEndColumn - 1;
				retVal = true;
			}
		}
		return retVal;
	}

	// Number of tests made
	public int getMatchCount() {
		return this.matchCount;
	}

	/* Removes the candidates that are not compatible with the match prefix */
	protected void pruneCandidates() {
		// Indices are collected first, because removing from candidates while iterating would
		// throw ConcurrentModificationException.
		ArrayList list = new ArrayList();
		Iterator it = this.getCandidates().iterator();
		while (it.hasNext()) {
			int n = (int) it.next();
			String target = ((String) this.getCodeSets().get(n)).substring(0, this.matchDepth + 1);
			if (!(CodeMatcher.isCompatible(this.matchPrefix, target, false))) {
				list.add(n);
			}
		}
		// Removal happens after the iteration
		it = list.iterator();
		while (it.hasNext()) {
			int i = (int) it.next();
			this.removeCandidate(this.candidates.indexOf(i));
		}
	}

	/* Iterates across current search string and finds the earliest coordinates */
	protected boolean findNextColumn() {
		boolean retVal = false;
		for (int col = this.matchDepth + 1; col < this.getColumnCount(); col++) {
			Iterator it = this.getCandidates().iterator();
			while (it.hasNext()) {
				int n = (int) it.next();
				if (((String) this.getCodeSets().get(n)).charAt(col) == WILDCARD)
					continue;
				this.matchedIndex = n;
				this.matchDepth = col;
				this.codeSetIndex = this.matchedIndex;
				this.charIndex = this.matchDepth;
				retVal = true;
				break;
			}
			if (retVal)
				break;
		}
		return retVal;
	}

	// Basic accessor gets the total number of columns
	public int getColumnCount() {
		return this.headers.size();
	}

	/* Find wildcard entry in current vector */
	protected boolean findWildcardCandidate() {
		boolean retVal = false;
		Iterator it = this.getCandidates().iterator();
		while (it.hasNext()) {
			int n = (int) it.next();
			char temp = ((String) this.getCodeSets().get(n)).charAt(this.charIndex);
			if (temp == WILDCARD) {
				this.codeSetIndex = n;
				retVal = true;
				break;
			}
		}
		return retVal;
	}

	// Accessor gets the primary code set index
	public int getPrimaryIndex() {
		return this.primaryIndex;
	}
}
