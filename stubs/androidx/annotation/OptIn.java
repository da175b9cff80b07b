// Stand-in for androidx's opt-in annotation, served only inside an .aar.
package androidx.annotation;

import java.lang.annotation.Annotation;

public @interface OptIn {
    Class<? extends Annotation>[] markerClass();
}
