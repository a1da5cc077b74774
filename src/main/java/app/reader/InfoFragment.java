package app.reader;

public class InfoFragment {
    public interface Listener {
    }
}
