/*
 * Shows a full-screen popup for choosing an image source, either the camera or the gallery. It
 * shows a shader view behind the popup while it is open. Either choice starts an activity for a
 * result with request code PHOTO on the hosting Activity, then closes the popup. A tap on the
 * linear container closes the popup without choosing.
 */
package com.brirebex.musicclient.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.brirebex.musicclient.googleplay.R;

import java.io.File;

public class PopupWindowPhoto implements View.OnClickListener,PopupWindow.OnDismissListener {
	public static final int CROP = 100;
	public static final int PHOTO = 101;

	private Context context;
	private View view,view_shader;
	private PopupWindow pop;
	/**
	 * The file location prepared by toPic before the gallery opens.
	 */
	private String path;

	public PopupWindowPhoto(final Context _context, final View _shader,final String _path) {
		this.context = _context;
		this.view_shader = _shader;
		this.path = _path;
		
		view = LayoutInflater.from(context).inflate(R.layout.pop_photo, null);
		// The final true makes the popup focusable, and the non-null background lets touches
		// outside it close it.
		pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		
		pop.setAnimationStyle(R.style.AnimationFade);
		pop.setOutsideTouchable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOnDismissListener(this);

		
		view.findViewById(R.id.btn_carmer).setOnClickListener(this);
		view.findViewById(R.id.btn_pics).setOnClickListener(this);
		view.findViewById(R.id.linear).setOnClickListener(this);
	}
	
	
	public void show(){
		view_shader.setVisibility(View.VISIBLE);
		pop.showAtLocation(view_shader, Gravity.BOTTOM, 0,0);
	}
	
	
	@Override
	public void onDismiss() {
		// Runs on every close, so the shader is hidden whichever way the popup closed.
		view_shader.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linear:
			// The check avoids calling dismiss on a popup that is already closed.
			if (pop.isShowing()) {
				pop.dismiss();
			}
			return;
		case R.id.btn_carmer:
			toCarmer();
			pop.dismiss();
			break;

		case R.id.btn_pics:
			toPic();
			pop.dismiss();
			break;
		}

	}

	private void toCarmer() {
		// The context must be an Activity, or the cast fails.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		((Activity)context).startActivityForResult(intent, PopupWindowPhoto.PHOTO);
	}

	
	private void toPic() {
		// The path must have a parent directory. The method creates that parent if missing and
		// deletes any file already at the path, so no earlier file remains there.
		File file = new File(path);
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		if(file.exists()){
			file.delete();
		}
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		// A failure to start the picker, such as when no app handles it, is printed. onClick still
		// dismisses the popup after this.
		try{
			((Activity)context).startActivityForResult(intent, PopupWindowPhoto.PHOTO);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
