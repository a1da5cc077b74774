package R;

/**
 * Unchecked and not final, so unlike AppRuntimeException it can be subclassed.
 */
public class AppException extends RuntimeException {
}
