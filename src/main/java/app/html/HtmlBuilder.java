package app.html;

public class HtmlBuilder {
}
