package syrenia.security.yiv.servlet;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

import syrenia.security.yiv.filter.Parameterized;

public class AppServletContextParameterized implements Parameterized {
    private static final Logger logger = Logger.getLogger(InputValidationFilter.class);

    private ServletContext _appServletContext;
    
    public AppServletContextParameterized(ServletContext appServletContext) {
	_appServletContext = appServletContext;
    }

    /** 
     * Looks up the prefixed context parameter first, falling back to the
     * unprefixed one.
     */
    public String getInitParameter(String name) {
	// An unset prefixed parameter falls back to the same name unprefixed, so an app can override a
	// global setting only where it needs to.
	String retval = _appServletContext.getInitParameter(InputValidationFilter.CONTEXT_PARAM_PREFIX+name);
	if (retval == null) {
	    retval = _appServletContext.getInitParameter(name);
	    if (logger.isDebugEnabled())
		logger.debug("No context param for "+name+" using global instead");
	}
	return retval;
    }
    
    /**
     * Returns the names of the prefixed context parameters, with the prefix
     * removed.
     */
    public Enumeration getInitParameterNames() {
	Vector<String> params = new Vector<String>();
	Enumeration<String> e = _appServletContext.getInitParameterNames();
	while (e.hasMoreElements()) {
	    String param = e.nextElement();
	    // Only prefixed names are listed, with the prefix cut off, so "syrenia_yiv_servlet.foo" is
	    // reported as "foo". Unprefixed fallbacks never appear here.
	    if (param.startsWith(InputValidationFilter.CONTEXT_PARAM_PREFIX))
		params.add(param.substring(InputValidationFilter.CONTEXT_PARAM_PREFIX.length()));
	}
	return params.elements();
    }

}
