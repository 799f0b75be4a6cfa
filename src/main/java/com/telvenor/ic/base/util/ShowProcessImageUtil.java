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
		int down = (int) Math.ceil(num);
		int starWidth = 10;
		int m = 3;
		int k = 5;
		
		// For num 3.5: down 4, width (int)(3.5/5*10*10) + 3*3 = 35 + 9 = 44 pixels.
		int allstarWidth = (int)(num / k * 10.0F * starWidth) + (down-1)*m;
		Resources resources = context.getResources();
		Bitmap number =BitmapFactory.decodeResource(resources, R.drawable.common_shadow_footer);
		// Fails if x 100 plus the width exceeds the bitmap width. A rating of 0 gives no width and
		// shows no stars.
		Bitmap map = allstarWidth > 0 ? Bitmap.createBitmap(number, 100, 15, allstarWidth, 15) : null;
		
		imageView.setImageBitmap(map);

	}

}
