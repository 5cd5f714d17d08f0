package com.ibm.vida.atlas.resolve;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Features comprised of an ordered set of names
 */
public class Feature implements CharSequence, Serializable {
    private static final long serialVersionUID = 1L;
    private static final String NULL_OR_EMPTY_FEATURES_NOT_ALLOWED = "Null or empty features not allowed";
    private String m_caption;
    private List<String> m_names;

    /**
     * Constructs a feature with a given caption
     * splitted by a default '@' separator
     * into list of names.
     *
     * NOTE: Seperators rexexp chars (such as | ) should be escaped until we by pass regex.
     *
     * @see #Feature(String, String) for additional details
     * @param _input The caption that was splitted into list of names by '@' separator.
     */
    public Feature(String _input) {
        this(_input, "[@]");
    }

    /**
     * Constructs feature with a given caption, and splits it into list of names
     * by the given separator.
     *
     * @param _caption The caption that was splitted into list of names.
     * @param _separator The pattern used to splitted the caption.
     */
    public Feature(String _caption, String _separator) {
        // Only null and zero-length captions are rejected here; whitespace-only or separator-only
        // captions get through.
        if (_caption == null || _caption.length() == 0) {
            throw new IllegalArgumentException(NULL_OR_EMPTY_FEATURES_NOT_ALLOWED);
        }

        // The caption is stored untrimmed, and equality, hash code and the CharSequence methods
        // all work on it, not on the trimmed names.
        m_caption = _caption;
        
        // The separator is wrapped in a character class, so each of its characters is a split
        // point. For example, " Paris @ France " gives the names "Paris" and "France".
        // String.split drops trailing empty tokens.
        String[] tokens = _caption.split("[" + _separator + "]");

        m_names = new ArrayList<>(tokens.length);
        for (String t : tokens) {
            m_names.add(t.trim());
        }
    }

    /**
     * Constructs feature using a given list of names and joined together
     * with a '@' separator to create caption.
     *
     * @param _names List of names used to form the caption.
     */
    public Feature(List<String> _names) {
        if (_names == null) {
            throw new IllegalArgumentException(NULL_OR_EMPTY_FEATURES_NOT_ALLOWED);
        }

        m_names = new ArrayList<>(_names.size());

        for (String name : _names) {
            // A null element throws NullPointerException here.
            m_names.add(name.trim());
        }

        // The caption joins the untrimmed input names. An empty list, or a list holding one empty
        // string, joins to "" and is rejected below. The list ["", ""] joins to "@" and is
        // accepted.
        m_caption = String.join("@", _names);

        if (m_caption.length() == 0){
            throw new IllegalArgumentException(NULL_OR_EMPTY_FEATURES_NOT_ALLOWED);
        }
    }

    /**
     * Gets the names associated with the features list.
     * @return List of all names of a feature.
     */
    public List<String> getNames() {
        // This returns the internal list itself. Changing it does not change the caption, so
        // equality is unaffected.
        return m_names;
    }

    /**
     * Gets the caption that comprises the features names list.
     * @return A caption string that contains all names in the feature.
     */
    public String getCaption() {
        return m_caption;
    }

    @Override
    public int length() {
        return m_caption.length();
    }

    @Override
    public char charAt(int _index) {
        return m_caption.charAt(_index);
    }

    @Override
    public CharSequence subSequence(int _start, int _end) {
        return m_caption.subSequence(_start, _end);
    }

    /**
     * Does this feature equal the given object
     * 
     * @param _obj object to test
     * @return true if equal
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object _obj) {
        if (this == _obj)
            return true;

        if (_obj == null || _obj.getClass() != getClass()) {
            return false;
        }

        Feature rhs = (Feature) _obj;

        // Features built with different separators are equal when their captions match. A subclass
        // instance never equals a plain Feature.
        return m_caption.equals(rhs.m_caption);
    }

    /**
     * The hash code for this feature
     * 
     * @return the hash code
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return m_caption.hashCode();
    }

    /**
     * Get a string representation of this feature.
     * 
     * @return string representation
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return m_caption;
    }

}
