/*
 * Builds the HTML for the quiz screens of one publication: an access-code keypad, a locked notice,
 * an intro, one page per question and a score page. Each public build method writes a whole
 * document through the inherited writer and returns getOutput(). That document has the html open
 * tag, a head with title, CSS built from the session's fonts, styles and color scheme plus fixed
 * quiz rules, and one inline script block, then a body specific to the screen. User actions in the
 * page become navigations to fixed link strings such as Q-START, Q-NEXT, Q-ANSWER-n, Q-UNLOCK-code
 * and Q-CONTENTS. Digits are localized through the Bible object, both when text is written here
 * and in the browser through the quizTimingDigits array. setResourceNames has to be called before
 * image URLs can resolve to a named resource.
 */
package quiz;

import app.builder.AppSession;
import app.model2.TextUtils2;
import app.colors.ColorScheme;
import app.booklist.MarkupProcessor;
import app.html.HtmlRenderer;
import app.html.OutputFormat;
import app.publication.Bible;
import app.publication.EntityList;
import app.publication.Publication;
import app.publication.ScriptureReader;
import app.css.CssFormat;
import app.css.CssStyle;
import app.text.HtmlEscape;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the reader, localizer and page for one quiz publication. Every build method except
 * buildLockedPage reads the quiz from the page field; buildLockedPage takes its own localizer and
 * page arguments.
 */
public class QuizPageRenderer extends MarkupProcessor {

	/**
	 * Supplies the session (fonts, color scheme, color mode, styles) for the CSS, and hasContents
	 * for the score-page footer.
	 */
	private final ScriptureReader book;

	/**
	 * Used for digit localization, right-to-left detection, finding the next book and looking up
	 * publications by id; the page field is passed with every call.
	 */
	private final Bible localizer;

	/**
	 * The quiz publication being rendered; getQuiz on it supplies the questions, score, time limit
	 * and properties.
	 */
	private final Publication page;

	/**
	 * A raw list that resolveImageUrl reads as String names; it stays null until setResourceNames
	 * is called, and while null no image URL matches a resource.
	 */
	private List resourceNames;

	public QuizPageRenderer(ScriptureReader book, Bible localizer, Publication page) {
		this.book = book;
		this.localizer = localizer;
		this.page = page;
	}

	/**
	 * Escaping runs first so that the non-breaking spaces and <br/> tags added afterwards are not
	 * escaped too. CRLF and lone CR become LF before the break step, so "a\r\nb" gives "a<br/>b"
	 * rather than two breaks.
	 */
	private String toHtmlText(String value) {
		return applyNonBreakingSpaces(HtmlEscape.escapeHtml(value))
				.replace("\r\n", "\n")
				.replace("\r", "\n")
				.replace("\n", "<br/>");
	}

	/**
	 * Negative durations clamp to zero and the US locale fixes a dot separator before digits are
	 * localized, so 30 gives "30.00" and -5 gives "0.00". This matches the toFixed(2) output of
	 * the browser-side formatQuizTimingSeconds.
	 */
	private String formatSeconds(int duration) {
		String fixedSeconds = String.format(Locale.US, "%.2f", Math.max(0, duration) * 1.0);
		return localizer.localizeDigits(page, fixedSeconds);
	}

	private String backspaceIconUrl() {
		return applyBaseUrl("ic_backspace_black_24.png");
	}

	/**
	 * Falls back to defaultValue whenever the scheme has no non-empty color for that id in the
	 * current mode, so a missing TextColor gives "black".
	 */
	private String colorSetting(ColorScheme colors, String colorMode, String basicId, String defaultValue) {
		String color = colors.getColor(basicId, colorMode);
		if (StringUtils.isNotEmpty(color)) return color;

		return defaultValue;
	}

	/**
	 * Right-to-left pages get the left-pointing arrow, so the next button points in the reading
	 * direction.
	 */
	private String arrowImageUrl(boolean rtl) {
		return applyBaseUrl(rtl ? "arrow_left_48_black.png" : "arrow_right_48_black.png");
	}

	/**
	 * The generated selectQuizAnswer call navigates to Q-ANSWER- followed by this index.
	 */
	private String answerClickAttribute(int answerIndex) {
		return " onclick=\"selectQuizAnswer(" + answerIndex + ")\"";
	}

	/**
	 * buildQuestionPage passes timedQuiz as hasHeader, so (true, true) gives "quiz quiz-status
	 * quiz-timed". Either extra class adds the 66px top padding that leaves room for the fixed
	 * header.
	 */
	private String bodyClass(boolean hasHeader, boolean showQuizStatus) {
		String bodyClass = "quiz";
		if (showQuizStatus) bodyClass += " quiz-status";

		if (hasHeader) bodyClass += " quiz-timed";

		return bodyClass;
	}

	/**
	 * Mirrors the script's getQuizTimingActiveClass. The leading space lets it follow the urgency
	 * class directly, so a one-second limit gives "urgent active" and starts the pulse animation.
	 */
	private String activeClass(double progress) {
		return (progress <= 1 ? " active" : "");
	}

	/**
	 * Produces a JavaScript array literal whose element i is the localized form of digit i, for
	 * example ['0','1',...,'9'] when localization changes nothing. Backslashes are doubled before
	 * quotes are escaped, so the backslash added for a quote is not doubled again.
	 */
	private String digitsArrayScript() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("[");

		for (int index = 0; index < 10; index++) {
			if (index > 0) buffer.append(",");

			String digit = Integer.toString(index);
			digit = localizer.localizeDigits(page, digit);
			digit = digit.replace("\\", "\\\\").replace("'", "\\'");
			buffer.append("'").append(digit).append("'");
		}

		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * Uses the same thresholds as the script's getQuizTimingStateClass, so 1 gives "urgent", 2
	 * gives "warning" and 10 gives an empty class.
	 */
	private String urgencyClass(double progress) {
		if (progress <= 1) return "urgent";
		if (progress <= 3) return "warning";
		return "";
	}

	private String unlockIconUrl() {
		return applyBaseUrl("ic_lock_open_black_24.png");
	}

	/**
	 * True when the publication after this page is itself a quiz; the score page offers a
	 * next-quiz button only in that case.
	 */
	private boolean isQuizAvailable() {
		return Publication.isQuiz(localizer.getNextBook(page));
	}

	/**
	 * The width uses integer division, so three columns give 33% per cell. For image answers the
	 * answer-index id sits on the cell, which is what changeAnswerColor then recolors.
	 */
	private void writeImageAnswer(int index, Answer answer, int columns) {
		int percentWidth = 100/columns;

		writeLine("<td" + " id=\"answer-" + index + "\" width=\"" + percentWidth + "%\" style=\"padding:2%;\">");

		String imagePath = answer.getImage();
		// The stored image name goes through the resource-name lookup, so an unmatched name does
		// not resolve to a resource.
		imagePath = resolveImageUrl(imagePath);

		writeLine("<img style=\"display:block;\" width=\"100%\"" + answerClickAttribute(index) + " src=\"" + imagePath + "\"/>");
		writeLine("</td>");
	}

	/**
	 * Unlike image answers, the id and click handler sit on the inner quiz-answer div, so
	 * changeAnswerColor colors the answer box and not the table cell.
	 */
	private void writeTextAnswer(int index, Answer answer, int columns) {
		writeLine("<td width=\"" + (100/columns) + "%\">");
		writeLine("<div class=\"quiz-answer\"" + " id=\"answer-" + index + "\"" + answerClickAttribute(index) + ">" + applyNonBreakingSpaces(answer.getText()) + "</div>");
		writeLine("</td>");
	}

	/** Writes the CSS used by the quiz pages. */
	private void writeStyles() {
		// Font faces are written before any rule so that later style rules can refer to those
		// families.
		AppSession session = book.getSession();
		writeFontFaces(session.getFonts(), this.getTitle(), out);

		ColorScheme colors = session.getColorScheme();
		String colorMode = session.getColorMode();
		// Plain HTML output gets readable multi-line CSS; every other output type gets single-line
		// CSS.
		CssFormat cssFormat = (outputType == OutputFormat.HTML ? CssFormat.MULTI_LINE : CssFormat.SINGLE_LINE);

		// These four colors fall back to plain defaults and feed the timer and status rules below.
		String quizAnswerBackgroundColor = colorSetting(colors, colorMode, "QuizAnswerBackgroundColor", "gray");
		String textColor = colorSetting(colors, colorMode, "TextColor", "black");
		String rightAnswerColor = colorSetting(colors, colorMode, "QuizRightAnswerBackgroundColor", "green");
		String wrongAnswerColor = colorSetting(colors, colorMode, "QuizWrongAnswerBackgroundColor", "red");

		ArrayList styles = session.getStyles();

		// Each session style is written only if its selector is non-empty and not marked as
		// ignored by TextUtils2.
		for (Object element : styles) {
			CssStyle cssStyle = (CssStyle) element;
			String selector = cssStyle.getSelector();
			if (!TextUtils2.isIgnored(selector)) {
				if (StringUtils.isNotEmpty(selector)) writeLine(cssStyle.toCss(colors, colorMode, cssFormat, clearScratch()));
			}
		}

		writeLine("#content {");

		// HTML output caps the content width at 500px. Other outputs instead suppress the tap
		// highlight, giving rgba first and then transparent, so where both are understood the
		// later value wins.
		if (getOutputType() == OutputFormat.HTML) {
			writeLine("    max-width: 500px;");
		} else {
			writeLine("    -webkit-tap-highlight-color: rgba(0,0,0,0);");
			writeLine("    -webkit-tap-highlight-color: transparent;");
		}

		writeLine("}");
		writeLine("");

		//Shared quiz button state.

		writeLine(".hidden { display: none; }");

		// The next button takes its arrow image from one of these two classes, which
		// buildQuestionPage chooses from the page direction.
		writeLine(".arrow-ltr { background-image: url('" + arrowImageUrl(false) + "'); }");
		writeLine(".arrow-rtl { background-image: url('" + arrowImageUrl(true) + "'); }");
		writeLine("div.quiz-next-button { text-align: center; width: 60px; height: 50px; margin: auto; margin-top: 30px; padding-left: 16px; padding-right: 16px; border: 1px; border-radius: 10px; background-color: white; background-position: center; background-repeat: no-repeat; }");
		writeLine(".quiz-button-block { margin-top: 30px; }");

		writeLine(".quiz-intro-title { margin-top: 40px; font-size: 140%; font-weight: bold; text-align: center; }");
		writeLine(".quiz-intro-text { margin-top: 30px; line-height: 1.45; }");
		writeLine("body.quiz-intro .quiz-button-block { text-align: center; }");
		writeLine("");

		//Timed quiz header.

		writeLine("body.quiz-status, body.quiz-timed { padding-top: 66px; }");

		// The fixed header stays above the content through its high z-index, and the body padding
		// above reserves its height.
		writeLine("#quiz-header { position: fixed; top: 0; left: 0; right: 0; min-height: 56px; z-index: 10000; padding: 8px 12px 6px; box-sizing: border-box; background-color: rgba(255,255,255,0.96); box-shadow: 0 1px 4px rgba(0,0,0,0.18); }");
		writeLine(".quiz-header-main { display: flex; align-items: center; justify-content: space-between; min-height: 34px; }");

		writeLine(".quiz-header-progress { color: " + textColor + "; font-family: Roboto, Arial, Helvetica; font-weight: 600; font-size: 16px; }");
		// The grid column count is not set here; writeStatusRow sets it inline from the number of
		// questions.
		writeLine("#quiz-question-status-row { height: 8px; margin-top: 6px; display: grid; border-radius: 4px; background-color: " + "#9e9e9e" + "; }");
		writeLine(".quiz-question-status-cell { position: relative; height: 8px; box-sizing: border-box; border-right: 1px solid rgba(255,255,255,0.75); }");
		writeLine(".quiz-question-status-cell:last-child { border-right: none; }");
		// These four state classes match the values that writeStatusRow writes and that
		// setQuizQuestionStatus sets later.
		writeLine(".quiz-question-status-cell.correct { background-color: " + rightAnswerColor + "; }");
		writeLine(".quiz-question-status-cell.incorrect { background-color: " + wrongAnswerColor + "; }");
		writeLine(".quiz-question-status-cell.unanswered { background-color: " + "#9e9e9e" + "; }");
		writeLine(".quiz-question-status-cell.not-reached { background-color: " + "#d6d6d6" + "; }");
		// The current question gets a small dot drawn under its cell by the :after pseudo-element,
		// independent of its state color.
		writeLine(".quiz-question-status-cell.current:after { content: ''; position: absolute; left: 50%; bottom: -5px; width: 4px; height: 4px; margin-left: -2px; border-radius: 50%; background-color: rgba(0,0,0,0.85); box-shadow: 0 0 0 1px rgba(255,255,255,0.9); }");

		writeLine("#quiz-timing-progress-container { position: relative; width: 86px; height: 30px; border-radius: 15px; background-color: rgba(0,0,0,0.12); overflow: hidden; transition: background-color 0.2s; }");
		// The bar starts at zero width; setQuizTimingProgress widens it from the script.
		writeLine("#quiz-timing-progress { width: 0%; height: 100%; background-color: " + quizAnswerBackgroundColor + "; transition: width 0.1s linear, background-color 0.2s; }");
		writeLine("#quiz-timing-progress-container.warning { background-color: rgba(246,195,67,0.22); }");
		writeLine("#quiz-timing-progress-container.warning #quiz-timing-progress { background-color: #f6c343; }");
		writeLine("@keyframes quiz-timer-urgent-pulse { 0%, 100% { transform: scale(1); } 50% { transform: scale(1.04); } }");
		writeLine("#quiz-timing-progress-container.urgent { background-color: rgba(183,28,28,0.18); }");
		// The pulse needs both urgent and active, so stopQuizQuestionTimer can remove active to
		// stop the animation while leaving the bar red.
		writeLine("#quiz-timing-progress-container.urgent.active { animation: quiz-timer-urgent-pulse 0.8s ease-in-out infinite; }");
		writeLine("#quiz-timing-progress-container.urgent #quiz-timing-progress { background-color: " + wrongAnswerColor + "; }");

		// The countdown is absolutely positioned over the bar, so the digits stay readable while
		// the bar fills underneath.
		writeLine("#quiz-timing-countdown { position: absolute; top: 0; left: 0; right: 0; height: 30px; line-height: 30px; text-align: center; color: " + textColor + "; font-family: Roboto, Arial, Helvetica; font-weight: 600; font-size: 16px; }");
		writeLine("#quiz-timing-progress-container.urgent #quiz-timing-countdown { color: white; }");
		writeLine("");

		//Keypad page.

		writeLine("body.quiz-keypad { margin: 0; padding: 0; font-family: Arial, sans-serif; }");
		// The keypad screen fills the viewport and the keypad is pinned to its bottom edge, away
		// from the input box.
		writeLine("body.quiz-keypad #quiz-keypad-container { position: fixed; top: 0; right: 0; bottom: 0; left: 0; }");
		writeLine("body.quiz-keypad .quiz-keypad-message { width: 90%; box-sizing: border-box; margin-left: auto; margin-right: auto; }");
		writeLine("body.quiz-keypad #input-box { display: block; width: 90%; box-sizing: border-box; font-size: 30px; text-align: center; padding: 10px; border: 1px; background-color: white; margin: 0 auto; }");
		writeLine("body.quiz-keypad #keypad { position: absolute; bottom: 0; left: 0; right: 0; padding: 10px; box-sizing: border-box; }");
		// Each button is 30% wide with 1% margin on each side, so three fit on a row (3 × 32% =
		// 96%), giving four rows for the twelve buttons.
		writeLine("body.quiz-keypad .quiz-keypad-button { width: 30%; height: 60px; margin: 5px 1%; padding: 0; font-size: 30px; line-height: 60px; border: none; background-color: white; display: inline-block; vertical-align: top; transition: background-color 0.2s; }");
		writeLine("body.quiz-keypad .quiz-keypad-button img { width: 24px; height: 24px; vertical-align: middle; }");
		writeLine("body.quiz-keypad .quiz-keypad-button:active { background-color: #dddddd; }");
	}

	/**
	 * Styles come before scripts in the head, and the title is written as given without escaping.
	 */
	private void writeHead(String title) {
		writeHeadOpen();
		writeCharset();
		writeViewport();
		writeLine("<title>" + title + "</title>");
		writeStyleBlock();
		writeScripts();
		writeHeadClose();
		writeLine("");
	}

	/** Writes browser functions used by the generated quiz bodies. */
	private void writeScripts() {
		writeLine("");
		writeLine("<script>");

		writeLine("function changeAnswerColor(id, textColor, backgroundColor) {");
		writeLine("    var el = document.getElementById(id);");
		writeLine("    if (el) {");
		writeLine("        el.style.color = textColor;");
		writeLine("        el.style.backgroundColor = backgroundColor;");
		writeLine("    }");
		writeLine("}");
		writeLine("");

		// Keeps the current marker when replacing the state, so setting 'correct' on the current
		// cell gives "quiz-question-status-cell correct current".
		writeLine("function setQuizQuestionStatus(questionNumber, status) {");
		writeLine("    var el = document.getElementById('quiz-question-status-' + questionNumber);");
		writeLine("    if (el) {");
		writeLine("        var currentClass = el.className.indexOf('current') >= 0 ? ' current' : '';");
		writeLine("        el.className = 'quiz-question-status-cell ' + status + currentClass;");
		writeLine("    }");
		writeLine("}");
		writeLine("");

		// The score is shown with localized digits, and an undefined score leaves the text
		// untouched.
		writeLine("function setQuizHeaderScore(score) {");
		writeLine("    var el = document.getElementById('quiz-header-score');");
		writeLine("    if (el && (typeof score !== 'undefined')) {");
		writeLine("        el.innerHTML = formatQuizNumber(score);");
		writeLine("    }");
		writeLine("}");
		writeLine("");

		writeLine("function formatQuizNumber(number) {");
		writeLine("    return String(number).replace(/[0-9]/g, function(digit) {");
		writeLine("        return quizTimingDigits[parseInt(digit, 10)];");
		writeLine("    });");
		writeLine("}");
		writeLine("");

		// This assignment runs while the script block loads, before the page can call any function
		// that reads the array.
		writeLine("var quizTimingDigits = " + digitsArrayScript() + ";");
		writeLine("");

		// The percent sets the bar width, while seconds drives both the urgency class and the
		// countdown text.
		writeLine("function setQuizTimingProgress(percent, seconds) {");
		writeLine("    var el = document.getElementById('quiz-timing-progress');");
		writeLine("    if (el) {");
		writeLine("        el.style.width = percent + '%';");
		writeLine("    }");
		writeLine("    setQuizTimingState(seconds);");
		writeLine("    setQuizTimingCountdown(seconds);");
		writeLine("}");
		writeLine("");

		// The container's whole className is replaced, so it keeps only the urgency and active
		// classes.
		writeLine("function setQuizTimingState(seconds) {");
		writeLine("    var el = document.getElementById('quiz-timing-progress-container');");
		writeLine("    if (el && (typeof seconds !== 'undefined')) {");
		writeLine("        el.className = getQuizTimingStateClass(seconds) + getQuizTimingActiveClass(seconds);");
		writeLine("    }");
		writeLine("}");
		writeLine("");

		writeLine("function getQuizTimingStateClass(seconds) {");
		writeLine("    var totalSeconds = parseFloat(seconds);");
		writeLine("    var result = '';");
		writeLine("    if (!isNaN(totalSeconds)) {");
		writeLine("        if (totalSeconds <= 1.0) {");
		writeLine("            result = 'urgent';");
		writeLine("        }");
		writeLine("        else if (totalSeconds <= 3.0) {");
		writeLine("            result = 'warning';");
		writeLine("        }");
		writeLine("    }");
		writeLine("    return result;");
		writeLine("}");
		writeLine("");

		writeLine("function getQuizTimingActiveClass(seconds) {");
		writeLine("    var totalSeconds = parseFloat(seconds);");
		writeLine("    return !isNaN(totalSeconds) && totalSeconds <= 1.0 ? ' active' : '';");
		writeLine("}");
		writeLine("");

		writeLine("function setQuizTimingCountdown(seconds) {");
		writeLine("    var el = document.getElementById('quiz-timing-countdown');");
		writeLine("    if (el && (typeof seconds !== 'undefined')) {");
		writeLine("        el.innerHTML = formatQuizTimingSeconds(seconds);");
		writeLine("    }");
		writeLine("}");
		writeLine("");

		// Bad input shows as zero: "2.5" gives "2.50", while "abc" and "-3" give "0.00"; each
		// digit is then swapped for its localized form.
		writeLine("function formatQuizTimingSeconds(seconds) {");
		writeLine("    var totalSeconds = parseFloat(seconds);");
		writeLine("    if (isNaN(totalSeconds)) {");
		writeLine("        totalSeconds = 0;");
		writeLine("    }");
		writeLine("    totalSeconds = Math.max(0, totalSeconds);");
		writeLine("    var text = totalSeconds.toFixed(2);");
		writeLine("    return text.replace(/[0-9]/g, function(digit) {");
		writeLine("        return quizTimingDigits[parseInt(digit, 10)];");
		writeLine("    });");
		writeLine("}");
		writeLine("");

		// Removes every active token together with the whitespace before it, so "urgent active"
		// becomes "urgent" and the pulse stops.
		writeLine("function stopQuizQuestionTimer() {");
		writeLine("    var el = document.getElementById('quiz-timing-progress-container');");
		writeLine("    if (el) {");
		writeLine("        el.className = el.className.replace(/\\s*active\\b/g, '');");
		writeLine("    }");
		writeLine("}");
		writeLine("");

		// The timer is stopped before leaving, so the pulse does not keep running while the next
		// page loads.
		writeLine("function goToQuizQuestionLink(url) {");
		writeLine("    stopQuizQuestionTimer();");
		writeLine("    window.location.href = url;");
		writeLine("}");
		writeLine("");

		writeLine("function selectQuizAnswer(index) {");
		writeLine("    goToQuizQuestionLink('Q-ANSWER-' + index);");
		writeLine("}");
		writeLine("");

		writeLine("function goToNextQuizQuestion() {");
		writeLine("    goToQuizQuestionLink('Q-NEXT');");
		writeLine("}");
		writeLine("");

		// The inline display style overrides the hidden class that the button is written with.
		writeLine("function showNextButton() {");
		writeLine("    var el = document.getElementById('next-button');");
		writeLine("    if (el) {");
		writeLine("        el.style.display = 'block';");
		writeLine("    }");
		writeLine("}");
		writeLine("");

		// The explanation replaces the element's content as HTML; if the page has no explanation
		// element, nothing happens.
		writeLine("function showExplanation(text) {");
		writeLine("    var el = document.getElementById('explanation');");
		writeLine("    if (el) {");
		writeLine("        el.style.display = 'block';");
		writeLine("        el.innerHTML = text;");
		writeLine("    }");
		writeLine("}");
		writeLine("");

		writeLine("function showExplanationAndNextButton(text) {");
		writeLine("    showExplanation(text);");
		writeLine("    showNextButton();");
		writeLine("}");
		writeLine("");

		//Keypad helpers.

		writeLine("function addNumber(num) {");
		// Appends the pressed digit; the input box is read-only, so these buttons are the only way
		// to change its value.
		writeLine("    const inputBox = document.getElementById(\"input-box\");");
		writeLine("    inputBox.value += num;");
		writeLine("}");
		writeLine("");

		// slice(0, -1) removes the last character, and an empty value stays empty.
		writeLine("function backspaceInput() {");
		writeLine("    var el = document.getElementById(\"input-box\");");
		writeLine("    var inputValue = el.value;");
		writeLine("    var newValue = inputValue.slice(0, -1);");
		writeLine("    el.value = newValue;");
		writeLine("}");
		writeLine("");

		// Sends the typed digits as part of the link; an empty box gives plain "Q-UNLOCK-".
		writeLine("function unlock() {");
		writeLine("    window.location.href = \"Q-UNLOCK-\" + document.getElementById(\"input-box\").value;");
		writeLine("}");
		writeLine("");

		// Climbs from the clicked element to the nearest ancestor with a non-empty id and
		// navigates to that id, so a click on inner text still reaches its button.
		writeLine("function onClickButton(e) {");
		writeLine("    var target = e.target;");
		writeLine("    while (target.id == '') { target = target.parentNode; }");
		writeLine("    window.location.href = target.id;");
		writeLine("}");
		writeLine("");

		// Only elements with the quiz-button class that exist when the page loads get the click
		// handler.
		writeLine("window.onload = function() {");
		writeLine("    var els = document.getElementsByClassName('quiz-button');");
		writeLine("");
		writeLine("    for (var i = 0; i < els.length; i++) {");
		writeLine("        els[i].addEventListener('click', onClickButton, false);");
		writeLine("    }");
		writeLine("}");
		writeLine("</script>");
	}

/**
 * Writes nothing unless the quiz is timed or shows status. Inside the header come the score, then
 * the timer, then the end of the main row, then the status row below it.
 */
private void writeHeader(Quiz quiz, Question currentQuestion, boolean timedQuiz, boolean showQuizStatus) {
	if (!timedQuiz && !showQuizStatus) return;

	writeLine(openDivWithId("", "quiz-header"));
	writeLine(openDiv("quiz-header-main"));

	writeHeaderProgress(quiz);

	if (timedQuiz) {
		// The duration attribute keeps plain digits for the script to read, while the visible
		// countdown uses localized digits.
		String totalDurationStr = Integer.toString(quiz.getTimeLimit());
		String countdownStr = formatSeconds(quiz.getTimeLimit());

		// The starting classes come from the full time limit, so a limit of 3 starts as "warning"
		// and a limit of 1 starts as "urgent active".
		writeLine("<div id=\"quiz-timing-progress-container\" class=\"" + urgencyClass(quiz.getTimeLimit()) + activeClass(quiz.getTimeLimit()) + "\" data-duration-seconds=\"" + totalDurationStr + "\">");
		writeLine("<div id=\"quiz-timing-progress\"></div>");
		writeLine("<div id=\"quiz-timing-countdown\">" + countdownStr + "</div>");
		writeLine("</div>");
	}

	writeLine(closeDivTag());

	if (showQuizStatus) {
		writeStatusRow(quiz, currentQuestion);
	}

	writeLine(closeDivTag());
}

	/**
	 * Writes the label, the localized score in a span that setQuizHeaderScore can update, then " /
	 * " and the localized question count. A score of 2 out of 10 gives "label 2 / 10".
	 */
	private void writeHeaderProgress(Quiz quiz) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("<div class=\"quiz-header-progress\">").append(HtmlRenderer.translate("Quiz_Score_Label")).append(" ");
		String score = Integer.toString(quiz.getScore());
		score = localizer.localizeDigits(page, score);
		buffer.append("<span id=\"quiz-header-score\">").append(score).append("</span>");
		buffer.append(" / ");
		String questionCount = Integer.toString(quiz.getQuestions().size());
		questionCount = localizer.localizeDigits(page, questionCount);
		buffer.append(questionCount);
		buffer.append("</div>");
		writeLine(buffer.toString());
	}

	/**
	 * Answered questions show correct or incorrect. Unanswered ones numbered after the current
	 * question show not-reached, and the rest show unanswered. With question 3 current out of 5
	 * and only question 1 answered correctly, the states are correct, unanswered, unanswered and
	 * current, not-reached, not-reached. With a null current question no cell is not-reached or
	 * current.
	 */
	private void writeStatusRow(Quiz quiz, Question currentQuestion) {
		writeLine("<div id=\"quiz-question-status-row\" style=\"grid-template-columns: repeat(" + quiz.getQuestions().size() + ", 1fr);\">");

		for (Object element : quiz.getQuestions()) {
			Question question = (Question) element;
			String statusClass;
			if (question.isAnswered()) {
				statusClass = question.isCorrect() ? "correct" : "incorrect";
			} else if ((currentQuestion != null) && (question.getNumber() > currentQuestion.getNumber())) {
				statusClass = "not-reached";
			} else {
				statusClass = "unanswered";
			}

			String currentClass = (currentQuestion != null) && (question.getNumber() == currentQuestion.getNumber()) ? " current" : "";
			writeLine("<div id=\"quiz-question-status-" + question.getNumber() + "\" class=\"quiz-question-status-cell " + statusClass + currentClass + "\"></div>");
		}

		writeLine("</div>");
	}

	/**
	 * Passed with a following quiz shows Next Quiz, not passed shows Try Again, and passed with no
	 * following quiz shows neither. Contents is added whenever the book has contents. All the
	 * buttons share one block, which is closed only if it was opened.
	 */
	private void writeFooterButtons() {
		Quiz quiz = page.getQuiz();

		boolean showMoreQuizzes = isQuizAvailable();
		boolean isPassed = quiz.isPassed();

		boolean isOpenBlockTags = false;

		if (showMoreQuizzes && isPassed) {
			writeLine(openDiv("quiz-button-block"));
			writeLine(buildDivBlock("quiz-button", "Q-NEXT-QUIZ", HtmlRenderer.translate("Quiz_Button_Next_Quiz")));
			isOpenBlockTags = true;
		} else if (!isPassed) {
			writeLine(openDiv("quiz-button-block"));
			writeLine(buildDivBlock("quiz-button", "Q-TRY-AGAIN", HtmlRenderer.translate("Quiz_Button_Try_Again")));
			isOpenBlockTags = true;
		}

		if (book.hasContents()) {
			if (!isOpenBlockTags) writeLine(openDiv("quiz-button-block"));

			writeLine(buildDivBlock("quiz-button", "Q-CONTENTS", HtmlRenderer.translate("Quiz_Button_Return_To_Contents")));
			isOpenBlockTags = true;
		}

		if (isOpenBlockTags) writeLine(closeDivTag());
	}

	private void writeStyleBlock() {
		writeLine("<style type=\"text/css\">");
		writeStyles();
		writeLine("</style>");
	}

	/**
	 * Performs the following replacements within text:
	 * <UL>
	 * <LI>tilde, &#126;, with a non-breaking space</LI>
	 * <LI>non-breaking space character, &amp;#160;, with a non-breaking space</LI>
	 * <LI>the space after &#171; with a non-breaking space</LI>
	 * <LI>the space before &#187; with a non-breaking space</LI>
	 * <LI>the space before &quot;?&quot; with a non-breaking space</LI>
	 * <LI>the space before &quot;!&quot; with a non-breaking space</LI>
	 * </UL>
	 *
	 * @param text The text in which the replacements are done.
	 *
	 * @return The text with the replacements done.
	 */
	public String applyNonBreakingSpaces(String text) {
		// replaceAll takes regular expressions; these patterns have no special characters except
		// "?", which is why that one is escaped below. The text must not be null, because contains
		// is called on it first.
		if (text.contains("~")) text = text.replaceAll("~", nonBreakingSpace);
		if (text.contains("\u00a0")) text = text.replaceAll("\u00a0", nonBreakingSpace);
		if (text.contains("\u00ab ")) text = text.replaceAll("\u00ab ", "\u00ab" + nonBreakingSpace);
		if (text.contains(" \u00bb")) text = text.replaceAll(" \u00bb", nonBreakingSpace + "\u00bb");
		if (text.contains(" ?")) text = text.replaceAll(" \\?", nonBreakingSpace + "?");
		if (text.contains(" !")) text = text.replaceAll(" !", nonBreakingSpace + "!");

		return text;
	}

	/**
	 * The buttons run 1 to 9 and then backspace, 0 and unlock, so the bottom row holds the two
	 * icon buttons around zero.
	 */
	public String buildKeypadPage() {
		Quiz quiz = page.getQuiz();

		writeHtmlOpen();
		writeHead("Quiz Locked");
		writeBodyWithClass("quiz-keypad");

		writeLine(openDivWithId("", "quiz-keypad-container"));
		writeLine(buildDivContent("quiz-keypad-title", page.getName()));
		writeLine(buildDivContent("quiz-keypad-message", HtmlRenderer.translate("Quiz_Access_Code_Message")));
		writeLine("<input id=\"input-box\" readonly/>");
		writeLine(openDivWithId("quiz-keypad", "keypad"));

		for (int index = 1; index < 10; index++) writeLine("<button class=\"quiz-keypad-button\" onclick=\"addNumber(" + index + ")\">" + index + "</button>");
		writeLine("<button class=\"quiz-keypad-button\" onclick=\"backspaceInput()\"><img src=\"" + backspaceIconUrl() + "\"></button>");
		writeLine("<button class=\"quiz-keypad-button\" onclick=\"addNumber(0)\">0</button>");
		writeLine("<button class=\"quiz-keypad-button\" onclick=\"unlock()\"><img src=\"" + unlockIconUrl() + "\"></button>");
		writeLine(closeDivTag());
		writeLine(closeDivTag());

		writeBodyClose();
		writeHtmlClose();

		return getOutput();
	}

	/**
	 * These parameters hide the fields of the same name, and the loop reassigns page as it walks
	 * from this quiz to the quizzes it waits on.
	 */
	public String buildLockedPage(Bible localizer, Publication page) {
		writeHtmlOpen();
		writeHead("Quiz Locked");
		writeBodyWithClass("quiz-locked");

		writeLine(buildDivContent("quiz-locked-title", page.getName()));
		writeLine(buildDivContent("quiz-locked-message", HtmlRenderer.translate("Quiz_Access_After_Message")));

		EntityList afterPages = new EntityList();

		// Collect the chain of quizzes that have to be finished before this one opens.
		while (Publication.isQuiz(page) && (page.getQuiz().getAccessType() == AccessType.AFTER)) {
			page = localizer.getPublication(page.getQuiz().getAccessAfterId());

			if (page == null) continue;

			// A finished prerequisite stops the walk, so it and every quiz before it stay off the
			// list.
			if (page.getQuiz().isFinished()) break;

			// The contains check ends the walk if the chain loops back on itself, so no page is
			// listed twice.
			if (afterPages.contains(page)) break;

			// Inserting at the front lists the earliest prerequisite first. If C waits on B and B
			// waits on A, none finished, the list becomes [B] and then [A, B].
			afterPages.insert(0, page);
		}

		for (Object afterPage : afterPages) {
			writeLine(buildDivContent("quiz-locked-name", ((Publication) afterPage).getName()));
		}

		writeBodyClose();
		writeHtmlClose();

		return super.getOutput();
	}

	/**
	 * The title gets only non-breaking spaces, while the introduction is escaped and its line
	 * breaks kept through toHtmlText; an empty introduction is left out.
	 */
	public String buildIntroPage() {
		Quiz quiz = page.getQuiz();

		writeHtmlOpen();
		writeHead("Quiz Intro");
		writeBodyWithClass("quiz quiz-intro");
		writeLine("<div id=\"content\">");

		writeLine(buildDivContent("quiz-intro-title", applyNonBreakingSpaces(page.getName())));

		if (StringUtils.isNotEmpty(quiz.getIntroduction())) writeLine(buildDivContent("quiz-intro-text", toHtmlText(quiz.getIntroduction())));

		writeLine(openDiv("quiz-button-block"));
		writeLine(buildDivBlock("quiz-button", "Q-START", HtmlRenderer.translate("Quiz_Button_Start")));
		writeLine(closeDivTag());
		writeLine(closeDivTag());

		writeBodyClose();
		writeHtmlClose();

		return getOutput();
	}

	/**
	 * A null question gives only the html open and close tags. The head title uses the plain
	 * number and the body shows the localized one.
	 */
	public String buildQuestionPage(Question question) {
		writeHtmlOpen();

		if (question != null) {
			String title = "Quiz Question " + question.getNumber();
			writeHead(title);

			Quiz quiz = page.getQuiz();
			boolean timedQuiz = quiz.isTimed();
			boolean showQuizStatus = quiz.showsStatus();

			writeBodyWithClass(bodyClass(timedQuiz, showQuizStatus));
			writeHeader(quiz, question, timedQuiz, showQuizStatus);
			writeLine("<div id=\"content\">");

			String number = Integer.toString(question.getNumber());
			number = localizer.localizeDigits(page, number);

			writeLine(buildDivContent("quiz-question-number", number));
			writeLine(openDiv("quiz-question-block"));

			if (question.hasImage()) {
				String imagePath = question.getImage();
				imagePath = resolveImageUrl(imagePath);

				String imgTag = "<img class=\"quiz-question-image\" src=\"" + imagePath + "\" height=\"160px\"/>";
				writeLine(imgTag);
			}

			if (question.hasText()) writeLine(buildDivContent("quiz-question", applyNonBreakingSpaces(question.getText())));

			writeLine(closeDivTag());
			writeLine("<table class=\"quiz-answer-block\" width=\"100%\">");

			// This must be positive; zero throws ArithmeticException at the first modulo.
			int columns = question.getColumns();

			int imageIndex = 0;

			// The counter counts every answer, image or text. Five answers in two columns give
			// rows [0,1], [2,3] and [4, padding].
			for (Object element : question.getAnswers()) {
				Answer answer = (Answer) element;

				// A new row starts at each multiple of the column count, and every row except the
				// first closes the one before it.
				if (imageIndex % columns == 0) {
					if (imageIndex > 0) writeLine("</tr>");

					writeLine("<tr>");
				}

				if (answer.isImage()) {
					writeImageAnswer(imageIndex, answer, columns);
				} else {
					writeTextAnswer(imageIndex, answer, columns);
				}

				imageIndex++;
			}

			// With no answers, no row is opened, so no row needs padding or closing.
			if (imageIndex > 0) {
				// Pad the last row with empty cells.
				while (!(imageIndex % columns == 0)) {
					writeLine("<td></td>");
					imageIndex++;
				}

				writeLine("</tr>");
			}

			writeLine("</table>");

			// The hidden explanation holder is written only when the question or some answer has
			// an explanation; otherwise showExplanation finds nothing to fill.
			if (question.hasExplanation() || question.getAnswers().hasAnyExplanation()) writeLine(buildDivBlock("quiz-answer-explanation hidden", "explanation", ""));

			boolean rightToLeft = localizer.isRightToLeft(page);
			writeLine("<div class=\"quiz-next-button " + (rightToLeft ? "arrow-rtl" : "arrow-ltr") + " hidden\" id='next-button' onclick=\"goToNextQuizQuestion()\"></div>");

			// Closes the content div opened before the question number.
			writeLine(closeDivTag());
			writeBodyClose();
		}

		writeHtmlClose();

		return getOutput();
	}

	public String buildScorePage() {
		Quiz quiz = page.getQuiz();

		writeHtmlOpen();
		writeHead("Score Page");
		writeBodyWithClass("quiz");
		writeLine("<div id=\"content\">");

		// The page's own before and after messages win, and the translated defaults apply only
		// when they are empty.
		String scoreBefore = quiz.getProperties().getString("score-page-message-before");

		if (StringUtils.isEmpty(scoreBefore)) scoreBefore = HtmlRenderer.translate("Quiz_Score_Page_Message_Before");

		scoreBefore = applyNonBreakingSpaces(scoreBefore);
		writeLine(buildDivContent("quiz-score-before", scoreBefore));

		int score = quiz.getScore();

		String scoreString = Integer.toString(score);
		scoreString = localizer.localizeDigits(page, scoreString);
		String scoreSpan = buildSpan("quiz-score", scoreString);

		writeLine(buildDivContent("quiz-score-block", scoreSpan));

		String scoreAfter = quiz.getProperties().getString("score-page-message-after");

		if (StringUtils.isEmpty(scoreAfter)) scoreAfter = HtmlRenderer.translate("Quiz_Score_Page_Message_After");

		// %n% becomes the question count in plain digits, so "out of %n%" with 10 questions gives
		// "out of 10".
		scoreAfter = scoreAfter.replace("%n%", Integer.toString(quiz.getQuestions().size()));

		scoreAfter = applyNonBreakingSpaces(scoreAfter);
		writeLine(buildDivContent("quiz-score-after", scoreAfter));

		// The commentary is chosen by score and left out when empty.
		String commentary = quiz.getFeedback().getFeedback(score);

		if (StringUtils.isNotEmpty(commentary)) {
			commentary = applyNonBreakingSpaces(commentary);
			writeLine(buildDivContent("quiz-score-commentary", commentary));
		}

		writeFooterButtons();
		writeLine(closeDivTag());
		writeBodyClose();
		writeHtmlClose();

		return getOutput();
	}

	/**
	 * Compares each resource name, ignoring case, with the URL both with and without the
	 * localizer's reference prefix, and the first match wins. For url "cat.png", "CAT.PNG"
	 * matches. The matched resource name, with its own casing, goes to resolveImagePath. With no
	 * names, an empty URL or no match, applyBaseUrl receives null.
	 */
	public String resolveImageUrl(String url) {
		String imageUrl = null;

		if (resourceNames != null) {
			if (StringUtils.isNotEmpty(url)) {
				String localizedUrl = ScriptureReader.referencePrefix(localizer, page) + url;

				for (String resourceName : (List<String>) resourceNames) {
					if (resourceName.equalsIgnoreCase(localizedUrl) || resourceName.equalsIgnoreCase(url)) {
						imageUrl = resolveImagePath(resourceName);
						break;
					}
				}
			}
		}

		return applyBaseUrl(imageUrl);
	}

	/**
	 * Must be called before the question page is built if images are to match resource names.
	 */
	public void setResourceNames(List resourceNames) {
		this.resourceNames = resourceNames;
	}
}
