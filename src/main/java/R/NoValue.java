package R;

public final class NoValue {
   /**
    * Sole instance; the private constructor prevents others, so == identifies it.
    */
   public static final NoValue INSTANCE = new NoValue();
   
   private NoValue() {
   }
}
