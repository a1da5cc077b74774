/*
 * Builds the HTML, XHTML and CSS text of a page for one of several output formats. Page-level
 * markup goes into the shared buffer `out` through the write* methods: writeHtmlOpen empties it
 * first, and getOutput reads the result. Smaller fragments are either returned as strings built in
 * a reused scratch buffer or appended to a buffer the caller passes in. The format set by
 * setOutputType decides the document prologue, the non-breaking space entity, the image folder,
 * the flags of the link regex and how links, audio and video are emitted. Methods that read
 * settings, features, videos or preferences need the AppContext passed to the three-argument
 * constructor.
 */
package app.html;

import app.builder.AppContext;
import app.theme.AppSettings;

import app.model2.ImageFiles;
import app.model2.LocaleBundle;
import app.model2.LocaleEntry;
import app.settings.VideoRegistry;

import app.colors.ColorItem;

import app.css.CssUnit;
import fonts.FontFace;
import fonts.FontFaceList;

import app.css.CssFormat;
import app.css.CssStyle;
import app.css.CssWriter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import app.util.DateUtils;
import app.util.LocalizedStrings;
import app.util.StringUtils;

import media.VideoItem;

/**
 * Base class for all HTML/CSS structure builders.
 *
 * This class is responsible for generating structured HTML/CSS output
 * adapted to the final rendering target (application, HTML export,
 * or EPUB export).
 */
public abstract class HtmlRenderer
{
    /*
          Field(s)
    */
    protected static String NEWLINE = System.getProperty("line.separator");

    /**
     * Shared work buffer, emptied by clearScratch at the start of buildSpan, openDivWithId and
     * buildDivBlock. Each of those returns toString(), a new String, so a returned fragment stays
     * intact when the buffer is reused.
     */
    private StringBuilder      scratch;

    /**
     * Main page buffer: writeLine appends to it, writeHtmlOpen and clearCaches empty it, and
     * getOutput and getOutputBuffer expose it.
     */
    protected StringBuilder    out;
    /**
     * Change this only through setOutputType, so that nonBreakingSpace and interactive stay in
     * step with it.
     */
    protected OutputFormat     outputType;
    /**
     * Class of the most recent div opened by openDivWithId, openClassDiv or buildDivBlock; closing
     * a div does not reset it.
     */
    protected String           currentClass = "";

    /**
     * Captured from the JVM default locale in initialize; formatDate uses it for month names.
     */
    private   Locale           locale;
    /**
     * Once set through setBaseUrl it is either empty or ends with "/". It is prefixed to image,
     * video and font paths.
     */
    private   String           baseUrl = "";
    private   String           title = "";
    /**
     * setOutputType makes this true for APP and false for EPUB and HTML. Its switch has no
     * PARTIAL_HTML case, so that format keeps the previous value, which is true from this
     * initializer.
     */
    private   boolean          interactive = true;
    /**
     * EPUB uses the numeric entity instead, because XHTML parsed as XML without a DTD only knows
     * the predefined entities.
     */
    protected String           nonBreakingSpace = "&nbsp;";

    /**
     * Stays null unless the three-argument constructor is used. getSetting, hasFeature,
     * translateKey and both video methods call into it, so they need that constructor.
     */
    private AppContext         context;

    /**
     * When false, convertMarkdownLinks only strips link markup and keeps the labels.
     */
    private   boolean          markdownEnabled = true;
    /**
     * Compiled lazily by getLinkRegex and then cached. Its flags depend on the output type at
     * first use, so a later setOutputType does not recompile it.
     */
    private   Pattern          linkRegex = null;
    /**
     * File names of audio links converted in non-APP output, in order. Its size gives the number
     * in the next audio element id, and it is reset per page by writeHtmlOpen and clearCaches.
     */
    private   List             audioSources = null;
    /**
     * Used for the lang attributes of the EPUB root element; setLanguage turns an empty value back
     * into "en".
     */
    private   String           language = "en";

    /*
          Constructor(s)
    */
    public HtmlRenderer()
    {
        // Without a context, only the methods that do not reach getContext() can be used.
        this.initialize(OutputFormat.APP);
    }

    public HtmlRenderer(OutputFormat outputType)
    {
        this.initialize(outputType);
    }

    public HtmlRenderer(AppContext context, OutputFormat outputType)
    {
        // The context is assigned before initialize, which never touches it.
        this.context = context;
        this.initialize(outputType);
    }

    /**
     * Keeps only digits and dots, then parses what is left. For example, "1.5em" becomes "1.5" and
     * parses to 1.5, and "-2px" becomes "2" because the sign is dropped. Input with no digits, or
     * with two dots such as "1.2.3", makes parseFloat throw and yields 0; null also yields 0.
     */
    private float parseNumber(String value)
    {
        if (value != null)
        {
            StringBuilder cleaned = new StringBuilder(value.length());

            for (int i = 0; i < value.length(); i++)
            {
                char c = value.charAt(i);
                if (Character.isDigit(c) || c == '.')
                {
                    cleaned.append(c);
                }
            }

            try
            {
                return Float.parseFloat(cleaned.toString());
            }
            catch (NumberFormatException e)
            {
                return 0;
            }
        }

        return 0;
    }

    /**
     * Return the localized version of the provided string.
     *
     * @param key  The string ID.
     * @return  The translated string.
     */
    protected static String translate(String key)
    {
        // Static lookup in the LocalizedStrings singleton, so it works without an AppContext.
        return (LocalizedStrings.INSTANCE.getString(key));
    }

    /**
     * Format a string with localized content.
     *
     * @param key    The message ID.
     * @param args   The format arguments.
     *
     * @return  The formatted string.
     */
    protected static String translateFormat(String key, Object ... args)
    {
        return (LocalizedStrings.INSTANCE.format(key, args));
    }

    /**
     * Initialize the object.
     */
    private void initialize(OutputFormat outputType)
    {
        this.out = new StringBuilder();
        this.out.setLength(0);

        this.locale = Locale.getDefault();
        this.scratch = new StringBuilder();
        // Called through setOutputType so the entity and interactivity fields match the format
        // from the start.
        this.setOutputType(outputType);
        // Must exist before writeHtmlOpen or clearCaches call clear() on it.
        this.audioSources = new ArrayList();
    }

    /**
     * Normalizes a prefix: an empty value gives "", "res/img" gives "res/img/", and "res/img/" is
     * returned unchanged.
     */
    private static String ensureTrailingSlash(String value)
    {
        String result = null;

        if (StringUtils.isEmpty(value))
        {
            result = "";
        }
        else
        {
            // ensure to get clean baseUrl
            if (!value.endsWith("/")) { value = value + "/"; }
            result = value;
        }

        return (result);
    }

    /**
     * Build path with relative base path, if required.
     */
    public static String resolvePath(String path, String baseUrl)
    {
        // Prefixes the normalized base unless the path already starts with it. For example,
        // ("a.png", "images") gives "images/a.png", while "images/a.png" is left alone. An empty
        // path is returned unchanged. An empty base gives the prefix "", so the path is also
        // unchanged.
        if (StringUtils.isNotEmpty(path))
        {
            baseUrl = ensureTrailingSlash(baseUrl);
            // do not prefix twice
            if (!path.startsWith(baseUrl)) { path = baseUrl + path; }
        }

        return (path);
    }

    /**
     * "&" is replaced first; otherwise the "&" inside the entities produced by the later
     * replacements would be escaped again. For example, a"b<c becomes a&quot;b&lt;c.
     */
    private static String escapeAttribute(String value)
    {
        return (value.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;"));
    }

    /**
     * Drops every whitespace and control character before checking the scheme, and compares in
     * lower case. For example, " Java\tScript:x" reduces to "javascript:x" and returns true.
     */
    private static boolean isScriptUrl(String url)
    {
        StringBuilder scheme = new StringBuilder(url.length());

        for (int i = 0; i < url.length(); i++)
        {
            char c = url.charAt(i);
            if (!Character.isWhitespace(c) && !Character.isISOControl(c))
            {
                scheme.append(c);
            }
        }

        return (scheme.toString().toLowerCase().startsWith("javascript:"));
    }

    /**
     * Class and content are appended verbatim, so the caller must pass text that is already valid
     * markup.
     */
    protected static void appendSpan(StringBuilder buffer, String cssClass, String content)
    {
        buffer.append("<span class=\"");
        buffer.append(cssClass);
        buffer.append("\">");
        buffer.append(content);
        buffer.append("</span>");
    }

    /**
     * Get a setting value from the application settings.
     */
    protected String getSetting(String name, String defaultValue)
    {
        // Reads a string from the session configuration of the context, returning defaultValue as
        // the configuration decides.
        return (this.getContext().getSession().getConfig().getString(name, defaultValue));
    }

    /**
     * Return the output document title, if available.
     */
    public String getTitle()
    {
        return (this.title);
    }

    /**
     * For HTML output, the image gets the image folder and the base URL through resolveImagePath.
     * applyBaseUrl then sees that the base is already present and does not add it twice. For other
     * formats, only the base URL is prefixed. An empty image name comes back as it was.
     */
    protected String resolveVideoImage(VideoItem video)
    {
        String image = video.getImage();

        // relative path ?
        if (StringUtils.isNotEmpty(image) && this.outputType == OutputFormat.HTML)
        {
            image = this.resolveImagePath(image);
        }

        return (applyBaseUrl(image));
    }

    protected String getOutput()
    {
        return (this.out.toString());
    }

    protected String getLanguage()
    {
        return (this.language);
    }

    /**
     * Returns the live buffer, not a copy; anything appended to it shows up in getOutput.
     */
    protected StringBuilder getOutputBuffer()
    {
        return (this.out);
    }

    /**
     * Retrieve an full image path modified by app.baseUrl, if needed.
     */
    protected String resolveImagePath(String imageName)
    {
        // For example, with base "res/" and HTML output, "a.png" becomes "res/images/a.png", and
        // with EPUB output it becomes "res/../Images/a.png". The base is always prefixed, without
        // checking whether the name already has it.
        String imageFolder = this.getImageDirectory();
        if (StringUtils.isNotEmpty(imageFolder))
        {
            imageName = imageFolder + "/" + imageName;
        }

        return (this.baseUrl + imageName);
    }

    /**
     * Retrieve the relative folder where images will be available.
     */
    protected String getImageDirectory()
    {
        // get the image folder, based on output format
        String format = "";

        // PARTIAL_HTML shares the APP folder from AppContext. Any format without a case here gives
        // "", which leaves the image name without a folder.
        switch (this.outputType)
        {
            case APP:
            case PARTIAL_HTML:
                format = AppContext.getIllustrationsFolder();
                break;
            case EPUB:
                format = "../Images";
                break;
            case HTML:
                format = "images";
                break;
        }

        return (format);
    }

    /**
     * Hook for links that are not audio, image, web, mailto or tel. An override returns
     * replacement markup; null keeps the generic anchor.
     */
    protected String resolveLinkOverride(String label, String url)
    {
        return (null);
    }

    protected Pattern getLinkRegex()
    {
        if (this.linkRegex == null)
        {
            // Group 1 is an optional "!", group 2 a label without "[", and group 3 the address up
            // to the first ")". For example, "![x](a.png)" gives "!", "x" and "a.png". An address
            // that contains ")" is cut at its first one.
            this.linkRegex = this.compileLinkPattern("(!?)\\[([^\\[]*?)\\]\\((.*?)\\)");
        }

        return (this.linkRegex);
    }

    /**
     * The number comes from parseNumber and the unit from what is left once digits and dots are
     * removed. For example, ("12px", 150) gives 12 × 150 / 100 = 18 and the result "18px".
     * ("1.2em", 110) gives 1.32, written "1.32em". A unit not listed in the switch returns the
     * input unchanged.
     */
    protected String scaleFontSize(String fontSize, int scalePercent)
    {
        float number = this.parseNumber(fontSize);
        String unitText = StringUtils.removeDigits(fontSize).replace(".", "").trim();
        CssUnit unit = CssUnit.fromString(unitText);
        float value = number * scalePercent / 100.0F;
        String result = "";

        switch (unit)
        {
            case PIXELS:
            case POINTS:
            case PERCENT:
                // Absolute and percent units are rounded to whole numbers. For example, 13px at
                // 110% is 14.3, which gives "14px".
                result = Math.round(value) + unit.getSuffix();
                break;

            case RELATIVE_EM:
            case RELATIVE_REM:
            case RELATIVE_VW:
            case RELATIVE_VH:
                // "#.##" keeps at most two decimals and drops trailing zeros, so 1.5 × 100 / 100
                // prints "1.5", using the default locale's decimal symbol.
                DecimalFormat fmt = new DecimalFormat("#.##");
                result = fmt.format(value) + unit.getSuffix();
                break;

            default:
                result = fontSize;
                break;
        }

        return (result);

    }

    /**
     * Same path handling as resolveVideoImage, applied to the fixed play-icon file.
     */
    protected String getVideoPlayIcon()
    {
        String imageFile = "video_play_01.png";

        if (this.outputType == OutputFormat.HTML)
        {
            imageFile = this.resolveImagePath(imageFile);
        }

        return (applyBaseUrl(imageFile));
    }

    protected StringBuilder clearScratch()
    {
        this.scratch.delete(0, this.scratch.length());
        return (this.scratch);
    }

    protected boolean hasFeature(String featureName)
    {
        // Feature flags come from the session configuration, so the renderer needs a context.
        return (this.getContext().getSession().getConfig().isEnabled(featureName));
    }

    protected boolean isApp()
    {
        return (this.outputType == OutputFormat.APP);
    }

    protected boolean isMailtoLink(String url)
    {
        return (url.toLowerCase().startsWith("mailto:"));
    }

    protected boolean isEpub()
    {
        return (this.outputType == OutputFormat.EPUB);
    }

    protected boolean isInteractive()
    {
        return (this.interactive);
    }

    /**
     * Only addresses that do not start with "http" and have an mp3, ogg or wav extension count.
     * The check is on the lower-cased text, so "Song.MP3" qualifies, while an http-prefixed mp3
     * address is handled as a web link.
     */
    protected boolean isAudioLink(String url)
    {
        boolean result = false;
        String lower = url.toLowerCase();

        if (!lower.startsWith("http"))
        {
            String extension = StringUtils.getFileExtension(lower);
            if (extension != null)
            {
                result = (extension.equals("mp3") || extension.equals("ogg") || extension.equals("wav"));
            }
        }

        return (result);
    }

    protected boolean isTelLink(String url)
    {
        return (url.toLowerCase().startsWith("tel:"));
    }

    protected boolean isWebLink(String url)
    {
        // The "http" prefix also covers https addresses.
        return (url.toLowerCase().startsWith("http"));
    }

    /**
     * Replaces each [label](address) match with markup chosen in this order: audio, image, web,
     * mailto, tel, then the override hook or a generic anchor. An empty or javascript: address
     * replaces the match with the bare label. An image needs both the leading "!" and an image
     * file extension; "[x](a.png)" without the bang becomes a generic link. Labels are inserted
     * without escaping; only addresses go through escapeAttribute.
     */
    protected String convertMarkdownLinks(String content, String cssPrefix)
    {
        // links disabled: keep the labels only
        if (!this.markdownEnabled)
        {
            return (this.stripMarkdownLinks(content));
        }

        Matcher matcher = this.getLinkRegex().matcher(content);
        StringBuffer buffer = new StringBuffer(content.length());

        while (matcher.find())
        {
            // The group "(!?)" always takes part in the match, so it holds "" rather than null
            // when there is no bang, and the equals("!") test decides the image case.
            String imageMark = matcher.group(1); // leading bang ('!') for images
            String label    = matcher.group(2);
            String address   = matcher.group(3);

            if (!StringUtils.isEmpty(address) && !isScriptUrl(address))
            {
                // change the link
                if (this.isAudioLink(address))
                {
                    // no audio tag in the app, only anchor tag
                    String sound = "";
                    String onClick = "";
                    String address2 = "";
                    String fileName = StringUtils.getFileName(address);
                    if (this.outputType == OutputFormat.APP)
                    {
                        // APP output gets only an anchor whose href is the file name prefixed with
                        // "A-", with no audio element.
                        address2 = escapeAttribute("A-" + fileName);
                    }
                    else
                    {
                        // declare this file as used source
                        this.audioSources.add(fileName);
                        // use counter to create new ID
                        int counter = this.audioSources.size();
                        String fileId = "audio" + StringUtils.padNumber(counter, 3);
                        // build audio file path, including subfolder
                        String fileName2 = "audio/" + fileName;
                        // create audio definition tag
                        sound = "<audio id=\"" + fileId + "\" src=\"" + escapeAttribute(fileName2) + "\" preload=\"auto\"></audio>";
                        address2 = "#";
                        onClick = " onClick=\"document.getElementById('" + fileId + "').play();\"";
                    }
                    // The audio element is placed inline just before its anchor, and the onClick
                    // plays it by the id built above.
                    label = sound + "<a href=\"" + address2 + "\"" + onClick + " class=\"audio-link\">" + label + "</a>";
                }
                // image link is present ?
                else if (ImageFiles.isImageFile(address) && imageMark != null && imageMark.equals("!"))
                {
                    String imageFile = address;
                    // add image dir, if needed
                    if (!imageFile.contains("/")) imageFile = this.resolveImagePath(imageFile);
                    String blockClass = cssPrefix + "image-block";
                    String imageClass = cssPrefix + "image";
                    label = "<div class=\"" + blockClass + "\"><img class=\"" + imageClass + "\" src=\"" + escapeAttribute(imageFile) + "\"/></div>";
                }
                else if (this.isWebLink(address))
                {
                    label = "<a href=\"" + escapeAttribute(address) + "\" class=\"web-link\">" + label + "</a>";
                }
                else if (this.isMailtoLink(address))
                {
                    label = "<a href=\"" + escapeAttribute(address) + "\" class=\"email-link\">" + label + "</a>";
                }
                else if (this.isTelLink(address))
                {
                    label = "<a href=\"" + escapeAttribute(address) + "\" class=\"tel-link\">" + label + "</a>";
                }
                else
                {
                    String override = this.resolveLinkOverride(label, address);
                    if (override == null)
                    {
                        label = "<a href=\"" + escapeAttribute(address) + "\" class=\"link\">" + label + "</a>";
                    }
                    else
                    {
                        label = override;
                    }
                }
            }

            // quoteReplacement is required because the markup can contain "$" or "\", which
            // appendReplacement would otherwise read as group references or escapes.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(label));
        }
        // Copies the text after the last match; without this call, the tail of the content would
        // be lost.
        matcher.appendTail(buffer);

        return (buffer.toString());
    }

    /**
     * Replaces every link with its label alone. For example, "see ![pic](a.png)" becomes "see
     * pic", whether or not the link is an image.
     */
    protected String stripMarkdownLinks(String content)
    {
        Matcher matcher = this.getLinkRegex().matcher(content);
        StringBuffer buffer = new StringBuffer(content.length());

        while (matcher.find())
        {
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(matcher.group(2)));
        }
        matcher.appendTail(buffer);

        return (buffer.toString());
    }

    /**
     * Prefixes the base URL unless it is already there. With base "res/", "a.png" becomes
     * "res/a.png" and "res/a.png" stays as it is. An empty base matches every string, so nothing
     * changes.
     */
    public String applyBaseUrl(String url)
    {
        String result = url;

        if (StringUtils.isNotEmpty(result))
        {
            if (!result.startsWith(this.baseUrl))
            {
                result = baseUrl + result;
            }
        }

        return (result);
    }

    public void setBaseUrl(String baseUrl)
    {
        // ensure to get clean baseUrl
        this.baseUrl = ensureTrailingSlash(baseUrl);
    }

    /**
     * Set the output type to format properly output content.
     */
    public void setOutputType(OutputFormat outputType)
    {
        this.outputType = outputType;

        // PARTIAL_HTML has no case, so it keeps the entity and interactivity values already set.
        switch (outputType)
        {
            case APP:
                this.nonBreakingSpace = "&nbsp;";
                this.interactive = true;
                break;
            case EPUB:
                this.nonBreakingSpace = "&#160;";
                this.interactive = false;
                break;
            case HTML:
                this.nonBreakingSpace = "&nbsp;";
                this.interactive = false;
                break;
        }
    }

    /**
     * Appends the script to the main buffer without script tags, so the caller must place it
     * inside a script element. At runtime, each matching element's computed rgb() background
     * becomes its base color, and its hover color multiplies every channel by 0.92. For example,
     * rgb(200,100,50) gives #b85c2e. A background that does not match rgb(...), or that is opaque
     * black, is treated as transparent with hover color #EEEEEE.
     */
    protected void appendHoverScript()
    {
        this.writeLine("function darkenColor(hex, factor) {");
        this.writeLine("    hex = hex.replace('#', '');");
        // Three-digit hex is expanded by doubling each digit, so "abc" becomes "aabbcc" before the
        // channels are parsed.
        this.writeLine("    if (hex.length === 3) {");
        this.writeLine("        hex = hex.split('').map(function(c){ return c + c; }).join('');");
        this.writeLine("    }");
        this.writeLine("");
        this.writeLine("    var r = parseInt(hex.substring(0,2), 16);");
        this.writeLine("    var g = parseInt(hex.substring(2,4), 16);");
        this.writeLine("    var b = parseInt(hex.substring(4,6), 16);");
        this.writeLine("");
        this.writeLine("    r = Math.round(r * factor);");
        this.writeLine("    g = Math.round(g * factor);");
        this.writeLine("    b = Math.round(b * factor);");
        this.writeLine("");
        // Clamping keeps each channel in 0..255, so the two-digit hex output stays valid.
        this.writeLine("    r = Math.max(0, Math.min(255, r));");
        this.writeLine("    g = Math.max(0, Math.min(255, g));");
        this.writeLine("    b = Math.max(0, Math.min(255, b));");
        this.writeLine("");
        this.writeLine("    return '#' + ('0' + r.toString(16)).slice(-2)");
        this.writeLine("               + ('0' + g.toString(16)).slice(-2)");
        this.writeLine("               + ('0' + b.toString(16)).slice(-2);");
        this.writeLine("}");
        this.writeLine("");
        this.writeLine("function setupHoverBlocks(selector) {");
        this.writeLine("    var blocks = document.querySelectorAll(selector);");
        this.writeLine("");
        this.writeLine("    blocks.forEach(function(el) {");
        this.writeLine("        var bg = window.getComputedStyle(el).backgroundColor;");
        this.writeLine("        var m = bg.match(/rgb\\((\\d+),\\s*(\\d+),\\s*(\\d+)\\)/);");
        this.writeLine("");
        this.writeLine("        var baseHex = null;");
        this.writeLine("        var hoverHex = null;");
        this.writeLine("");
        this.writeLine("        if (!m) {");
        this.writeLine("            baseHex = 'transparent';");
        this.writeLine("            hoverHex = '#EEEEEE';");
        this.writeLine("        } else {");
        this.writeLine("            var r = parseInt(m[1]);");
        this.writeLine("            var g = parseInt(m[2]);");
        this.writeLine("            var b = parseInt(m[3]);");
        this.writeLine("");
        this.writeLine("            if (r === 0 && g === 0 && b === 0 && bg.indexOf('rgba') === -1) {");
        this.writeLine("                baseHex = 'transparent';");
        this.writeLine("                hoverHex = '#EEEEEE';");
        this.writeLine("            } else {");
        this.writeLine("                baseHex = '#' +");
        this.writeLine("                    ('0' + r.toString(16)).slice(-2) +");
        this.writeLine("                    ('0' + g.toString(16)).slice(-2) +");
        this.writeLine("                    ('0' + b.toString(16)).slice(-2);");
        this.writeLine("                hoverHex = darkenColor(baseHex, 0.92);");
        this.writeLine("            }");
        this.writeLine("        }");
        this.writeLine("");
        this.writeLine("        el.dataset.baseBg = baseHex;");
        this.writeLine("        el.dataset.hoverBg = hoverHex;");
        this.writeLine("");
        this.writeLine("        el.addEventListener('mouseenter', function() {");
        this.writeLine("            el.style.backgroundColor = el.dataset.hoverBg;");
        this.writeLine("        });");
        this.writeLine("");
        this.writeLine("        el.addEventListener('mouseleave', function() {");
        this.writeLine("            if (el.dataset.baseBg === 'transparent')");
        this.writeLine("                el.style.backgroundColor = 'transparent';");
        this.writeLine("            else");
        this.writeLine("                el.style.backgroundColor = el.dataset.baseBg;");
        this.writeLine("        });");
        this.writeLine("    });");
        this.writeLine("}");
    }

    protected void setLanguage(String language)
    {
        // An empty value falls back to "en", so the EPUB lang attributes are never blank.
        if (!StringUtils.isNotEmpty(language)) language = "en";
        this.language = language;
    }

    protected void writeLine(String content)
    {
        this.out.append(content).append(NEWLINE);
    }

    /**
     * Builds the span in scratch and returns a new String, so a later scratch reuse does not alter
     * the returned text.
     */
    protected String buildSpan(String cssClass, String content)
    {
        StringBuilder buffer = this.clearScratch();
        appendSpan(buffer, cssClass, content);
        return (buffer.toString());
    }

    protected void appendLine(StringBuilder buffer, String content)
    {
        buffer.append(content);
        buffer.append(HtmlRenderer.NEWLINE);
    }

    protected void writeBodyOpen()
    {
        this.writeLine("<body>");
    }

    /**
     * EPUB content is XHTML and must be well-formed XML, hence the self-closed meta tag.
     */
    protected void writeCharset()
    {
        if (this.outputType == OutputFormat.EPUB)
        {
            this.writeLine("<meta charset=\"utf-8\" />");
        }
        else
        {
            this.writeLine("<meta charset=\"utf-8\">");
        }
    }

    protected void writeBodyWithClass(String cssClass)
    {
        this.writeLine("<body class=\"" + cssClass + "\">");
    }

    protected void writeViewport()
    {
        // Fixes the scale at 1 and turns off user zooming on mobile views.
        this.writeLine("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1.0, user-scalable=0\">");
    }

    protected String openDiv(String cssClass)
    {
        return openDivWithId(cssClass, null);
    }

    /**
     * The id attribute is written only when non-empty. Neither class nor id is escaped. Only the
     * opening tag is returned; the caller closes it with closeDiv or closeDivTag.
     */
    protected String openDivWithId(String cssClass, String id)
    {
        StringBuilder buffer = this.clearScratch();
        buffer.append("<div class=\"");
        buffer.append(cssClass);
        buffer.append("\"");

        if (StringUtils.isNotEmpty(id))
        {
            buffer.append(" id=\"");
            buffer.append(id);
            buffer.append("\"");
        }

        buffer.append(">");

        this.currentClass = cssClass;

        return (buffer.toString());
    }

    /**
     * A scale of 100 and a style without font-size are left untouched; otherwise font-size is
     * replaced by the scaled value from scaleFontSize.
     */
    protected void scaleStyleFontSize(CssStyle style, int fontScale)
    {
        if (fontScale != 100)
        {
            String oldSize  = style.get("font-size");
            if (StringUtils.isNotEmpty(oldSize))
            {
                String newSize = this.scaleFontSize(oldSize, fontScale);
                style.set("font-size", newSize);
            }
        }
    }

    /**
     * Appends a newline and then the opening tag straight to the given buffer, and records the
     * class like openDivWithId.
     */
    protected void openClassDiv(StringBuilder buffer, String cssClass)
    {
        buffer.append(HtmlRenderer.NEWLINE);
        buffer.append("<div class=\"");
        buffer.append(cssClass);
        buffer.append("\">");
        this.currentClass = cssClass;
    }

    /**
     * The cheap "[" check avoids running the regex on text that cannot contain a link; null gives
     * false.
     */
    protected boolean containsMarkdownLink(String value)
    {
        boolean result = false;

        if (value != null && value.contains("["))
        {
            Matcher linkMatcher = this.getLinkRegex().matcher(value);
            result = linkMatcher.find();
        }

        return (result);
    }

    protected void writeHeadOpen()
    {
        this.writeLine("<head>");
    }

    protected Pattern compileLinkPattern(String pattern)
    {
        // Non-APP output matches with Unicode character classes. Because getLinkRegex caches the
        // result, the format at first use decides the flags.
        return (Pattern.compile(pattern, this.isApp() ? 0 : Pattern.UNICODE_CHARACTER_CLASS));
    }

    /**
     * Empties the page buffer and the audio list, so this must be the first write of a page;
     * anything written earlier is discarded. EPUB gets an XML declaration, the XHTML and epub
     * namespaces, and the language code. HTML gets a doctype. PARTIAL_HTML writes no root element
     * at all.
     */
    protected void writeHtmlOpen()
    {
        this.out.setLength(0);
        this.audioSources.clear();

        switch (this.outputType)
        {
            case APP:
                this.writeLine("<html>");
                break;
            case EPUB:
                this.writeLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                String language = StringUtils.toLanguageCode(this.getLanguage());
                this.writeLine("<html xmlns=\"http://www.w3.org/1999/xhtml\" " +
                                "xmlns:epub=\"http://www.idpf.org/2007/ops\" " +
                                "xml:lang=\"" + language + "\" " +
                                "lang=\"" + language + "\">");
                break;
            case HTML:
                this.writeLine("<!DOCTYPE html>");
                this.writeLine("<html>");
                break;
        }
    }

    protected String buildDivContent(String cssClass, String content)
    {
        return (this.buildDivBlock(cssClass, null, content));
    }

    /**
     * For EPUB, the script body is wrapped in CDATA so that "<" and "&" in it do not break the XML
     * parse. Pair this with writeScriptClose on the same buffer so the section gets closed.
     */
    protected void writeScriptOpen(StringBuilder buffer)
    {
        this.appendLine(buffer, "<script type='text/javascript'>");

        if (this.getOutputType() == OutputFormat.EPUB)
        {
            this.appendLine(buffer, "<![CDATA[");
        }
    }

    /**
     * Starts with a newline, inserts content verbatim and closes the div, so the block is
     * complete, unlike openDivWithId.
     */
    protected String buildDivBlock(String cssClass, String id, String content)
    {
        StringBuilder buffer = this.clearScratch();

        buffer.append(HtmlRenderer.NEWLINE);
        buffer.append("<div class=\"");
        buffer.append(cssClass);
        buffer.append("\"");

        if (StringUtils.isNotEmpty(id))
        {
            buffer.append(" id=\"");
            buffer.append(id);
            buffer.append("\"");
        }

        buffer.append(">").append(content).append("</div>");

        this.currentClass = cssClass;

        return (buffer.toString());
    }

    protected void writeStyleOpen()
    {
        this.writeLine("<style type=\"text/css\">");
    }

    protected void writeBodyClose()
    {
        this.writeLine("</body>");
    }

    public void writeFontFaces(FontFaceList fontList, String rootDir, StringBuilder buffer)
    {
        // Uses each font's file path, never its web path.
        this.writeFontFacesTo(fontList, rootDir, buffer, false);
    }

    protected String closeDivTag()
    {
        return ("</div>");
    }

    protected String closeDiv()
    {
        // Delegates to closeDivTag so that both stay overridable from one place.
        return (this.closeDivTag());
    }

    /**
     * Build the path of a file in the image directory of the output.
     */
    protected String resolvePath(String path)
    {
        // Uses the format's image folder as the base, without the base URL. For example, in HTML
        // output "a.png" becomes "images/a.png", and a path already starting with "images/" is
        // kept.
        return (resolvePath(path, this.getImageDirectory()));
    }

    /**
     * Forget the output and the audio sources of a previous page.
     */
    protected void clearCaches()
    {
        // Same reset as writeHtmlOpen plus the scratch buffer, but it writes nothing.
        this.out.setLength(0);
        this.audioSources.clear();
        this.clearScratch();
    }

    public void writeFontFacesTo(FontFaceList fonts, String rootDir, StringBuilder buffer, boolean useSubPath)
    {
        int size = fonts.size();

        for (int i = 0; i < size; i++)
        {
            FontFace fontFace = fonts.get(i);
            this.appendLine(buffer, "@font-face {");
            // do not use quote if not needed
            String fontName = fontFace.getFamily();
            if (fontName.contains(" ")) { fontName = "'" + fontName + "'"; }
            this.appendLine(buffer, "    font-family: " + fontName + ";");
            String fontSrc = "";
            if (useSubPath)
            {
                // try to get specific link
                fontSrc = fontFace.getWebPath(true);
                // replace if not provided
                if (StringUtils.isEmpty(fontSrc)) fontSrc = fontFace.getFilePath();
            }
            else
            {
                fontSrc = fontFace.getFilePath();
            }
            if (StringUtils.isNotEmpty(rootDir))
            {
                fontSrc = rootDir + "/" + fontSrc;
            }
            // prefix with the base URL
            fontSrc = this.baseUrl + fontSrc;

            // The format hint is added only when the font declares one.
            String format = fontFace.hasFormat() ? "  format('" + fontFace.getFormat() + "')" : "";
            this.appendLine(buffer, "    src: url('" + fontSrc + "')" + format + ";");
            CssWriter fontWriter = new CssWriter(fontFace.getProperties());
            // These two properties are removed from the writer before the remaining font
            // properties are written on a single line.
            fontWriter.remove("font-language");
            fontWriter.remove("font-features");
            String fontSettings = fontWriter.format(CssFormat.SINGLE_LINE);
            if (StringUtils.isNotEmpty(fontSettings))
            {
                this.appendLine(buffer, "    " + fontSettings);
            }
            this.appendLine(buffer, "}");
        }

        this.appendLine(buffer, "");
    }

    protected void appendCloseDiv(StringBuilder buffer)
    {
        buffer.append("</div>");
    }

    /**
     * Only active themes are written, from last to first. Each rule selects the body by its
     * data-color-theme attribute and declares every color variable with that theme's value. If two
     * active themes share a name, the rules have equal specificity, so the one written later,
     * which is the earlier theme in the list, wins.
     */
    public void writeColorThemes(AppSettings settings, StringBuilder buffer)
    {
        List<ColorItem> themes = settings.getColorThemes().stream().filter(item -> item.isActive()).collect(Collectors.toList());

        // one rule per theme, declaring every color variable for it
        for (int i = themes.size() - 1; i >= 0; i--)
        {
            ColorItem theme = themes.get(i);
            this.appendLine(buffer, "body[data-color-theme=\"" + theme.getName() + "\"] {");
            settings.getColorVariables().forEach(variable ->
            {
                String line = "--" + variable.getName() + ": " + variable.getValue(theme.getName()) + ";";
                this.appendLine(buffer, line);
            });
            this.appendLine(buffer, "}");
        }
    }

    protected void writeHeadClose()
    {
        this.writeLine("</head>");
    }

    protected void writeVideoEmbed(StringBuilder buffer, VideoRegistry registry, String url)
    {
        // A URL known to the context's filter list gets the full video block. Any other URL gets a
        // plain 16:9 iframe with autoplay off and is not registered.
        VideoItem videoItem = this.getContext().getFilterList().findByUrl(url);

        if (videoItem != null)
        {
            // add programmatically
            this.writeVideoBlock(buffer, videoItem, registry);
        }
        else
        {
            boolean autoplay = false;
            String modifiedUrl = VideoItem.buildEmbedUrl(url, autoplay, this.getContext().getSession().getSettings());

            buffer.append(NEWLINE);
            buffer.append(NEWLINE);
            // The openDiv strings are appended at once, so the next openDiv call can reuse the
            // scratch buffer.
            buffer.append(openDiv("video-block"));
            buffer.append(openDiv("video-container video-16-9"));
            buffer.append(NEWLINE);
            buffer.append("  <iframe width=\"420\" src=\"");
            buffer.append(modifiedUrl);
            buffer.append("\" ");
            buffer.append("frameborder=\"0\" webkitallowfullscreen mozallowfullscreen allowfullscreen>");
            buffer.append("</iframe>");
            buffer.append(NEWLINE);
            buffer.append(this.closeDivTag());
            buffer.append(this.closeDivTag());
            buffer.append(NEWLINE);
        }
    }

    protected void writeHtmlClose()
    {
        this.writeLine("</html>");
    }

    protected void writeVideoBlock(StringBuilder buffer, VideoItem videoItem, VideoRegistry registry)
    {
        if (videoItem != null)
        {
            // The registry count numbers the ids. For example, a count of 3 gives container id
            // "VIDEO3" and the app link href "VIDEO-3".
            int count = registry.register(videoItem);
            String id = "VIDEO" + count;
            String fileName = "";
            String imageName = "";
            String id2 = "VIDEO-" + count;
            String link = "";
            String image = this.resolveVideoImage(videoItem);
            String playImage = this.getVideoPlayIcon();

            buffer.append(NEWLINE);
            buffer.append(NEWLINE);
            buffer.append(openDiv("video-block"));
            buffer.append(NEWLINE);

            // video specific CSS class
            String classPart = "";
            String baseCssClass = "video-container";
            // NONE gets only the 16:9 class, the listed types get "video-<css name> video-16-9",
            // and JESUS gets "video-jesus" alone. Any other type adds no extra class.
            switch (videoItem.getType())
            {
                case NONE:
                    classPart = " video-16-9";
                    break;
                case MP4:
                case YOUTUBE:
                case VIMEO:
                case DAILY_MOTION:
                case HLS_PLAYLIST:
                case GOSPEL_FILM:
                case OTHER:
                    String videoType = videoItem.getType().getCssName();
                    classPart = " video-" + videoType;
                    if (!classPart.equals(""))
                    {
                        classPart += " video-16-9";
                    }
                    break;
                case JESUS:
                    classPart = " video-jesus";
                    break;
            }
            // container attributes, with the video image as background
            imageName = "class=\"" + baseCssClass + classPart + "\" id=\"" + id + "\" " +
                    "style=\"background-image:url('" + image + "');\"";

            buffer.append("<div");
            buffer.append(" " + imageName);
            buffer.append(">");
            buffer.append(NEWLINE);

            // APP output always gets a play anchor. Elsewhere, a URL takes precedence over a file,
            // and a video with neither gets no play anchor. The onClick handlers call
            // playVideoFile and playOnlineVideo, which this class does not write.
            if (this.isApp())
            {
                link = "href=\"" + id2 + "\"";
                buffer.append("<a " + link + "><img src=\"" + playImage + "\"/></a>");
                buffer.append(NEWLINE);
            }
            else if (videoItem.hasUrl())
            {
                if (videoItem.isFileUrl())
                {
                    fileName = videoItem.getUrl();
                    link = "href=\"#\" onClick=\"playVideoFile('" + id + "', '" + fileName + "'); return false;\"";
                }
                else
                {
                    boolean autoplay = true;
                    // Online videos get an embed URL with autoplay on, because the player loads
                    // only after the click.
                    fileName = VideoItem.buildEmbedUrl(videoItem.getUrl(), autoplay, this.getContext().getSession().getSettings());
                    link = "href=\"#\" onClick=\"playOnlineVideo('" + id + "', '" + fileName + "'); return false;\"";
                }
                buffer.append("<a " + link + "><img src=\"" + playImage + "\"/></a>");
                buffer.append(NEWLINE);
            }
            else if (videoItem.hasFile())
            {
                // Local files are expected in the "video/" subfolder of the output.
                fileName = "video/" + videoItem.getFileName();
                link = "href=\"#\" onClick=\"playVideoFile('" + id + "', '" + fileName + "'); return false;\"";
                buffer.append("<a " + link + "><img src=\"" + playImage + "\"/></a>");
                buffer.append(NEWLINE);
            }

            buffer.append(this.closeDivTag());
            buffer.append(NEWLINE);

            // show video title ?
            if (videoItem.hasTitle() && this.hasFeature("video-show-titles"))
            {
                buffer.append(openDiv("video-title"));
                String title = this.buildSpan("video-title", videoItem.getTitle());
                buffer.append(title);
                buffer.append(this.closeDivTag());
                buffer.append(NEWLINE);
            }

            buffer.append(this.closeDivTag());
            buffer.append(NEWLINE);
        }
    }

    protected void writeScriptClose(StringBuilder buffer)
    {
        // Closes the CDATA section opened by writeScriptOpen for EPUB before the script end tag.
        if (this.getOutputType() == OutputFormat.EPUB)
        {
            this.appendLine(buffer, "]]>");
        }
        this.appendLine(buffer, "</script>");
    }

    protected void writeStyleClose()
    {
        this.writeLine("</style>");
    }

    /**
     * Today and yesterday become the translated word plus the time, such as "<Date_Today text> |
     * 14:05". Other dates use a two-digit day, the locale's abbreviated month name, the four-digit
     * year and the time.
     */
    protected String formatDate(Date date)
    {
        String result = "";

        if (DateUtils.isToday(date))
        {
            SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", this.locale);
            result = HtmlRenderer.translate("Date_Today") + " | " + fmt.format(date);
        }
        else if (DateUtils.isYesterday(date))
        {
            SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", this.locale);
            result = HtmlRenderer.translate("Date_Yesterday") + " | " + fmt.format(date);
        }
        else
        {
            SimpleDateFormat fmt = new SimpleDateFormat("dd MMM yyyy | HH:mm", this.locale);
            result = fmt.format(date);
        }

        return (result);
    }

    protected AppContext getContext()
    {
        return (this.context);
    }

    /**
     * Looks up the key in the session preferences, in the bundle's own language. It falls back to
     * the global translation when the bundle, the entry or its text is missing or empty.
     */
    protected String translateKey(String key)
    {
        String content = "";
        LocaleBundle bundle = this.getContext().getSession().getPreferences();
        if (bundle != null)
        {
            LocaleEntry entry = bundle.getEntry(key);
            if (entry != null)
            {
                content = entry.getText(bundle.getLanguage());
            }
        }
        if (StringUtils.isEmpty(content))
        {
            content = HtmlRenderer.translate(key);
        }

        return (content);
    }

    public OutputFormat getOutputType()
    {
        return (this.outputType);
    }
}
