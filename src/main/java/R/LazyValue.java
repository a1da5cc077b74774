package R;

public interface LazyValue {
   public Object getValue();
   public boolean isInitialized();
}
