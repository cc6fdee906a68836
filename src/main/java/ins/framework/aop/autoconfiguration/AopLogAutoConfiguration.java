/*
 * Registers, when framework.aoplog.enabled is true or absent, the beans the request-logging filter
 * depends on, plus a servlet filter registration that puts WebAopFilter in front of every request
 * path. The filter instance is created here with new, and its init step later pulls the
 * ServerConfig and JwtAuthUtil beans declared in this class into its fields.
 */
package ins.framework.aop.autoconfiguration;

import ins.framework.aop.constant.ServerConfig;
import ins.framework.aop.log.tool.WebAopFilter;
import ins.framework.auth.util.JwtAuthUtil;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 自动配置
 * 条件开启配置
 * @ConditionalOnProperty(name = "enabled", prefix = "framework.aoplog",havingValue = "true", matchIfMissing = true) 当配置文件中framework.aoplog.enabled = true或未配置该项时生效。
 *
 */
@Configuration
@ConditionalOnProperty(name = "enabled", prefix = "framework.aoplog",havingValue = "true", matchIfMissing = true)
public class AopLogAutoConfiguration {

    /**
     * Position of the filter in the servlet chain; filters with a lower order run earlier, so this
     * one runs after any registered with an order below 200.
     */
    private static final int FILTER_ORDER = 200;

    @Bean
    public ServerConfig serverConfig() {
        return new ServerConfig();
    }

    @Bean
    public JwtAuthUtil jwtAuthUtil() {
        return new JwtAuthUtil();
    }

    /**
     * @ConditionalOnMissingBean：判断当前是否已存在WebAopFilter的Bean，如果存在则使用这个，不存在则使用框架默认的。
     */
    @ConditionalOnMissingBean(value = WebAopFilter.class)
    @Bean
    public FilterRegistrationBean<WebAopFilter> webAopFilter() {
        WebAopFilter filter = new WebAopFilter();
        FilterRegistrationBean<WebAopFilter> registrationBean = new FilterRegistrationBean<>();
        registrationBean.setFilter(filter);
        // 过滤路径
        List<String> urlPatterns = new ArrayList<>();
        urlPatterns.add("/*");
        registrationBean.setUrlPatterns(urlPatterns);
        registrationBean.setName("webAopFilter");
        registrationBean.setOrder(FILTER_ORDER);
        return registrationBean;
    }

}
