package syrenia.security.yiv;

/**
 * Thrown when a value cannot be treated by a YIV function.
 */
public class YIVException extends Exception {

    public YIVException(String message) {
	super(message);
    }

}
