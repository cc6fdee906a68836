/*
 * Records a per-thread tree of intercepted method calls and writes slow trees to disk. invoke
 * builds the tree in a ThreadLocal: the first call on a thread becomes the root, and nested
 * intercepted calls become children of whichever entry is running. When the root returns, the
 * thread state is cleared and log checks the root's duration against minTime. A tree that is slow
 * enough is rendered by writeStackEntry as indented lines and appended to a file named after the
 * thread id, in a folder named after the process id under dirPath.
 */
package ins.framework.aoplog.interceptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogThreadInterceptor implements MethodInterceptor {

	private static final Logger LOGGER = LoggerFactory.getLogger(LogThreadInterceptor.class);

	/**
	 * Exists only while an intercepted call is running on this thread and is removed when the root
	 * call finishes.
	 */
	private static final ThreadLocal<StackData> SD = new ThreadLocal<>();

	/**
	 * Threshold in milliseconds: a tree whose root took less than this is not written. The default
	 * is 3000.
	 */
	private long minTime;

	/**
	 * Filled lazily by retrieveProcessId and reused for every later write.
	 */
	private String cacheProcessId = null;

	// log stack path

	private String dirPath;

	public LogThreadInterceptor() {
		minTime = 3000L;
		dirPath = new File(System.getProperty("java.io.tmpdir"), "LogMethod").getAbsolutePath();
	}

	public void setDirPath(String dirPath) {
		this.dirPath = dirPath;
	}

	public void setMinTime(long minTime) {
		this.minTime = minTime;
	}

	public Object invoke(MethodInvocation mi) throws Throwable {
		StackEntry se = new StackEntry();
		se.thisObject = mi.getThis();
		se.method = mi.getMethod();
		se.arguments = mi.getArguments();
		StackData sd = SD.get();
		// No tree is open on this thread, so this call becomes the root.
		if (sd == null) {
			sd = new StackData();
			sd.root = se;
			SD.set(sd);
		} else {
			// Nested call: attach it under the entry that is currently running.
			sd.currentEntry.children.add(se);
			se.parent = sd.currentEntry;
		}
		sd.currentEntry = se;
		se.beginTime = System.currentTimeMillis();
		try {
			return mi.proceed();
		} catch (Exception e) {
			if (LOGGER.isWarnEnabled()) {
				LOGGER.warn(e.toString(), e);
			}

			throw e;
		} finally {
			// Stepping back to the parent makes the next sibling call attach at the right depth;
			// for the root the parent is null.
			sd.currentEntry = se.parent;
			se.endTime = System.currentTimeMillis();
			// Only the outermost call writes output. The state is removed before logging, so the
			// thread starts a fresh tree next time even if logging fails.
			if (sd.root == se) {
				SD.remove();
				// Logging failures are only warned about, so they never replace the method's
				// result or exception.
				try {
					log(se);
				} catch (Exception e) {
					if (LOGGER.isWarnEnabled()) {
						LOGGER.warn(e.toString(), e);
					}
				}
			}
		}
	}

	/**
	 * Example: with the default minTime of 3000, a root that took 3500 ms is appended to the file
	 * and one that took 2999 ms is skipped.
	 */
	public void log(StackEntry root) {
		String pid = retrieveProcessId();
		File dir = new File(dirPath, pid);
		dir.mkdirs();
		long useTime = root.getEndTime() - root.getBeginTime();
		if (useTime < minTime) {
			return;
		}
		if (dir.exists() && dir.isDirectory()) {
			// One file per thread id, so different threads append to different files.
			String threadName = "Thread" + Thread.currentThread().getId();
			String fileName = threadName + ".log";
			File file = new File(dir, fileName);
			StringBuilder sb = new StringBuilder();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ");
			sb.append(rightAlign(useTime, 6));
			sb.append("ms ");
			SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss.SSS");
			sb.append(sdf2.format(root.getBeginTime()));
			sb.append("  ==================================");
			sb.append(sdf.format(new Date()));
			sb.append("Methods execute stack==================================\r\n");
			sb.append(stackEntityToString(root));
			sb.append("\r\n");

			try {
				writeFile(file, sb.toString());
			} catch (IOException e) {
				if (LOGGER.isErrorEnabled()) {
					LOGGER.error(String.format("wirte file(%s) error:", file.getAbsolutePath()), e);
				}
			}
		}
	}

	/**
	 * Opens the file in append mode, so each tree is added after earlier ones; the bytes use the
	 * platform default charset.
	 */
	private static void writeFile(File file, String s) throws IOException {
		FileOutputStream os = new FileOutputStream(file, true);
		try {
			os.write(s.getBytes());
			os.flush();
		} finally {
			os.close();
		}
	}

	private String stackEntityToString(StackEntry root) {
		StringBuilder sb = new StringBuilder();
		writeStackEntry(sb, root, root, 0);
		return sb.toString();
	}

	/**
	 * Writes one line per entry: its duration right-aligned to 6 characters, its start time, a
	 * depth marker, then Class.method(args). Level 0 has no marker, level 1 gets "->" and level 3
	 * gets "----->". Children are then written recursively one level deeper.
	 */
	private void writeStackEntry(StringBuilder sb, StackEntry root, StackEntry current, int level) {
		sb.append(rightAlign(current.getEndTime() - current.getBeginTime(), 6));
		sb.append("ms ");
		SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss.SSS");
		sb.append(sdf2.format(current.getBeginTime()));
		sb.append("  ");
		for (int i = 0; i < level - 1; i++) {
			sb.append("--");
		}
		if (level > 0) {
			sb.append("->");
		}
		Method method = current.getMethod();
		sb.append(getTypeName(method.getDeclaringClass())).append('.');
		sb.append(method.getName()).append('(');
		Object[] args = current.getArguments();
		int argsLength = args.length;
		for (int i = 0; i < argsLength; i++) {
			if (i > 0) {
				sb.append(',');
			}
			writeInstance(sb, args[i]);
		}
		sb.append(")");
		int childrenSize = current.children.size();
		if (childrenSize > 0) {
			sb.append("{");
		}
		sb.append("\r\n");
		for (StackEntry se : current.children) {
			// Children that took 0 ms are left out of the output but still count in childrenSize.
			if (se.getBeginTime() == se.getEndTime()) {
				continue;
			}
			writeStackEntry(sb, root, se, level + 1);
		}
		if (childrenSize > 0) {
			// close the brace just before the trailing line break
			sb.insert(sb.length() - 2, "}");
		}
	}

	private void writeInstance(StringBuilder sb, Object o) {
		if (o == null) {
			sb.append("null");
			return;
		}
		String className = o.getClass().getCanonicalName();
		sb.append(className);
		sb.append('{');
		// For CGLIB proxy classes, "..." is written instead of calling toString on the argument.
		if (className.indexOf("$EnhancerByCGLIB$") == -1) {
			sb.append(o);
		} else {
			sb.append("...");
		}
		sb.append('}');
	}

	/**
	 * Builds a readable array name, so int[][] becomes "int[][]" instead of the JVM form returned
	 * by getName.
	 */
	private static String getTypeName(Class<?> type) {
		if (type.isArray()) {
			try {
				Class<?> cl = type;
				int dimensions = 0;
				while (cl.isArray()) {
					dimensions++;
					cl = cl.getComponentType();
				}
				StringBuilder sb = new StringBuilder();
				sb.append(cl.getName());
				for (int i = 0; i < dimensions; i++) {
					sb.append("[]");
				}
				return sb.toString();
			} catch (Exception e) {
				LOGGER.warn(e.toString(), e);
			}
		}
		return type.getName();
	}

	/**
	 * Pads on the left with spaces: 42 with len 6 gives four spaces then "42". A value longer than
	 * len gets no padding.
	 */
	private static String rightAlign(long value, int len) {
		String val = newString(" ", len - String.valueOf(value).length());
		val = val + value;
		return val;
	}

	/**
	 * A length of zero or less gives an empty string.
	 */
	private static String newString(String value, int length) {
		StringBuilder buffer = new StringBuilder();
		if (value == null) {
			return null;
		}
		for (int i = 0; i < length; i++) {
			buffer.append(value);
		}
		return buffer.toString();
	}

	/**
	 * The runtime name is split at '@' and the part before it is kept, so "12345@host" gives
	 * "12345". A name without '@' is used whole.
	 */
	private String retrieveProcessId() {
		if (cacheProcessId == null) {
			RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
			String pid = runtime.getName();
			int pos = pid.indexOf('@');
			if (pos > -1) {
				pid = pid.substring(0, pos);
			}
			cacheProcessId = pid;
		}
		return cacheProcessId;
	}

	private static class StackData {
		StackEntry root;
		StackEntry currentEntry;
	}

	/**
	 * Node of the call tree: the target object, method, arguments, start and end times in
	 * milliseconds, plus links to its parent and to its children in call order.
	 */
	public static class StackEntry {

		private Object thisObject;
		private Object[] arguments;
		private Method method;
		private long beginTime;
		private long endTime;
		List<StackEntry> children = new ArrayList<StackEntry>();
		StackEntry parent;

		public Object getThis() {
			return thisObject;
		}

		public Object[] getArguments() {
			return arguments;
		}

		public Method getMethod() {
			return method;
		}

		public long getBeginTime() {
			return beginTime;
		}

		public long getEndTime() {
			return endTime;
		}

		public List<StackEntry> getChildren() {
			return children;
		}

		public StackEntry getParent() {
			return parent;
		}
	}
}
