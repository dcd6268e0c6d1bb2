/*
 * Checks the chart screen against rows stored through ActiveAndroid: before each test, three
 * 40-second contractions 30 minutes apart, starting 90 minutes ago, plus a water-broke row at
 * minute 70. Tests build ChartActivity and read the grid adapter's item count, the bound cells'
 * texts, the summary fields and the full-version notice, whose visibility follows the "noADS"
 * preference. Sharing is observed through Robolectric's ShadowContentResolver: output streams
 * registered for MediaStore image URIs capture the written PNG or make the write fail, and the
 * next started activity carries the chooser. Native graphics mode makes drawing and text
 * measurement produce real pixels and widths, which the picture and cell-size checks depend on.
 */
package com.prisaro.counter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.ActiveAndroid;
import com.prisaro.counter.R;
import com.prisaro.counter.TestSupport;
import com.prisaro.counter.models.Contraction;
import com.prisaro.counter.ui.activities.ChartActivity;
import com.prisaro.counter.ui.adaptors.ChartAdapter;
import com.prisaro.counter.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The chart screen: its grid and summary from the stored rows, the demo data and sharing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so the expected first-contraction date string can be built from the same timestamp.
     */
    private long firstStart;

    @Before
    public void storeContractions() {
        ActiveAndroid.initialize(app);
        // 90 * 60000 is 5,400,000 ms back; rows start at minutes 0, 30 and 60, so the last
        // contraction ends at 60 min 40 s.
        firstStart = System.currentTimeMillis() - 90 * 60000;
        for (int i = 0; i < 3; i++) {
            Contraction c = new Contraction();
            c.number = i + 1;
            c.startTime = firstStart + i * 30 * 60000;
            c.endTime = c.startTime + 40000;
            // Duration is stored as its own field, set equal to endTime minus startTime (40,000
            // ms).
            c.duration = 40000;
            c.save();
        }
        Contraction water = new Contraction();
        water.waterBroke = 1;
        // Start equals end, so the water row has zero length; at minute 70 it comes after every
        // contraction, at adapter position 3.
        water.startTime = water.endTime = firstStart + 70 * 60000;
        water.save();
    }

    /**
     * Casts to TextView, so it throws ClassCastException if the id names some other kind of view.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void chartShowsEveryEntryAndTheSummary() {
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class).setup().get();
        RecyclerView grid = chart.findViewById(R.id.contractionsChart);
        // Four items: the three contractions plus the water row.
        assertEquals(4, grid.getAdapter().getItemCount());
        // findViewHolderForAdapterPosition returns null for a position that is not laid out;
        // position 1 is the second contraction, numbered 2.
        View cell = grid.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("2", text(cell, R.id.txtNumber));
        assertEquals("40 sec", text(cell, R.id.txtDuration));
        assertEquals(View.VISIBLE, grid.findViewHolderForAdapterPosition(3).itemView
                .findViewById(R.id.imgWaterBroke).getVisibility());

        assertEquals(Contraction.timestampToFullDateString(firstStart, chart), text(chart.getWindow().getDecorView(), R.id.txtFirstContaction));
        // Matches the span from the first start to the last contraction (60 min, or 60 min 40 s
        // with seconds dropped), not to the water row at minute 70, which would read 1 h 10 min.
        assertEquals("1 h 0 min", text(chart.getWindow().getDecorView(), R.id.txtTotalDuration));
        // Visible because no no-ads purchase is recorded in this test.
        assertEquals(View.VISIBLE, chart.findViewById(R.id.fullVersionReqired).getVisibility());

        // Ten clicks on the summary take the count from 4 to 94, so 90 rows are added, 9 per
        // click.
        for (int i = 0; i < 10; i++) {
            chart.findViewById(R.id.lytSummary).performClick();
        }
        assertEquals(94, grid.getAdapter().getItemCount());
    }

    @Test
    public void summaryShowsDashesWithoutEntriesAndNoNoticeWhenBought() {
        // Clears the rows stored by the @Before hook, so every summary field falls back to a dash.
        Contraction.removeAll();
        // With the no-ads flag set to 1, the full-version notice is hidden.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("noADS", 1).commit();
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class).setup().get();
        View root = chart.getWindow().getDecorView();
        assertEquals("-", text(root, R.id.txtFirstContaction));
        assertEquals("-", text(root, R.id.txtLasttContaction));
        assertEquals("-", text(root, R.id.txtWaterBroake));
        assertEquals("-", text(root, R.id.txtTotalDuration));
        assertEquals(View.GONE, chart.findViewById(R.id.fullVersionReqired).getVisibility());
    }

    @Test
    public void shareStoresOnePictureAndOpensTheChooser() {
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class).setup().get();
        ShadowContentResolver media = shadowOf(app.getContentResolver());
        // The first inserted image is expected to get id 1; the stream registered for that URI
        // receives the PNG the share writes.
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        media.registerOutputStream(uri, png);
        chart.findViewById(R.id.btnShare).performClick();

        // Exactly one insert, and its MIME type column says PNG.
        assertEquals(1, media.getInsertStatements().size());
        assertEquals("image/png", media.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.MIME_TYPE));
        Bitmap picture = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        // Taller than the summary block alone, so the grid is drawn into the picture too.
        assertTrue(picture.getHeight() > chart.findViewById(R.id.lytSummary).getHeight());
        // Skips any permission-request activities and returns the chooser the share opened.
        Intent chooser = TestSupport.nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent under EXTRA_INTENT, and its stream must be the URI
        // just inserted.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // A picture that can't be written shows a toast and opens nothing.
        media.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2),
                new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        // Fails on the first byte, so the second insert, expected as id 2, can
                        // never be written.
                        throw new IOException("disk full");
                    }
                });
        chart.findViewById(R.id.btnShare).performClick();
        assertEquals(app.getString(R.string.unable_to_save_image), ShadowToast.getTextOfLatestToast());
        // After the failure nothing is started, so the next started activity is null.
        assertNull(TestSupport.nextStartedActivity());
    }

    @Test
    public void sharedPictureShowsEachCellsWholeNumberAndDuration() {
        // Nine more rows numbered 4 to 12, starting 40 to 120 minutes after the first, 35 s each;
        // with the water row there are 13 items, and row 12, at minute 120, is last at position
        // 12.
        for (int i = 4; i <= 12; i++) {
            Contraction c = new Contraction();
            c.number = i;
            c.startTime = firstStart + i * 10 * 60000;
            c.endTime = c.startTime + 35000;
            c.duration = 35000;
            c.save();
        }
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class).setup().get();
        RecyclerView grid = chart.findViewById(R.id.contractionsChart);
        List<View> cells = new ArrayList<>();
        // Wraps the adapter to keep the item view bound for position 12; cells.get(0) is the first
        // such binding, which the share render produces.
        grid.setAdapter(new ChartAdapter(chart, Contraction.fetchCursorForAll()) {
            @Override
            public void onBindViewHolder(ViewHolder holder, Cursor cursor) {
                super.onBindViewHolder(holder, cursor);
                if (cursor.getPosition() == 12) cells.add(holder.itemView);
            }
        });
        chart.findViewById(R.id.btnShare).performClick();

        TextView number = cells.get(0).findViewById(R.id.txtNumber);
        assertEquals("12", number.getText().toString());
        // The measured width of "12" fits in the number view, so the two-digit number is not
        // clipped.
        assertTrue(number.getPaint().measureText("12") <= number.getWidth());
        View duration = cells.get(0).findViewById(R.id.txtDuration);
        assertTrue(duration.getHeight() > 0);
        // The duration view has real height, and its bottom lies within 60 dp of its parent's top,
        // converted to pixels for this context's density.
        assertTrue(duration.getBottom() <= Util.convertDpToPixel(60, chart));
    }

    @Test
    public void deniedStoragePermissionShowsWhyAndGrantedSaves() {
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class).setup().get();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Request code 0 with a denied result shows the reason toast; a granted result then saves,
        // giving one insert.
        chart.onRequestPermissionsResult(0, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.write_perms_required), ShadowToast.getTextOfLatestToast());
        chart.onRequestPermissionsResult(0, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
    }
}
