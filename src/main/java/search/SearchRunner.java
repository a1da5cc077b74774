/*
 * Runs a text search over the publications of a ScriptureReader and reports hits through a
 * SearchListener. search compiles the query from the reader's SearchOptions and builds
 * accent-removal rules from its feature settings, then first looks up references named in the
 * query and after that scans every chapter of every publication, as plain paragraphs or as
 * stripped HTML. Each hit is wrapped in bold-underline markers, cut down to its sentence when
 * long, and sent as a ResultSnippet. setBook must be called before search, and setStopped ends the
 * chapter scan early.
 */
package search;

import options.SearchOptions;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.booklist.BookContent;
import app.publication.Bible;
import app.publication.Chapter;
import app.publication.Publication;
import app.publication.Reference;
import app.publication.ResultSnippet;
import app.publication.ScriptureReader;
import app.publication.TextItem;
import style.StyleMap;
import style.StyleTag;
import app.util.LocalizedStrings;
import app.util.StringUtils;

/**
 * Does a search.
 *
 */
public class SearchRunner {
    
    /**
     * One from>to pair of the accent list; removeAccents replaces every occurrence of from with
     * to.
     */
    protected class Replacement {
        String from;
        String to;
        Replacement(String from, String to) {
            this.from= from;
            this.to= to;
        }
    }

    private ScriptureReader book;
    private String searchingText;
    private String foundText;
    private List replacements;
    /**
     * Set to 100 by search; texts no longer than this are kept whole by truncateAroundMatch.
     */
    private int maxLength;
    /**
     * Characters that end a sentence when cutting around a match; search sets them to period,
     * question mark and exclamation mark.
     */
    private String sentenceEnders;
    /**
     * Checked between chapters and between paragraph items; search never clears it, so once set it
     * keeps stopping the chapter scan until setStopped(false) is called.
     */
    private boolean stopped= false;
    private Pattern searchPattern= null;
    /**
     * Character class of escapes to delete outright; compileAccents assigns it only when that list
     * is not blank.
     */
    private Pattern accentPattern= null;
    private final SearchListener callback;

    public SearchRunner(SearchListener callback) {
        this.callback= callback;
    }
    
    private String truncateAroundMatch(String text) {
        // If the text is longer than maxLength, shorten it to the sentence
        // start just before the match and the sentence end just after the
        // match. Where no sentence ender is found, the text start or end is kept.
        
        final String begin= "<b><u>";
        final String end= "</u></b>";
        
        String truncated= text;

        if (text.length() > maxLength) {
            int i1= text.indexOf(begin);
            // i2 is the index just past the last closing marker, so the forward search starts
            // after the whole marked span even when several matches were marked.
            int i2= text.lastIndexOf(end) + end.length();
            
            // Search backward for a sentence ender, to find the beginning of the sentence
            int b= 0;
            // Walks left from the opening marker; with no ender before it, b stays 0 and the cut
            // keeps the text start.
            for (int i= i1; i > 0; i--) {
                if (this.sentenceEnders.indexOf(text.charAt(i)) >= 0) {
                    b= i + 1;
                    break;
                }
            }
            
            // Search forward for a sentence ender, to find the end of the sentence
            int e= text.length();
            for (int i= i2; i < text.length(); i++) {
                if (this.sentenceEnders.indexOf(text.charAt(i)) >= 0) {
                    e= i + 1;
                    break;
                }
            }
            
            // Example: in "One. Two <b><u>x</u></b> three! Four", longer than maxLength, b lands
            // just after the period and e just after the exclamation mark, giving " Two
            // <b><u>x</u></b> three!" with its leading space.
            truncated= text.substring(b, e);
        }
        return truncated;
    }
    
    /**
     * Turns a six-character backslash-u escape with four hex digits into the single character with
     * that code; any other string, such as a plain one-character side of a pair, comes back
     * unchanged.
     */
    private String unescapeChar(String s) {
        if (s.length() == 6 && s.startsWith("\\u")) {
            return String.valueOf((char) Integer.parseInt(s.substring(2), 16));
        }
        return s;
    }
    
    private void compileAccents() {
        // The list holds from>to pairs, each side one non-space character or a backslash-u escape,
        // plus standalone escapes for characters to delete.
        String replaceList= this.book.getSettings().getFeatures().getString("search-accents-to-remove");
        
        Pattern xx= Pattern.compile("(\\S|(?:\\\\u[0-9a-fA-F]{4}))>(\\S|(?:\\\\u[0-9a-fA-F]{4}))", 0);
        Matcher matcher= xx.matcher(replaceList);
        
        replacements= new ArrayList();
        while (matcher.find()) {
            String from= unescapeChar(matcher.group(1));
            String to= unescapeChar(matcher.group(2));
            replacements.add(new Replacement(from, to));
        }
        
        xx= Pattern.compile("(?<!>)\\\\u[0-9a-fA-F]{4}(?!>)", 0);   // make sure these are NOT part of the > format
        matcher= xx.matcher(replaceList);
        
        StringBuilder accentList= new StringBuilder();
        while (matcher.find()) {
            accentList.append( matcher.group(0) );
        }
        String x= accentList.toString();
        if (StringUtils.isNotBlank(x)) {
            // The escapes go into the class as written; Java regex reads backslash-u escapes
            // itself, so the class matches the characters they name.
            xx= Pattern.compile("[" + x + "]" );
            this.accentPattern= xx;
        }
    }
    
    private boolean compileQuery(SearchOptions sender) {
        // Returns false if it finds the query is malformed
        LocalizedStrings strings= LocalizedStrings.INSTANCE;
        this.searchingText= strings.getString("Search_Searching");
        this.foundText= strings.getString("Search_Number_Found");
        
        boolean queryWorks= false;
        try {
            // A syntax error here leaves queryWorks false, and search then returns without results
            // or callbacks.
            this.searchPattern= Pattern.compile(sender.getPattern(), sender.getFlags());
            queryWorks= true;
            
        } catch (PatternSyntaxException ex) {
            // a malformed query is not searched
        }
        
        if (queryWorks) {
            compileAccents();
            // Without accents kept, the query loses the accents the text loses (see emitMatches).
            if (! sender.keepAccents()) {
                // compileAccents must run before this, as removeAccents reads the rules it builds.
                sender.setQuery(removeAccents(sender.getQuery()));
                this.searchPattern= Pattern.compile(sender.getPattern(), sender.getFlags());
            }
        }
        return queryWorks;
    }
    
    private boolean isStopped() {
        return this.stopped;
    }
    
    /**
     * Deletion runs before the pairs, and pairs apply in list order, so a later pair sees the
     * output of earlier ones; with neither rule set the content comes back as is.
     */
    private String removeAccents(String content) {
        if (this.accentPattern != null) {
            Matcher m= this.accentPattern.matcher(content);
            content= m.replaceAll("");
        }
        if (this.replacements != null) {
            for (Object o : this.replacements) {
                Replacement r= (Replacement)o;
                content= content.replace(r.from, r.to);
            }
        }
        return content;
    }
    
    private String getPlainText(TextItem textItem, BookContent document) {
        String content= textItem.getText();
        return document.toPlainText(content);
    }
    
    private void searchSections(SearchOptions sender, BookContent document, Bible defaultBook) {
        // Search the references found in the query

        String sectionStyle, content, matchText;
        int probableChapter;
        StringBuilder text;
        // Each reference the query names yields at most one snippet and counts once through
        // recordMatch, whatever the verse text contains.
        List refs= document.findReferences(sender.getQuery(), defaultBook, true);
        
        for (Object o : refs) {
            Reference r= (Reference)o;
            
            Publication book= defaultBook.getPublication( r.getBookId() );
            this.callback.onVerse(defaultBook, book);
            
            probableChapter= r.getChapter(); // Probable Chapter
            Chapter page= book.findPage(probableChapter);
            if (page != null) {
                this.callback.onParagraph(defaultBook, book, page);
                // A reference without an end verse gets the chapter's verse count as its end.
                if ( !r.hasEndVerse() ) r.setEndVerse( page.getVerseCount() );
                if (page.hasVerse( r.getVerseNumber() ))
                {
                    ArrayList items= this.book.getVersesInRange(page, r.getStartVerse(), r.getStartVerse());
                    StyleMap layout= this.book.getSettings().getStyleMap();
                    
                    // Collect the visible text of the verse, skipping
                    // section headings and comments
                    text= new StringBuilder();
                    for (Object obj : items) {
                        TextItem item= (TextItem)obj;

                        sectionStyle= item.getStyleId();
                        AbstractCollection styles= layout.getStyles(sectionStyle);
                        
                        if ( !styles.contains(StyleTag.SECTION_HEADING) &&
                                !styles.contains(StyleTag.COMMENT) &&
                                item.isVisible())
                        {
                            content= getPlainText(item, document);
                            text.append( document.toDisplayText(content) );
                        }
                    }
                    		
                    content= text.toString();
                    // This text carries no match markers: lastIndexOf gives -1, so i2 is -1 + 8 =
                    // 7, b stays 0, and a long text is cut at the first sentence ender from index
                    // 7 on.
                    matchText= truncateAroundMatch(content);
                    
                    r.setSource( defaultBook.getTranslation() );
                    ResultSnippet snip= new ResultSnippet(r, matchText);
                    this.callback.onResult( snip );
                    
                    sender.recordMatch();
                }
            }
        }
    }

    private void searchParagraphs(SearchOptions sender, BookContent document, Bible defaultBook, Publication book, Chapter chapter) {
        String verse= "";
        
        StyleMap layout= this.book.getSettings().getStyleMap();
        ArrayList items= chapter.getItems();
        
        for (Object o : items) {
            TextItem item= (TextItem)o;
            String textStyle= item.getStyleId();
            AbstractCollection styles= layout.getStyles(textStyle);
            
            // verse holds the number of the last verse-number item seen, so later text items in
            // the chapter are reported under it; before the first one it is empty.
            if (styles.contains(StyleTag.VERSE_NUMBER)) verse= item.getNumber();
        
            if ( !styles.contains(StyleTag.SECTION_HEADING) &&
                    !styles.contains(StyleTag.COMMENT) &&
                    item.isVisible())
            {
                String content= getPlainText(item, document);
                emitMatches(content, sender, document, defaultBook, book, chapter, verse);
            }
            
            // Checked after each item, so a stop request ends the current chapter partway; search
            // then skips the remaining chapters.
            if (isStopped()) break;  // abandon the search
        }
    }
    	
    private void searchHtml(SearchOptions sender, Bible defaultBook, Publication book, Chapter chapter) {
        Pattern xx;
        
        String html= chapter.getHtml();
        // Matches opening and closing tags whose attributes are lowercase hyphenated names with
        // double-quoted values; tags in other forms stay in the text.
        xx= Pattern.compile("</?([A-Za-z]*(\\s+[-a-z]+=\".*?\")*)>");
        Matcher matcher= xx.matcher(html);
        StringBuffer text= new StringBuffer(html.length());
        
        while (matcher.find()) {
            // Reaching the closing head tag empties the buffer, so head text is dropped:
            // "<head><title>T</title></head><p>Hi</p>" leaves "Hi".
            if (matcher.group(0).equals("</head>")) text.setLength(0);
            matcher.appendReplacement(text, "");
        }
        matcher.appendTail(text);
        
        String content= text.toString();
        emitMatches(content, sender, null, defaultBook, book, chapter, "");  // no document: the text is not converted for display
    }
    
    /**
     * Marks every match of the compiled pattern in one text and sends a single snippet for it, or
     * nothing when nothing matches; each match is counted through recordMatch.
     */
    private void emitMatches(String content, SearchOptions sender, BookContent document, Bible defaultBook, Publication book, Chapter chapter, String verse) {
        ResultSnippet snip;
        String matchWith, cleared;
        StringBuffer text= null;
        
        // Remove accents unless they are to be kept
        if (! sender.keepAccents()) {
            cleared= removeAccents( content );
        } else {
            cleared= content;
        }
        Matcher matcher= this.searchPattern.matcher(cleared);
        while (matcher.find()) {
            // The buffer is created on the first match only, so a null buffer after the loop means
            // no snippet is sent.
            if (text == null) text= new StringBuffer(cleared.length());
            
            if (sender.isKeepContext()) {
                // In context mode the pattern needs three groups, text before, the match and text
                // after; only the middle group is marked and the others are written back
                // unchanged.
                matchWith= "<b><u>" + matcher.group(2) + "</u></b>";  // word or phrase in middle group
                matcher.appendReplacement(text, Matcher.quoteReplacement(matcher.group(1) + matchWith + matcher.group(3)));
            } else
                matcher.appendReplacement(text, Matcher.quoteReplacement("<b><u>" + matcher.group(1) + "</u></b>"));
            
            sender.recordMatch();
        }
        
        if (text != null) {
            matcher.appendTail(text);
            content= text.toString();
            
            if (document != null) { 
                content= document.toDisplayText(content);
                content= document.toHtmlText(content);
            }
            // Cutting comes last so it works on the converted text; it finds the match through the
            // bold-underline markers.
            content= truncateAroundMatch(content);
            
            Reference r= new Reference(book.getBookId(), chapter.getNumber(), verse);
            r.setSource(defaultBook.getTranslation() );
            snip= new ResultSnippet(r, content);
            this.callback.onResult( snip );
        }
    }
    
    public void search() {
        Chapter chapter;
        SearchOptions sender= this.book.getSearchOptions();

        if ( ! compileQuery(sender) ) return;   // if query is malformed, don't do anything

        BookContent document= this.callback.getCurrentDocument();
        
        // Both must be set before any search step, as truncateAroundMatch reads them.
        this.maxLength= 100;
        this.sentenceEnders= ".?!";
        
        // Search the references named in the query first
        Bible defaultBook= this.book.findBookWithContent();
        if (defaultBook != null) {
            searchSections(sender, document, defaultBook);
            
            ArrayList books= defaultBook.getPublications();
            for (Object o : books) {
                Publication book= (Publication)o;
                
                boolean toClear= false;
                
                this.callback.onResult(null);  // a null result marks the start of a new book
                if ( ! book.hasContent() ) {
                    this.callback.onVerse(defaultBook, book);  // the book is not loaded yet; it is cleared again afterwards
                    toClear= true;
                }
                
                // The stop flag is tested before each chapter, but every publication still gets
                // its null marker and any unload.
                for (int i= 0; !isStopped() && i < book.getPages().size(); i++) {
                    chapter= (Chapter)book.getPages().get(i);
                    this.callback.onParagraph(defaultBook, book, chapter);
                    if ( chapter.isHtmlOnly() ) {
                        searchHtml(sender, defaultBook, book, chapter);
                    } else {
                        searchParagraphs(sender, document, defaultBook, book, chapter);
                    }
                }
                
                // Only publications loaded for this scan are cleared; ones that already had
                // content keep it.
                if (toClear) book.clearAll();    // unload the book again
            }
        }
    }

    /**
     * Must be called before search, which reads options, settings and publications from this
     * reader.
     */
    public void setBook(ScriptureReader book) {
        this.book= book;
    }

    public void setStopped(boolean b) {
        this.stopped= b;
    }
}
