package app.plans;

public class PlanReading {
}
