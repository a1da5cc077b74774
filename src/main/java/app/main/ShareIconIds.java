/*
 * Holds drawable id values as reassignable public static int fields: letter-named literals first,
 * then named fields copied from R.drawable. TextOnImageController reads ICON_LOWER_S from here for
 * the save-image and share-image items of its menus. No field is final, so values are read at run
 * time and cannot be used as switch labels.
 */
package app.main;

public abstract class ShareIconIds {
    /**
     * The uppercase literals rise from 2131231023 to 2131231089 with gaps, for example ICON_C at
     * 2131231025 followed by ICON_D at 2131231029.
     */
    public static int ICON_A = 2131231023;
    public static int ICON_B = 2131231024;
    public static int ICON_C = 2131231025;
    public static int ICON_D = 2131231029;
    public static int ICON_E = 2131231030;
    public static int ICON_F = 2131231038;
    public static int ICON_G = 2131231060;
    public static int ICON_H = 2131231061;
    public static int ICON_I = 2131231062;
    public static int ICON_J = 2131231063;
    public static int ICON_K = 2131231065;
    public static int ICON_L = 2131231066;
    public static int ICON_M = 2131231067;
    public static int ICON_N = 2131231068;
    public static int ICON_O = 2131231069;
    public static int ICON_P = 2131231070;
    public static int ICON_Q = 2131231075;
    public static int ICON_R = 2131231076;
    public static int ICON_S = 2131231078;
    public static int ICON_T = 2131231079;
    public static int ICON_U = 2131231080;
    public static int ICON_V = 2131231081;
    public static int ICON_W = 2131231082;
    public static int ICON_X = 2131231083;
    public static int ICON_Y = 2131231086;
    public static int ICON_Z = 2131231089;

    /**
     * The lowercase literals run from 2131230967 to 2131231022, all below ICON_A, and also rise
     * with gaps. ICON_LOWER_Z at 2131231022 sits just under ICON_A at 2131231023.
     */
    public static int ICON_LOWER_A = 2131230967;
    public static int ICON_LOWER_B = 2131230969;
    public static int ICON_LOWER_C = 2131230970;
    public static int ICON_LOWER_D = 2131230971;
    public static int ICON_LOWER_E = 2131230972;
    public static int ICON_LOWER_F = 2131230973;
    public static int ICON_LOWER_G = 2131230988;
    public static int ICON_LOWER_H = 2131230990;
    public static int ICON_LOWER_I = 2131230997;
    public static int ICON_LOWER_J = 2131230998;
    public static int ICON_LOWER_K = 2131231000;
    public static int ICON_LOWER_L = 2131231001;
    public static int ICON_LOWER_M = 2131231002;
    public static int ICON_LOWER_N = 2131231003;
    public static int ICON_LOWER_O = 2131231004;
    public static int ICON_LOWER_P = 2131231005;
    public static int ICON_LOWER_Q = 2131231007;
    public static int ICON_LOWER_R = 2131231009;
    public static int ICON_LOWER_S = 2131231013;
    public static int ICON_LOWER_T = 2131231014;
    public static int ICON_LOWER_U = 2131231016;
    public static int ICON_LOWER_V = 2131231018;
    public static int ICON_LOWER_W = 2131231019;
    public static int ICON_LOWER_X = 2131231020;
    public static int ICON_LOWER_Y = 2131231021;
    public static int ICON_LOWER_Z = 2131231022;

    /**
     * The three 0-suffixed literals, from 2131231090 to 2131231251, lie above every other literal
     * here, so no two literal fields in the class share a value.
     */
    public static int ICON_LOWER_A0 = 2131231090;
    public static int ICON_LOWER_B0 = 2131231226;
    public static int ICON_LOWER_C0 = 2131231251;

    /**
     * The named fields are read from R.drawable when the class is initialized, and most use the
     * drawable's own name as the field name.
     */
    public static int ic_audio_timer = R.drawable.ic_audio_timer;
    public static int ic_audio_speed = R.drawable.ic_audio_speed;
    public static int ic_no_background = R.drawable.ic_no_background;
    /**
     * IMAGE and ic_image both copy R.drawable.ic_image, so they hold the same value unless one of
     * them is reassigned.
     */
    public static int IMAGE = R.drawable.ic_image;
    public static int ic_image = R.drawable.ic_image;
    /**
     * Several icons come as a plain entry and a _dark entry, each copying its own R.drawable name,
     * so the caller picks which of the pair to use.
     */
    public static int ic_single_pane = R.drawable.ic_single_pane;
    public static int ic_single_pane_dark = R.drawable.ic_single_pane_dark;
    public static int ic_two_pane = R.drawable.ic_two_pane;
    public static int ic_two_pane_dark = R.drawable.ic_two_pane_dark;
    public static int ic_verse_by_verse = R.drawable.ic_verse_by_verse;
    public static int ic_verse_by_verse_dark = R.drawable.ic_verse_by_verse_dark;
    public static int ic_letter_spacing = R.drawable.ic_letter_spacing;
    public static int ic_align_center = R.drawable.ic_align_center;
    public static int ic_align_left = R.drawable.ic_align_left;
    public static int ic_align_right = R.drawable.ic_align_right;
    public static int ic_text_width = R.drawable.ic_text_width;
    public static int ic_text_color = R.drawable.ic_text_color;
    public static int ic_opacity = R.drawable.ic_opacity;
    public static int ic_highlight = R.drawable.ic_highlight;
    public static int ic_brightness = R.drawable.ic_brightness;
    public static int ic_contrast = R.drawable.ic_contrast;
    public static int ic_saturation = R.drawable.ic_saturation;
    public static int ic_shadow = R.drawable.ic_shadow;
    public static int ic_shadow_size = R.drawable.ic_shadow_size;
    public static int ic_blur = R.drawable.ic_blur;
    public static int ic_reference = R.drawable.ic_reference;
    public static int ic_bold = R.drawable.ic_bold;
    public static int ic_italic = R.drawable.ic_italic;
    public static int ic_no_shadow = R.drawable.ic_no_shadow;
    public static int ic_glow = R.drawable.ic_glow;
    public static int ic_uppercase = R.drawable.ic_uppercase;
    public static int ic_lowercase = R.drawable.ic_lowercase;
}
