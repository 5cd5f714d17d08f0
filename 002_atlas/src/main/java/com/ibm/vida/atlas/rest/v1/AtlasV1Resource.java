/*
 * Handles the V1 POST resolve API and sends each request either to the SmarterMaps handler or to
 * the local resolver. The choice depends on the payload's flags and on the offline polygon switch
 * state, read once from configuration at construction. resolveImpl returns a ResponseProvider, an
 * entity and status pair, which resolve turns into the JAX-RS Response. On the local path the
 * location tree is flattened and its names normalized into unique features, the Resolver is
 * queried once, and the result is wrapped in AtlasV1Response.
 */
package com.ibm.vida.atlas.rest.v1;

import static com.ibm.vida.atlas.api.config.OfflinePolygonSwitchState.OFF;
import static com.ibm.vida.atlas.api.config.OfflinePolygonSwitchState.REQUEST;
import static com.ibm.vida.atlas.api.config.OfflinePolygonSwitchState.V1;
import static com.ibm.vida.atlas.api.config.OfflinePolygonSwitchState.V2;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;
import static javax.ws.rs.core.Response.Status.OK;

import com.ibm.vida.atlas.AtlasCore;
import com.ibm.vida.atlas.api.config.OfflinePolygonSwitchState;
import com.ibm.vida.atlas.coders.CoderOptions;
import com.ibm.vida.atlas.compression.GZIPOutput;
import com.ibm.vida.atlas.resolve.Resolver;
import com.ibm.vida.atlas.resolve.ResolverResponse;
import com.ibm.vida.atlas.smartermaps.SMV1Handler;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/~")
public class AtlasV1Resource {
    private static final Logger LOGGER = LoggerFactory.getLogger(AtlasV1Resource.class);

    protected final AtlasCore m_core;
    private final OfflinePolygonSwitchState m_offlinePolySwitchState;
    private final SMV1Handler m_smv1Handler;

    // V1 API resource's ONLY function is to handle POST json body.
    // conditionally handles request using one of the implementations :
    // 1. SMV1Handler
    // 2. AtlasV1Resource actual implementation

    public AtlasV1Resource(AtlasCore _core) {
        m_core = _core;
        m_smv1Handler = new SMV1Handler();
        m_offlinePolySwitchState = _core.getConfig().getOffLinePolygonSwitchState();
    }

    /**
     * With no core and the switch OFF, canAccept is always false and the REQUEST branch never runs
     * unless a subclass overrides getOfflinePolygonSwitchState.
     */
    protected AtlasV1Resource() {
        m_core = null;
        m_smv1Handler = null;
        m_offlinePolySwitchState = OfflinePolygonSwitchState.OFF;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @GZIPOutput
    public Response resolve(@Context HttpServletRequest _request, @Valid PostPayload _payload) {
        return resolveImpl(_request, _payload).response();
    }

    /**
     * Branch order matters. With the switch at V2 and useSMv1 set, canAccept(V1) is false and
     * canAccept(V2) is true, so the local resolver handles it; with the switch at V1 the same
     * payload goes to SmarterMaps. A payload with only useMapBoxPB always reaches the local
     * resolver, and one with no flags falls through to reject.
     */
    ResponseProvider resolveImpl(HttpServletRequest _request, PostPayload _payload) {
        // conditionally handles request using one of the implementations :
        // 1. SMV1Handler
        // 2. AtlasV1Resource actual implementation
        if (_payload.isUseSMv1() && canAccept(V1)) {
            return handleWithSmarterMaps(_payload);
        }
        if ((_payload.isUseSMv1() && canAccept(V2)) || _payload.isUseMapBoxPB()) {
            return handleWithWaAtlas(_request,_payload);
        }
        if (_payload.isUseSMv1MapBoxPB() && (getOfflinePolygonSwitchState() == REQUEST)) {
            // sm v1 codes are enabled and useSMv1MapBoxPB flag is set.
            // Modify payload so that v1 polygon codes are ignored
                _payload.setUseMapBoxPB(true);
                _payload.setUseSMv1MapBoxPB(false);
                return handleWithSmarterMaps(_payload);

        }
        return reject(_payload);
    }

    private boolean canAccept(OfflinePolygonSwitchState _requestedPolyState) {
        // OFF refuses every mode, REQUEST accepts both V1 and V2, and V1 or V2 accepts only
        // itself.
        if (OFF == getOfflinePolygonSwitchState()) {
            return false;
        }
        return getOfflinePolygonSwitchState() == _requestedPolyState
                || getOfflinePolygonSwitchState() == REQUEST;
    }

    protected ResponseProvider handleWithSmarterMaps(PostPayload _payload) {
        // delegate to the SmarterMaps handler and wrap its response
        Response response = m_smv1Handler.handle(_payload);
        return new ResponseProvider() {
            @Override
            public Object entity() {
                return response.getEntity();
            }

            @Override
            public int status() {
                return response.getStatus();
            }};
    }

    protected ResponseProvider reject(PostPayload _payload) {
        // A request that set some handler flag but was not accepted gets 404, and one with no
        // flags gets 400; neither carries a body.
        if (_payload.isUseMapBoxPB() || _payload.isUseSMv1() || _payload.isUseSMv1MapBoxPB()) {
            return responseProvider(null, NOT_FOUND.getStatusCode());
        }
        else {
            // reject unspecified requests with 400 BAD REQUEST.
            return responseProvider(null, BAD_REQUEST.getStatusCode());
        }
    }

    protected ResponseProvider handleWithWaAtlas(HttpServletRequest _request, PostPayload _payload) {
        if (_payload.getLocationSet() == null) {
            return responseProvider(null, BAD_REQUEST.getStatusCode());
        }

        // get a flattened list of the locations based on the locationSet
        List<List<String>> v1locations = PostPayload.flatLocation(_payload.getLocationSet());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("v1 request with locations : {}", v1locations.toString());
        }

        // Get the resolver response
        CoderOptions options = getCoderOptions(_request);
        Resolver r = new Resolver(m_core.getCoder(), m_core.getAliasDB(), m_core.getDisputed(), -1);
        // Each flattened location becomes one normalized Feature or null; only the unique set goes
        // to the resolver, and AtlasV1Response maps results back to locations by index.
        AtlasV1QueryNamesNormalizer normalizer = new AtlasV1QueryNamesNormalizer(v1locations);
        ResolverResponse response = r.get(normalizer.m_features, options);
        // This path always answers 200, and a query without matches shows up through the body's
        // status field instead.
        return responseProvider(new AtlasV1Response(response, normalizer), OK.getStatusCode());
    }

   

    protected CoderOptions getCoderOptions(HttpServletRequest _request) {
        // Only the presence of an address parameter matters, whatever its value, and it is read
        // through getParameterMap, the method the health wrapper overrides.
        boolean address = _request.getParameterMap().containsKey("address");
        return new CoderOptions().setIncludeAddress(address);
    }

    protected OfflinePolygonSwitchState getOfflinePolygonSwitchState() {
        return m_offlinePolySwitchState;
    }

    interface ResponseProvider {

        Object entity();

        int status();

        /**
         * The entity is left out when null, so the 400 and 404 answers have an empty body.
         */
        default Response response() {
            Object entity = entity();
            ResponseBuilder builder = Response.status(status());
            if (entity != null) {
                builder.entity(entity);
            }
            return builder.build();
        }
    }

    protected ResponseProvider responseProvider(final Object _entity, final int _status) {
        return new ResponseProvider() {
            @Override
            public Object entity() {
                return _entity;
            }

            @Override
            public int status() {
                return _status;
            }
        };
    }
}
