package app.planui;

public class PlanReminderTimeDialog {
}
