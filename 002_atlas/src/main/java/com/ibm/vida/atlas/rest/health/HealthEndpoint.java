/*
 * Serves three XML health reports under /health: a coder-reported item, a quick memory report, and
 * a detail report that runs real V1 resolve queries. For the detail report, five location sets are
 * built from the coder's geo index and each becomes a PostPayload. Each payload goes to the V1
 * resource's resolve method with a request wrapper that adds noRateLimit. Every query adds one
 * item to a shared Health, so a single failed query makes the whole report unhealthy. All three
 * endpoints answer HTTP 200, so health shows only in the body.
 */
package com.ibm.vida.atlas.rest.health;

import com.ibm.vida.atlas.AtlasCore;
import com.ibm.vida.atlas.coders.pb.PBStaticPolyCoder;
import com.ibm.vida.atlas.persist.docs.IGeoDoc;
import com.ibm.vida.atlas.rest.v1.AtlasV1Resource;
import com.ibm.vida.atlas.rest.v1.PostPayload;
import com.ibm.vida.atlas.rest.v2.Resource;
import com.ibm.vida.atlas.struct.geo.GeoLevel;
import com.ibm.vida.atlas.struct.health.HealthStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/health")
public class HealthEndpoint {
    private static final Logger LOGGER = LoggerFactory.getLogger(Resource.class);

    /**
     * One labelled set of locations to resolve, holding the number of matching full names and a
     * Location tree rebuilt from them.
     */
    static class HealthCheckLocations {
        private String m_desc;
        private int m_cnt;
        private List<PostPayload.Location> m_locations;

        HealthCheckLocations(AtlasCore _core, String _desc, Predicate<IGeoDoc> _predicate) {
            m_desc = _desc;
            // turn the matching geodocs into Location objects...
            PBStaticPolyCoder coder = (PBStaticPolyCoder)_core.getCoder();
            // The cast requires the core's coder to be a PBStaticPolyCoder; the index returns the
            // full name of every document the predicate accepts.
            List<String> names = coder.getGeoIndex().getFullNameList(_predicate);
            m_cnt = names.size();
            m_locations = new ArrayList<>();
            // The split is copied into an ArrayList because addToLocation removes elements, and
            // the fixed-size list from Arrays.asList would throw on removal.
            names.forEach( _name -> addToLocation(m_locations, new ArrayList<>(Arrays.asList(_name.split("@")))));
        }

        /**
         * Takes the last name as the topmost node, finds or creates it by name, then recurses into
         * its children with the rest, consuming the list. Example: a@b@c then d@b@c give one c
         * node holding one b node with children a and d. PostPayload.flatLocation turns this back
         * into leaf-first paths [a, b, c] and [d, b, c]. An empty list adds nothing.
         */
        void addToLocation(List<PostPayload.Location> _locations, ArrayList<String> _list) {
            if (! _list.isEmpty()) {
                String parentName = _list.get(_list.size()-1);
                _list.remove(_list.size()-1);
                PostPayload.Location parentLocation = _locations.stream()
                        .filter( _entry -> _entry.getName().equals(parentName))
                        .findFirst().orElse(null);
                if (parentLocation == null) {
                    parentLocation = new PostPayload.Location();
                    parentLocation.setName(parentName);
                    _locations.add(parentLocation);
                }
                if (! _list.isEmpty()) {
                    if (parentLocation.getChildren() == null) {
                        parentLocation.setChildren(new ArrayList<>());
                    }
                    addToLocation(parentLocation.getChildren(), _list);
                }
            }
        }
    }

    private AtlasCore m_core;


    public HealthEndpoint(AtlasCore _core) {
        m_core = _core;
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    public Response health(@Context HttpServletRequest _request) {
        LOGGER.debug("Processing /health request");
        Health health = new Health();
        try {
            // Any exception from the coder becomes an unhealthy "atlas" item carrying the
            // exception message, not an error response.
            health.addItem(m_core.getCoder().getHealth());
        }
        catch (Exception e) {
            LOGGER.error("Processing /health request failed: {}", e);
            health.addItem("atlas", HealthStatus.unhealthy, e.getMessage());
        }
        return Response.ok().entity( health ).build();
    }

    /*
     * Return only memory usage with a fixed "healthy" status
     */
    @GET
    @Path("/quick")
    @Produces(MediaType.APPLICATION_XML)
    public Response quickHealth(@Context HttpServletRequest _request) {
        LOGGER.debug("Processing /health/quick request");
        Health quickHealth = new Health();
        // Status is fixed as healthy; the details are null when the memory figures cannot be read.
        quickHealth.addItem("atlas", HealthStatus.healthy, getMemoryUsage());
        return Response.ok().entity( quickHealth ).build();
    }


    /**
     * Heap figures are in bytes: used is total minus free, and unallocated is max minus total.
     * With max 4096, total 1024 and free 256 it reports used=768, free=256, unallocated=3072.
     * Returns null after logging if reading them throws.
     */
    private static String getMemoryUsage() {
        try {
            long max = Runtime.getRuntime().maxMemory();
            // the amount of memory that the JVM has obtained from the operating system
            long total = Runtime.getRuntime().totalMemory();
            long free = Runtime.getRuntime().freeMemory();
            return String.format("used=%d, free=%d, unallocated=%d, maxMemory=%d, totalMemory=%d",
                    (total-free), free, (max-total), max, total);
        }
        catch (Exception e) {
            LOGGER.error("Exception obtaining memory usage", e);
        }
        return null;
    }

    /**
     * The five sets are rebuilt from the geo index on every detail request, and their order here
     * is the order of the report items.
     */
    private List<HealthCheckLocations> getHealthCheckLocations() {
        List<HealthCheckLocations> healthcheckLocations = new ArrayList<>();
        healthcheckLocations.add(new HealthCheckLocations(m_core, "all national features",
                _doc -> _doc.getLevel() == GeoLevel.national));
        healthcheckLocations.add(new HealthCheckLocations(m_core, "all admin1 features",
                _doc -> _doc.getLevel() == GeoLevel.admin1));
        healthcheckLocations.add(new HealthCheckLocations(m_core, "all GB postcodes",
                _doc -> _doc.getLevel().isPostal && "GB".equalsIgnoreCase(_doc.getCountryCode())));
        healthcheckLocations.add(new HealthCheckLocations(m_core, "all US postcodes",
                _doc -> _doc.getLevel().isPostal && "US".equalsIgnoreCase(_doc.getCountryCode())));
        healthcheckLocations.add(new HealthCheckLocations(m_core, "all US admin features",
                _doc -> ! _doc.getLevel().isPostal && "US".equalsIgnoreCase(_doc.getCountryCode())));
        return healthcheckLocations;
    }

    /**
     * These flags send AtlasV1Resource.resolveImpl to its local resolver branch: useMapBoxPB is
     * true and useSMv1 false, so the SmarterMaps branches are skipped whatever the switch state.
     */
    private static PostPayload createPayload(HealthCheckLocations _hcLocations) {
        PostPayload payload = new PostPayload();
        payload.setLocationSet(_hcLocations.m_locations);
        payload.setConfidence(0.01f);
        payload.setUseSMv1(false);
        payload.setUseMapBoxPB(true);
        payload.setType("data.region");
        return payload;
    }

    /*
     * Runs a V1 API query for the given locations and records its status and timing.
     */
    private long detailQuery(HttpServletRequest _request, Health _health, HealthCheckLocations _hcLocations) {
        String title = "V1 API Request";
        long time = 0;
        try {
            long startTime = System.currentTimeMillis();
            /*
             * Flag the following request for "/health/detail" so it is not rate limited
             */
            Map<String, String[]> parameters = new HashMap<>(_request.getParameterMap());
            parameters.put("noRateLimit", new String[] {"true"});
            HttpServletRequest request = new HttpServletRequestWrapper(_request) {
                @Override
                public Map<String, String[]> getParameterMap() {
                    return parameters;
                }
            };
            // The first registered REST endpoint must be the V1 resource; any other type raises
            // ClassCastException, which the catch records as unhealthy.
            AtlasV1Resource v1Resource = (AtlasV1Resource)m_core.getRestEndPoints()[0];
            Response response = v1Resource.resolve(request, createPayload(_hcLocations));
            time = System.currentTimeMillis() - startTime;          
            String msg = String.format("Processed %s ( %d locations ) in %d ms. JVM memory usage after processing queries: %s",
                        _hcLocations.m_desc, _hcLocations.m_cnt, time, getMemoryUsage());
            // Only status 200 counts as healthy; a 400 or 404 from the V1 resource is recorded as
            // unhealthy with the same message.
            if (response.getStatusInfo().getStatusCode() == Response.Status.OK.getStatusCode()) {
                _health.addItem(title, HealthStatus.healthy, msg);
            }
            else {
                _health.addItem(title, HealthStatus.unhealthy, msg);
            }
        }
        catch (Exception e) {
            LOGGER.error("Processing /health/detail request failed: {}", e);
            _health.addItem(title, HealthStatus.unhealthy, e.getMessage());
        }
        // Elapsed milliseconds of the resolve call, or 0 when an exception came first.
        return time;
    }

    @GET
    @Path("/detail")
    @Produces(MediaType.APPLICATION_XML)
    public Response detailHealth(@Context HttpServletRequest _request) {
        LOGGER.debug("Processing /health/detail request");
        Health detailHealth = new Health();
        // This first item is always healthy, so the overall status starts healthy and only a
        // failed query can turn it unhealthy.
        detailHealth.addItem("JVM memory usage before processing queries", HealthStatus.healthy,
                getMemoryUsage());
        getHealthCheckLocations().forEach( _hcLocations -> detailQuery(_request, detailHealth, _hcLocations));
        LOGGER.debug("Completed /health/detail request");
        return Response.ok().entity( detailHealth ).build();
    }
}
