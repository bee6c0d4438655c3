/*
 * Fills a grid with icon-and-label cells built from the subclass's parallel drawable and string
 * arrays, plus one blank trailing cell. onCreate inflates the layout and keeps a LayoutInflater
 * that the inner adapter uses to create cells. It then wires the adapter and an item listener to
 * the grid. Only a tap on the cell at index 2 does anything: it opens the subclass's settings
 * activity.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class BaseIntermediateSettingsActivity extends Activity
{
   protected LayoutInflater mInflater;
   protected GridView mGridView;
	
   /**
    * Zero-based grid index, so the third cell opens settings. It is fixed here and does not depend
    * on what the icon arrays hold.
    */
   private final int SETTINGS_POSITION = 2;

   protected abstract int getContentLayout();
   protected abstract int getGridItemLayout();
   
   protected abstract int getGridViewId();
   protected abstract int getGridItemTextViewId();
   protected abstract int getGridItemImageViewId();

   protected abstract int[] getIconStrings();
   protected abstract int[] getIconDrawables();

   protected abstract Class<?> getSettingsActivity();
   
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setContentView(getContentLayout());

      mInflater = LayoutInflater.from(this);
      
      mGridView = (GridView) findViewById(getGridViewId());
      mGridView.setAdapter(new GridAdapter());
      mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         public void onItemClick(AdapterView<?> parent, View v, int position, long id)
         {
            if (position == SETTINGS_POSITION)
            {
               startActivity(new Intent(BaseIntermediateSettingsActivity.this, getSettingsActivity()));
            }
         }
      });
      mGridView.setScrollingCacheEnabled(false);
      // With the scrolling cache off and a transparent cache colour hint, the grid does not paint
      // a solid colour behind its cells while scrolling.
      mGridView.setCacheColorHint(0x00000000);
   }
   
   private class GridAdapter extends BaseAdapter
   {
      public int getCount()
      {
         // One more than the icon count, for the blank last cell. With 5 drawables, cells 0–4 show
         // icons and cell 5 is blank.
         return getIconDrawables().length + 1;
      }

      public Object getItem(int position)
      {
         return null;
      }

      public long getItemId(int position)
      {
         return 0;
      }

      public View getView(int position, View convertView, ViewGroup parent)
      {
         View v;
         if (convertView == null)
         {
            // With a null parent, layout parameters declared on the item layout's root are not
            // applied when it is inflated.
            v = mInflater.inflate(getGridItemLayout(), null);
         }
         else
         {
            v = convertView;
         }

         // The extra last cell clears its text and image.
         if (position == getIconDrawables().length)
         {
            ((TextView) v.findViewById(getGridItemTextViewId())).setText("");
            ((ImageView) v.findViewById(getGridItemImageViewId())).setImageDrawable(null);
            return v;
         }

         // Recycled views may still show another cell's content, so image and text are set on
         // every call. getIconStrings needs an entry at every index the drawables array has, or
         // this indexing throws ArrayIndexOutOfBoundsException.
         ImageView image = (ImageView) v.findViewById(getGridItemImageViewId());
         image.setImageResource(getIconDrawables()[position]);

         TextView text = (TextView) v.findViewById(getGridItemTextViewId());
         text.setText(getIconStrings()[position]);
         
         return v;
      }
   }
}
