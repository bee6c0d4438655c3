/*
 * Gates a client-flow step on agreement to terms: formValidated passes only when every visible
 * check box from getCheckBoxes is checked, and otherwise a toast warns the user. customizeUI and
 * onNewIntent both call showTermsBaseOnSubLevel, an empty hook that subclasses override to show or
 * hide terms.
 */
package com.renratro.android.common.activity;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.renratro.android.widget.Toaster;

public abstract class BasePriceAndTermsActivity extends BaseClientFlowActivity
{
    @SuppressWarnings("unused")
    private static final String TAG = BasePriceAndTermsActivity.class.getSimpleName();

    @Override
    public void onNewIntent(Intent intent)
    {
        this.showTermsBaseOnSubLevel();
    }

    @Override
    protected void customizeUI()
    {
        this.showTermsBaseOnSubLevel();
    }

    protected void showTermsBaseOnSubLevel()
    {
    }

    /**
     * Hidden check boxes are skipped, so terms a subclass hides never block the user; an empty
     * array yields true.
     */
    protected boolean checkForAgreement()
    {
        boolean result = true;

        CheckBox[] boxes = getCheckBoxes();
        for (CheckBox cb : boxes)
        {
            if (cb.getVisibility() == View.VISIBLE)
            {
                if (!cb.isChecked())
                {
                    this.showCheckBoxWarning();
                    // stops immediately as we are done checking, the user will have to fix the error.
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    protected abstract CheckBox[] getCheckBoxes();

    protected void showCheckBoxWarning()
    {
        Toaster.showToast(getApplicationContext(), "You must agree to all terms before proceeding!");
    }

    @Override
    protected boolean formValidated()
    {
        // The result equals checkForAgreement alone, since true & x is x.
        return true & checkForAgreement();
    }
}
