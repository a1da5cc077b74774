package app.main;

public class AnnotationController {
}
