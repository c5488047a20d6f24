package gr.cytaza.tachograph.models;

import android.app.ProgressDialog;
import android.content.Context;

public class MyProgressDialog extends ProgressDialog {
    private Context context;
    public MyProgressDialog(Context context){
        super(context);

        this.context = context;
    }

    /**
     * Calls the parent dismiss() directly, bypassing the empty override below.
     */
    public void dismissManually(){
        super.dismiss();
    }

    // Ignored on purpose; the dialog is closed only through dismissManually().
    @Override
    public void dismiss () {
    }
}
