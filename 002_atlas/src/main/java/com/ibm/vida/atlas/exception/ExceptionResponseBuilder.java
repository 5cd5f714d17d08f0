/*
 * Turns an exception into a JAX-RS Response whose JSON body carries message, detail and timestamp.
 * A ServerException supplies the status and waErrorCode header; any other exception gets 500 and
 * "WAMAP0000". Call setDetail, which chains, before build. build also copies the request's
 * waSessionId and waTransactionId headers.
 */
package com.ibm.vida.atlas.exception;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

/**
 * Builds error responses for our Atlas class exceptions.
 */
@JsonPropertyOrder( { "message", "detail", "timestamp" })
public class ExceptionResponseBuilder
{
	private String					m_timestamp;
	private Exception				m_exception;
	private HttpServletRequest		m_request;
	private Map<String, String>		m_detail;

	public ExceptionResponseBuilder(final Exception _exception, final HttpServletRequest _request)
	{
		m_exception = _exception;
		m_request = _request;
		// Captured once at construction in UTC ISO-instant form ending in Z, so the timestamp
		// reflects when the builder was created, not when build ran.
		m_timestamp = ZonedDateTime.now().format(DateTimeFormatter.ISO_INSTANT);
	}

	protected int getHttpCode()
	{
		if (m_exception instanceof ServerException)
			return ((ServerException) m_exception).getHttpCode();
		else
			return 500;
	}

	protected String getCode()
	{
		if (m_exception instanceof ServerException)
			return ((ServerException) m_exception).getErrorCode();
		else
			return "WAMAP0000";
	}

	@JsonProperty
	public String getMessage()
	{
		// Non-ServerException messages are replaced by a generic text, so their own wording never
		// reaches the body.
		if (m_exception instanceof ServerException)
			return m_exception.getMessage();
		else
			return "Unknown server error";
	}

	// Left out of the JSON until setDetail has been called at least once.
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty
	public Map<String, String> getDetail()
	{
		return m_detail;
	}

	@JsonProperty
	public String getTimeStamp()
	{
		return m_timestamp;
	}

	/**
	 * Sets detail information
	 */
	public ExceptionResponseBuilder setDetail(String _key, String _value)
	{
		// The map is created on first use. LinkedHashMap keeps entries in insertion order, and a
		// repeated key overwrites the earlier value.
		if (m_detail == null)
			m_detail = new LinkedHashMap<>();
		m_detail.put(_key, _value);
		return this;
	}

	public Response build()
	{
		final Response.ResponseBuilder builder = Response.status(getHttpCode());
		if (m_request.getHeader("waSessionId") != null)
			builder.header("waSessionId", m_request.getHeader("waSessionId"));
		if (m_request.getHeader("waTransactionId") != null)
			builder.header("waTransactionId", m_request.getHeader("waTransactionId"));
		// getCode is null only for a ServerException built with a null error code, and then the
		// header is skipped.
		if (getCode() != null)
			builder.header("waErrorCode", getCode());
		// The builder itself is the entity and is serialized through its @JsonProperty getters.
		return builder.entity(this).build();
	}

}
