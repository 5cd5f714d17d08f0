/*
 * JAX-RS resource for GET /v2/{db}/resolve. It accepts only the world database, normalizes the
 * repeated q parameters, resolves the distinct features with a Resolver built from the AtlasCore's
 * components, and returns an AtlasV2Response that the serializer writes keyed by the original
 * names. Query-string flags set coder options, and the resolver status decides the cache lifetime.
 */
package com.ibm.vida.atlas.rest.v2;

import com.ibm.vida.atlas.AtlasCore;
import com.ibm.vida.atlas.coders.CoderOptions;
import com.ibm.vida.atlas.compression.GZIPOutput;
import com.ibm.vida.atlas.resolve.Resolver;
import com.ibm.vida.atlas.resolve.ResolverResponse;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v2")
public class Resource {

	private final AtlasCore m_core;

	public Resource(AtlasCore coreContext) {
		m_core = coreContext;
	}

	@GET
	@Path("{db}/resolve")
	@Produces(MediaType.APPLICATION_JSON)
	@GZIPOutput
	public Response resolve(@Context HttpServletRequest request, @PathParam("db") String db, @QueryParam("q") List<String> names) {

		// Any other database name gets a bare 404 before any resolving work is done.
		if (!AtlasCore.WORLD.equals(db)) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}

		return resolveRequest(request, names);
	}

	private Response resolveRequest(@Context HttpServletRequest request, @QueryParam("q") List<String> names) {
		CoderOptions options = getCoderOptions(request);
		// A new Resolver is built per request, from the core's coder, alias DB, disputed data and
		// rate limit.
		final Resolver r = new Resolver(m_core.getCoder(), m_core.getAliasDB(), m_core.getDisputed(), m_core.getRateLimit());

		AtlasV2QueryNamesNormalizer normalizer = new AtlasV2QueryNamesNormalizer(names);

		// Only the set of normalized features is resolved; the normalizer is kept so the
		// serializer can map results back to each raw name.
		final ResolverResponse response = r.get(normalizer.m_features, options);
		// An OK result is cacheable for 1209600 seconds (14 × 86400, i.e. 14 days); any other
		// status gets 1 second.
		final String maxAge = response.getStatus().equals(ResolverResponse.OK) ? "1209600" : "1";
		
		return Response.ok().entity(new AtlasV2Response(response, normalizer)).header("Cache-Control", "public, max-age=" + maxAge).build();
	}

	protected CoderOptions getCoderOptions(HttpServletRequest request) {
		// Only the presence of the key counts, so ?address=false still turns the option on.
		boolean address = request.getParameterMap().containsKey("address");
		boolean noRateLimit = request.getParameterMap().containsKey("noRateLimit");
		return new CoderOptions().setIncludeAddress(address).setNoRateLimit(noRateLimit);
	}

}
