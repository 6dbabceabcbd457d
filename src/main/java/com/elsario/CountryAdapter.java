/*
 * Shows a country picker dialog whose rows pair a name with a flag icon. On a tap it sets an image
 * button's background to that flag and passes a dialing prefix to the hosting activity's login
 * fragment. Three parallel arrays built in displayListAlert are read by the tapped row position,
 * so their order must match. The inner adapter draws each row by putting the icon at the same
 * position to the left of the platform's default dialog item text.
 */
package com.elsario;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elsario.kaliviapackage.R;

import java.util.Arrays;
import java.util.List;

public class CountryAdapter {
    MainActivity mainActivity;
    private static final String TAG = "com.autotaxi";
    ImageButton imgButton;

    public CountryAdapter(Context context, ImageButton imgButton) {
        // The context is cast, so the constructor throws ClassCastException unless it is a
        // MainActivity; the cast is what later gives access to loginFragment.
        mainActivity = (MainActivity) context;
        this.imgButton = imgButton;
    }

    public void displayListAlert() {
        String[] items = new String[]{"Ελλάδα", "Κύπρος", "Australia", "Brasil", "Srbija", "\u0411\u044a\u043b\u0433\u0430\u0440\u0438\u044f", "\u0420\u043e\u0441\u0441\u0438\u0301\u044f", "España", "Türkiye", "United Kingdom", "Deutschland", "Other"};
        final Integer[] icons = new Integer[]{R.drawable.greece, R.drawable.cyprus, R.drawable.australia, R.drawable.brazil,
                R.drawable.serbia, R.drawable.bulgaria, R.drawable.russia, R.drawable.spain, R.drawable.turkey,
                R.drawable.uk, R.drawable.germany, R.drawable.other};
        // The items, icons and prefix arrays are parallel: dialog row i selects items[i], icons[i]
        // and prefix[i]. Adding or reordering a country needs the same change in all three, or a
        // tap reads a mismatched or out-of-range entry.
        final String[] prefix = new String[]{"30", "357", "61", "55", "381", "359", "7", "34", "90", "44", "49", ""};
        ListAdapter adapter = new ArrayAdapterWithIcon(mainActivity, items, icons);
        new AlertDialog.Builder(mainActivity).setTitle("Επιλέξτε χώρα: ")
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setAdapter(adapter, new DialogInterface.OnClickListener() {
            // item is the tapped row position, e.g. the third row gives 2, which sets the button
            // to R.drawable.australia and the prefix to "61".
            public void onClick(DialogInterface dialog, int item) {
                Log.d(TAG, "Selected prefix:" + prefix[item]);
                imgButton.setBackgroundResource(icons[item]);
                // loginFragment must be non-null by the time a row is tapped, or this throws
                // NullPointerException.
                mainActivity.loginFragment.setPrefix(prefix[item]);
            }
        }).show();
    }

    public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

        private List<Integer> images;
        public ArrayAdapterWithIcon(Context context, List<String> items, List<Integer> images) {
            super(context, android.R.layout.select_dialog_item, items);
            this.images = images;
        }

        public ArrayAdapterWithIcon(Context context, String[] strings, Integer[] images) {
            super(context, android.R.layout.select_dialog_item, strings);
            // Arrays.asList gives a fixed-size list backed by the array, so images cannot be added
            // to later.
            this.images = Arrays.asList(images);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            // images.get(position) must exist for every row; an images list shorter than the items
            // throws IndexOutOfBoundsException when that row is drawn.
            textView.setCompoundDrawablesWithIntrinsicBounds(images.get(position), 0, 0, 0);
            // 12 dp is converted to pixels with the screen density, e.g. 24 px at a density of
            // 2.0.
            textView.setCompoundDrawablePadding(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()));
            return view;
        }
    }
}
