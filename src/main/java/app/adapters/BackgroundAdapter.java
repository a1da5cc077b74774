/*
 * Feeds a RecyclerView of background images. Adapter position 0 is a fixed "no background" tile,
 * and position n shows the asset at index n-1 of the list. The adapter keeps one selected position
 * and a highlight color: a click in ImageHolder moves the highlight and notifies the listener, and
 * bindImage repaints the highlight when rows are rebound. The RecyclerView captured on attach lets
 * a click find the previously selected row.
 */
package app.adapters;

import app.model2.Artwork;
import app.model2.AssetList;
import app.main.ShareIconIds;
import app.publication.ScriptureReader;

import app.util.BitmapUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

public class BackgroundAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final ScriptureReader book;
    private final AssetList items;
    private RecyclerView recyclerView;
    /**
     * -1 means nothing has been picked yet; while it stays -1, bindImage leaves row backgrounds as
     * they are.
     */
    private int selectedPosition = -1;
    private int highlightColor = Color.BLACK;
    private OnItemClickListener listener;

    public BackgroundAdapter(Context context, ScriptureReader book, AssetList items) {
        this.context = context;
        this.book = book;
        this.items = items;
    }


    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private int dp(int value) {
        return BitmapUtil.dpToPx(context, value);
    }


    /**
     * Reads the color for tag under the book's current theme name and hands it to
     * BitmapUtil.parseColor along with a fallback. The no-background icon tint uses TextColor,
     * with dark gray as the fallback.
     */
    private int themeColor(String tag, int fallbackColor) {
        return BitmapUtil.parseColor(book.getSettings().getThemeSettings().getColor(tag, book.getSettings().getThemeName()), fallbackColor);
    }

    private int defaultTextColor() {
        return themeColor("TextColor", Color.DKGRAY);
    }


    @Override
    public int getItemCount() {
        // One extra slot holds the no-background tile at position 0, so an empty asset list still
        // shows one row.
        return items.size() + 1;
    }

    public Artwork getPageItem(int position) {
        // Takes an adapter position rather than a list index, so position 1 maps to the first
        // artwork.
        return items.get(position - 1);
    }

    public void bindImage(ImageHolder holder, int position) {

        ImageView imageView = holder.getImage();
        // The no-background tile is a centered icon tinted with the theme text color. Asset rows
        // clear that tint because the same holders are recycled for both kinds of row.
        if (position == 0) {
            Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), ShareIconIds.ic_no_background, null);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setColorFilter(defaultTextColor());
            imageView.setImageDrawable(drawable);
        } else {
            String assetPath = items.get(position - 1).getAssetPath();

            Bitmap bitmap = BitmapUtil.loadBitmap(context.getAssets(), assetPath);
            if (bitmap != null) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.clearColorFilter();
                imageView.setImageBitmap(bitmap);
            }
        }

        // Once a selection exists, every rebound row either gets the highlight or has its
        // background cleared, so a recycled view does not carry an old highlight.
        if (selectedPosition >= 0) {
            if (position == selectedPosition) {
                imageView.setBackgroundColor(highlightColor);
            } else {
                imageView.setBackground(null);
            }
        }
    }

    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Each row is a plain ImageView at full width with 2dp padding, and adjustViewBounds keeps
        // the image's aspect ratio.
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        imageView.setPadding(dp(2), dp(2), dp(2), dp(2));
        imageView.setAdjustViewBounds(true);

        return new ImageHolder(imageView);
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        this.listener = l;
    }

    public void setHighlightColor(int color) {
        this.highlightColor = color;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindImage((ImageHolder) holder, position);
    }

    public class ImageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView image;

        public ImageHolder(ImageView image) {
            super(image);

            this.image = image;
            image.setOnClickListener(this);
        }

        public ImageView getImage() {
            return image;
        }

        @Override
        public void onClick(View v) {

            // Without a listener, clicks do nothing and the selection does not move.
            if (listener != null) {

                if (selectedPosition >= 0) {

                    // The old selection's highlight is cleared directly when its row is on screen.
                    // Otherwise notifyItemChanged makes the adapter rebind that row later through
                    // bindImage.
                    BackgroundAdapter.ImageHolder selectedItem = (BackgroundAdapter.ImageHolder) recyclerView.findViewHolderForAdapterPosition(selectedPosition);
                    if (selectedItem != null) {
                        selectedItem.getImage().setBackground(null);
                    } else {
                        notifyItemChanged(selectedPosition);
                    }
                }

                selectedPosition = this.getAdapterPosition();

                // Position 0, the no-background tile, is recorded as selected but is never
                // highlighted.
                if (selectedPosition > 0) {
                    v.setBackgroundColor(highlightColor);
                }

                listener.onItemClick(v, selectedPosition);
            }
        }
    }
}
