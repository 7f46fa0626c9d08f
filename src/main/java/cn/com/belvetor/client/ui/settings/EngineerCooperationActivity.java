/*
 * Shows a static screen from the activity_engineer_cooperation layout, opened through launch with
 * no extras. Beyond inflating the layout, it only enables the action bar's up arrow and closes
 * itself when that arrow is pressed.
 */
package cn.com.belvetor.client.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import cn.com.belvetor.client.R;

public class EngineerCooperationActivity extends AppCompatActivity {

    public static void launch(Context context){
        Intent intent = new Intent(context, EngineerCooperationActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_engineer_cooperation);
        setupActionBar();


    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int mid = item.getItemId();
        // The up arrow just finishes this activity, so the user returns to whichever screen
        // started it.
        if (mid == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
