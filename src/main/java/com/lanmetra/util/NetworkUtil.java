/*
 * Keeps one process-wide list of HTTP headers and provides helpers around HTTP requests and
 * responses. Headers enter the list through addHeader or setHeader. They leave it through
 * applyHeaders (onto a URLConnection), addHeaderPairs (as name-value pairs) or getRequestHeaders
 * (as a map merged with the session values of the auth provider matching a URL). The other methods
 * are standalone checks and conversions: status classification, response-body reading, percent
 * encoding, query-to-JSON and URI scheme tests. The header list is a plain LinkedList shared by
 * all callers with no locking.
 */
package com.lanmetra.util;

import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.auth.AuthToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class NetworkUtil
{
	//***********************************************************************
	// HEADERS
	//***********************************************************************
	private static List<Header> headers = new LinkedList<Header>();
	
	//***********************************************************************
	// SAP utilities
	//***********************************************************************
	/** Gets the normalized URI path */
	public static String getUriPath(Uri uri) {
		return uri == null ? null : PathUtil.normalize(uri.getPath());
	}
	
	/** Percent encode a string */
	public static String percentEncode(String input) {
		String result = null;
	    try {
	    	// URLEncoder encodes a space as '+', leaves '*' unencoded and encodes '~' as %7E, and
	    	// the loop below rewrites those three cases. Example: "a b*~" encodes to "a+b*%7E" and
	    	// comes out as "a%20b%2A~".
	    	result = URLEncoder.encode(input, "UTF-8");
	    } catch (UnsupportedEncodingException e) {
	        // This should never happen since UTF-8 is presumably always supported
	    }
	
	    // Some special cases that URLEncoder doesn't handle this way
	    StringBuilder sb = new StringBuilder(result.length());
	    for (int i = 0; i < result.length(); i++) {
	        char c = result.charAt(i);
	        if (c == '*') 
	            sb.append("%2A");
	        else if (c == '+') 
	            sb.append("%20");
	        else if (c == '%' && i + 1 < result.length() && result.charAt(i+1) == '7' && result.charAt(i+2) == 'E') {
	            sb.append('~');
	            i += 2;  // skip two extra characters
	        } else 
	            sb.append(c);
	    }
	    result = sb.toString();
	    
	    return result;
	}
	
	/** Reads the body of a response. */
	public static String readResponseBody(HttpResponse resp) {
		String result = null;
			
		BufferedReader reader = null;
		try {
	        // Every line gets a "\n" appended, so CR or CRLF endings become "\n" and a trailing
	        // newline is added even when the body had none; an empty body yields "".
	        reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
	        StringBuilder builder = new StringBuilder();
	        for (String line = null; (line = reader.readLine()) != null;) {
	            builder.append(line).append("\n");
	        }
	        result = builder.toString();
		} catch (IOException e) {
			// A read failure returns null rather than a partial body.
			result = null;
			Log.e("NetworkUtil", e.toString());
		} finally {
			// closing the reader closes the entity's stream
			if (reader != null) {
				try { reader.close(); } catch (IOException e) {}
			}
		}
		
		return result;
	}
	
	
	/** Disconnects from and closes the given connection */
	public static void disconnectAndQuit(final HttpURLConnection connection) {
		if( connection != null ) {
			// new Handler() binds to the calling thread's Looper and throws if the thread has
			// none, so one is prepared first.
			if( Looper.myLooper() == null )
				Looper.prepare();
			
			Runnable quit = new Runnable() {
	
				@Override
				public void run() {
	
					if( connection != null ) 
						connection.disconnect();
					
					if( Looper.myLooper() != null )
						Looper.myLooper().quit();
				}
			};
			// The disconnect and the Looper quit run later on this thread's Looper, not inside
			// this call.
			new Handler().post( quit );
		}
	}
	
	/** Applies all the headers to the connection. */
	public static void applyHeaders(URLConnection conn) {
		NetworkUtil.applyHeaders(headers, conn);
	}
	
	/** Convert headers to name-value pairs */
	public static void addHeaderPairs(List<Pair<String, String>> pairs) {
		// Static headers come first, then a "connectivity" pair describing the active network,
		// appended on every call.
		for( Header header : headers ) {
			pairs.add( Pair.create(header.getName(), header.getValue()) );
		}
		
		// add connectivity info to the pairs
		pairs.add( Pair.create("connectivity", NetUtil.getConnectionDescription()) );
	}

	/** Applies all the headers to the connection. */
	public static void applyHeaders(List<Header> headers, URLConnection conn) {
		if( conn != null && headers != null ) {
			for( Header header : headers ) {
				// setRequestProperty replaces a property of the same name, so if the list holds
				// duplicate names the later one wins.
				conn.setRequestProperty( header.getName(), header.getValue() );
			}
		}
	}
	
	/** Adds an HTTP header to the request. */
	public static void addHeader(Header header) {
		// Duplicate names are allowed here; setHeader replaces by name instead.
		headers.add(header);
	}
	
	public static boolean isAuthError(int status) {
		boolean result = false;
		
		switch( status ) {
			// Only 403 and 401 count as auth errors.
			case HttpURLConnection.HTTP_FORBIDDEN:
			case HttpURLConnection.HTTP_UNAUTHORIZED: {
				result = true;
				
				break;
			}
		}
		
		return result;
	}
	
	/** Returns true/false indicating whether the response has the given status. */
	public static boolean hasStatus(HttpResponse resp, int status) {
		return resp != null && resp.getStatusLine().getStatusCode() == status;
	}
	
	/** Gets the request headers for the given URL. */
	public static Map<String, String> getRequestHeaders(String url) {
		Map<String, String> result = null;
		
		// Returns null when there are no static headers and either the URL is empty or no provider
		// session is found for it.
		if( headers != null && headers.size() > 0 ) {
			result = new HashMap<String, String>(); 
			
			for( Header header : headers ) {
				result.put(header.getName(), header.getValue());
			}
		}

		if( StringUtils.isNotEmpty(url) ) {
			AuthProvider provider = AppInstance.getCurrent().getAuthProviders().findProvider(url);
			AuthToken session = provider == null ? null : provider.getSession();
			Map<String, String> sessionValues = session == null ? null : session.toMap();
	
			// With no static headers, the session's map itself is returned; otherwise session
			// values are merged in and override static headers of the same name.
			if( result == null ) {
				// use the auth headers directly
				result = sessionValues;
			}
			else {
				// add any auth headers
				if( sessionValues != null ) {
					result.putAll(sessionValues);
				}
			}
		}
		
		return result;
	}
	
	/** Sets/replaces an HTTP header to the request. */
	public static void setHeader(Header header) {
		if( headers != null && header != null ) {
			for( Header h : headers ) {
				if( h.getName().equals( header.getName() ) ) {
					// Breaking right after the remove stops the for-each from continuing over the
					// list it just changed, which would throw ConcurrentModificationException;
					// only the first header with that name is removed.
					headers.remove(h);
					
					break;
				}
			}
			
			addHeader(header);
		}
	}
	
	public static boolean isErrorStatus(int statusCode) {
		// HttpStatus.SC_BAD_REQUEST is 400, so every 4xx and 5xx code counts as an error.
		return statusCode >= HttpStatus.SC_BAD_REQUEST;
	}
	
	public static boolean isSapUri(Uri uri) {
		return uri != null && "sapjz3nrg".equals( uri.getScheme() ) && "sap".equals( uri.getHost() );
	}
	
	@SuppressWarnings("unchecked")
	public static String queryToJson(String query) {
		// Each parameter value is stored as the sanitizer returns it. Example: "a=1&b=2" gives a
		// JSON object with "a":"1" and "b":"2", in no fixed key order because a HashMap is used.
		UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(query);
		Gson gson = new GsonBuilder().create();

		Map<String, String> map = new HashMap<String, String>();
		for( String key : sanitizer.getParameterSet() ) {
			String value = sanitizer.getValue(key);
			
			map.put(key, value);
		}
		
		return gson.toJson(map);
	}

	public static boolean isLanmetraSapUri(Uri uri) {
		return uri != null && "lanmetra".equals( uri.getScheme() ) && "sap".equals( uri.getHost() );
	}
}
