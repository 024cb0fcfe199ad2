/*
 * Splits URL strings into base, query, host and port parts, and adds an http scheme when neither
 * prefix is present.
 */
package com.syvovio.qlib.util.net;

public class UrlUtils {
    public final static String sval_http_prefix = "http://";
    public final static String sval_https_prefix = "https://";

    public final static String[] sval_http_prefix_list = {sval_http_prefix,sval_https_prefix};

    public static String getUrl(String url){
        if (url==null)
            return "";
        // A '?' at index 0 is not treated as a separator, so the whole string is returned.
        int ps = url.indexOf('?');
        if (ps>0)
            return url.substring(0,ps);
        return url;
    }

    public static String getUrlParam(String url){
        if (url==null)
            return "";
        int ps = url.indexOf('?');
        // Returns the text after the first '?', e.g. "a?x=1" gives "x=1"; with no '?', or one at
        // index 0, it returns "".
        if (ps>0)
            return url.substring(ps+1);
        return "";
    }

    /**
     * 截取url中的ip或域名部分
     */
    public static String getCleanHost(final String addr){
        int idx = addr.indexOf("://");
        if (idx<0) {
            idx = 0;
        }else{
            idx += 3;
        }
        int end = addr.indexOf(':',idx);
        if (end<0){
            end = addr.indexOf('/',idx);
        }
        if (end>0){
            return addr.substring(idx,end);
        }
        return addr.substring(idx);
    }

    private static boolean hasHttpUrlPrefix(String url){
        for (String s:sval_http_prefix_list){
            if (url.startsWith(s)){
                return true;
            }
        }
        return false;
    }

    public static String autoFixHttpHost(String url){
        if (!hasHttpUrlPrefix(url)){
            return sval_http_prefix+url;
        }
        return url;
    }

    /**
     * 截取url中的端口部分，没有端口时返回defaultPort
     */
    public static int getCleanPort(final String addr,int defaultPort){
        int idx = addr.indexOf("://");
        if (idx<0) {
            idx = 0;
        }else{
            idx += 3;
        }
        int start = addr.indexOf(':',idx);
        if (start<0)
            return defaultPort;
        int end = addr.indexOf('/',start);
        // A query right after the port also ends it.
        int query = addr.indexOf('?',start);
        if (query>-1 && (end<0 || query<end)){
            end = query;
        }
        if (end<0){
            end = addr.length();
        }
        return Integer.parseInt(addr.substring(start+1,end));
    }

}
