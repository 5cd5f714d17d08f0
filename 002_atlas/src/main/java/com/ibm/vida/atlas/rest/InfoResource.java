/*
 * Serves GET /info as JSON. The version and commit are read from the web application's manifest
 * when it exists, and the placeholders "Version" and "Commit" remain otherwise. The handler adds
 * JVM heap figures and the active coder id from the core, and wraps everything in a ServiceInfo.
 * An IOException while reading the manifest is logged at info level and does not fail the
 * response.
 */
package com.ibm.vida.atlas.rest;

import com.ibm.vida.atlas.AtlasCore;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Attributes.Name;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides an Atlas service endpoint to return information on this service such as its version, active coders,
 * environment, etc.
 */
@Path("/info")
public class InfoResource {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(InfoResource.class);
    /**
     * A custom main-attribute key in the manifest. Attributes.Name matching ignores case.
     */
    private static final Name ATLAS_COMMIT = new Name("atlas_commit");

    /**
     * Supplied through the constructor and used only to look up the coder id on each request.
     */
    private final AtlasCore m_core;
    
    public InfoResource(AtlasCore _core) {
        m_core = _core;
    }
    
    /**
     * Responds with information about the atlas service such as the version, deployment environment, active coding
     * libraries, etc.
     * 
     * @param _context
     *            the servlet context
     * @return the response
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getInfo(@Context ServletContext _context) {
        // totalMemory is the heap the JVM currently holds, not its maximum. For example, 512 MB
        // total with 200 MB free reports 312 MB used, and the total is what goes into
        // ServiceInfo's availableMemory field.
        Runtime rt = Runtime.getRuntime();
        long totalMem = rt.totalMemory();
        long usedMem = totalMem - rt.freeMemory();
        String version = "Version";
        String commit = "Commit";
        
        // getResourceAsStream returns null when the manifest is absent. The placeholders then go
        // out unchanged.
        InputStream inputStream = _context.getResourceAsStream("/META-INF/MANIFEST.MF");
        if (inputStream != null) {
            // Try-with-resources on an existing variable closes the stream even when parsing
            // throws.
            try (inputStream) {
                Manifest manifest = new Manifest(inputStream);
                Attributes attrs = manifest.getMainAttributes();
                if (attrs != null) {
                    version = updateVersion(version, attrs);
                    commit = updateCommit(commit, attrs);
                }
            } catch (IOException e) {
                LOGGER.info("Exception reading manifest file", e);
            }
        }

        // The environment is always empty and postal always true here.
        ServiceInfo serviceInfo = new ServiceInfo("Atlas", version, commit, getCoders(), "", true, totalMem, usedMem);
        return Response.ok().entity(serviceInfo).build();
    }

    /**
     * Returns the attribute's value when the key is present, and the given default otherwise.
     */
    private static String updateCommit(String _commit, Attributes _attrs) {
        String commit = _commit;
        if (_attrs.containsKey(ATLAS_COMMIT)) {
            commit = _attrs.getValue(ATLAS_COMMIT);
        }
        return commit;
    }

    private static String updateVersion(String _version, Attributes _attrs) {
        String version = _version;
        if (_attrs.containsKey(Name.IMPLEMENTATION_VERSION)) {
            version = _attrs.getValue(Name.IMPLEMENTATION_VERSION);
        }
        return version;
    }

    /**
     * A fresh map is built per request with the single key "world".
     */
    private Map<String, String> getCoders() {
        Map<String, String> map = new HashMap<>();
        map.put("world", m_core.getCoder().getId());
        return map;
    }
}
