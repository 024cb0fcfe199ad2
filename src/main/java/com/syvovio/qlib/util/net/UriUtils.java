/*
 * Joins and normalizes slash-separated URI paths, turning dotted names into path segments.
 */
package com.syvovio.qlib.util.net;

import com.syvovio.qlib.util.StringUtils;

public class UriUtils {
    private static final char cval_uri_connector = '/';

    /**
     * Prefixes each part that StringUtils.isNotValidStr accepts with '/', so ("a", "b") gives
     * "/a/b". A null array gives an empty string.
     */
    public static String makeUri(String... parts){
        if (parts!=null) {
            StringBuilder b = new StringBuilder();
            for (String s:parts){
                if (!StringUtils.isNotValidStr(s)) {
                    b.append(cval_uri_connector).append(s);
                }
            }
            return b.toString();
        }
        return "";
    }

    /**
     * For example, ("a.b", "api") gives "/api/a/b". Both arguments must be non-empty.
     */
    public static String addUriPrefix(String uri,String prefix) {
        uri = uriFormatWithDefautlHeader(uri);
        prefix = uriFormatWithDefautlHeader(prefix);
        return prefix + uri;
    }

    /**
     * Replaces every dot with '/', adds a leading '/' if absent and drops one trailing '/', so
     * "com.x/" becomes "/com/x". uri must be non-empty, since charAt(0) is always read.
     */
    public static String uriFormatWithDefautlHeader(String uri){
        if (uri.indexOf('.')>-1) {
            uri = uri.replaceAll("\\.", "/");
        }
        if (uri.charAt(0)!=cval_uri_connector){
            uri = cval_uri_connector +uri;
        }
        int uri_len = uri.length();
        if(uri.charAt(uri_len-1)==cval_uri_connector){
            uri = uri.substring(0,uri_len-1);
        }
        return uri;
    }

    /**
     * Same dot conversion, but strips one leading '/' instead: "/a.b/" becomes "a/b".
     */
    public static String uriFormatWithoutDefaultHeader(String uri){
        if (uri.indexOf('.')>-1) {
            uri = uri.replaceAll("\\.", "/");
        }
        if (uri.charAt(0)==cval_uri_connector){
            uri = uri.substring(1);
        }
        int uri_len = uri.length();
        if(uri.charAt(uri_len-1)==cval_uri_connector){
            uri = uri.substring(0,uri_len-1);
        }
        return uri;
    }

}
