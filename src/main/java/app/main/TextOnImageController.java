/*
 * Drives the text-on-image screens of a MainActivity. The start methods put a
 * ReferenceTextFragment under the tag Edit_Text_On_Image, or a TextOnImageFragment under
 * Text_On_Image, and set the activity's screen type. The other methods find the fragment again by
 * that tag and pass it crop results, edited text, or save and share requests. Saving and sharing
 * offer a menu with a video choice only when the active chapter has audio, the fragment has a
 * reference and the text-on-image-video feature is on; otherwise they act on the image at once.
 */
package app.main;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.util.LocalizedStrings;

import app.booklist.ChapterHtmlRenderer;
import app.html.OutputFormat;
import app.menu.ShareMenu;
import app.model2.PassageRange;
import app.pages.ShareMenuHost;
import app.publication.Bible;
import app.publication.Chapter;
import app.publication.Publication;
import app.publication.Reference;
import app.publication.ScriptureReader;
import app.reader.ReferenceTextFragment;
import app.reader.TextOnImageFragment;
import app.ui.DrawableId;

public class TextOnImageController {

    /**
     * The controller keeps no state of its own; every lookup goes through this activity and its
     * fragment manager.
     */
    private final MainActivity activity;

    TextOnImageController(MainActivity activity) {
        this.activity = activity;
    }

    private ScriptureReader getSessionState() {
        return activity.getLibrary();
    }

    private String translate(String translationKey) {
        return LocalizedStrings.INSTANCE.translate(translationKey);
    }

    /**
     * Returns null when no fragment has the tag or the fragment is of another type. Every caller
     * here checks for null, so their actions do nothing once the image screen is gone.
     */
    @Nullable
    TextOnImageFragment findTextOnImageFragment() {
        Fragment existing = activity.getSupportFragmentManager()
                .findFragmentByTag("Text_On_Image");
        return existing instanceof TextOnImageFragment ? (TextOnImageFragment) existing : null;
    }

    void onImageChosen(@Nullable String currentImagePath) {
        activity.showCropImage(currentImagePath);
    }

    void onImageCropped(@Nullable String imagePath) {
        TextOnImageFragment fragment = findTextOnImageFragment();
        if (fragment != null) {
            fragment.setImagePath(imagePath);
        }
    }

    /**
     * Does nothing unless the edit fragment is present. When it is, the activity navigates back
     * even if no image fragment is there to receive the text.
     */
    void finishEdit() {
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag("Edit_Text_On_Image");
        if (fragment instanceof ReferenceTextFragment) {
            ReferenceTextFragment refFragment = (ReferenceTextFragment) fragment;
            String text = refFragment.extractReference();
            String reference = refFragment.getReferenceText();
            TextOnImageFragment imageFragment = findTextOnImageFragment();
            if (imageFragment != null) {
                imageFragment.setText(text, reference);
            }
            activity.navigateBack();
        }
    }

    void edit() {
        TextOnImageFragment fragment = findTextOnImageFragment();
        if (fragment != null) {
            Chapter chapter = getSessionState().getActiveChapter();
            boolean hasSpeakers = chapter != null && chapter.hasAudio();
            boolean hasReference = fragment.hasReference();
            // For example, a chapter with audio, a fragment with a reference and the feature
            // turned on bring up the save menu. A null chapter, or one without audio, saves the
            // image at once.
            boolean showVideo = hasSpeakers && hasReference && activity.isFeatureEnabled("text-on-image-video");
            if (!showVideo) {
                // Save the image directly.
                fragment.saveImage();
                return;
            }
            ShareMenuHost menuHost = activity.getPanelManager();
            // With no panel manager, the menu is not shown and the image is not saved either.
            if (menuHost != null) {
                ShareMenu menu = new ShareMenu();
                menu.addItem(202, ShareIconIds.ICON_LOWER_S,
                        translate("Text_On_Image_Save_Image"));
                menu.addItem(203, DrawableId.ICON_VIDEO,
                        translate("Text_On_Image_Save_Video"));
                menuHost.showAnchoredMenu(menu, 0, null, true);
            }
        }
    }

    void share() {
        TextOnImageFragment fragment = findTextOnImageFragment();
        if (fragment != null) {
            Chapter chapter = getSessionState().getActiveChapter();
            boolean hasSpeakers = chapter != null && chapter.hasAudio();
            boolean hasReference = fragment.hasReference();
            boolean showVideo = hasSpeakers && hasReference && activity.isFeatureEnabled("text-on-image-video");
            if (!showVideo) {
                // Share the image directly.
                fragment.shareImage();
                return;
            }
            ShareMenuHost menuHost = activity.getPanelManager();
            if (menuHost != null) {
                ShareMenu menu = new ShareMenu();
                // The share items use ids 200 and 201, and the save items in edit use 202 and 203,
                // so the four choices never share an id.
                menu.addItem(200, ShareIconIds.ICON_LOWER_S,
                        translate("Share_Image"));
                menu.addItem(201, DrawableId.ICON_VIDEO,
                        translate("Share_Video"));
                menuHost.showAnchoredMenu(menu, 0, null, true);
            }
        }
    }

    void startWithText(Bible bible, Publication publication, String text, String reference) {
        ReferenceTextFragment fragment = ReferenceTextFragment.newInstance(text, reference);
        // This is the tag that finishEdit looks up. Screen type 77 is set for this editor, unlike
        // 75 for the image screen.
        activity.showFragment(fragment, "Edit_Text_On_Image");
        activity.setScreenType(77);
        activity.updateActionBar();
    }

    void startWithReference(Reference reference, String text, String citation) {
        // The text goes through ImageTextFormatter.format before the fragment gets it.
        // startWithSelection does the same and also hands over the footnotes range.
        TextOnImageFragment fragment = TextOnImageFragment.newInstance(reference, ImageTextFormatter.format(text), citation);
        activity.showFragment(fragment, "Text_On_Image");
        activity.setScreenType(75);
        activity.updateActionBar();
    }

    void startWithSelection(Reference reference, String text, String citation,
                                     PassageRange footnotes) {
        TextOnImageFragment fragment = TextOnImageFragment.newInstanceWithSettings(reference, ImageTextFormatter.format(text), citation,
                footnotes);
        activity.showFragment(fragment, "Text_On_Image");
        activity.setScreenType(75);
        activity.updateActionBar();
    }

    void startFromNotification() {
        // Returns early, doing nothing, while the activity reports its library as not loaded.
        if (!activity.isLibraryLoaded()) {
            return;
        }
        activity.setupToolbar();
        activity.closePanels();
        Reference reference = activity.getNotificationReference(activity.getIntent());
        // The Bible and publication come from the reference when it carries their ids; otherwise
        // they are the current Bible and its default publication.
        Bible bible = reference.hasBibleId() ?
                getSessionState().getCollection(reference.getBibleId()) : getSessionState().getCurrentBible();
        Publication publication = reference.hasPublicationId() ?
                bible.getPublication(reference.getPublicationId()) : bible.getDefaultPublication();
        activity.prepareBook(publication);
        getSessionState().setCurrentChapter(publication);
        // A null publication gives a null chapter, which is still passed to setSelection and
        // setCurrentPage.
        Chapter chapter = publication != null ? publication.getChapter(reference.getChapterId()) : null;
        activity.getNavigator().setSelection(bible, publication, chapter, false);
        getSessionState().setCurrentPage(chapter);
        String referenceText = getSessionState().formatReference(bible, reference);
        ChapterHtmlRenderer renderer = new ChapterHtmlRenderer(getSessionState(), OutputFormat.APP);
        String text = ImageTextFormatter.format(renderer.renderElementText(bible, reference));
        activity.closePanels();
        TextOnImageFragment fragment = TextOnImageFragment.newInstance(reference, text, referenceText);
        // The fragment is added to the content container with a direct transaction instead of
        // showFragment. FragmentTransaction.add leaves whatever is already in that container in
        // place.
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(activity.getContentContainerId(), fragment, "Text_On_Image");
        transaction.commit();
        activity.setScreenType(75);
    }
}
