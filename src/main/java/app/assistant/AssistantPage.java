/*
 * Renders three kinds of assistant HTML page for a scripture reference: a list of tasks to choose
 * from, the response to one task, and a free chat. Each page is a complete document with inline
 * CSS and JavaScript. Each public build method writes the head, body and scripts through the
 * inherited write helpers and returns getOutput(). The generated script reports user actions to
 * the host by passing link strings such as AT-n, ASSISTANT-ASK-... and ASSISTANT-STOP to
 * window.java.onClick when that exists, and otherwise navigates to them. The page exposes
 * setResponseHtml and addTextToResponse for filling the response element named by
 * currentResponseId, and both keep a blinking cursor at its end.
 */
package app.assistant;

import app.model2.TextUtils2;

import app.css.CssFormat;
import app.css.CssRule;
import app.css.CssStyle;
import app.css.StyleList;

import app.util.StringUtils;

import app.html.HtmlRenderer;
import app.html.OutputFormat;

import org.renvaren.app.lib.common.ai.BaseAIManager;
import org.renvaren.app.lib.common.ai.Messages;

import app.colors.ColorScheme;

import app.theme.AppSettings;

import app.publication.Reference;
import app.publication.ScriptureReader;

public class AssistantPage extends HtmlRenderer {
  // MISC - SUBCLASS FIELDS
  private final ScriptureReader project;
  private final AssistantSource assistant;

  // MISC - FIELDS
  private String language2;
  private String assistantKey;

  /**
   * Picks the scope used for task matching. A reference with a verse range or a verse list is
   * VERSES, a single verse is VERSE, and a reference without a verse is CHAPTER.
   */
  private ReferenceScope referenceScopeOf(Reference r) {
    if (r.hasVerse()) {
      return r.hasVerseRange() || r.hasVerseList() ? ReferenceScope.VERSES
          : ReferenceScope.VERSE;
    }
    return ReferenceScope.CHAPTER;
  }

  /**
   * The id "cursor" is the one the page scripts look up to move, hide or remove the cursor, and
   * they remove it by that id before adding a new one. The markup holds no single quotes, which
   * lets writeChatScript embed it in a single-quoted JavaScript string.
   */
  private String cursorHtml() {
    return "<span class=\"assistant-cursor\" id=\"cursor\"></span>";
  }

  private String getLanguage2() {
    return language2;
  }

  private ScriptureReader getProject() {
    return project;
  }

  /**
   * True only when an assistant is set and it allows chat; buildTasksPage uses this to decide
   * whether to offer the chat entry.
   */
  private boolean isAssistantEnabled() {
    AssistantSource a = getAssistant();
    return a != null && a.isChatEnabled();
  }

  /**
   * The placeholder goes into the attribute exactly as given, so callers pass it already escaped,
   * as getPlaceholder does. The button holds both a send icon and a stop icon. The busy class,
   * which setAssistantSendState toggles, works with the rules in writeStyles to show only one of
   * them at a time.
   */
  private void writeInputBar(String placeholder) {
    writeLine("<div class=\"assistant-input-bar\" id=\"assistant-input-bar\">");
    writeLine("<div class=\"assistant-input-wrapper\" id=\"assistant-input-wrapper\">");
    writeLine("<input class=\"assistant-input\" id=\"assistant-query\" type=\"text\" placeholder=\""
        + placeholder + "\"/>");
    writeLine("<div class=\"assistant-send-button\" id=\"assistant-send\" "
        + "role=\"button\" aria-label=\"Send\" title=\"Send\">");
    writeLine("  <svg viewBox=\"0 0 24 24\" class=\"assistant-send-icon assistant-send-icon-send\" aria-hidden=\"true\" focusable=\"false\">");
    writeLine("    <path d=\"M2 21l21-9L2 3v7l15 2-15 2z\"/>");
    writeLine("  </svg>");
    writeLine("  <svg viewBox=\"0 0 24 24\" class=\"assistant-send-icon assistant-send-icon-stop\" aria-hidden=\"true\" focusable=\"false\">");
    writeLine("    <rect x=\"4\" y=\"4\" width=\"16\" height=\"16\" rx=\"2\"/>");
    writeLine("  </svg>");
    writeLine("</div>");
    writeLine("</div>");
    writeLine("</div>");
  }

  /**
   * Write the style information to the output.
   */
  private void writeStyles() {
    // Font faces come first, then the rules from the settings, then the fixed assistant rules
    // below, so the fixed rules follow the configured ones in the style block.
    AppSettings settings = project.getAppSettings();
    writeFontFaces(settings.getFonts(), getTitle(), out);

    // A positive font size overrides font-size in the three body rules the pages use (tasks,
    // response, chat); a size of 18 is written as "18px". Zero or less keeps the sizes from the
    // stylesheet.
    if (settings.getFontSize() > 0) {
      CssRule rule = settings.getStyles().getRule("body.assistant-tasks");
      if (rule != null) {
        rule.setProperty("font-size", settings.getFontSize() + "px");
      }
      rule = settings.getStyles().getRule("body.assistant-response");
      if (rule != null) {
        rule.setProperty("font-size", settings.getFontSize() + "px");
      }
      rule = settings.getStyles().getRule("body.assistant-chat");
      if (rule != null) {
        rule.setProperty("font-size", settings.getFontSize() + "px");
      }
    }

    ColorScheme ct = settings.getColorScheme();
    String fn = settings.getFontName();
    // HTML output gets multi-line CSS; any other output format gets each rule on one line.
    CssFormat cf = outputType == OutputFormat.HTML ? CssFormat.MULTI_LINE
        : CssFormat.SINGLE_LINE;
    for (CssStyle s : settings.getStyles()) {
      // Rules whose selector is empty, or that TextUtils2 marks as ignored, are not written.
      if (!TextUtils2.isIgnored(s.getSelector()) && StringUtils.isNotEmpty(s.getSelector())) {
        writeLine(s.toCss(ct, fn, cf, clearScratch()));
      }
    }

    // Fixed rules for the chat controls, input bar, send button and cursor. Colour words such as
    // DividerColor and TextColor appear in the declarations and are written out by toCss together
    // with the colour scheme.
    StyleList styles = new StyleList();
    styles.addStyle(".visible", "display: block;");
    styles.addStyle(".hidden", "display: none;");
    styles.addStyle("div.assistant-chat-controls",
        "position:fixed; left:0; right:0; bottom:0; display:flex; " + "flex-direction:column; "
            + "background-color:AssistantBackgroundColor; "
            + "box-shadow:0 -2px 6px ToolbarShadowColor;");
    styles.addStyle("div.assistant-chat-controls.hidden", "display:none;");
    // When showTaskChatControls adds task-chat-active to the body, this padding keeps the end of
    // the response clear of the fixed controls bar.
    styles.addStyle("body.assistant-response.task-chat-active", "padding-bottom:90px;");
    styles.addStyle("div.assistant-input-bar", "padding:12px 4%; display:flex; align-items:center;");
    styles.addStyle("div.assistant-input-wrapper", "flex:1; position:relative; display:flex; align-items:center;");
    styles.addStyle("input.assistant-input",
        "width:100%; font-size:90%; padding:10px 44px 10px 12px; "
            + "border-radius:16px; border:1px solid; "
            + "border-color:DividerColor; box-sizing:border-box;");
    styles.addStyle("input.assistant-input:focus",
        "outline:none; border-color:HintColor; box-shadow:none;");
    // A footer rule already present in the settings is kept, and this default is added only when
    // none exists.
    if (settings.getStyles().getRule("div.assistant-chat-footer") == null) {
      styles.addStyle("div.assistant-chat-footer",
          "font-size:70%; color:AssistantHintTextColor; "
              + "margin-top:0; padding:4px 5% 10px 5%; "
              + "background-color:transparent; text-align:center;");
    }
    styles.addStyle("div.assistant-send-button",
        "position:absolute; right:8px; top:50%; transform:translateY(-50%); " + "width:32px; height:32px; border-radius:16px; "
            + "display:flex; align-items:center; justify-content:center; "
            + "cursor:pointer; user-select:none; "
            + "color:AssistantButtonTextColor; background-color:AssistantButtonColor; "
            + "box-shadow:0 0 5px -1px ToolbarShadowColor;");
    styles.addStyle(".assistant-send-button .assistant-send-icon",
        "width: 18px; height: 18px; fill: currentColor;");
    styles.addStyle(".assistant-send-button .assistant-send-icon-stop", "display: none;");
    // While an answer is pending, the busy class hides the send icon and shows the stop icon.
    styles.addStyle(".assistant-send-button.busy .assistant-send-icon-send", "display: none;");
    styles.addStyle(".assistant-send-button.busy .assistant-send-icon-stop", "display: inline;");
    styles.addStyle("hr.assistant-response-hr",
        "border:none; border-top:1px solid; "
            + "border-color:DividerColor; margin:0.8em 0;");
    // The blink animation named here is defined by the @keyframes rule written after the loop.
    styles.addStyle(".assistant-cursor", "display:inline-block; width:0.7em; height:0.7em; "
        + "font-weight:bold; " + "background-color:TextColor; "
        + "margin-left:0.2em; margin-right:0.2em; " + "animation:blink 1.5s infinite;");

    for (CssStyle s : styles) {
      writeLine(s.toCss(ct, fn, cf, clearScratch()));
    }
    writeLine("@keyframes blink { 0%, 100% { opacity: 1; } 50% { opacity: 0; }");
  }

  /**
   * Write the header information to the output.
   */
  private void writeHead() {
    // The head parts are written in this order: charset, viewport, title, then the style block.
    writeHeadOpen();
    writeCharset();
    writeViewport();
    writeLine("<title>Assistant</title>");
    writeStyleBlock();
    writeHeadClose();
    writeLine("");
  }

  /**
   * onClickButton climbs from the clicked node to the nearest ancestor that has an id. A click on
   * a button's inner content therefore still reports the button's own id, such as
   * ASSISTANT-button-back. Every element with the assistant-button class is bound when the window
   * has loaded.
   */
  private void writeClickScript() {
    writeLine("function onClickButton(e) {");
    writeLine("    preventAssistantClick(e);");
    writeLine("    var target = e.target;");
    writeLine("    while (target.id == '') { target = target.parentNode; }");
    writeLine("    openAssistantLink(target.id);");
    writeLine("}");
    writeLine("");
    writeLine("window.onload = function () {");
    writeLine("    els = document.getElementsByClassName('assistant-button');");
    writeLine("");
    writeLine("    for (var i = 0; i < els.length; i++) {");
    writeLine("        els[i].addEventListener('click', onClickButton, false);");
    writeLine("    }");
    writeLine("");
    writeLine("}");
  }

  /**
   * addChatQuestion adds the question and a fresh response div with a time-based id, then points
   * currentResponseId at that div. Later setResponseHtml calls therefore fill the newest answer
   * instead of earlier ones. While the button is busy, sendAssistantQuery sends a stop request
   * instead of a question.
   */
  private void writeChatScript() {
    writeLine("function addChatQuestion(text) {");
    writeLine("    var log = document.getElementById('chat-log');");
    writeLine("    if (!log) { return; }");
    writeLine("");
    writeLine("    var cursorEl = document.getElementById('cursor');");
    writeLine("    if (cursorEl && cursorEl.parentNode) {");
    writeLine("        cursorEl.parentNode.removeChild(cursorEl);");
    writeLine("    }");
    writeLine("");
    writeLine("    var questionDiv = document.createElement('div');");
    writeLine("    questionDiv.className = 'assistant-chat-question';");
    writeLine("    questionDiv.textContent = text;");
    writeLine("");
    writeLine("    var responseDiv = document.createElement('div');");
    writeLine("    responseDiv.className = 'assistant-response';");
    writeLine("    var responseId = 'response-' + new Date().getTime();");
    writeLine("    responseDiv.id = responseId;");
    writeLine("    responseDiv.innerHTML = '" + cursorHtml() + "';");
    writeLine("");
    writeLine("    log.appendChild(questionDiv);");
    writeLine("    log.appendChild(responseDiv);");
    writeLine("");
    writeLine("    currentResponseId = responseId;");
    writeLine("");
    writeLine("    var footer = document.getElementById('footer');");
    writeLine("    if (footer) {");
    writeLine("        setAssistantFooterVisible(footer, false);");
    writeLine("    }");
    writeLine("");
    writeLine("    var input = document.getElementById('assistant-query');");
    writeLine("    if (input) { input.value = ''; }");
    // Setting the busy state here means the next click sends ASSISTANT-STOP until hideCursor
    // resets the button.
    writeLine("    setAssistantSendState(true);");
    writeLine("");
    writeLine("    window.scrollTo(0, document.body.scrollHeight);");
    writeLine("}");
    writeLine("");
    writeLine("function sendAssistantQuery(e) {");
    writeLine("    preventAssistantClick(e);");
    writeLine("    var sendButton = document.getElementById('assistant-send');");
    writeLine("    if (sendButton && sendButton.classList.contains('busy')) {");
    writeLine("        openAssistantLink('ASSISTANT-STOP');");
    writeLine("        return;");
    writeLine("    }");
    writeLine("    var input = document.getElementById('assistant-query');");
    writeLine("    if (!input) { return; }");
    writeLine("    var text = input.value.trim();");
    writeLine("    if (text.length == 0) { return; }");
    // The question is trimmed, empty input is ignored, and the text is URL-encoded into the link.
    // For example, "who is he?" becomes ASSISTANT-ASK-who%20is%20he%3F.
    writeLine("    openAssistantLink('ASSISTANT-ASK-' + encodeURIComponent(text));");
    writeLine("}");
    writeLine("");
    writeLine("function isAssistantEnterKey(e) {");
    // Accepts Enter through the key property or through the older keyCode and which properties.
    writeLine("    return e && (e.key === 'Enter' || e.keyCode === 13 || e.which === 13);");
    writeLine("}");
    writeLine("");
    writeLine("function bindAssistantChatControls() {");
    writeLine("    var sendButton = document.getElementById('assistant-send');");
    writeLine("    if (sendButton) {");
    writeLine("        sendButton.addEventListener('click', sendAssistantQuery, false);");
    writeLine("    }");
    writeLine("    var input = document.getElementById('assistant-query');");
    writeLine("    if (input) {");
    // Enter is consumed here and handled the same way as a click on send.
    writeLine("        input.addEventListener('keydown', function (e) {");
    writeLine("            if (isAssistantEnterKey(e)) {");
    writeLine("                e.preventDefault();");
    writeLine("                e.stopPropagation();");
    writeLine("                sendAssistantQuery(e);");
    writeLine("            }");
    writeLine("        });");
    writeLine("    }");
    writeLine("}");
    writeLine("");
    // addEventListener is used so this binding runs alongside the window.onload handler set by
    // writeClickScript, instead of replacing it.
    writeLine("window.addEventListener('load', function () {");
    writeLine("    bindAssistantChatControls();");
    writeLine("});");
  }

  /**
   * Defines the helpers the other scripts call. preventAssistantClick stops default handling of an
   * event and does nothing when no event is given. openAssistantLink hands a link string to
   * window.java.onClick when that exists, and otherwise navigates to the string.
   */
  private void writeLinkScript() {
    writeLine("function preventAssistantClick(e) {");
    writeLine("    if (!e) { return; }");
    writeLine("    e.preventDefault();");
    writeLine("    e.stopPropagation();");
    writeLine("}");
    writeLine("");
    writeLine("function openAssistantLink(url) {");
    writeLine("    if (window.java && window.java.onClick) {");
    writeLine("        window.java.onClick(url);");
    writeLine("    }");
    writeLine("    else {");
    writeLine("        window.location.href = url;");
    writeLine("    }");
    writeLine("}");
    writeLine("");
  }

  /**
   * The default currentResponseId 'response' matches the response div written by the build
   * methods; addChatQuestion changes it for each new question.
   */
  private void writeResponseScript() {
    writeLine("var currentResponseId = 'response';");
    writeLine("function setResponseHtml(html) {");
    writeLine("    var responseId = (typeof currentResponseId !== 'undefined' && currentResponseId) ? currentResponseId : 'response';");
    writeLine("    var divElement = document.getElementById(responseId);");
    writeLine("    if (divElement) {");
    writeLine("        divElement.innerHTML = html;");
    writeLine("        addCursorToResponse(divElement);");
    writeLine("    }");
    writeLine("}");
    writeLine("");
    // The cursor goes into the last child element, or into the last list item when that child is a
    // list, so it sits at the end of the text rather than below a block.
    writeLine("function addCursorToResponse(container) {");
    writeLine("    removeCursor();");
    writeLine("    var cursorElement = document.createElement('span');");
    writeLine("    cursorElement.className = 'assistant-cursor';");
    writeLine("    cursorElement.id = 'cursor';");
    writeLine("    getCursorTarget(container).appendChild(cursorElement);");
    writeLine("}");
    writeLine("");
    writeLine("function getCursorTarget(container) {");
    writeLine("    var target = container.lastElementChild || container;");
    writeLine("    if (target.tagName && target.tagName.toLowerCase() == 'ul') {");
    writeLine("        var items = target.getElementsByTagName('li');");
    writeLine("        if (items.length > 0) {");
    writeLine("            target = items[items.length - 1];");
    writeLine("        }");
    writeLine("    }");
    writeLine("    return target;");
    writeLine("}");
    writeLine("");
    // The cursor is removed before innerHTML is read, so its markup is not copied along with the
    // existing content. setResponseHtml then adds the cursor back at the new end.
    writeLine("function addTextToResponse(text, fromEnd) {");
    writeLine("    var responseId = (typeof currentResponseId !== 'undefined' && currentResponseId) ? currentResponseId : 'response';");
    writeLine("    var divElement = document.getElementById(responseId);");
    writeLine("    if (divElement) {");
    writeLine("        removeCursor();");
    writeLine("        var content = divElement.innerHTML;");
    writeLine("        setResponseHtml(content + text);");
    writeLine("    }");
    writeLine("}");
    writeLine("");
    writeLine("function removeCursor() {");
    writeLine("    var cursorElement = document.getElementById('cursor');");
    writeLine("    if (cursorElement && cursorElement.parentNode) {");
    writeLine("        cursorElement.parentNode.removeChild(cursorElement);");
    writeLine("    }");
    writeLine("}");
    writeLine("");
    // Replaces the footer's whole class with its base class (assistant-chat-footer or
    // assistant-footer) followed by visible or hidden.
    writeLine("function setAssistantFooterVisible(footer, visible) {");
    writeLine("    if (!footer) { return; }");
    writeLine("    var footerClass = footer.className.indexOf('assistant-chat-footer') >= 0 ? 'assistant-chat-footer' : 'assistant-footer';");
    writeLine("    footer.className = footerClass + (visible ? ' visible' : ' hidden');");
    writeLine("}");
    writeLine("");
    // showFooter marks the end of an answer. On a task page whose follow-up chat is open, it only
    // hides the cursor. Otherwise it also reveals the buttons and the footer.
    writeLine("function showFooter() {");
    writeLine("    if (isTaskFollowUpChatActive()) {");
    writeLine("        hideCursor();");
    writeLine("        return;");
    writeLine("    }");
    writeLine("    var divElement = document.getElementById('buttons');");
    writeLine("    if (divElement) {");
    writeLine("        divElement.className = 'assistant-buttons visible';");
    writeLine("    }");
    writeLine("    var divElement = document.getElementById('footer');");
    writeLine("    if (divElement) {");
    writeLine("        setAssistantFooterVisible(divElement, true);");
    writeLine("    }");
    writeLine("    hideCursor();");
    writeLine("}");
    // Follow-up chat counts as active only on task pages, whose controls carry
    // data-task-follow-up="true", and only after the hidden class has been removed.
    writeLine("function isTaskFollowUpChatActive() {");
    writeLine("    var controls = document.getElementById('assistant-chat-controls');");
    writeLine("    return controls && controls.getAttribute('data-task-follow-up') == 'true' && controls.className.indexOf('hidden') < 0;");
    writeLine("}");
    // Switches a task page into chat mode. It hides the buttons and the footer, removes the hidden
    // class from the controls, adds task-chat-active to the body only if it is not already there,
    // and focuses the input.
    writeLine("function showTaskChatControls() {");
    writeLine("    var buttons = document.getElementById('buttons');");
    writeLine("    if (buttons) {");
    writeLine("        buttons.className = 'assistant-buttons hidden';");
    writeLine("    }");
    writeLine("    var footer = document.getElementById('footer');");
    writeLine("    if (footer) {");
    writeLine("        setAssistantFooterVisible(footer, false);");
    writeLine("    }");
    writeLine("    var controls = document.getElementById('assistant-chat-controls');");
    writeLine("    if (controls) {");
    writeLine("        controls.className = 'assistant-chat-controls';");
    writeLine("    }");
    writeLine("    if (document.body.className.indexOf('task-chat-active') < 0) {");
    writeLine("        document.body.className = document.body.className + ' task-chat-active';");
    writeLine("    }");
    writeLine("    var input = document.getElementById('assistant-query');");
    writeLine("    if (input) { input.focus(); }");
    writeLine("}");
    // hideCursor hides the cursor and also ends the busy state by resetting the send button to
    // Send.
    writeLine("function hideCursor() {");
    writeLine("    var divElement = document.getElementById('cursor');");
    writeLine("    if (divElement) {");
    writeLine("        divElement.className = 'hidden';");
    writeLine("    }");
    writeLine("    setAssistantSendState(false);");
    writeLine("}");
    writeLine("function setAssistantSendState(isBusy) {");
    writeLine("    var sendButton = document.getElementById('assistant-send');");
    writeLine("    if (!sendButton) { return; }");
    writeLine("    if (isBusy) {");
    writeLine("        sendButton.classList.add('busy');");
    writeLine("        sendButton.setAttribute('aria-label', 'Stop');");
    writeLine("        sendButton.setAttribute('title', 'Stop');");
    writeLine("    }");
    writeLine("    else {");
    writeLine("        sendButton.classList.remove('busy');");
    writeLine("        sendButton.setAttribute('aria-label', 'Send');");
    writeLine("        sendButton.setAttribute('title', 'Send');");
    writeLine("    }");
    writeLine("}");
  }

  /**
   * Task divs are bound as soon as the script runs, which works because buildTasksPage writes this
   * script after all the task divs. Each click reports the id of the nearest ancestor with an id,
   * such as AT-2 or ASSISTANT-CHAT. An id starting with AT- is rebuilt from its index part.
   */
  private void writeTaskScript() {
    writeLine("function onClickItem(e) {");
    writeLine("    preventAssistantClick(e);");
    writeLine("    var target = e.target;");
    writeLine("    while (target.id == '') { target = target.parentNode; }");
    writeLine("    var id = target.id;");
    writeLine("    if (id.indexOf('AT-') == 0) {");
    writeLine("        index = id.substring(3);");
    writeLine("        openAssistantLink('AT-' + index);");
    writeLine("    }");
    writeLine("    else {");
    writeLine("        openAssistantLink(id);");
    writeLine("    }");
    writeLine("}");
    writeLine("");
    writeLine("els = document.getElementsByTagName('div');");
    writeLine("");
    writeLine("for (var i = 0; i < els.length; i++) {");
    writeLine("    if (els[i].className.indexOf('assistant-task') >= 0) {");
    writeLine("        els[i].addEventListener('click', onClickItem, false);");
    writeLine("    }");
    writeLine("}");
  }

  private void writeStyleBlock() {
    writeLine("<style type=\"text/css\">");
    writeStyles();
    writeLine("</style>");
  }

  /**
   * Puts the cursor inside the last element where it can. "<ul><li>a</li><li>b</li></ul>" gets the
   * cursor just before the last "</li>", and "<div>x</div>" gets it just before the closing
   * "</div>". Any other html has the cursor appended, and empty html gives the cursor alone.
   */
  private String insertCursor(String html) {
    String cursor = cursorHtml();
    if (StringUtils.isEmpty(html)) {
      return cursor;
    }
    if (html.endsWith("</ul>")) {
      int lastLi = html.lastIndexOf("</li>");
      if (lastLi >= 0) {
        return html.substring(0, lastLi) + cursor + html.substring(lastLi);
      }
      return html + cursor;
    }
    if (html.endsWith("</div>")) {
      int lastDiv = html.lastIndexOf("</div>");
      if (lastDiv >= 0) {
        return html.substring(0, lastDiv) + cursor + html.substring(lastDiv);
      }
      return html + cursor;
    }
    return html + cursor;
  }

  /**
   * The ampersand is replaced first, so the entities added by the later replacements are not
   * escaped a second time. For example, "a<b" becomes "a&lt;b", and null gives "".
   */
  private static String escapeHtml(String s) {
    if (s == null) {
      return "";
    }
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"",
        "&quot;");
  }

  private static String formatMarkdown(String s) {
    return BaseAIManager.formatMarkdownAsHtml(s);
  }

  private AssistantSource getAssistant() {
    return assistant;
  }

  /**
   * A true getChat selects the chat heading, otherwise the chat title is used; without an
   * assistant the result is "".
   */
  private String getHeading(String lang, boolean getChat) {
    String result = "";
    AssistantSource a = getAssistant();
    if (a != null) {
      result = getChat ? a.getChatHeading().getText(lang) : a.getChatTitle().getText(lang);
    }

    return result;
  }

  /**
   * Falls back to the translated default when there is no assistant or its text is empty. The
   * result is escaped because writeInputBar places it inside an attribute.
   */
  private String getPlaceholder(String lang) {
    String result = "";
    AssistantSource a = getAssistant();
    if (a != null) {
      result = a.getChatPlaceholder().getText(lang);
    }

    if (StringUtils.isEmpty(result)) {
      result = HtmlRenderer.translate("Assistant_Chat_Placeholder");
    }

    return escapeHtml(result);
  }

  /**
   * A chat with no reference: the null reference skips the reference line, and showQuestion true
   * selects the chat heading.
   */
  public String buildChatPage(String question, String response) {
    return buildReferencePage(null, question, response, true);
  }

  public String buildReferencePage(Reference r, String question, String response,
      boolean showQuestion) {
    String lang = getLanguage2();
    writeHtmlOpen();
    writeHead();
    writeBodyWithClass("assistant-chat");
    // The chat is shown unless the reference is to chapter 0 and showQuestion is false; in that
    // case only the chapter introduction message is written. For example, a reference to chapter 3
    // shows the chat, and a reference to chapter 0 without showQuestion shows the message.
    if (showQuestion || r == null || r.getChapter() != 0) {
      if (r != null) {
        String ref = getProject().formatReference(getProject().getSelectedBook(), r);
        writeLine(buildDivContent("assistant-reference", ref));
      }
      String heading = getHeading(lang, showQuestion);
      writeLine(buildDivContent("assistant-heading", heading));
      // The chat-log and response ids written here are the ones the chat and response scripts look
      // up.
      writeLine("<div class=\"assistant-chat-log\" id=\"chat-log\">");
      if (StringUtils.isNotEmpty(question)) {
        writeLine(buildDivContent("assistant-chat-question", escapeHtml(question)));
      }
      String content = formatMarkdown(response);
      // The cursor is added only when there is a question or a response, so an empty chat starts
      // without one.
      writeLine(buildDivBlock("assistant-response", "response",
          StringUtils.isNotEmpty(question) || StringUtils.isNotEmpty(response)
              ? insertCursor(content) : content));
      writeLine("</div>");
      String placeholder = getPlaceholder(lang);
      writeLine("<div class=\"assistant-chat-controls\" id=\"assistant-chat-controls\">");
      writeInputBar(placeholder);
      if (getAssistant().hasChatFooter()) {
        String footerText = getAssistant().getChatFooter().getText(lang);
        if (StringUtils.isNotEmpty(footerText)) {
          writeLine(buildDivBlock("assistant-chat-footer", "footer", footerText));
        }
      }
      writeLine("</div>");
      // All four script parts share one script element, so the functions and the currentResponseId
      // variable they define can see each other.
      writeLine("<script>");
      writeLinkScript();
      writeClickScript();
      writeResponseScript();
      writeChatScript();
      writeLine("</script>");
    } else {
      writeLine(
          buildDivContent("assistant-message", HtmlRenderer.translate("Assistant_Introduction_Chapter_Message")));
    }
    writeBodyClose();
    writeHtmlClose();

    return getOutput();
  }

  public String buildTaskResponsePage(AssistantSettings at, Reference r, String response) {
    String lang = getLanguage2();
    writeHtmlOpen();
    writeHead();
    writeBodyWithClass("assistant-response");
    String ref = getProject().formatReference(getProject().getSelectedBook(), r);
    writeLine(buildDivContent("assistant-reference", ref));
    // The colour number cycles from 1 to 4 with the task's position in the content store's task
    // list. For example, position 5 gives 5 % 4 + 1 = 2.
    int colorIndex = project.getContentStore().getAssistantTasks().indexOf(at) % 4 + 1;
    String task = getTaskLabel(at, r, lang);
    writeLine(buildDivContent("assistant-task assistant-task-color-" + colorIndex, task));
    String content = insertCursor(formatMarkdown(response));
    writeLine("<div class=\"assistant-chat-log\" id=\"chat-log\">");
    writeLine(buildDivBlock("assistant-response", "response", content));
    writeLine("</div>");
    // The buttons start hidden, and showFooter reveals them when the answer ends.
    writeLine(openDivWithId("assistant-buttons hidden", "buttons"));
    writeLine(buildDivBlock("assistant-button", "ASSISTANT-button-back", "< Back"));
    // The ask button is written only when follow-up is enabled. Its id, ASSISTANT-button-ask,
    // reaches the host through onClickButton.
    if (getAssistant().isFollowUpEnabled()) {
      writeLine(buildDivBlock("assistant-button", "ASSISTANT-button-ask",
          getAssistant().getChatTitle().getText(lang)));
    }
    writeLine(closeDivTag());
    if (getAssistant().hasTaskFooter()) {
      String footerText = getAssistant().getTaskFooter().getText(lang);
      if (StringUtils.isNotEmpty(footerText)) {
        // With an empty response the footer starts hidden, and showFooter shows it later.
        writeLine(buildDivBlock(
            StringUtils.isEmpty(response) ? "assistant-footer" + " hidden" : "assistant-footer", "footer",
            footerText));
      }
    }
    if (getAssistant().isFollowUpEnabled()) {
      String placeholder = getPlaceholder(lang);
      // The follow-up controls start hidden and carry data-task-follow-up, which lets
      // isTaskFollowUpChatActive tell them apart from the chat page's controls.
      writeLine("<div class=\"assistant-chat-controls hidden\" id=\"assistant-chat-controls\" data-task-follow-up=\"true\">");
      writeInputBar(placeholder);
      writeLine("</div>");
    }
    writeLine("<script>");
    writeLinkScript();
    writeClickScript();
    writeResponseScript();
    // The chat script is written only when the follow-up controls it binds to exist.
    if (getAssistant().isFollowUpEnabled()) {
      writeChatScript();
    }
    writeLine("</script>");
    writeBodyClose();
    writeHtmlClose();

    return getOutput();
  }

  public String buildTasksPage(Reference r) {
    String lang = getLanguage2();
    ReferenceScope scope = referenceScopeOf(r);
    writeHtmlOpen();
    writeHead();
    writeBodyWithClass("assistant-tasks");
    // For chapter 0 the page holds only the introduction message, with no tasks and no script.
    if (r.getChapter() == 0) {
      writeLine(
          buildDivContent("assistant-message", HtmlRenderer.translate("Assistant_Introduction_Chapter_Message")));
    } else {
      String ref = getProject().formatReference(getProject().getSelectedBook(), r);
      writeLine(buildDivContent("assistant-reference", ref));
      String heading = getAssistant().getTasksHeading().getText(lang);
      writeLine(buildDivContent("assistant-heading", heading));
      // index counts every task, matched or not, so AT-n gives the task's position in getTasks().
      // colorIndex advances only for tasks that are shown, cycling 1, 2, 3, 4, 1. With tasks A
      // matching, B not matching and C matching, the page shows AT-0 with colour 1 and AT-2 with
      // colour 2.
      int index = 0;
      int colorIndex = 1;
      for (AssistantSettings s : getAssistant().getTasks()) {
        if (s.matchesScope(r, scope)) {
          String task = getTaskLabel(s, r, lang);
          String id = "AT-" + index;
          writeLine(buildDivBlock("assistant-task assistant-task-color-" + colorIndex, id, task));
          colorIndex = colorIndex % 4 + 1;
        }
        index++;
      }
      // The chat entry has the id ASSISTANT-CHAT, which onClickItem passes to the host unchanged.
      if (isAssistantEnabled()) {
        writeLine(buildDivBlock("assistant-task assistant-task-color-1 assistant-chat-task",
            "ASSISTANT-CHAT", getAssistant().getChatTitle().getText(lang)));
      }
      writeLine("<script>");
      writeLinkScript();
      writeTaskScript();
      writeLine("</script>");
    }

    writeBodyClose();
    writeHtmlClose();

    return getOutput();
  }

  /**
   * The task as a reader reads it: its title, else its prompt with the placeholders filled as the
   * request fills them.
   */
  private String getTaskLabel(AssistantSettings settings, Reference r, String lang) {
    // The cast requires settings to be an AssistantTask. When there is no title, the label is the
    // content of the last message that buildReferenceMessages returns for this task, reference and
    // language.
    AssistantTask task = (AssistantTask) settings;
    String title = task.getTitle().getText(lang);
    if (StringUtils.isNotEmpty(title)) {
      return title;
    }
    Messages messages = project.buildReferenceMessages(task, r, lang);
    return messages.get(messages.size() - 1).getContent();
  }

  public void setLanguage2(String value) {
    language2 = value;
  }

  /** The interface language of the page's texts (as the reader passes it). */
  public void setLanguage(String value) {
    setLanguage2(value);
  }

  /** The id of the assistant the page is for (the project's content store, see getAssistant). */
  public void setAssistantKey(String value) {
    assistantKey = value;
  }

  // MISC - CONSTRUCTORS

  /**
   * Constructor
   * 
   * @param project the scripture reader
   */
  public AssistantPage(ScriptureReader project, AssistantSource assistant) {
    this.language2 = "en";
    this.project = project;
    this.assistant = assistant;
  }

}
