/*
 * Builds the HTML pages for a book selector. renderSingleBook writes a one-row bar with the
 * current book name, an optional chapter number and drop-down arrow icons. renderBookGrid writes
 * every visible publication of a collection as a list or a grid, optionally split under group
 * titles. Both write generated CSS into the head, then body markup through the inherited writer,
 * and return getOutput(). The constructor reads display options from the reader's settings once.
 * renderBookGrid stores the available width before renderRows uses it, and renderRows leaves
 * tableWidth and tableHeight for the getters.
 */
package app.booklist;

import java.util.ArrayList;

import app.html.HtmlRenderer;
import app.publication.Bible;
import app.publication.Publication;
import app.publication.ScriptureReader;
import app.theme.ThemeSettings;
import app.theme.AppSettings;
import app.css.CssFormat;
import app.css.CssRule;
import app.css.CssStyle;
import app.util.ColorUtils;
import app.util.StringUtils;
import app.builder.AppSession;
import app.colors.ColorScheme;

public class BookListRenderer extends HtmlRenderer {

    /**
     * Pixel width given to renderBookGrid; renderRows subtracts a 20 px margin from it before
     * sizing columns.
     */
    private int availableWidth;
    /**
     * Set by renderRows to colWidth * colCount + 20; stays zero until a grid has been rendered.
     */
    private int tableWidth;
    /**
     * Height estimate: renderRows resets it to 48, adds groupHeight for each group title and
     * rowHeight + 4 for each row it opens.
     */
    private int tableHeight;

    /**
     * Fallbacks that parseStyleInt returns when the button style gives no positive width or
     * height.
     */
    private final int defaultButtonWidth = 50;
    private final int defaultButtonHeight = 50;
    private final int defaultRowHeight = 30;
    /**
     * smallSpacing is counted twice per row in the height estimate; largeSpacing sets cell
     * padding, doubled to 6px in list style and 3px in grid style.
     */
    private final int smallSpacing = 2;
    private final int largeSpacing = 3;

    private final ScriptureReader bookContext;
    private final boolean showGlossary;
    private final boolean showGroupTitles;
    private final boolean isListStyle;
    private final boolean showDropDown;

    public BookListRenderer(ScriptureReader bookContext) {
        super();
        this.bookContext = bookContext;
        this.showGlossary = getSettings().isEnabled("book-show-glossary");
        this.showGroupTitles = getSettings().isEnabled("book-group-titles");
        String selectType = getSettings().getOptions().getString("book-select");
        // An empty "book-select" gives list style with a drop-down. "list" in any case gives list
        // style. Other values give grid style. Only the exact, case-sensitive value "none" hides
        // the drop-down.
        this.isListStyle = StringUtils.isEmpty(selectType) || selectType.equalsIgnoreCase("list");
        this.showDropDown = StringUtils.isEmpty(selectType) || !selectType.equals("none");
    }

    private String getDropDownIcon() {
        String dropColor = getSettings().getStyleValue("ui.bar.action", "background-color");
        // The arrow is black on a light action bar and white otherwise; isLightColor returns false
        // for unreadable colours, so white is the fallback.
        return isLightColor(dropColor) ?"ic_arrow_drop_down_24_black.png":"ic_arrow_drop_down_24_white.png";
    }

    private String getGroupTitle(Publication collection) {
        String groupTitle = collection.makeBookGroupId(collection.getFileName());
        // When the publication yields no group id, the title is an empty string and nothing is
        // passed to translate.
        return StringUtils.isNotEmpty(groupTitle) ? HtmlRenderer.translate(groupTitle) : "";
    }

    private boolean shouldShowDropDown() {
        return showDropDown;
    }

    private boolean isRightToLeft() {
        // Only the value 1 counts as right-to-left; any other value, including the default 0 when
        // the setting is absent, gives left-to-right.
        return getSettings().getSettings().getInt("layout-direction", 0) == 1;
    }

    private boolean isEntryVisible(Publication collection) {
        // Glossary publications appear only when "book-show-glossary" is enabled; all other
        // publications always appear.
        return collection.isGlossary() ? showGlossary : true;
    }

    /**
     * Resolves the colour through the settings, drops every '#', parses the first six characters
     * as red, green and blue hex pairs, and asks ColorUtils.isLight with threshold 0.5. For
     * example, "#FFFFFF" becomes 255, 255, 255. Empty results, fewer than six characters or
     * non-hex digits all return false; characters after the sixth are ignored.
     */
    private boolean isLightColor(String mainColor) {
        String resolvedColor = getSettings().resolveColor(mainColor, getSettings().getDefaultColor());
        if (StringUtils.isNotEmpty(resolvedColor)) {
            String hex = resolvedColor.replace("#", "");
            if (hex.length() >= 6) {
                try {
                    int r = Integer.parseInt(hex.substring(0,2), 16);
                    int g = Integer.parseInt(hex.substring(2,4), 16);
                    int b = Integer.parseInt(hex.substring(4,6), 16);
                    return ColorUtils.isLight(r,g,b, 0.5);
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        }
        return false;
    }

    private String normalizeUnits(String css) {
        // Rewrites every "sp" substring as "px", so sizes configured in sp units become CSS pixel
        // lengths.
        return css.replace("sp", "px");
    }

    /**
     * CSS for the single-book bar. The body takes the action bar background. The name and chapter
     * cells combine their configured selector styles with the bar's text colour and an alignment
     * that follows the app layout direction.
     */
    private void writeBookStyles(Bible collection, Publication book) {
        AppSession settings = bookContext.getSettings();
        writeFontFaces(settings.getFonts(), getTitle(), getOutputBuffer());

        String mainColor = settings.getStyleValue("ui.bar.action", "background-color");
        String textColor = settings.getStyleValue("ui.bar.action", "color");
        String colorTag = "";
        // The colour declaration is added only when the bar defines a text colour; otherwise the
        // cells keep the inherited colour.
        if (StringUtils.isNotEmpty(textColor)) {
            colorTag = "color: " + textColor + "; ";
        }

        CssRule bookStyle = getSettings().getStyleFor("ui.selector.book", collection, book);
        CssRule chapterStyle = getSettings().getStyleFor("ui.selector.chapter", collection, book);
        String direction = isRightToLeft() ? "right" : "left";
        String styleTag = "text-align: " + direction + "; ";
        String floatTag = "";
        // Only right-to-left layouts float the table right; left-to-right tables stay in normal
        // flow.
        if (isRightToLeft()) {
            floatTag = "float: " + direction + "; ";
        }

        writeLine("body, html {height: 100%;}");
        writeLine("body {overflow: hidden; background-color: " + mainColor + "; margin: 0px; }");
        writeLine("table.book-table { height: 100%; margin: 0px; table-layout: fixed; border-collapse: collapse; " + floatTag + "}");
        writeLine("tr.book-row { height: 100%; }");
        writeLine("td.book-name { white-space: nowrap; text-overflow: ellipsis; vertical-align: middle; " + styleTag + normalizeUnits(bookStyle.toCss(CssFormat.SINGLE_LINE)) + colorTag +"}");
        writeLine("td.chapter-number { white-space: nowrap; vertical-align: middle; " + styleTag +normalizeUnits(chapterStyle.toCss(CssFormat.SINGLE_LINE)) + colorTag + "}");
        writeLine("a { text-decoration: none; color: inherit; background-color: inherit; }");
        writeLine("* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }");
    }

    /**
     * CSS for the list or grid page. The button style's height moves onto the table row, its width
     * is removed, and fixed padding is forced on both buttons and group titles.
     */
    private void writeGroupStyles(Bible collection) {
        AppSession settings = bookContext.getSettings();
        ColorScheme colorScheme = settings.getColorScheme();
        String defaultColor = settings.getDefaultColor();
        writeFontFaces(settings.getFonts(), getTitle(), getOutputBuffer());

        CssStyle buttonStyle = getButtonSelector(collection);
        CssRule groupTitlesStyle = getSettings().getStyleFor("ui.text.book-group-title", collection, null);
        // List entries align to the collection's reading direction, while grid buttons are always
        // centred.
        if (isListStyle) {
            buttonStyle.setProperty("text-align", collection.isRightToLeft() ? "right":"left");
        }
        else {
            buttonStyle.setProperty("text-align", "center");
        }
        // The height is read before it is removed, so it is applied to tr.book-row instead of the
        // cell. For example, a height of 60 gives 60px rows, and a missing or non-positive height
        // gives 50px.
        int rowHeight = parseStyleInt(buttonStyle, "height", defaultButtonHeight);
        buttonStyle.removeProperty("height");
        parseStyleInt(buttonStyle, "width", defaultButtonWidth);
        // List cells stretch across the full width; grid cells take the column width that the
        // fixed table layout assigns.
        String widthTag = isListStyle ? "width: 100%; " : "";
        buttonStyle.removeProperty("width");

        int paddingSize = isListStyle ?largeSpacing*2:largeSpacing;
        buttonStyle.setProperty("padding", Integer.toString(paddingSize) + "px");
        groupTitlesStyle.setProperty("padding", Integer.toString(paddingSize) + "px");
        // The 4 px borders use the page background colour, so they look like gaps between cells.
        int borderSize = 4;
        String backgroundColor = colorScheme.getColor("PopupBackgroundColor", getSettings().getDefaultColor());
        writeLine("body { background-color: " + backgroundColor + "; }");
        writeLine("div.book-group { " + normalizeUnits(groupTitlesStyle.toCss(colorScheme, defaultColor,CssFormat.SINGLE_LINE)) + "}");
        writeLine("table { width: 100%; border-collapse: collapse; table-layout: fixed; }");
        writeLine("table, th, td { border: " + Integer.toString(borderSize) + "px solid " + backgroundColor + "; }");
        writeLine("tr.book-row { height: " + Integer.toString(rowHeight) + "px; }");
        writeLine("td.book-item { " + widthTag + "vertical-align: middle; white-space: nowrap; text-overflow: ellipsis; " + normalizeUnits(buttonStyle.toCss(colorScheme, defaultColor, CssFormat.SINGLE_LINE)) + "}");
        writeLine("td.book-item a { display: block; width: 100%; text-decoration: none; color: inherit; background-color: inherit; }");
        writeLine("* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }");
    }

    /**
     * Walks the collection's publications and writes one table per group, with rows of colCount
     * cells. Each link targets "B-" plus the item's position in getPublications, so hidden entries
     * still use up an index.
     */
    private void renderRows(Bible collection) {
        String defaultColor = getSettings().getDefaultColor();
        boolean isRightToLeft = collection.isRightToLeft();

        CssStyle buttonStyle = getButtonSelector(collection);
        int rowHeight;
        int colCount;
        int colWidth;
        if (isListStyle) {
            // List style uses a single column as wide as the available width minus the 20 px
            // margin.
            colWidth = availableWidth - 20;
            rowHeight = parseStyleInt(buttonStyle, "height", defaultButtonHeight);
            colCount = 1;
        }
        else {
            colWidth = parseStyleInt(buttonStyle, "width", defaultButtonWidth);
            rowHeight = parseStyleInt(buttonStyle, "height", defaultButtonHeight);
            // Grid columns get 4 extra pixels. Example: availableWidth 320 and button width 50
            // give colWidth 54, colCount 300 / 54 = 5 with integer division, and tableWidth 54 * 5
            // + 20 = 290.
            colWidth += 2*2;
            colCount = (int)Math.floor((availableWidth - 20) / colWidth);
        }

        CssStyle groupStyle = getSettings().getStyleFor("ui.text.book-group-title", collection, null);
        // The group title height is only used in the height estimate, with 50 as the fallback.
        int groupHeight = parseStyleInt(groupStyle, "height", defaultButtonHeight);
        this.tableWidth = (colWidth * colCount) + 20;
        this.tableHeight = 48;

        String rowText = "";
        int index = 0;
        String currentGroupId = "";
        boolean tableOpen = false;
        boolean rowOpen = false;
        int columnCount = 0;
        ArrayList collections = collection.getPublications();
        for(Object item : collections) {
            Publication collectionItem = (Publication)item;
            if (isEntryVisible(collectionItem)) {
                if (showGroupTitles) {
                    // A new group starts when an item's file name differs from the current group
                    // id, or when an item without a file name follows a grouped item. Ungrouped
                    // items that come before any group get no title.
                    if (collectionItem.hasFileName() && !currentGroupId.equals(collectionItem.getFileName()) || !collectionItem.hasFileName() && StringUtils.isNotEmpty(currentGroupId)) {
                        if (tableOpen) {
                            if (rowOpen) {
                                // Pads the open row with empty cells up to colCount, so every row
                                // has the same number of cells.
                                for (int i = columnCount; i < colCount; i++) {
                                    rowText = appendEmptyCell(rowText, isRightToLeft);
                                }
                                writeLine(rowText);
                                writeLine("</tr>");
                                rowOpen = false;
                            }
                            writeLine("</table>");
                            tableOpen = false;
                        }

                        currentGroupId = collectionItem.getFileName();
                        writeLine(buildDivContent("book-group", getGroupTitle(collectionItem)));
                        tableHeight += groupHeight;
                    }
                }

                // Opens a table for the first visible item and again after each group title has
                // closed the previous table.
                if (!tableOpen) {
                    writeLine("<table>");
                    tableOpen = true;
                    rowOpen = false;
                }

                if (!rowOpen) {
                    writeLine("<tr class='book-row'>");
                    tableHeight += (rowHeight + (smallSpacing*2));
                    rowText = "";
                    rowOpen = true;
                    columnCount = 0;
                }

                String entryName;
                // List style shows the book name and grid style shows getLanguageName; both fall
                // back to the book id when the name is empty.
                if (isListStyle) {
                    entryName = collectionItem.getBookName();
                    if (StringUtils.isEmpty(entryName)) {
                        entryName = collectionItem.getBookId();
                    }
                }
                else {
                    entryName = collectionItem.getLanguageName();
                    if (StringUtils.isEmpty(entryName)) {
                        entryName = collectionItem.getBookId();
                    }
                }
                ThemeSettings font = collection.getFont(collectionItem);
                String styleValue = "direction: " + (font.isRightToLeft() ? "rtl" : "ltr") + "; ";
                // Grid buttons whose publication has a slug are coloured from the book colour
                // table keyed by that slug, falling back to the default colour.
                if (!isListStyle && StringUtils.isNotEmpty(collectionItem.getBookSlug())) {
                    // Determine custom background color.
                    String backgroundName = collectionItem.getBookSlug();
                    String backgroundColor = getSettings().getBookColors().getColor(backgroundName, defaultColor);
                    styleValue += "background-color: " + backgroundColor + "; ";
                }
                String styleTag = StringUtils.isNotEmpty(styleValue) ? (" style='" + styleValue + "'") : "";
                entryName = "<a href=\"B-" + Integer.toString(index) + "\">" + entryName + "</a>";
                // Right-to-left collections prepend each cell, so the first item of a row ends up
                // at its right edge.
                rowText = concatByDirection(rowText, "<td class='book-item'"+styleTag+">" + entryName + "</td>", isRightToLeft);
                // The row is written and closed as soon as it holds colCount cells; otherwise it
                // stays open for the next item.
                if (++columnCount == colCount) {
                    writeLine(rowText);
                    writeLine("</tr>");
                    rowOpen = false;
                }
            }
            // Counts every publication, visible or not, so the link index always matches the list
            // position.
            index++;
        }

        // Flushes the last group: pads and closes any partial row, then closes the table.
        if (tableOpen) {
            if (rowOpen) {
                for (int i = columnCount; i < colCount; i++) {
                    rowText = appendEmptyCell(rowText, isRightToLeft);
                }
                writeLine(rowText);
                writeLine("</tr>");
            }

            writeLine("</table>");
        }
    }

    private String concatByDirection(String text, String tag, boolean isRightToLeft) {
        // Example: text "<td>A</td>" and tag "<td>B</td>" give "<td>A</td><td>B</td>"
        // left-to-right and "<td>B</td><td>A</td>" right-to-left.
        return isRightToLeft ? (tag + text) : (text + tag);
    }

    private String appendEmptyCell(String rowText, boolean isRightToLeft) {
        return concatByDirection(rowText, "<td></td>", isRightToLeft);
    }

    private CssStyle getButtonSelector(Bible collection) {
        // List style and grid style read separate button style keys, so each can be sized on its
        // own.
        String layoutId = this.isListStyle ? "ui.button.book-list" : "ui.button.book-grid";
        return getSettings().getStyleFor(layoutId, collection, null);
    }

    private int parseStyleInt(CssStyle style, String propertyName, int defaultValue) {
        // A missing, zero or negative value returns the supplied default.
        int buttonWidth = StringUtils.toInt(style.getProperty(propertyName));
        return (buttonWidth > 0) ? buttonWidth : defaultValue;
    }

    private AppSettings getSettings() {
        return bookContext.getSettings();
    }

    /**
     * Writes a complete page with one row. Left-to-right order is book name, book drop-down,
     * chapter, chapter drop-down; right-to-left reverses that order. Links use href 'B' for the
     * book chooser and 'C' for the chapter chooser.
     */
    public String renderSingleBook(Bible collection, Publication book, String chapter) {
        writeHtmlOpen();
        writeHeadOpen();
        writeCharset();
        writeViewport();
        writeStyleOpen();
        writeBookStyles(collection, book);
        writeStyleClose();
        writeHeadClose();
        writeBodyOpen();

        writeLine("<table class=\"book-table\">");
        writeLine("<tr class=\"book-row\">");
        String bookName = book.getBookName();
        if (StringUtils.isEmpty(bookName)) {
            bookName = book.getBookId();
        }
        String dirValue = collection.isRightToLeft() ? "rtl" : "ltr";
        // In plan notes mode, or when book-select is "none", the drop-down cell is left out and
        // the name is plain text instead of a link.
        boolean showDropDown = shouldShowDropDown() && !book.isPlanNotesMode();
        String bookTag = showDropDown ? ("<td class='book-name' dir='" + dirValue +"'><a href='B'>" + bookName + "</a></td>") :
                ("<td class='book-name' dir='" + dirValue +"'>" + bookName + "</td>");
        String dropImageTag = "<img src=\"" + getDropDownIcon() + "\" />";
        String dropBookTag = "<td class='book-drop-down'><a href='B'>" + dropImageTag + "</a></td>";

        // Maybe add chapter number
        String chapterTag = "";
        String dropChapterTag = "";
        // The chapter cell needs a non-empty chapter; its drop-down additionally needs
        // "show-chapter-selector" to be enabled.
        if (StringUtils.isNotEmpty(chapter)) {
            chapterTag = "<td class='chapter-number'><a href='C'>" + chapter + "</a></td>";
            if (getSettings().isEnabled("show-chapter-selector")) {
                dropChapterTag = "<td class='book-drop-down'><a href='C'>" + dropImageTag + "</a></td>";
            }
        }

        // Cell order follows the app layout direction, while the name cell's dir attribute follows
        // the collection's direction.
        if (isRightToLeft()) {
            if (StringUtils.isNotEmpty(chapterTag)) {
                writeLine(dropChapterTag);
                writeLine(chapterTag);
            }
            if (showDropDown) {
                writeLine(dropBookTag);
            }
            writeLine(bookTag);
        }
        else {
            writeLine(bookTag);
            if (showDropDown) {
                writeLine(dropBookTag);
            }
            if (StringUtils.isNotEmpty(chapterTag)) {
                writeLine(chapterTag);
                writeLine(dropChapterTag);
            }
        }
        writeLine("</tr>");
        writeLine("</table>");

        writeBodyClose();
        writeHtmlClose();

        return getOutput();
    }

    /**
     * The width must be stored before renderRows runs, because it sizes the columns from
     * availableWidth. syncCollectionItems is called before any markup is written.
     */
    public String renderBookGrid(Bible collection, int availableWidth) {
        this.availableWidth = availableWidth;
        getSettings().getDefaultColor();

        bookContext.syncCollectionItems();

        writeHtmlOpen();
        writeHeadOpen();
        writeCharset();
        writeViewport();
        writeStyleOpen();
        writeGroupStyles(collection);
        writeStyleClose();
        writeHeadClose();
        writeBodyOpen();
        renderRows(collection);
        writeBodyClose();
        writeHtmlClose();

        return getOutput();
    }

    /**
     * Only meaningful after renderBookGrid; renderSingleBook leaves the size fields unchanged.
     */
    public int getTableHeight() {
        return this.tableHeight;
    }

    public int getTableWidth() {
        return this.tableWidth;
    }
}
