/*
 * Lists every stored app preference in a two-column table, key on the left and value on the right,
 * inside the table that a subclass's layout provides. Rows are built once in onCreate, so the
 * table shows values as they were when the screen opened.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import com.renratro.android.app.persistent.AppPrefs;

import java.util.HashMap;
import java.util.Iterator;

public abstract class BaseDisplayPropertiesActivity extends Activity implements View.OnClickListener {

    protected RelativeLayout mRootView;

    protected AppPrefs mAppPreferences;

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        mAppPreferences = new AppPrefs(this.getApplicationContext());

        setContentView(getLayout());

        TableLayout tl = (TableLayout) findViewById(getPropertiesTableId());

        // Rows follow the map's iteration order, which is not sorted by key.
        HashMap<String, ?> pref = (HashMap<String, ?>) mAppPreferences.getAll();
        Iterator<String> keyIter = pref.keySet().iterator();
        int i = 0;
        while (keyIter.hasNext()) {

            final String key = keyIter.next();

            TableRow tr = new TableRow(this);
            // Row, label and value ids use the separate bases 100, 200 and 300 plus the index.
            // They stay distinct while there are fewer than 100 preferences.
            tr.setId(100 + i);
            tr.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            TextView labelProp = new TextView(this);
            labelProp.setId(200 + i);
            labelProp.setText(key);
            labelProp.setTextColor(Color.BLACK);
            tr.addView(labelProp, 0);
            TextView valueProp = new TextView(this);
            valueProp.setId(300 + i);
            valueProp.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            // String.valueOf renders any value type, and shows a null value as the text "null".
            valueProp.setText(String.valueOf(pref.get(key)));
            valueProp.setTextColor(Color.BLACK);
            // Left and top padding, in pixels, sets the value apart from its key.
            valueProp.setPadding(20, 20, 00, 00);
            tr.addView(valueProp, 1);

            tl.addView(tr, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

            i++;
        }
    }

    protected abstract int getLayout();

    protected abstract int getPropertiesTableId();
}
