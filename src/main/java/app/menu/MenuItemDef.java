package app.menu;

public class MenuItemDef {
}
