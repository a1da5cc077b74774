package app.panel;

public class ResourceOption {
}
