/*
 * Holds one access log record as public fields describing a request and its response;
 * ConsoleLogger passes it whole to convertToString for output.
 */
package stec.iws;

final public class AccessLogEntry 
{ private static final String copyright = "Copyright (c) 1998-2002 Example Corp. All rights reserved.";

public long timestamp; public String remoteAddress, remoteHost, remoteUser, host;
public int port; public String localAddress; public long contentLength, requestLength, responseTime; public int statusCode, errorCode;
public String requestMethod, requestURI, baseURI, queryString, userAgent, referer, protocol, serverService;
}
