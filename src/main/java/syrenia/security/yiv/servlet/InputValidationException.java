package syrenia.security.yiv.servlet;

import syrenia.security.yiv.YIVException;

/**
 * Thrown by the request wrapper's getters when a value read by the app
 * cannot be treated.  {@link InputValidationFilter} answers it with 400.
 */
public class InputValidationException extends RuntimeException {

    public InputValidationException(YIVException cause) {
	super(cause);
    }

}
