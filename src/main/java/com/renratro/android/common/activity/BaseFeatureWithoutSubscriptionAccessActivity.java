/*
 * Base screen for a feature that shows an upgrade button unless the subscription is premium, and
 * opens the subclass's upgrade-selection activity when the button is clicked. onCreate inflates
 * the layout before initButton runs, because the button is looked up by the id that
 * getUpgradeButton() returns.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public abstract class BaseFeatureWithoutSubscriptionAccessActivity extends Activity
{

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(getLayout());
      initButton();
   }

   protected abstract int getLayout();

   protected abstract boolean isPremiumSubscription();

   protected abstract Class<?> getUpgradeSelectActivity();

   private Button upgradeButton;

   protected void initButton()
   {
      // getUpgradeButton() returns a view id, not a Button. If the id is not in the layout,
      // findViewById returns null and the next call fails.
      upgradeButton = (Button) findViewById(getUpgradeButton());
      if (isPremiumSubscription())
      {
         upgradeButton.setVisibility(View.GONE);
      }
      else
      {
         upgradeButton.setVisibility(View.VISIBLE);
      }
      // The listener is attached even when the button is GONE, so the click action is already
      // wired if a subclass shows the button later.
      upgradeButton.setOnClickListener(new View.OnClickListener()
      {

         @Override
         public void onClick(View v)
         {
            Intent intent = new Intent(BaseFeatureWithoutSubscriptionAccessActivity.this,
               getUpgradeSelectActivity());
            BaseFeatureWithoutSubscriptionAccessActivity.this.startActivity(intent);

         }
      });

   }

   protected abstract int getUpgradeButton();

}
