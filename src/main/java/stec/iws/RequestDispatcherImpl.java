/*
 * Runs the servlet in the servlet field under this dispatcher's own URI, path and query fields.
 * forward and include cast to the server's Request and Response and both end in dispatcher.
 * dispatcher swaps those fields into the request for the service call and restores the caller's
 * values in a finally block. include also shields the including response's headers, writer and
 * stream state from the target. forward needs an unused stream unless a reset is pending.
 */
package stec.iws;

import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SingleThreadModel;
import javax.servlet.UnavailableException;

public final class RequestDispatcherImpl implements RequestDispatcher
{
  //Static Constants
	private static final String copyright = "Copyright (c) 1998-2002 Example Corp. All rights reserved.";

	public final void forward(ServletRequest request, ServletResponse response) throws java.io.IOException, ServletException
  {
		// The casts throw ClassCastException for any request or response that is not this server's
		// own Request or Response.
		Request req = (Request)request;
		Response res = (Response)response;
		// A pending reset discards buffered output (and the writer holding unflushed text) first,
		// so the target starts with a fresh stream; otherwise forwarding is refused once the
		// response stream is in use, since streamState is 0 only before that.
		if(res.requestHandler.resetRequested)
    {
			res.reset();
			res.streamState = 0;
			res.writer = null;
		}
		else if(res.streamState != 0)
			throw new IllegalStateException(iws.localStrings.getLocalString("err.unable_to_use"));
		dispatcher(req,res);
	}

	public final void include(ServletRequest request, ServletResponse response) throws java.io.IOException, ServletException
  {
		Request req = (Request)request;
		Response res = (Response)response;
		// The outer headers and content length are saved before the target can alter them.
		Hashtable headers = res.headers;
		int outerLength = res.parseContentLength();
		// Flushing first keeps the outer output that is already buffered ahead of the included
		// output.
		res.flush();
		int streamState = res.streamState;
		PrintWriter writer = res.writer;
		// Zeroing streamState and writer lets the target open a stream even if the including
		// servlet already did.
		res.streamState = 0;
		res.writer = null;
		try
    {
			// The target gets its own header table, which is dropped afterwards, so headers it
			// sets never reach the outer response.
			res.headers = new Hashtable();
			dispatcher(req,res);
		}
    finally
    {
			// The target's output is flushed through before the outer writer comes back.
			res.flush();
			res.streamState = streamState;
			res.writer = writer;
			// The target's length is read while its header table is still in place.
			int includedLength = res.parseContentLength();
			res.headers = headers;
			// An included length is added to the outer one, e.g. outer 100 and included 40 give
			// 140; an outer length that is not set stays unset.
			if(includedLength > -1 && outerLength > -1)
				res.setContentLength(includedLength + outerLength);
		}
	}

	/**
	 * These fields describe the request as the target sees it and are copied into the request only
	 * during dispatcher.
	 */
	protected String rawUri,requestUri,pathInfo,servletPath,queryString;
  protected ServletImpl servlet;

	public final void dispatcher(Request rawRequest, Response rawResponse) throws java.io.IOException, ServletException
  {
		String rp = rawRequest.rawUri;
		String up = rawRequest.requestUri;
		String pi = rawRequest.pathInfo;
		String sp = rawRequest.servletPath;
		String qs = rawRequest.queryString;
		Hashtable para = rawRequest.parameters;
		rawRequest.rawUri = rawUri;
		rawRequest.requestUri = requestUri;
		rawRequest.pathInfo = pathInfo;
		rawRequest.servletPath = servletPath;
		rawRequest.queryString = queryString;
		// Parameters are cleared so the target does not see the caller's parsed table.
		rawRequest.parameters = null;
		try
    {
			// A SingleThreadModel servlet is serviced under a lock on its instance, so one thread
			// at a time runs it.
			if(servlet.servlet instanceof SingleThreadModel)
				synchronized(servlet.servlet)
        {
					servlet.servlet.service(rawRequest, rawResponse);
				}
			else
				servlet.servlet.service(rawRequest, rawResponse);
		}
    catch(UnavailableException e)
    {
			// The unavailable period is recorded under the servlet's name. A permanent failure
			// also unloads the servlet. Only the message is carried into the ServletException that
			// is thrown.
			String sn = servlet.config.servletName;
			int seconds = e.getUnavailableSeconds();
			ServletManager.delays.put(sn,new Delay(seconds));
			if(e.isPermanent())
				ServletManager.unloadServlet(servlet.config.servletContext,sn);
			throw new ServletException(e.getMessage());
		}
    finally
    {
			rawRequest.rawUri = rp;
			rawRequest.requestUri = up;
			rawRequest.pathInfo = pi;
			rawRequest.servletPath = sp;
			rawRequest.queryString = qs;
			rawRequest.parameters = para;
		}
	}
}
