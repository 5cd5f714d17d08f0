/*
 * A JAX-RS name-binding marker: only resources carrying it get GZIPWriterInterceptor applied.
 */
package com.ibm.vida.atlas.compression;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.ws.rs.NameBinding;

@NameBinding
@Retention(RetentionPolicy.RUNTIME)
public @interface GZIPOutput {}
