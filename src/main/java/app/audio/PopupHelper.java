package app.audio;

public class PopupHelper {
}
