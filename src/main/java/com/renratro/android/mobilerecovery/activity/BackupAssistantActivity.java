package com.renratro.android.mobilerecovery.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renratro.android.mobilerecovery.R;

/**
 * Last setup screen, reached from either button of LoginCompleteActivity. OK opens the main menu.
 */
public class BackupAssistantActivity extends Activity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.layout_backup_assistant);

      Button ok = (Button)findViewById(R.id.backup_assistant_ok);
      ok.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
              startActivity(new Intent(BackupAssistantActivity.this, MainMenuActivity.class));
              finish();
          }
      });
    }
}
