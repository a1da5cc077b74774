package app.model;

public class PopupContent {
}
