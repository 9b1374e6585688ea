/*
 * A screen that only shows the activity_notification layout on top of BarcelonaActivity's own
 * setup. createIntent builds a plain intent with no extras for opening it.
 */
package com.solvalor.barcelona.firebase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solvalor.barcelona.R;
import com.solvalor.barcelona.activities.BarcelonaActivity;

public class NotificationActivity extends BarcelonaActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, NotificationActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
    }
}
