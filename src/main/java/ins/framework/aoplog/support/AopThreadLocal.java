/*
 * Holds two per-thread values, a request model and a service id, through static get and set pairs.
 * A value stays set on its thread until it is overwritten, since nothing here removes it.
 */
package ins.framework.aoplog.support;

import ins.framework.aop.log.model.ReqModel;

public class AopThreadLocal {
	private static ThreadLocal<ReqModel> threadLocalRequest = new ThreadLocal<ReqModel>();

	private static ThreadLocal<String> aopServiceid = new ThreadLocal<String>();

	private AopThreadLocal() {
	}

	public static ReqModel getThreadLocalRequest() {
		return threadLocalRequest.get();
	}

	public static void setThreadLocalRequest(ReqModel logRequestModel) {
		threadLocalRequest.set(logRequestModel);
	}

	public static String getAopServiceid() {
		return aopServiceid.get();
	}

	public static void setAopServiceid(String aopServiceid) {
		AopThreadLocal.aopServiceid.set(aopServiceid);
	}
}
