/*
 * Shows a splash screen with two animations, then opens BLEMainActivity after about five seconds.
 * If the launch intent carries a notification message, that message may first appear in a dialog.
 * onCreate loads the layout and calls startAnimations. startAnimations builds the countdown
 * thread, and initContent starts it directly or from the dialog's OK and cancel listeners.
 * onDestroy interrupts the thread, so the device list opens only while the splash is still alive.
 */
package br.com.welvoria.expertelectronics.expert;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class SplashScreen extends AppCompatActivity {

    /**
     * Total wait in milliseconds, counted in 100 ms sleeps, which makes 50 sleeps.
     */
    private static int SPLASH_TIME_OUT = 5000;
    private ImageView splashImage;
    /**
     * Created in startAnimations and started later by initContent. It stays null if setContentView
     * or the animation setup throws first.
     */
    Thread splashTread;

    @Override
    public void onAttachedToWindow(){
        super.onAttachedToWindow();
        // Força a qualidade da imagem.
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_splash_screen);

            splashImage = findViewById(R.id.splash);

            startAnimations();

        }catch (Exception e){
            startActivity(new Intent(this, BLEMainActivity.class));
            finish();
        }

    }

    /**
     * Leaving the splash (back, or a rotation that makes a new one) ends its countdown, so the
     * device list opens only from a splash that is still there.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (splashTread != null)
            splashTread.interrupt();
    }

    private void startAnimations() {

        //Contem em activity_splash_screen.xml
        Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.apha);
        anim1.reset();
        LinearLayout l = findViewById(R.id.activity_splash_screen);
        l.clearAnimation();
        l.startAnimation(anim1);

        //Contem em traslate.xml
        Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.traslate);
        anim2.reset();
        splashImage.clearAnimation();
        splashImage.startAnimation(anim2);

        //Obtem o extra da Intent
        Bundle extras = getIntent().getExtras();

        // Built here but not started. The start waits for initContent, which may hold it back
        // until a notification dialog is dismissed.
        splashTread = new Thread() {
            @Override
            public void run() {
                try {
                    // waited goes 0, 100, …, 4900, then 5000 ends the loop after 50 sleeps of 100
                    // ms each.
                    int waited = 0;
                    // Splash screen pause time morar 5 segundos
                    while (waited < SPLASH_TIME_OUT) {
                        sleep(100);
                        waited += 100;
                    }
                    //Abre a BLEMainActivity
                    Intent intent = new Intent(SplashScreen.this, BLEMainActivity.class);
                    startActivity(intent);
                    SplashScreen.this.finish();

                } catch (InterruptedException e) {
                    // do nothing
                } finally {
                    SplashScreen.this.finish();
                }
            }
        };

        // The thread must already exist here, because every path in initContent except GO calls
        // splashTread.start().
        initContent(extras);
    }

    private void initContent(Bundle extras) {

        String msg;
        String data;
        String lang = null;
        if (extras != null) {
            System.out.println(extras);

            msg = extras.getString("notification");
            data = extras.getString("notificationData");
            lang = extras.getString("notificationLang");

        } else {
            msg = null;
            data = null;
        }

        if (msg != null) {
            // get default language
            String deviceLang = System.getProperty("user.language");

            // The message shows when either language is unknown, when both contain "pt", or when
            // the message is "en" and the device is not "pt". For example, "en" with a device set
            // to "es" shows it, while "pt" with "en" does not.
            boolean sameLang = deviceLang == null || lang == null || (
                    (lang.contains("pt") && deviceLang.contains("pt")) ||
                            (lang.contains("en") && !deviceLang.contains("pt"))
            );
            if (sameLang) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
                builder.setTitle("MESSAGE");
                builder.setMessage(msg);
                // GO appears only when notificationData is present. It finishes the splash and
                // opens that URI, so the countdown never starts on this path.
                if (data != null) {
                    builder.setPositiveButton("GO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
                            launchBrowser.setData(Uri.parse(data));
                            finish();
                            startActivity(launchBrowser);
                        }
                    });
                }
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK, like dismissing the dialog with back or outside it, starts the
                        // countdown.
                        splashTread.start();
                    }
                });
                // Back or a tap outside the dialog cancels it and starts the countdown.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        splashTread.start();
                    }
                });
                builder.create().show();
            } else {
                // A message in another language is dropped silently, and the countdown begins at
                // once.
                splashTread.start();
            }

            // Runs right after the dialog is shown, without waiting for it. It clears all of this
            // app's notifications, but only when a message extra arrived.
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }else{
            splashTread.start();
        }

    }
}
