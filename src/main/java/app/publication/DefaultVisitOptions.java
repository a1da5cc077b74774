package app.publication;

import app.common.VisitOptions;

/**
 * Visit every media file, following no links.
 */
public class DefaultVisitOptions implements VisitOptions {
}
