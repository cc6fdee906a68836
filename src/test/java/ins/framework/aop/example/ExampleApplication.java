/*
 * Minimal Spring Boot application used by the tests: one GET endpoint returning "hello", plus an
 * advisor that routes every @LogAnnotation method through LogThreadInterceptor.
 */
package ins.framework.aop.example;

import ins.framework.aoplog.interceptor.LogThreadInterceptor;
import ins.framework.aoplog.support.LogAnnotation;

import org.springframework.aop.Advisor;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例应用：引入本模块的Spring Boot应用，每个请求写一行AOPLOG，@LogAnnotation方法写调用树
 *
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public static Advisor logThreadAdvisor() {
        LogThreadInterceptor interceptor = new LogThreadInterceptor();
        interceptor.setMinTime(0);
        return new DefaultPointcutAdvisor(AnnotationMatchingPointcut.forMethodAnnotation(LogAnnotation.class),
                interceptor);
    }

    @RestController
    static class HelloController {

        /**
         * ExampleApplicationTest expects the exact body "hello" from every request to this
         * endpoint.
         */
        @LogAnnotation
        @GetMapping("/hello")
        public String hello() {
            return "hello";
        }
    }

}
