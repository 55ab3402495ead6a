package us.monoid.web;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Holds a resource (the result of an HTTP request).  Like TextResource
 * but the {@link RobustResty} top-level functions return these.
 */
public class RobustTextResource
	extends TextResource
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
			// Opening the input stream sends the request and reads the status line.
			inputStream = anUrlConnection.getInputStream();
			}
		catch( IOException ex )
			{
			// Assumes an HTTP connection; any other URLConnection type fails this cast.
			inputStream = ((HttpURLConnection)anUrlConnection).getErrorStream();

			if( inputStream==null )
				{
				/* No server response available */
				throw ex;
				}
			else
				{
				// The error body is kept in inputStream, so callers can read it from
				// getErrorResource.
				throw new RestyException( ex.getMessage(), ex, this );
				}
			}
		}
	}
