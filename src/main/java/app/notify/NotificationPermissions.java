package app.notify;

public class NotificationPermissions {
}
