package app.reader;

public class PickerFragment {
    public interface Listener {
    }
}
