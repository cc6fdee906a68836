/*
 * Servlet filter that wraps each non-static request to set up tracing and write one access-log
 * line when the request finishes. Before the chain it fills AopThreadLocal and the logging MDC
 * with trace IDs, the caller's user code and client address, and bumps a per-thread nesting
 * counter; in a finally block it logs URL, duration, start time and trace IDs to the AOPLOG logger
 * and unwinds the counter. Shared state is the AopLogConfig singleton, two static maps keyed by
 * thread id, and the thread-local slots.
 */
package ins.framework.aop.log.tool;

import ins.framework.aop.constant.AopLogConfig;
import ins.framework.aop.constant.AopThreadLocal;
import ins.framework.aop.constant.ServerConfig;
import ins.framework.aop.log.model.ReqModel;
import ins.framework.auth.util.JwtAuthUtil;
import ins.framework.prpins.policy.schema.vo.UserInfo;
import ins.framework.utils.Uuids;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.MDC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;

public class WebAopFilter implements Filter {
    private static final String UNKNOWN = "unknown";

    private static final Logger LOG = LoggerFactory.getLogger("AOPLOG");

    /**
     * Maps threadId|depth to a fresh short UUID for each nested logged request on that thread;
     * beforeThreadNum adds the entry and afterThreadNum removes it.
     */
    private static Map<String, String> threadData = new ConcurrentHashMap<String, String>();

    /**
     * Current nesting depth of logged requests per thread id; an absent key means depth 0.
     */
    private static Map<String, Integer> threadNum = new ConcurrentHashMap<String, Integer>();

    @Autowired
    private JwtAuthUtil jwtAuthUtil;

    @Autowired
    private ServerConfig serverConfig;

    @Value("${spring.application.name}")
    private String serviceId;

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        String url = request.getRequestURI();
        // Plain substring test anywhere in the URI, so /app.js and also /data.json (which contains
        // .js) pass straight through without tracing or logging.
        if (url.contains(".css") || url.contains(".js") || url.contains(".png") || url.contains(".jpg")) {
            chain.doFilter(req, res);
        } else {
            if (AopLogConfig.getInstance().getPort() == 0) {
                AopLogConfig.getInstance().setPort(request.getLocalPort());
            }
            AopLogConfig.getInstance().setIp(getIpAddr(request));
            setTraceId(request);
            String userCode = "";
            String jwtHeader = request.getHeader(jwtAuthUtil.getHeader());
            // Treats the header as a token only when it holds at least two dots: for a.b.c indexOf
            // is 1 and lastIndexOf 3, while with zero or one dot both indexes are equal.
            if (StringUtils.isNoneBlank(jwtHeader) && jwtHeader.indexOf('.') != jwtHeader.lastIndexOf('.')) {
                userCode = jwtAuthUtil.getUserCode();
            }
            ReqModel model = new ReqModel(userCode, req.getRemoteAddr(), request.getRequestURI());
            AopThreadLocal.setThreadLocalRequest(model);
            AopThreadLocal.setClientid(getIpAddr(request));
            beforeThreadNum();
            // A new formatter per request, as SimpleDateFormat is not safe to share between
            // threads; the conversion below yields the current instant in the system zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
            LocalDateTime localDateTime = LocalDateTime.now();
            ZoneId zoneId = ZoneId.systemDefault();
            Date date = Date.from(localDateTime.atZone(zoneId).toInstant());
            String startDate = sdf.format(date);
            long startTime = System.currentTimeMillis();
            try {
                chain.doFilter(req, res);
            } finally {
                long endTime = System.currentTimeMillis();
                long times = endTime - startTime;
                String requestUrl = "" + request.getRequestURL();
                if (request.getQueryString() != null) {
                    requestUrl = request.getRequestURL() + "?" + request.getQueryString();
                }
                LOG.info("[{}] [{}] [{}] [{}] [] [{}] [{}] [{}] [{}] [{}] [{}]",
                        getLocalHostAndPort(),
                        getServiceId(),
                        getLoginUser(),
                        requestUrl,
                        times,
                        startDate,
                        AopThreadLocal.getClientid(),
                        AopThreadLocal.getGlobalTraceId(),
                        AopThreadLocal.getParentTraceId(),
                        AopThreadLocal.getLocalTraceId());
                afterThreadNum();
            }
        }
    }

    @Override
    public void destroy() {

    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // The instance is built with new in the auto-configuration, not by Spring, so its
        // @Autowired and @Value fields are filled here from the web application context in the
        // servlet context; doFilter relies on them.
        SpringBeanAutowiringSupport.processInjectionBasedOnServletContext(this, filterConfig.getServletContext());
    }

    private static void beforeThreadNum() {
        String threadId = getThreadId();
        if (threadNum.get(threadId) == null) {
            threadNum.put(threadId, 1);
        } else {
            // A nested entry on the same thread raises the depth, e.g. from 1 to 2, giving key
            // 42|2 for thread id 42.
            threadNum.put(threadId, threadNum.get(threadId) + 1);
        }
        threadData.put(threadId + "|" + threadNum.get(threadId), getUuid());

    }

    private static void afterThreadNum() {
        String threadId = getThreadId();
        // Removes the entry for the current depth before decrementing, mirroring beforeThreadNum;
        // at depth 1 the thread's counter is dropped and its service id cleared.
        threadData.remove(threadId + "|" + threadNum.get(threadId));
        Integer num = threadNum.get(threadId);
        if (num != null) {
            if (num == 1) {
                threadNum.remove(threadId);
                AopThreadLocal.setAopServiceid(null);
            } else {
                threadNum.put(threadId, threadNum.get(threadId) - 1);
            }

        }

    }

    private String getServiceId() {
        return serviceId;
    }

    public static String getLoginUser() {
        if (AopThreadLocal.getThreadLocalRequest() != null) {
            return AopThreadLocal.getThreadLocalRequest().getUser();
        }
        return null;

    }

    /**
     * Reads the user code from a UserInfo stored under session attribute userInfo; getSession()
     * creates a session when the request has none.
     */
    public static String getLoginUserForFCCB(HttpServletRequest request) {
        if (request.getSession().getAttribute("userInfo") != null) {
            UserInfo userInfo = (UserInfo) request.getSession().getAttribute("userInfo");
            return userInfo.getUserCode();
        }
        return null;
    }

    private static String getThreadId() {
        return String.valueOf(Thread.currentThread().getId());
    }

    private String getLocalHostAndPort() {
        String localHostAndPort;
        // Caches serverConfig.getUrl() in the thread-local on first use, so each pooled thread
        // resolves it once and reuses that value afterwards.
        if (AopThreadLocal.getLocalHostAndPort() != null) {
            localHostAndPort = AopThreadLocal.getLocalHostAndPort();
        } else {
            localHostAndPort = this.serverConfig.getUrl();
            AopThreadLocal.setLocalHostAndPort(localHostAndPort);
        }
        return localHostAndPort;
    }

    private static String getUuid() {
        return Uuids.shortUuid().replace("-", "");
    }

    public String getIpAddr(HttpServletRequest request) {
        String ip = request.getHeader("x-forwarded-for");
        // Falls back header by header when a value is missing, empty or unknown in any letter
        // case, ending with the socket's remote address.
        if (ip == null || ip.isEmpty() || UNKNOWN.equalsIgnoreCase(ip)) {
            ip = request.getHeader("Proxy-Client-IP");
        }
        if (ip == null || ip.isEmpty() || UNKNOWN.equalsIgnoreCase(ip)) {
            ip = request.getHeader("WL-Proxy-Client-IP");
        }
        if (ip == null || ip.isEmpty() || UNKNOWN.equalsIgnoreCase(ip)) {
            ip = request.getRemoteAddr();
        }
        String[] ips = ip.split(",");
        return ips[0];
    }

    /**
     *
     * 设置跟踪ID，供线程使用
     *
     * @param req 请求
     */
    private void setTraceId(HttpServletRequest req) {
        String pParentTraceId = null;
        String pLocalTraceId = null;
        String pGlobalTraceId = req.getHeader(AopLogConfig.GLOBAL_TRACEID);
        // A non-blank incoming global id means an upstream caller: keep it, take the parent id
        // from the header as given, and mint a new local id.
        if (pGlobalTraceId != null && !"".equals(pGlobalTraceId.trim())) {
            pParentTraceId = req.getHeader(AopLogConfig.PARENT_TRACEID);
            pLocalTraceId = getUuid();
        } else {
            // No upstream trace: the new id serves as both global and local, with parent 0 marking
            // the root.
            pGlobalTraceId = getUuid();
            pParentTraceId = "0";
            pLocalTraceId = pGlobalTraceId;
        }

        AopThreadLocal.setGlobalTraceId(pGlobalTraceId);
        AopThreadLocal.setParentTraceId(pParentTraceId);
        AopThreadLocal.setLocalTraceId(pLocalTraceId);

        MDC.put("pGlobalTraceId", pGlobalTraceId);
        MDC.put("pParentTraceId", pParentTraceId);
        MDC.put("pLocalTraceId", pLocalTraceId);
        MDC.put("serviceName", serviceId);
    }

}
