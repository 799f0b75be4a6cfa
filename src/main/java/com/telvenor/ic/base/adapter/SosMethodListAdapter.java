/*
 * Backs a list view with the SOS methods held in one SosInfo, showing each method's name and logo
 * in a row. Count, items and rows are all read straight from the method array on every call.
 * getView reuses recycled rows through a ViewHolder tag and picks each row's background by its
 * position.
 */
package com.telvenor.ic.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvenor.ic.base.R;
import com.telvenor.ic.base.json.SosInfo;
import com.telvenor.ic.base.json.SosMethod;
import com.telvenor.ic.base.util.ShowImgUtil;

public class SosMethodListAdapter extends BaseAdapter {
  private LayoutInflater inflater = null;
  private SosInfo sosInfo;

  public SosMethodListAdapter(Context context, SosInfo info) {
    inflater = LayoutInflater.from(context);
    this.sosInfo = info;
  }

  @Override
  public int getCount() {
    return sosInfo.method.length;
  }

  @Override
  public SosMethod getItem(int position) {
    return sosInfo.method[position];
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    SosMethod method = sosInfo.method[position];
    ViewHolder viewHolder;

    if (convertView == null) {
      // Inflated without a parent, so the list does not supply the root's layout parameters. The
      // holder goes into the tag so that a recycled row skips the findViewById lookups.
      convertView = inflater.inflate(R.layout.list_sos_method, null);
      viewHolder = new ViewHolder();
      viewHolder.sosTitleTextView = (TextView) convertView.findViewById(R.id.methodtitle);
      viewHolder.logoImageView = (ImageView) convertView.findViewById(R.id.logo);
      convertView.setTag(viewHolder);
    } else {
      // Get the holder
      viewHolder = (ViewHolder) convertView.getTag();
    }
    int sumNum = sosInfo.method.length;
    // With three methods, position 0 gets the first background, 2 the last and 1 the middle one. A
    // single method gets the first background, because position 0 is tested first.
    if (position == 0) {
      // 第一个
      convertView.setBackgroundResource(R.drawable.sosmethod_list_first_background);
    } else if (sumNum == (position + 1)) {
      // 最后一个
      convertView.setBackgroundResource(R.drawable.sosmethod_list_last_background);
    } else {
      convertView.setBackgroundResource(R.drawable.sos_treatment_background);
    }

    // The logo is chosen from the method's type and ID, and a new ShowImgUtil is made for each
    // row.
    ShowImgUtil showImgUtil=new ShowImgUtil();
    showImgUtil.showImage(viewHolder.logoImageView, method.type, method.ID);
    viewHolder.sosTitleTextView.setText(method.name);
   
    return convertView;
  }

  class ViewHolder {
    TextView sosTitleTextView;
    ImageView logoImageView;
  }

}
