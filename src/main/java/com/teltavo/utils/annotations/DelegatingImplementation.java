package com.teltavo.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use in conjunction with {@link UnsupportedImplProcessor}. For annotated types a class is generated from the delegating template,
 * covering every abstract method of the type.
 */
@Target(value = ElementType.TYPE)
@Retention(value = RetentionPolicy.SOURCE)
public @interface DelegatingImplementation {
    /**
     * Empty means the generated class is "Delegating" plus the type's simple name, in the type's
     * package; otherwise give a fully qualified name.
     */
    String className() default "";
}
