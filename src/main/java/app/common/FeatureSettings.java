package app.common;

public class FeatureSettings {
}
