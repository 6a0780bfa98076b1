/*
 * Binds each row of a feed cursor to a card showing the title, a relative publish date, the
 * description or summary as plain text and, optionally, the stored image. Each holder is built
 * once, with click listeners that read the cursor field and the holder's position at tap time, so
 * taps follow both recycling and swapCursor. The cursor is moved to the row before every bind and
 * every callback, and listeners receive it in that state.
 */
package com.mivorio.dev453956.app919610;

import android.database.Cursor;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev453956.app919610.databinding.PanelBinding;
import com.mivorio.dev453956.app919610.databinding.RowBinding;

import java.util.Date;

/**
 * Cards for the rows of a feed list's cursor, in the card layout the screen names. The card's views
 * are found through the screen's getItemBindingUtils(). A tap on a card or on its action view hands
 * the cursor, moved to the card's row, to the listeners.
 */
public class CardRecyclerAdapter extends RecyclerView.Adapter<CardRecyclerAdapter.CardHolder> {

    public interface OnItemClickListener {
        void onItemClick(Cursor cursor, int position);
    }

    public interface OnItemShareListener {
        void onItemShare(Cursor cursor, int position);
    }

    private final MivorioRecyclerActivity activity;
    private final OnItemClickListener clickListener;
    private final OnItemShareListener shareListener;
    private final int layoutRes;
    private final boolean showImages;
    /**
     * Passed unchanged to ViewUtils.setDimensionRatio for each card's image, and only when
     * showImages is set.
     */
    private final String imageRatio;
    /**
     * Stays null until the first swapCursor; getItemCount then reports 0, so no bind or tap reads
     * it while it is null.
     */
    private Cursor cursor;

    /**
     * autoLayout is true for the "_auto_" card layouts, which size their text themselves; both kinds
     * are bound alike. Without showImages the cards have no image.
     */
    public CardRecyclerAdapter(MivorioRecyclerActivity activity, OnItemClickListener clickListener,
            OnItemShareListener shareListener, int layoutRes, boolean autoLayout, boolean showImages,
            String imageRatio) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.shareListener = shareListener;
        this.layoutRes = layoutRes;
        this.showImages = showImages;
        this.imageRatio = imageRatio;
    }

    // Shows the rows of a new cursor; null shows none. The loader closes the old one.
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Only the wide scrim layout inflates as a PanelBinding; every other layoutRes value
        // inflates a RowBinding.
        ViewDataBinding binding = layoutRes == R.layout.card_wide_scrim_title_date_desc_auto_01
                ? PanelBinding.inflate(inflater, parent, false) : RowBinding.inflate(inflater, parent, false);
        // The card's views are looked up once per holder here instead of on every bind.
        final CardHolder holder = new CardHolder(binding, activity.getItemBindingUtils());
        // This is decided per holder, since showImages is fixed for the adapter's life.
        if (showImages) {
            ViewUtils.setDimensionRatio(holder.icon, imageRatio);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so the row is the one the holder shows now,
                // even after recycling or a swap.
                int position = holder.getAdapterPosition();
                cursor.moveToPosition(position);
                clickListener.onItemClick(cursor, position);
            }
        });
        holder.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                cursor.moveToPosition(position);
                shareListener.onItemShare(cursor, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(CardHolder holder, int position) {
        // The cursor must be moved first, because every getString below reads the current row;
        // getColumnIndexOrThrow throws if the cursor lacks a column.
        cursor.moveToPosition(position);
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));

        Date date = DateParser.parse(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        // The text is set even when the date cannot be parsed, so a recycled card never keeps the
        // previous row's date; formatTimeAgo measures from the moment of binding.
        holder.subtitle.setText(date == null ? "" : DateParser.formatTimeAgo(date, new Date()));

        // The description as plain text; Atom entries have a summary instead.
        String text = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        // An empty description counts as missing, just like null.
        if (text == null || text.equals("")) {
            text = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
        }
        // fromHtml drops tags and decodes entities, and trim removes the blank lines that block
        // tags leave at the ends; for example "<p>Hi &amp; bye</p>" shows as "Hi & bye".
        holder.footer.setText(text == null ? "" : Html.fromHtml(text).toString().trim());

        // The image RssService saved at the _data path, if any.
        if (showImages) {
            // The image is set on every bind, so the drawable of an earlier row is always
            // replaced.
            holder.icon.setImageDrawable(Drawable.createFromPath(cursor.getString(cursor.getColumnIndexOrThrow("_data"))));
        }
    }

    static final class CardHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final TextView footer;
        final ImageView icon;
        final View action;

        /**
         * The casts require the finder to return TextViews for title, subtitle and footer and an
         * ImageView for the icon; any other view fails here with ClassCastException.
         */
        CardHolder(ViewDataBinding binding, ItemBindingUtils finder) {
            super(binding.getRoot());
            title = (TextView) finder.findTitleView(binding);
            subtitle = (TextView) finder.findSubtitleView(binding);
            footer = (TextView) finder.findFooterView(binding);
            icon = (ImageView) finder.findIconView(binding);
            action = finder.findActionView(binding);
        }
    }
}
