/*
 * Sets an ImageView background drawable by method kind, looking up the type column of treatment or
 * yaoshan rows through the application's ORMLite DAOs. Any type value other than "2", or a failed
 * lookup, picks the fallback drawable.
 */
package com.telvenor.ic.base.util;

import android.widget.ImageView;

import com.telvenor.ic.base.TelvenorApplication;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.json.Treatment;
import com.telvenor.ic.base.json.YaoShan;
import com.j256.ormlite.stmt.QueryBuilder;

public class ShowImgUtil {

	private final static String TAG = LogUtil.makeLogTag(ShowImgUtil.class);

	TelvenorApplication application = null;

	public ShowImgUtil() {
		application = TelvenorApplication.getInstance();
	}

	/**
	 * Only the kinds treatment, yaoshan and pianfang set a background; any other type string
	 * leaves the view unchanged, and a null type throws.
	 */
	public void showImage(ImageView imageView, String type, String methodid) {
		// 图片显示
		if (type.equals("treatment")) {
			String imageType = selectImageInTreatment(methodid);
			if (imageType != null && imageType.equals("2")) {
				imageView.setBackgroundResource(R.drawable.sos_treatment_type_3);
			} else {
				imageView.setBackgroundResource(R.drawable.sos_treatment_type_5);
			}
		} else if (type.equals("yaoshan")) {
			if ("2".equals(selectImageInYaoshan(methodid))) {
				imageView.setBackgroundResource(R.drawable.sos_treatment_type_1);
			} else {
				imageView.setBackgroundResource(R.drawable.sos_treatment_type_2);
			}
		} else if (type.equals("pianfang")) {
			imageView.setBackgroundResource(R.drawable.sos_treatment_type_4);
		}
	}


	private String selectImageInTreatment(String treatmentId) {

		String type = null;
		try {
			QueryBuilder<Treatment, Integer> qbTreatment = application.treatmentDao.queryBuilder();
			qbTreatment.where().eq("ZTREATMENTID", treatmentId);
			// queryForFirst gives null when no row matches, so the field read throws, is logged,
			// and the method returns null.
			Treatment treatment = qbTreatment.queryForFirst();
			type= treatment.type;
		} catch (Exception e) {
			LogUtil.e(TAG,e.getMessage());
		}
		return type;
	}

	private String selectImageInYaoshan(String yaoshanId) {
		String type = null;
		try {
			QueryBuilder<YaoShan, Integer> qbYaoShan = application.yaoShanDao.queryBuilder();
			// Same lookup as for treatments, keyed on ZYAOSHANID.
			qbYaoShan.where().eq("ZYAOSHANID", yaoshanId);
			YaoShan yaoShan = qbYaoShan.queryForFirst();
			type = yaoShan.type;
		} catch (Exception e) {
			LogUtil.e(TAG,e.getMessage());
		}
		return type;
	}
}
