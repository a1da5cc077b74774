package R;

/**
 * Unchecked; the message is the only state it carries.
 */
public final class ValidationException extends RuntimeException {
   public ValidationException(String message) {
      super(message);
   }
}
