package com.photoselector.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.photoselector.model.PhotoModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the photo selector library's screen (not served by any registry): it lists the image
 * files in the device's pictures folder, lets the user tick as many as the six-picture post still
 * has room for (6 less the "num" already chosen) and returns them as the list "photos" of PhotoModel.
 */
public class PhotoSelectorActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
	private static final int MAX_PICTURES = 6;
	private final ArrayList<PhotoModel> selected = new ArrayList<PhotoModel>();
	private int room;
	private Button done;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		room = MAX_PICTURES - getIntent().getIntExtra("num", 0);
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		done = new Button(this);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("photos", selected);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		list.addView(done);
		// Only the top level of the public pictures folder is read and filtered by file extension,
		// whereas the real photo selector lists its images from the MediaStore.
		File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				String name = file.getName().toLowerCase();
				if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
					CheckBox box = new CheckBox(this);
					box.setText(file.getName());
					box.setTag(file.getAbsolutePath());
					box.setOnCheckedChangeListener(this);
					list.addView(box);
				}
			}
		}
		showCount();
		ScrollView scroll = new ScrollView(this);
		scroll.addView(list);
		setContentView(scroll);
	}

	@Override
	public void onCheckedChanged(CompoundButton box, boolean isChecked) {
		String path = (String) box.getTag();
		if (!isChecked) {
			for (int i = 0; i < selected.size(); i++) {
				if (selected.get(i).getOriginalPath().equals(path)) {
					selected.remove(i);
					break;
				}
			}
		} else if (selected.size() < room) {
			selected.add(new PhotoModel(path));
		} else {
			box.setChecked(false);
		}
		showCount();
	}

	private void showCount() {
		done.setText("完成(" + selected.size() + "/" + room + ")");
	}
}
