package R;

/**
 * Final and unchecked, so it is thrown without a throws clause.
 */
public final class AppRuntimeException extends RuntimeException {
}
