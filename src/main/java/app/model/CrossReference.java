package app.model;

public class CrossReference {
}
