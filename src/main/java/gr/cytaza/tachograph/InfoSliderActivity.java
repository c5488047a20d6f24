/*
 * Shows a full-screen, swipeable series of five info images. Greek images are used when the device
 * language is Greek, and English ones otherwise. The image IDs are handed to ImageAdapter on the
 * activity's ViewPager.
 */
package gr.cytaza.tachograph;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.viewpager.widget.ViewPager;

import java.util.Locale;

public class InfoSliderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature and fullscreen flag must be set before setContentView, because
        // Android rejects feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_info_slider);

        int[] imageIds;
        String language = Locale.getDefault().getLanguage();
        // "el" is the ISO 639 code for Greek; every other language falls back to the _en images.
        if (language.equals("el")) {
            imageIds = new int[]{
                    R.drawable.info_slide_01, R.drawable.info_slide_02, R.drawable.info_slide_03, R.drawable.info_slide_04, R.drawable.info_slide_05
            };
        } else {
            imageIds = new int[]{
                    R.drawable.info_slide_01_en, R.drawable.info_slide_02_en, R.drawable.info_slide_03_en, R.drawable.info_slide_04_en, R.drawable.info_slide_05_en
            };
        }

        ViewPager pager = findViewById(R.id.viewPage);
        pager.setAdapter(new ImageAdapter(this, imageIds));
    }

}
