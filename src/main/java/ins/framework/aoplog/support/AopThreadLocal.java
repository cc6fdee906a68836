package ins.framework.aoplog.support;

public class AopThreadLocal {
	private static ThreadLocal<LogRequestModel> threadLocalRequest = new ThreadLocal<LogRequestModel>();

	private static ThreadLocal<String> aopServiceid = new ThreadLocal<String>();

	private AopThreadLocal() {
	}

	public static LogRequestModel getThreadLocalRequest() {
		return threadLocalRequest.get();
	}

	public static void setThreadLocalRequest(LogRequestModel logRequestModel) {
		threadLocalRequest.set(logRequestModel);
	}

	public static String getAopServiceid() {
		return aopServiceid.get();
	}

	public static void setAopServiceid(String aopServiceid) {
		AopThreadLocal.aopServiceid.set(aopServiceid);
	}
}
