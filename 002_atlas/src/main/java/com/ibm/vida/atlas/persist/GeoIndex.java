package com.ibm.vida.atlas.persist;

import com.ibm.vida.atlas.persist.docs.IGeoDoc;
import com.ibm.vida.atlas.persist.hit.HitData;
import com.ibm.vida.atlas.persist.hit.HitMatchInfo;
import com.ibm.vida.atlas.persist.hit.MatchType;
import com.ibm.vida.atlas.persist.hit.MatchTypesComparator;
import com.ibm.vida.atlas.persist.hit.RootPath;
import com.ibm.vida.atlas.persist.pb.USCityPopulationReader;
import com.ibm.vida.atlas.resolve.Feature;
import com.ibm.vida.atlas.struct.geo.GeoLevel;
import com.ibm.vida.atlas.struct.geo.LatLong;
import com.ibm.vida.atlas.struct.geo.PolyRef;
import com.ibm.vida.atlas.utils.NameUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Index of geo docs by key. Names map in two levels: diacritics-free name, then name with
 * diacritics kept, then the set of doc ids.
 */
public class GeoIndex {

	private static final Logger LOGGER = LoggerFactory.getLogger(GeoIndex.class);
	
	private final Map<String, IGeoDoc> m_idToGeoDocMap = new ConcurrentHashMap<String, IGeoDoc>();
	private final Map<String, Map<String, Set<String>>> m_nameToIdMap;
	private final Map<String, IGeoDoc> m_ccToContinents = new ConcurrentHashMap<String, IGeoDoc>();

	public GeoIndex() {
	    m_nameToIdMap = new ConcurrentHashMap<String, Map<String, Set<String>>>();
	}
	
	/**
	 * Only docs added before this call get search terms. The sorting pass must run after
	 * createSearchTerms, which fills the sets it sorts.
	 */
	public void init(USCityPopulationReader _usCityPopulationReader) {
		// fill the name-to-id map from the doc names
		createSearchTerms();
		
		// evaluate the name count of every doc
		m_idToGeoDocMap.values().stream()
			.forEach(IGeoDoc::getNameCnt);
		
		// replace each id set by a sorted one
		m_nameToIdMap.entrySet().forEach(_entry ->
			_entry.getValue().entrySet().forEach(_idEntry -> {
				// The LinkedHashSet keeps the sorted order, e.g. {"b","a"} iterates as "a","b", so
				// match ids and hits come out in a stable order.
				Set<String> sortedIds = new LinkedHashSet<String>();
				sortedIds.addAll(_idEntry.getValue().stream().sorted().collect(Collectors.toList()));
				// Putting to an existing key while iterating is allowed, because ConcurrentHashMap
				// iterators are weakly consistent.
				_entry.getValue().put(_idEntry.getKey(), sortedIds);
			})
		);
		
		// US city population data
		if (_usCityPopulationReader != null) {
			Set<String> unmappedEntries = initUSCityPopulation(_usCityPopulationReader.read());
			if (!unmappedEntries.isEmpty()) {
				LOGGER.warn("{} US cities not found for population data: {}.", unmappedEntries.size(), unmappedEntries.toString());
			}
		}
	}	
	
	/**
	 * Update the geo index with the US City Population data.
	 * 
	 * @param _usCityPopulation A map of US GeoId and the population value
	 * @return A set of US GeoIds that do not have corresponding US City information in the index.
	 */
	public Set<String> initUSCityPopulation(Map<String, Integer> _usCityPopulation) {
		// The stream is parallel, so a concurrent map collects the unmatched ids. Only its keys
		// are used.
		ConcurrentHashMap<String, Object> tempMap = new ConcurrentHashMap<>();
		_usCityPopulation.entrySet().parallelStream().forEach(_entry -> {
			if (m_idToGeoDocMap.containsKey(_entry.getKey())) {
				m_idToGeoDocMap.get(_entry.getKey()).setPopulation(_entry.getValue());
			} else {
				tempMap.put(_entry.getKey(), _entry.getValue());
			}
		});
		// Returns a live key-set view of the temporary map.
		return tempMap.keySet();
	}
	
	/*
	 *	Basic functions to access the docs
	 */
	
	/**
	 * Add a geoDoc to the index
	 */
	public void add(IGeoDoc _item) {
		m_idToGeoDocMap.put(_item.getKey(), _item);
	}
	
	/**
	 * Set a parent for a given child geoDoc
	 */
	public void setParentDoc(IGeoDoc _child, IGeoDoc _parent) {
		_child.setParent(_parent);
	}
	
	public int size() {
		return m_idToGeoDocMap.size();
	}
	
	public IGeoDoc get(String id) {
		if(id == null) return null;
		return m_idToGeoDocMap.get(id);
	}
	
	public Map<String, IGeoDoc> getIndex() {
		return m_idToGeoDocMap;
	}
	
	public List<String> getFullNameList(Predicate<? super IGeoDoc> _predicate) {
		return  m_idToGeoDocMap.values().stream()
				.filter(_predicate)
				.filter(_doc ->  _doc.getFullName() != null)
				.map(_doc -> _doc.getFullName())
				.collect(Collectors.toList());
	}
	
	/*
	 *	Building-up the search terms
	 */
	
	protected void createSearchTerms() {
		long start = System.currentTimeMillis();	// used in logger msg
		Iterator<IGeoDoc> it = m_idToGeoDocMap.values().iterator();
		while(it.hasNext()) {
			IGeoDoc item = it.next();
			// A doc whose name normalizes to empty makes addSearchTerm throw, which stops init.
			addSearchTerm(NameUtils.normalize(item.getName()), item.getKey());
		}
		LOGGER.debug("Created Search Terms in {} msec", System.currentTimeMillis() - start);
	}
	
	/**
	 * Throws on a null key or on a name that is empty in either normalized form.
	 */
	protected void addSearchTerm(String _term, String _pbKey) {
		if(_pbKey == null)
			throw new IllegalArgumentException("Cannot add null indices to map");
		String excludeDiacriticName = NameUtils.normalizeDiacritics(_term);
		if(excludeDiacriticName == null || excludeDiacriticName.length() == 0)
			throw new IllegalArgumentException("Cannot add empty name( exclude diacritics ) to map");
		
		String includeDiacriticName = NameUtils.normalizeKey(_term);
		if(includeDiacriticName == null || includeDiacriticName.length() == 0)
			throw new IllegalArgumentException("Cannot add empty name( include diacritics ) to map");
		
		Map<String, Set<String>> excludeDiacriticNameEntry =
				m_nameToIdMap.computeIfAbsent(excludeDiacriticName, _obj -> new ConcurrentHashMap<>());
		
		Set<String> includeDiacriticNameEntry =
				excludeDiacriticNameEntry.computeIfAbsent(includeDiacriticName, _obj -> ConcurrentHashMap.newKeySet());
		
		includeDiacriticNameEntry.add(_pbKey);	// note: with the above ".computeIfAbsent"; we don't need to do ".keySet().contains(_pbKey)" first
	}

	/*
	 * Search
	 */

	protected List<FeatureItem> getFeatureItems(Feature _feature, IAliasDB _aliasDB) {
		List<FeatureItem> featureItems = new ArrayList<FeatureItem>();
		for (String name : _feature.getNames()) {
			// add feature item for this name component
			FeatureItem featureItem = new FeatureItem(name);
			featureItems.add(featureItem);

			// ----------------------------------------------------------------------------
			// initialize possible ids matching the name component
			Map<String, Set<String>> excludeDiacriticsEntry = m_nameToIdMap.get(featureItem.getExcludeDiacriticsName());

			if (excludeDiacriticsEntry != null) {
				excludeDiacriticsEntry.entrySet().forEach(_entry -> {
					// first add the ids matching with included diacritics
					if (_entry.getKey().equals(featureItem.getIncludeDiacriticsName()))
						featureItem.addOrUpdateMatchIds(_entry.getValue(), MatchType.INCLUDE_DIACRICTICS);
				});

				excludeDiacriticsEntry.entrySet().forEach(_entry -> {
					// add the ids matching without diacritics.
					// FeatureItem automatically avoids duplicates, and treats the previous added ids 
					// with best match type as best matches & not override them with match type of no diacritics
					featureItem.addOrUpdateMatchIds(_entry.getValue(), MatchType.EXCLUDE_DIACRICTICS);
				});
			}
			
			// An id already matched by name with a lower-valued type keeps that type.
			if (_aliasDB != null) {
				List<String> ids = _aliasDB.get(featureItem.getExcludeDiacriticsName());
				if (!ids.isEmpty()) {
					featureItem.addOrUpdateMatchIds(ids, MatchType.BY_ALIAS);
				}
			}
		}
		return featureItems;
	}
	
	/**
	 * A national doc without a parent climbs to its continent through its country code. Any other
	 * doc without a parent ends the chain.
	 */
	private IGeoDoc getParentDoc(IGeoDoc _doc) {
		if (_doc == null)
			return null;
		
		if (_doc.getParent() != null) {
			return _doc.getParent();
		} else if (_doc.getLevel() == GeoLevel.national) {
			return m_ccToContinents.get(_doc.getCountryCode());
		} else {
			return null;
		}
	}	
	
	/**
	 * Given a geoId as a possible first MatchId in the match list, 
	 * <br>get list of possible combined MatchIds by matching to each FeatureItem. 
	 * <br>Each possible MatchIds list represent a different combination of matching ids.
	 * <br>Each possible MatchIds is ordered on the first column to start with the compared geoId, 
	 * <br>followed by the rest of the MatchIds
	 */
	protected List<List<String>> possibleCombinedMatchIds(String _id, List<FeatureItem> _featureItems, int _featureItemIdx) {
		// Recursive. Each item at _featureItemIdx and beyond must match some ancestor of the
		// previous id, otherwise the result is empty. Example: leaf c has ancestors r and n, item
		// 0 matches r and item 1 matches n, giving [[c, r, n]]. Ancestors are gathered in a
		// HashSet, so the order of the alternatives is not defined.
		List<List<String>> ret = new ArrayList<List<String>>();
		
		if (_featureItemIdx == _featureItems.size()) {
			// Reached the end of featureItems 
			List<String> possibleIds = new ArrayList<String>();
			possibleIds.add(_id);
			ret.add(possibleIds);		// append the one possible match, which is the given _id
		} else if (_featureItemIdx < _featureItems.size()) {
			Set<String> ancestorIds = new HashSet<String>();
			IGeoDoc doc = getParentDoc(get(_id));
			while (doc != null) {
				String aid = doc.getKey();
				if (_featureItems.get(_featureItemIdx).getMatchIds().contains(aid))
					ancestorIds.add(aid);
				doc = getParentDoc(doc);
			}
			
			for (String aid: ancestorIds) {
				for (List<String> ids : possibleCombinedMatchIds(aid, _featureItems, _featureItemIdx + 1)) {
					List<String> possibleIds = new ArrayList<String>();
					possibleIds.add(_id);
					possibleIds.addAll(ids);
					ret.add(possibleIds);
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Given a list of possible combined MatchIds, return the idx of the best matching 
	 * list of MatchIds based on the MatchType 
	 * 
	 * @param _possibleCombinedMatchIds a list of possible combined MatchIds
	 * @return the index of the list of MatchIds in _possibleCombinedMatchIds that has the best match
	 */
	protected int bestCombinedMatchIds(HitMatchInfo _info, List<List<String>> _possibleCombinedMatchIds, List<FeatureItem> _featureItems) {
		// Position i of an id list is paired with feature item i, so _featureItems must start with
		// the leaf item.
		List<List<MatchType>> possibleCombinedMatchTypes = _possibleCombinedMatchIds.stream()
			.map(_idList -> {
				return IntStream.range(0, _idList.size())
						.mapToObj(_idx -> _featureItems.get(_idx).getMatchType(_idList.get(_idx)))
						.collect(Collectors.toList());
			}).collect(Collectors.toList());

		// When two lists compare equal, min keeps the earlier one.
		IntStream intStream = IntStream.range(0, possibleCombinedMatchTypes.size());
		int idx = intStream.mapToObj(_idx -> new AbstractMap.SimpleEntry<Integer, List<MatchType>>(_idx, possibleCombinedMatchTypes.get(_idx)))
			.min(Comparator.comparing(AbstractMap.SimpleEntry::getValue, new MatchTypesComparator()))
			.map(AbstractMap.SimpleEntry::getKey)
			.orElse(-1);
		intStream.close();
		
		// add the best match type
		for (int i = 0; idx >= 0 && i < _possibleCombinedMatchIds.get(idx).size(); i++) {
			_info.add(_possibleCombinedMatchIds.get(idx).get(i), possibleCombinedMatchTypes.get(idx).get(i));
		}
		
		return idx;
	}
	
	/**
	 * compose a list of possible combined MatchIds by matching all feature components up to the root 
	 * of the feature including the leaf name component of the feature. 
	 * 
	 * It searches each name component over all possible matched ids for the name component and 
	 * chooses the parent id with the best match type
	 */
	protected List<HitMatchInfo> search(Feature _feature, IAliasDB _aliasDB) {
		List<HitMatchInfo> hits = new ArrayList<HitMatchInfo>();
		
		// one feature item per name component of the feature, with its
		// diacritics variants and matching ids
		List<FeatureItem> featureItems = getFeatureItems(_feature, _aliasDB);
		
		// The primary matching FeatureItem name is the leaf name component of the _feature (the first feature item)
		FeatureItem leafFeatureItem = featureItems.get(0);
		
		// For each possible match id of the primary feature item (leaf component)
		for(String id : leafFeatureItem.getMatchIds()) {
			
			// For each of the leaf match id, try to compose a list for this leaf match id by  
			// iterate over the other feature name components and match each with  
			// each of the match ids until the root
			// With an alias db, name components without any match ids are skipped
			List<FeatureItem> filterFeatureItems = filterFeatureItems(featureItems, id, _aliasDB != null);			
			// With a single name, the filtered list is empty and the result is [[id]], so every
			// leaf id becomes a hit.
			List<List<String>> possibleIds = possibleCombinedMatchIds(id, filterFeatureItems, 0);
			
			// if there no possible matches, we skip adding this id to the list of hits
			if (possibleIds.isEmpty())
				continue;
			
			// Add new hit match info object with the primary name match as the hit id
			// We will choose the best list of match ids from the composed list and add them to the 
			// new added hit
			HitMatchInfo hitInfo = new HitMatchInfo(_feature, id);
			
			List<FeatureItem> matchedFeatureItems = new ArrayList<FeatureItem>();
			// The leaf goes first so that positions line up with the id lists, which start with
			// the leaf id.
			matchedFeatureItems.add(featureItems.get(0));	// add the leaf name (first feature Item)
			matchedFeatureItems.addAll(filterFeatureItems);	// add rest of feature Items
			bestCombinedMatchIds(hitInfo, possibleIds, matchedFeatureItems);
			
			hits.add(hitInfo);
		}

		LOGGER.debug("Searching index for {} returned {} hits", _feature.getCaption(), hits.size());
		
		return hits;
	}	
	
	/**
	 * Example: for names [zip, city, state] and a postal hit, only [state] is kept. Without an
	 * alias db, an item with no match ids is kept, which leaves that leaf id with no combinations.
	 */
	private List<FeatureItem> filterFeatureItems(List<FeatureItem> _featureItems, String _id, boolean _idBasedAlias) {
	    List<FeatureItem> filterFeatureItems = new ArrayList<FeatureItem>();
	    if(_featureItems.size() <= 1) {
	        return filterFeatureItems;
	    }
	    
	    // remove child name component 
		if (get(_id).getLevel() != null && get(_id).getLevel().isPostal) {
			// special rule: if the matched id is a postal, only the last
			//				 name component of the feature is matched
			filterFeatureItems.add(_featureItems.get(_featureItems.size() - 1));
		} else {
			for(int i=1; i<_featureItems.size(); ++i) {
                if(!_idBasedAlias || !_featureItems.get(i).getMatchIds().isEmpty()) {
                    filterFeatureItems.add(_featureItems.get(i));
                }
			}
		}
		return filterFeatureItems;
	}
	
	/**
	 * Search the geo index using a feature name 
	 * @return a list of matched feature's root paths that are composed of HitData nodes.
	 */
	public List<RootPath> getFeatureRootPaths(Feature _name, IAliasDB _aliasDB, String _hitDataIdPrefix) {
		// extract gives null for an id missing from the index, so the list can hold nulls.
		return search(_name, _aliasDB).stream()
				.map(_hitInfo -> extract(_hitInfo, _hitDataIdPrefix))
				.collect(Collectors.toList());
	}

	/**
	 * This method composes a path of hit nodes from  the geo index using a HitInfo 
	 * 
	 * @return a RootPath from the hitInfo object
	 */
	private RootPath extract(HitMatchInfo _info, String _hitDataIdPrefix) {
		IGeoDoc item = get(_info.getHitId());
		if (item == null)
			return null;
		
		// continent of the hit's country
		String continent = getContinentName(item);

		// find hit root path
		RootPath result = new RootPath();
		HitData node = new HitData(getHitDataId(item, _hitDataIdPrefix))
			.setMatchInfo(_info)
			.setName(item.getName())
			.setContinent(continent)
			.setFullName(item.getFullName())
			.setNameCnt(item.getNameCnt())
			.setPopulation(item.getPopulation())
			.setCenter(new LatLong(item.getCenter()))
			.setPolyRef(new PolyRef(
						item.getKey(),
						item.getLevel(),
						item.getBBox(),
						item.getTileSetRef(),
						item.getFid()));
		result.append(node);

		// Only the leaf node carries match info, population and geometry. Ancestors get the name,
		// the leaf's continent and their full name, and are prepended so the root comes first.
		while (item.getParent() != null) {
			item = item.getParent();
			result.prepend(
					new HitData(getHitDataId(item, _hitDataIdPrefix))
					.setName(item.getName())
					.setContinent(continent)
					.setFullName(item.getFullName())
			);
		}
		return result;
	}
	
	public String getContinentName(IGeoDoc _item) {
		IGeoDoc continent = m_ccToContinents.get(_item.getCountryCode());
		return continent != null ? continent.getName() : null;
	}
	
	/**
	 * Null arguments are ignored.
	 */
	public void setContinentMapping(String _cc, IGeoDoc _continent) {
		if(_cc != null && _continent != null)
			m_ccToContinents.put(_cc, _continent);
	}
	
	/**
	 * For example, prefix "x-" and key "K" give "x-K".
	 */
	private static String getHitDataId(IGeoDoc _item, String _hitDataIdPrefix) {

		if (_hitDataIdPrefix != null) {
			return _hitDataIdPrefix + _item.getKey();
		}
		else {
			return _item.getKey();
		}
	}
}
