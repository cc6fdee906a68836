/*
 * Records the port the web server actually bound when its initialized event arrives, and joins it
 * to Constant.IP as this service's address; before that event the port is 0.
 */
package ins.framework.aop.constant;

import ins.framework.aoplog.support.Constant;

import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.context.ApplicationListener;

/**
 * 本服务的地址与Web服务器实际监听的端口
 *
 */
public class ServerConfig implements ApplicationListener<WebServerInitializedEvent> {

    private int port;

    @Override
    public void onApplicationEvent(WebServerInitializedEvent event) {
        this.port = event.getWebServer().getPort();
    }

    public String getUrl() {
        return Constant.IP + ":" + port;
    }

}
