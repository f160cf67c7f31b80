/*
 * A callback with no arguments, used to signal that a toolbar should update.
 */
package ua.in.neural;

public interface OnToolBarUpdate {
    void onUpdate();
}
