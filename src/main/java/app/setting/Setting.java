package app.setting;

public class Setting {
}
