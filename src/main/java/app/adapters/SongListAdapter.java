/*
 * Backs a song list that can be fast-scrolled by section. On construction, buildSections scans the
 * songs once and records where each section begins and what its label is. The SectionIndexer
 * methods answer from those two parallel lists. Each row shows the song number in a fixed-width
 * column and the song title, both styled from the book's song styles for the Bible that holds the
 * chapter.
 */
package app.adapters;

import app.main.IdRes;
import app.main.LayoutIds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;

import app.util.BitmapUtil;

import app.ui.FontManager;

import app.booklist.ChapterHtmlRenderer;

import app.publication.Bible;
import app.publication.Publication;
import app.publication.ScriptureReader;
import app.publication.Song;
import app.publication.SongCollection;
import app.publication.SongOrder;

import app.theme.AppSettings;

public class SongListAdapter extends BaseAdapter implements SectionIndexer {
    private final ScriptureReader book;
    private final SongCollection songs;
    private final SongOrder sortOrder;
    /**
     * Holds the adapter positions where sections begin. It is kept parallel to sectionLabels, so
     * index i in each list describes the same section.
     */
    private final ArrayList sectionStarts;
    private final ArrayList sectionLabels;
    private final Context context;
    private final LayoutInflater inflater;
    private final Publication chapter;
    /**
     * The Bible that holds the chapter; it supplies the song styles and the rules for formatting
     * song numbers.
     */
    private final Bible fontSettings;
    private int columnWidth;

    public SongListAdapter(Context context, ScriptureReader book, Publication chapter, SongCollection songs, SongOrder sortOrder) {
        this.context = context;
        this.book = book;
        this.chapter = chapter;
        fontSettings = book.findBookOfChapter(chapter);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.songs = songs;
        this.sortOrder = sortOrder;
        sectionStarts = new ArrayList();
        sectionLabels = new ArrayList();
        buildSections();
    }

    private FontManager getFormatter() {
        return FontManager.INSTANCE;
    }

    private void buildSections() {
        sectionStarts.clear();
        sectionLabels.clear();
        // Lists of four songs or fewer, and any order other than by song number, get no sections,
        // so the indexer reports 0 for everything.
        if (songs.size() > 4) {
            switch (sortOrder) {
                default:
                    return;
                case BY_SONG_NUMBER:
                    int index = 0;
                    while (index < songs.size()) {
                        int songNumber = songs.get(index).getNumber();
                        // Each song whose number is a multiple of 10 starts a section labelled
                        // with that number. Songs numbered 1 to 25 in order give sections at
                        // indexes 9 and 19, labelled "10" and "20".
                        if (songNumber % 10 == 0) {
                            sectionStarts.add(index);
                            sectionLabels.add(Integer.toString(songNumber));
                        }
                        ++index;
                    }
            }
        }
    }

    public ScriptureReader getBook() {
        return book;
    }

    public void setColumnWidth(int width) {
        columnWidth = width;
    }

    @Override // android.widget.Adapter
    public int getCount() {
        if (songs != null) {
            return songs.size();
        }
        return 0;
    }

    @Override // android.widget.Adapter
    public Object getItem(int position) {
        // Negative or out-of-range positions return null instead of throwing.
        if (songs == null || position < 0 || position >= getCount()) {
            return null;
        }
        return songs.get(position);
    }

    @Override // android.widget.Adapter
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    @Override // android.widget.SectionIndexer
    public int getPositionForSection(int section) {
        if (!sectionStarts.isEmpty()) {
            int position;
            // A section past the end clamps to the last section's start, and with no sections
            // every section maps to position 0.
            if (section < sectionStarts.size()) {
                position = (Integer) sectionStarts.get(section);
            } else {
                position = (Integer) sectionStarts.get(sectionStarts.size() - 1);
            }
            return position;
        }
        return 0;
    }

    @Override // android.widget.SectionIndexer
    public int getSectionForPosition(int position) {
        if (!sectionStarts.isEmpty()) {
            int section = 0;
            // Picks the last section whose start is strictly before position. With starts 9 and
            // 19, position 15 gives section 0 and position 25 gives section 1.
            for (int index = 0; index < sectionStarts.size(); ++index) {
                if (((Integer) sectionStarts.get(index)).intValue() < position) {
                    section = index;
                }
            }
            return section;
        }
        return 0;
    }

    @Override // android.widget.SectionIndexer
    public Object[] getSections() {
        return sectionLabels.toArray();
    }

    @Override // android.widget.Adapter
    public View getView(int position, View view, ViewGroup parent) {
        SongHolder songHolder;
        if (view == null) {
            view = inflater.inflate(LayoutIds.song_list_item, parent, false);
            songHolder = new SongHolder();
            AppSettings settings = getBook().getSettings();
            songHolder.numberView = (TextView) view.findViewById(IdRes.song_number);
            // columnWidth is read only when a row is inflated, so setColumnWidth must come before
            // the first getView.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The number column gets 16dp margins on both sides and is held to one line, so a long
            // custom number cannot wrap.
            int margin = BitmapUtil.dpToPx(context, 16);
            layoutParams.setMargins(margin, 0, margin, 0);
            songHolder.numberView.setLayoutParams(layoutParams);
            songHolder.numberView.setMaxLines(1);
            getFormatter().applyFont(getBook(), songHolder.numberView, settings.getStyle("ui.song.number", fontSettings, chapter), parent.getContext());
            songHolder.titleView = (TextView) view.findViewById(IdRes.song_title);
            getFormatter().applyFont(getBook(), songHolder.titleView, settings.getStyle("ui.song.title", fontSettings, chapter), parent.getContext());
            view.setTag(songHolder);
        } else {
            songHolder = (SongHolder) view.getTag();
        }
        Song song = songs.get(position);
        if (song != null) {
            // A custom number is shown as given; otherwise the numeric song number is formatted
            // through the verse-number rules of the chapter's Bible.
            songHolder.numberView.setText(song.hasCustomNumber() ? song.getCustomNumber() : ChapterHtmlRenderer.formatVerseNumber(fontSettings, chapter, song.getNumber()));
            songHolder.titleView.setText(ChapterHtmlRenderer.replaceTildes(song.getTitle()));
        }
        return view;
    }

    protected static class SongHolder {
        TextView numberView;
        TextView titleView;

        protected SongHolder() {
        }
    }
}
