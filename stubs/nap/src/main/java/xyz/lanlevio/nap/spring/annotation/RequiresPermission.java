// Stand-in for the NAP library (xyz.lanlevio.nap.spring.annotation): see the README's stubs section.
package xyz.lanlevio.nap.spring.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the permission a controller or handler needs. A marker: enforcement stays with Spring
 * Security (e.g. {@code @PreAuthorize("hasAuthority(...)")}), which sees NAP permissions as
 * authorities.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface RequiresPermission {

    String value();
}
