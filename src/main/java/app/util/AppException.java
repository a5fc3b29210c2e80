/*
 * Abstract checked exception base type with no members of its own.
 */
package app.util;

public abstract class AppException extends Exception {

}
