/*
 * Immutable record of one request's login user, client IP and URL, fixed by the constructor; only
 * the user has a getter.
 */
package ins.framework.aop.log.model;

/**
 * 请求信息：登录用户、客户端IP、请求地址
 *
 */
public class ReqModel {

    private final String user;

    private final String ip;

    private final String url;

    public ReqModel(String user, String ip, String url) {
        this.user = user;
        this.ip = ip;
        this.url = url;
    }

    public String getUser() {
        return user;
    }

}
