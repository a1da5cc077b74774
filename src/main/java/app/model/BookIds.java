package app.model;

public class BookIds {
}
