package syrenia.security.yiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class YIVTest {

    @Test
    public void stripRemovesAnglesAndWithTheFlagUnsafeQuotes() throws YIVException {
	assertEquals("bhi/b \"'`", YIV.getStripped("<b>hi</b> \"'`"));
	assertEquals("a\"b", YIV.getStripped("a'\"`b", YIV.YIV_FLAG_UNSAFE_QUOTES));
	assertEquals("\uD83D\uDE00", YIV.getStripped("\uD83D\uDE00"));
	assertNull(YIV.getStripped(null));
    }

    @Test
    public void nulAndLoneSurrogatesThrow() {
	for (String bad : new String[] { "a\u0000b", "a\uD83Db", "a\uDE00", "\uD83D" }) {
	    assertThrows(bad, 0, false);
	    assertThrows(bad, YIV.YIV_FLAG_RELATIVE_URL, true);
	}
    }

    @Test
    public void acceptedURLsComeBackWithUnsafeCharactersEncoded() throws YIVException {
	assertEquals("HTTPS://Example.com:8443/a%20b?q=%3Cx%3E%22%27%60#f", YIV.getURL("HTTPS://Example.com:8443/a b?q=<x>\"'`#f", 0));
	assertEquals("http://10.0.0.255", YIV.getURL("http://10.0.0.255", 0));
	assertEquals("http://a-b.c?x", YIV.getURL("http://a-b.c?x", 0));
	assertEquals("/p%3Ca%3E", YIV.getURL("/p<a>", YIV.YIV_FLAG_RELATIVE_URL));
	assertEquals("http://[::1]:8080/", YIV.getURL("http://[::1]:8080/", YIV.YIV_FLAG_ALLOW_IPV6));
	assertNull(YIV.getURL(null, 0));
    }

    @Test
    public void rejectedURLsThrow() {
	String[] bad = { "javascript:alert(1)", "ftp://example.com/", "http://", "http://user@example.com/",
			 "http://ex_ample.com/", "http://example.com:0/", "http://example.com:65536/",
			 "http://999.1.1.1/", "http://example.com.evil/x\u0000", "/relative", "http://[::1]/" };
	for (String url : bad)
	    assertThrows(url, 0, true);
	assertThrows("//example.com/", YIV.YIV_FLAG_RELATIVE_URL, true);
	assertThrows("http://[nothex]/", YIV.YIV_FLAG_ALLOW_IPV6, true);
    }

    private static void assertThrows(String s, int flags, boolean url) {
	try {
	    if (url)
		YIV.getURL(s, flags);
	    else
		YIV.getStripped(s, flags);
	    fail("accepted " + s);
	} catch (YIVException expected) {
	}
    }
}
