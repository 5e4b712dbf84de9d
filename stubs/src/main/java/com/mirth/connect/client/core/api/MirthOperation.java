// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.client.core.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.mirth.connect.client.core.Operation.ExecuteType;

/**
 * Describes a REST method as a host operation (name, display text, permission, execute type).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MirthOperation {

    String name();

    String display();

    String permission() default "";

    ExecuteType type() default ExecuteType.SYNC;

    boolean auditable() default true;
}
