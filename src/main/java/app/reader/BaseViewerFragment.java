package app.reader;

public class BaseViewerFragment {
    public interface NavigationListener {
    }
    public interface PopupListener {
    }
    public interface AudioListener {
    }
    public interface ContentListener {
    }
}
