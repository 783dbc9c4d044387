package com.google.android.gms.internal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Stand-in for a Google Play services marker annotation on types; it has no effect.
 */
@Target(ElementType.TYPE)
public @interface ayn {
}
