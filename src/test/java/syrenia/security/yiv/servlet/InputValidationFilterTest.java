package syrenia.security.yiv.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

import syrenia.security.yiv.filter.InputValidationConfig;

public class InputValidationFilterTest {

    private static final FilterChain NOTHING = (req, res) -> { };

    /** An app at /shop whose own web.xml maps the filter to /secure/* and to the servlet admin. */
    private static final String APP_WEB_XML = "<web-app xmlns='http://xmlns.jcp.org/xml/ns/javaee' version='4.0'>"
	+ "<filter><filter-name>yiv</filter-name><filter-class>" + InputValidationFilter.class.getName() + "</filter-class></filter>"
	+ "<filter><filter-name>yivAdmin</filter-name><filter-class>" + InputValidationFilter.class.getName() + "</filter-class></filter>"
	+ "<filter-mapping><filter-name>yiv</filter-name><url-pattern>/secure/*</url-pattern></filter-mapping>"
	+ "<filter-mapping><filter-name>yivAdmin</filter-name><servlet-name>admin</servlet-name></filter-mapping>"
	+ "<servlet-mapping><servlet-name>admin</servlet-name><url-pattern>/admin/*</url-pattern></servlet-mapping>"
	+ "</web-app>";

    private final MockServletContext app = new MockServletContext() {
	    @Override
	    public InputStream getResourceAsStream(String path) {
		return "/WEB-INF/web.xml".equals(path) ? new ByteArrayInputStream(APP_WEB_XML.getBytes(StandardCharsets.UTF_8)) : null;
	    }
	};

    /** The container: URIs under /shop/ belong to the app, others to no known context. */
    private final MockServletContext container = new MockServletContext() {
	    @Override
	    public ServletContext getContext(String uri) {
		return uri.startsWith("/shop/") ? app : null;
	    }
	};

    /** The request the app behind the filter was handed. */
    private HttpServletRequest seen;

    {
	app.setContextPath("/shop");
    }

    private InputValidationFilter filter(String... settings) {
	MockFilterConfig filterConfig = new MockFilterConfig(container);
	for (int i = 0; i < settings.length; i += 2)
	    filterConfig.addInitParameter(settings[i], settings[i+1]);
	InputValidationFilter filter = new InputValidationFilter();
	filter.init(filterConfig);
	return filter;
    }

    private MockHttpServletResponse run(InputValidationFilter filter, ServletRequest request, FilterChain app) throws IOException, ServletException {
	MockHttpServletResponse response = new MockHttpServletResponse();
	seen = null;
	filter.doFilter(request, response, (req, res) -> {
		seen = req instanceof HttpServletRequest ? (HttpServletRequest) req : null;
		app.doFilter(req, res);
	    });
	return response;
    }

    private static MockHttpServletRequest get(String uri, String... parameters) {
	MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
	for (int i = 0; i < parameters.length; i += 2)
	    request.addParameter(parameters[i], parameters[i+1]);
	return request;
    }

    private static boolean wrapped(HttpServletRequest request) {
	return request instanceof InputValidationHttpServletRequestWrapper;
    }

    // --- the request and the chain

    @Test
    public void requestGoesDownWrappedAndNonHttpRequestUntouched() throws Exception {
	MockHttpServletRequest request = get("/x");
	run(filter(), request, NOTHING);
	assertTrue(wrapped(seen));
	assertSame(request, seen.getAttribute(InputValidationFilter.ATTR_UNTREATED_REQUEST));

	final List<ServletRequest> passed = new ArrayList<ServletRequest>();
	ServletRequest plain = new ServletRequestWrapper(request);
	filter().doFilter(plain, new MockHttpServletResponse(), (req, res) -> passed.add(req));
	assertEquals(Collections.singletonList(plain), passed);
    }

    // --- parameters, headers, cookies, request line

    @Test
    public void parametersAreStrippedAndNulAnswers400() throws Exception {
	MockHttpServletRequest request = get("/x", "q", "<b>hi</b>", "q", "x<y>", "<n>", "v");
	assertEquals(200, run(filter(), request, NOTHING).getStatus());
	assertEquals("bhi/b", seen.getParameter("q"));
	assertArrayEquals(new String[] { "bhi/b", "xy" }, seen.getParameterValues("q"));
	assertArrayEquals(new String[] { "v" }, (String[]) seen.getParameterMap().get("n"));
	assertEquals(Arrays.asList("n", "q"), sorted(Collections.list(seen.getParameterNames())));

	request.addParameter("z", "a\u0000b");
	assertEquals(400, run(filter(), request, NOTHING).getStatus());
	assertNull(seen);
    }

    @Test
    public void headersAreTreatedInAnyCaseAndUntreatableOnesDropped() throws Exception {
	MockHttpServletRequest request = get("/x");
	request.addHeader("User-Agent", "Mozilla<x>");
	request.addHeader("X-Bad", "a\u0000");
	assertEquals(200, run(filter(), request, NOTHING).getStatus());
	assertEquals("Mozillax", seen.getHeader("user-agent"));
	assertEquals(Collections.singletonList("Mozillax"), Collections.list(seen.getHeaders("USER-AGENT")));
	assertNull(seen.getHeader("X-Bad"));
	assertEquals(Collections.singletonList("User-Agent"), Collections.list(seen.getHeaderNames()));
    }

    @Test
    public void cookiesAreTreatedAndTheSemiTreatedHeaderKept() throws Exception {
	MockHttpServletRequest request = get("/x");
	request.setCookies(new Cookie("a", "\"b'c\""), new Cookie("s", " b<i> g"));
	assertEquals(200, run(filter(), request, NOTHING).getStatus());
	Cookie[] cookies = seen.getCookies();
	assertEquals("\"b'c\"", cookies[0].getValue());
	assertEquals("s", cookies[1].getName());
	assertEquals("big", cookies[1].getValue());
	assertEquals("a=bc; s= bi g", seen.getAttribute(InputValidationFilter.ATTR_SEMI_TREATED_COOKIE));
	assertEquals(Collections.singletonList("a=bc; s= bi g"), seen.getAttribute(InputValidationFilter.ATTR_SEMI_TREATED_COOKIES));

	request.setCookies(new Cookie("a", "b\u0000"));
	assertEquals(400, run(filter(), request, NOTHING).getStatus());
    }

    @Test
    public void requestURIAndURLAreTreatedAsURLs() throws Exception {
	run(filter(), get("/a b<x>"), NOTHING);
	assertEquals("/a%20b%3Cx%3E", seen.getRequestURI());
	assertEquals("http://localhost/a%20b%3Cx%3E", seen.getRequestURL().toString());
    }

    // --- settings

    @Test
    public void perNameSettingsAnswer400OnMismatchAndBadOnesStopInit() throws Exception {
	InputValidationFilter filter = filter("parameter.id", "strip:[0-9]+", "cookie.Lang", "strip:[a-z]+");
	MockHttpServletRequest request = get("/x", "id", "1<2>");
	request.setCookies(new Cookie("lang", "en"));
	assertEquals(200, run(filter, request, NOTHING).getStatus());
	assertEquals("12", seen.getParameter("id"));
	assertEquals(400, run(filter, get("/x", "id", "1x"), NOTHING).getStatus());
	request.setCookies(new Cookie("LANG", "EN"));
	assertEquals(400, run(filter, request, NOTHING).getStatus());
	try {
	    filter("header.X-Home", "link");
	    fail("started with an unknown filter");
	} catch (IllegalArgumentException e) {
	    assertTrue(e.getMessage().contains("header.X-Home"));
	}
    }

    @Test
    public void requestWithoutEncodingIsReadInTheDefaultOne() throws Exception {
	MockHttpServletRequest request = get("/x");
	run(filter("defaultCharacterEncoding", "UTF-8"), request, NOTHING);
	assertEquals("UTF-8", request.getCharacterEncoding());
	request.setCharacterEncoding("ISO-8859-1");
	run(filter("defaultCharacterEncoding", "UTF-8"), request, NOTHING);
	assertEquals("ISO-8859-1", request.getCharacterEncoding());
    }

    @Test
    public void jspModeTreatsParametersOnlyWhenRead() throws Exception {
	InputValidationFilter filter = filter("enableJspParameters", "true", "parameter.id", "strip:[0-9]+");
	MockHttpServletRequest request = get("/x", "ok", "<b>", "bad", "a\u0000");
	assertEquals(200, run(filter, request, (req, res) -> assertEquals("b", req.getParameter("ok"))).getStatus());
	assertEquals(400, run(filter, request, (req, res) -> req.getParameter("bad")).getStatus());
	assertEquals(400, run(filter, request, (req, res) -> req.getParameterMap()).getStatus());
	// A value already treated under the default config still has to match id's regex.
	assertEquals(400, run(filter, get("/x", "x", "abc", "id", "abc"), (req, res) -> {
		req.getParameter("x");
		req.getParameter("id");
	    }).getStatus());
    }

    @Test
    public void untreatedURIsSeeParametersAsSent() throws Exception {
	InputValidationFilter filter = filter("untreatedParameterURIs", "/raw/.*");
	run(filter, get("/raw/x", "q", "<b>"), NOTHING);
	assertEquals("<b>", seen.getParameter("q"));
	run(filter, get("/x", "q", "<b>"), NOTHING);
	assertEquals("b", seen.getParameter("q"));
    }

    @Test
    public void rejectionsAreLoggedAtTheLogLevel() throws Exception {
	final List<Level> levels = new ArrayList<Level>();
	AppenderSkeleton appender = new AppenderSkeleton() {
		protected void append(LoggingEvent event) {
		    levels.add(event.getLevel());
		}
		public void close() {
		}
		public boolean requiresLayout() {
		    return false;
		}
	    };
	Logger logger = Logger.getLogger(InputValidationFilter.class);
	logger.addAppender(appender);
	try {
	    run(filter("logLevel", "ERROR"), get("/x", "q", "\u0000"), NOTHING);
	} finally {
	    logger.removeAppender(appender);
	}
	assertEquals(Collections.singletonList(Level.ERROR), levels);
    }

    // --- values read lazily

    @Test
    public void lazyValuesAreTreatedWhenReadAnd400OnlyBeforeCommit() throws Exception {
	MockHttpServletRequest request = get("/x");
	request.setPathInfo("/p<x>");
	request.setQueryString("a=<b>");
	request.setServerName("[::1]");
	run(filter(), request, NOTHING);
	assertEquals("/px", seen.getPathInfo());
	assertEquals("a=b", seen.getQueryString());
	assertEquals("[::1]", seen.getServerName());

	request.setServerName("bad_host!");
	FilterChain readsServerName = (req, res) -> ((HttpServletRequest) req).getServerName();
	assertEquals(400, run(filter(), request, readsServerName).getStatus());
	// A JSP container hands the exception on wrapped.
	assertEquals(400, run(filter(), request, (req, res) -> {
		    try {
			readsServerName.doFilter(req, res);
		    } catch (InputValidationException e) {
			throw new ServletException(e);
		    }
		}).getStatus());
	try {
	    run(filter(), request, (req, res) -> {
		    res.flushBuffer();
		    readsServerName.doFilter(req, res);
		});
	    fail("no exception after commit");
	} catch (InputValidationException expected) {
	}
    }

    // --- global mode

    @Test
    public void globalModeSkipsWhatTheAppsOwnFilterCovers() throws Exception {
	InputValidationFilter global = filter("global", "true");
	run(global, get("/shop/secure/x"), NOTHING);
	assertFalse(wrapped(seen));
	run(global, get("/shop/admin/x"), NOTHING);
	assertFalse(wrapped(seen));
	run(global, get("/shop/other"), NOTHING);
	assertTrue(wrapped(seen));
	// The app's own filter keeps its settings after the global one has run in the app.
	assertEquals(400, run(filter("parameter.id", "strip:[0-9]+"), get("/shop/secure/x", "id", "1x"), NOTHING).getStatus());
    }

    @Test
    public void globalModeTakesPrefixedAppSettingsWithUnprefixedFallback() throws Exception {
	app.addInitParameter("syrenia_yiv_servlet.parameter.id", "strip:[0-9]+");
	app.addInitParameter("defaultCharacterEncoding", "UTF-8");
	InputValidationFilter global = filter("global", "true");
	assertEquals(400, run(global, get("/shop/x", "id", "1x"), NOTHING).getStatus());
	MockHttpServletRequest request = get("/shop/x", "id", "1");
	assertEquals(200, run(global, request, NOTHING).getStatus());
	assertEquals("UTF-8", request.getCharacterEncoding());
    }

    @Test
    public void configInTheAppContextIsUsedAsItIs() throws Exception {
	MockServletContext settings = new MockServletContext();
	settings.addInitParameter("syrenia_yiv_servlet.parameter.id", "strip:[0-9]+");
	app.setAttribute(InputValidationFilter.ATTR_INPUT_VALIDATION_CONFIG,
			 new InputValidationConfig("app", new AppServletContextParameterized(settings)));
	assertEquals(400, run(filter(), get("/shop/x", "id", "1x"), NOTHING).getStatus());
    }

    /** The build sets the environment variable of the switch for the tests. */
    @Test
    public void emergencySwitchNeedsTheContextParameterToo() throws Exception {
	run(filter(), get("/shop/x"), NOTHING);
	assertTrue(wrapped(seen));
	app.addInitParameter(InputValidationFilter.PARAM_DISABLE, "true");
	run(filter(), get("/shop/x"), NOTHING);
	assertFalse(wrapped(seen));
    }

    private static List<String> sorted(List<String> list) {
	Collections.sort(list);
	return list;
    }
}
