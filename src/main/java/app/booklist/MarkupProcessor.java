/*
 * Turns inline backslash markup (commands such as "\w text\w*", where a leading '+' marks a nested
 * command) into plain text, and writes CSS rules scoped to a collection and book. toPlainText
 * applies fixed steps in order: font notes, hidden blocks, word commands, glossary expansion,
 * figures, requirements, generic paired commands, leftover single markers, markdown links, then
 * '~' to a space. Each instance compiles its patterns lazily and caches them in fields, and it
 * reuses one command Matcher, so concurrent calls on one instance would interfere through that
 * Matcher. The static markNestedCommands adds '+' to repeated inner commands, so the backreference
 * patterns can pair each opener with its own closer.
 */
package app.booklist;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.html.HtmlRenderer;
import app.html.OutputFormat;
import app.publication.Bible;
import app.publication.Publication;
import app.publication.ScriptureReader;
import app.theme.ThemeSettings;
import app.css.CssFormat;
import app.css.CssRule;
import app.markup.TagAttributes;
import app.util.StringUtils;
import app.colors.ColorScheme;

public abstract class MarkupProcessor extends HtmlRenderer {
    // 共通で利用する正規表現をフィールドに保持して重複する再コンパイルを避ける
    private static final Pattern commandPattern = Pattern.compile("\\\\(\\+?)([a-z][a-zA-Z0-9_]*)([ \u00A0]|\\*)");
    // 正規表現は必要になったときに初期化する
    private Pattern hiddenBlockPattern = null;
    private Pattern fontPattern = null;
    private Pattern wordPattern = null;
    private Pattern jumpPattern = null;
    private Pattern glossaryPattern = null;
    private Pattern extraPattern = null;
    private Pattern figurePattern = null;
    private Pattern requirementPattern = null;
    private Pattern reservedPattern = null;
    /**
     * A single Matcher shared by every unwrapCommandText call on this instance; unwrapCommands
     * resets it before each pass.
     */
    private Matcher cachedMatcher;

    public MarkupProcessor() {}

    /**
     * A quick prefilter: it returns true when any command name opens twice, even in sequence, as
     * in "\w a\w* \w b\w*". Closers are skipped because '*' is not a separator, and the '+' is
     * skipped, so "\w" and "\+w" count as the same name.
     */
    private static boolean hasDuplicateCommand(String text) {
        HashSet<String> commandNames = new HashSet<>();
        int length = text.length();
        int i = 0;
        while (i < length) {
            char current = text.charAt(i);
            if (current != '\\') {
                i++;
                continue;
            }

            int start = i + 1;
            if (start < length && text.charAt(start) == '+') {
                start++;
            }

            int end = start;
            while (end < length && Character.isLetterOrDigit(text.charAt(end))) {
                end++;
            }

            // The name must be non-empty and followed by a space or no-break space; a backslash at
            // the end of the text is ignored.
            if (end > start && end < length) {
                char separator = text.charAt(end);
                if (separator == ' ' || separator == '\u00A0') {
                    String name = text.substring(start, end);
                    if (!commandNames.add(name)) {
                        return true;
                    }
                }
            }

            // end is always past the backslash, so the scan moves forward on every pass even when
            // no name follows.
            i = end;
        }

        return false;
    }

    private static boolean containsCommand(Deque<String> commandStack, String commandName) {
        // 内側のネストが同名コマンドかどうかを判定しマークアップの整合性を担保する
        for (String item : commandStack) {
            // Both the plain entry and its '+' marked form count as an open command of that name.
            if (item.equals(commandName) || item.equals("+" + commandName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces each opener-to-closer pair with its inner text. After a match the search continues
     * past it, so each pass unwraps one nesting level and two passes unwrap two; markers nested
     * deeper stay in the text.
     */
    public static String unwrapCommands(String content, Matcher matcher) {
        String working = content;
        for (int pass = 0; pass < 2; pass++) {
            matcher.reset(working);
            StringBuffer sb = new StringBuffer(content.length());
            while (matcher.find()) {
                matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group(3)));
            }
            matcher.appendTail(sb);
            working = sb.toString();
        }
        return working;
    }

    /**
     * Example: "\w a \w b\w* c\w*" becomes "\w a \+w b\+w* c\w*". The second opener finds "w"
     * already on the stack, so it pushes "+w"; the first closer pops "+w" and is written with '+',
     * and the second closer pops "w". Text without a repeated opener is returned unchanged.
     */
    public static String markNestedCommands(String text) {
        if (!hasDuplicateCommand(text)) {
            return text;
        }

        Matcher matcher = commandPattern.matcher(text);
        StringBuilder builder = new StringBuilder(text.length());
        Deque<String> commandStack = new ArrayDeque<>();
        int copyPos = 0;

        while (matcher.find()) {
            // 直前までに走査済みのテキストをそのまま書き出しコマンドだけを加工する
            builder.append(text, copyPos, matcher.start());
            String alreadyMarked = matcher.group(1);
            String commandName = matcher.group(2);
            String trailing = matcher.group(3);

            if ("*".equals(trailing)) {
                // A closer with no matching opener gets null here and is copied with its original
                // prefix.
                String opened = popCommand(commandStack, commandName);
                if (opened != null && opened.startsWith("+")) {
                    builder.append("\\+").append(commandName).append("*");
                } else {
                    builder.append("\\").append(alreadyMarked).append(commandName).append("*");
                }
            } else {
                // Reopening a command that is still open marks the inner one with '+'.
                if (containsCommand(commandStack, commandName)) {
                    commandStack.push("+" + commandName);
                    builder.append("\\+").append(commandName).append(trailing);
                } else {
                    commandStack.push(commandName);
                    builder.append("\\").append(alreadyMarked).append(commandName).append(trailing);
                }
            }

            copyPos = matcher.end();
        }

        // 最後まで走査しきらなかった残りの文字列も欠落させずに返す
        builder.append(text, copyPos, text.length());
        return builder.toString();
    }

    public static Matcher createCommandMatcher() {
        // Group 1 is the '+' prefix, group 2 the name and group 3 the lazily matched content. The
        // closer must repeat the same prefix and name through the backreferences \1\2. The matcher
        // starts on empty input, and callers reset it.
        Pattern pattern = Pattern.compile("\\\\(\\+?)([a-z][a-zA-Z0-9_]*)[ \\xA0]([\\s\\S]*?)?(?:\\\\\\1\\2\\*)");
        return pattern.matcher("");
    }

    /**
     * ArrayDeque.push adds at the head and the iterator starts there, so this removes the most
     * recently opened command with that name.
     */
    private static String popCommand(Deque<String> commandStack, String name) {
        Iterator<String> iterator = commandStack.iterator();
        while (iterator.hasNext()) {
            String command = iterator.next();
            if (command.equals(name) || command.equals("+" + name)) {
                iterator.remove();
                return command;
            }
        }
        return null;
    }

    protected Matcher getCommandMatcher() {
        // コマンド展開処理が複数回呼ばれても同じ Matcher を再利用することで割り当てを抑える
        if (cachedMatcher == null) {
            cachedMatcher = createCommandMatcher();
        }
        return cachedMatcher;
    }


    protected Pattern getWordPattern() {
        if (wordPattern == null) {
            // Group 2 is the '+' prefix, group 3 the word text and group 5 the attributes after
            // '|'; replaceWordCommands keeps only group 3.
            wordPattern = compileLinkPattern("(\\\\(\\+?)w )([\\s\\S]*?)(\\|([\\s\\S]*?))?(\\\\\\2w\\*)");
        }
        return wordPattern;
    }

    protected Pattern getFigurePattern() {
        if (figurePattern == null) {
            figurePattern = compileLinkPattern("\\\\fig (.*?)\\\\fig\\*");
        }
        return figurePattern;
    }

    protected Pattern getRequirementPattern() {
        if (requirementPattern == null) {
            // The content is matched greedily, so it spans from the first opener to the last
            // closer with the same prefix.
            requirementPattern = compileLinkPattern("(\\\\(\\+?)rq )([\\s\\S]*)(\\\\\\2rq\\*)");
        }
        return requirementPattern;
    }

    protected Pattern getJumpPattern() {
        if (jumpPattern == null) {
            jumpPattern = compileLinkPattern("(\\\\(\\+?)jmp )([\\s\\S]*?)(\\|([\\s\\S]*?))?(\\\\\\2jmp\\*)");
        }
        return jumpPattern;
    }

    protected Pattern getExtraPattern() {
        if (extraPattern == null) {
            // Group 1 is the '+' prefix, group 2 the text and group 3 the optional part after '|';
            // the closer must carry the same prefix.
            extraPattern = compileLinkPattern("\\\\(\\+?)xt[ \\xA0]([\\s\\S\\xA0]*?)(?:\\|([\\s\\S]*?))?\\\\\\1xt\\*");
        }
        return extraPattern;
    }

    protected Pattern getGlossaryPattern() {
        if (glossaryPattern == null) {
            // Group 3 is the base text and group 5 the attribute text after '|' that
            // expandGlossary reads the gloss from.
            glossaryPattern = compileLinkPattern("(\\\\(\\+?)rb )([\\s\\S]*?)(\\|([\\s\\S]*?))?(\\\\\\2rb\\*)");
        }
        return glossaryPattern;
    }

    public String toPlainText(String content) {
        // 各工程を順に適用してマークアップを取り除く
        String withoutFonts = replaceFontCommands(content);
        String withoutHidden = removeHiddenBlocks(withoutFonts);
        String withWordsExpanded = replaceWordCommands(withoutHidden);
        String withGlossaryExpanded = expandGlossary(withWordsExpanded);
        String withoutFigures = removeFigures(withGlossaryExpanded);
        String withoutRequirements = removeRequirements(withoutFigures);
        // Word and glossary commands are resolved first because this generic unwrap keeps the
        // whole content, including any '|' attributes.
        String withoutCommands = unwrapCommandText(withoutRequirements);
        // Runs after unwrapping to strip unpaired openers left behind, such as paragraph markers.
        String withoutSimpleCommands = removeSimpleCommands(withoutCommands);
        String withoutLinks = stripMarkdownLinks(withoutSimpleCommands);
        String replaced = withoutLinks.replace("~", " ");

        return replaced;
    }

    public String unwrapCommandText(String text) {
        return unwrapCommands(text, getCommandMatcher());
    }

    public String removeSimpleCommands(String text) {
        // Removes a backslash, then a run of lowercase letters, digits 1 to 5 or '-', then one
        // whitespace character. For example, "\p In" becomes "In". Markers ending in '*' do not
        // match.
        return text.contains("\\") ? text.replaceAll("\\\\[a-z1-5-]+\\s", "") : text;
    }

    public String removeHiddenBlocks(String text) {
        // The contains check only skips work. Text holding only "\xt" passes it too, but the
        // pattern itself needs a space after x or ex.
        if (text.contains("\\x") || text.contains("\\ex")) {
            Matcher matcher = getHiddenBlockPattern().matcher(text);
            StringBuffer sb = new StringBuffer(text.length());
            while (matcher.find()) {
                matcher.appendReplacement(sb, Matcher.quoteReplacement(""));
            }
            matcher.appendTail(sb);
            text = sb.toString();
        }
        return text;
    }

    public String replaceFontCommands(String text) {
        if (!text.contains("\\f") && !text.contains("\\ef")) {
            return text;
        }
        Matcher matcher = getFontPattern().matcher(text);
        StringBuffer sb = new StringBuffer(text.length());
        // Each match replaces the whole note, together with an optional preceding \k...\k* block,
        // by that block alone after StringUtils.decodeEscapes; the note body is dropped.
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(StringUtils.decodeEscapes(matcher.group(1))));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    public String replaceWordCommands(String text) {
        if (text.contains("\\w") || text.contains("\\+w")) {
            Matcher matcher = getWordPattern().matcher(text);
            StringBuffer sbText = new StringBuffer(text.length());
            while (matcher.find()) {
                String content = matcher.group(3);
                // An absent group gives an empty replacement instead of null.
                String replacement = content != null ? content : "";
                matcher.appendReplacement(sbText, Matcher.quoteReplacement(replacement));
            }
            matcher.appendTail(sbText);
            text = sbText.toString();
        }
        return text;
    }

    public String removeFigures(String text) {
        // Deletes everything from "\fig" to the nearest "\fig*", including the figure text.
        return text.contains("\\fig") ? text.replaceAll("\\\\fig[\\s\\S]*?\\\\fig\\*", "") : text;
    }

    protected String removeRequirements(String text) {
        // Deletes everything from "\rq" to the nearest "\rq*".
        return text.contains("\\rq") ? text.replaceAll("\\\\rq[\\s\\S]*?\\\\rq\\*", "") : text;
    }

    /**
     * Deletes whole \xt...\xt* spans, including their text and any '|' part.
     */
    public String removeExtraBlocks(String text) {
        if (text.contains("\\xt") || text.contains("\\+xt")) {
            Matcher matcher = getExtraPattern().matcher(text);
            StringBuffer sb = new StringBuffer(text.length());
            while (matcher.find()) {
                matcher.appendReplacement(sb, Matcher.quoteReplacement(""));
            }
            matcher.appendTail(sb);
            text = sb.toString();
        }
        return text;
    }

    /**
     * Replaces each \rb span with its base text annotated by the gloss from the '|' attributes.
     * Example: base "ab" with gloss "x:y" gives "a(x)b(y)", and gloss "xy" gives "ab(xy)". Without
     * a gloss the base text is kept alone.
     */
    public String expandGlossary(String text) {
        if (text.contains("\\rb") || text.contains("\\+rb")) {
            Matcher matcher = getGlossaryPattern().matcher(text);
            StringBuffer sb = new StringBuffer(text.length());
            while (matcher.find()) {
                String sourceGroup = matcher.group(3);
                String source = sourceGroup != null ? sourceGroup : "";
                String meaning = matcher.group(5);
                TagAttributes options = new TagAttributes(meaning, "gloss");
                if (options.has("gloss")) {
                    meaning = options.get("gloss");
                    StringBuilder expanded = new StringBuilder();
                    if (meaning.contains(":")) {
                        List<String> parts = StringUtils.split(meaning, ':');
                        // Glosses are paired with characters by position: extra glosses are
                        // dropped, and characters beyond the last gloss get no parentheses.
                        for (int i = 0; i < source.length(); i++) {
                            expanded.append(source.charAt(i));
                            if (i < parts.size()) {
                                String part = parts.get(i);
                                expanded.append("(").append(part).append(")");
                            }
                        }
                    } else {
                        expanded.append(source);
                        expanded.append("(");
                        expanded.append(meaning);
                        expanded.append(")");
                    }
                    meaning = expanded.toString();
                } else {
                    meaning = source;
                }
                matcher.appendReplacement(sb, Matcher.quoteReplacement(meaning));
            }
            matcher.appendTail(sb);
            text = sb.toString();
        }
        return text;
    }

    /**
     * Writes one rule for the selector name-bc<code>, with "-bk<bookId>" appended when a book is
     * given. It uses the font's own rule for typeName when one exists, otherwise a font-family
     * plus left or right alignment taken from the font's direction.
     */
    protected void writeStyleRule(String typeName, ColorScheme scheme, String defaultColor, Bible collection, Publication book, ThemeSettings font) {
        CssRule cssRule = font.getStyles().findRule(typeName);
        String selector = typeName + "-bc" + collection.getCode();
        if (book != null) {
            String bookId = book.getBookId();
            selector += "-bk"+bookId;
        }
        if (cssRule != null) {
            writeLine(selector + " { " + cssRule.toCss(scheme, defaultColor, CssFormat.SINGLE_LINE) + " }");
        }
        else {
            String fontFamily = "font-family: " + font.getFontFamily() + ";";
            if (font.isRightToLeft()) {
                fontFamily += " text-align: right;";
            }
            else {
                fontFamily += " text-align: left;";
            }
            writeLine(selector + " { " + fontFamily + " }");
        }

    }

    /**
     * Builds a space-separated selector list. Example: ("body", "A", "B") gives "body body-bcA
     * body-bcA-bkB", and an empty code with no id gives "body".
     */
    protected String buildSelector(String name, String bookCode, String bookId) {
        String selector;
        if (StringUtils.isNotEmpty(bookCode)) {
            selector = name + " " + name + "-bc" + bookCode;
        }
        else {
            selector = name;
        }
        if (StringUtils.isNotEmpty(bookId)) {
            selector += " " + name + "-bc" + bookCode + "-bk" + bookId;
        }
        return selector;
    }

    protected Pattern getHiddenBlockPattern() {
        if (hiddenBlockPattern == null) {
            // Group 2 is x or ex, group 3 the first token after it, and group 4 the lazy body; the
            // closer repeats the same name. removeHiddenBlocks deletes the whole match.
            hiddenBlockPattern = compileLinkPattern("(\\\\(x|ex)[ \\xA0])(\\S+[ \\xA0])([\\s\\S\\xA0]*?)(\\\\\\2\\*)");
        }
        return hiddenBlockPattern;
    }

    protected Pattern getFontPattern() {
        if (fontPattern == null) {
            // Group 1 is an optional \k...\k* block directly before the note, group 4 is f or ef,
            // group 5 the first token, group 6 the body, and group 7 the matching closer.
            fontPattern = compileLinkPattern("(\\\\k\\s+([\\S\\s\\xA0)]*?)\\\\k\\*)?(\\\\(f|ef)[ \\xA0])(\\S+[ \\xA0])([\\s\\S\\xA0]*?)(\\\\\\4\\*)");
        }
        return fontPattern;
    }

    public MarkupProcessor(ScriptureReader bookContext, OutputFormat format) {
        super(bookContext, format);
    }

    public MarkupProcessor(OutputFormat format) {
        super(format);
    }
}
