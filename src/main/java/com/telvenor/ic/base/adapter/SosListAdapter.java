/*
 * Backs a list of SosInfo entries. It inflates list_item_sos rows and sets each row's text_name to
 * the entry's name. There is no holder, so findViewById also runs for every recycled row.
 */
package com.telvenor.ic.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvenor.ic.base.R;
import com.telvenor.ic.base.json.SosInfo;

import java.util.List;

/**
 * The SOS list: a row with the name of each SOS item.
 */
public class SosListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<SosInfo> sosInfos;

    public SosListAdapter(Context context, List<SosInfo> sosInfos) {
        inflater = LayoutInflater.from(context);
        this.sosInfos = sosInfos;
    }

    @Override
    public int getCount() {
        return sosInfos.size();
    }

    @Override
    public SosInfo getItem(int position) {
        return sosInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id changes whenever items before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated only when the list offers no recycled one; otherwise the old
        // row's text is overwritten.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_sos, parent, false);
        }
        TextView tvName = (TextView) convertView.findViewById(R.id.text_name);
        tvName.setText(sosInfos.get(position).name);
        return convertView;
    }
}
