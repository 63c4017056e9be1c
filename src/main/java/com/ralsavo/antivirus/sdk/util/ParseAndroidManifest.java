/*
 * Reads the binary AndroidManifest.xml out of an APK and walks its little-endian chunks to pull
 * out the package name and version code. The decode overloads narrow a path to a File and then to
 * a JarFile, load the whole manifest entry into memory and pass the bytes to
 * decompressXMLForRalsaVo. That method fills packageName and versionCode for the getters.
 * decompressXML walks the same layout but prints an indented rendering to standard output instead.
 * Both walks read words with LEW and text with compXmlString, and assume a string index table at
 * byte 36, start tags of 36 bytes plus 20 per attribute, and end tags of 24 bytes.
 */
package com.ralsavo.antivirus.sdk.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;

public final class ParseAndroidManifest
{
  public static String spaces = "                                             ";
  /**
   * These are the word values that mark start-tag, end-tag and end-of-document chunks; the walking
   * loops compare against the same numbers written as literals.
   */
  private final int endDocTag = 1048833;
  private final int startTag  = 1048834;
  private final int endTag    = 1048835;

  private String packageName  = null;
  /**
   * versionCode starts empty rather than null, so getVersionCode returns an empty string when no
   * version attribute was captured.
   */
  private String versionCode  = "";
  
  /**
   * Maps a string index to text: the index table at sitOff holds one 4-byte offset per string,
   * counted from stOff. A negative index, such as the -1 used for an absent string, yields null.
   */
  public String compXmlString(byte[] xml, int sitOff, int stOff, int strInd)
  {
    if (strInd < 0) return null;
    int strOff = stOff + LEW(xml, sitOff + strInd * 4);
    return compXmlStringAt(xml, strOff);
  }

  public String compXmlStringAt(byte[] arr, int strOff)
  {
    // The length is a 16-bit little-endian character count, and each character then takes two
    // bytes of which only the low byte is kept, so bytes 03 00 61 00 62 00 63 00 give "abc".
    int strLen = arr[(strOff+1)] << 8 & 0xFF00 | arr[strOff] & 0xFF;
    byte[] chars = new byte[strLen];
    for (int ii = 0; ii < strLen; ii++) chars[ii] = arr[(strOff + 2 + ii * 2)];

    return new String(chars);
  }

  public boolean decode(File file)
  {
    boolean bretv = false;
    try
    {
      // The jar is closed in finally even when decode throws. Any IOException, including one from
      // opening the file, is printed and reported as false.
      final JarFile jf = new JarFile(file);
      try
      {
        bretv = decode(jf);
      }
      finally
      {
        jf.close();
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
      bretv = false;
    }
    
    return bretv;
  }
  
  
  public boolean decode(JarFile apkFile)
  {
    boolean bretv = false;

    try
    {
      if (apkFile.getEntry("AndroidManifest.xml") == null)
        return false;
      BufferedInputStream bfi = new BufferedInputStream(apkFile.getInputStream(apkFile.getEntry("AndroidManifest.xml")));
         
      // The buffer is sized from the entry's declared size, and the loop keeps reading until it is
      // full because a single read may return fewer bytes.
      byte[] arrayOfByte = new byte[(int)apkFile.getEntry("AndroidManifest.xml").getSize()];
      int i=0;
      while (i != arrayOfByte.length)
          i += bfi.read(arrayOfByte, i, arrayOfByte.length - i);
      bfi.close();
      bretv = decompressXMLForRalsaVo(arrayOfByte);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      bretv = false;
    }
      
    return bretv;
  }

  public boolean decode(String strFullFileName)
  {
    return decode(new File(strFullFileName));
  }
  
  public void decompressXML(byte[] xml)
  {
    // Offset 16 holds the string count and offset 12 a starting point for the tag scan. The index
    // table begins at 36 and the string data right after it, so 10 strings put stOff at 36 + 40 =
    // 76.
    int numbStrings = LEW(xml, 16);
    int sitOff = 36;
    int stOff = sitOff + numbStrings * 4;
    int xmlTagOff = LEW(xml, 12);

    // Scans forward in 4-byte steps from that point to the first start-tag code, which skips
    // whatever chunks come before the first element.
    for (int ii = xmlTagOff; ii < xml.length - 4; ii += 4)
    {
      if (LEW(xml, ii) == 1048834)
      {
        xmlTagOff = ii;
        break;
      }
    }
    int off = xmlTagOff;

    int indent = 0;
    int startTagLineNo = -2;
    while (off < xml.length)
    {
      int tag0 = LEW(xml, off);
      int lineNo = LEW(xml, off + 8);
      int nameNsSi = LEW(xml, off + 16);
      int nameSi = LEW(xml, off + 20);

      // A start-tag chunk has 36 header bytes followed by attrCt attributes of 20 bytes each. An
      // attribute whose value index is -1 is shown by its resource id in hex instead of text.
      if (tag0 == 1048834)
      {
        int nsSi = LEW(xml, off + 24);
        int attrCt = LEW(xml, off + 28);

        off += 36;
        String name = compXmlString(xml, sitOff, stOff, nameSi);
        StringBuffer attrs = new StringBuffer();

        for (int ii = 0; ii < attrCt; ii++)
        {
          int attrNameNsSi = LEW(xml, off);
          int attrNameSi = LEW(xml, off + 4);
          int attrValueSi = LEW(xml, off + 8);
          int attrFlags = LEW(xml, off + 12);
          int attrResId = LEW(xml, off + 16);
          off += 20;

          attrs.append(" " + compXmlString(xml, sitOff, stOff, attrNameSi) + "=\""
                       + (attrValueSi != -1 ? 
                           compXmlString(xml, sitOff, stOff, attrValueSi) : 
                          new StringBuilder().append("resourceID 0x").append(Integer
                          .toHexString(attrResId)).toString()) + "\"");
        }

        prtIndent(indent, "<" + name + attrs + ">");

        indent++;
        // Remembered so the matching end tag can print a line span; nested elements overwrite it,
        // so an outer end tag prints the line of the last element opened.
        startTagLineNo = lineNo;
      }
      else if (tag0 == 1048835)
      {
        indent--;

        off += 24;
        String name = compXmlString(xml, sitOff, stOff, nameSi);
        prtIndent(indent, "</" + name + ">  (line " + startTagLineNo + "-" + lineNo + ")");
      }
      else if (tag0 == 1048833)
      {
        break;
      }
      else
      {
        System.out.println("  Unrecognized tag code '" + Integer.toHexString(tag0) + "' at offset " + off);
        break;
      }
    }
    System.out.println("    end at offset " + off);
  }
  
  public boolean decompressXMLForRalsaVo(byte[] xml)
  {
    final int startTag2  = 1048834;
    final int endTag2    = 1048835;
    int numbStrings = LEW(xml, 16);
    int sitOff = 36;
    int stOff = sitOff + numbStrings * 4;
    int xmlTagOff = LEW(xml, 12);

    for (int ii = xmlTagOff; ii < xml.length - 4; ii += 4)
    {
      if (LEW(xml, ii) == startTag2)
      {
        xmlTagOff = ii;
        break;
      }
    }
    
    int off = xmlTagOff;
    while (off < xml.length)
    {
      int tag0 = LEW(xml, off);
      LEW(xml, off + 8);
      LEW(xml, off + 16);
      LEW(xml, off + 20);

      if (tag0 == startTag2)
      {
        LEW(xml, off + 24);
        int attrCt = LEW(xml, off + 28);
        off += 36;
        for (int ii = 0; ii < attrCt; ii++)
        {
          LEW(xml, off);
          int attrNameSi = LEW(xml, off + 4);
          int attrValueSi = LEW(xml, off + 8);
          LEW(xml, off + 12);
          int attrResId = LEW(xml, off + 16);
          off += 20;
          
          String attrName = compXmlString(xml, sitOff, stOff, attrNameSi);
          String attrValue = "";
          // Typed values such as integers have no string index (-1) and are rendered as
          // "resourceID 0x..." text, which the versionCode branch below relies on.
          if(attrValueSi != -1)
            attrValue = compXmlString(xml, sitOff, stOff, attrValueSi);
          else
            attrValue = "resourceID 0x" + Integer.toHexString(attrResId);

          // Matching is by substring, so any attribute name containing "package" or "versionCode"
          // is taken, and a later match overwrites an earlier one.
          if(attrName.contains("package"))
          {
            packageName = attrValue;
          }
          
          if(attrName.contains("versionCode"))
          {
            // Expects the rendered "resourceID 0x<hex>" form and keeps the part after the space.
            String parts[] = attrValue.split(" ");
            versionCode = parts[1];            
          }
          
          // The walk ends after the first attribute that leaves packageName set, so only a
          // versionCode attribute met by then is kept. Its hex text is then turned into decimal,
          // so "0x1f" becomes "1f" and then "31".
          if(packageName!=null)
          {
            if(versionCode!=null && versionCode.startsWith("0x"))
            {
              versionCode = versionCode.substring(2);
              versionCode = Long.toString(Long.parseLong(versionCode, 16));
            }
    
            return true;
          }
          
        }
      }
      else if (tag0 == endTag2)
      {
        // Only start tags carry attributes, so end tags are stepped over by their fixed 24 bytes.
        off += 24;
      }
      else
      {
        // End-of-document or an unknown code stops the walk with false; only the unknown case is
        // printed.
        if (tag0 != 1048833)
          System.out.println("  Unrecognized tag code '" + Integer.toHexString(tag0) + "' at offset " + off);
        break;
      }
    }

    return false;
  }
  
  public String getPackageName()
  {
    return packageName;
  }

  public String getVersionCode()
  {
    return versionCode;
  }

  public int LEW(byte[] arr, int off)
  {
    // Assembles a 32-bit little-endian word, masking each byte after the shift to drop sign
    // extension, so bytes 78 56 34 12 give 0x12345678.
    return arr[(off + 3)] << 24 & 0xFF000000 | 
           arr[(off + 2)] << 16 & 0xFF0000 | 
           arr[(off + 1)] << 8 & 0xFF00 | 
           arr[off] & 0xFF;
  }

  public void prtIndent(int indent,String str)
  {
    // Uses two spaces per level, capped at the length of spaces so deep nesting cannot overrun
    // substring.
    System.out.println(spaces.substring(0, Math.min(indent * 2, spaces.length())) + str);
  }
}
