package app.reader;

public class HistoryFragment {
    public interface Listener {
    }
}
