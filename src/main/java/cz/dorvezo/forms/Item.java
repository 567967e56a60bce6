package cz.dorvezo.forms;

/**
 * A part of a form that a condition may depend on.
 */
public abstract class Item {
}
