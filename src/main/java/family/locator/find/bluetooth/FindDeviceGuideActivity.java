/*
 * Static help screen that lists guide steps from two string arrays, paired by index, in a
 * ListView, with a button that closes the screen. The arrays are loaded in onCreate before the
 * adapter is attached, and the adapter reads them through the outer instance.
 */
package family.locator.find.bluetooth;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;

public class FindDeviceGuideActivity extends SwipeBackActivity {
    private String[] titles;
    private String[] descriptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_device_guide);

        titles = getResources().getStringArray(R.array.fm_guide_titles);
        descriptions = getResources().getStringArray(R.array.fm_guide_detail_items);
        ListView listView = findViewById(R.id.guide_list);
        listView.setAdapter(new GuideAdapter());
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FindDeviceGuideActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

     /**
      * The row count comes from titles, and getView reads descriptions at the same index, so the
      * descriptions array needs at least as many entries as titles.
      */
     class GuideAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return titles != null? titles.length:0;
        }

        @Override
        public Object getItem(int i) {
            return titles != null? titles[i]:null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Rows are recycled: a new view stores its holder in the tag, and a reused view takes
            // its holder back from there.
            if(null == view) {
                view = getLayoutInflater().inflate(R.layout.fm_item_guide, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.titleView = view.findViewById(R.id.tv_title1);
                viewHolder.descriptionView = view.findViewById(R.id.tv_description);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.titleView.setText(titles[i]);
            viewHolder.descriptionView.setText(descriptions[i]);
            return view;
        }
    }



    static class ViewHolder {
        TextView titleView, descriptionView;
    }

}
