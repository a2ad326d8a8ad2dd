package syrenia.security.yiv.servlet;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import syrenia.security.yiv.YIV;
import syrenia.security.yiv.YIVException;
import syrenia.security.yiv.filter.InputValidationConfig;
import syrenia.security.yiv.filter.Parameterized;
import syrenia.servlet.FilterChainInvoker;

/**
 * Servlet filter to validate inputs with YIV.  For configuration details
 * see {@link InputValidationConfig}.
 *
 * @see InputValidationConfig
 */
public class InputValidationFilter implements Filter {

    private static final Logger logger = Logger.getLogger(InputValidationFilter.class);
    
    private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();
    /**
     * Context attribute caching the regexes built from the app's own web.xml, keyed by class name
     * to stay unique.
     */
    private static final String ATTR_YIV_FILTERED_URL_PATTERNS = InputValidationFilter.class.getName()+".filteredURLPatterns";

    /**
     * Request attribute key under which the untreated request is stored on
     * the wrapped request.
     */
    public static final String ATTR_UNTREATED_REQUEST = "syrenia_yiv_servlet.untreated_request";
    
    /**
     * The key used to store the InputValidationConfig object used by this
     * filter for a request.
     */
    public static final String ATTR_INPUT_VALIDATION_CONFIG = "syrenia_yiv_servlet.validation_config";
    
    /**
     * Request attribute available to allow custom cookie processing.  This represents the first cookie header,
     * stripped of unsafe quotes and with double quotes removed.  There may also be multiple cookie lines,
     * so prefer {@link #ATTR_SEMI_TREATED_COOKIES}.
     */
    public static final String ATTR_SEMI_TREATED_COOKIE = "syrenia_yiv_servlet.semi_treated_cookie_header";
    
    /**
     * Request attribute available to allow custom cookie processing.  This represents all the cookie headers,
     * each stripped of unsafe quotes and with double quotes removed.
     */
    public static final String ATTR_SEMI_TREATED_COOKIES = "syrenia_yiv_servlet.semi_treated_cookie_headers";

    /**
     * A servlet context init parameter that (if true) causes YIV to be
     * bypassed for that context.
     * <p>
     * This parameter will not do anything without the following environment
     * variable set to true:
     * <pre><code>syrenia_yiv_servlet__DISABLE_YIV_FILTERING_AND_OPEN_BIG_SECURITY_HOLE</code></pre>
     */
    public static final String PARAM_DISABLE = "DISABLE_YIV_FILTERING_AND_OPEN_BIG_SECURITY_HOLE";
    
    /**
     * Prefix marking app context init parameters that override this filter's settings in global
     * mode.
     */
    static final String CONTEXT_PARAM_PREFIX = "syrenia_yiv_servlet.";
    
    private static final Pattern PAT_QUOTE = Pattern.compile("\"");

    private boolean _global;
    private String _filterName;
    private InputValidationConfig _config;
    private FilterConfig _filterConfig;
    
    /**
     * Servlet filter initialization method.  For configuration options see
     * {@link InputValidationConfig}.
     *
     * @param filterConfig {@inheritDoc}
     */
    public void init(final FilterConfig filterConfig) {
        // The app's display name becomes the filter name. The instance string is used when none is
        // declared.
        _filterName = filterConfig.getServletContext().getServletContextName();
        if (null == _filterName)
            _filterName = this.toString();
        
        _config = new InputValidationConfig(_filterName, 
					    new Parameterized() {
						public String getInitParameter(String name) {
						    return filterConfig.getInitParameter(name);
						}
						public Enumeration getInitParameterNames() {
						    return filterConfig.getInitParameterNames();
						}
					});
        _filterConfig = filterConfig;
	// True only for the string "true", in any case. A missing parameter means false.
	_global = Boolean.valueOf(_filterConfig.getInitParameter("global"));
    }
    
    /**
     * Clears the filter name, configuration and filter config.
     */
    public void destroy() {
        _filterName = null;
        _config = null;
        _filterConfig = null;
    }
    
    /**
     * Performs input validation on a request and sends a 400 error if it
     * is invalid.  If it is valid, the wrapped request is passed down the
     * chain.  Non-HTTP requests are passed on untouched.
     *
     * @param request the request to check and maybe wrap
     * @param response the response to check and maybe return
     * @param chain the next filter in the chain that the request should be passed to
     * @throws IOException if a problem occurs doing I/O
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Non-HTTP requests have no headers or cookies to treat, so they go down the chain
        // unwrapped.
        if (!(request instanceof HttpServletRequest)) {
            chain.doFilter(request, response);
            return;
        }
        doFilter(new FilterChainInvoker.ServletFilterChainInvoker(chain),
                 (HttpServletRequest) request,
                 (HttpServletResponse) response);
    }

    /**
     * Validates the request inputs and invokes the rest of the chain with
     * the wrapped request.
     */
    protected void doFilter(FilterChainInvoker filterChainInvoker, HttpServletRequest request,
                            HttpServletResponse response) throws IOException, ServletException {
        final String requestURI = request.getRequestURI();
        // Resolves the web app serving this URI. The container returns null when it has no such
        // context or denies cross-context access.
        final ServletContext appServletContext = _filterConfig.getServletContext().getContext(requestURI);
        // A null context is filtered with the init config.
        if (!shouldFilter(appServletContext, requestURI)) {
            filterChainInvoker.invoke(request, response);
            return;
        }

        InputValidationConfig config = getConfig(appServletContext);
        InputValidationHttpServletRequestWrapper wrapper;
        try {
            wrapper = new InputValidationHttpServletRequestWrapper(_filterName,
								    config,
								    request);

            // Downstream code can reach the raw request through the wrapper.
            wrapper.setAttribute(ATTR_UNTREATED_REQUEST, request);

            // treat cookies
            boolean firstDone = false;
            // The servlet API allows a null result when the container refuses header access, so
            // the cookie attributes are then never set.
            Enumeration<String> cookiesEnum = request.getHeaders("cookie");
            if (cookiesEnum != null) {
    	        List<String> cookieHeaders = new LinkedList<String>();
	        while (cookiesEnum.hasMoreElements()) {
                    String cookieHeader = cookiesEnum.nextElement();
                    if (null == cookieHeader)
                        continue;
	            // Unsafe quotes are stripped first, then every remaining double quote is dropped.
	            // For example, a="b" becomes a=b.
	            cookieHeader = YIV.getStripped(cookieHeader, YIV.YIV_FLAG_UNSAFE_QUOTES);
	            cookieHeader = PAT_QUOTE.matcher(cookieHeader).replaceAll("");
	            // Only the first cookie header goes into the single-header attribute. All of them
	            // go into the list.
	            if (!firstDone) {
	                firstDone = true;
		        wrapper.setAttribute(ATTR_SEMI_TREATED_COOKIE, cookieHeader);
	            }
	            cookieHeaders.add(cookieHeader);
	        }
	        wrapper.setAttribute(ATTR_SEMI_TREATED_COOKIES, cookieHeaders);
	    }
            // The cookie attributes above are built from the raw request headers, before the
            // wrapper treats them.
            wrapper.treatHeaders();
            wrapper.treatCookies();
            
            // Must run before any parameter is read. The servlet API ignores an encoding set after
            // parameters have been parsed.
            if (request.getCharacterEncoding() == null) {
                final String defaultCharacterEncoding = config.getDefaultCharacterEncoding();
                if (defaultCharacterEncoding != null) {
                    if (logger.isDebugEnabled())
                        logger.debug("No character encoding specified in request.  Using default: " + defaultCharacterEncoding);
                    request.setCharacterEncoding(defaultCharacterEncoding);
                }
            }
            // With JSP parameters enabled, parameters are not treated here.
            if (!config.enableJspParameters())
                wrapper.treatParameters();
        } catch (YIVException ex) {
            if (logger.isEnabledFor(config.getLogLevel()))
                logger.log(config.getLogLevel(), "YIV filter rejected request in filter", ex);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        
        try {    
            try {
                filterChainInvoker.invoke(wrapper, response);
            } catch (ServletException ex) {
                // A JSP container hands on what the page throws wrapped in a ServletException.
                if (ex.getCause() instanceof InputValidationException)
                    throw (InputValidationException) ex.getCause();
                throw ex;
            }
        } catch (InputValidationException ex) {
            // Once the response is committed, sendError would throw IllegalStateException, so the
            // exception is rethrown instead.
            if (response.isCommitted()) {
                if (logger.isEnabledFor(config.getLogLevel()))
                    logger.log(config.getLogLevel(), "YIV filter rejected request in servlet after commit", ex);
                throw ex;
            }
            if (logger.isEnabledFor(config.getLogLevel()))
                logger.log(config.getLogLevel(), "YIV filter rejected request in servlet before commit", ex);   
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    }
    
    /**
     * Indicates if YIV filtering is disabled for the app context, which
     * requires both the context init parameter and the environment variable
     * to be true.
     *
     * @return true if filtering should be intentionally bypassed, false otherwise
     * @see #PARAM_DISABLE
     */
    public static boolean isDisabledFor(ServletContext context) {
        // Both switches must be "true". Either one alone leaves filtering on.
        return Boolean.valueOf(context.getInitParameter(PARAM_DISABLE)) &&
            Boolean.valueOf(System.getenv("syrenia_yiv_servlet__DISABLE_YIV_FILTERING_AND_OPEN_BIG_SECURITY_HOLE"));
    }

    /**
     * indicates if the filter should be applied to this request.
     *
     * @param appServletContext the subcontext in which the filter would be
     * applied from here, that is for tomcat $CATALINA_HOME/webapps/appname,
     * the sub context would be appname's servletcontext
     * @param requestURI the request URI of the incoming request
     * @return true if it should be applied, false otherwise
     */
    private boolean shouldFilter(final ServletContext appServletContext, final String requestURI) {
        // With no resolvable app context there is no way to tell whether an app-level filter
        // exists, so this filter applies.
        if (appServletContext == null)
            return true;
        
        if (isDisabledFor(appServletContext))
            return false;
        
        // In global mode, URIs already covered by the app's own YIV filter are skipped so they are
        // not validated twice.
        if (_global) {
	    List<Pattern> filteredURLPatterns = (List<Pattern>)appServletContext.getAttribute(ATTR_YIV_FILTERED_URL_PATTERNS);
	    // The patterns are built on the first request to the context and cached. Later web.xml
	    // changes are not seen.
	    if (filteredURLPatterns == null) {
		filteredURLPatterns = getAppYIVFilteredURLPatterns(appServletContext);
		appServletContext.setAttribute(ATTR_YIV_FILTERED_URL_PATTERNS, filteredURLPatterns);
	    }
	    
	    for (Pattern urlPattern : filteredURLPatterns) {
		final Matcher matcher = urlPattern.matcher(requestURI.substring(appServletContext.getContextPath().length()));
		// matches() must cover the whole URI within the app, not just a prefix of it.
		if (matcher.matches()) {
		    if (logger.isDebugEnabled())
			logger.debug("Not applying filter to request URI "+requestURI+" because an app-level YIV filter is applied to it.");
		    return false;
		}
	    }
	
        }
        
        return true;
    }

    /**
     * Builds regexes from the url-patterns that map this filter class in the app's web.xml.
     * Returns an empty list when web.xml is missing or cannot be parsed. That empty list is cached
     * too, so every URI of that app is then filtered.
     */
    private List<Pattern> getAppYIVFilteredURLPatterns(final ServletContext appServletContext) {
	List<Pattern> filteredURLPatterns = new LinkedList<Pattern>();
	final InputStream in = appServletContext.getResourceAsStream("/WEB-INF/web.xml"); // getResource* methods return null for failure, do not throw exception
	if (in != null) {
	    try {
		final DocumentBuilder docBuilder = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder();
		// Every external entity or DTD resolves to empty input, so parsing never fetches anything
		// outside web.xml.
		docBuilder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
			    return new InputSource(new StringReader(""));
			}
		    });
		final Document webXML = docBuilder.parse(new BufferedInputStream(in));
		final XPath xpath = XPathFactory.newInstance().newXPath();
		// Finds the names under which this filter class is declared in the app.
		final NodeList yivFilterNames = (NodeList)xpath.evaluate("/web-app/filter[filter-class[text() = '"+InputValidationFilter.class.getName()+"']]/filter-name/text()", webXML, XPathConstants.NODESET);
		Set<String> urlPatterns = new LinkedHashSet<String>(); // preserves order and removes duplicates
		// there's only supposed to be one match, but who knows
		for (int i = 0; i < yivFilterNames.getLength(); i++) {
		    final NodeList servletNameNodes = (NodeList)xpath.evaluate("/web-app/filter-mapping[filter-name[text() = '"+yivFilterNames.item(i).getTextContent()+"']]/servlet-name/text()", webXML, XPathConstants.NODESET);
		    // A mapping that names servlets takes those servlets' url-patterns. Only otherwise are
		    // the mapping's own url-patterns used.
		    if (servletNameNodes.getLength() > 0) {
			for (int j = 0; j < servletNameNodes.getLength(); j++) {
			    NodeList urlPatternNodes = (NodeList)xpath.evaluate("/web-app/servlet-mapping[servlet-name[text() = '"+servletNameNodes.item(j).getTextContent()+"']]/url-pattern/text()", webXML, XPathConstants.NODESET);
			    for (int k = 0; k < urlPatternNodes.getLength(); k++)
				urlPatterns.add(urlPatternNodes.item(k).getTextContent());
			}
		    } else {
			NodeList urlPatternNodes = (NodeList)xpath.evaluate("/web-app/filter-mapping[filter-name[text() = '"+yivFilterNames.item(i).getTextContent()+"']]/url-pattern/text()", webXML, XPathConstants.NODESET);
			for (int k = 0; k < urlPatternNodes.getLength(); k++)
			    urlPatterns.add(urlPatternNodes.item(k).getTextContent());
		    }
		}
		for (String urlPattern : urlPatterns) {
		    if (urlPattern.endsWith("/*"))
			urlPattern = urlPattern.replace("/*", ".*"); // replaces every occurrence of /*, not only the trailing one
		    else if (urlPattern.startsWith("*."))
			urlPattern = urlPattern.replace("*.", ".*\\.");
		    else if (urlPattern.equals("/"))
			urlPattern = ".*";
		    try {
			filteredURLPatterns.add(Pattern.compile(urlPattern));
		    } catch (PatternSyntaxException e) {
			logger.error("Couldn't convert url-pattern "+urlPattern+" to regex.  Can't promise backwards-compatibility.", e);			
		    }
		}
	    } catch (SAXException e) {
		logger.warn("Couldn't parse web.xml in web app's servlet context.  This is just a backwards-compatibility check, so not critical, but still unexpected.", e);
	    }  catch (IOException e) {
		logger.warn("Couldn't read web.xml in web app's servlet context.  This is just a backwards-compatibility check, so not critical, but still unexpected.", e);
	    }  catch (ParserConfigurationException e) {
		logger.warn("Couldn't parse web.xml in web app's servlet context.  This is just a backwards-compatibility check, so not critical, but still unexpected.", e);
	    }  catch (XPathExpressionException e) {
		logger.warn("Couldn't parse web.xml in web app's servlet context.  This is just a backwards-compatibility check, so not critical, but still unexpected.", e);
	    }  finally {
		try {
		    in.close();
		} catch (IOException e) {
		}
	    }
	}
	return filteredURLPatterns;
    }
	    
    /**
     * Returns the config given at init if there is no app servlet context.
     * Otherwise, if there is a {@link #ATTR_INPUT_VALIDATION_CONFIG} servlet
     * context attribute, it is used.  If not, and this filter is configured
     * to be global and the app servlet context has any init parameters that
     * start with {@value #CONTEXT_PARAM_PREFIX}, a new config is created from
     * the app servlet context; otherwise the config given at init is used.
     * A config other than the one given at init is stored in the servlet
     * context attribute.
     *
     * @param appServletContext the subcontext in which the filter would be
     * applied from here, that is for tomcat $CATALINA_HOME/webapps/appname,
     * the sub context would be appname's servletcontext
     * @return the input validation config appropriate for this request
     */
    private InputValidationConfig getConfig(final ServletContext appServletContext) {
        // getConfig: without an app context, the config built at init applies.
        InputValidationConfig config = _config;
        
        if (appServletContext == null)
            return config;
        
        // Set by an earlier request to this context, or supplied by the app itself, and always
        // taken first.
        InputValidationConfig customConfig = (InputValidationConfig)appServletContext.getAttribute(ATTR_INPUT_VALIDATION_CONFIG);
        
        if (customConfig != null)
            config = customConfig;
        else if (_global) {
	    boolean custom = false;
	    Enumeration<String> names = appServletContext.getInitParameterNames();
	    while (names.hasMoreElements()) {
		if (names.nextElement().startsWith(CONTEXT_PARAM_PREFIX)) {
		    custom = true;
		    break;
		}
	    }
	    if (custom)
		config = new InputValidationConfig(_filterName,
						   new AppServletContextParameterized(appServletContext));
	}
        
        // A custom config is cached, so it is built once per context. The config given at init is
        // not, so it never takes the place of another YIV filter's config in the same context.
        if (config != _config)
            appServletContext.setAttribute(ATTR_INPUT_VALIDATION_CONFIG, config);
        
        return config;
    }

}
