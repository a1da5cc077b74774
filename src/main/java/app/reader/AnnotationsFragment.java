/*
 * Lists bookmarks, highlights or notes as an HTML page, one kind per fragment, and acts on the
 * links tapped in it. The kind comes from the "type" argument that newInstance sets. loadContent
 * loads the annotations, filters and sorts them by kind and sort order, numbers them by position
 * in annotationsById and renders the list. handleUrl maps "I-", "D-", "E-" and "S-" links back
 * through those numbers to open, delete, edit or share one annotation. The host activity must
 * implement OnAnnotationsListener.
 */
package app.reader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseArray;

import java.util.List;

import app.annotation.Annotation;
import app.annotation.AnnotationList;
import app.annotation.AnnotationManager;
import app.annotation.AnnotationSortOrder;
import app.annotation.AnnotationType;
import app.common.ContentWebView;
import app.common.ShareDialog;
import app.model2.Catalog;
import app.main.AnnotationStorage;
import app.publication.Bible;
import app.publication.Reference;
import app.util.StringUtils;

public class AnnotationsFragment extends ContentFragment {
    /**
     * Callbacks to the host activity for opening the note at a reference and for editing an
     * annotation.
     */
    public interface OnAnnotationsListener {
        void onOpenNote(Reference reference);
        void onEditAnnotation(Annotation annotation);
    }

    private OnAnnotationsListener listener;
    private AnnotationList annotations;
    private AnnotationType annotationType;
    private AnnotationManager annotationStore;
    private AnnotationSortOrder sortOrder = AnnotationSortOrder.DATE_MODIFIED;
    /**
     * Maps each annotation's position in the shown list to the annotation; the links in the page
     * carry these positions as ids.
     */
    private SparseArray annotationsById;

    /**
     * True when at least one Bible lacks the "bc-allow-long-press-select" feature, so a single
     * such Bible turns long-press selection off for the whole list; with no Bibles it returns
     * false.
     */
    private boolean anyBlocksLongPress() {
        for (Bible source : getBookSource().getBibles()) {
            if (!source.getConfig().hasFeature("bc-allow-long-press-select")) {
                return true;
            }
        }
        return false;
    }

    private void reloadAnnotations() {
        AnnotationStorage selectionTool = new AnnotationStorage(getAppState(), getBookSource());
        AnnotationList selectedAnnotations = selectionTool.loadAnnotations();
        // Filtering narrows the list to this fragment's kind and applies the current sort order
        // before positions are assigned.
        annotations = annotationStore.filterAnnotations(selectedAnnotations, getAnnotationType(), getSortOrder());
        rebuildIndex();
    }

    public static AnnotationsFragment newInstance(AnnotationType type) {
        AnnotationsFragment fragment = new AnnotationsFragment();

        Bundle arguments = new Bundle();
        arguments.putString("type", type.getName());
        fragment.setArguments(arguments);

        return fragment;
    }

    private void addShareExtras(ShareDialog dialog) {
        Catalog properties = getBookSource().getSettings().getProperties();
        dialog.setEmail(properties.getValue("annotation-share-email"));
        dialog.setSubject(properties.getValue("annotation-share-subject"));
    }

    private void shareAnnotation(Annotation note) {
        String content = annotationStore.getShareText(note, false);
        if (StringUtils.isNotEmpty(content)) {
            ShareDialog dialog = new ShareDialog(getActivity(), getBookSource());
            addShareExtras(dialog);
            dialog.shareText(getLocalizedString("Share_Via"), content);
        }
    }

    ////////////////////////////////////
    // Annotation Retrieval and Maintenance
    ////////////////////////////////////
    private void refreshAnnotations() {
        // Re-sorts the list already in memory without reloading from storage, then renumbers so
        // positions follow the new order.
        annotationStore.sortAnnotations(annotations, getSortOrder());
        rebuildIndex();
    }

    private void rebuildIndex() {
        // A fresh map each time, so ids from an earlier order don't linger; after a sort the first
        // annotation gets id 0, and the page has to be rendered again (setSortOrder does this) for
        // its links to match.
        annotationsById = new SparseArray();
        int index = 0;
        for (Object anAnnotation : annotations) {
            Annotation annotation = (Annotation) anAnnotation;
            annotationsById.put(index++, annotation);
        }
    }

    private void deleteAnnotation(Annotation annotation) {
        Activity a = getActivity();
        // With no activity nothing is deleted, neither from storage nor from the list.
        if (a != null) {
            AnnotationStorage selectionTool = new AnnotationStorage(a, getBookSource());
            selectionTool.deleteAnnotation(annotation);
            annotations.remove(annotation);
        }
    }

    ////////////////////////////////////
    // Annotation list content
    ////////////////////////////////////
    private void pushAnnotationsToViewer() {
        String html = annotationStore.buildListHtml(annotations, annotationType);
        getWebView().loadHtml(html);
    }

    public AnnotationType getAnnotationType() {
        // Read once from the arguments and then cached, so the arguments must hold the "type" that
        // newInstance puts there.
        if (annotationType == null) {
            String type = getArguments().getString("type");
            annotationType = AnnotationType.fromName(type);
        }
        return annotationType;
    }

    ////////////////////////////////////
    // Options used by the host menu
    ////////////////////////////////////
    public void exportAnnotations() {
        // Export layout: app name, then the version line, then the annotation lines, then an empty
        // line; lines [a, b] join to "name\r\nversion\r\na\r\nb\r\n", so the file ends with a line
        // break.
        List<String>lines = annotationStore.getExportLines(annotations, false);
        lines.add(0, bookSource.getAppName());
        lines.add(1, String.format(getLocalizedString("Version_Number"), bookSource.getVersionName()));
        lines.add("");
        String content = StringUtils.join(lines, "\r\n");

        ShareDialog dialog = new ShareDialog(getActivity(), getBookSource());
        addShareExtras(dialog);
        dialog.shareTextAsFile(getLocalizedString("Share_Via"), content, "annotations.txt");
    }

    private AnnotationSortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(AnnotationSortOrder order) {
        sortOrder = order;
        // Re-sorting and renumbering happen before rendering, so the new page's ids point at the
        // right annotations.
        refreshAnnotations();
        pushAnnotationsToViewer();
    }

    ////////////////////////////////////
    // ContentFragment methods
    ////////////////////////////////////
    @Override
    public int getMenuId() {
        // Kinds other than the three listed return 0.
        int code = 0;
        switch (getAnnotationType()) {
            case BOOKMARK:
                code = 60;
                break;
            case HIGHLIGHT:
                code = 61;
                break;
            case NOTE:
                code = 62;
                break;
        }
        return code;
    }

    @Override
    protected void loadContent() {
        ContentWebView contentWebView = getWebView();
        contentWebView.initialize();
        if (anyBlocksLongPress()) {
            contentWebView.disableLongPressSelection();
        }
        // The manager has to be set before reloadAnnotations, which filters and sorts through it.
        annotationStore = getDocumentTools().getAnnotationManager();
        reloadAnnotations();
        pushAnnotationsToViewer();
    }

    @Override
    protected Rect getPadding() {
        return new Rect(1, 3, 1, 3);
    }

    @Override
    protected void handleUrl(String url) {
        String normalizedUrl = StringUtils.normalize(url);
        if (normalizedUrl.startsWith("I-")) {
            // Ids are positions from rebuildIndex; an id with no entry, such as one already
            // deleted, is ignored.
            int id = StringUtils.toInt(normalizedUrl.substring(2));
            Annotation annotation = (Annotation) annotationsById.get(id);
            if (annotation != null) {
                listener.onOpenNote(annotation.getReference());
            }
        } else if (normalizedUrl.startsWith("D-")) {
            int id = StringUtils.toInt(normalizedUrl.substring(2));
            Annotation annotation = (Annotation) annotationsById.get(id);
            if (annotation != null) {
                // Only this entry leaves the map and nothing is renumbered, so the remaining ids
                // still match the links already in the page; the script then hides the matching
                // item instead of rendering the page again.
                annotationsById.remove(id);
                deleteAnnotation(annotation);
                String javaScript = "hideAnnotation(" + id + ")";
                getWebView().runJavaScript(javaScript);
            }
        } else if (normalizedUrl.startsWith("E-")) {
            int id = StringUtils.toInt(normalizedUrl.substring(2));
            Annotation annotation = (Annotation) annotationsById.get(id);
            if (annotation != null) {
                listener.onEditAnnotation(annotation);
            }
        } else if (normalizedUrl.startsWith("S-")) {
            int id = StringUtils.toInt(normalizedUrl.substring(2));
            Annotation annotation = (Annotation) annotationsById.get(id);
            if (annotation != null) {
                shareAnnotation(annotation);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity a = (Activity) context;

            // This makes sure that the container activity has implemented
            // the callback interface. If not, it throws an exception.
            try {
                listener = (OnAnnotationsListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a + " must implement OnAnnotationsListener");
            }
        }
    }
}
