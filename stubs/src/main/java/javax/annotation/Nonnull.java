// Stand-in for the plugin host's API: marks a value that is never null (a type-use annotation).
package javax.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target( ElementType.TYPE_USE )
public @interface Nonnull {
}
