package app.deeplink;

public class DeepLinkConfig {
}
