package com.ibm.vida.atlas.persist.util;

import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Allows us to abstract how we access resources via name.
 */
public interface IResourceResolver {

    /**
     * Get the name of this resource
     * 
     * @return resource name
     */
    String getName();

    /**
     * Does the named resource exist?
     * 
     * @return true if the resource exists
     */
    boolean exists();

    /**
     * Resolve a sub-path to a new resource.
     * 
     * @param _name the resource name
     * @return  a new resource. This resource may not exist, use {@link #exists()}
     */
    IResourceResolver resolve(String _name);

    /**
     * Resolve this resource to a list of sub resources.
     * 
     * @return the descriptors
     */
    IResourceResolver[] listResources();

    /**
     * Get the input stream
     * 
     * @return the input stream, which you have to close yourself.
     */
    InputStream getInputStream();

    /**
     * Load this resource as text given a character encoding
     * 
     * @param _encoding the encoding of the resource
     * @return the resource as text
     */
    String toString(Charset _encoding);
}
