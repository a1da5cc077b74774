/*
 * Holds id values as public static int fields: letter-named fields set to fixed literals, then
 * named fields copied from R.id. None of them is final, so any code may reassign one and every
 * read sees the current value. For the same reason none is a compile-time constant, and none can
 * serve as a case label in a switch.
 */
package app.main;

/**
 * The class is abstract and has only static members, so it is used through its fields and never
 * through instances.
 */
public abstract class IdRes {

    /**
     * The uppercase group rises from 2131362180 to 2131362281 with gaps, such as ID_B at
     * 2131362181 followed by ID_C at 2131362194. No field can be reached by adding an offset to
     * another.
     */
    public static int ID_A = 2131362180;
    public static int ID_B = 2131362181;
    public static int ID_C = 2131362194;
    public static int ID_D = 2131362225;
    public static int ID_E = 2131362226;
    public static int ID_F = 2131362227;
    public static int ID_G = 2131362228;
    public static int ID_H = 2131362229;
    public static int ID_I = 2131362230;
    public static int ID_J = 2131362231;
    public static int ID_K = 2131362232;
    public static int ID_L = 2131362233;
    public static int ID_M = 2131362234;
    public static int ID_N = 2131362235;
    public static int ID_O = 2131362236;
    public static int ID_P = 2131362237;
    public static int ID_Q = 2131362238;
    public static int ID_R = 2131362239;
    public static int ID_S = 2131362273;
    public static int ID_T = 2131362275;
    public static int ID_U = 2131362276;
    public static int ID_V = 2131362277;
    public static int ID_W = 2131362278;
    public static int ID_X = 2131362279;
    public static int ID_Y = 2131362280;
    public static int ID_Z = 2131362281;

    /**
     * Two separate rising runs interleave here. The plain lowercase letters go from 2131361885 to
     * 2131362179, just below ID_A. The 0-suffixed forms go from 2131362290 to 2131362547, above
     * ID_Z. Because all three runs are ordered this way, no two literal fields share a value.
     */
    public static int ID_LOWER_A = 2131361885;
    public static int ID_LOWER_A0 = 2131362290;
    public static int ID_LOWER_B = 2131361887;

    public static int ID_LOWER_B0 = 2131362301;
    public static int ID_LOWER_C = 2131361899;
    public static int ID_LOWER_C0 = 2131362330;
    public static int ID_LOWER_D = 2131361904;
    public static int ID_LOWER_D0 = 2131362331;
    public static int ID_LOWER_E = 2131361915;
    public static int ID_LOWER_E0 = 2131362332;
    public static int ID_LOWER_F = 2131361916;
    public static int ID_LOWER_F0 = 2131362382;
    public static int ID_LOWER_G = 2131361962;
    public static int ID_LOWER_G0 = 2131362383;
    public static int ID_LOWER_H = 2131361963;
    public static int ID_LOWER_H0 = 2131362400;
    public static int ID_LOWER_I = 2131361976;
    public static int ID_LOWER_I0 = 2131362453;
    public static int ID_LOWER_J = 2131362021;
    public static int ID_LOWER_J0 = 2131362498;
    public static int ID_LOWER_K = 2131362037;
    public static int ID_LOWER_K0 = 2131362499;
    public static int ID_LOWER_L = 2131362038;
    public static int ID_LOWER_L0 = 2131362522;
    public static int ID_LOWER_M = 2131362118;
    public static int ID_LOWER_M0 = 2131362532;
    public static int ID_LOWER_N = 2131362148;
    public static int ID_LOWER_N0 = 2131362533;
    public static int ID_LOWER_O = 2131362154;
    public static int ID_LOWER_O0 = 2131362536;
    public static int ID_LOWER_P = 2131362159;
    public static int ID_LOWER_P0 = 2131362537;
    public static int ID_LOWER_Q = 2131362160;
    public static int ID_LOWER_Q0 = 2131362545;
    public static int ID_LOWER_R = 2131362161;
    public static int ID_LOWER_R0 = 2131362547;
    /**
     * From S onward the lowercase letters have no 0-suffixed partner, since the 0 forms stop at
     * ID_LOWER_R0.
     */
    public static int ID_LOWER_S = 2131362162;
    public static int ID_LOWER_T = 2131362173;
    public static int ID_LOWER_U = 2131362174;
    public static int ID_LOWER_V = 2131362175;
    public static int ID_LOWER_W = 2131362176;
    public static int ID_LOWER_X = 2131362177;
    public static int ID_LOWER_Y = 2131362178;
    public static int ID_LOWER_Z = 2131362179;

    /**
     * From here on, each value is read from R.id when the class is initialized. These fields
     * follow the generated ids, while the literals above stay as written.
     */
    public static int spinner_text = R.id.spinner_text;
    public static int song_number = R.id.song_number;
    public static int song_title = R.id.song_title;
    public static int search_reference = R.id.search_reference;
    public static int search_context = R.id.search_context;
    public static int listLayout = R.id.listLayout;
    public static int embedded_text_search = R.id.embedded_text_search;
    public static int search_text_entry = R.id.search_text_entry;
    public static int top_floater = R.id.top_floater;
    public static int pager = R.id.pager;
    public static int tabs = R.id.tabs;
    public static int song_list = R.id.song_list;
    /**
     * Some field names differ from the R.id names they copy, such as COVER_CONTAINER from
     * cover_container and, further down, bookTabs from book_tabs. The right-hand side names the id
     * actually used.
     */
    public static int COVER_CONTAINER = R.id.cover_container;
    public static int LIST_CONTAINER = R.id.list_container;
    public static int plans_content = R.id.plans_content;
    public static int plans_tabs = R.id.plans_tabs;
    public static int plans_list = R.id.plans_list;
    public static int layout_add_button = R.id.layout_add_button;
    public static int layout_pager = R.id.layout_pager;
    public static int layout_tabs = R.id.layout_tabs;
    public static int landatroTitle = R.id.landatroTitle;
    public static int landatroSearch = R.id.landatroSearch;
    public static int landatroList = R.id.landatroList;
    public static int landatroEmpty = R.id.landatroEmpty;
    public static int landatroTabs = R.id.landatroTabs;
    public static int bibleName = R.id.bibleName;
    public static int bibleDescription = R.id.bibleDescription;
    public static int languageName = R.id.languageName;
    public static int languageDescription = R.id.languageDescription;
    public static int CONTAINER = R.id.container;
    public static int WEB_CONTAINER = R.id.web_container;
    public static int image_preview = R.id.image_preview;
    public static int tab_layout = R.id.tab_layout;
    public static int view_pager = R.id.view_pager;
    public static int page_frame = R.id.page_frame;
    public static int page_content = R.id.page_content;
    public static int crop_image = R.id.crop_image;
    /**
     * viewPager, view_pager and pager copy three separately named R.id entries, so they are not
     * interchangeable.
     */
    public static int viewPager = R.id.viewPager;
    public static int bookTabs = R.id.book_tabs;
    public static int contentFrame = R.id.content_frame;
    public static int paneContainer = R.id.pane_container;
}
