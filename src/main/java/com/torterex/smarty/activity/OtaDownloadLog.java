/*
 * Shows the OTA progress log in a text view and offers menu actions to clear it or send its text
 * by email. The log is re-read from OtaProgressLogger on every start and after each deletion.
 */
package com.torterex.smarty.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.domain.applogic.ota.OtaProgressLogger;

/**
 * Activity to view, send, and delete the OTA downloader/installer log file.
 */
public class OtaDownloadLog extends Activity {
    private TextView mLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_ota_log);

        mLog = (TextView) findViewById(R.id.txt_log);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-reading on each start picks up entries written while the screen was hidden.
        refreshLog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ota_log, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Clears the stored log and then redraws it, so the view empties at once.
            case R.id.menu_item_delete:
                OtaProgressLogger.clearLog();
                refreshLog();
                break;
            case R.id.menu_item_email:
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("plain/text");
                email.putExtra(Intent.EXTRA_EMAIL, new String[] { "ota.log@support.example" });
                email.putExtra(Intent.EXTRA_SUBJECT, "OTA Log");
                // Sends the text currently on screen, which is the log as of the last refresh.
                email.putExtra(Intent.EXTRA_TEXT, mLog.getText());
                startActivity(email);
                break;
        }
        // The superclass result is returned even for the two handled items.
        return super.onOptionsItemSelected(item);
    }

    private void refreshLog() {
        OtaProgressLogger.showLog(mLog);
    }
}
