/*
 * Names the four groups a USFM marker can fall into, as plain constants that carry no data.
 */
package markup;

/**
 * The part of a book a USFM marker belongs to: a comment ("\rem"), the identification headers
 * ("\h", "\toc1" ...), the major titles ("\mt1" ...) or the introduction ("\ip", "\is" ...).
 */
public enum SectionKind {
    COMMENT,
    BOOK_HEADER,
    MAJOR_TITLE,
    INTRODUCTION
}
