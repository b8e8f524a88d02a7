/*
 * Shows every .jpg in the directory given by the "path" extra in a full-screen gallery, opening at
 * the image whose absolute path matches the "selected" extra, and lets the user delete the image
 * on screen. ImageAdapter lists the directory when it is built and records the selected image's
 * index in selectedPosition, so onCreate must build the adapter before it calls setSelection. A
 * delete removes the matching TaskStack row for the "id" extra, then the file, then rebuilds the
 * adapter from disk. Leaving by the title back button or the back key returns RESULT_OK, with
 * isChange telling the caller whether any photo was removed.
 */
package com.dradatra.SelfMobileCheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dradatra.global.G;

import java.io.File;
import java.util.ArrayList;

public class PhotoGallery extends Activity {
	private Gallery mGallery;
	private Context mContext;
	private int mGalleryItemBackground;
	private String selectedImg;
	private TextView titleTxt;
	/**
	 * Returns the same result as the back key, so the caller gets isChange whichever way the
	 * screen is left.
	 */
	View.OnClickListener titleBackBtnOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent data = new Intent();
            data.putExtra("isChange", isChange);
            setResult(RESULT_OK, data);
			finish();
		}
	};
	View.OnClickListener rightBtnBackBtnOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder dia = new AlertDialog.Builder(mContext);
			dia.setTitle("提示!");
			dia.setMessage("确定删除预览照片");
			dia.setNegativeButton("取消", null);
			dia.setPositiveButton("确定", new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					// The selected item is the absolute path string from ImageAdapter.getItem; an
					// empty gallery has none, so there is nothing to delete.
					if(mGallery.getSelectedItem() == null) return;//没有照片可删除
					String file = mGallery.getSelectedItem().toString();
					String id = getIntent().getStringExtra("id");
					SQLite_Manager mSqLite_Manager = new SQLite_Manager(mContext);
					// The row must match both the task id and the file path. The file is deleted
					// only when at least one row was removed, and the gallery is refreshed only
					// when the file deletion also succeeds.
					if(mSqLite_Manager.Delete("TaskStack", "ID = ? and [Values] = ? ", new String[]{id,file}) > 0){
						File f = new File(file);
						if(f.delete()){
							isChange = true;
							String mPath = getIntent().getStringExtra("path");
							// A new adapter re-reads the directory, so the deleted file drops out
							// of the list without the old adapter being edited.
							ImageAdapter adapter = new ImageAdapter(mContext, mPath);
							mGallery.setAdapter(adapter);
						}
					}else{
						Log.d("SelfMobileCheck","delete fail"+file);
						G.showToast(mContext, "删除照片失败", false);
					}
					
				}
			});
			dia.show();
		}
	};
	View.OnFocusChangeListener mGalleryOnFocusChangeListener = new View.OnFocusChangeListener() {
		
		public void onFocusChange(View v, boolean hasFocus) {
			
			
		}
	};
	
	AdapterView.OnItemClickListener mGalleryOnItemClickListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// position is zero-based, so tapping the first image reports 0.
			Toast.makeText(mContext, "点击了第"+position +"张图片", Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * Index of the "selected" image in the adapter's list. The ImageAdapter constructor writes it,
	 * and it stays 0 when no file matches.
	 */
	private int selectedPosition = 0;
	/**
	 * Set once any photo has been deleted, and sent back as the "isChange" result extra.
	 */
	private boolean isChange = false;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photogallery);

		mContext = this;
		mGallery = (MyGallery) findViewById(R.id.mGallery);
		Intent intent = getIntent();
		String mPath  = intent.getStringExtra("path");
		selectedImg = intent.getStringExtra("selected");
		
		ImageAdapter adapter = new ImageAdapter(this,mPath);
		mGallery.setAdapter(adapter);
		
		//自定义标题栏
		initTitleBar();
		// Relies on the adapter built above having set selectedPosition while it listed the
		// directory.
		mGallery.setSelection(selectedPosition, true);
		
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
        	
            // The result must be set before finish so that it reaches the calling activity.
            Intent data = new Intent();
            data.putExtra("isChange", isChange);
            setResult(RESULT_OK, data);
            finish();
        }
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * 自定义标题栏
	 */
	public void initTitleBar(){

		RelativeLayout titlebar = (RelativeLayout)findViewById(R.id.titleBar);
		//标题栏左按钮
		Button titleBackBtn = (Button)titlebar.findViewById(R.id.leftBtn);
		titleBackBtn.setVisibility(View.VISIBLE);
		titleBackBtn.setOnClickListener(titleBackBtnOnClickListener);
		//标题栏文字
		this.titleTxt = (TextView)titlebar.findViewById(R.id.txt);
		this.titleTxt.setText("查看照片");
		//标题栏右按钮
		Button rightBtn = (Button)titlebar.findViewById(R.id.rightBtn);
		rightBtn.setText("删除");
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(rightBtnBackBtnOnClickListener);
	}
	class ImageAdapter extends BaseAdapter{
		private Context ctx;
		private ArrayList<String> imageList;
		
		public ImageAdapter(Context c,String path) {
			ctx = c;
			imageList = new ArrayList<String>();
			// listFiles returns null when the path is not a readable directory; the list then
			// stays empty and the gallery is blank.
			File[] files = new File(path).listFiles();
			if(files!=null){
				for(int i= 0;i < files.length;i++){
					File f = files[i];
					// The suffix test is case-sensitive, so a name ending in ".JPG" is skipped.
					if(f.getName().endsWith(".jpg")){
						imageList.add(f.getAbsolutePath());
						// The position is the list size right after the add, minus one: if the
						// selected file is the third .jpg found, selectedPosition becomes 2. The
						// order follows listFiles, which promises no sorting.
						if(f.getAbsolutePath().equals(selectedImg)){
							// 选中图片在列表中的位置
							selectedPosition = imageList.size() - 1;
						}
					}
						
				}
			}
			
			//使用在res/values/attrs.xml中的<declare-styleable>定义的
			TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);
			//取得Gallery项背景的资源id
			mGalleryItemBackground = a.getResourceId(0, 0);
			//回收TypedArray以便复用
			a.recycle();
		}
		public int getCount() {
			return imageList.size();
		}
		public Object getItem(int position) {
			return imageList.get(position);
		}
		/**
		 * Ids are just positions, so they shift when a file is deleted and the list is rebuilt.
		 */
		public long getItemId(int position) {
			return position;
		}
		/*
		 * 构造显示图片的ImageView，添入到Gallery
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// A recycled view already has its scale type, background and layout params, so only
			// its bitmap is replaced below.
			if(convertView==null){
				imageView = new ImageView(ctx);
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				//资源和图像对应
				imageView.setBackgroundResource(mGalleryItemBackground);
				
				imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,Gallery.LayoutParams.FILL_PARENT));
			}else{
				imageView = (ImageView)convertView;
			}
			
			// Decoding takes two passes. The first pass, with inJustDecodeBounds set, reads only
			// the image size into options. G.computeSampleSize then takes that size together with
			// 1280*960 = 1,228,800 and chooses inSampleSize. The second pass decodes the scaled
			// bitmap.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imageList.get(position), options);
			options.inSampleSize = G.computeSampleSize(options, -1, 1280*960);
			options.inJustDecodeBounds = false;
			Bitmap bmp =  BitmapFactory.decodeFile(imageList.get(position), options);
			imageView.setImageBitmap(bmp);
			return imageView;
			
		}
	}
}
