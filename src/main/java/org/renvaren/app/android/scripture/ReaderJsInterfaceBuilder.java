package org.renvaren.app.android.scripture;

import app.ui.ReaderJsInterface;

/**
 * Builds the JavaScript interface of the reader's pages.
 */
public class ReaderJsInterfaceBuilder implements ReaderJsInterface {
}
