/*
 * Defines RecyclerView view holders for several row layouts; each constructor looks up its child
 * views by id once, so an adapter's bind step can write straight to the public fields without
 * repeated lookups. Clickable holders register themselves as the click listener, and sometimes the
 * long-click listener, on the row or on one child view. They forward each event to an optional
 * callback along with the holder's current adapter position. Callbacks are stored per holder, so
 * an adapter can pass one handler to every holder and tell rows apart by the position argument.
 */
package com.alvetec.views;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalretia.R;

/**
 * Implements a collection of view holders for use with RecyclerViews
 *
 */
public class VIPViewHolder {

    /** Interface callback for a click listener with position */
    public interface IViewHolderClickHandler {
        /**
         * Receives the clicked view, which is the whole row or a single child depending on the
         * holder, plus the adapter position at click time; that position is
         * RecyclerView.NO_POSITION (-1) if the holder is no longer bound or a data change is still
         * pending layout.
         */
        void onClick(View view, int position);
    }
    /** Interface callback for a long-click listener with position */
    @SuppressWarnings("WeakerAccess")
    public interface IViewHolderLongClickHandler {
        /**
         * The returned value goes straight back to the framework, so true consumes the long press
         * and false leaves it unconsumed.
         */
        boolean onLongClick(View view, int position);
    }

    /** viewholder for a single label text view */
    public static class ViewHolderLabel extends RecyclerView.ViewHolder {
        public final TextView mTextLabel;

        public ViewHolderLabel(View view) {
            super(view);
            // The row view itself must be a TextView, because no child lookup is done; any other
            // view type makes this cast throw ClassCastException.
            mTextLabel = (TextView) view;
        }
    }

    /** viewholder for a simple label-value text view */
    public static class ViewHolderLabelValue extends RecyclerView.ViewHolder implements
            View.OnClickListener {
        public final TextView mTextLabel;
        public final TextView mTextValue;
        /**
         * May be null, in which case taps on the row are still intercepted but do nothing.
         */
        final IViewHolderClickHandler mListener;

        public ViewHolderLabelValue(View view, IViewHolderClickHandler listener) {
            super(view);
            mTextLabel = view.findViewById(R.id.textLabel);
            mTextValue = view.findViewById(R.id.valueLabel);
            mListener = listener;
            // Registered on the whole row, so a tap anywhere in it reports this row's position.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(mListener != null) {
                // The position is read at click time rather than stored at bind time, so it stays
                // correct after items are inserted or removed above this row.
                mListener.onClick(view, getAdapterPosition());
            }
        }
    }
    /** viewholder for a label-value text view, with subtitle label */
    public static class ViewHolderLabelValueSubtitle extends RecyclerView.ViewHolder implements
            View.OnClickListener {
        public final TextView mTextLabel;
        public final TextView mTextValue;
        public final TextView mTextSubtitle;
        final IViewHolderClickHandler mListener;

        public ViewHolderLabelValueSubtitle(View view, IViewHolderClickHandler listener) {
            super(view);
            mTextLabel = view.findViewById(R.id.textLabel);
            mTextValue = view.findViewById(R.id.valueLabel);
            mTextSubtitle = view.findViewById(R.id.textSubtitle);
            mListener = listener;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(mListener != null) {
                mListener.onClick(view, getAdapterPosition());
            }
        }
    }
    /** viewholder for a label-subtitle text view */
    public static class ViewHolderLabelSubtitle extends RecyclerView.ViewHolder implements
            View.OnClickListener {
        public final TextView mTextLabel;
        public final TextView mTextSubtitle;
        final IViewHolderClickHandler mListener;

        public ViewHolderLabelSubtitle(View view, IViewHolderClickHandler listener) {
            super(view);
            mTextLabel = view.findViewById(R.id.textLabel);
            mTextSubtitle = view.findViewById(R.id.textSubtitle);
            mListener = listener;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(mListener != null) {
                mListener.onClick(view, getAdapterPosition());
            }
        }
    }
    /** viewholder for a label-edittext-subtitle text view */
    public static class ViewHolderLabelEditSubtitle extends RecyclerView.ViewHolder {
        public final TextView mTextLabel;
        public final EditText mEditValue;
        public final TextView mTextSubtitle;

        /**
         * Has no click handling at all; like the other holders, any field whose id is missing from
         * the layout is null, since findViewById returns null rather than throwing.
         */
        public ViewHolderLabelEditSubtitle(View view) {
            super(view);
            mTextLabel = view.findViewById(R.id.textLabel);
            mEditValue = view.findViewById(R.id.editValue);
            mTextSubtitle = view.findViewById(R.id.textSubtitle);
        }
    }
    /** viewholder for a section header text view */
    public static class ViewHolderSectionHeader extends RecyclerView.ViewHolder {
        public final TextView mTextLabel;

        public ViewHolderSectionHeader(View view) {
            super(view);
            mTextLabel = view.findViewById(R.id.textLabel);
        }
    }

    /** viewholder for a bottom footer, containing a watermark image */
    public static class ViewHolderFooterWatermark  extends RecyclerView.ViewHolder {
        /**
         * Package-private and non-final, unlike the other holders' fields, so only code in this
         * package can reach the image.
         */
        ImageView mImageWatermark;

        public ViewHolderFooterWatermark(View view) {
            super(view);
            mImageWatermark = view.findViewById(R.id.imageFooter);
        }
    }

    /** viewholder for a image and label-value-subtile text view */
    public static class ViewHolderImageLabelValueSubtitle extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {
        public final ImageView mImageIcon;
        public final TextView mTextLabel;
        public final TextView mTextValue;
        public final TextView mTextSubtitle;
        IViewHolderClickHandler mListener;
        IViewHolderLongClickHandler mLongListener;

        public ViewHolderImageLabelValueSubtitle(View view, IViewHolderClickHandler listener,
                                                 IViewHolderLongClickHandler longListener) {
            super(view);
            mImageIcon = view.findViewById(R.id.iconRow);
            mTextLabel = view.findViewById(R.id.textLabel);
            mTextValue = view.findViewById(R.id.valueLabel);
            mTextSubtitle = view.findViewById(R.id.textSubtitle);
            mListener = listener;
            view.setOnClickListener(this);
            mLongListener = longListener;
            // Both listeners are set on the row even when a handler is null, so the row always
            // intercepts taps and long presses whether or not anything handles them.
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(mListener != null) {
                mListener.onClick(view, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if(mLongListener != null) {
                return mLongListener.onLongClick(view, getAdapterPosition());
            }
            // With no handler the long press is left unconsumed.
            return false;
        }
    }
    /** viewholder for a spinner and image-label text view */
    public static class ViewHolderSpinnerImageLabel extends RecyclerView.ViewHolder implements
            View.OnClickListener {
        public final ProgressBar mSpinner;
        public final ImageView mImageIcon;
        public final TextView mTextLabel;
        final IViewHolderClickHandler mListener;

        public ViewHolderSpinnerImageLabel(View view, IViewHolderClickHandler listener) {
            super(view);
            mSpinner = view.findViewById(R.id.progressBar);
            mImageIcon = view.findViewById(R.id.iconRow);
            mTextLabel = view.findViewById(R.id.textLabel);
            mListener = listener;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(mListener != null) {
                mListener.onClick(view, getAdapterPosition());
            }
        }
    }
    /** viewholder for a capture image (or secondary capture image) */
    public static class ViewHolderImageCapture extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {
        public final ThumbnailImageView mImageThumb;
        public final ProgressBar mProgress;
        final IViewHolderClickHandler mListener;
        final IViewHolderLongClickHandler mLongListener;

        /**
         * isPrimary picks which of two id pairs to bind, imageThumb with progressSpinner or
         * imageThumb2 with progressSpinner2; the chosen thumbnail must exist in the layout or the
         * listener calls below throw NullPointerException.
         */
        public ViewHolderImageCapture(View view, boolean isPrimary, IViewHolderClickHandler listener,
                                      IViewHolderLongClickHandler longListener) {
            super(view);
            if(isPrimary) {
                mImageThumb = view.findViewById(R.id.imageThumb);
                mProgress = view.findViewById(R.id.progressSpinner);
            } else {
                mImageThumb = view.findViewById(R.id.imageThumb2);
                mProgress = view.findViewById(R.id.progressSpinner2);
            }
            mListener = listener;
            // Taps are taken only on the thumbnail, not on the rest of the row, and the handler
            // receives the thumbnail as its view.
            mImageThumb.setOnClickListener(this);

            mLongListener = longListener;
            // Long presses are taken on both the row and the thumbnail, because the thumbnail's
            // own listeners make it handle touches that land on it, so the row's listener alone
            // would miss them.
            view.setOnLongClickListener(this);
            mImageThumb.setOnLongClickListener(this);

            // size the thumbnail height from its laid-out width, then stop listening
            mImageThumb.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewGroup.LayoutParams param = mImageThumb.getLayoutParams();
                    // Derives the height from the layout-parameter width at a 2.20:1 ratio, for
                    // example a width of 660 gives a height of 300; the int cast truncates any
                    // fraction toward zero.
                    param.height = (int)(((float)param.width)/2.20f);
                    mImageThumb.setLayoutParams(param);

                    // Removing itself makes the resize run only once; setLayoutParams requests
                    // another layout, so a listener left attached would resize again on every
                    // layout pass. The newer removal method exists from API 16 (Jelly Bean), and
                    // older devices use the deprecated name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mImageThumb.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        mImageThumb.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });

        }

        @Override
        public void onClick(View view) {
            if(mListener != null) {
                mListener.onClick(view, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if(mLongListener != null) {
                return mLongListener.onLongClick(view, getAdapterPosition());
            }
            return false;
        }
    }
    /** viewholder for a image error item */
    public static class ViewHolderImageErrors extends RecyclerView.ViewHolder implements
            View.OnClickListener {
        public final ImageView mImageIcon;
        public final ImageView mInfoIcon;
        public final TextView mTextLabel;
        public final TextView mTextDetails;
        final IViewHolderClickHandler mListener;

        public ViewHolderImageErrors(View view, IViewHolderClickHandler listener) {
            super(view);
            mImageIcon = view.findViewById(R.id.iconRow);
            mInfoIcon = view.findViewById(R.id.iconInfo);
            mTextLabel = view.findViewById(R.id.textLabel);
            mTextDetails = view.findViewById(R.id.textDetails);
            mListener = listener;
            // Only the info icon is clickable; taps elsewhere in the row do nothing here, and the
            // view passed to the handler is the icon.
            mInfoIcon.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(mListener != null) {
                mListener.onClick(view, getAdapterPosition());
            }
        }
    }

}
