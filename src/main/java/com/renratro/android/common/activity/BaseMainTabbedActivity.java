package com.renratro.android.common.activity;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import com.renratro.android.common.util.TabSpecResources;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Home screen with three tabs. Each tab hosts an activity supplied by the subclass. The second and
 * third tabs pick a premium or basic activity from isPremiumSubscription().
 */
public abstract class BaseMainTabbedActivity extends TabActivity
{
    private static final Logger s_logger = LoggerFactory.getLogger(BaseMainTabbedActivity.class);
    protected LayoutInflater mLayoutInflater;
    // Tab host holding the configured tabs.
    protected TabHost mTabHost;
    // Tab widget used to set properties and display configured tabs.
    protected TabWidget mTabWidget = null;

    protected abstract Class<?> getFirstActivity();

    protected abstract Class<?> getSecondActivity();

    protected abstract Class<?> getThirdActivity();

    protected abstract Class<?> getSecondBasicActivity();

    protected abstract Class<?> getThirdBasicActivity();

    protected abstract int getAboutIcon();

    protected abstract int getHelpIcon();

    protected abstract int getActivityLogsIcon();

    protected abstract int getFirstTabString();

    protected abstract int getSecondTabString();

    protected abstract int getThirdString();

    protected abstract int getFirstTabIcon();

    protected abstract int getSecondTabIcon();

    protected abstract int getThirdTabIcon();

    protected abstract int getSettingsIcon();

    protected abstract Class<?> getGlobalService();

    protected abstract int getTabLayout();

    protected abstract Class<?> getHelpActivity();

    protected abstract Class<?> getAboutActivity();

    protected abstract boolean isPremiumSubscription();

    protected abstract Class<?> getHistoryActivity();

    protected abstract Class<?> getGeneralSettingsActivity();

    protected abstract int getContentLayout();

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        s_logger.debug("onCreate");
        // Need to set this before anything else.
        setContentView(getContentLayout());
        // The index is zero-based, so the second tab is the one first shown.
        setDefaultTab(1);

        mLayoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTabHost = getTabHost();
        mTabWidget = getTabWidget();

        // make sure global service is running
        Intent intent = new Intent(getApplicationContext(), getGlobalService());
        // The service is started on every onCreate. This extra asks it to reset its notification.
        // A service that is already running receives the intent again instead of starting a second
        // instance.
        intent.putExtra("com.renratro.android.reset_notification", true);
        startService(intent);

        setupTabs();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // These item ids are the keys used in onOptionsItemSelected: 2 is settings, 4 is help and
        // 5 is about. The third argument sets the display order.
        menu.add(0, 2, 1, "Settings").setIcon(getSettingsIcon());
        menu.add(0, 4, 2, "Help").setIcon(getHelpIcon());
        menu.add(0, 5, 3, "About").setIcon(getAboutIcon());

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled ids return true. Any other id shows a toast and returns whatever the superclass
        // returns.
        boolean result = true;
        Intent i = null;

        switch (item.getItemId())
        {
        case 2:
            i = new Intent(this, getGeneralSettingsActivity());
            startActivity(i);
            break;
        case 3:
            i = new Intent(this, getHistoryActivity());
            i.setAction("com.renratro.android.intent.show.activity.log");
            startActivity(i);
            break;
        case 4:
            i = new Intent(this, getHelpActivity());
            startActivity(i);
            break;
        case 5:
            i = new Intent(this, getAboutActivity());
            startActivity(i);
            break;
        default:
            Toast.makeText(this, "This feature is a work in progress", Toast.LENGTH_LONG).show();
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

    /**
     * Adds one tab per entry from setupTabSpecResources(), in array order. Clearing first keeps a
     * repeated call from adding the tabs a second time.
     */
    protected void setupTabs()
    {
        // Very important to clear all tabs below. We set the current tab views on creation so this will only add the
        // new tabs that are present.
        mTabHost.clearAllTabs();

        // So we can support variable tabs setup this is an array of tab spec resources and extensibility to the class
        // to support personalized tabs with personalized views.
        TabSpecResources[] tabResources = setupTabSpecResources();
        for (int i = 0; i < tabResources.length; i++)
        {
            // Usual tab procedure, See the tab spec documentation for usage and what it is used for. This is typically
            // used in a Tab host to set views for each tab and defining if it's clickable etc.
            TabSpecResources tabResource = tabResources[i];
            // The tab tag is the localized title, so two tabs with the same title share a tag.
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(this.getString(tabResource.mTabTitle));

            // Usual way of setting up tabs on the tab widget. In this example we use individual layouts for each tab
            View tabIndicatorView = mLayoutInflater.inflate(tabResource.mTabLayout, null);
            // The tab icon becomes the background of the whole indicator view, not an image inside
            // it.
            tabIndicatorView.setBackgroundResource(tabResource.mTabIcon);
            Intent tabIntent = tabResource.mTabIntent;

            tabSpec.setContent(tabIntent);
            tabSpec.setIndicator(tabIndicatorView);

            // Finally do the actual add method to add the spec array to the host.
            mTabHost.addTab(tabSpec);
        }
    }

    /**
     * Override this to change the number or content of the tabs. By default there are three
     * entries that share getTabLayout(). isPremiumSubscription() is read once for each tab, so
     * both tabs follow its value at the time of this call.
     */
    protected TabSpecResources[] setupTabSpecResources()
    {
        TabSpecResources[] tabResources = new TabSpecResources[3];

        // Configure first tab. We use the same layout for each tab but the tab resource will assign each tab's
        // information required for launching and displaying.
        TabSpecResources firstTabResource = new TabSpecResources();
        firstTabResource.mTabLayout = getTabLayout();
        firstTabResource.mTabTitle = this.getFirstTabString();
        firstTabResource.mTabIcon = getFirstTabIcon();
        firstTabResource.mTabIntent = new Intent(this, this.getFirstActivity());
        tabResources[0] = firstTabResource;

        TabSpecResources secondTabResource = new TabSpecResources();
        secondTabResource.mTabLayout = getTabLayout();
        secondTabResource.mTabTitle = this.getSecondTabString();
        secondTabResource.mTabIcon = getSecondTabIcon();
        Intent intent = null;
        if (this.isPremiumSubscription())
        {
            intent = new Intent(this, this.getSecondActivity());
        }
        else
        {
            // Basic subscription activity.
            intent = new Intent(this, this.getSecondBasicActivity());
        }
        secondTabResource.mTabIntent = intent;
        tabResources[1] = secondTabResource;

        // Configure third tab.
        TabSpecResources thirdTabResource = new TabSpecResources();
        thirdTabResource.mTabLayout = getTabLayout();
        thirdTabResource.mTabTitle = this.getThirdString();
        thirdTabResource.mTabIcon = getThirdTabIcon();
        if (this.isPremiumSubscription())
        {
            intent = new Intent(this, this.getThirdActivity());
        }
        else
        {
            // Basic subscription activity.
            intent = new Intent(this, this.getThirdBasicActivity());
        }
        thirdTabResource.mTabIntent = intent;
        tabResources[2] = thirdTabResource;

        return tabResources;
    }
}
