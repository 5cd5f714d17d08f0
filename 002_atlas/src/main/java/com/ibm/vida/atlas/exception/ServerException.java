/*
 * Base checked exception that pairs a message with the HTTP status and error code
 * ExceptionResponseBuilder puts on the error response.
 */
package com.ibm.vida.atlas.exception;

public abstract class ServerException extends Exception
{
	private static final long	serialVersionUID	= -5694246316149707540L;

	private final int			m_httpCode;
	private final String		m_errorCode;

	public ServerException(String _message, int _httpCode, String _errorCode)
	{
		super(_message);
		m_httpCode = _httpCode;
		m_errorCode = _errorCode;
	}

	public int getHttpCode()
	{
		return m_httpCode;
	}

	public String getErrorCode()
	{
		return m_errorCode;
	}
}
