package app.reader;

public class BookGridFragment {
    public interface Listener {
    }
}
