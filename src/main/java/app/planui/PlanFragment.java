package app.planui;

public class PlanFragment {
    public interface Listener {
    }
}
