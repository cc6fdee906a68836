/*
 * Checks, in a bare web context holding only AopLogAutoConfiguration, which beans it contributes
 * under different property values and when a WebAopFilter bean already exists.
 */
package ins.framework.aop.autoconfiguration;

import static org.assertj.core.api.Assertions.assertThat;

import ins.framework.aop.constant.ServerConfig;
import ins.framework.aop.log.tool.WebAopFilter;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.web.servlet.FilterRegistrationBean;

class AopLogAutoConfigurationTest {

    private final WebApplicationContextRunner runner = new WebApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(AopLogAutoConfiguration.class));

    @Test
    void enabledPropertyAndOwnFilterDecideTheDefaultRegistration() {
        // With the property set to true, exactly one FilterRegistrationBean and one ServerConfig
        // appear.
        runner.withPropertyValues("framework.aoplog.enabled=true")
                .run(context -> assertThat(context).hasSingleBean(FilterRegistrationBean.class)
                        .hasSingleBean(ServerConfig.class));
        // Setting it to false suppresses both beans.
        runner.withPropertyValues("framework.aoplog.enabled=false")
                .run(context -> assertThat(context).doesNotHaveBean(FilterRegistrationBean.class)
                        .doesNotHaveBean(ServerConfig.class));
        // No property is set here; a user-supplied WebAopFilter bean is enough to keep the default
        // registration out.
        runner.withBean(WebAopFilter.class)
                .run(context -> assertThat(context).doesNotHaveBean(FilterRegistrationBean.class));
    }

}
