/*
 * Shows every contraction as an eight-column grid, with a summary panel of first, last and
 * water-broke times and the total span. The share button renders the grid and the summary into one
 * PNG and stores it in MediaStore. On API 28 and below this goes through
 * ChartActivityPermissionsDispatcher, which calls saveContractionChart back once write permission
 * is held. The stored image is then offered to a share chooser. The URI of the last saved image is
 * kept so that openInGallery can view it. Ten taps on the summary swap the grid onto a demo
 * cursor, and the current cursor is closed in onDestroy.
 */
package com.prisaro.counter.ui.activities;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prisaro.counter.R;
import com.prisaro.counter.models.Contraction;
import com.prisaro.counter.models.demo.ContractionsDemo;
import com.prisaro.counter.ui.adaptors.ChartAdapter;
import com.prisaro.counter.util.Util;

import java.io.IOException;
import java.io.OutputStream;

import timber.log.Timber;

public class ChartActivity extends AppCompatActivity {

    public static final int PERMISSIONS_REQUEST_SHOW_IMAGE_INTENT = 2;
    TextView mTotalDuration;

    /**
     * Set by each successful save and read by openInGallery.
     */
    private Uri outputFileUri;

    TextView mFirstContraction;
    TextView mLastContraction;
    TextView mWaterBroke;

    ImageButton mOpenInGalleryButton;

    Button mFullVersionNotice;

    private RecyclerView mContractionGrid;
    private Cursor mCursor;
    private LinearLayout mSummaryLayout;
    /**
     * Counts taps on the summary panel and goes back to zero after each demo switch.
     */
    private int mDemoModeTapCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chart);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setCustomView(R.layout.activity_action_bar);
            getSupportActionBar().setElevation(0);
            TextView title = getSupportActionBar().getCustomView().findViewById(R.id.title);
            title.setText(R.string.action_chart);
            ImageView back = getSupportActionBar().getCustomView().findViewById(R.id.back);
            back.setOnClickListener(v -> onBackPressed());
        }



        mContractionGrid = findViewById(R.id.contractionsChart);
        // The adapter reads from this cursor directly, so it stays open while the screen exists
        // and is closed in onDestroy.
        mCursor = Contraction.fetchCursorForAll();
        ChartAdapter adapter = new ChartAdapter(this, mCursor);
        mContractionGrid.setAdapter(adapter);
        mContractionGrid.setHasFixedSize(true);
        // Must match the column count hard-coded in getFullScreenshot, or the exported image will
        // not line up with the on-screen grid.
        int columns = 8;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, columns);
        mContractionGrid.setLayoutManager(gridLayoutManager);

        ImageButton shareButton = findViewById(R.id.btnShare);
        shareButton.setOnClickListener(v -> {
            // Up to API 28 a MediaStore insert needs WRITE_EXTERNAL_STORAGE, so the dispatcher
            // checks or requests it first; from API 29 an app can add its own images without it.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P){
                ChartActivityPermissionsDispatcher.saveContractionChartWithPermissionCheck(ChartActivity.this);
            } else {
                saveContractionChart();
            }

        });

        mOpenInGalleryButton = findViewById(R.id.btnOpenFolder);
        mOpenInGalleryButton.setOnClickListener(v -> {
            openInGallery();
        });

        mSummaryLayout = findViewById(R.id.lytSummary);
        mSummaryLayout.setOnClickListener(v -> {
            mDemoModeTapCount++;
            if (mDemoModeTapCount >= 10) {
                Toast.makeText(this, "Demo mode!", Toast.LENGTH_LONG).show();
                // The demo adapter is installed before the old cursor is closed, so the grid never
                // reads from a closed cursor.
                Cursor previousCursor = mCursor;
                mCursor = ContractionsDemo.fetchDemoCursor();
                ChartAdapter demoAdapter = new ChartAdapter(this, mCursor);
                mContractionGrid.setAdapter(demoAdapter);
                previousCursor.close();
                mDemoModeTapCount = 0;
            }
        });

        mTotalDuration = findViewById(R.id.txtTotalDuration);
        mFirstContraction = findViewById(R.id.txtFirstContaction);
        mLastContraction = findViewById(R.id.txtLasttContaction);
        mWaterBroke = findViewById(R.id.txtWaterBroake);

        mFullVersionNotice = findViewById(R.id.fullVersionReqired);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A stored value of 1 hides the full-version notice; the default of 0 or any other value
        // shows it.
        int noADS = preferences.getInt("noADS",0);
        if (noADS == 1) { mFullVersionNotice.setVisibility(View.GONE); }
        else { mFullVersionNotice.setVisibility(View.VISIBLE); }
        updateSummary();
    }

    @Override
    protected void onDestroy() {
        // The grid's cursor, real or demo, is closed with the screen.
        mCursor.close();
        super.onDestroy();
    }

    private void updateSummary() {
        Contraction firstContraction = Contraction.getFirst();
        Contraction lastContraction = Contraction.getLast();
        Contraction waterBroke = Contraction.getFirstWaterBroke();
        // Stays 0, shown as "-", unless both ends exist with positive start times. For example,
        // starts of 1,000 and 3,601,000 ms give 3,600,000 ms, which is formatted as hours and
        // minutes.
        long millis = 0;

        if (lastContraction != null && firstContraction != null && lastContraction.startTime > 0 && firstContraction.startTime > 0) {
            millis = lastContraction.startTime - firstContraction.startTime;
        }


        if (waterBroke != null) {
            mWaterBroke.setText(Contraction.timestampToFullDateString(waterBroke.startTime, this));
        } else {
            mWaterBroke.setText("-");
        }
        if (lastContraction != null) {
            mLastContraction.setText(Contraction.timestampToFullDateString(lastContraction.startTime, this));
        } else {
            mLastContraction.setText("-");
        }
        if (lastContraction != null) {
            mFirstContraction.setText(Contraction.timestampToFullDateString(firstContraction.startTime, this));
        } else {
            mFirstContraction.setText("-");
        }
        if (millis > 0) {
            mTotalDuration.setText(Contraction.millisToTimeStringHoursMinutes(millis, this));
        } else {
            mTotalDuration.setText("-");
        }
    }

    public void saveContractionChart() {
        // Initialize a progress dialog
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();

        // Bitmap to store chart and summary snapshot
        Bitmap chartAndSummaryBitmap = getFullScreenshot();
        // The current epoch millis make each export name distinct, such as Contractions_ followed
        // by thirteen digits and .png.
        String fileName = "Contractions_" + System.currentTimeMillis() + ".png";


        // Save chart and summary to the MediaStore and share it
        try {
            outputFileUri = saveBitmap(this, chartAndSummaryBitmap, Bitmap.CompressFormat.PNG, "image/png", fileName);
            // The open-in-gallery button is revealed only below API 24; on newer devices it keeps
            // its layout visibility.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){ mOpenInGalleryButton.setVisibility(View.VISIBLE); }

            // Create an intent for sharing the image file
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, outputFileUri);
            intent.setType("image/png");
            // Read access is granted on both the inner intent and the chooser so that the
            // receiving app can open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent shareIntent = Intent.createChooser(intent, getString(R.string.select_share_image_app));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(shareIntent);

        } catch (IOException e) {
            Timber.e(e);
            // The catch does not rethrow, so the dialog below is dismissed on both success and
            // failure.
            Toast.makeText(this, R.string.unable_to_save_image, Toast.LENGTH_SHORT).show();
        }

        // Dismiss the progress dialog
        progressDialog.dismiss();
    }

    public void onWriteExternalStoragePermissionDenied() {
        Toast.makeText(this, R.string.write_perms_required, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Delegate the permission handling to the dispatcher
        ChartActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Inserts a MediaStore row first, then streams the compressed bitmap into it and returns the
     * row's URI. The row is deleted if any step fails.
     */
    public Uri saveBitmap(Context context, Bitmap bitmap, Bitmap.CompressFormat format,
                          String mimeType, String displayName) throws IOException {
        final String relativeLocation = Environment.DIRECTORY_PICTURES;

        final ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // RELATIVE_PATH exists only from API 29; below that, MediaStore picks the folder
            // itself.
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);
        }

        final ContentResolver resolver = context.getContentResolver();

        Uri uri = null;

        try {
            final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            uri = resolver.insert(contentUri, contentValues);

            if (uri == null) {
                throw new IOException("Failed to create new MediaStore record.");
            }

            // The inner try-with-resources closes the stream before the outer catch deletes the
            // row.
            try (OutputStream stream = resolver.openOutputStream(uri)) {
                if (stream == null) {
                    throw new IOException("Failed to open output stream.");
                }

                // Quality 95 matters only for lossy formats; PNG ignores it.
                if (!bitmap.compress(format, 95, stream)) {
                    throw new IOException("Failed to save bitmap.");
                }
            }
        } catch (IOException e) {
            Timber.d(e);
            if (uri != null) {
                // Don't leave an orphan entry in the MediaStore
                resolver.delete(uri, null, null);
            }
            // The exception is rethrown after cleanup so that the caller can show its failure
            // toast.
            throw e;
        }

        return uri;
    }

    private void openInGallery() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Views the image stored by the most recent save.
        intent.setDataAndType(outputFileUri, "image/*");
        startActivity(intent);
    }

    // Method to combine chart and summary grid views
    private Bitmap getFullScreenshot() {
        final Bitmap summarybmp = getBitmapFromView(mSummaryLayout);
        final RecyclerView recyclerView = mContractionGrid;
        final int cols = 8;
        // Each cell gets an eighth of the grid's measured width; a 1080 px grid gives 135 px
        // cells.
        final int itemWidth = recyclerView.getMeasuredWidth() / cols;
        final int itemHeight = Util.convertDpToPixel(60, this);

        // Get chart dimensions
        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
        final int size = rvAdapter.getItemCount();
        // One row is always added: 20 items give 3 rows, and 16 items also give 3, the last one
        // left blank white.
        final int rows = size/cols + 1;

        // Create a virtual window for the RecyclerView
        // and create bitmap
        final RecyclerView.ViewHolder firstHolder = recyclerView.getAdapter().createViewHolder(recyclerView, 0);
        recyclerView.getAdapter().onBindViewHolder(firstHolder, 0);
        firstHolder.itemView.measure(View.MeasureSpec.makeMeasureSpec(itemWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Layout is done only once here, so every later bind keeps this item width and 60 dp
        // height.
        firstHolder.itemView.layout(0, 0, firstHolder.itemView.getMeasuredWidth(), itemHeight);
        firstHolder.itemView.setPadding(0,0,0,0);

        // The bitmap is wide enough for the whole grid and tall enough for every row plus the
        // summary snapshot below it.
        final Bitmap bitmap = Bitmap.createBitmap(recyclerView.getMeasuredWidth(),
                itemHeight*rows + summarybmp.getHeight(),
                Bitmap.Config.ARGB_8888);
        // White background
        final Canvas bigCanvas = new Canvas(bitmap);
        // It fills empty cells and any gaps.
        bigCanvas.drawColor(Color.WHITE);

        final Paint paint = new Paint();
        int iHeight = 0;

        // Bind a new chart bitmap and draw it onto the big canvas
        firstHolder.itemView.setDrawingCacheEnabled(true);
        firstHolder.itemView.buildDrawingCache();
        // Position 0 is drawn at the origin here, and the loop below draws it again at the same
        // spot.
        bigCanvas.drawBitmap(firstHolder.itemView.getDrawingCache(), 0f, 0, paint);
        firstHolder.itemView.setDrawingCacheEnabled(false);
        firstHolder.itemView.destroyDrawingCache();

        for (int i = 1; i <= rows; i++) {
            for (int j = 1; j <= cols; j++) {
                // Turns row i and column j, both 1-based, into a 1-based item number and skips
                // cells past the end; for example, i=2 and j=3 is item 11, adapter position 10.
                if (cols*(i-1) + j <= size){
                    recyclerView.getAdapter().onBindViewHolder(firstHolder, cols*(i-1) + j - 1);
                    firstHolder.itemView.setDrawingCacheEnabled(true);
                    firstHolder.itemView.buildDrawingCache();
                    // Each bind is copied out through the drawing cache and drawn at its column's
                    // x offset and the current row's y.
                    bigCanvas.drawBitmap(firstHolder.itemView.getDrawingCache(), (j-1)*itemWidth, iHeight, paint);
                    firstHolder.itemView.setDrawingCacheEnabled(false);
                    firstHolder.itemView.destroyDrawingCache();
                }

            }
            iHeight += itemHeight;
        }
        // After the loop iHeight equals rows times itemHeight, so the summary sits directly under
        // the last row.
        bigCanvas.drawBitmap(summarybmp, 0, iHeight, paint);
        return bitmap;
    }

    // Load a View into Bitmap object
    public static Bitmap getBitmapFromView(View view) {
        // Uses the view's current laid-out size, so the view must already have been measured and
        // laid out with a non-zero size.
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            // The background is painted first, or white when there is none, so that transparent
            // areas are not left empty in the PNG.
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return returnedBitmap;
    }

}
