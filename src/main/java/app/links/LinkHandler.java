package app.links;

public interface LinkHandler {
}
