/*
 * Defines one call that hands a request and response on after a filter; the nested
 * ServletFilterChainInvoker meets it by passing both to the container's FilterChain unchanged.
 */
package syrenia.servlet;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hands a request on to whatever comes after a filter.
 */
public interface FilterChainInvoker {

    void invoke(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;

    /**
     * Invokes the container's filter chain.
     */
    public static class ServletFilterChainInvoker implements FilterChainInvoker {
	private final FilterChain _chain;

	public ServletFilterChainInvoker(FilterChain chain) {
	    _chain = chain;
	}

	public void invoke(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
	    // Any IOException or ServletException from the chain reaches the caller as it is.
	    _chain.doFilter(request, response);
	}
    }

}
