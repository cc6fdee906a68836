package ins.framework.aop.log.tool;

import static org.assertj.core.api.Assertions.assertThat;

import ins.framework.prpins.policy.schema.vo.UserInfo;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class WebAopFilterTest {

    @Test
    void clientAddressSkipsUnknownAndEmptyHeaders() {
        assertThat(ipOf("x-forwarded-for", "unknown", "Proxy-Client-IP", "10.0.0.2")).isEqualTo("10.0.0.2");
        assertThat(ipOf("Proxy-Client-IP", "", "WL-Proxy-Client-IP", "10.0.0.3")).isEqualTo("10.0.0.3");
        assertThat(ipOf("WL-Proxy-Client-IP", "UNKNOWN")).isEqualTo("10.0.0.9");
    }

    @Test
    void sessionUserComesFromUserInfo() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        assertThat(WebAopFilter.getLoginUserForFCCB(request)).isNull();
        UserInfo userInfo = new UserInfo();
        userInfo.setUserCode("u002");
        request.getSession().setAttribute("userInfo", userInfo);
        assertThat(WebAopFilter.getLoginUserForFCCB(request)).isEqualTo("u002");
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
