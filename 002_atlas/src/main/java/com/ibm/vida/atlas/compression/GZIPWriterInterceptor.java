/*
 * Gzips response bodies for resources bound through @GZIPOutput when the request's Accept-Encoding
 * mentions gzip. aroundWriteTo checks the request headers injected at construction. On a match it
 * adds Content-Encoding: gzip, swaps the entity output stream for a best-speed gzip stream, and
 * lets the rest of the chain write into it. Otherwise the chain proceeds untouched.
 */
package com.ibm.vida.atlas.compression;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import javax.validation.constraints.NotNull;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;
import javax.ws.rs.ext.WriterInterceptor;
import javax.ws.rs.ext.WriterInterceptorContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This interceptor compresses outgoing gzipped content if the client request is
 * compatible
 */
@Provider
@GZIPOutput
public class GZIPWriterInterceptor implements WriterInterceptor
{
	private final static Logger	LOGGER	= LoggerFactory.getLogger(GZIPWriterInterceptor.class);
	private static final String	GZIP	= "gzip";

	private final HttpHeaders	m_httpHeaders;

	public GZIPWriterInterceptor(@Context @NotNull HttpHeaders _httpHeaders)
	{
		m_httpHeaders = _httpHeaders;
	}

	static class BestSpeedGZIPOutputStream extends GZIPOutputStream
	{
		BestSpeedGZIPOutputStream(OutputStream _stream) throws IOException
		{
			// Uses a 1,024,000-byte buffer, and sets the inherited Deflater to BEST_SPEED, which
			// trades compression ratio for CPU time.
			super(_stream, 1024000);
			def.setLevel(Deflater.BEST_SPEED);
		}
	}

	private boolean acceptGZipEncoding()
	{
		MultivaluedMap<String, String> requestHeaders = null;
		List<String> acceptEncoding = null;
		// Any failure while reading the headers is logged, and acceptEncoding stays null, so the
		// response goes out uncompressed.
		try
		{
			requestHeaders = m_httpHeaders.getRequestHeaders();
			acceptEncoding = requestHeaders.get(HttpHeaders.ACCEPT_ENCODING);
		}
		catch (IllegalStateException e1)
		{
			LOGGER.error("", e1);
		}
		catch (Exception e2)
		{
			LOGGER.error("", e2);
		}
		if (acceptEncoding != null)
		{
			for (final String s : acceptEncoding)
			{
				// This is a substring test, so a single header value such as "deflate, gzip" also
				// matches.
				if (s.contains(GZIP))
				{
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void aroundWriteTo(WriterInterceptorContext _context) throws IOException, WebApplicationException
	{
		if (acceptGZipEncoding())
		{
			final MultivaluedMap<String, Object> headers = _context.getHeaders();
			// The header is added before proceed, so it is in place when the entity is written.
			headers.add(HttpHeaders.CONTENT_ENCODING, GZIP); 

			// Try-with-resources closes the gzip stream after proceed, which finishes the
			// compressed data and writes the gzip trailer.
			try (final GZIPOutputStream zipStream = new BestSpeedGZIPOutputStream(_context.getOutputStream()))
			{
				_context.setOutputStream(zipStream);
				_context.proceed();
			}
		}
		else // If no compression supported, just continue
		{
			_context.proceed();
		}
	}
}
