package app.plans;

public class PlanProgress {
}
