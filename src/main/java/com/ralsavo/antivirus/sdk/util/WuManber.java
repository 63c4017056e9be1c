package com.ralsavo.antivirus.sdk.util;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WuManber {

	public enum m_resultType { ALL_MATCH, FIRST_MATCH };
	
	private int m_minimalPatternLen = Integer.MAX_VALUE;
	private int m_hashBlockSize = 1;
	private int m_shiftTableSize;
	private int[] m_shiftTable;
	private List<PatternContainer> m_patterns = new ArrayList<PatternContainer>();
	
	
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, ArrayList<PatternContainer>> m_patternArray = new HashMap<Integer, ArrayList<PatternContainer>>();
	private int m_hashMask;

	public class ResultRecord{
		private int m_matchPosition;
		private byte[] m_matchPattern;
		private int m_matchPatternID;
		
		public ResultRecord(int mathPos, byte[] pattern, int patternID){
			m_matchPosition = mathPos;
			m_matchPattern = pattern;
			m_matchPatternID = patternID;
		}
		
		public int getMatchPosition(){
			return m_matchPosition;
		}
		
		public byte[] getMatchingPattern(){
			return m_matchPattern;
		}
		
		public int getMatchingPatternID(){
			return m_matchPatternID;
		}
	}
	
	private void computeParameters(){
		int numPatterns = m_patterns.size();
		// Blocks can't be longer than the shortest pattern; otherwise the block size stays 1, or 3
		// above 65536 patterns.
		if ( m_minimalPatternLen == 1){
			m_hashBlockSize = 1;
		}else if( m_minimalPatternLen == 2){
			m_hashBlockSize = 2;
		}else if( numPatterns > 65536){
			m_hashBlockSize = 3;
		}
		
		int logNumPatterns = 1;
		// This gives floor(log2(n)) + 1: for 10 patterns it is 4, so the table holds 1 << 8 = 256
		// entries and the mask is 255.
		while(numPatterns > 1)
		{
			logNumPatterns++;
			numPatterns = numPatterns / 2;
		}
		int shiftTableBits = 4 + logNumPatterns;
		m_shiftTableSize = 1 << shiftTableBits;
		m_hashMask = m_shiftTableSize - 1;
		System.out.println("Compute parameters ok " + m_hashMask);
	}
	
	private static int computeSubHashCode(byte[] pattern, int offset, int size){
		int hashCode = 0x52841C;
		for(int i=0; i<size; i++){
			// Each step shifts by two bits, so older bytes leave the masked low bits after a few
			// blocks; only the masked value is used.
			hashCode = (hashCode << 2) ^ pattern[i+offset];
		}

		return hashCode;
	}
	
	/**
	 * Call this function only after all patterns have been added
	 */
	private void buildShiftTable(){
		m_shiftTable = new int[m_shiftTableSize];
		for (int i=0; i < m_shiftTableSize; i++){
			// The default shift is the largest safe jump: a block absent from every pattern tail
			// lets the window skip minLen - blockSize + 1 positions.
			m_shiftTable[i] = m_minimalPatternLen - m_hashBlockSize + 1;
		}
		
		for (PatternContainer pc : m_patterns){
			byte[] pat = pc.getPattern();
			// The offset works out to pat.length - blockSize, so patterns are bucketed by the hash
			// of their final block.
			int startHash = computeSubHashCode(pat, (pat.length - m_minimalPatternLen) + m_minimalPatternLen - m_hashBlockSize, m_hashBlockSize) & m_hashMask;
			
			ArrayList<PatternContainer> list = m_patternArray.get(startHash);
			if ( list == null ){
				list = new ArrayList<PatternContainer>(5);
				m_patternArray.put(startHash, list);
			}
			
			list.add(pc);
			
			// Only the last minLen bytes of each pattern are indexed, which is why the shift can
			// never exceed the shortest pattern.
			for(int i=m_minimalPatternLen; (i-m_hashBlockSize) >= 0; i--){
				int hash = computeSubHashCode(pat, (pat.length - m_minimalPatternLen) + i - m_hashBlockSize, m_hashBlockSize) & m_hashMask;
				if ( m_shiftTable[hash] > m_minimalPatternLen - i)
					m_shiftTable[hash] = m_minimalPatternLen - i;
			}
		}
	}
	
	private void buildTables(){
		buildShiftTable();
	}
	

	/**
	 * The function has to be called before searching. Otherwise the search function does not know the maximum shift when it will exceed array bounds, e.g. no pattern added.
	 * @param pattern
	 * @param id
	 * @return -1 if adding fails, 0 otherwise
	 */
	public int addPattern(byte[] pattern, int id){
		if ( pattern.length == 0 )
			return -1;
		
		m_patterns.add(new PatternContainer(pattern, id));
		
		if (pattern.length < m_minimalPatternLen)
			m_minimalPatternLen = pattern.length;
		
		return 0;
	}
	
	public void compliePattern(){
		computeParameters();
		buildTables();
	}
	
	public List<ResultRecord> searchText(byte[] text, m_resultType type){
		// endPos is inclusive, hence length - 1.
		return searchText(text, 0, text.length - 1, type);
	}
	
	public List<ResultRecord> searchText(byte[] text, int startPos, int endPos, m_resultType type){
		List<ResultRecord> result = new ArrayList<ResultRecord>();
		
		// Parameter i is the string position
		int i = m_minimalPatternLen + startPos - 1;

		while(i <= endPos){

			//hash the substring ending at position i
			int leftShift = computeSubHashCode(text, i-m_hashBlockSize+1, m_hashBlockSize) & m_hashMask;

			// see how far we can jump
			int shifted = m_shiftTable[leftShift];

			// if shifted len is 0 then jump by one
			if (shifted != 0) {
				// no pattern can end here; shift by the table value
				i = i + shifted;

			} else {
				// need to verify against all patterns with this hash
				ArrayList<PatternContainer> mapList = m_patternArray.get(leftShift);

				if (mapList != null) {
					for (PatternContainer pattern : mapList) {
						
						int matchLen = 0;
						int patternLen = pattern.m_pattern.length;
						int stringPos = i - patternLen; // position just before the candidate match
						
						// Candidates that would start before startPos are skipped rather than
						// matched outside the range.
						if (stringPos + 1 < startPos)
							continue;

						// Find how many leading chars match
						while(matchLen < patternLen && text[stringPos+matchLen+1] == pattern.m_pattern[matchLen])
							matchLen++;

						// Check for match
						if(patternLen == matchLen){
							// The recorded position is the index of the match's last byte, not its
							// first.
							result.add(new ResultRecord(i, pattern.m_pattern, pattern.m_id));
						}

					}					
				}
				// jump one step
				i++;
			}
		};

		return result;
	}

	private final class PatternContainer{
		private byte[] m_pattern;
		private int m_id;
		
		public PatternContainer(byte[] pattern, int id){
			this.m_pattern = pattern;
			this.m_id = id;
		}
		
		public byte[] getPattern(){
			return m_pattern;
		}
		
		public int getID(){
			return m_id;
		}
	}
}
