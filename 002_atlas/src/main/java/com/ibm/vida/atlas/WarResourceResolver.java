/*
 * Resolves resource paths on the classpath, opening a single stream in the constructor. exists,
 * getInputStream and toString all share that stream. listResources enumerates a folder only
 * through a files.lst index inside it, so names missing from that index are never listed. resolve
 * builds child paths, each backed by its own new resolver and stream.
 */
package com.ibm.vida.atlas;

import com.ibm.vida.atlas.persist.util.IResourceResolver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolve resources found in a war file.
 */
class WarResourceResolver implements IResourceResolver {
	
	private static final Logger LOGGER = LoggerFactory.getLogger( WarResourceResolver.class );
	
	private static final int BUFFERSIZE = 1024;

	private String m_location;
	private InputStream m_stream;
	
	public WarResourceResolver(String _location) {
		
		m_location = _location ;
		// The stream is null when no resource exists at the path; exists reports exactly that.
		m_stream  = getClass().getResourceAsStream(_location);
	}

	
	@Override
	public String getName() {
		return m_location;
	}

	@Override
	public boolean exists() {
		return m_stream != null;
	}

	@Override
	public IResourceResolver resolve(String _name) {
		
		 // A slash is added only when the location lacks one. For example, "/WEB-INF/data/pb" and
		 // "/WEB-INF/data/pb/" both resolve "a.tsv" to "/WEB-INF/data/pb/a.tsv".
		 String delim = m_location.charAt(m_location.length() - 1) != '/'?"/":"";
		 return new WarResourceResolver(String.format("%s%s%s", m_location, delim, _name));

	}
	
	@Override
	public IResourceResolver[] listResources() {
		ArrayList<IResourceResolver> resources = new ArrayList<>();
		
		// The index is read as UTF-8, one name per line. Each line is resolved without checking
		// that the resource exists.
		IResourceResolver fileList = resolve("files.lst");
		if(fileList.exists()){
			try {
				try(BufferedReader reader = new BufferedReader(new InputStreamReader(fileList.getInputStream(), StandardCharsets.UTF_8))){
					String fileName; 
					while ( (fileName = reader.readLine()) != null){
						resources.add(resolve(fileName));
					}
				} 
			} catch (IOException e) {
				// The names read before the failure are kept and returned.
				LOGGER.error("Exception trying to list resources", e);
			}
		}
		
		// The result is an empty array when files.lst is absent.
		return resources.toArray(new IResourceResolver[resources.size()]);
	}


	@Override
	public InputStream getInputStream() {
		return m_stream;
	}

	
	@Override
	public String toString(Charset _charSet) {
		if(exists()){
			
			char[] buffer = new char[BUFFERSIZE];
		    
			StringBuilder result = new StringBuilder();

		    // try-with-resources closes the reader and with it m_stream, so the content cannot be
		    // read through this resolver again.
		    try ( InputStreamReader reader = new InputStreamReader(m_stream, _charSet)){
		    	
				int charsRead;
				// read returns -1 at end of stream. A count of 0 appends nothing and the loop
				// continues.
				while ((charsRead = reader.read(buffer, 0, buffer.length)) >= 0) {
				    result.append(buffer, 0, charsRead);
				}
			} catch (IOException e) {
		    	LOGGER.error("Exception trying to convert charSet to String", e);
		    	return null;
			}

		    return result.toString();
		    
		}
		// No resource at this location gives null rather than an empty string.
		return null;
	}

}
