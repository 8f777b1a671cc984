package br.com.welvoria.expertelectronics.expert;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A screen the menu opens for the connected device. It shows the device name from DEVICE_NAME in
 * a top bar a tenth of the screen high, in the app's font, as the other screens do.
 */
public abstract class DeviceScreen extends AppCompatActivity {

    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";

    /** The layout of this screen; it includes the top bar. */
    abstract int layout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout());
        showTopBar(this, getIntent().getStringExtra(EXTRAS_DEVICE_NAME));
    }

    /** Sizes the included top bar to a tenth of the screen and shows text in the app's font. */
    static void showTopBar(Activity activity, CharSequence text) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        LinearLayout topBar = activity.findViewById(R.id.TopBar);
        topBar.getLayoutParams().height = metrics.heightPixels / 10;

        TextView barText = activity.findViewById(R.id.BarText);
        barText.setText(text);
        barText.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/unispace rg.ttf"));
    }
}
