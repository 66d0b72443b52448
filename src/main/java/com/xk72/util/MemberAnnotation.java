package com.xk72.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type member that will not be available for inspection
 * at runtime.  These annotations exist for documenting code only.
 **/
@Retention(RetentionPolicy.CLASS)
@Target({
	// Class retention keeps these marks in the class file but hides them from reflection at run
	// time.
	ElementType.TYPE,
	ElementType.FIELD,
	ElementType.METHOD })
@Inherited
public @interface MemberAnnotation {}
