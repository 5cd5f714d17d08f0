/*
 * Records SAX parse problems to a UTF-8 file and remembers whether any were reported. Each
 * callback sets the shared flag, writes the parser's line number, a severity label and the
 * message, then flushes. None of them rethrows, so the parser decides whether to continue, and the
 * caller should call close() when parsing is done.
 */
package com.ibm.athena.smartermaps.util;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SimpleErrorHandler implements ErrorHandler  {
	
	private BufferedWriter outputWriter;
	private boolean hasErrors = false;
	
	/**
	 * Opens, creating or truncating, the output file at construction; the writer stays open until
	 * close().
	 */
	public SimpleErrorHandler(String outputFileName) throws FileNotFoundException, UnsupportedEncodingException {
		outputWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFileName), "UTF8"));
	}
	
	public boolean hasErrors() {
		return hasErrors;
	}
	
	public void close() throws IOException {
		outputWriter.close();
	}

	public void error(SAXParseException e) throws SAXException {
		hasErrors = true;
		try {
			outputWriter.write(e.getLineNumber()+" error: "+e.getMessage()+"\n");
			// Flushing after each entry keeps earlier reports on disk even if close() is never
			// called.
			outputWriter.flush();
		} catch (IOException e1) {
			// A failed write is only printed; hasErrors is already set, so the problem is still
			// counted.
			e1.printStackTrace();
		}
	}

	public void fatalError(SAXParseException e) throws SAXException {
		hasErrors = true;
		try {
			outputWriter.write(e.getLineNumber()+" fatal error: "+e.getMessage()+"\n");
			outputWriter.flush();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	public void warning(SAXParseException e) throws SAXException {
		// Warnings also set the flag, so hasErrors() is true even when a parse produced only
		// warnings.
		hasErrors = true;
		try {
			outputWriter.write(e.getLineNumber()+" warning: "+e.getMessage()+"\n");
			outputWriter.flush();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}
