// Stand-in for the plugin host's API: silences a static analysis warning.
package javax.annotation;

public @interface SuppressFBWarnings {

    String[] value() default {};

    String justification() default "";
}
