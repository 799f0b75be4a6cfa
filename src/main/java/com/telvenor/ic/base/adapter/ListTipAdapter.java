/*
 * Backs a list of the user's planned treatments, one row per MyTreatment, showing its daily time
 * and the name of the matching Treatment. Each bind looks up that name with one query through the
 * application's treatmentDao. Rows are recycled through a ViewHolder kept in the row view's tag,
 * so findViewById runs only when a row is first inflated. The adapter keeps the list it was given
 * rather than a copy.
 */
package com.telvenor.ic.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvenor.ic.base.R;
import com.telvenor.ic.base.TelvenorApplication;
import com.telvenor.ic.base.json.Treatment;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.util.LogUtil;

import java.sql.SQLException;
import java.util.List;

/**
 * The plan's treatments: a row with time and treatment name each.
 */
public class ListTipAdapter extends BaseAdapter {

    private static final String TAG = LogUtil.makeLogTag(ListTipAdapter.class);

    private LayoutInflater inflater;
    private List<MyTreatment> myTreatments;

    public ListTipAdapter(Context context, List<MyTreatment> myTreatments) {
        inflater = LayoutInflater.from(context);
        this.myTreatments = myTreatments;
    }

    @Override
    public int getCount() {
        return myTreatments.size();
    }

    @Override
    public MyTreatment getItem(int position) {
        return myTreatments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id changes whenever items before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available; a reused row already carries its
        // holder in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_tip, parent, false);
            holder = new ViewHolder();
            holder.tvTime = (TextView) convertView.findViewById(R.id.text_time);
            holder.tvName = (TextView) convertView.findViewById(R.id.text_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every space in the stored time is dropped, e.g. " 8:30" is shown as "8:30".
        MyTreatment myTreatment = myTreatments.get(position);
        // Remove the padding spaces of the time
        holder.tvTime.setText(myTreatment.doTime.replace(" ", ""));
        holder.tvName.setText(getMethodName(myTreatment.treatmentID));
        return convertView;
    }

    /**
     * Looks up the treatment name by its id.
     */
    private String getMethodName(String treatmentID) {
        // Returns null when no treatment matches or the query fails; a failure is only logged.
        try {
            // queryForFirst yields the first matching row, or null when none matches, so a
            // repeated ZTREATMENTID resolves to whichever row comes first.
            Treatment treatment = TelvenorApplication.getInstance().treatmentDao.queryBuilder()
                    .where().eq("ZTREATMENTID", treatmentID).queryForFirst();
            if (treatment != null) {
                return treatment.methodName;
            }
        } catch (SQLException e) {
            LogUtil.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Caches the row's two text views, so a recycled row skips findViewById.
     */
    private static class ViewHolder {
        TextView tvTime;
        TextView tvName;
    }
}
