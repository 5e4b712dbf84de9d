package com.dorreto.siem.shared.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that should be encrypted at rest.
 * <p>
 * Usage:
 * <pre>
 * &#64;Encrypt
 * private String clientSecret = "";
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Encrypt {}
