/*
 * Checks how UriUtils joins and normalizes URI segments and how UrlUtils splits URLs and pulls out
 * host and port.
 */
package com.syvovio.qlib.util.net;

import org.junit.Test;

import static org.junit.Assert.*;

public class UriUrlTest {
    @Test
    public void uriHelpers() {
        // Null and empty segments are skipped, and a null array gives "".
        assertEquals("/a/b", UriUtils.makeUri("a", null, "", "b"));
        assertEquals("", UriUtils.makeUri((String[]) null));
        assertEquals("/api/x", UriUtils.addUriPrefix("x", "api"));
        // Dots become slashes and the trailing slash is dropped; one form adds a leading slash and
        // the other removes it.
        assertEquals("/a/b", UriUtils.uriFormatWithDefautlHeader("a.b/"));
        assertEquals("a/b", UriUtils.uriFormatWithoutDefaultHeader("/a.b/"));
    }

    @Test
    public void urlHelpers() {
        assertEquals("http://h/p", UrlUtils.getUrl("http://h/p?a=1"));
        assertEquals("a=1", UrlUtils.getUrlParam("http://h/p?a=1"));
        // With '?' at the very start, the whole text is returned.
        assertEquals("?a=1", UrlUtils.getUrl("?a=1"));
        assertEquals("", UrlUtils.getUrlParam("http://h/p"));
        assertEquals("example.com", UrlUtils.getCleanHost("https://example.com:8443/x"));
        assertEquals("example.com", UrlUtils.getCleanHost("example.com/x"));
        assertEquals(8443, UrlUtils.getCleanPort("https://example.com:8443/x", 80));
        // Without a port in the URL, the given default is returned.
        assertEquals(80, UrlUtils.getCleanPort("http://example.com/x", 80));
        assertEquals("http://h", UrlUtils.autoFixHttpHost("h"));
        assertEquals("https://h", UrlUtils.autoFixHttpHost("https://h"));
    }
}
