package com.telvenor.ic.base.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.telvenor.ic.base.R;

public class ShowProcessImageUtil {
	
	public static void showImage(Context context,ImageView imageView,float num){
		// 按星级裁剪背景图
		int stars = (int) Math.ceil(num);
		int starWidth = 10;
		int starGap = 3;
		int maxStars = 5;
		
		// For num 3.5: stars 4, width (int)(3.5/5*10*10) + 3*3 = 35 + 9 = 44 pixels.
		int allstarWidth = (int)(num / maxStars * 10.0F * starWidth) + (stars-1)*starGap;
		Resources resources = context.getResources();
		Bitmap starsBitmap =BitmapFactory.decodeResource(resources, R.drawable.common_shadow_footer);
		// Fails if x 100 plus the width exceeds the bitmap width. A rating of 0 gives no width and
		// shows no stars.
		Bitmap shownStars = allstarWidth > 0 ? Bitmap.createBitmap(starsBitmap, 100, 15, allstarWidth, 15) : null;
		
		imageView.setImageBitmap(shownStars);

	}

}
