/*
 * Shows a data-options screen of four checkboxes for contacts, images, audios and videos, whose
 * layout and views come from a subclass through the abstract getters. onCreate reads a bit mask of
 * synced content, plus visibility and enable flags, from AppPrefs and sets each box's visibility,
 * checked state and focusability from them. Pressing the save button rebuilds the mask from the
 * checked boxes, stores it back to AppPrefs and closes the activity.
 */
package com.renratro.android.backup.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.renratro.android.app.persistent.AppPrefs;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseDataOptionsActivity extends Activity implements OnClickListener
{
    private static final Logger s_logger = LoggerFactory.getLogger(BaseDataOptionsActivity.class);

    private CheckBox mContactsCheckbox;
    private CheckBox mImagesCheckbox;
    private CheckBox mAudiosCheckbox;
    private CheckBox mVideosCheckbox;
    private Button mDataOptionsSaveButton;

    /**
     * Created in onCreate and open to subclasses; null before that runs.
     */
    protected AppPrefs mAppPrefs;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout is set before the abstract getters run, so getters that look up views in it
        // can find them.
        setContentView(getLayout());

        mAppPrefs = new AppPrefs(this);

        // sync content bits: 1 = contacts, 2 = audios, 4 = images, 8 = videos
        int sync_content = mAppPrefs.getSyncContent();

        boolean contactEnable = mAppPrefs.getContactEnable();
        boolean contactVisible = mAppPrefs.getContactVisible();

        boolean contentEnable = mAppPrefs.getContentEnable();
        boolean contentVisible = mAppPrefs.getContentVisible();

        mContactsCheckbox = getContactsCheckBox();

        mImagesCheckbox = getImagesCheckBox();

        mAudiosCheckbox = getAudiosCheckBox();

        mVideosCheckbox = getVideosCheckBox();

        mDataOptionsSaveButton = getDataOptionsSaveButton();

        if (mContactsCheckbox != null)
        {
            if (contactVisible)
            {
                mContactsCheckbox.setVisibility(View.VISIBLE);

                if (contactEnable)
                {
                    // Bit 1 marks contacts; for a stored mask of 5 (1 + 4) this box is checked.
                    mContactsCheckbox.setChecked((sync_content & 1) == 1);
                }
                else
                {
                    mContactsCheckbox.setFocusable(false);
                }
            }
            else
            {
                // INVISIBLE keeps the box's space in the layout, unlike GONE.
                mContactsCheckbox.setVisibility(View.INVISIBLE);
            }
        }

        // The images box stands in for all three content boxes here, so whenever it is non-null
        // the audio and video getters must also return non-null boxes.
        if (mImagesCheckbox != null)
        {
            if (contentVisible)
            {
                mImagesCheckbox.setVisibility(View.VISIBLE);
                mAudiosCheckbox.setVisibility(View.VISIBLE);
                mVideosCheckbox.setVisibility(View.VISIBLE);

                if (contentEnable)
                {
                    // Bit 4 is images, 2 audios, 8 videos; a mask of 14 checks all three.
                    mImagesCheckbox.setChecked((sync_content & 4) == 4);
                    mAudiosCheckbox.setChecked((sync_content & 2) == 2);
                    mVideosCheckbox.setChecked((sync_content & 8) == 8);
                }
                else
                {
                    mImagesCheckbox.setFocusable(false);
                    mAudiosCheckbox.setFocusable(false);
                    mVideosCheckbox.setFocusable(false);
                }
            }
            else
            {
                mImagesCheckbox.setVisibility(View.INVISIBLE);
                mAudiosCheckbox.setVisibility(View.INVISIBLE);
                mVideosCheckbox.setVisibility(View.INVISIBLE);
            }
        }

        if (mDataOptionsSaveButton != null)
        {
            mDataOptionsSaveButton.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == mDataOptionsSaveButton.getId())
        {
            // The mask is rebuilt from zero, so bits for unchecked or null boxes are cleared;
            // contacts and videos checked gives 1 | 8 = 9.
            int sync_content = 0;
            if (mContactsCheckbox != null && mContactsCheckbox.isChecked())
            {
                sync_content |= 1;
            }

            if (mImagesCheckbox != null && mImagesCheckbox.isChecked())
            {
                sync_content |= 4;
            }

            if (mAudiosCheckbox != null && mAudiosCheckbox.isChecked())
            {
                sync_content |= 2;
            }

            if (mVideosCheckbox != null && mVideosCheckbox.isChecked())
            {
                sync_content |= 8;
            }

            // The new mask replaces the stored one before the activity closes.
            mAppPrefs.setSyncContent(sync_content);
            finish();
        }
    }

    protected abstract CheckBox getAudiosCheckBox();

    protected abstract CheckBox getVideosCheckBox();

    protected abstract CheckBox getImagesCheckBox();

    protected abstract CheckBox getContactsCheckBox();

    protected abstract Button getDataOptionsSaveButton();

    protected abstract int getLayout();
}
