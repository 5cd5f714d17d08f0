package com.ibm.vida.atlas.exception;

/**
 * Atlas server exception indicating a downstream resolve failure
 */
public class ResolveException extends ServerException
{
	private static final long serialVersionUID = 1438450454533246332L;

	public ResolveException(String _message)
	{
		// Maps to HTTP 502 because the failure lies downstream.
		super(_message, 502, "WAMAP0020");
	}
}
