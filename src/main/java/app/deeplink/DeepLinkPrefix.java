package app.deeplink;

public class DeepLinkPrefix {
}
