/*
 * Builds the share page: an icon whose tint follows the action-bar colour, followed by up to three
 * buttons whose presence is decided by flags in the app definition. Each button opens a
 * ShareDialog for the app link, the download link or the APK file. Before that, it logs an
 * analytics share event when book defaults are enabled. Button and icon colours come from the
 * "ui.share.button" and "ui.bar.action" styles, and refreshStyle reapplies them to an existing
 * view.
 */
package app.audiobook.ui;

import app.builder.AppContext;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

import org.renvaren.app.lib.common.analytics.AnalyticsEventShareApp;

import app.ui.NavIds;
import app.ui.DrawableId;
import app.ui.LayoutId;
import app.ui.MediaController;
import app.ui.PermissionHelper;
import app.util.Permission;
import app.util.StringUtils;
import app.util.BitmapUtil;
import app.util.ColorUtils2;
import app.common.ShareDialog;

public class ShareFragment extends ShareBaseFragment
{
	/**
	 * Kept so refreshStyle can retint the icon created in onCreateView; it is null before the view
	 * exists, which styleIcon tolerates.
	 */
	private ImageView iconView;
	
	private void shareLink()
	{
		ShareDialog dialog = new ShareDialog(this.getActivity(), this.getAppRoot());
		this.trackShare("share-link");
		dialog.shareAppLink();
	}

	private void shareDownloadLink()
	{
		ShareDialog dialog = new ShareDialog(this.getActivity(), this.getAppRoot());
		this.trackShare("share-download-link");
		dialog.shareDownloadLink();
	}

	private void trackShare(String shareType)
	{
		AppContext context = this.getAppRoot();
		// Nothing is logged or sent to analytics unless book defaults are enabled; the callers
		// still go ahead with the share either way.
		if (context.getAppDefinition().getBookDefaults().isEnabled())
		{
			String appName = context.getAppName();
			String appVersion = context.getVersionName();
			Log.i("AB-Analytics", String.format("SharingManager::TrackShare: type=%s, name=%s, version=%s", shareType, appName, appVersion));
			AnalyticsEventShareApp event = new AnalyticsEventShareApp();
			event.withAttribute("shareAppName", appName).withAttribute("shareAppVersion",  appVersion).withAttribute("shareType", shareType);
			this.getHostApp().getAnalytics().trackShareApp(event);
		}
	}
	
	/**
	 * Walks the whole view tree recursively and restyles every Button it finds, including any from
	 * the inflated layout, not only those made by createShareButton.
	 */
	private void styleButtons(View container)
	{
		if (container instanceof Button)
			this.styleButton((Button)container);
		else if (container instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup)container;
			for (int childIndex=0; childIndex < group.getChildCount(); childIndex++)
			{
				this.styleButtons(group.getChildAt(childIndex));
			}
		}
	}
	
	private void styleButton(Button shareButton)
	{
		// Falls back to a white background with black text when the style defines no colours.
		int buttonColor = this.getColorOr("ui.share.button", "background-color", Color.WHITE);
		int textColor = this.getColorOr("ui.share.button", "color", Color.BLACK);
		
		// Button
		GradientDrawable buttonDrawable = new GradientDrawable();
		buttonDrawable.setCornerRadius(this.dpToPx(2));
		buttonDrawable.setColor(buttonColor);
		shareButton.setBackground(buttonDrawable);
		shareButton.setTextColor(textColor);
	}

	
	private void styleIcon(ImageView target)
	{
		if (target != null)
		{
			// Both colours are reduced to an integer hue; the tint shifts the tintable icon by the
			// difference between the action-bar hue and this default hue.
			int defaultColor = (int)BitmapUtil.getHue(Color.rgb(0x2D, 0x4E, 0x6B));	//#2D4E6B
			int actionBarColor = (int)BitmapUtil.getHue(this.getColor("ui.bar.action", "background-color"));
			// A hue that truncates to 0 selects the untinted icon and removes any earlier filter,
			// so refreshStyle can switch between the two.
			if (actionBarColor > 0)
			{
				// Tint the icon by the hue difference
				target.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), DrawableId.shareIconTintable, null));
				target.setColorFilter(ColorUtils2.adjustColor(0, 0, 0, actionBarColor - defaultColor));
			}
			else
			{
				// Plain icon without tint
				target.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), DrawableId.shareIcon, null));
				target.clearColorFilter();
			}
		}
	}

	/**
	 * Buttons are inserted from offset upward, incrementing after each one, so the enabled buttons
	 * keep the fixed order link, download link, APK file right after the icon.
	 */
	private void addShareButtons(LinearLayout container, int offset)
	{
		// Set up the typeface
		Typeface shareFont = this.loadTypeface(this.getAppRoot(), "ui.share.button");
		
		if (this.getAppRoot().getAppDefinition().isEnabled("share-app-link"))
		{
			Button shareLink = this.createShareButton();
			shareLink.setText(this.getShareLabel("Share_App_Link"));
			shareLink.setTypeface(shareFont);
			container.addView(shareLink, offset++);
			shareLink.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Goes through the static helper to reach the private share method from the
					// anonymous listener.
					shareLinkFrom(ShareFragment.this);
				}
			});
		}

		if (this.getAppRoot().getAppDefinition().isEnabled("share-download-app-link"))
		{
			Button shareDownloadButton = this.createShareButton();
			shareDownloadButton.setText(this.getShareLabel("Share_Apk_Link"));
			shareDownloadButton.setTypeface(shareFont);
			container.addView(shareDownloadButton, offset++);
			shareDownloadButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					shareDownloadFrom(ShareFragment.this);
				}
			});
		}
		
		if (this.getAppRoot().getAppDefinition().isEnabled("share-apk-file"))
		{
			Button shareApp = this.createShareButton();
			shareApp.setText(this.getShareLabel("Share_Apk_File"));
			shareApp.setTypeface(shareFont);
			container.addView(shareApp, offset++);
			shareApp.setOnClickListener(new View.OnClickListener()
			{	
				@Override
				public void onClick(View arg0)
				{
					ShareFragment.this.shareFile();
				}
			});
		}
	}

	private Button createShareButton()
	{
		Button button = new Button(this.getActivity());
		// Create a layout for the button in the container
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));	//all side standard margin
		layoutParams.gravity = Gravity.CENTER;
		button.setLayoutParams(layoutParams);

		button.setPadding(dpToPx(16), dpToPx(4), dpToPx(16), dpToPx(4));	// Buttons often use larger horizontal padding
		button.setGravity(Gravity.CENTER);

		// Apply style (background drawable, text color)
		this.styleButton(button);
		
		// Make sure all caps is turned off 
		button.setAllCaps(false);
		// Text size is given in scaled pixels so it follows the user's font size setting.
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		return button;
	}

	private ImageView createIconView()
	{
		// With a screen height of 2000 px this is 120 px. Wide screens use it for all four margins
		// and let the icon size itself. Other screens use 16 dp vertical margins and fix the
		// height at a third of the screen width, for example 360 px for a width of 1080.
		int horizPadding = (int)(this.getScreenHeight() * 0.06);

		int iconHeight;
		int horizMargin;
		int vertMargin;
		if (this.isWideScreen())
		{
			horizMargin = horizPadding;
			vertMargin = horizPadding;
			iconHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
		}
		else
		{
			horizMargin = horizPadding;
			vertMargin = dpToPx(16);
			iconHeight = (this.getScreenWidth() / 3);
		}
		
		ImageView target = new ImageView(this.getActivity());
		
		// Create a layout for the button in the container
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, iconHeight);
		layoutParams.setMargins(horizMargin, vertMargin, horizMargin, vertMargin);
		layoutParams.gravity = Gravity.CENTER;
		target.setLayoutParams(layoutParams);
		// Lets the image keep its aspect ratio inside the fixed height.
		target.setAdjustViewBounds(true);

		// Apply styles
		this.styleIcon(target);

		return target;
	}

	private String getShareLabel(String terminology)
	{
		String buttonText= this.localize(terminology);
		String transformStyle = this.getAppRoot().getAppDefinition().getStyleProperty("ui.share.button", "text-transform");
		if (StringUtils.isNotEmpty(transformStyle))
		{
			// Only the values uppercase and lowercase, in any letter case, change the label;
			// anything else leaves the localized text as is.
			if (transformStyle.equalsIgnoreCase("uppercase"))
				buttonText = buttonText.toUpperCase();
			else if (transformStyle.equalsIgnoreCase("lowercase"))
				buttonText = buttonText.toLowerCase();
		}
		return buttonText;
	}

	public void shareFile()
	{
		// Send
		if (!MediaController.isMediaReady())
		{
			// The write permission is checked only when media isn't ready. If it is missing, the
			// request is made with code 203 and the method returns without sharing, so sharing has
			// to be started again after the grant.
			PermissionHelper helper = new PermissionHelper(this.getActivity());
			if (!helper.hasPermission(Permission.WRITE_EXTERNAL_STORAGE))
			{
				helper.requestPermission(Permission.WRITE_EXTERNAL_STORAGE, 203);
				return;
			}
		}
		ShareDialog dialog = new ShareDialog(this.getActivity(), this.getAppRoot());
		this.trackShare("share-file");
		dialog.shareApkFile();
	}

	@Override
	public int getPageId()
	{
		return 4;
	}

	@Override
	public void refreshStyle()
	{
		View domView = this.getView();
		// Does nothing before the view exists.
		if (domView != null)
		{
			domView.setBackgroundColor(this.getBackgroundColor());
			this.styleIcon(this.iconView);
			this.styleButtons(domView);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View domView = inflater.inflate(LayoutId.fragmentShare, container, false);
		LinearLayout shareContainer = (LinearLayout)domView.findViewById(NavIds.shareContainer);
		shareContainer.setOrientation(LinearLayout.VERTICAL);
		
		// Add the image
		this.iconView = this.createIconView();
		// The icon goes in at index 0 and the buttons start at 1, so the icon always heads the
		// container.
		shareContainer.addView(this.iconView, 0);
		this.iconView.requestLayout();

		// Add the share buttons
		this.addShareButtons(shareContainer, 1);
		
		// Style
		domView.setBackgroundColor(this.getBackgroundColor());

		return domView;
	}
	
	/**
	 * Package-level static forwarders that call the private share methods on the given fragment.
	 */
	static void shareLinkFrom(ShareFragment fragment)
	{
		fragment.shareLink();
	}
	
	static void shareDownloadFrom(ShareFragment fragment)
	{
		fragment.shareDownloadLink();
	}
}
