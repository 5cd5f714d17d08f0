package com.ibm.vida.atlas.utils;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The diacritic list maps letters that NFKD gives no separable mark before all marks are stripped.
 * In the key list, order matters: '@' runs collapse before the ends are trimmed. For example, "St.
 * John's-Wood" becomes "St John s Wood".
 */
public class RegexPattern {
  
  public final Pattern m_pattern;
  public final String m_subs;

  public RegexPattern(String _pattern, String _subs) {
    // An invalid pattern throws PatternSyntaxException here, while the static lists are built.
    m_pattern = Pattern.compile(_pattern);
    m_subs = _subs;
  }

  /**
   * Map diacritics to simple ASCII string
   */
  protected static final List<RegexPattern> S_DIACRITICS = Arrays.asList(new RegexPattern[] { 
    new RegexPattern("Ð|Đ", "D"), //Ð
    new RegexPattern("ð|đ", "d"), //ð
    new RegexPattern("ł", "l"), //ł
    new RegexPattern("Ł", "L"), //Ł
    new RegexPattern("Ħ", "H"), //Ħ
    new RegexPattern("ħ", "h"), //ħ
    new RegexPattern("\\p{M}", ""), //all marks
  });

  /**
   * Normalize key items
   * 
   */
  protected static final List<RegexPattern> S_KEYS = Arrays.asList(new RegexPattern[] {
    new RegexPattern("[.'·’‘]", " "), // specific punctuation to one space
    new RegexPattern("\\s*[-_\\s\\/]+\\s*", " "), // 1+ of [-_/ whitespace] to one space, trimmed
    new RegexPattern("\\s*@\\s*", "@"), // remove spaces around '@'
    new RegexPattern("@{2,}", "@"), // 2+ consecutive '@@' to one '@'
    new RegexPattern("^@|@$", ""), // remove leading or trailing '@'
  });
  
}
