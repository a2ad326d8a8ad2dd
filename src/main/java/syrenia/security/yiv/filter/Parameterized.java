package syrenia.security.yiv.filter;

import java.util.Enumeration;

/**
 * A source of named settings, such as a filter config or a servlet context.
 */
public interface Parameterized {

    String getInitParameter(String name);

    Enumeration getInitParameterNames();

}
