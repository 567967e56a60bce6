package cz.dorvezo.ali;

/**
 * The base of objects whose state lives in the native library.
 */
public class Pointer {
}
