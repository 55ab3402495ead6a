package us.monoid.web;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Like XMLResource, but HTTP errors carrying a server response are thrown as a
 * {@link RestyException}.
 */
public class RobustXMLResource
	extends XMLResource
	{
	//-------------------//
	// Package interface //
	//-------------------//

	/**
	 * Fill the content of this resource using the given {@link HttpURLConnection}.
	 */
	void fill( URLConnection anUrlConnection )
		throws IOException
		{
		urlConnection = anUrlConnection;

		/* To be able to find the HTTP status/ statusline get the input stream from the
		   connection. If the server sends a 40x or 50x status, java's own classes will
		   throw an exception on this readout, but we should instead pick up the error
		   stream. */
		try
			{
			// Sends the request; an HTTP 4xx or 5xx status makes this throw.
			inputStream = anUrlConnection.getInputStream();
			}
		catch( IOException ex )
			{
			// The error stream carries the server's error body, if one was sent.
			inputStream = ((HttpURLConnection)anUrlConnection).getErrorStream();

			if( inputStream==null )
				{
				/* No server response available */
				throw ex;
				}
			else
				{
				// The attached resource lets callers parse the server's error response.
				throw new RestyException( ex.getMessage(), ex, this );
				}
			}
		}
	}
