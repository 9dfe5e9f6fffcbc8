/*
 * Shows a full-screen splash image, then opens MainPageActivity after SPLASH_TIME milliseconds or
 * at once when the image is tapped. A Timer thread waits out the delay and hands the switch to the
 * main thread through a Handler. The Clicked flag keeps a tap or Back from being followed by a
 * second launch.
 */
package com.priterex.booklib;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class StartActivity extends MyActivity
{
    /**
     * Delay in milliseconds before the main page opens.
     */
    int SPLASH_TIME = 4000;

    private Handler handler;
    private Timer timer;
    boolean Clicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove Title bar

        super.onCreate(savedInstanceState);

        // The support action bar is hidden only on versions before Honeycomb; any error here is
        // only printed.
        try
        {
            //Remove Action Bar
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                getSupportActionBar().hide();
        }
        catch(Exception e)
        {e.printStackTrace();}

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_start);

        //Skip the splash on click
        ImageView v = (ImageView) findViewById(R.id.ImageView1);
        v.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Clicked = true;

                if (timer != null) timer.cancel();

                startActivity(new Intent(StartActivity.this, MainPageActivity.class));
                finish();
            }
        });

        //Open main page after the splash time
        handler = new Handler();
        timer = new Timer();
        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // The Handler was created on the main thread in onCreate, so posting through it
                // moves startActivity off the Timer thread.
                handler.post(new Runnable()
                 {
                    @Override
                    public void run()
                     {
                         // Skips the launch if a tap already opened the main page or Back closed
                         // the splash.
                         if (!Clicked)
                         {
                             startActivity(new Intent(StartActivity.this, MainPageActivity.class));
                             finish();
                         }
                     }
                 });
            }
        };

        timer.schedule(timerTask, SPLASH_TIME);
    }

    @Override
    public void onBackPressed()
    {
        // Back closes the splash without opening the main page; the flag stops a timer callback
        // that is already pending.
        Clicked = true;

        finish();
    }

    @Override
    protected void onDestroy()
    {
        // Ends the timer's thread whether the splash closed by timeout, tap or Back.
        timer.cancel();
        super.onDestroy();
    }
}
