/*
 * Wraps an HTTP servlet request so that parameters, headers, cookies, request-line parts,
 * encodings and server name are returned after treatment by YIV filter configs instead of raw.
 * InputValidationConfig picks the config for each parameter, header and cookie value, and fixed
 * strip and URL configs cover names and request-line parts. In JSP-parameter mode, parameters are
 * treated on each read and the results are memoised in per-filter-type caches. Otherwise
 * treatParameters must fill treatedParameters before any parameter getter is used. Headers and
 * cookies are read from fields filled by treatHeaders and treatCookies, so those must run before
 * the header getters or getCookies, and treatment failures reach callers as
 * InputValidationException wrapping the YIVException.
 */
package syrenia.security.yiv.servlet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.log4j.Logger;

import syrenia.security.yiv.YIV;
import syrenia.security.yiv.YIVException;
import syrenia.security.yiv.filter.InputValidationConfig;
import syrenia.security.yiv.filter.ServerNameTreater;

public class InputValidationHttpServletRequestWrapper extends HttpServletRequestWrapper {
    private static final Logger logger = Logger.getLogger(InputValidationHttpServletRequestWrapper.class);
    /**
     * Strip config with no flags, used for names and for values that carry no URL: path info,
     * query string, session id, encoding, content type, and cookie domain and path.
     */
    private static final InputValidationConfig.ParameterConfig stripConfig = new InputValidationConfig.ParameterConfig(YIV.YIV_FILTER_STRIP, 0, null);
    /**
     * URL filter allowing relative URLs and IPv6 hosts, used for the request URI, which is a path
     * with no scheme or host.
     */
    private static final InputValidationConfig.ParameterConfig uriConfig = new InputValidationConfig.ParameterConfig(YIV.YIV_FILTER_URL, YIV.YIV_FLAG_RELATIVE_URL | YIV.YIV_FLAG_ALLOW_IPV6, null);
    /**
     * Same URL filter without the relative flag, used for the full request URL that getRequestURL
     * rebuilds with scheme and host.
     */
    private static final InputValidationConfig.ParameterConfig urlConfig = new InputValidationConfig.ParameterConfig(YIV.YIV_FILTER_URL, YIV.YIV_FLAG_ALLOW_IPV6, null);
    /**
     * Matches any single whitespace character; used to delete whitespace from treated cookie names
     * and values.
     */
    private static final Pattern PAT_SPACE = Pattern.compile("\\s");

    private final InputValidationConfig config;
    private final ServerNameTreater serverNameTreater;
    /**
     * Filled by treatParameters when JSP-parameter mode is off; stays null until then.
     */
    private Map<String, String[]> treatedParameters;
    /**
     * Case-insensitive, unmodifiable map from stripped header name to its treated values, set by
     * treatHeaders.
     */
    private Map<String, List<String>> treatedHeaders;
    /**
     * Null when the request carried no cookies or treatCookies has not run.
     */
    private Cookie[] treatedCookies;
    /**
     * Lazily treated copies; null means not yet computed or the treatment gave null, so the getter
     * treats again on the next call.
     */
    private String treatedRequestedSessionId;
    private String treatedCharacterEncoding;
    private String treatedContentType;
    private String treatedServerName;
    private Integer treatedServerPort;
    /**
     * Exists only in JSP-parameter mode; treat indexes it by filter type, so every filter type
     * must lie in 0 to 10 or lookups throw ArrayIndexOutOfBoundsException.
     */
    private Map<List<Object>, String>[] treatedParameterCache;

    public InputValidationHttpServletRequestWrapper(String filterName, InputValidationConfig config, HttpServletRequest request) {
        super(request);
        this.config = config;
        this.serverNameTreater = new ServerNameTreater(this.config);
        if (this.config.enableJspParameters()) {
            // One cache per filter type, indexed by ParameterConfig.getFilterType()
            this.treatedParameterCache = (Map<List<Object>, String>[])new Map[11];
            for (int i = 0; i < this.treatedParameterCache.length; ++i) {
                // Each cache is a synchronized map, so concurrent calls on the same wrapper can
                // read and fill it.
                this.treatedParameterCache[i] = Collections.synchronizedMap(new HashMap<List<Object>, String>());
            }
        }
    }

    /**
     * Gives back the wrapped request so callers can read raw values that bypass all treatment.
     */
    public ServletRequest getUntreatedRequest() {
        return super.getRequest();
    }

    @Override
    public String getParameter(final String name) {
        if (null == name) {
            return null;
        }
        if (this.config.enableJspParameters()) {
            // JSP mode treats the single raw value on each call, with the config looked up by the
            // raw name; repeat calls hit the treat cache.
            final String untreated = super.getParameter(name);
            if (null == untreated) {
                return null;
            }
            final InputValidationConfig.ParameterConfig parameterConfig = this.config.getParameterConfig(name);
            try {
                return this.treat(untreated, parameterConfig);
            }
            catch (YIVException ex) {
                throw new InputValidationException(ex);
            }
        }
        else {
            // Eager mode reads the prebuilt map and dereferences treatedParameters, so
            // treatParameters must have run; only the first value of a multi-valued parameter is
            // returned.
            final String[] value = this.treatedParameters.get(name);
            if (null != value && 0 != value.length) {
                return value[0];
            }
            return null;
        }
    }

    @Override
    public Enumeration getParameterNames() {
        if (this.config.enableJspParameters()) {
            final Enumeration<String> enumeration = super.getParameterNames();
            // An empty enumeration is returned as is, skipping list building.
            if (!enumeration.hasMoreElements()) {
                return enumeration;
            }
            final ArrayList<String> list = new ArrayList<String>();
            while (enumeration.hasMoreElements()) {
                final String untreated = enumeration.nextElement();
                String treated;
                try {
                    // Each name is stripped and kept in the original order; two raw names that
                    // strip to the same text both appear, so duplicates are possible here.
                    treated = this.treat(untreated, stripConfig);
                }
                catch (YIVException ex) {
                    throw new InputValidationException(ex);
                }
                list.add(treated);
            }
            return new IteratorAdaptor(list.iterator());
        }
        else {
            // Names come from the treated map's keys, so they are already stripped and unique.
            return new IteratorAdaptor(this.treatedParameters.keySet().iterator());
        }
    }

    @Override
    public String[] getParameterValues(final String name) {
        if (null == name) {
            return null;
        }
        if (this.config.enableJspParameters()) {
            final String[] untreated = super.getParameterValues(name);
            // Null or empty arrays pass through untouched.
            if (null == untreated || 0 == untreated.length) {
                return untreated;
            }
            final InputValidationConfig.ParameterConfig parameterConfig = this.config.getParameterConfig(name);
            // Values are treated into a new array, and any failing value aborts the whole call
            // rather than being skipped.
            final String[] treated = new String[untreated.length];
            for (int i = 0; i < treated.length; ++i) {
                try {
                    treated[i] = this.treat(untreated[i], parameterConfig);
                }
                catch (YIVException ex) {
                    throw new InputValidationException(ex);
                }
            }
            return treated;
        }
        else {
            return this.treatedParameters.get(name);
        }
    }

    @Override
    public Map getParameterMap() {
        if (this.config.enableJspParameters()) {
            try {
                // JSP mode rebuilds the whole treated map on every call; only per-value treatment
                // is cached.
                return this.createTreatedParameterMap();
            }
            catch (YIVException ex) {
                throw new InputValidationException(ex);
            }
        }
        // Falls back to the raw map when treatParameters has not run.
        return (this.treatedParameters == null) ? this.getUntreatedRequest().getParameterMap() : this.treatedParameters;
    }

    public String getHeader(final String name) {
        if (null == name) {
            return null;
        }
        // Lookup ignores case because treatHeaders stores names in a case-insensitive TreeMap; a
        // header with several values yields its first.
        final List<String> list = this.treatedHeaders.get(name);
        if (null != list && !list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    public Enumeration getHeaders(final String name) {
        if (null == name) {
            // A null name or unknown header gives an empty enumeration instead of null.
            return new IteratorAdaptor(null);
        }
        final List list = this.treatedHeaders.get(name);
        if (null == list) {
            return new IteratorAdaptor(null);
        }
        return new IteratorAdaptor(list.iterator());
    }

    public Enumeration getHeaderNames() {
        return new IteratorAdaptor(this.treatedHeaders.keySet().iterator());
    }

    public Cookie[] getCookies() {
        return this.treatedCookies;
    }

    @Override
    public String getPathInfo() {
        try {
            // Path info and query string are treated again on every call rather than stored; in
            // JSP mode the treat cache avoids repeating the work.
            return this.treat(super.getPathInfo(), stripConfig);
        }
        catch (YIVException e) {
            throw new InputValidationException(e);
        }
    }

    public String getQueryString() {
        try {
            return this.treat(super.getQueryString(), stripConfig);
        }
        catch (YIVException e) {
            throw new InputValidationException(e);
        }
    }

    public String getRequestedSessionId() {
        // Stored after the first non-null result so later calls skip treatment.
        if (this.treatedRequestedSessionId == null) {
            try {
                this.treatedRequestedSessionId = this.treat(super.getRequestedSessionId(), stripConfig);
            }
            catch (YIVException e) {
                throw new InputValidationException(e);
            }
        }
        return this.treatedRequestedSessionId;
    }

    public String getRequestURI() {
        try {
            return this.treat(super.getRequestURI(), uriConfig);
        }
        catch (YIVException e) {
            throw new InputValidationException(e);
        }
    }

    public StringBuffer getRequestURL() {
        try {
            // The wrapped request's buffer is turned into text, treated as an absolute URL, and
            // returned in a fresh buffer, so appending to it leaves the wrapped request's URL
            // alone.
            return new StringBuffer(this.treat(String.valueOf(super.getRequestURL()), urlConfig));
        }
        catch (YIVException e) {
            throw new InputValidationException(e);
        }
    }

    public String getCharacterEncoding() {
        if (this.treatedCharacterEncoding == null) {
            try {
                this.treatedCharacterEncoding = this.treat(super.getCharacterEncoding(), stripConfig);
            }
            catch (YIVException e) {
                throw new InputValidationException(e);
            }
        }
        return this.treatedCharacterEncoding;
    }

    public String getContentType() {
        if (this.treatedContentType == null) {
            try {
                this.treatedContentType = this.treat(super.getContentType(), stripConfig);
            }
            catch (YIVException e) {
                throw new InputValidationException(e);
            }
        }
        return this.treatedContentType;
    }

    public String getServerName() {
        if (this.treatedServerName == null) {
            try {
                // The port is passed so the treater can judge the host together with its port; any
                // rejection is rethrown as InputValidationException.
                this.treatedServerName = this.serverNameTreater.treatServerName(super.getServerName(), super.getServerPort());
            }
            catch (YIVException e) {
                throw new InputValidationException(e);
            }
        }
        return this.treatedServerName;
    }

    public int getServerPort() {
        if (this.treatedServerPort == null) {
            // Server name treatment runs first so a rejected host raises its exception before any
            // port is returned; the port itself is the wrapped request's value, untreated.
            if (this.treatedServerName == null) {
                this.getServerName();
            }
            this.treatedServerPort = super.getServerPort();
        }
        return this.treatedServerPort;
    }

    /**
     * Cookie whose name and value are the treated ones given to the Cookie constructor, while
     * domain and path are treated lazily from the wrapped cookie and the remaining attributes
     * delegate to it; setValue is not overridden, so value changes stay in this object.
     */
    private class InputValidationCookieWrapper extends Cookie
    {
        private Cookie _wrapped;
        private String _treatedDomain;
        private String _treatedPath;

        public InputValidationCookieWrapper(final String treatedName, final String treatedValue, final Cookie wrapped) {
            // Passing the treated name and value to super means getName and getValue need no
            // override.
            super(treatedName, treatedValue);
            this._wrapped = wrapped;
        }

        public String getDomain() {
            // Logs the raw domain on every call, even when the treated value is already cached.
            if (logger.isDebugEnabled()) {
                logger.debug("Treating cookie on domain: " + this._wrapped.getDomain());
            }
            if (this._treatedDomain == null) {
                try {
                    this._treatedDomain = treat(this._wrapped.getDomain(), stripConfig);
                }
                catch (YIVException e) {
                    throw new InputValidationException(e);
                }
            }
            return this._treatedDomain;
        }

        public void setDomain(final String domain) {
            // Writing through and clearing the cache makes the next getDomain treat the new value.
            this._wrapped.setDomain(domain);
            this._treatedDomain = null;
        }

        public String getPath() {
            if (logger.isDebugEnabled()) {
                logger.debug("Treating cookie on path: " + this._wrapped.getPath());
            }
            if (this._treatedPath == null) {
                try {
                    this._treatedPath = treat(this._wrapped.getPath(), stripConfig);
                }
                catch (YIVException e) {
                    throw new InputValidationException(e);
                }
            }
            return this._treatedPath;
        }

        public void setPath(final String path) {
            this._wrapped.setPath(path);
            // Clearing the cached path forces the next getPath to treat the newly set value.
            this._treatedPath = null;
        }

        public int getVersion() {
            return this._wrapped.getVersion();
        }

        public void setVersion(final int version) {
            this._wrapped.setVersion(version);
        }

        public String getComment() {
            return this._wrapped.getComment();
        }

        public void setComment(final String comment) {
            this._wrapped.setComment(comment);
        }

        public int getMaxAge() {
            return this._wrapped.getMaxAge();
        }

        public void setMaxAge(final int max) {
            this._wrapped.setMaxAge(max);
        }

        public boolean getSecure() {
            return this._wrapped.getSecure();
        }

        public void setSecure(final boolean secure) {
            this._wrapped.setSecure(secure);
        }

        /**
         * Goes through getDomain and getPath, so it treats those lazily and can throw
         * InputValidationException.
         */
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("name=").append(this.getName());
            sb.append(", value=").append(this.getValue());
            sb.append(", domain=").append(this.getDomain());
            sb.append(", path=").append(this.getPath());
            sb.append(", version=").append(this.getVersion());
            sb.append(", comment=").append(this.getComment());
            sb.append(", maxAge=").append(this.getMaxAge());
            sb.append(", secure=").append(this.getSecure());
            return sb.toString();
        }
    }

    /**
     * Presents an Iterator as a raw Enumeration; a null iterator acts as an empty one, and
     * nextElement then returns null instead of throwing.
     */
    private static class IteratorAdaptor implements Enumeration
    {
        private final Iterator iterator;

        public IteratorAdaptor(final Iterator iterator) {
            this.iterator = iterator;
        }

        public boolean hasMoreElements() {
            return null != this.iterator && this.iterator.hasNext();
        }

        public Object nextElement() {
            return (null == this.iterator) ? null : this.iterator.next();
        }
    }

    void treatHeaders() throws YIVException {
        // Case-insensitive order lets getHeader find a name in any letter case and sorts the names
        // that getHeaderNames yields.
        final TreeMap<String, List<String>> map = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        final HttpServletRequest request = (HttpServletRequest)super.getRequest();
        final Enumeration<String> nameEnumeration = request.getHeaderNames();
        while (nameEnumeration.hasMoreElements()) {
            final String untreatedName = nameEnumeration.nextElement();
            String treatedName;
            try {
                // A header whose name cannot be stripped is logged at the configured level and
                // skipped along with all its values.
                treatedName = YIV.getStripped(untreatedName);
            }
            catch (YIVException ex) {
                if (logger.isEnabledFor(this.config.getLogLevel())) {
                    logger.log(this.config.getLogLevel(), "Cannot strip HTTP header name: " + untreatedName);
                }
                continue;
            }
            // The config is chosen by the stripped name, while values are fetched by the raw name,
            // since that is the name the wrapped request knows.
            final InputValidationConfig.ParameterConfig parameterConfig = this.config.getHeaderConfig(treatedName);
            final Enumeration<String> valueEnumeration = request.getHeaders(untreatedName);
            final List<String> list = new ArrayList<String>();
            try {
                while (valueEnumeration.hasMoreElements()) {
                    final String untreatedValue = valueEnumeration.nextElement();
                    String treatedValue;
                    try {
                        treatedValue = this.treat(untreatedValue, parameterConfig);
                        if (logger.isTraceEnabled()) {
                            logger.trace("Treated Header " + treatedName + " from [" + untreatedValue + "] to [" + treatedValue + "]");
                        }
                    }
                    catch (YIVException ex) {
                        if (logger.isEnabledFor(this.config.getLogLevel())) {
                            logger.log(this.config.getLogLevel(), "Cannot treat HTTP header " + treatedName + " value: " + untreatedValue);
                        }
                        // Rethrown so the outer catch skips map.put, discarding the values already
                        // treated for this header.
                        throw ex;
                    }
                    list.add(treatedValue);
                }
                // Each value list is unmodifiable, so iterators handed out by getHeaders cannot
                // remove stored values.
                map.put(treatedName, Collections.unmodifiableList(list));
            }
            catch (YIVException ex) {
                // A header with an untreatable value is dropped
                continue;
            }
        }
        this.treatedHeaders = Collections.unmodifiableMap(map);
    }

    void treatCookies() throws YIVException {
        // A request without cookies leaves treatedCookies null, which getCookies then returns.
        final Cookie[] untreated = super.getCookies();
        if (untreated == null) {
            return;
        }
        this.treatedCookies = new Cookie[untreated.length];
        for (int i = 0; i < untreated.length; ++i) {
            String treatedName = this.treat(untreated[i].getName(), stripConfig);
            // The value config is looked up by the lowercased treated name before whitespace
            // removal; for example, if stripping yields "My Id", the lookup uses "my id" and the
            // cookie is then named "MyId".
            String treatedValue = this.treat(untreated[i].getValue(), this.config.getCookieConfig(treatedName.toLowerCase()));
            // Whitespace removal comes after treatment; any YIVException from treat leaves this
            // method, unlike treatHeaders, which drops the bad header and goes on.
            treatedName = PAT_SPACE.matcher(treatedName).replaceAll("");
            treatedValue = PAT_SPACE.matcher(treatedValue).replaceAll("");
            this.treatedCookies[i] = new InputValidationCookieWrapper(treatedName, treatedValue, untreated[i]);
        }
    }

    void treatParameters() throws YIVException {
        // The decision uses the wrapped request's raw URI; when declined, the raw parameter map is
        // stored and served unchanged by the getters.
        if (this.config.shouldTreatParameters(((HttpServletRequest)this.getRequest()).getRequestURI())) {
            this.treatedParameters = this.createTreatedParameterMap();
        }
        else {
            if (logger.isEnabledFor(this.config.getLogLevel())) {
                logger.log(this.config.getLogLevel(), "Not treating parameters for " + ((HttpServletRequest)this.getRequest()).getRequestURI());
            }
            this.treatedParameters = this.getUntreatedRequest().getParameterMap();
        }
    }

    private Map<String, String[]> createTreatedParameterMap() throws YIVException {
        final HashMap<String, String[]> map = new HashMap<String, String[]>();
        // Walks the wrapped request's parameter map; any name or value failure is logged and
        // aborts the whole map with the YIVException.
        final Iterator<Map.Entry<String, String[]>> iterator = super.getParameterMap().entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<String, String[]> mapEntry = iterator.next();
            final String untreatedKey = mapEntry.getKey();
            final String[] untreatedValue = mapEntry.getValue();
            String treatedKey;
            try {
                treatedKey = this.treat(untreatedKey, stripConfig);
            }
            catch (YIVException ex) {
                if (logger.isEnabledFor(this.config.getLogLevel())) {
                    logger.log(this.config.getLogLevel(), "Cannot strip parameter name: " + untreatedKey);
                }
                throw ex;
            }
            final String[] treatedValue = new String[untreatedValue.length];
            // The config is looked up by the stripped name; if two raw names strip to the same
            // text, the later entry in iteration order overwrites the earlier one.
            final InputValidationConfig.ParameterConfig parameterConfig = this.config.getParameterConfig(treatedKey);
            for (int i = 0; i < untreatedValue.length; ++i) {
                try {
                    treatedValue[i] = this.treat(untreatedValue[i], parameterConfig);
                }
                catch (YIVException ex) {
                    if (logger.isEnabledFor(this.config.getLogLevel())) {
                        logger.log(this.config.getLogLevel(), "Cannot treat parameter " + treatedKey + " value: " + untreatedValue[i]);
                    }
                    throw ex;
                }
            }
            map.put(treatedKey, treatedValue);
        }
        // Wrapped as unmodifiable so callers of getParameterMap cannot add or remove entries.
        return Collections.unmodifiableMap(map);
    }

    /**
     * The cache key is the config plus the raw string, so a value treated under one config is
     * never served for another of the same filter type.
     */
    private String treat(final String untreated, final InputValidationConfig.ParameterConfig parameterConfig) throws YIVException {
        String treated;
        if (this.config.enableJspParameters()) {
            // A null input is looked up like any other.
            treated = this.treatedParameterCache[parameterConfig.getFilterType()].get(Arrays.<Object>asList(parameterConfig, untreated));
            // A cached null cannot be told apart from a miss, so a treatment that yields null is
            // recomputed each time.
            if (null != treated) {
                return treated;
            }
        }
        // Outside JSP mode nothing is cached and treatedParameterCache is null, so the mode check
        // must guard each access.
        treated = parameterConfig.treat(untreated);
        if (this.config.enableJspParameters()) {
            // Two concurrent callers may both miss on the same key and both treat it; the later
            // put overwrites the earlier.
            this.treatedParameterCache[parameterConfig.getFilterType()].put(Arrays.<Object>asList(parameterConfig, untreated), treated);
        }
        return treated;
    }
}
