package app.planui;

public class PlanSetupFragment {
}
