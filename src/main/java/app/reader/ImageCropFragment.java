package app.reader;

import app.main.IdRes;
import app.main.LayoutIds;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.GestureDetectorCompat;

import java.io.File;
import java.io.FileOutputStream;

import app.util.FileUtil;
import app.util.FileUtils;

/**
 * Lets the user pan and pinch a square crop frame over a picture and save the square as a 1080 by
 * 1080 JPEG. Crop coordinates are pixels of currentBitmap(), which is the preview when the source
 * is wider than 1080. The overlay bitmap has the same size.
 */
public class ImageCropFragment extends BaseEditorFragment {
	/**
	 * This is the detector for the drag gestures of the image.
	 */
	private class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(final MotionEvent event) {
			return true;
		}

		@Override
		public boolean onScroll(final MotionEvent event1, final MotionEvent event2, final float distanceX, final float distanceY) {
			// Panning is ignored while a pinch is in progress, so two-finger movement only resizes
			// the frame.
			if (scaling==false) {
				Log.i("onScroll", String.format("dsX: %s, dsY: %s", distanceX, distanceY));
				if (croppedBitmap!=null && imageView!=null) {
					// Converts view pixels to bitmap pixels. A 1080-wide bitmap shown 540 wide
					// gives a factor of 2, so a 10-pixel drag moves the frame 20 bitmap pixels.
					// The distance is previous minus current position, so subtracting it makes the
					// frame follow the finger.
					final float factor= (float) croppedBitmap.getWidth() /imageView.getWidth();
					// translate
					cropLeft= (int) Math.min(Math.max(0, cropLeft- (distanceX* factor)), croppedBitmap.getWidth()- cropWidth);
					cropTop= (int) Math.min(Math.max(0, cropTop- (distanceY* factor)), croppedBitmap.getHeight()- cropHeight);
					refreshImage();
				}
			}
			return true;
		}
	}

	/**
	 * This is the detector for the scale gestures of the image.
	 */
	private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(final ScaleGestureDetector detector) {
			if (croppedBitmap!=null) {
				// scale
				final int sideCandidate= Math.min(Math.max(0, (int)(detector.getScaleFactor()* cropWidth)), Math.min(croppedBitmap.getWidth(), croppedBitmap.getHeight()));
				final int diff= (sideCandidate- cropWidth);
				// Moving the corner by half the change makes the frame grow or shrink about its
				// centre. A 60-pixel growth moves the corner 30 pixels up and left.
				cropLeft= Math.min(Math.max(0, cropLeft- (diff/ 2)), croppedBitmap.getWidth()- sideCandidate);
				cropTop= Math.min(Math.max(0, cropTop- (diff/ 2)), croppedBitmap.getHeight()- sideCandidate);
				cropWidth= sideCandidate;
				cropHeight= sideCandidate;
				refreshImage();
			}
			return true;
		}

		@Override
		public boolean onScaleBegin(final ScaleGestureDetector detector) {
			// Read by onScroll to suppress panning until onScaleEnd clears it.
			scaling=true;
			return true;
		}

		@Override
		public void onScaleEnd(final ScaleGestureDetector detector) {
			scaling=false;
		}
	}
	private ImageView imageView;
	/** This is the image as decoded from the file. */
	private Bitmap sourceBitmap;
	/** Downsized image with a width of at most 1080 pixels. */
	private Bitmap scaledBitmap;
	/** Overlay bitmap with the frame for cropping. */
	private Bitmap croppedBitmap;
	/** The file path to the original file. */
	private String filePath;
	/** This represents the left edge of the crop rectangle. */
	private int cropLeft= 0;
	/** This represents the top edge of the crop rectangle. */
	private int cropTop= 0;
	/** This represents the side of the square for cropping. */
	private int cropWidth= 600;
	/** This is the side length of the square for the cropping. */
	private int cropHeight= 600;
	/** This internal flag tells whether a scale gesture is in progress. */
	private boolean scaling=false;
	/** This is the detector for the scroll gesture. */
	private GestureDetectorCompat gestureDetector;
	/** This is the detector for the scale gesture. */
	private ScaleGestureDetector scaleDetector;
	/**
	 * Rescales the image for showing it on the device.
	 */
	private void createScaledPreview() {
		// Only pictures wider than 1080 get a preview; otherwise scaledBitmap stays null and
		// currentBitmap() falls back to the source. The height keeps the aspect ratio: 4000x3000
		// becomes 1080x810. Multiplying before dividing keeps integer precision.
		if (sourceBitmap!=null && sourceBitmap.getWidth()> 1080) {
			final int newWidth= 1080;
			final int newHeight= (sourceBitmap.getHeight()* newWidth)/ sourceBitmap.getWidth();
			scaledBitmap= Bitmap.createScaledBitmap(sourceBitmap, newWidth, newHeight, false);
		}
	}
	/**
	 * Draws the cropping frame over the original image.
	 * @return The image with an overlay marking the are to be cropped and removed.
	 */
	private Bitmap renderCropped() {
		// The file is decoded lazily on the first render, which is usually triggered by the first
		// layout. The initial crop rectangle is computed only at that point.
		Bitmap source= currentBitmap();
		if (source==null) {
			sourceBitmap= BitmapFactory.decodeFile(filePath);
			if (sourceBitmap!=null) {
				createScaledPreview();
				source= currentBitmap();
			}
			computeCropRect(source);
		}
		if (source!=null) {
			// crop rectangle
			if (croppedBitmap==null) {
				// The overlay is allocated once and redrawn in place. It must be set to null
				// whenever the picture changes size, as rotateImage does.
				croppedBitmap= Bitmap.createBitmap(source.getWidth(), source.getHeight(), getBitmapConfig(source));
			}
			final Canvas canvas= new Canvas(croppedBitmap);
			canvas.drawBitmap(source, 0, 0, null);
			final Paint paint= new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.BLACK);
			// Darkens everything outside the frame with black at alpha 110 of 255.
			paint.setAlpha(110);
			// The left and right bands span the full height, while the top and bottom bands span
			// only the frame columns, so no area is darkened twice.
			final Rect leftRect= new Rect(0, 0, cropLeft, croppedBitmap.getHeight());
			canvas.drawRect(leftRect, paint);
			final Rect topRect= new Rect(cropLeft, 0, (cropWidth+ cropLeft), cropTop);
			canvas.drawRect(topRect, paint);
			final Rect bottomRect= new Rect(cropLeft, (cropTop+ cropHeight), (cropWidth+ cropLeft), croppedBitmap.getHeight());
			canvas.drawRect(bottomRect, paint);
			final Rect rightRect= new Rect((cropLeft+ cropWidth), 0, croppedBitmap.getWidth(), croppedBitmap.getHeight());
			canvas.drawRect(rightRect, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(computeStrokeWidth());
			final Rect frameRect= new Rect(cropLeft, cropTop, (cropWidth+ cropLeft), (cropHeight+ cropTop));
			canvas.drawRect(frameRect, paint);
		}
		return croppedBitmap;
	}
	/**
	 * Returns the bitmap format.
	 * @param bitmap A bitmap.
	 * @return The format.
	 */
	private Bitmap.Config getBitmapConfig(final Bitmap bitmap) {
		// getConfig() can return null, and createBitmap needs a config, so ARGB_8888 is used as
		// the fallback.
		Bitmap.Config config= bitmap.getConfig();
		if (config==null) {
			config= Bitmap.Config.ARGB_8888;
		}
		return config;
	}
	/**
	 * Returns the currently used image format.
	 * @return The image.
	 */
	private Bitmap currentBitmap() {
		if (scaledBitmap!=null) {
			return scaledBitmap;
		} else {
			return sourceBitmap;
		}
	}
	/** Computes the stroke width for drawing the frame taking the device resolution into account. */
	private int computeStrokeWidth() {
		// Dividing by the view-to-bitmap ratio keeps the outline the same on screen after the
		// bitmap is scaled into the view. With a 540 view and a 1080 bitmap the ratio is 0.5, so
		// the stroke is twice dipToPixels(4) in bitmap pixels.
		final float ratio=((float) imageView.getWidth()/ croppedBitmap.getWidth());
		return (int) (dipToPixels(4)/ ratio);
	}
	/**
	 * Recalculates the cropping rectangle based on the picture's dimensions.
	 * @param bitmap The source image.
	 */
	private void computeCropRect(final Bitmap bitmap) {
		if (bitmap!=null) {
			// The side is 90% of the shorter dimension and the square is centred. For 1080x810 the
			// side is 729, left is 175 and top is 40.
			if (bitmap.getWidth() > bitmap.getHeight()) {
				cropWidth=(int) (bitmap.getHeight()* 0.9);
				cropHeight= cropWidth;
			} else {
				cropHeight=(int) (bitmap.getWidth()* 0.9);
				cropWidth= cropHeight;
			}
			cropLeft= ((bitmap.getWidth() - cropWidth)/ 2);
			cropTop= ((bitmap.getHeight() - cropHeight)/ 2);
		}
	}
	/**
	 * Creates a new instance of the detail view fragment when the filename of the picture is given.
	 * @param filename The file to work with.
	 * @return The new fragment ready for picture cropping.
	 */
	public static ImageCropFragment newInstance(final String filename) {
		final ImageCropFragment fragment = new ImageCropFragment();
		final Bundle args = new Bundle();
		// onCreateView reads the path back under the same "filename" key.
		args.putString("filename", filename);
		fragment.setArguments(args);
		return fragment;
	}
	/**
	 * Recycles the bitmap, that is to say it allows Android to reclaim the space.
	 * @param bitmap The image to recycle.
	 */
	private void recycleBitmap(final Bitmap bitmap) {
		// Skips null bitmaps and already recycled ones, so the same bitmap can be passed twice.
		if (bitmap!=null && bitmap.isRecycled()==false) {
			bitmap.recycle();
		}
	}
	/**
	 * Updates the view with the bitmap.
	 */
	private void refreshImage() {
		final Bitmap bitmap= renderCropped();
		imageView.setImageBitmap(bitmap);
	}
	/**
	 * Rotates a picture clockwise by 90 degrees.
	 * @param bitmap The original image
	 * @return A new image
	 */
	private Bitmap rotateBitmap90(final Bitmap bitmap) {
		final Matrix matrix= new Matrix();
		matrix.postRotate(90);
		// Swaps width and height. Filtering smooths the rotated pixels.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
	@Override
	public int getFragmentId() {
		return 76;
	}
	/**
	 * Maps the crop square from preview pixels back to the source by the width ratio. A 4000-wide
	 * source with a 1080 preview gives a scale of about 3.7, so a 729 side becomes about 2700
	 * pixels. The file is always cropped.jpg in the work folder at quality 90, replacing any
	 * earlier one. The path is returned whether or not the write succeeded, since an exception is
	 * only printed. Returns null when no picture has been decoded.
	 */
	public String getImagePath() {
		if (sourceBitmap!=null) {
			final float scale;
			if (scaledBitmap!=null) {
				scale=((float)sourceBitmap.getWidth()/ scaledBitmap.getWidth());
			} else {
				scale=1;
			}
			final Bitmap picture= Bitmap.createBitmap(sourceBitmap, (int) (cropLeft* scale), (int) (cropTop* scale), (int) (cropWidth* scale), (int) (cropHeight* scale));
			final Bitmap squarePicture= Bitmap.createScaledBitmap(picture, 1080, 1080, false);
			final String folder= getWorkFolder();
			FileUtils.createFolder(folder);
			final File file=  new File(FileUtil.joinPath(folder, "cropped.jpg"));
			final String filePath= file.getAbsolutePath();
			try {
				final FileOutputStream out = new FileOutputStream(file);
				squarePicture.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				out.close();
			} catch (final Exception e) {
				e.printStackTrace();
			}
			// Only the two intermediate bitmaps are recycled; sourceBitmap stays for further
			// edits.
			picture.recycle();
			squarePicture.recycle();
			return filePath;
		} else {
			return null;
		}
	}
	/**
	 * Rotates the image clockwise by 90 degrees and resets the crop frame.
	 */
	public void rotate() {
		// A rotation may come before the first layout has decoded the file.
		if (sourceBitmap==null) {
			sourceBitmap= BitmapFactory.decodeFile(filePath);
		}
		if (sourceBitmap!=null) {
			// Detached first so the view never draws a bitmap that is recycled below.
			imageView.setImageBitmap(null);
			final Bitmap rotated= rotateBitmap90(sourceBitmap);
			// Recycling happens only after the rotated copy exists, because the copy is made from
			// the source.
			recycleBitmap(sourceBitmap);
			recycleBitmap(scaledBitmap);
			recycleBitmap(croppedBitmap);
			sourceBitmap= rotated;
			// Setting these to null forces a new preview and a new overlay with the swapped
			// dimensions.
			scaledBitmap= null;
			croppedBitmap= null;
			createScaledPreview();
			computeCropRect(currentBitmap());
			refreshImage();
		}
	}
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(LayoutIds.image_crop, container, false);
		// obtain filename
		final Bundle args = getArguments();
		if (args != null) {
			filePath = args.getString("filename");
		}
		imageView = (ImageView) view.findViewById(IdRes.crop_image);
		imageView.setAdjustViewBounds(true);
		// Every touch goes to both detectors and is always consumed. The detectors are assigned
		// below, before any touch can arrive.
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				scaleDetector.onTouchEvent(event);
				return true;
			}
		});
		gestureDetector= new GestureDetectorCompat(imageView.getContext(), new ScrollGestureListener());
		scaleDetector= new ScaleGestureDetector(imageView.getContext(), new ScaleGestureListener());
		// The scroll factor and stroke width depend on the view width, so every layout redraws.
		// The first layout also triggers decoding.
		imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop,
					final int oldRight, final int oldBottom) {
				refreshImage();
			}
		});
		return view;
	}
}
