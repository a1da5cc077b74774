package app.audiobook.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.common.DialogButton;
import app.main.R;
import app.model2.DialogAction;
import app.model2.ProgressStyle;

/** A ProgressDialog hands each press and each progress step to its spec's listener. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProgressDialogTest {
    private AppCompatActivity activity;
    private final List<Object> heard = new ArrayList<>();

    @Before
    public void setUp() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
    }

    private ProgressDialog show(ProgressDialogSpec spec) {
        ProgressDialog dialog = ProgressDialog.newInstance(spec);
        dialog.show(activity.getSupportFragmentManager(), "progress");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private void press(ProgressDialog dialog, int which) {
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void actionPressReachesAListenerThatOnlyHandlesButtonClicks() {
        ProgressDialogSpec spec = new ProgressDialogSpec("Audio", "Download now?");
        spec.setYesNo();
        spec.setListener(new DialogListener() {
            @Override
            public void onButtonClick(ProgressDialog dialog, DialogAction action) {
                heard.add(action);
            }
        });

        press(show(spec), DialogInterface.BUTTON_POSITIVE);

        assertEquals(List.of(DialogAction.YES), heard);
    }

    @Test
    public void fixedButtonPressReachesOnButtonClicked() {
        ProgressDialogSpec spec = new ProgressDialogSpec("Layout", "Apply the changes?");
        spec.useYesNoButtons();
        spec.setListener(new DialogListener() {
            @Override
            public void onButtonClicked(ProgressDialog dialog, DialogButton button) {
                heard.add(button);
            }
        });

        press(show(spec), DialogInterface.BUTTON_NEGATIVE);

        assertEquals(List.of(DialogButton.NO), heard);
    }

    @Test
    public void progressStepIsShownAsPercentByDefault() {
        ProgressDialogSpec spec = new ProgressDialogSpec("Downloading", "John 1");
        spec.setStyle(ProgressStyle.DETERMINATE);
        spec.setActions(List.of(DialogAction.CANCEL));
        spec.setListener(new DialogListener() {
            @Override
            public void onProgressChanged(ProgressDialog dialog, int progress, boolean fromUser) {
                heard.add(progress);
                DialogListenerDefaults.onProgressChanged(this, dialog, progress, fromUser);
            }
        });
        ProgressDialog dialog = show(spec);

        dialog.setProgress(42);

        assertEquals(List.of(42), heard);
        ArrayList<View> shown = new ArrayList<>();
        dialog.getDialog().getWindow().getDecorView().findViewsWithText(shown, "42%", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
    }
}
