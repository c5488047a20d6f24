/*
 * Reads res/raw/demo_data through ReadStaticDataCallable and returns its result as a String, using
 * the context it was given for the resources.
 */
package gr.cytaza.tachograph.demo_data;

import android.content.Context;

import gr.cytaza.tachograph.R;

import java.io.InputStream;

/**
 * Reads the demo data JSON bundled as res/raw/demo_data.
 */
public class DemoDataFileReader {
    private final Context context;

    public DemoDataFileReader(Context context) {
        this.context = context;
    }

    /**
     * The whole file as one string (line breaks dropped), or "" when it cannot be read.
     */
    public String getData() {
        // try-with-resources closes the stream whether the read succeeds or throws.
        try (InputStream inputStream = context.getResources().openRawResource(R.raw.demo_data)) {
            return (String) new ReadStaticDataCallable(inputStream).call();
        } catch (Exception e) {
            // Any failure, a failed cast included, is logged and becomes "", so callers cannot
            // tell an unreadable file from an empty one.
            e.printStackTrace();
            return "";
        }
    }
}
