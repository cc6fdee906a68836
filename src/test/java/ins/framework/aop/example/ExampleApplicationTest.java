/*
 * Starts the example application on a random port, sends real HTTP requests, and parses the AOPLOG
 * lines captured from standard output to check each field. Each test counts the lines before its
 * request and polls until a new one appears, because the line is written after the response. Field
 * positions are fixed: 0 server address, 1 application name, 2 user, 3 full URL, 6 timestamp, 7
 * client IP, and 8 to 10 trace ids.
 */
package ins.framework.aop.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.InetAddress;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

/**
 * 示例应用经 spring.factories 载入本模块后，每个请求写一行 AOPLOG
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class ExampleApplicationTest {

    @LocalServerPort
    private int port;

    @Autowired
    private TestRestTemplate rest;

    @Test
    void logsOneLinePerRequestButNoneForStaticFiles(CapturedOutput output) throws Exception {
        int before = aopLines(output).size();
        // A static file is requested first; the size check below proves it added no line and only
        // /hello did.
        rest.getForEntity("/site.css", String.class);
        String[] line = request(output, "/hello?a=1", new HttpHeaders());
        assertThat(aopLines(output)).hasSize(before + 1);
        // There are eleven bracketed fields; the empty ones at 2 and 4 are still counted because
        // the split keeps them.
        assertThat(line).hasSize(11);
        assertThat(line[0]).isEqualTo(InetAddress.getLocalHost().getHostAddress() + ":" + port);
        assertThat(line[1]).isEqualTo("aoplog-example");
        // No Authorization header is sent, so the user field is empty.
        assertThat(line[2]).isEmpty();
        assertThat(line[3]).isEqualTo("http://localhost:" + port + "/hello?a=1");
        assertThat(line[4]).isEmpty();
        assertThat(line[5]).matches("\\d+");
        assertThat(line[6]).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d{3}");
        assertThat(line[7]).isEqualTo("127.0.0.1");
        // With no trace headers the parent id defaults to "0", and the fresh id at index 10 equals
        // the global id at index 8.
        assertThat(line[9]).isEqualTo("0");
        assertThat(line[10]).isNotEmpty().isEqualTo(line[8]);
    }

    @Test
    void carriesTraceIdsAndForwardedClient(CapturedOutput output) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.set("global-trace-id", "g1");
        headers.set("parent-trace-id", "p1");
        // Only the first address of the comma-separated forwarded list is taken as the client.
        headers.set("x-forwarded-for", "10.1.2.3, 10.0.0.1");
        String[] line = request(output, "/hello", headers);
        assertThat(line[7]).isEqualTo("10.1.2.3");
        assertThat(line[8]).isEqualTo("g1");
        assertThat(line[9]).isEqualTo("p1");
        // Field 10 is generated per request, so it must differ from both incoming ids.
        assertThat(line[10]).isNotEmpty().isNotIn("g1", "p1");
    }

    @Test
    void logsUserOfJwtAndEmptyUserWithoutOne(CapturedOutput output) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        // A bearer token whose subject is u001 logs that user; the plain "abc" and the three-part
        // "a.b.c" below both log an empty user.
        headers.setBearerAuth(JWT.create().withSubject("u001").sign(Algorithm.HMAC256("secret")));
        assertThat(request(output, "/hello", headers)[2]).isEqualTo("u001");
        headers.set(HttpHeaders.AUTHORIZATION, "abc");
        assertThat(request(output, "/hello", headers)[2]).isEmpty();
        headers.set(HttpHeaders.AUTHORIZATION, "a.b.c");
        assertThat(request(output, "/hello", headers)[2]).isEmpty();
    }

    private String[] request(CapturedOutput output, String url, HttpHeaders headers) throws InterruptedException {
        int before = aopLines(output).size();
        assertThat(rest.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody())
                .isEqualTo("hello");
        // 日志行在响应发出之后才写
        for (int i = 0; i < 50 && aopLines(output).size() == before; i++) {
            Thread.sleep(100);
        }
        return aopLines(output).get(before);
    }

    /** AOPLOG 行的各字段（去掉方括号） */
    private static List<String[]> aopLines(CapturedOutput output) {
        // Takes the text after " : [" minus the closing bracket and splits on "] [" with limit -1
        // so trailing empty fields survive; for "... : [a] [] [b]" the result is a, empty, b.
        return output.getOut().lines().filter(line -> line.contains(" AOPLOG "))
                .map(line -> line.substring(line.indexOf(" : [") + 4, line.length() - 1).split("\\] \\[", -1))
                .collect(Collectors.toList());
    }

}
