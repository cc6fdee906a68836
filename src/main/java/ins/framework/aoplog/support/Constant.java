/*
 * Holds process-wide values that are computed once when the class loads: the local host address,
 * the weblogic.Name system property (null if it is unset) and the two joined as "address:domain".
 * It also holds a settable port that starts at 0.
 */
package ins.framework.aoplog.support;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Constant {
	private static final Logger LOGGER = LoggerFactory.getLogger(Constant.class);

	private Constant() {
	}

	public static final String IP = getHostAddress();

	public static final String DOMAIN = System.getProperty("weblogic.Name");
	
	public static final String IPFLAG = "ipflag";

	public static final String IPANDDOMAIN = getIpAndDomain();
	
	private static int port = 0;
	
	private static String hostAddress;

	public static int getPort() {
		return port;
	}

	public static void setPort(int port) {
		Constant.port = port;
	}

	/**
	 * A failed lookup is logged and leaves the result null, which IPANDDOMAIN then shows as the
	 * text "null".
	 */
	private static String getHostAddress() {
		if (hostAddress == null) {
			try {
				hostAddress = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
				LOGGER.warn(e.getMessage(), e);
			}
		}
		return hostAddress;
	}

	private static String getIpAndDomain() {
		return getHostAddress() + ":" + DOMAIN;
	}

}
