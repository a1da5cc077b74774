/*
 * Turns project model objects into indented XML text lines, covering writing systems with their
 * sort methods, feature catalogs, styles, images with placements, audio files, metadata and text
 * changes. Most write methods emit an opening element, then children at level plus one, then the
 * closing element, all through writeLine. Most of them write nothing when their input is null or
 * empty. Three flags shape the output: publishing strips audio paths, drops text changes, swaps in
 * alternate element names and filters languages; asset mode changes image and audio naming; UI
 * mode admits UI styles and turns off feature comparison. The flags are read at call time, so they
 * must be set before writing.
 */
package app.html;

import app.builder.AppContext;
import app.builder.AppSession;
import app.builder.ProjectKind;

import app.model2.PassageRange;
import app.model2.LocalizedForm;
import app.model2.Feature;
import app.model2.Catalog;
import app.model2.LocaleEntry;
import app.model2.Artwork;
import model.ImageResizing;
import model.ImageZoom;
import app.model2.AssetList;
import app.model2.MetadataList;
import app.model2.MetadataItem;
import app.model2.AudioFileList;
import app.model2.AudioFile;
import app.model2.Asset;
import app.model2.AssetKind;
import model.TextChange;
import app.model2.TextChangeList;

import app.css.CssStyle;
import app.css.StyleProperty;
import app.css.StyleList;

import markup.ElementName;

import java.util.ArrayList;
import java.util.Set;

import app.util.StringUtils;

import placement.Placement;
import placement.PlacementList;

import app.writing.SortMethod;
import app.writing.WritingSystem;
import app.writing.ScriptType;

public abstract class LdmlWriter extends BaseWriter {
    /**
     * Supplies the session, which gives the project kind and table of contents, and the asset
     * records looked up for audio files.
     */
    private final AppContext context;
    private String name;
    /**
     * Starts false and is read only through isAssetMode, which switches image names to asset
     * filenames and allows the obf audio attribute.
     */
    private boolean assetMode = false;
    /**
     * Starts false and can be changed with setPublishing.
     */
    private boolean publishing = false;
    /**
     * Starts false; when true, writeFeatures skips comparison and isUiStyle can admit built-in
     * styles.
     */
    private boolean uiMode = false;

    public LdmlWriter(AppContext context, String filePath, WriterOptions options) {
        this.context = context;
        this.name = filePath;
    }

    /**
     * Writes one self-closing placement element for each entry, with the position code and escaped
     * reference, adding a caption attribute only when the placement has one.
     */
    private void writePlacements(int level, PlacementList placements) {
        for (Placement placement : placements) {
            String caption = placement.hasCaption() ? " caption=\"" + escape(placement.getCaption()) + "\"" : "";
            writeLine(level, "<placement pos=\"" + placement.getPosition().getCode() + "\" ref=\"" +
                    escape(placement.getReference())+"\"" + caption + "/>");
        }
    }

    protected String closeTag(String tag) {
        return "</" + tag + ">";
    }

    /**
     * Returns the element as a string instead of writing it, so writeFeatures can gather elements
     * before deciding whether to open a wrapper. A value containing CR or LF becomes element
     * content, because XML attribute normalization would turn line breaks into spaces. Any other
     * value, including null, goes into a value attribute.
     */
    private String writeFeature(String tag, Feature feature) {
        String value = feature.getValue();
        String escapedValue = escape(value);
        if (hasNewline(value)) {
            return "<" + tag + " name=\"" + feature.getName() + "\">" + escapedValue + "</" + tag + ">";
        } else {
            return "<" + tag + " name=\"" + feature.getName() + "\" value=\"" + escapedValue + "\"/>";
        }
    }

    /**
     * Writes the sort-method element with its type code and optional ignore-chars, then a body
     * chosen by type. ICU_RULES writes the rules text, SAME_AS writes a language reference and
     * SIMPLE writes one sort-line for each line. Any other type gets only the opening and closing
     * tags.
     */
    private void writeSortMethod(int level, WritingSystem writingSystem) {
        SortMethod sortMethod = writingSystem.getSortMethod();
        writeLine(level, "<sort-method type=\"" + sortMethod.getType().getCode() + "\">");
        String ignoreChars = writingSystem.getIgnoreChars();
        if (StringUtils.isNotEmpty(ignoreChars)) {
            writeLine(level+1, "<ignore-chars>" + escape(ignoreChars) + "</ignore-chars>");
        }
        switch (sortMethod.getType()) {
            case ICU_RULES:
                writeLine(level+1, "<rules>" + escape(sortMethod.getRules()) + "</rules>");
                break;

            case SAME_AS:
                writeLine(level+1, "<same-as lang=\"" + sortMethod.getSameAs() + "\"/>");
                break;

            case SIMPLE:
                writeLine(level+1, "<sort-lines>");
                for (String line : sortMethod.getSortLines()) {
                    writeLine(level+2, "<sort-line>" + escape(line) + "</sort-line>");
                }
                writeLine(level+1, "</sort-lines>");
                break;
        }
        writeLine(level, "</sort-method>");
    }

    protected AppSession getProject() {
        return context.getSession();
    }

    protected AppContext getContext() {
        return context;
    }

    /**
     * Null counts as having no line break, and either a carriage return or a line feed is enough.
     */
    private boolean hasNewline(String value) {
        return value != null && (value.contains("\n") || value.contains("\r"));
    }

    /**
     * An artwork that reports a text area still gives false when that range is empty, so
     * writeImage leaves out the text-area attribute.
     */
    private boolean hasTextArea(Artwork artwork) {
        return artwork.hasTextArea() ? !PassageRange.isEmpty(artwork.getTextArea()) : false;
    }

    /**
     * Needs UI mode and a category that equals "ui"; a style without a category fails the check
     * before getCategory is called.
     */
    private boolean isUiStyle(CssStyle style) {
        return uiMode && style.hasCategory() && style.getCategory().equals("ui");
    }

    protected String openTag(String tag) {
        return "<" + tag + ">";
    }

    /**
     * While publishing, elements that define an alternate name use it. This is how the feature and
     * style declaration tags change between publishing and editing output.
     */
    protected String elementName(ElementName elementName) {
        return isPublishing() && elementName.hasAlternateName() ? elementName.getAlternateName() : elementName.getName();
    }

    /**
     * True only when the audio file has an asset record, asset mode is on, and the record's kind
     * is ASSETS; if no record is found, the result is false.
     */
    protected boolean isAssetFile(AudioFile audioFile) {
        Asset asset = getContext().findRecord(audioFile);
        return asset != null && isAssetMode() && asset.getKind() == AssetKind.ASSETS;
    }

    protected boolean isPublishing() {
        return publishing;
    }

    protected boolean isNotPublishing() {
        return !publishing;
    }

    protected void setPublishing(boolean publishing) {
        this.publishing = publishing;
    }

    protected boolean isUiMode() {
        return uiMode;
    }

    protected boolean isAssetMode() {
        return assetMode;
    }

    /**
     * Passes no explicit language set, so isLanguageIncluded applies its publishing rule.
     */
    protected boolean isIncluded(String language) {
        return isLanguageIncluded(language, null);
    }

    /**
     * An explicit set decides on its own. Otherwise, while publishing, a language other than the
     * app language is included only if the table of contents finds its writing system and that
     * system is enabled, so an unknown code gives false. When not publishing, or for the app
     * language, every language is included, even null or empty codes.
     */
    protected boolean isLanguageIncluded(String language, Set includedLanguages) {
        if (includedLanguages != null) {
            return includedLanguages.contains(language);
        }

        // A null or empty language is treated as not the app language, so while publishing it goes
        // through the writing system lookup.
        boolean isAppLang = StringUtils.isNotEmpty(language) ? language.equals(LocaleEntry.APP_LANGUAGE) : false;
        if (isPublishing() && !isAppLang) {
            WritingSystem writingSystem = getProject().getTableOfContents().findWritingSystem(language);
            return writingSystem != null ? writingSystem.isEnabled() : false;
        } else {
            return true;
        }
    }

    protected void writeAudio(int level, AudioFile audioFile, String tag) {
        boolean isAsset = isAssetFile(audioFile);

        String value = audioFile.getFilename();
        // A null or empty filename becomes the empty string, which later skips the element
        // completely.
        value = StringUtils.isEmpty(value) ? "" : value;
        if (isPublishing()) {
            // Publishing keeps only the filename part of the stored path.
            value = StringUtils.getFilename(value);
        }

        if (StringUtils.isNotEmpty(value)) {
            String fileId = audioFile.hasId() ? " id=\"" + audioFile.getId() +"\"" : "";
            String source = audioFile.hasSource() ? " src=\"" + audioFile.getSource() + "\"" : "";
            String length = audioFile.getLength() > 0 ? " len=\"" + audioFile.getLength() +"\"" : "";
            String size = audioFile.hasSize() ? " size=\"" + audioFile.getSize() + "\"" : "";
            String volume = audioFile.getVolume() < 100 ? " volume=\"" + audioFile.getVolume() + "\"" : "";
            String obsAssetFile = isAsset && audioFile.isObfuscated() ? " obf=\"" + audioFile.getObfuscation() + "\"" : "";
            String end = ">";
            String start = "<" + tag + fileId + source + length + size + volume + obsAssetFile + end;
            writeLine(level, start + escape(value) + closeTag(tag));
        }
    }

    /**
     * Files not marked included are skipped, but the audio-files wrapper is written as soon as the
     * list is non-empty, so the wrapper can end up with no children.
     */
    protected void writeAudioFiles(int level, AudioFileList audioFiles) {
        if (audioFiles != null && !audioFiles.isEmpty()) {
            startBlock();
            writeLine(level, "<audio-files>");
            for (AudioFile audioFile : audioFiles) {
                if (audioFile.isIncluded()) {
                    // Each included file gets an audio wrapper with a single filename child from
                    // writeAudio.
                    writeLine(level+1, "<audio>");
                    writeAudio(level+2, audioFile, "filename");
                    writeLine(level+1, "</audio>");
                }
            }
            writeLine(level, "</audio-files>");
        }
    }

    /**
     * Nothing is written while publishing, when the list is empty, or when it is in its default
     * state. A disabled change carries enabled="false", and a name in the default language leaves
     * out lang. The find and replace elements are always written, with or without names.
     */
    protected void writeChanges(int level, TextChangeList textChanges, String type) {
        if (isNotPublishing() && !textChanges.isEmpty() && !textChanges.isDefault()) {
            startBlock();
            writeLine(level, "<changes type=\"" + type + "\">");
            for (TextChange change : textChanges) {
                String enabled = change.isEnabled() ? "" : " enabled=\"false\"";
                writeLine(level+1, "<change" + enabled + ">");
                if (change.hasNames()) {
                    for (LocalizedForm name : change.getNames()) {
                        String lang = name.isDefaultLanguage() ? "" : " lang=\"" + name.getLanguage() + "\"";
                        writeLine(level+2, "<name" + lang + ">" + escape(name.getText()) + "</name>");
                    }
                }
                String find = escape(change.getFind());
                String replace = escape(change.getReplace());
                writeLine(level+2, "<find>" + find + "</find>");
                writeLine(level+2, "<replace>" + replace + "</replace>");
                writeLine(level+1, "</change>");
            }
            writeLine(level, "</changes>");
        }
    }

    /**
     * Collects the element strings first and writes the features wrapper only if at least one
     * feature passes the filter, so a catalog that is fully filtered out writes nothing. The type
     * attribute appears only when type is non-empty.
     */
    protected void writeFeatures(int level, Catalog features, Catalog compareWith, String type) {
        if (features != null && !features.isEmpty()) {
            String tag = elementName(ElementName.FEATURE);
            ArrayList<String> featureElements = new ArrayList<>();

            for (Feature f : features) {
                // Outside UI mode, only features whose value differs from compareWith are written
                boolean include = true;
                // The feature value must not be null here, since equals is called on it. A feature
                // missing from compareWith is kept, except in RAB projects, where it is dropped.
                // For example, if compareWith holds x=1, then x=1 is skipped and x=2 is written.
                if (!isUiMode() && compareWith != null) {
                    if (compareWith.hasFeature(f.getName())) {
                        String value = compareWith.getValue(f.getName());
                        include = !value.equals(f.getValue());
                    } else if (getProject().getProjectKind() == ProjectKind.RAB) {
                        include = false;
                    }
                }

                if (include) {
                    featureElements.add(writeFeature(tag, f));
                }
            }

            if (!featureElements.isEmpty()) {
                String param = StringUtils.isNotEmpty(type) ? " type=\"" + type + "\"" : "";
                writeLine(level, "<features" + param + ">");
                for (String elem : featureElements) {
                    writeLine(level+1, elem);
                }
                writeLine(level, "</features>");
            }
        }
    }

    /**
     * Passes no comparison catalog, so every feature in the catalog is written whatever the mode.
     */
    protected void writeFeaturesWithType(int level, Catalog features, String type) {
        writeFeatures(level, features, null, type);
    }

    /**
     * Writes the images wrapper with an optional type attribute and one image element for each
     * artwork, through writeImage.
     */
    protected void writeImages(int level, AssetList images) {
        if (images != null && !images.isEmpty()) {
            startBlock();
            String type = StringUtils.isNotEmpty(images.getType()) ? " type=\"" + images.getType() + "\"" : "";
            writeLine(level, "<images" + type + ">");
            for (Artwork artwork : images) {
                writeImage(level + 1, artwork);
            }
            writeLine(level, "</images>");
        }
    }

    /**
     * In asset mode the name comes from getAssetFilename(true) and falls back to
     * getAssetFilename(false) when empty; otherwise the plain filename is used. An image with no
     * name is skipped. Zoom and resizing are written only when they differ from DEFAULT, and
     * CUSTOM_RESIZING also adds resizing-width. With placements, the filename moves into a child
     * element next to the placement elements; without them, it is the element's text.
     */
    protected void writeImage(int level, Artwork image) {
        String name;
        if (isAssetMode()) {
            name = image.getAssetFilename(true);
            name = StringUtils.isEmpty(name) ? image.getAssetFilename(false) : name;
        } else {
            name = image.getFilename();
        }
        if (StringUtils.isNotEmpty(name)) {
            String width = image.hasWidth() ? " width=\"" + image.getWidth() +"\"" : "";
            String height = image.hasHeight() ? " height=\"" + image.getHeight() +"\"" : "";
            String lang = image.hasLanguage() ? " lang=\"" + image.getLanguage() +"\"" : "";
            String zoom = image.getZoom() != ImageZoom.DEFAULT ? " zoom=\"" + image.getZoom().getCode() + "\"" : "";
            String textArea = hasTextArea(image) ? " text-area=\"" + image.getTextArea().getCode() + "\"" : "";
            String resizing = image.getResizing() != ImageResizing.DEFAULT ? " resizing=\"" + image.getResizing().getCode() + "\"" : "";
            if (image.getResizing() == ImageResizing.CUSTOM_RESIZING) {
                resizing += " resizing-width=\"" + image.getResizingWidth() + "\"";
            }

            if (image.hasPlacements()) {
                writeLine(level, "<image" + width + height + lang + zoom + resizing + textArea + ">");
                writeLine(level + 1, "<filename>" + escape(name) + "</filename>");
                writePlacements(level + 1, image.getPlacements());
                writeLine(level, "</image>");
            } else {
                writeLine(level, "<image" + width + height + lang + zoom + resizing + textArea + ">" + escape(name) + "</image>");
            }
        }
    }

    /**
     * Opens its block with startMetadataBlock rather than startBlock. Items not marked included
     * are skipped, but the metadata wrapper is still written for any non-empty list.
     */
    protected void writeMetadata(int level, MetadataList metadataList) {
        if (metadataList != null && !metadataList.isEmpty()) {
            startMetadataBlock();
            writeLine(level, "<metadata>");
            for (MetadataItem item : metadataList) {
                if (item.isIncluded()) {
                    String language = item.hasLanguage() ? " lang=\"" + item.getLanguage() +"\"" : "";
                    // Replaces each newline with a backslash and the letter n before escaping,
                    // keeping the content on one attribute line; for example, "a", a newline, then
                    // "b" becomes a\nb.
                    String value = item.getContent().replace("\n", "\\n");
                    writeLine(level+1, "<meta name=\"" + item.getName() + "\"" + language + " content=\"" + escape(value) + "\"/>");
                }
            }
            writeLine(level, "</metadata>");
        }
    }

    /**
     * Script type codes are joined with a vertical bar, so codes A and B give type="A|B". Display
     * names are written in every case, filtered by isIncluded, and the wrapper can end up empty.
     * All other children are written only when verbose is true.
     */
    public void writeWritingSystem(int level, WritingSystem writingSystem, boolean verbose) {
        String type = "";
        if (writingSystem.hasScriptTypes()) {
            String keys = "";
            for (ScriptType scriptType : writingSystem.getScriptTypes()) {
                if (!keys.isEmpty()) keys += "|";
                keys += scriptType.getCode();
            }
            type = " type=\"" + keys + "\"";
        }

        // Only a disabled writing system gets an enabled attribute.
        String enabled = writingSystem.isEnabled() ? "" : " enabled=\"false\"";
        writeLine(level, "<writing-system code=\"" + writingSystem.getCode() + "\"" + type + enabled + ">");

        if (writingSystem.hasDisplayNames()) {
            writeLine(level+1, "<display-names>");
            for (LocalizedForm name : writingSystem.getDisplayNames()) {
                if (isIncluded(name.getLanguage())) {
                    writeLine(level+2, "<form lang=\"" + name.getLanguage() + "\">" + escape(name.getText()) + "</form>");
                }
            }
            writeLine(level+1, "</display-names>");
        }

        if (verbose) {
            if (writingSystem.hasAbbreviations()) {
                startBlock();
                writeLine(level + 1, "<abbrev>");
                for (LocalizedForm name : writingSystem.getAbbreviations()) {
                    // Abbreviations are not filtered by language, unlike display names.
                    writeLine(level + 2, "<form lang=\"" + name.getLanguage() + "\">" + escape(name.getText()) + "</form>");
                }
                writeLine(level + 1, "</abbrev>");
            }

            if (StringUtils.isNotEmpty(writingSystem.getFontFamily())) {
                writeLine(level+1, "<font-family>" + escape(writingSystem.getFontFamily()) + "</font-family>");
            }

            // A relative font size of 100 is treated as the default and left out.
            if (writingSystem.getFontRelativeSize() != 100) {
                writeLine(level+1, "<trait name=\"font-relative-size\" value=\"" + writingSystem.getFontRelativeSize() + "\"/>");
            }

            // Text direction is written for every verbose writing system, even when it may be the
            // default.
            writeLine(level+1,  "<trait name=\"text-direction\" value=\"" + writingSystem.getTextDirection().getValue() + "\"/>");
            if (writingSystem.hasKeyboardId()) {
                writeLine(level + 1, "<trait name=\"keyboard-id\" value=\"" + writingSystem.getKeyboardId() + "\"/>");
            }

            // Only a writing system with a non-default sort method gets a sort-method block.
            if (!writingSystem.hasDefaultSortMethod()) {
                writeSortMethod(level+1, writingSystem);
            }

            String alphabet = writingSystem.getAlphabet();
            if (StringUtils.isNotEmpty(alphabet)) {
                writeLine(level + 1, "<alphabet>" + escape(alphabet) + "</alphabet>");
            }

            String inputButtons = writingSystem.getInputButtons();
            if (StringUtils.isNotEmpty(inputButtons)) {
                writeLine(level + 1, "<input-buttons>" + escape(inputButtons) + "</input-buttons>");
            }

            if (writingSystem.hasReversalFilename()) {
                // Only the filename part of the reversal path is written.
                writeLine(level + 1, "<reversal-filename>" + escape(StringUtils.getFilename(writingSystem.getReversalFilename())) + "</reversal-filename>");
            }

            if (writingSystem.hasFeatures()) {
                startBlock();
                // Passes no comparison catalog, so every feature of the writing system is written
                // under the writing-system type.
                writeFeaturesWithType(level + 1, writingSystem.getFeatures(), "writing-system");
            }
        }

        writeLine(level, "</writing-system>");
    }

    protected void writeStyles(int level, StyleList styleList) {
        writeStylesOfType(level, styleList, "");
    }

    /**
     * A style is considered only if it is valid and is either not built in, custom, or a UI style
     * in UI mode. It is written only if it is custom, modified or has properties. A custom or
     * modified style with a description also gets a description element.
     */
    protected void writeStylesOfType(int level, StyleList styleList, String targetType) {
        if (!styleList.isEmpty()) {
            boolean tagOpen = false;

            for (CssStyle style : styleList) {
                if ((!style.isBuiltIn() || style.isCustom() || isUiStyle(style)) && style.isValid()) {
                    String category = style.hasCategory() ? " category=\"" + style.getCategory() + "\"" : "";
                    String type = style.hasType() ? " type=\"" + style.getType().getCode() + "\"" : "";
                    boolean isSwatch = (style.isCustom() || style.isModified()) && style.hasDescription();
                    boolean hasProperties = style.isCustom() || style.isModified() || isSwatch || !style.getProperties().isEmpty();

                    if (hasProperties) {
                        // The enclosing element is opened lazily, only once a style is written
                        if (!tagOpen) {
                            startBlock();
                            writeLine(level, StringUtils.isNotEmpty(targetType) ? "<styles type=\"" + targetType + "\">" : "<styles>");
                            tagOpen = true;
                        }

                        writeLine(level + 1, "<style name=\"" + escape(style.getName()) + "\"" + type + category + ">");
                        if (isSwatch) {
                            writeLine(level + 2, "<description>" + escape(style.getDescription()) + "</description>");
                        }

                        String tag = elementName(ElementName.STYLE_DECL);
                        // Property names and values are escaped and written as self-closing
                        // declarations, using the publishing-aware tag name.
                        for (StyleProperty property : style.getProperties()) {
                            String name = escape(property.getName());
                            String value = escape(property.getValue());
                            writeLine(level + 2, "<" + tag + " property=\"" + name + "\" value=\"" + value + "\"/>");
                        }
                        writeLine(level + 1, "</style>");
                    }
                }
            }

            // Closes the wrapper only if a style opened it, so a list whose styles were all
            // skipped writes nothing.
            if (tagOpen) {
                writeLine(level, "</styles>");
            }
        }
    }
}
