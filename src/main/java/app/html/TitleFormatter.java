package app.html;

public class TitleFormatter {
}
