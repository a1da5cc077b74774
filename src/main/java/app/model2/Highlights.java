package app.model2;

import java.util.ArrayList;

/**
 * The highlights of the app.
 */
public class Highlights extends ArrayList {
}
