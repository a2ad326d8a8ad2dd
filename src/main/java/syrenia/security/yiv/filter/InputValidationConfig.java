package syrenia.security.yiv.filter;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Level;

import syrenia.security.yiv.YIV;
import syrenia.security.yiv.YIVException;

/**
 * The settings of an input validation filter, read once from its init
 * parameters (or, in global mode, from an app's context parameters).
 * <dl>
 * <dt>{@code defaultCharacterEncoding}</dt>
 * <dd>the encoding in which a request that names none is read; unset, the container's default</dd>
 * <dt>{@code enableJspParameters}</dt>
 * <dd>{@code true}: parameters are treated when the app reads them, not all
 * before the request goes on; an untreatable value that is never read does
 * not stop the request</dd>
 * <dt>{@code logLevel}</dt>
 * <dd>the log4j level at which rejections are logged; {@code WARN} when unset or unknown</dd>
 * <dt>{@code untreatedParameterURIs}</dt>
 * <dd>a regex; where it matches the whole request URI, parameters are passed on as sent</dd>
 * <dt>{@code parameter.NAME}, {@code header.NAME}, {@code cookie.NAME}</dt>
 * <dd>how the value of that parameter (exact name), header (any case) or
 * cookie (any case) is treated: {@code strip} or {@code url}, optionally
 * followed by {@code :} and a regex that the treated value must match
 * whole, e.g. {@code parameter.id} = {@code strip:[0-9]+}.  A name with no
 * entry is stripped.</dd>
 * </dl>
 * An unknown filter or a bad regex throws IllegalArgumentException naming
 * the setting.
 */
public class InputValidationConfig {
    private static final ParameterConfig STRIP_CONFIG = new ParameterConfig(YIV.YIV_FILTER_STRIP, 0, null);

    private final String _filterName;
    private final String _defaultCharacterEncoding;
    private final boolean _enableJspParameters;
    private final Level _logLevel;
    private final Pattern _untreatedParameterURIs;
    private final Map<String, ParameterConfig> _parameterConfigs = new HashMap<String, ParameterConfig>();
    private final Map<String, ParameterConfig> _headerConfigs = new TreeMap<String, ParameterConfig>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, ParameterConfig> _cookieConfigs = new HashMap<String, ParameterConfig>();

    public InputValidationConfig(String filterName, Parameterized params) {
	_filterName = filterName;
	_defaultCharacterEncoding = params.getInitParameter("defaultCharacterEncoding");
	_enableJspParameters = Boolean.valueOf(params.getInitParameter("enableJspParameters"));
	_logLevel = Level.toLevel(params.getInitParameter("logLevel"), Level.WARN);
	String untreated = params.getInitParameter("untreatedParameterURIs");
	_untreatedParameterURIs = untreated == null ? null : compile("untreatedParameterURIs", untreated);
	Enumeration names = params.getInitParameterNames();
	while (names.hasMoreElements()) {
	    String name = (String)names.nextElement();
	    if (name.startsWith("parameter."))
		_parameterConfigs.put(name.substring("parameter.".length()), parse(name, params.getInitParameter(name)));
	    else if (name.startsWith("header."))
		_headerConfigs.put(name.substring("header.".length()), parse(name, params.getInitParameter(name)));
	    else if (name.startsWith("cookie."))
		_cookieConfigs.put(name.substring("cookie.".length()).toLowerCase(), parse(name, params.getInitParameter(name)));
	}
    }

    private ParameterConfig parse(String setting, String value) {
	int colon = value.indexOf(':');
	String filter = colon < 0 ? value : value.substring(0, colon);
	Pattern pattern = colon < 0 ? null : compile(setting, value.substring(colon+1));
	if ("strip".equals(filter))
	    return new ParameterConfig(YIV.YIV_FILTER_STRIP, 0, pattern);
	if ("url".equals(filter))
	    return new ParameterConfig(YIV.YIV_FILTER_URL, 0, pattern);
	throw new IllegalArgumentException(_filterName+": unknown filter '"+filter+"' in setting "+setting);
    }

    private Pattern compile(String setting, String regex) {
	try {
	    return Pattern.compile(regex);
	} catch (PatternSyntaxException e) {
	    throw new IllegalArgumentException(_filterName+": bad regex in setting "+setting+": "+e.getMessage(), e);
	}
    }

    public String getDefaultCharacterEncoding() {
	return _defaultCharacterEncoding;
    }

    public boolean enableJspParameters() {
	return _enableJspParameters;
    }

    public Level getLogLevel() {
	return _logLevel;
    }

    public boolean shouldTreatParameters(String uri) {
	return _untreatedParameterURIs == null || !_untreatedParameterURIs.matcher(uri).matches();
    }

    public ParameterConfig getParameterConfig(String name) {
	return orStrip(_parameterConfigs.get(name));
    }

    public ParameterConfig getHeaderConfig(String name) {
	return orStrip(_headerConfigs.get(name));
    }

    public ParameterConfig getCookieConfig(String name) {
	return orStrip(_cookieConfigs.get(name));
    }

    private static ParameterConfig orStrip(ParameterConfig config) {
	return config == null ? STRIP_CONFIG : config;
    }

    /**
     * How one value is treated: a YIV filter type with its flags, and an
     * optional regex that the treated value must match whole.
     */
    public static class ParameterConfig {
	private final int _filterType;
	private final int _flags;
	private final Pattern _pattern;

	public ParameterConfig(int filterType, int flags, Pattern pattern) {
	    _filterType = filterType;
	    _flags = flags;
	    _pattern = pattern;
	}

	public int getFilterType() {
	    return _filterType;
	}

	public String treat(String value) throws YIVException {
	    String treated;
	    if (_filterType == YIV.YIV_FILTER_STRIP)
		treated = YIV.getStripped(value, _flags);
	    else if (_filterType == YIV.YIV_FILTER_URL)
		treated = YIV.getURL(value, _flags);
	    else
		throw new YIVException("Unknown filter type "+_filterType);
	    if (_pattern != null && treated != null && !_pattern.matcher(treated).matches())
		throw new YIVException("Value does not match "+_pattern.pattern());
	    return treated;
	}
    }

}
