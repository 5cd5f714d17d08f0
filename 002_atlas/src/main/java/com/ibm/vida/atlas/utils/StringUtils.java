package com.ibm.vida.atlas.utils;

public interface StringUtils {
    
  /** 
   * Splits the line keeping trailing empty strings; the first element is
   * copied into a new String instance.
   */
  public static String[] safeSplit(String _line,  String _separator) {
    // The separator is a regex. Limit -1 keeps trailing empties, so "a,," gives ["a", "", ""].
    String[] split = _line.split(_separator, -1);
    split[0] = new String(split[0].toCharArray());
    return split;
  }

}
