/*
 * Reads marker lines and tab-separated reference lines into a parse context. Marker lines are
 * stored as name/data pairs on the document. Reference lines create a VerseWriter and classify
 * their code field with regular expressions. parseLines rebuilds the verse pattern from the book
 * names on each call before any parseReference, then finishes the document.
 */
package app.reference;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.StringUtils;

import app.publication.VerseWriter;
import app.publication.ParseLevel;
import app.publication.ParseContext;

public class ReferenceParser
{
	private Pattern versePattern = null;
	private Pattern headingPattern = null;

	private void buildVersePattern(List bookNames)
	{
		StringBuilder chapterPattern = new StringBuilder();
		if (bookNames != null)
		{
			for (String bookName : (List<String>)bookNames)
			{
				// Only names with some character other than digits and '-' become alternatives,
				// added to the regex verbatim; numeric chapters and ranges such as "12-14" are
				// matched by the final alternative.
				if (hasLetters(bookName))
				{
					chapterPattern.append(bookName);
					chapterPattern.append("|");
				}
			}
		}
		chapterPattern.append("(?:[0-9]+(?:\\-[0-9]+)?)");

		String bookChapterPattern = "(" + chapterPattern.toString() + ")?";
		String versePattern = "(?:=?)([a-z]*)(?:_([0-9]+))?";
		String trailingPattern = "([,.!?:;-]*)";
		// Groups: 1 book or chapter, 2 lower-case letters, 3 digits after '_', 4 trailing
		// punctuation; for example "3a_2," yields "3", "a", "2" and ",".
		String patternstr = "^" + bookChapterPattern + versePattern + trailingPattern + "$";

		this.versePattern = Pattern.compile(patternstr);
	}

	private boolean hasLetters(String word)
	{
		// Returns false for an empty word or one such as "1-2".
		for (int i = 0; i < word.length(); i++)
		{
			char curChar = word.charAt(i);
			if (Character.isDigit(curChar) || curChar == '-')
				continue;
			return true;
		}
		return false;
	}

	/**
	 * Lazily builds the pattern used to recognise heading references
	 */
	private Pattern getHeadingPattern()
	{
		if (this.headingPattern == null)
		{
			this.headingPattern = Pattern.compile("^([0-9]*)([a-z]+)([0-9]+)$");
		}
		return this.headingPattern;
	}

	private void parseReference(VerseWriter vWriter, String reference)
	{
		reference = StringUtils.normalize(reference);
		ParseLevel level = ParseLevel.NONE;

		Matcher matcher = this.versePattern.matcher(reference);
		if (matcher.find())
		{
			String curChapter = "";
			String curVerse = "";

			if (matcher.group(1) != null)
				curChapter = matcher.group(1);
			if (matcher.group(2) != null)
				curVerse = matcher.group(2);
			String phrase = matcher.group(3);
			String trailDelim = matcher.group(4);

			if (StringUtils.isNotEmpty(trailDelim))
				vWriter.setTrailingPunctuation(trailDelim);

			// For "3a_2," the phrase number 2 is set, while 1 leaves it unset. "5b" has letters
			// only and is still phrase level; "5" alone is verse level.
			if (StringUtils.isNotEmpty(phrase))
			{
				// It is phrase-Level
				level = ParseLevel.PHRASE_LEVEL;
				vWriter.setChapter(curChapter);
				vWriter.setVerse(curVerse);
				int counter = StringUtils.parseInt(phrase);
				if (counter > 1)
					vWriter.setPhraseNumber(counter);
			}
			else if (StringUtils.isNotEmpty(curVerse))
			{
				level = ParseLevel.PHRASE_LEVEL;
				vWriter.setChapter(curChapter);
				vWriter.setVerse(curVerse);
			}
			else
			{
				// It is Verse Level
				level = ParseLevel.VERSE_LEVEL;
				vWriter.setChapter(curChapter);
			}
		}
		else
		{
			// Tried only when the verse pattern fails: "2s1" matches here, giving chapter "2" and
			// the whole string as the heading.
			matcher = getHeadingPattern().matcher(reference);
			if (matcher.find())
			{
				String curChapter = matcher.group(1) != null ? matcher.group(1): "";
				vWriter.setChapter(curChapter);
				vWriter.setHeading(reference);
				level = ParseLevel.HEADING_LEVEL;
			}
		}
		vWriter.setLevel(level);
	}

	public void parseLines(List sfmLines, ParseContext context, List bookNames)
	{
		this.buildVersePattern(bookNames);

		VerseWriter vWriter = null;
		boolean headerFound = false;
		boolean headerFixed = false;

		for (String line : (List<String>)sfmLines)
		{
			if (!headerFound)
			{
				// Only the first line has its byte order mark removed.
				line = StringUtils.removeBom(line);
				headerFound = true;
			}
			if (line.startsWith("\\"))
			{
				// Actually process markers
				int i = line.indexOf(" ");
				if (i > 0)
				{
					// Marker Name
					String markerName = line.substring(1, i);

					// Marker Data
					String markerData = line.substring(i + 1);

					// Save
					context.getDocument().getMarkers().add(markerName, markerData);
				}
			}
			else
			{
				int i = line.indexOf("\t");
				if (i > 0)
				{
					// Found a valid reference
					String reference = line.substring(0, i);
					// The reference is added to the previous writer, only when that writer's start
					// and end index were equal, before this line can replace it.
					if (headerFixed)
						vWriter.addReference(reference);
					i++;
					int j = line.indexOf("\t", i);
					if (j > 0)
					{
						String code = line.substring(j + 1).trim();
						// Codes "-" and "." create no writer, so the next line still adds its
						// reference to the earlier writer while headerFixed holds.
						if (!code.equals("-") && !code.equals("."))
						{
							// It has a valid reference
							vWriter = context.createVerseWriter(reference, line.substring(i, j));
							headerFixed = vWriter.getEndIndex() == vWriter.getStartIndex();
							this.parseReference(vWriter, code);
						}
					}
				}
			}
		}
		context.getDocument().finish();
	}
}
