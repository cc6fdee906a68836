/*
 * Keeps per-request data in thread-local slots so code on the same thread as the web filter can
 * read the caller, client address and trace IDs without passing them along. Each value lives until
 * it is overwritten on that thread; the filter sets the request, client id and trace IDs on every
 * logged request, caches host and port once per thread, and clears the service id only when its
 * outermost request on the thread ends.
 */
package ins.framework.aop.constant;

import ins.framework.aop.log.model.ReqModel;

/**
 * 线程内共享的请求与跟踪信息
 *
 */
public final class AopThreadLocal {

	/**
	 * 请求参数
	 */
	private static ThreadLocal<ReqModel> threadLocalRequest = new ThreadLocal<ReqModel>();

	/**
	 * The web filter resets this slot to null when the outermost logged request on a thread
	 * finishes.
	 */
	private static ThreadLocal<String> aopServiceid = new ThreadLocal<String>();

	private static ThreadLocal<String> localHostAndPort = new ThreadLocal<String>();

	private static ThreadLocal<String> clientid = new ThreadLocal<String>();

	/**
	 * 持续追踪ID
	 */
	private static ThreadLocal<String> globalTraceId = new ThreadLocal<String>();

	/**
	 * 父跟踪ID
	 */
	private static ThreadLocal<String> parentTraceId = new ThreadLocal<String>();

	/**
	 * 本地跟踪ID
	 */
	private static ThreadLocal<String> localTraceId = new ThreadLocal<String>();

	/**
	 * Only static access is intended; the private constructor blocks instances.
	 */
	private AopThreadLocal() {

	}

	public static ReqModel getThreadLocalRequest() {
		return threadLocalRequest.get();
	}

	public static void setThreadLocalRequest(ReqModel req) {
		AopThreadLocal.threadLocalRequest.set(req);
	}

	public static String getLocalHostAndPort() {
		return localHostAndPort.get();
	}

	public static void setLocalHostAndPort(String localHostAndPort) {
		AopThreadLocal.localHostAndPort.set(localHostAndPort);
	}

	public static String getAopServiceid() {
		return aopServiceid.get();
	}

	public static void setAopServiceid(String aopServiceid) {
		AopThreadLocal.aopServiceid.set(aopServiceid);
	}

	public static String getClientid() {
		return clientid.get();
	}

	public static void setClientid(String clientid) {
		AopThreadLocal.clientid.set(clientid);
	}

	public static String getGlobalTraceId() {
		return globalTraceId.get();
	}

	public static void setGlobalTraceId(String globalTraceId) {
		AopThreadLocal.globalTraceId.set(globalTraceId);
	}

	public static String getParentTraceId() {
		return parentTraceId.get();
	}

	public static void setParentTraceId(String parentTraceId) {
		AopThreadLocal.parentTraceId.set(parentTraceId);
	}

	public static String getLocalTraceId() {
		return localTraceId.get();
	}

	public static void setLocalTraceId(String localTraceId) {
		AopThreadLocal.localTraceId.set(localTraceId);
	}

}
