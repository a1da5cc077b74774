package R;

public abstract class Pairs {
   /**
    * Always allocates a new Pair; equal arguments still give distinct objects.
    */
   public static final Pair of(Object a, Object b) {
      return new Pair(a, b);
   }
}
