/*
 * Holds layout id values as reassignable public static int fields: letter-named fixed literals
 * first, then fields copied from R.layout.
 */
package app.main;

public abstract class LayoutIds {
    /**
     * The literals rise from 2131558430 to 2131558606 with gaps; for example, LAYOUT_A to LAYOUT_B
     * skips 2131558431. None can be derived from another.
     */
    public static int LAYOUT_A = 2131558430;
    public static int LAYOUT_B = 2131558432;
    public static int LAYOUT_C = 2131558451;
    public static int LAYOUT_D = 2131558476;
    public static int LAYOUT_E = 2131558478;
    public static int LAYOUT_F = 2131558479;
    public static int LAYOUT_G = 2131558480;
    public static int LAYOUT_H = 2131558481;
    public static int LAYOUT_I = 2131558482;
    public static int LAYOUT_J = 2131558483;
    public static int LAYOUT_K = 2131558486;
    public static int LAYOUT_L = 2131558487;
    public static int LAYOUT_M = 2131558488;
    public static int LAYOUT_N = 2131558489;
    public static int LAYOUT_O = 2131558490;
    public static int LAYOUT_P = 2131558495;
    public static int LAYOUT_Q = 2131558496;
    public static int LAYOUT_R = 2131558579;
    public static int LAYOUT_S = 2131558582;
    public static int LAYOUT_T = 2131558583;
    public static int LAYOUT_U = 2131558600;
    public static int LAYOUT_V = 2131558604;
    public static int LAYOUT_W = 2131558605;
    public static int LAYOUT_X = 2131558606;

    /**
     * Each of these is read from R.layout when the class is initialized, so it tracks the
     * generated value.
     */
    public static int spinner_item = R.layout.spinner_item;
    public static int song_list_item = R.layout.song_list_item;
    public static int search_result_item = R.layout.search_result_item;
    public static int fragment_search = R.layout.fragment_search;
    public static int fragment_book_tabs = R.layout.fragment_book_tabs;
    public static int fragment_song_list = R.layout.fragment_song_list;
    /**
     * RADIO_PLAYER, landatroPicker, CONTENTS_FRAGMENT and readerFragment are named differently
     * from the R.layout entries they copy, such as fragment_contents and fragment_reader.
     */
    public static int RADIO_PLAYER = R.layout.radio_player;
    public static int fragment_plans = R.layout.fragment_plans;
    public static int fragment_layout = R.layout.fragment_layout;
    public static int landatroPicker = R.layout.landatro_picker;
    public static int landatroBibleItem = R.layout.landatro_bible_item;
    public static int landatroLanguageItem = R.layout.landatro_language_item;
    public static int CONTENTS_FRAGMENT = R.layout.fragment_contents;
    public static int fragment_text_on_image = R.layout.fragment_text_on_image;
    public static int fragment_page = R.layout.fragment_page;
    public static int image_crop = R.layout.image_crop;
    public static int readerFragment = R.layout.fragment_reader;
    /**
     * popup_menu_list, popup_menu_tabs and popup_window are three distinct layouts, and each field
     * name matches its R.layout name.
     */
    public static int popup_menu_list = R.layout.popup_menu_list;
    public static int popup_menu_tabs = R.layout.popup_menu_tabs;
    public static int popup_window = R.layout.popup_window;
}
