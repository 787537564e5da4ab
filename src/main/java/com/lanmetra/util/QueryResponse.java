/*
 * Reads an HTTP response body as an ampersand-separated key=value string and looks up single
 * values by key.
 */
package com.lanmetra.util;

import org.apache.http.HttpResponse;

// parser class for query responses.
// contains functionality for returning individual values
public class QueryResponse {
    private String body;
    private String[] pairs;

    QueryResponse(HttpResponse response) {
        body = NetworkUtil.readResponseBody(response);
        pairs = body.split("&");
    }

    public String getParameter(String key) {
        String checkKey = key + "=";
        String result = null;
        for( String pair : pairs ) {
            if( pair.startsWith(checkKey) ) {
                // Splits on the first '=' only, trims the value and does no URL decoding. Example:
                // "a=1&b=x=y" gives "x=y" for b. A missing key gives null.
                result = pair.split("=", 2)[1].trim();
                break;
            }
        }
        return result;
    }
}
