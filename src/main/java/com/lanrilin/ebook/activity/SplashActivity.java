/*
 * Shows the start layout for 1000 ms, then opens MainActivity and finishes. The delayed launch
 * runs on a Handler bound to the main thread, and onDestroy cancels it.
 */
package com.lanrilin.ebook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.cocoreader.ebook.R;

public class SplashActivity extends BaseActivity
{
    private Handler handler = new Handler();
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_start_activity);
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                launchMain();
            }
        }, 1000);
    }
    
    @Override
    protected void onDestroy()
    {
        // A splash left before the delay ends opens nothing.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    
    private void launchMain()
    {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }
}
