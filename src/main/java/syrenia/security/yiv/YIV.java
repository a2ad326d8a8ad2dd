package syrenia.security.yiv;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static functions that treat untrusted input, each either returning the
 * treated value or throwing {@link YIVException} when the value cannot be
 * made safe.
 */
public class YIV {

    /** Filter type of {@link #getStripped(String, int)}. */
    public static final int YIV_FILTER_STRIP = 1;
    /** Filter type of {@link #getURL(String, int)}. */
    public static final int YIV_FILTER_URL = 5;

    /** Strip also removes single quotes and backquotes. */
    public static final int YIV_FLAG_UNSAFE_QUOTES = 1;
    /** getURL also accepts a path starting with a single slash. */
    public static final int YIV_FLAG_RELATIVE_URL = 2;
    /** getURL also accepts a bracketed IPv6 literal as host. */
    public static final int YIV_FLAG_ALLOW_IPV6 = 4;

    private static final Pattern PAT_ANGLES = Pattern.compile("[<>]");
    private static final Pattern PAT_ANGLES_AND_QUOTES = Pattern.compile("[<>'`]");
    private static final Pattern PAT_ABSOLUTE_URL = Pattern.compile("https?://(\\[[^\\]]*\\]|[^/?#:\\[]*)(?::([0-9]{1,5}))?(?:[/?#].*)?",
								    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern PAT_DNS_HOST = Pattern.compile("[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*");
    private static final Pattern PAT_NUMERIC_HOST = Pattern.compile("[0-9.]+");
    private static final String OCTET = "(25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])";
    private static final Pattern PAT_IPV4_HOST = Pattern.compile(OCTET+"(\\."+OCTET+"){3}");
    private static final Pattern PAT_IPV6_HOST = Pattern.compile("\\[[0-9A-Fa-f.]*:[0-9A-Fa-f:.]*\\]");
    private static final Pattern PAT_URL_UNSAFE = Pattern.compile("[<>\"'` ]");

    private YIV() {
    }

    public static String getStripped(String s) throws YIVException {
	return getStripped(s, 0);
    }

    /**
     * Removes &lt; and &gt;, and with {@link #YIV_FLAG_UNSAFE_QUOTES} also
     * ' and `.  Double quotes are kept.
     *
     * @return the stripped text, or null for null
     * @throws YIVException if the text holds U+0000 or a lone surrogate
     */
    public static String getStripped(String s, int flags) throws YIVException {
	if (s == null)
	    return null;
	checkCharacters(s);
	Pattern unsafe = (flags & YIV_FLAG_UNSAFE_QUOTES) != 0 ? PAT_ANGLES_AND_QUOTES : PAT_ANGLES;
	return unsafe.matcher(s).replaceAll("");
    }

    /**
     * Accepts an absolute http or https URL whose host is a DNS name, a
     * dotted IPv4 address or, with {@link #YIV_FLAG_ALLOW_IPV6}, a bracketed
     * IPv6 literal, with an optional port from 1 to 65535; with
     * {@link #YIV_FLAG_RELATIVE_URL} also a path starting with a single
     * slash.
     *
     * @return the URL with &lt; &gt; " ' ` and space percent-encoded, or null for null
     * @throws YIVException if the URL is not accepted
     */
    public static String getURL(String url, int flags) throws YIVException {
	if (url == null)
	    return null;
	checkCharacters(url);
	boolean relative = (flags & YIV_FLAG_RELATIVE_URL) != 0 && url.startsWith("/") && !url.startsWith("//");
	if (!relative) {
	    Matcher m = PAT_ABSOLUTE_URL.matcher(url);
	    if (!m.matches() || !isHost(m.group(1), flags))
		throw new YIVException("Not an accepted URL: "+url);
	    if (m.group(2) != null) {
		int port = Integer.parseInt(m.group(2));
		if (port < 1 || port > 65535)
		    throw new YIVException("Port out of range in URL: "+url);
	    }
	}
	Matcher m = PAT_URL_UNSAFE.matcher(url);
	StringBuffer sb = new StringBuffer();
	while (m.find())
	    m.appendReplacement(sb, String.format("%%%02X", (int)m.group().charAt(0)));
	m.appendTail(sb);
	return sb.toString();
    }

    private static boolean isHost(String host, int flags) {
	if (host.startsWith("["))
	    return (flags & YIV_FLAG_ALLOW_IPV6) != 0 && PAT_IPV6_HOST.matcher(host).matches();
	if (PAT_NUMERIC_HOST.matcher(host).matches())
	    return PAT_IPV4_HOST.matcher(host).matches();
	return PAT_DNS_HOST.matcher(host).matches();
    }

    private static void checkCharacters(String s) throws YIVException {
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (c == '\u0000')
		throw new YIVException("NUL character at index "+i);
	    if (Character.isHighSurrogate(c) && i+1 < s.length() && Character.isLowSurrogate(s.charAt(i+1)))
		i++;
	    else if (Character.isSurrogate(c))
		throw new YIVException("Lone surrogate at index "+i);
	}
    }

}
