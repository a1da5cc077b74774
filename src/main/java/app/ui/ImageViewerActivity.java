/*
 * Shows one image from the app's assets full screen in a TouchImageView, with a half-transparent
 * overlay that holds a close button and a hide button. onCreate inflates the layout, sets up
 * edge-to-edge drawing, loads the bitmap named by the "image-filename" extra, then builds the
 * overlay and shows or hides it from the "fullscreen" extra, which is true when absent. A
 * confirmed single tap toggles the overlay. Hiding it also hides the system bars and action bar,
 * and showing it restores them. The overlay's insets listener keeps its margin, side padding and a
 * status-bar spacer matched to the current system bars.
 */
package app.ui;

import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.activity.EdgeToEdge;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.IOException;
import java.io.InputStream;

import app.main.BaseActivity;
import app.util.BitmapUtil;
import app.util.StringUtils;
import org.renvaren.app.android.common.components.TouchImageView;

public abstract class ImageViewerActivity extends BaseActivity {

	/**
	 * Set only by setupOverlay, so the show, hide and toggle methods must not run before it.
	 */
	private RelativeLayout overlayLayout;

	private Bitmap loadBitmapFromAssets(String filename) {
		AssetManager assets = getAssets();
		InputStream stream = null;
		try {
			if (filename.startsWith("file:///android_asset/")) {
				filename = filename.substring(22);
			}
			stream = assets.open(filename);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return BitmapFactory.decodeStream(stream);
	}

	private void hideOverlay() {
		hideSystemUi();
		hideActionBar();
		overlayLayout.setVisibility(View.INVISIBLE);
		// Re-runs the insets listener so margin, padding and spacer follow the system bars that
		// were just hidden.
		ViewCompat.requestApplyInsets(overlayLayout);
	}

	private void setupOverlay() {
		overlayLayout = (RelativeLayout) findViewById(NavIds.overlay);
		View statusBarSpacer = findViewById(NavIds.statusBarSpacer);
		// Alpha 128 of 255 gives a roughly half-transparent black behind the buttons.
		overlayLayout.setBackground(new ColorDrawable(Color.argb(128, 0, 0, 0)));
		setupButton(NavIds.closeButton, DrawableId.closeIcon);
		setupButton(NavIds.toggleButton, DrawableId.toggleIcon);

		// With decor fitting turned off in configureWindow, the overlay receives raw system-bar
		// insets here and must position itself.
		ViewCompat.setOnApplyWindowInsetsListener(overlayLayout, new OnApplyWindowInsetsListener() {
			@Override
			public WindowInsetsCompat onApplyWindowInsets(View v,
			                                              WindowInsetsCompat insets) {
				Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
				int topInset = systemBars.top;
				int leftInset = systemBars.left;
				int rightInset = systemBars.right;
				v.setPadding(leftInset, v.getPaddingTop(), rightInset, v.getPaddingBottom());

				// Apply top inset as margin
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
				// Layout params are reassigned only on change, which avoids requesting a new
				// layout on every inset pass with equal values.
				if (mlp.topMargin != topInset) {
					mlp.topMargin = topInset;
					v.setLayoutParams(mlp);
				}

				// The spacer height tracks the status-bar inset, so the overlay content below it
				// starts under the status bar.
				ViewGroup.LayoutParams spacerParams = statusBarSpacer.getLayoutParams();
				if (spacerParams.height != topInset) {
					spacerParams.height = topInset;
					statusBarSpacer.setLayoutParams(spacerParams);
				}

				return insets;
			}
		});
	}

	private void showOverlay() {
		showSystemUi();
		showActionBar();
		overlayLayout.setVisibility(View.VISIBLE);
		ViewCompat.requestApplyInsets(overlayLayout);
	}

	private void toggleOverlay() {
		// Anything other than VISIBLE, including the INVISIBLE set by hideOverlay, counts as
		// hidden, so the next toggle shows the overlay.
		if (overlayLayout.getVisibility() == View.VISIBLE) {
			hideOverlay();
		} else {
			showOverlay();
		}
	}

	private void setupButton(int id, int iconId) {
		Drawable icon = ResourcesCompat.getDrawable(getResources(), iconId, null);
		icon = BitmapUtil.tintDrawable(icon, Color.WHITE);
		ImageButton btn = (ImageButton) findViewById(id);
		btn.setImageDrawable(icon);
		// Reads the theme's selectableItemBackground so the tinted icon button gets the standard
		// touch feedback, then recycles the TypedArray.
		int[] attrs = new int[]{android.R.attr.selectableItemBackground};
		TypedArray ta = obtainStyledAttributes(attrs);
		int bgResId = ta.getResourceId(0, 0);
		btn.setBackgroundResource(bgResId);
		ta.recycle();
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One listener serves both buttons: the close button ends the activity, and any
				// other button only hides the overlay.
				if (v.getId() == NavIds.closeButton) {
					finish();
				} else {
					hideOverlay();
				}
			}
		});
	}

	@SuppressWarnings("deprecation")
	protected void configureWindow(View decorView) {
		Window window = getWindow();
		// Content draws behind the system bars, and the overlay insets listener compensates.
		WindowCompat.setDecorFitsSystemWindows(window, false);

		// Make the system bars transparent below API 35
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			// Bar colours are set transparent only below API 35.
			window.setStatusBarColor(Color.TRANSPARENT);
			window.setNavigationBarColor(Color.TRANSPARENT);
		}

		// False asks for light status-bar icons, which suit the black background.
		WindowInsetsControllerCompat controller =
				WindowCompat.getInsetsController(getWindow(), decorView);
		// Light status bar content on the dark background
		controller.setAppearanceLightStatusBars(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Edge-to-edge is enabled before super.onCreate and before setContentView.
		EdgeToEdge.enable(this);

		super.onCreate(savedInstanceState);

		LayoutInflater layoutInflater = getLayoutInflater();
		View rootView = layoutInflater.inflate(LayoutId.imageViewer, null);
		// The content view must be set before configureWindow receives the root and before any
		// findViewById call.
		setContentView(rootView);

		configureWindow(rootView);

		rootView.setBackgroundColor(Color.BLACK);

		TouchImageView tiv = (TouchImageView) rootView.findViewById(NavIds.imageView);
		tiv.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				toggleOverlay();
				// Returning false leaves the tap unconsumed by this listener.
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}
		});

		// Without extras, the image stays empty and the viewer opens full screen.
		boolean fullscreen = true;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String filename = extras.getString("image-filename");
			fullscreen = extras.getBoolean("fullscreen", true);
			if (StringUtils.isNotEmpty(filename)) {
				tiv.setImageBitmap(loadBitmapFromAssets(filename));
			}
		}

		// Must run before hideOverlay or showOverlay, which use overlayLayout.
		setupOverlay();

		if (fullscreen) {
			hideOverlay();
		} else {
			showOverlay();
		}
	}
}
