package R;

/**
 * Subclasses NullPointerException, so catch blocks for that type also catch it.
 */
public class NullValueException extends NullPointerException {

   public NullValueException() {
      super();
   }

   public NullValueException(String s) {
      super(s);
   }
   
}
