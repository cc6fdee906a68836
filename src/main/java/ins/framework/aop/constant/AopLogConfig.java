/*
 * Holds process-wide logging settings: header names for trace propagation, two values read at
 * class load from the logAop resource bundle, and one eagerly built instance carrying the host IP,
 * the port and an ip-plus-server label. That instance is created during static initialization
 * after the constants above it, so the constructor already sees DOMAIN.
 */
package ins.framework.aop.constant;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * AOP日志配置
 *
 */
public final class AopLogConfig {
    private static final Logger log = LoggerFactory.getLogger(AopLogConfig.class);

    private static final String BUNDLE_NAME = "logAop";
    public static final String GLOBAL_TRACEID = "global-trace-id";
    public static final String PARENT_TRACEID = "parent-trace-id";
    public static final String LOCAL_TRACEID = "local-trace-id";
    /**
     * Read once during class initialization from the logAop bundle for the default locale; a
     * missing bundle or key makes ResourceBundle throw, which fails loading of the whole class.
     */
    public static final String USERNAME = getEnv(BUNDLE_NAME, "loginName_Variable");
    public static final String UUID_ON_OFF = getEnv(BUNDLE_NAME, "uuid_on_off");
    public static final String DOMAIN = System.getProperty("weblogic.Name");
    public static final String IPFLAG = "ipflag";
    /**
     * 获取到的IP
     */
    private String ip;

    /**
     * 端口号
     */
    private int port;

    /**
     * ip:应用
     */
    private String ipAndDomain;

    private static final AopLogConfig aopLogConfig = new AopLogConfig();

    private AopLogConfig() {
        try {
            ip = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            log.warn("{}", e.getMessage(), e);
        }
        if (DOMAIN != null) {
            ipAndDomain = ip + ":" + DOMAIN;
        } else {
            InetAddress addr = getLocalAddress();
            if (addr != null) {
                ipAndDomain = addr.toString();
            }
        }
    }

    public static AopLogConfig getInstance() {
        return aopLogConfig;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    /**
     * The web filter calls this only while the port is still 0, so the first logged request fixes
     * it.
     */
    public void setPort(int port) {
        this.port = port;
    }

    public String getIpAndDomain() {
        return ipAndDomain;
    }

    private static InetAddress getLocalAddress() {
        InetAddress addr = null;
        try {
            addr = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            log.warn("{}", e.getMessage(), e);
        }
        return addr;
    }

    private static String getEnv(String bundleName, String envName) {
        String env = ResourceBundle.getBundle(bundleName, Locale.getDefault()).getString(envName);
        if (env == null) {
            env = "";
        }
        return env;
    }

}
