/*
 * Unchecked exception with no message, cause or extra fields.
 */
package unnamed;

final class GameException extends RuntimeException {
}
