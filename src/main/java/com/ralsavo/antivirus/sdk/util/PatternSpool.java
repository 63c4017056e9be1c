/*
 * Holds a list of byte patterns and searches a buffer for them using a last-occurrence skip table,
 * in the manner of Boyer–Moore–Horspool. Each Pattern builds its table once, at construction.
 * search tries the patterns in insertion order, stops at the first one that matches anywhere, and
 * records it for getPatternHit.
 */
package com.ralsavo.antivirus.sdk.util;

import java.util.ArrayList;
import java.util.List;

public final class PatternSpool 
{
  static private final int ALPHABET_SIZE = 256;

  private List<Pattern> patternList = new ArrayList<Pattern>();
  /**
   * Set only when search finds a match, to the matched pattern's own array rather than a copy.
   */
  private byte[]        patternHit  = new byte[0];
  
  public PatternSpool() 
  {
    super();
  }

  public List<byte[]> getPatternByteList()
  {
    List<byte[]> patternByte = new ArrayList<byte[]>(patternList.size());
    for(Pattern pat : patternList) patternByte.add(pat.getPatternByte());
    return patternByte;
  }

  public byte[] getPatternHit()
  {
    return patternHit;
  }

  public boolean addPattern(byte[] byp)
  {
    if( byp==null || byp.length == 0) return false;
    // The caller's array is kept by reference, and its skip table is built only here.
    return patternList.add(new Pattern(byp));
  }

  public boolean delPattern(byte[] byp)
  {
    boolean bDelOK = false;
    if(byp==null || byp.length == 0 || patternList.size()==0) return bDelOK;

    for (int i = 0; i < patternList.size(); i++) 
    {
      Pattern pattern = patternList.get(i);
      byte[] bypFromList = pattern.getPatternByte();
      // Contents are compared byte by byte, because arrays do not compare by content with equals.
      if(bypFromList.length == byp.length)
      {
        boolean bMatchOK = true;
        for(int ii=0; ii<bypFromList.length; ++ii)
        {
          if(bypFromList[ii]!=byp[ii]) 
          {
            bMatchOK = false;
            break;
          }
        }
        
        if(bMatchOK)
        {
          patternList.remove(i);
          bDelOK = true;
        }
      }
    }
    
    return bDelOK;
  }
  
  /**
   * @param byf : input byte array
   * @param bAtFirst : if true, return after the first match
   */
  public List<Integer> search(byte[] byf, boolean bAtFirst) 
  {
    List<Integer> posList = null;
    for (int i = 0; i < patternList.size(); i++) 
    {
      Pattern pattern = patternList.get(i);
      posList = search(byf, pattern.getPatternByte(), pattern.getSkipTable(), bAtFirst);
      if (posList != null) 
      {
        patternHit = pattern.getPatternByte();
        break;
      }
    }
    
    return posList;
  }
  
  /**
   * @param byf : input byte 
   * @param byp : pattern byte
   * @param bAtFirst : if true, return after the first match
   */
  private List<Integer> search(byte[] byf, byte[] byp, int[] skipTable, boolean bAtFirst) 
  {
    if (byf == null || byp == null || skipTable == null) return null;
    
    List<Integer> list = null;
    int q; //pattern index
    int i = 0; //file index
    // The window start i advances while the pattern still fits. Bytes are compared from the
    // pattern's end backwards, and q dropping below 0 means the whole window matched.
    while (i<=(byf.length-byp.length))
    {
      q=byp.length-1;
      while (q >= 0 && byp[q]==byf[i+q]) --q;
      if (q < 0) 
      {
        if(list==null) list = new ArrayList<Integer>();
        list.add(i);
        if(bAtFirst) return list;
      }
      // The shift aligns the window's last byte with its last earlier occurrence in the pattern.
      // For pattern "abc", a last byte of 'b' moves 1, 'a' moves 2, and any other byte moves 3.
      // Table values never exceed length minus 2, so the shift is always at least 1.
      i = i+(byp.length -1) - skipTable[byf[i+byp.length-1] & 0xFF];
    }
    return list;
  }
  
  class Pattern
  {
    private byte[] patternByte;
    private int skipTable[];
    
    public Pattern(byte[] byp)
    {
      this.patternByte = byp;
      this.skipTable = new int[ALPHABET_SIZE];
      calSkipTable();
    }
    
    private void calSkipTable()
    {
      for(int i=0; i<ALPHABET_SIZE; ++i) 
        skipTable[i] = -1; //reset skip table
      
      // The final pattern byte is left out, so a byte that appears only there still gives a
      // full-length shift. Later indices overwrite earlier ones, which keeps each byte's last
      // position.
      for(int i=0; i<patternByte.length-1; ++i) 
        skipTable[patternByte[i] & 0xFF] = i;
    }
    
    public byte[] getPatternByte() 
    {
      return patternByte;
    }
    
    public int[] getSkipTable() 
    {
      return skipTable;
    }
  }
}
