package syrenia.security.yiv.filter;

import org.apache.log4j.Logger;

import syrenia.security.yiv.YIV;
import syrenia.security.yiv.YIVException;

/**
 * Checks that a request's server name is a host name or an IPv4 or IPv6
 * address.
 */
public class ServerNameTreater {
    private static final Logger logger = Logger.getLogger(ServerNameTreater.class);

    private final InputValidationConfig _config;

    public ServerNameTreater(InputValidationConfig config) {
	_config = config;
    }

    /**
     * @return the server name, or null for null
     * @throws YIVException if http://NAME:PORT/ is not an accepted URL
     */
    public String treatServerName(String name, int port) throws YIVException {
	if (name == null)
	    return null;
	try {
	    YIV.getURL("http://"+name+":"+port+"/", YIV.YIV_FLAG_ALLOW_IPV6);
	} catch (YIVException e) {
	    if (logger.isEnabledFor(_config.getLogLevel()))
		logger.log(_config.getLogLevel(), "Rejected server name "+name+" port "+port, e);
	    throw e;
	}
	return name;
    }

}
