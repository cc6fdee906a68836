/*
 * Mutable bean carrying only the login user's code, filled through its setter before it is put in
 * the session.
 */
package ins.framework.prpins.policy.schema.vo;

/**
 * 会话中的登录用户信息（会话属性 userInfo）
 *
 */
public class UserInfo {

    private String userCode;

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

}
