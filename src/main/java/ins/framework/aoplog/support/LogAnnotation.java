/*
 * A method annotation kept at run time so reflection can read its name and description, both of
 * which are empty by default.
 */
package ins.framework.aoplog.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface LogAnnotation {
	public String name() default "";

	public String description() default "";
}
