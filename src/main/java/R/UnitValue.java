package R;

public final class UnitValue {
   /**
    * Sole instance; the private constructor prevents creating any other.
    */
   public static final UnitValue INSTANCE = new UnitValue();

   private UnitValue() {
   }

   @Override
   public String toString() {
      // Prints the same text as Kotlin's Unit object.
      return "kotlin.Unit";
   }
}
