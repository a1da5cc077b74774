package app.reader;

public class AppFragment {
    public interface Host {
    }
    public interface MenuHost {
    }
}
