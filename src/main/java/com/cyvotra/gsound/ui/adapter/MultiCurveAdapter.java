/*
 * Shows one row per channel, labelled "CH1" to "CHn", with a radio button checked from selects and
 * a label colored from chChecked. Clicking a row only passes its position to onSelectedListener;
 * it does not change either array itself. Both arrays are kept by reference, so the caller updates
 * them and calls setDataList or notifyDataSetChanged to redraw.
 */
package com.cyvotra.gsound.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dps.gsound.R;

public class MultiCurveAdapter extends BaseAdapter {
    private String[] chArray;
    private boolean[] selects;
    private boolean[] chChecked;
    private OnSelectedListener onSelectedListener;

    public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
        this.onSelectedListener = onSelectedListener;
    }

    /**
     * The number of rows comes from selects.length, and chChecked must be at least that long
     * because getView indexes it by the same position. Example: four entries give CH1 to CH4.
     */
    public void setDataList(boolean[] selects, boolean[] chChecked) {
        chArray = new String[selects.length];
        for (int i = 0; i < chArray.length; i++) {
            chArray[i] = "CH" + (i + 1);
        }
        this.selects = selects;
        this.chChecked = chChecked;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Returns no rows until setDataList has been called.
        return chArray == null ? 0 : chArray.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        Context context = parent.getContext();
        // Reuses the ViewHolder stored as the tag of a recycled row instead of inflating and
        // looking up the views again.
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(R.layout.item_select_multi_curve, null);
            viewHolder = new ViewHolder();
            viewHolder.chNameText = (TextView) convertView.findViewById(R.id.chNameText);
            viewHolder.radioButton = (RadioButton) convertView.findViewById(R.id.radioButton);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.chNameText.setText(chArray[position]);
        // Channels flagged in chChecked use the main color; all others use the normal text color.
        viewHolder.chNameText.setTextColor(chChecked[position] ? context.getResources().getColor(R.color.main_color) :
                context.getResources().getColor(R.color.main_text_color));
        viewHolder.radioButton.setChecked(selects[position]);
        // A new listener is set on each call, so a recycled row reports the position it currently
        // shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No null check is made, so the listener must be set before any row can be
                // clicked.
                onSelectedListener.onSelected(position);
            }
        });
        return convertView;
    }

    private class ViewHolder {
        private TextView chNameText;
        private RadioButton radioButton;
    }

    public interface OnSelectedListener {
        void onSelected(int position);
    }
}
