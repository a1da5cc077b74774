/*
 * A raw list that tokenize fills with Token objects; readers cast each element.
 */
package app.publication;

import java.util.ArrayList;

public class TokenList extends ArrayList {
}
