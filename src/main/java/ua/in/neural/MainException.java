/*
 * A checked throwable with no members beyond those Throwable provides.
 */
package ua.in.neural;

public class MainException extends Throwable {
}
