package app.plans;

public enum PlanStatus {
    COMPLETED
}
