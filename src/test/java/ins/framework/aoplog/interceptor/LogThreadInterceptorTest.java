/*
 * Drives LogThreadInterceptor through a Spring ProxyFactory proxy and checks the per-thread log
 * file it writes under a temporary directory.
 */
package ins.framework.aoplog.interceptor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.aop.framework.ProxyFactory;

class LogThreadInterceptorTest {

	@TempDir
	File dir;

	@Test
	void slowCallWritesItsNestedTree() throws Exception {
		// With minTime 0, the outer call and its nested inner call are logged as a tree: the child
		// is prefixed with "->" and lines end in CRLF.
		proxy(0).outer();
		String name = Service.class.getName();
		assertThat(logFile()).content().contains(name + ".outer(){\r\n", "->" + name + ".inner()}\r\n");
	}

	@Test
	void quickCallWritesNothingAndExceptionsReachTheCaller() throws Exception {
		// No call can pass this threshold, so no file is created.
		proxy(Long.MAX_VALUE).outer();
		assertThat(logFile()).doesNotExist();
		assertThatThrownBy(() -> proxy(0).fail()).isInstanceOf(IllegalStateException.class);
	}

	private Service proxy(long minTime) {
		LogThreadInterceptor interceptor = new LogThreadInterceptor();
		interceptor.setDirPath(dir.getPath());
		interceptor.setMinTime(minTime);
		Service target = new Service();
		ProxyFactory factory = new ProxyFactory(target);
		factory.addAdvice(interceptor);
		// outer calls inner through self, the proxy, because a plain this call would bypass the
		// interceptor and leave inner out of the tree.
		target.self = (Service) factory.getProxy();
		return target.self;
	}

	private File logFile() {
		// The expected path is dir/process id/Thread plus thread id .log, matching the test thread
		// that made the calls.
		return new File(dir, ProcessHandle.current().pid() + "/Thread" + Thread.currentThread().getId() + ".log");
	}

	static class Service {
		Service self;

		public void outer() throws InterruptedException {
			self.inner();
		}

		public void inner() throws InterruptedException {
			Thread.sleep(5);
		}

		public void fail() {
			throw new IllegalStateException("fail");
		}
	}

}
