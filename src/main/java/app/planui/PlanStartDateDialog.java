package app.planui;

public class PlanStartDateDialog {
}
