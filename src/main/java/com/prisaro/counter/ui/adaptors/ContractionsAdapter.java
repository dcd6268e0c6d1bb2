/*
 * Shows an in-memory list of contractions, each row giving the number, start and end times,
 * duration, interval, an optional event notice and a comment. Callers fill and change the list
 * through setItems, placeContraction and the remove methods, and none of these notify the
 * RecyclerView, so the caller reports each change. Each row has a popup menu whose comment and
 * remove actions are handed back through Callbacks. Removal is confirmed in a dialog first, and
 * the adapter does not change its own list in response.
 */
package com.prisaro.counter.ui.adaptors;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.prisaro.counter.R;
import com.prisaro.counter.controller.ContractionManager;
import com.prisaro.counter.models.Contraction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContractionsAdapter extends RecyclerView.Adapter<ContractionsAdapter.ViewHolder> {
    /**
     * When false, event notices are hidden on ordinary rows; rows for broken waters show their
     * notice regardless.
     */
    private boolean mShowEvents = true;
    /**
     * The only data source for binding and for the popup. It is final, so replacing the items
     * always clears and refills this same list.
     */
    private final List<Contraction> mItems = new ArrayList<>();
    private Callbacks mCallbacks;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTxtNumber;
        TextView mTextStart;
        TextView mTextEnd;
        TextView mTxtDuration;
        TextView mTxtInterval;
        TextView mTxtNotice;
        TextView mTxtComment;
        ImageButton mBtnContext;
        LinearLayout mLytStartEndTime;

        /**
         * Resolved once when the holder is created, so binding reads the string from the holder
         * instead of from resources.
         */
        String mWaterBrokeMessage;
        Map<Integer, String> mNoticeMessages;

        ViewHolder(View v) {
            super(v);
            mTxtNumber = v.findViewById(R.id.txtNumber);
            mTextStart = v.findViewById(R.id.txtStart);
            mTextEnd = v.findViewById(R.id.txtEnd);
            mTxtDuration = v.findViewById(R.id.txtDuration);
            mTxtInterval = v.findViewById(R.id.txtInterval);
            mTxtNotice = v.findViewById(R.id.txtNotice);
            mTxtComment = v.findViewById(R.id.txtComment);
            mBtnContext = v.findViewById(R.id.btnContext);
            mLytStartEndTime = v.findViewById(R.id.lytStartEndTime);

            mWaterBrokeMessage = v.getContext().getString(R.string.water_broke);

            // Maps each event type to its notice text, with 0 mapped to an empty string. Events
            // whose string id is not above zero get no entry, so a lookup for them returns null
            // and binding hides the notice.
            mNoticeMessages = new LinkedHashMap<>();
            mNoticeMessages.put(0, "");
            for (int event_id : ContractionManager.EVENTS_ALL) {
                int stringResId = ContractionManager.getStringResIdByEvent(event_id);

                if (stringResId > 0) {
                    String str = v.getContext().getString(stringResId);
                    mNoticeMessages.put(event_id, str);
                }
            }
        }
    }

    /**
     * Carries the row menu actions to whoever owns the list. Both methods receive the row's
     * Contraction, and both calls are skipped when the adapter was given null.
     */
    public interface Callbacks {
        void onContractionComment(Contraction contraction);

        void onContractionRemove(final Contraction contraction);
    }

    public ContractionsAdapter(Callbacks callbacks) {

        mCallbacks = callbacks;
    }

    /**
     * Affects only rows bound after the change; rows already on screen keep their notice until
     * they are bound again.
     */
    public void setShowEvents(boolean showEvents) {
        mShowEvents = showEvents;
    }

    public boolean isShowEvents() {
        return mShowEvents;
    }


    /**
     * Replaces the whole list, but a null or empty argument is ignored and the old items stay;
     * removeAllItems is the way to empty the list.
     */
    public void setItems(List<Contraction> contractions) {
        if (contractions == null || contractions.isEmpty()) {
            return;
        }

        if (!mItems.isEmpty()) {
            mItems.clear();
        }

        mItems.addAll(contractions);
    }

    public void removeAllItems() {
        if (!mItems.isEmpty()) {
            mItems.clear();
        }
    }

    /**
     * Drops the entry at the end, where placeContraction appends new ones; does nothing on an
     * empty list.
     */
    public void removeLastItem() {
        if (!mItems.isEmpty()) {
            mItems.remove(mItems.size()-1);
        }
    }

    /**
     * Updates or appends. indexOf matches with Contraction.equals, so an equal item is replaced at
     * its first position and keeps its place in the order, while anything else goes to the end. A
     * null argument is ignored.
     */
    public void placeContraction(Contraction contraction) {
        if (contraction == null) {
            return;
        }

        int itemIndex = mItems.indexOf(contraction);

        if (!mItems.isEmpty() && itemIndex != -1) {

            // if contraction already exists put it inplace
            mItems.set(itemIndex, contraction);
        } else {

            // contraction does not exist on list, append it
            mItems.add(contraction);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.isEmpty() ? 0 : mItems.size();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ContractionsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contraction, parent, false);

        final ViewHolder holder = new ViewHolder(v);

        // One listener is set per holder when it is created, not on each bind.
        holder.mBtnContext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position is read at click time rather than captured here, since this holder is
                // reused for other rows. A row being removed, or not laid out again since the list
                // changed, has no position and opens no menu.
                int itemPosition = holder.getAdapterPosition();
                if (itemPosition == RecyclerView.NO_POSITION) return;
                // The contraction is captured when the menu opens, so the dialog's later callback
                // reports that item even if the list changes while the dialog is open.
                final Contraction contraction = mItems.get(itemPosition);
                if (contraction != null) {
                    PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
                    popupMenu.getMenuInflater().inflate(R.menu.menu_contraction_popup, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.commentContraction) {
                                if (mCallbacks != null) {
                                    mCallbacks.onContractionComment(contraction);
                                }
                            }
                            // Removal waits for confirmation, while the comment action above fires
                            // at once.
                            if (item.getItemId() == R.id.removeContraction) {
                                new AlertDialog.Builder(v.getContext())
                                        .setMessage(R.string.confirm_remove)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        if (mCallbacks != null) {
                                                            mCallbacks.onContractionRemove(contraction);
                                                        }
                                                    }
                                                })
                                        .setNegativeButton(R.string.cancel, null)
                                        .show();
                            }
                            // Reports every menu click as handled, including ids that neither
                            // branch matches.
                            return true;
                        }
                    });
                    popupMenu.show();

                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // Both branches set each view's visibility and text because holders are recycled;
        // otherwise a row reused from a water entry would keep its hidden fields.
        final Contraction contraction = mItems.get(position);

        // A water-broken entry shows only a notice with its start time and message, plus its
        // comment, whatever mShowEvents is set to.
        if (contraction.waterBroke == 1) {
            holder.mLytStartEndTime.setVisibility(View.GONE);
            holder.mTxtNumber.setVisibility(View.GONE);
            holder.mTxtInterval.setVisibility(View.GONE);
            holder.mTxtDuration.setVisibility(View.GONE);
            holder.mTxtNotice.setVisibility(View.VISIBLE);
            holder.mTxtNotice.setText(Contraction.timestampToTimeString(contraction.startTime) + " ► " + holder.mWaterBrokeMessage);

            // An empty comment also clears the text, so the hidden view keeps nothing from a
            // previous row.
            if (contraction.comment.equals("")) {
                holder.mTxtComment.setVisibility(View.GONE);
                holder.mTxtComment.setText("");
            } else {
                holder.mTxtComment.setVisibility(View.VISIBLE);
                holder.mTxtComment.setText(contraction.comment);
            }
        } else {
            holder.mLytStartEndTime.setVisibility(View.VISIBLE);
            holder.mTxtInterval.setVisibility(View.VISIBLE);
            holder.mTxtNumber.setVisibility(View.VISIBLE);
            holder.mTxtDuration.setVisibility(View.VISIBLE);
            // An event type with no entry in the map gives null here, which is treated the same as
            // an empty notice.
            String noticeMessage = holder.mNoticeMessages.get(contraction.eventType);
            if (!mShowEvents || noticeMessage == null || noticeMessage.equals("")) {
                holder.mTxtNotice.setVisibility(View.GONE);
                holder.mTxtNotice.setText("");
            } else {
                holder.mTxtNotice.setVisibility(View.VISIBLE);
                holder.mTxtNotice.setText(noticeMessage);
            }

            if (contraction.comment.equals("")) {
                holder.mTxtComment.setVisibility(View.GONE);
                holder.mTxtComment.setText("");
            } else {
                holder.mTxtComment.setVisibility(View.VISIBLE);
                holder.mTxtComment.setText(contraction.comment);
            }

            holder.mTxtNumber.setText(String.valueOf(contraction.number));
            holder.mTextStart.setText(Contraction.timestampToTimeString(contraction.startTime));
            holder.mTextEnd.setText(Contraction.timestampToTimeString(contraction.endTime));
            // Duration and interval are held in milliseconds and turned into text by
            // Contraction.millisToTimeString.
            holder.mTxtDuration.setText(Contraction.millisToTimeString(contraction.duration));
            holder.mTxtInterval.setText(Contraction.millisToTimeString(contraction.interval));
        }
    }


}
