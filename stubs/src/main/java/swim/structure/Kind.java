// Stand-in for the host's swim.structure.Kind (the host can't be had here): marks the field that
// holds a class's Form.
package swim.structure;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Kind {
}
