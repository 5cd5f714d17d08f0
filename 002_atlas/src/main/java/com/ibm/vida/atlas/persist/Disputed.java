/*
 * Rewrites the full names of resolver hits according to a JSON table of disputed names. init
 * parses the resource into a nested map of context, then hit full name, then field, then
 * replacement value. process walks every hit list of a response under the "all" context and
 * replaces a hit's full name in place when its entry has a "fullName" field. Without a readable
 * resource, or before init, the table stays null and responses pass through unchanged.
 */
package com.ibm.vida.atlas.persist;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.vida.atlas.persist.hit.HitData;
import com.ibm.vida.atlas.persist.util.IResourceResolver;
import com.ibm.vida.atlas.resolve.ResolverResponse;
import com.ibm.vida.atlas.utils.NameUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Disputed {

	private static final Logger LOGGER = LoggerFactory.getLogger(Disputed.class);
	
	protected IResourceResolver m_resource;
	protected Map<String, Map<String, Map<String, String>>> m_disputes;
	
	public Disputed(IResourceResolver _resource) {
		m_resource = _resource;
	}
	

	public void init() throws IOException {
		if(m_resource != null && m_resource.exists()) {
			String content = NameUtils.normalize(m_resource.toString(StandardCharsets.UTF_8));
			ObjectMapper mapper = new ObjectMapper();
			m_disputes = mapper.readValue(content, new TypeReference<Map<String, Map<String, Map<String, String>>>>() {});
		}
		LOGGER.info("Disputed territories read.");
	}
	
	
	public ResolverResponse process(ResolverResponse _response) {
		processList(_response, "all");
		// Returns the same response object that was passed in, changed in place.
		return _response;
	}
	

	protected void processList(ResolverResponse _response, String _context) {
		if((m_disputes != null) && m_disputes.containsKey(_context)) {
			Map<String, Map<String, String>> disputes = m_disputes.get(_context);
			for(List<HitData> hits : _response.getResponse().values()) {
				for(HitData hit : hits) {
					replaceFullNameIfNeeded(hit, disputes);
				}
			}
		}
	}
	
	/**
	 * A hit's full name is compared with the table keys exactly. An entry without a "fullName"
	 * field leaves the hit unchanged.
	 */
	private void replaceFullNameIfNeeded(HitData _hit, Map<String, Map<String, String>> _disputes) {
		if(_disputes.containsKey(_hit.getFullName())) {
			LOGGER.debug("Response contains disputed item {}", _hit.getFullName());
			Map<String, String> replace = _disputes.get(_hit.getFullName());
			if(replace.containsKey("fullName")) {
				_hit.setFullName(replace.get("fullName"));
			}
		}
	}

}
