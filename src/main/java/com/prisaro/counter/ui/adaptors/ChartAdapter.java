/*
 * Binds the rows of a cursor to chart items and draws each contraction's duration and interval as
 * progress bars. Columns are looked up by name, so the cursor must have number, waterBroke,
 * duration, interval and startTime, or getColumnIndexOrThrow throws. Rows whose waterBroke is 1
 * show a marker image and a label instead of the bars.
 */
package com.prisaro.counter.ui.adaptors;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prisaro.counter.R;
import com.prisaro.counter.models.Contraction;

public class ChartAdapter extends CursorRecyclerViewAdapter<ChartAdapter.ViewHolder> {

    /**
     * The unit suffix is built once with a leading space, so a duration reads as the number, a
     * space, then the unit.
     */
    private String sec;

    public ChartAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        sec = " " + context.getString(R.string.sec);
    }

    @Override

    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // create a new view
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_chart, viewGroup, false);

        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
        int number = cursor.getInt(cursor.getColumnIndexOrThrow("number"));
        int waterBroke = cursor.getInt(cursor.getColumnIndexOrThrow("waterBroke"));
        long duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));
        long interval = cursor.getLong(cursor.getColumnIndexOrThrow("interval"));
        long startTime = cursor.getLong(cursor.getColumnIndexOrThrow("startTime"));

        // Milliseconds are reduced by integer division, not rounded: 45900 ms gives 45 s, and an
        // interval of 330000 ms gives 5 min. These whole values are what the progress bars
        // receive.
        int durationInSec = (int)(duration / 1000);
        int intervalInMin = (int)(interval / 60000);

        Context context = viewHolder.txtNumber.getContext();

        // Holders are reused between rows, so the normal branch turns back on the image-hidden
        // state and the bars that the water branch hides.
        if (waterBroke == 1) {
            viewHolder.imgWaterBroke.setVisibility(View.VISIBLE);
            viewHolder.txtNumber.setText(context.getString(R.string.waters));
            viewHolder.txtDuration.setText(" ");
            viewHolder.txtStartTime.setText(Contraction.timestampToShortTimeString(startTime));
            viewHolder.prgDuration.setVisibility(View.INVISIBLE);
            viewHolder.prgInterval.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.imgWaterBroke.setVisibility(View.INVISIBLE);
            viewHolder.txtNumber.setVisibility(View.VISIBLE);
            viewHolder.txtDuration.setVisibility(View.VISIBLE);
            viewHolder.prgDuration.setVisibility(View.VISIBLE);
            viewHolder.prgInterval.setVisibility(View.VISIBLE);
            viewHolder.prgDuration.setProgress(durationInSec);
            viewHolder.prgInterval.setProgress(intervalInMin);
            viewHolder.txtNumber.setText(String.valueOf(number));
            viewHolder.txtStartTime.setText(Contraction.timestampToShortTimeString(startTime));
            viewHolder.txtDuration.setText(String.valueOf(durationInSec) + sec);
        }


    }



// holds references to the views of a chart item
    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Looked up once when the row is inflated, so binding does not search the view tree.
         */
        ProgressBar prgDuration;
        ProgressBar prgInterval;
        TextView txtNumber;
        TextView txtStartTime;
        TextView txtDuration;
        ImageView imgWaterBroke;
        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            txtNumber = itemLayoutView.findViewById(R.id.txtNumber);
            txtStartTime = itemLayoutView.findViewById(R.id.txtStartTime);
            txtDuration = itemLayoutView.findViewById(R.id.txtDuration);
            prgDuration = itemLayoutView.findViewById(R.id.prgDuration);
            prgInterval = itemLayoutView.findViewById(R.id.prgInterval);
            imgWaterBroke = itemLayoutView.findViewById(R.id.imgWaterBroke);

        }

    }
}
