/*
 * Holds the V1 request body, which Jackson binds through its setters, along with helpers that
 * flatten the nested location tree into leaf-first name paths and render the payload back to JSON.
 */
package com.ibm.vida.atlas.rest.v1;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostPayload {
    /**
     * One shared mapper serves every jsonPayload call; Jackson mappers can be reused across
     * threads once configured.
     */
    private static ObjectMapper s_mapper = new ObjectMapper();
    private static final Logger LOGGER = LoggerFactory.getLogger(PostPayload.class);

    private float m_confidence;
    
    private String m_type;

    private boolean m_useMapBoxPB;

    private boolean m_useSMv1MapBoxPB;

    private boolean m_useSMv1;

    // can have multiple locations forming a parent-child hierarchy.
    private List<Location> m_locationSet;

    public static class Location {
        private String m_name;
        // optional; only used for child location
        private List<Location> m_children;

        // Note : Objects are deserialized using default constructor and field setter.
        // Required setter methods below
        public String getName() {
            return m_name;
        }

        public Location setName(String _name) {
            m_name = _name;
            return this;
        }

        public List<Location> getChildren() {
            return m_children;
        }

        public Location setChildren(List<Location> _children) {
            m_children = _children;
            return this;
        }
    }

    /**
     * The name is appended after any descendants already in the list, which is why each path ends
     * with its topmost ancestor.
     */
    private static void addName(List<List<String>> _flatList, List<String> _child, final String _name) {
        _child.add(_name);
        _flatList.add(_child);

    }

    /**
     * Produces one path per leaf, depth first. Example: c with child b with child a gives [a] for
     * a, then b extends it to [a, b], then c to [a, b, c]. A node with children adds no path of
     * its own, and a null list yields an empty result.
     */
    public static List<List<String>> flatLocation(List<Location> _locations) {
        List<List<String>> ret = new ArrayList<>();
        if (_locations != null) {
            _locations.forEach(_loc -> {
                List<List<String>> children = flatLocation(_loc.getChildren());
                // remove leading and trailing white spaces
                String name = _loc.getName().trim();
                if (children.isEmpty()) {
                    addName(ret, new ArrayList<>(), name);
                } else {
                    // Child paths come fresh from the recursive call, so extending them in place
                    // affects no other list.
                    children.forEach(_child -> addName(ret, _child, name));
                }
            });
        }
        return ret;

    }

    public String jsonPayload() {
        String ret = null;
        try {
            // Serialization goes through the public getters, so the property names follow them,
            // such as useMapBoxPB and locationSet.
            ret = s_mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOGGER.error("Get Json Payload error {}", e);
        }
        // Null means serialization failed and the error was logged.
        return ret;
    }

    public float getConfidence() {
        return m_confidence;
    }

    public void setConfidence(float _confidence) {
        m_confidence = _confidence;
    }

    public String getType() {
        return m_type;
    }

    public void setType(String _type) {
        m_type = _type;
    }

    public boolean isUseMapBoxPB() {
        return m_useMapBoxPB;
    }

    public void setUseMapBoxPB(boolean _useMapBoxPB) {
        m_useMapBoxPB = _useMapBoxPB;
    }

    public boolean isUseSMv1MapBoxPB() {
        return m_useSMv1MapBoxPB;
    }

    public void setUseSMv1MapBoxPB(boolean _useSMv1MapBoxPB) {
        m_useSMv1MapBoxPB = _useSMv1MapBoxPB;
    }

    public boolean isUseSMv1() {
        return m_useSMv1;
    }

    public void setUseSMv1(boolean _useSMv1) {
        m_useSMv1 = _useSMv1;
    }

    public List<Location> getLocationSet() {
        return m_locationSet;
    }

    public void setLocationSet(List<Location> _locationSet) {
        m_locationSet = _locationSet;
    }

}
