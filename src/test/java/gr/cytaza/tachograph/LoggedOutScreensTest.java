/*
 * Checks two logged-out menu entries on a freshly started MainActivity with no stored session. The
 * demo data screen draws its bar charts from bundled data. The test checks the bar counts and
 * values, then redraws once without duplicates after the activity is stopped and restarted. The
 * info entry starts InfoSliderActivity, which the test builds by hand and pages to its fifth
 * slide.
 */
package gr.cytaza.tachograph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;

import gr.cytaza.tachograph.activities.DisplayDemoDataActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The logged-out menu's demo data (J4) and info slides (J5). */
@RunWith(RobolectricTestRunner.class)
public class LoggedOutScreensTest {
    /**
     * A fresh harness for each test, created in setUp and stopped in tearDown.
     */
    Harness h;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
        // No user or session is stored first, so the app opens logged out.
        h.start();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    List<BarEntry> bars(View view, int chartId) {
        // Entries of the chart's first data set. The chart must already hold data, or getData()
        // returns null and this throws.
        return ((com.github.mikephil.charting.data.BarDataSet) ((BarChart) view.findViewById(chartId)).getData().getDataSetByIndex(0)).getValues();
    }

    @Test
    public void drawsTheDemoData() {
        h.menu(R.id.nav_demo_data);
        View view = h.waitForScreen(DisplayDemoDataActivity.class).getView();
        // The charts are filled after the screen shows, so the test waits for the distance chart's
        // data.
        h.waitUntil(() -> ((BarChart) view.findViewById(R.id.mixed_company_odometer_barchart)).getData() != null);

        // One distance bar per day of company_activities, and the driver's day totals.
        assertEquals(4, bars(view, R.id.mixed_company_odometer_barchart).size());
        // The fourth day's bar, at index 3.
        assertEquals(355f, bars(view, R.id.mixed_company_odometer_barchart).get(3).getY(), 0);
        assertEquals(612f, bars(view, R.id.mixed_barchart_driver).get(0).getY(), 0);
        assertEquals("2023", ((Spinner) view.findViewById(R.id.mixed_driver_spinner_year)).getSelectedItem());
        // The day spinner is filled after the year is chosen, so the test waits for a selected
        // day.
        h.waitUntil(() -> ((Spinner) view.findViewById(R.id.mixed_driver_spinner_day)).getSelectedItem() != null);

        // The driving durations of the chosen day, 2023-03-06.
        view.findViewById(R.id.mixed_driver_driving_activity_button).performClick();
        // Clicking the driving button redraws the driver chart with that day's driving durations
        // in place of the day totals.
        List<BarEntry> driving = bars(view, R.id.mixed_barchart_driver);
        assertEquals(2, driving.size());
        assertEquals(270f, driving.get(0).getY(), 0);
        assertEquals(210f, driving.get(1).getY(), 0);

        // The user leaves the app and comes back: the demo data is drawn again, not added twice.
        BarChart distance = view.findViewById(R.id.mixed_company_odometer_barchart);
        // The current data object is kept so that a redraw can be detected by identity.
        Object first = distance.getData();
        Instrumentation app = InstrumentationRegistry.getInstrumentation();
        app.callActivityOnStop(h.activity);
        app.callActivityOnRestart(h.activity);
        app.callActivityOnStart(h.activity);
        // The check compares by reference, so any new data object counts as the redraw; the count
        // below then shows the bars were not appended.
        h.waitUntil(() -> distance.getData() != first);
        assertEquals(4, bars(view, R.id.mixed_company_odometer_barchart).size());
    }

    @Test
    public void pagesTheFiveInfoSlides() {
        h.menu(R.id.nav_info);
        // The info entry starts an activity rather than swapping a fragment; Robolectric only
        // records the intent.
        Intent started = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(InfoSliderActivity.class.getName(), started.getComponent().getClassName());

        InfoSliderActivity slides = Robolectric.buildActivity(InfoSliderActivity.class, started).setup().get();
        ViewPager pager = slides.findViewById(R.id.viewPage);
        assertEquals(5, pager.getAdapter().getCount());
        // Index 4 is the last of the five pages.
        pager.setCurrentItem(4);
        // Runs the pager's pending layout, so the pages near the current one exist as children.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<Integer> shown = new ArrayList<>();
        // ViewPager keeps only the current page and its neighbours as children, in no fixed order,
        // so the test checks that slide five is among them.
        for (int i = 0; i < pager.getChildCount(); i++) shown.add(shadowOf(((ImageView) pager.getChildAt(i)).getDrawable()).getCreatedFromResId());
        assertTrue(shown.contains(R.drawable.info_slide_05_en));
    }
}
