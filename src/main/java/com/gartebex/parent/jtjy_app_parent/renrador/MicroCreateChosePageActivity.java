/*
 * Lets the user pick one of four page formats and returns it to the caller as the "type" extra.
 * Each format has a row, a selection icon and a preview image. A row click first calls
 * resetSelection to clear all four, then selects its own icon, swaps in the focused image and sets
 * pageType. The create button returns RESULT_OK with the launching intent carrying the code and
 * closes the screen.
 */
package com.gartebex.parent.jtjy_app_parent.renrador;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;

public class MicroCreateChosePageActivity extends Activity {
	private RelativeLayout a5hLayout;
	private RelativeLayout a5vLayout;
	private RelativeLayout ratio169hLayout;
	private RelativeLayout ratio169vLayout;
	private TextView createButton;

	private ImageView a5hIcon;
	private ImageView a5vIcon;
	private ImageView ratio169hIcon;
	private ImageView ratio169vIcon;

	private ImageView a5hImage;
	private ImageView a5vImage;
	private ImageView ratio169hImage;
	private ImageView ratio169vImage;

	/**
	 * Codes: 50 is A5 portrait, 51 A5 landscape, 60 16:9 portrait and 61 16:9 landscape. The
	 * default 50 matches the A5 portrait row shown selected when the screen opens.
	 */
	private int pageType = 50;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_micro_create_chosepage);
		initViews();
	}

	public void initViews() {

		a5hLayout = (RelativeLayout) findViewById(R.id.pagetype_a5h);
		a5hIcon = (ImageView) findViewById(R.id.pagetype_a5h_ip);
		a5hImage = (ImageView) findViewById(R.id.pagetype_a5h_img);

		a5vLayout = (RelativeLayout) findViewById(R.id.pagetype_a5v);
		a5vIcon = (ImageView) findViewById(R.id.pagetype_a5v_ip);
		a5vImage = (ImageView) findViewById(R.id.pagetype_a5v_img);

		ratio169hLayout = (RelativeLayout) findViewById(R.id.pagetype_169h);
		ratio169hIcon = (ImageView) findViewById(R.id.pagetype_169h_ip);
		ratio169hImage = (ImageView) findViewById(R.id.pagetype_169h_img);

		ratio169vLayout = (RelativeLayout) findViewById(R.id.pagetype_169v);
		ratio169vIcon = (ImageView) findViewById(R.id.pagetype_169v_ip);
		ratio169vImage = (ImageView) findViewById(R.id.pagetype_169v_img);

		ratio169vLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clearing all four first leaves exactly one icon selected and one focused
						// preview at any time.
						resetSelection();
						pageType = 60;
						ratio169vIcon.setSelected(true);
						ratio169vImage
								.setImageResource(R.drawable.pagetype_169v_img_foucs);
					}
				});

		ratio169hLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetSelection();
				pageType = 61;
				ratio169hIcon.setSelected(true);
				ratio169hImage
						.setImageResource(R.drawable.pagetype_169h_img_foucs);
			}
		});

		a5hLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetSelection();
				pageType = 51;
				a5hIcon.setSelected(true);
				a5hImage.setImageResource(R.drawable.pagetype_a5h_img_foucs);
			}
		});

		a5vLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetSelection();
				a5vIcon.setSelected(true);
				a5vImage.setImageResource(R.drawable.pagetype_a5v_img_foucs);
				pageType = 50;
			}
		});

		createButton = (TextView) findViewById(R.id.create);
		createButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The intent that started this screen is reused as the result data. The caller
				// reads only "type" from it and falls back to 50 if it is absent.
				Intent intent = getIntent();
				intent.putExtra("type", pageType);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		// This starting state agrees with pageType 50, so pressing create without touching a row
		// returns A5 portrait.
		a5vIcon.setSelected(true);
		a5vImage.setImageResource(R.drawable.pagetype_a5v_img_foucs);
	}

	/**
	 * Returns every icon to unselected and every preview to its plain drawable. It does not touch
	 * pageType, so each click handler sets that itself.
	 */
	public void resetSelection() {//重设置页面
		ratio169hIcon.setSelected(false);
		a5hIcon.setSelected(false);
		ratio169vIcon.setSelected(false);
		a5vIcon.setSelected(false);

		a5hImage.setImageResource(R.drawable.pagetype_a5h_img);
		a5vImage.setImageResource(R.drawable.pagetype_a5v_img);
		ratio169hImage.setImageResource(R.drawable.pagetype_169h_img);
		ratio169vImage.setImageResource(R.drawable.pagetype_169v_img);
	}
}
