/*
 * Reads the user code of the current HTTP request from the subject of the JWT carried in its
 * Authorization header.
 */
package ins.framework.auth.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;

/**
 * 从当前请求的JWT中读取登录用户
 *
 */
public class JwtAuthUtil {

    private static final String HEADER = "Authorization";

    private static final String BEARER = "Bearer ";

    /**
     * 携带令牌的请求头名
     */
    public String getHeader() {
        return HEADER;
    }

    /**
     * 当前请求令牌的用户代码（subject），令牌无法解析时为空串
     */
    public String getUserCode() {
        // Works only on a thread bound to a servlet request; Spring's currentRequestAttributes
        // throws IllegalStateException otherwise.
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes())
                .getRequest();
        // The "Bearer " prefix is dropped only when present exactly, so a bare value such as "abc"
        // is passed on unchanged.
        String token = StringUtils.removeStart(request.getHeader(HEADER), BEARER);
        try {
            return JWT.decode(token).getSubject();
        } catch (JWTDecodeException e) {
            // Malformed tokens, such as "abc" or "a.b.c", yield an empty user instead of an
            // exception.
            return "";
        }
    }

}
