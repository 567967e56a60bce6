/*
 * Marker annotation with source retention and no members.
 */
package cz.dorvezo.libsoftphone.video;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface Rotation {}
