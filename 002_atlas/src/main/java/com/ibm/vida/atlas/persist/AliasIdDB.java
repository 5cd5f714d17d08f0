/*
 * Builds an in-memory lookup from normalized alias names to sorted id lists, read from the .json
 * files of one resource folder. init parses each qualifying file in parallel into a shared
 * concurrent map of alias to id set, then stores each set as a sorted list in m_map. get and
 * mappedFeatures read only m_map, so they return empty results until init has run. Duplicate ids
 * for one alias, within or across files, collapse into one entry.
 */
package com.ibm.vida.atlas.persist;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.vida.atlas.persist.util.IResourceResolver;
import com.ibm.vida.atlas.utils.NameUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliasIdDB implements IAliasDB{
    
    private static final Logger LOGGER = LoggerFactory.getLogger(AliasIdDB.class);
    
    /**
     * File names must split into more than this many dot-separated parts: "x.aliases.json" (three
     * parts) is read, while "aliases.json" (two parts) is skipped.
     */
    private static final int NUMBER_OF_FILE_NAME_PART = 2;
        
    
    protected IResourceResolver m_aliasDir;
    /**
     * Maps each normalized alias to its ids in sorted order; only init fills it.
     */
    protected Map<String, List<String>> m_map;
    
    public AliasIdDB(IResourceResolver _aliasDir) {
        m_aliasDir = _aliasDir;
        m_map = new ConcurrentHashMap<String, List<String>>();
    }

    @Override
    public void init() {
        long start = System.currentTimeMillis();
        IResourceResolver[] aliasResources = m_aliasDir.listResources();
        if(aliasResources == null) {
            LOGGER.error("Invalid folder \"{}\" specified for alias files", m_aliasDir.getName());
        } else if(aliasResources.length == 0) {
            LOGGER.error("No alias files found in folder \"{}\"", m_aliasDir.getName());
        } else {
            // Uses concurrent sets because files, entries and alias names are all processed on
            // parallel streams. An IOException from one file is logged, and the other files still
            // load.
            Map<String, Set<String>> tempReadingMap = new ConcurrentHashMap<String, Set<String>>();
            Arrays.asList(aliasResources).parallelStream().forEach(_aliasResource -> {
                try {
                    readAliasFile(_aliasResource, tempReadingMap);
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            });
            // Sorting fixes the id order no matter in what order the parallel reads added the ids.
            tempReadingMap.keySet().stream().forEach( _key -> {
                m_map.put(_key, tempReadingMap.get(_key).stream().sorted().collect(Collectors.toList()));
            });
        }
        LOGGER.info("[METRICS] AliasIdDB: Initialization successful in {} msec.  Number of aliases: {}", new Object[] {
              System.currentTimeMillis() - start, aliasCount()
            });
        Runtime.getRuntime().gc();
    }
    
    /**
     * Copies the elements of a JSON array node by index so they can be streamed in parallel.
     */
    private static List<JsonNode> childrenList(JsonNode _node) {
        List<JsonNode> ret = new ArrayList<JsonNode>();
        for(int i = 0; i < _node.size(); ++i) {
            ret.add(_node.get(i));
        }
        return ret;
    }
    
    private static void readAliasFile(IResourceResolver _resource, Map<String, Set<String>> _tempReadingMap) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        
        // only read .json files whose name has more than two dot-separated parts
        String[] parts = _resource.getName().split("[.]");
        if(parts.length > NUMBER_OF_FILE_NAME_PART && "json".equalsIgnoreCase(parts[parts.length - 1])) {
            // The whole text is normalized before parsing. Each element of "aliases" carries an
            // "id" and an "aliasNames" array, and every alias name is mapped to that id.
            String aliasesJson = NameUtils.normalize(_resource.toString(StandardCharsets.UTF_8));
            JsonNode aliases = mapper.readTree(aliasesJson).get("aliases");
            childrenList(aliases).parallelStream().forEach(_node -> {
                String pk = _node.get("id").asText();
                childrenList(_node.get("aliasNames")).parallelStream().forEach(_alias -> {
                    addAlias(_alias.asText(), pk, _tempReadingMap);
                });
            });
        }
    }
    
    private static void addAlias(String _alias, String _target, Map<String, Set<String>> _tempReadingMap) {
        // Keys use the diacritics-free form, so get only finds a name that was normalized the same
        // way.
        String nlcalias = NameUtils.normalizeDiacritics(_alias);
        _tempReadingMap.computeIfAbsent(nlcalias, _obj -> ConcurrentHashMap.newKeySet()).add(_target);
    }
    
    public int aliasCount() {
        return m_map.size();
    }
    
    @Override
    public List<String> get(String _normalizedName) {
        // Null or empty names, and names with no entry, get a new empty list; a hit returns the
        // stored list itself.
        List<String> res = null;
        if(null != _normalizedName && !_normalizedName.isEmpty()) {
            res = m_map.get(_normalizedName);
        }
        if(null == res) {
            res = new ArrayList<String>();
        }
        return res;
    }
    
    public void mappedFeatures(Consumer<String> _consumer) {
        // Collects into a set so each id reaches the consumer once, even when several aliases map
        // to it. The consumer sees ids in HashSet order, not sorted.
        Set<String> uniqueFeatures = new HashSet<>();
        m_map.forEach((_key, _list) -> {
            _list.forEach(_obj -> uniqueFeatures.add(_obj));
        });
        uniqueFeatures.forEach(_consumer);
    }

}
