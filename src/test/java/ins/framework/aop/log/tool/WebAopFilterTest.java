/*
 * Unit tests for WebAopFilter without a Spring context. They cover client IP resolution from proxy
 * headers, the session user lookup, and that a request whose chain throws is still logged while
 * the exception reaches the caller.
 */
package ins.framework.aop.log.tool;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ins.framework.aop.constant.ServerConfig;
import ins.framework.auth.util.JwtAuthUtil;
import ins.framework.prpins.policy.schema.vo.UserInfo;

import javax.servlet.ServletException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;

class WebAopFilterTest {

    @Test
    void clientAddressSkipsUnknownAndEmptyHeaders() {
        // A header valued "unknown" is skipped, so the next header in the chain, Proxy-Client-IP,
        // supplies the address.
        assertThat(ipOf("x-forwarded-for", "unknown", "Proxy-Client-IP", "10.0.0.2")).isEqualTo("10.0.0.2");
        // An empty value is skipped the same way, falling through to WL-Proxy-Client-IP.
        assertThat(ipOf("Proxy-Client-IP", "", "WL-Proxy-Client-IP", "10.0.0.3")).isEqualTo("10.0.0.3");
        // The "unknown" check ignores case; with no usable header the request's remote address is
        // returned.
        assertThat(ipOf("WL-Proxy-Client-IP", "UNKNOWN")).isEqualTo("10.0.0.9");
    }

    @Test
    void sessionUserComesFromUserInfo() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // Without a session attribute named userInfo the user is null, not an empty string.
        assertThat(WebAopFilter.getLoginUserForFCCB(request)).isNull();
        UserInfo userInfo = new UserInfo();
        userInfo.setUserCode("u002");
        request.getSession().setAttribute("userInfo", userInfo);
        assertThat(WebAopFilter.getLoginUserForFCCB(request)).isEqualTo("u002");
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void logsRequestWhoseHandlerThrows(CapturedOutput output) {
        WebAopFilter filter = new WebAopFilter();
        // The collaborators are set by reflection into the filter's fields, because no container
        // is present to inject them.
        ReflectionTestUtils.setField(filter, "jwtAuthUtil", new JwtAuthUtil());
        ReflectionTestUtils.setField(filter, "serverConfig", new ServerConfig());
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/fail");
        assertThatThrownBy(() -> filter.doFilter(request, new MockHttpServletResponse(), (req, res) -> {
            throw new ServletException("boom");
        })).hasMessage("boom");
        // The mock request's default host is localhost on port 80, so the logged URL carries no
        // port.
        assertThat(output.getOut()).contains("AOPLOG", "[http://localhost/fail]");
    }

    private static String ipOf(String... headers) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteAddr("10.0.0.9");
        for (int i = 0; i < headers.length; i += 2) {
            request.addHeader(headers[i], headers[i + 1]);
        }
        return new WebAopFilter().getIpAddr(request);
    }

}
