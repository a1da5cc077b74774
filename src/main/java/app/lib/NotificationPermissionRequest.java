package app.lib;

public class NotificationPermissionRequest {
}
