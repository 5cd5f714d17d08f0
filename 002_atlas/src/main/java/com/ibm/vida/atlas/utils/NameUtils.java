/*
 * Cleans name strings for matching by applying ordered regex replacement lists (diacritic mapping,
 * then key cleanup with root-locale lowercasing and trimming), with a separate NFKD decomposition
 * helper; null input returns null.
 */
package com.ibm.vida.atlas.utils;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

public interface NameUtils {
  
  public static String replaceAll(List<RegexPattern> _patterns, String _str) {
    if (_patterns == null || _str == null) {
      return _str;
    }
    String ret = _str;
    // Patterns run in list order, each on the previous result, so later patterns see earlier
    // substitutions.
    for (int i=0; i < _patterns.size(); i++) {
      RegexPattern rp = _patterns.get(i);
      ret = rp.m_pattern.matcher(ret).replaceAll(rp.m_subs);
    }
    return ret;
  }
 
  public static String normalizeDiacritics(String _key) {
    // Diacritic mapping runs before key cleanup, so replaced letters also pass through punctuation
    // collapsing and lowercasing.
    return normalizeKey(replaceAll(RegexPattern.S_DIACRITICS, _key));
  }
  
  public static String normalizeKey(final String _queryItem) {
    if (_queryItem != null) {
      return replaceAll(RegexPattern.S_KEYS, _queryItem)
          .toLowerCase(Locale.ROOT).trim();
    }
    return null;
  }
  
  public static String normalize(final String _name) {
    if (_name != null) {
      return Normalizer.normalize(_name, Normalizer.Form.NFKD);
    } 
    return null;
  }

}
