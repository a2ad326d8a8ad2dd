/*
 * Tests InputValidationConfig by building it from a string map through an anonymous Parameterized.
 * The tests check how per-name entries choose a filter and regex, how names without an entry fall
 * back to strip, how bad settings fail construction with the setting named, and how
 * untreatedParameterURIs is matched.
 */
package syrenia.security.yiv.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import syrenia.security.yiv.YIV;
import syrenia.security.yiv.YIVException;

public class InputValidationConfigTest {

    /**
     * Takes alternating names and values, and a later duplicate name wins. Every key is handed
     * back by getInitParameterNames, so the constructor parses each one.
     */
    private static InputValidationConfig config(String... settings) {
	final Map<String, String> map = new HashMap<String, String>();
	for (int i = 0; i < settings.length; i += 2)
	    map.put(settings[i], settings[i+1]);
	return new InputValidationConfig("test", new Parameterized() {
		public String getInitParameter(String name) {
		    return map.get(name);
		}
		public Enumeration getInitParameterNames() {
		    return Collections.enumeration(map.keySet());
		}
	    });
    }

    @Test
    public void namedEntriesChooseFilterAndRegexOthersAreStripped() throws YIVException {
	InputValidationConfig config = config("parameter.id", "strip:[0-9]+", "header.X-Home", "url", "cookie.Lang", "strip:[a-z]+");
	// Strip turns "1<2>" into "12", which then matches [0-9]+ whole.
	assertEquals("12", config.getParameterConfig("id").treat("1<2>"));
	assertRejected(config.getParameterConfig("id"), "1x");
	// Parameter names are exact, so "ID" has no entry and default strip, with no regex, accepts
	// "1x".
	assertEquals("1x", config.getParameterConfig("ID").treat("1x"));
	assertEquals(YIV.YIV_FILTER_URL, config.getHeaderConfig("x-home").getFilterType());
	// The header entry has no regex, so "nope" is rejected by the URL filter itself.
	assertRejected(config.getHeaderConfig("X-HOME"), "nope");
	// The cookie entry is stored under "lang", and the regex is case-sensitive, so "EN" fails
	// [a-z]+.
	assertRejected(config.getCookieConfig("lang"), "EN");
	assertEquals(YIV.YIV_FILTER_STRIP, config.getCookieConfig("other").getFilterType());
    }

    @Test
    public void unknownFilterOrBadRegexNamesTheSetting() {
	// Each case fails at a different step: an unknown filter name in parse, a bad regex after the
	// colon, and a bad untreatedParameterURIs regex.
	for (String[] setting : new String[][] { { "parameter.id", "digits" }, { "cookie.c", "strip:[" }, { "untreatedParameterURIs", "(" } }) {
	    try {
		config(setting);
		fail("accepted " + setting[0]);
	    } catch (IllegalArgumentException e) {
		assertTrue(e.getMessage(), e.getMessage().contains(setting[0]));
	    }
	}
    }

    @Test
    public void untreatedURIsMustMatchWholeAndUnknownFilterTypeThrows() {
	InputValidationConfig config = config("untreatedParameterURIs", "/raw/.*");
	assertFalse(config.shouldTreatParameters("/raw/x"));
	// matches() needs the whole URI, so /raw/ in the middle does not exempt it.
	assertTrue(config.shouldTreatParameters("/x/raw/x"));
	// Type 2 is neither strip (1) nor url (5), so treat throws.
	assertRejected(new InputValidationConfig.ParameterConfig(2, 0, null), "a");
    }

    private static void assertRejected(InputValidationConfig.ParameterConfig config, String value) {
	try {
	    config.treat(value);
	    fail("accepted " + value);
	} catch (YIVException expected) {
	}
    }
}
