/*
 * Lists the songs of one book in a ListView for a given song order and reports a tapped song to
 * the activity as a SongSelectListener. newInstance stores the book title and order key as
 * arguments, and onCreateView resolves the book and order and paints the colors. onStart then
 * builds the SongCollection from the span cache for BY_SONG_TITLE, or from the text cache for any
 * other order, and binds the adapter. The number column is sized from the widest of the last few
 * song names, and applyTheme reapplies the background, selector and divider.
 */
package app.reader;

import app.main.IdRes;
import app.main.LayoutIds;
import app.main.MainActivity;
import app.adapters.SongListAdapter;
import app.publication.Bible;
import app.publication.Chapter;
import app.publication.Publication;
import app.publication.ScriptureReader;
import app.publication.Song;
import app.publication.SongCollection;
import app.publication.SongOrder;
import app.css.CssStyle;
import app.util.BitmapUtil;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class SongListFragment extends BaseEditorFragment {

    private ListView listView;
    private SongCollection songs;
    private Publication book;
    private SongOrder songOrder;

    /**
     * setReader is called on the new instance directly, while the title and order travel in the
     * arguments as "book-id" and the order's key.
     */
    public static SongListFragment newInstance(ScriptureReader reader, String bookTitle,SongOrder songOrder) {
        SongListFragment fragment = new SongListFragment();
        fragment.setReader(reader);
        Bundle args = new Bundle();
        args.putString("book-id", bookTitle);
        args.putString("song-order", songOrder.getKey());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

    	View viewSong = inflater.inflate(LayoutIds.fragment_song_list, container, false);
    	this.listView = viewSong.findViewById(IdRes.song_list);
        initListView(listView);

        final String bookAndChapter = getArguments().getString("book-id");
        // Null when there is no current Bible or no book with this title; onStart then skips
        // building the list.
        this.book = loadBook(bookAndChapter);
        // Reverses newInstance's getKey, so the order survives as a string argument.
        this.songOrder = SongOrder.fromKey(getArguments().getString("song-order"));

        applyColors(viewSong);
    	return viewSong;
    }
    
    private void attachItemClickListener() {
		if (listView != null) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View convertView, int position, long id) {
					if (getActivity() != null) {

                        // The position indexes straight into songs, the same collection the
                        // adapter was built from in bindAdapter.
                        Song song = songs.get(position);
						listener.onSongSelected(song);
					}
				}
			});			
		}
	}

    @Override
	public void onStart() {
    	super.onStart();
    	// A new SongCollection and adapter are created on every start while a book is loaded.
    	if (book != null) {
            switch (songOrder) {
                case BY_SONG_TITLE:
                    songs = new SongCollection(book.getSpanCache());
                    break;
                default:
                    songs = new SongCollection(book.getTextCache());
            }
    		bindAdapter();
    	}
    }
    
    /**
     * Returns the number-column width in pixels: the wider of 40dp and the widest of the last up
     * to ten page names, each measured in the "ui.song.number" font plus 4dp. With 150 pages i
     * runs from 149 down to 140, and with 3 pages from 2 down to 0.
     */
    private int measureNumberWidth(Publication songsBook) {
        // dynamical adjust width of song number column

        int defaultWidth = dpToPx(40);
        int maxWidth = defaultWidth;

        Rect bounds = new Rect();
        Bible bible = getLibrary().getCurrentBook();
        CssStyle topBar = getLibrary().getSettings().getStyle("ui.song.number", bible, songsBook);
        TextView measuredView = new TextView(getActivity());
        getViewStyler().applyFont(getLibrary(), measuredView, topBar, getActivity());

        int size = songsBook.getPages().size();

        // measure the numbers of the last 10 songs
        for (int i = size - 1; i >= Math.max(size - 10, 0); i--) {
            // Every page is cast to Chapter, and its name is the text measured.
            Chapter song = (Chapter)songsBook.getPages().get(i);
            String name = song.getName();
            measuredView.getPaint().getTextBounds(name, 0, name.length(), bounds);
            int width = bounds.width() + dpToPx(4);
            if (width > maxWidth)
                maxWidth = width;
        }
        return maxWidth;
    }

    private void bindAdapter() {
        // The hosting activity must be a MainActivity, or this cast throws.
        MainActivity mainActivity = (MainActivity)getActivity();
        
        int colWidth = measureNumberWidth(book);
        

        SongListAdapter adapter = new SongListAdapter(mainActivity, getLibrary(), book,
                songs, songOrder);
        adapter.setColumnWidth(colWidth);

        applyListStyle();

        // toggle fast scroll around the adapter swap
        listView.setFastScrollEnabled(false);
        listView.setAdapter(adapter);
        listView.setFastScrollEnabled(true);
        // After the swap the fast-scroll thumb stays visible even when idle.
        listView.setFastScrollAlwaysVisible(true);
        attachItemClickListener();
        adapter.notifyDataSetChanged();
    }

    private void applyColors(View view) {
        if (view != null) {

            String bgColor = getConfig().getBackgroundColor();

            // Color.parseColor throws IllegalArgumentException on a malformed configured
            // background.
            int backColor = Color.parseColor(bgColor);
            view.setBackgroundColor(backColor);

            // applyListStyle dereferences listView, so it relies on onCreateView having assigned
            // it first.
            applyListStyle();
            if (listView != null) {

                listView.setBackgroundColor(backColor);
                // Redraws the existing rows so they pick up the new colors.
                listView.invalidateViews();
            }
        }
    }

    private void applyListStyle() {
        int pressedColor = 0x33000000;

        // Ripple selector with square corners (radius 0) in the pressed color, drawn beneath the
        // row content.
        listView.setSelector(buildSelector(pressedColor, 0.0f));
        listView.setDrawSelectorOnTop(false);

        String dividerStyle = getConfig().getStyleProperty("ui.song.border", "background-color");
        // Divider color comes from the "ui.song.border" background-color, with Color.LTGRAY passed
        // as fallback; each divider is 1dp tall.
        int topColor = BitmapUtil.parseColor(dividerStyle, Color.LTGRAY);
        listView.setDivider(new ColorDrawable(topColor));
        listView.setDividerHeight(dpToPx(1));
    }

    private Drawable buildSelector(int cssColor, float borderRadius) {
        int rippleColor = cssColor;

        float density = getContext().getResources().getDisplayMetrics().density;
        // The radius is given in dp and converted to pixels; for example, 4 at density 2.0 gives
        // 8px.
        float radius = borderRadius * density;

        // RoundRectShape takes an x/y radius pair for each corner, hence eight equal values.
        float[] cornerRadii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        ShapeDrawable rect = new ShapeDrawable(new RoundRectShape(cornerRadii, null, null));
        rect.getPaint().setColor(Color.WHITE);

        // With null content, the white rectangle serves only as the mask that bounds the ripple.
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), null, rect);
    }

    @Override
    public void applyTheme() {
    	applyColors(getView());
    }


    private SongSelectListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // An activity without SongSelectListener fails here with a message naming it; a
            // context that is not an Activity leaves listener null.
            try {
                listener = (SongSelectListener) activity;
            } catch (ClassCastException ex) {
                throw new ClassCastException(
                        activity + " must implement OnItemSelectedListener");
            }
        }
    }

    public interface SongSelectListener {
        void onSongSelected(Song song);
    }

    /**
     * Null without a current Bible; content is loaded only when the book has none yet, and the
     * book is returned either way.
     */
    private Publication loadBook(String bookTitle) {
        final Bible bible = getLibrary().getCurrentBook();
        if (bible != null) {
            Publication book = bible.getBook(bookTitle);
            if (book != null && !book.hasContent()) {
                getBookLoader().loadBook(bible, book);
            }
            return book;
        }  else {
            return null;
        }
    }
}
