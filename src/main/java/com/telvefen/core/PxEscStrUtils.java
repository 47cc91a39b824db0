package com.telvefen.core;

/**
 * Escapes text that is put inside image lists, which use ',', '!', '(' and ')' as separators.
 * Each of those characters and the escape character '%' becomes '%' and two hex digits.
 */
public class PxEscStrUtils
{
  private static final String sm_strSpecial = "%,!()";

  public static String escape(String str)
  {
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      if(sm_strSpecial.indexOf(c) >= 0) {
        sb.append('%');
        // All five characters lie between 0x20 and 0x7F, so the hex is always two digits, e.g. ','
        // becomes %2C.
        sb.append(Integer.toHexString(c).toUpperCase());
      }
      else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  // reverses escape: each '%' and the two hex digits after it become one character
  public static String unEscape(String str)
  {
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      if('%' == c) {
        // Any %XX is decoded, not only the five. A '%' without two hex digits after it throws.
        sb.append((char)Integer.parseInt(str.substring(i+1,i+3),16));
        i += 2;
      }
      else {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
