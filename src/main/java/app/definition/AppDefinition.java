package app.definition;

public class AppDefinition {
}
