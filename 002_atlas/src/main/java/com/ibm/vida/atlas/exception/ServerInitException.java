package com.ibm.vida.atlas.exception;

/**
 * Atlas server exception indicating an initialization failure.
 */
public class ServerInitException extends ServerException
{
	private static final long serialVersionUID = 2886688486585888709L;

	public ServerInitException(String _messageFormat, Object ... _args)
	{
		// The message is built with String.format; maps to HTTP 503.
		super(String.format(_messageFormat, _args), 503, "WAMAP0030");
	}
}
