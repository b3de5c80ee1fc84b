/*
 * A form where a distributor completes their registration: the name, contact, description,
 * district, address, business scope, up to three shop photos and a licence photo. Every text field
 * writes into a shared PerfectDataModel kept in the DataCache service, so the entries survive when
 * the fragment is rebuilt and init() reloads them. Photos come from the camera or the gallery, are
 * downscaled into the external cache, and their paths are kept both in each ImageView's tag and in
 * the model. Submitting checks the fields and the tags, then starts UploadImageTask; when that
 * task finishes it calls submitData, which posts the form together with the returned image ids.
 */
package com.selvirel.carmayor.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.selvirel.carmayor.App;
import com.selvirel.carmayor.iosdialog.widget.MyAlertDialog;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.manageproduct.BusinessContent;
import com.selvirel.carmayor.model.ImageModel;
import com.selvirel.carmayor.model.PerfectDataModel;
import com.selvirel.carmayor.model.User;
import com.selvirel.carmayor.service.CarmayorSite;
import com.selvirel.carmayor.service.DataCacheService;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayor.util.Util;
import com.selvirel.carmayor.view.wheelcity.AddressData;
import com.selvirel.carmayor.view.wheelcity.OnWheelChangedListener;
import com.selvirel.carmayor.view.wheelcity.WheelView;
import com.selvirel.carmayor.view.wheelcity.adapters.AbstractWheelTextAdapter;
import com.selvirel.carmayor.view.wheelcity.adapters.ArrayWheelAdapter;
import com.selvirel.carmayorb.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is the click listener for its own views and for the SlidePopWin it opens, so one
 * onClick switch handles form clicks and photo-menu clicks alike.
 */
public class PerfectDataFragment extends BaseFragment {

	private EditText mDistributorname, mNames, mDescripts, mPhone, mAddress;

	private TextView mContent, mLogout, mJump, mShopDistrict;

	/**
	 * The shared model that the text watchers write to and that submitData reads; it is replaced
	 * when BusinessContent broadcasts back an edited copy.
	 */
	private PerfectDataModel mPerfectDataModel;

	/**
	 * The image slot a photo action targets; it is set when a slot is tapped and cleared at the
	 * end of onActivityResult.
	 */
	private ImageView mCurrentImageView;

	/**
	 * A one-shot receiver that unregisters itself after its first broadcast.
	 */
	private BroadcastReceiver mReceiver;

	private SlidePopWin mTakePhotoWin;

	/**
	 * The file that the camera writes to, or that a gallery pick is copied into; it is emptied
	 * once the thumbnail has been stored.
	 */
	private String mLastSavePhotoPath;

	private View mProgressContainer;

	private ScrollView mScrollView;

	/**
	 * The scroll offset saved before leaving for the camera or gallery, and restored afterwards
	 * and on init.
	 */
	private int mScrollY;

	private LinearLayout mEditContent, mAreaContainer;

	/**
	 * The province, city and county text built by the wheel listeners; it starts as null and is
	 * read by the dialog's save button.
	 */
	private String cityTxt = null;

	/**
	 * These are package-visible because UploadImageTask reads their tags, which hold the local
	 * file path of each chosen photo or null.
	 */
	ImageView mImgAddress1, mImgAddress2, mImgAddress3, mImgLicense;

	private Button mSubmit;

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_perfect_data;
	}

	@Override
	protected void init() {
		super.init();
		mProgressContainer = (View) findViewById(R.id.progressContainer);

		mLogout = (TextView) findViewById(R.id.btnLogout);
		mLogout.setOnClickListener(this);

		mJump = (TextView) findViewById(R.id.jump);
		mJump.setOnClickListener(this);

		mScrollView = (ScrollView) findViewById(R.id.scrollView);
		mDistributorname = (EditText) findViewById(R.id.editDistributorName);
		mNames = (EditText) findViewById(R.id.editNames);
		mDescripts = (EditText) findViewById(R.id.editDescripts);
		mPhone = (EditText) findViewById(R.id.editPhone);

		mEditContent = (LinearLayout)findViewById(R.id.editContent);
		mEditContent.setOnClickListener(this);

		mContent = (TextView)findViewById(com.selvirel.carmayor.R.id.txtContent);
		mAreaContainer = (LinearLayout)findViewById(R.id.areaContainer);
		mAreaContainer.setOnClickListener(this);

		mShopDistrict = (TextView) findViewById(R.id.editArea);
		mAddress = (EditText) findViewById(R.id.editAddress);

		mImgAddress1 = (ImageView) findViewById(R.id.imgAddress1);
		mImgAddress1.setOnClickListener(this);

		mImgAddress2 = (ImageView) findViewById(R.id.imgAddress2);
		mImgAddress2.setOnClickListener(this);

		mImgAddress3 = (ImageView) findViewById(R.id.imgAddress3);
		mImgAddress3.setOnClickListener(this);

		mImgLicense = (ImageView) findViewById(R.id.imgLicense);
		mImgLicense.setOnClickListener(this);

		mSubmit = (Button) findViewById(R.id.btnSubmit);
		mSubmit.setOnClickListener(this);

		// Each watcher copies its field into mPerfectDataModel after every edit, so the model
		// always mirrors the screen.
		mDistributorname.addTextChangedListener(getDistributorNameTextWatcher());
		mNames.addTextChangedListener(getNameTextWatcher());
		mPhone.addTextChangedListener(getPhoneTextWatcher());
		mDescripts.addTextChangedListener(getDescriptsTextWatcher());
		mShopDistrict.addTextChangedListener(getShopDistrictTextWatcher());
		mAddress.addTextChangedListener(getAddressTextWatcher());

		// Posted so the scroll happens after layout; scrolling right away would be clamped while
		// the content has no height yet.
		mRootView.post(new Runnable() {

			@Override
			public void run() {
				mScrollView.scrollTo(0, mScrollY);
			}
		});
		// The existing model is kept, so a rebuilt view shows the in-progress entries instead of a
		// fresh form.
		if (mPerfectDataModel == null) {
			mPerfectDataModel = getDistributorDataModel();
		}
		load(mPerfectDataModel);
	}

	/**
	 * Returns the cached "DistributorData" model, creating an empty one and storing it on the
	 * first call, so every later instance gets the same object.
	 */
	private PerfectDataModel getDistributorDataModel() {
		PerfectDataModel model = (PerfectDataModel) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("DistributorData");
		if (model != null) {
			return model;
		}
		model = new PerfectDataModel();
		App.getInstance().getService("DataCache_Service", DataCacheService.class).put("DistributorData", model);
		return model;
	}

	/**
	 * Pushes the model into the views; setText also fires the watchers, which write the same
	 * values straight back.
	 */
	private void load(PerfectDataModel model) {
		mDistributorname.setText(model.mDistributorName);
		mNames.setText(model.mNames);
		mPhone.setText(model.mPhone);
		mDescripts.setText(model.mDescripts);
		mContent.setText(model.mContent);
		mShopDistrict.setText(model.mShopDistrict);
		mAddress.setText(model.mAddress);
		// An image is restored only when its path is non-empty and the file still exists, so a
		// cleared cache leaves the placeholder and a null tag.
		if (!TextUtils.isEmpty(model.mImage1) && new File(model.mImage1).exists()) {
			mImgAddress1.setImageDrawable(new BitmapDrawable(getResources(), model.mImage1));
			mImgAddress1.setTag(model.mImage1);
		}
		if (!TextUtils.isEmpty(model.mImage2) && new File(model.mImage2).exists()) {
			mImgAddress2.setImageDrawable(new BitmapDrawable(getResources(), model.mImage2));
			mImgAddress2.setTag(model.mImage2);
		}
		if (!TextUtils.isEmpty(model.mImage3) && new File(model.mImage3).exists()) {
			mImgAddress3.setImageDrawable(new BitmapDrawable(getResources(), model.mImage3));
			mImgAddress3.setTag(model.mImage3);
		}
		if (!TextUtils.isEmpty(model.mLicenseImage) && new File(model.mLicenseImage).exists()) {
			mImgLicense.setImageDrawable(new BitmapDrawable(getResources(), model.mLicenseImage));
			mImgLicense.setTag(model.mLicenseImage);
		}
	}

	/**
	 * Rebuilds the business-scope summary each time the fragment reappears, for example after
	 * returning from BusinessContent: it joins labels for the non-empty lists with commas, so with
	 * batch and maintenance filled but no insurance the text is "汽车,保养".
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden && mPerfectDataModel != null) {
			String content = "";
			if (mPerfectDataModel.mBatch != null && mPerfectDataModel.mBatch.size() > 0) {
				content += "汽车";
			}
			if (mPerfectDataModel.mInsurance != null && mPerfectDataModel.mInsurance.size() > 0) {
				if (!TextUtils.isEmpty(content)) {
					content += ",";
				}
				content += "保险";
			}
			if (mPerfectDataModel.mMantance != null && mPerfectDataModel.mMantance.size() > 0) {
				if (!TextUtils.isEmpty(content)) {
					content += ",";
				}
				content += "保养";
			}
			mContent.setText(content);
		}
		super.onHiddenChanged(hidden);
	}

	/**
	 * The watchers read the field mPerfectDataModel at the moment of each edit, so after a
	 * broadcast swaps the model, later edits land in the new object.
	 */
	private TextWatcher getDistributorNameTextWatcher() {
		return new TextWatcherImpl() {

			@Override
			public void afterTextChanged(Editable s) {
				mPerfectDataModel.mDistributorName = s.toString();
			}
		};
	}

	private TextWatcher getNameTextWatcher() {
		return new TextWatcherImpl() {

			@Override
			public void afterTextChanged(Editable s) {
				mPerfectDataModel.mNames = s.toString();
			}
		};
	}

	private TextWatcher getPhoneTextWatcher() {
		return new TextWatcherImpl() {

			@Override
			public void afterTextChanged(Editable s) {
				mPerfectDataModel.mPhone = s.toString();
			}
		};
	}

	private TextWatcher getDescriptsTextWatcher() {
		return new TextWatcherImpl() {

			@Override
			public void afterTextChanged(Editable s) {
				mPerfectDataModel.mDescripts = s.toString();
			}
		};
	}

	private TextWatcher getShopDistrictTextWatcher() {
		return new TextWatcherImpl() {

			@Override
			public void afterTextChanged(Editable s) {
				mPerfectDataModel.mShopDistrict = s.toString();
			}
		};
	}

	private TextWatcher getAddressTextWatcher() {
		return new TextWatcherImpl() {

			@Override
			public void afterTextChanged(Editable s) {
				mPerfectDataModel.mAddress = s.toString();
			}
		};
	}

	/**
	 * Maps the tapped slot to its model field by view id; an empty path is stored when a photo is
	 * deleted.
	 */
	private void saveImageToModel(ImageView imgView, String path) {
		switch (imgView.getId()) {
			case R.id.imgAddress1:
				mPerfectDataModel.mImage1 = path;
				break;
			case R.id.imgAddress2:
				mPerfectDataModel.mImage2 = path;
				break;
			case R.id.imgAddress3:
				mPerfectDataModel.mImage3 = path;
				break;
			case R.id.imgLicense:
				mPerfectDataModel.mLicenseImage = path;
				break;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			// These three ids are the buttons of the SlidePopWin; every branch dismisses and drops
			// the popup before acting.
			case R.id.btnTop:
				if (mTakePhotoWin != null) {
					mTakePhotoWin.dismiss();
					mTakePhotoWin = null;
				}
				takePhoto();
				break;
			case R.id.btnCenter_one:
				if (mTakePhotoWin != null) {
					mTakePhotoWin.dismiss();
					mTakePhotoWin = null;
				}
				pickPhoto();
				break;
			// Delete puts back the placeholder, clears the tag so submit and upload skip this
			// slot, and empties the model path.
			case R.id.btnBottom:
				if (mTakePhotoWin != null) {
					mTakePhotoWin.dismiss();
					mTakePhotoWin = null;
				}
				if (mCurrentImageView != null) {
					mCurrentImageView.setImageResource(R.drawable.empty_photo);
					mCurrentImageView.setTag(null);
					saveImageToModel(mCurrentImageView, "");
				}
				break;
			case R.id.btnLogout:
				logout();
				break;
			// Skips the form by popping the back stack without saving to the server.
			case R.id.jump:
				getFragmentManager().popBackStack();
				break;
			// Opens the scope editor with the current model and listens for the model it sends
			// back.
			case R.id.editContent:
				jumpTo(BusinessContent.newInstance(mPerfectDataModel));

				// receive the updated model sent back by BusinessContent
				mReceiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						switch (intent.getAction()) {
							case "BusinessContent_Data":
								mPerfectDataModel = (PerfectDataModel) intent.getSerializableExtra("Brand_Model");
								break;

							default:
								break;
						}
						// The receiver is unregistered after any broadcast, so only the first
						// reply is taken; tapping again registers a fresh one.
						LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
					}
				};
				LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("BusinessContent_Data"));

				break;
			// Shows the province, city and county wheels in a dialog; saving writes cityTxt into
			// mShopDistrict, and its watcher copies it into the model.
			case R.id.areaContainer:
				// 省市区
				View v_area = createAreaView();
				MyAlertDialog dialog = new MyAlertDialog(getActivity()).builder().setView(v_area);
				dialog.setPositiveButton("保存", new View.OnClickListener() {

					@Override
					public void onClick(View paramView) {
						// A selection that contains the "未设定" entry is stored as an empty
						// district, which then fails the empty check in submit.
						if (cityTxt.contains("未设定")) {
							cityTxt = "";
						}
						mShopDistrict.setText(cityTxt);
					}
				});
				dialog.show();
				break;
			case R.id.btnSubmit:
				submit();
				break;
			// 图片1
			case R.id.imgAddress1:
				// Each slot case saves the scroll offset, records which slot is targeted and opens
				// the bottom menu with take photo, pick from album and delete.
				mScrollY = mScrollView.getScrollY();
				mCurrentImageView = mImgAddress1;
				mTakePhotoWin = new SlidePopWin(getActivity(), this);
				mTakePhotoWin.setTop(View.VISIBLE, "拍照");
				mTakePhotoWin.setCenter1(View.VISIBLE, "从相册选择");
				mTakePhotoWin.setBottom(View.VISIBLE, "删除");
				mTakePhotoWin.showAtLocation((View) getActivity().findViewById(R.id.container), Gravity.BOTTOM, 0, 0);
				break;
			// 图片2
			case R.id.imgAddress2:
				mScrollY = mScrollView.getScrollY();
				mCurrentImageView = mImgAddress2;
				mTakePhotoWin = new SlidePopWin(getActivity(), this);
				mTakePhotoWin.setTop(View.VISIBLE, "拍照");
				mTakePhotoWin.setCenter1(View.VISIBLE, "从相册选择");
				mTakePhotoWin.setBottom(View.VISIBLE, "删除");
				mTakePhotoWin.showAtLocation((View) getActivity().findViewById(R.id.container), Gravity.BOTTOM, 0, 0);
				break;
			// 图片3
			case R.id.imgAddress3:
				mScrollY = mScrollView.getScrollY();
				mCurrentImageView = mImgAddress3;
				mTakePhotoWin = new SlidePopWin(getActivity(), this);
				mTakePhotoWin.setTop(View.VISIBLE, "拍照");
				mTakePhotoWin.setCenter1(View.VISIBLE, "从相册选择");
				mTakePhotoWin.setBottom(View.VISIBLE, "删除");
				mTakePhotoWin.showAtLocation((View) getActivity().findViewById(R.id.container), Gravity.BOTTOM, 0, 0);
				break;
			// 营业执照
			case R.id.imgLicense:
				mScrollY = mScrollView.getScrollY();
				mCurrentImageView = mImgLicense;
				mTakePhotoWin = new SlidePopWin(getActivity(), this);
				mTakePhotoWin.setTop(View.VISIBLE, "拍照");
				mTakePhotoWin.setCenter1(View.VISIBLE, "从相册选择");
				mTakePhotoWin.setBottom(View.VISIBLE, "删除");
				mTakePhotoWin.showAtLocation((View) getActivity().findViewById(R.id.container), Gravity.BOTTOM, 0, 0);
				break;
		}
	}

	/**
	 * Builds the three linked wheels: province rows come from AddressData.PROVINCES through
	 * CountryAdapter, and the city and county rows are swapped in by the listeners as the parent
	 * wheel moves.
	 */
	private View createAreaView() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View v_area = inflater.inflate(R.layout.wheelcity_cities_layout, null);
		final WheelView country = (WheelView) v_area.findViewById(R.id.wheelcity_country);
		country.setVisibleItems(3);
		country.setViewAdapter(new CountryAdapter(getActivity()));
		final String cities[][] = AddressData.CITIES;
		final String ccities[][][] = AddressData.COUNTIES;

		final WheelView city = (WheelView) v_area.findViewById(R.id.wheelcity_city);
		city.setVisibleItems(0);

		final WheelView ccity = (WheelView) v_area.findViewById(R.id.wheelcity_ccity);
		ccity.setVisibleItems(0);
		country.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateCities(city, cities, newValue);
				// The text is the province, city and county names joined with no separator, looked
				// up by the three current indices.
				cityTxt = AddressData.PROVINCES[country.getCurrentItem()] + AddressData.CITIES[country.getCurrentItem()][city.getCurrentItem()]
						+ AddressData.COUNTIES[country.getCurrentItem()][city.getCurrentItem()][ccity.getCurrentItem()];
			}
		});
		city.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// A city change only refills the county wheel for the current province and that
				// city; cityTxt is rebuilt by the county listener.
				updatecCities(ccity, ccities, country.getCurrentItem(), newValue);
			}
		});
		ccity.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				cityTxt = AddressData.PROVINCES[country.getCurrentItem()] + AddressData.CITIES[country.getCurrentItem()][city.getCurrentItem()]
						+ AddressData.COUNTIES[country.getCurrentItem()][city.getCurrentItem()][ccity.getCurrentItem()];
			}
		});

		// Starting at index 1 on each wheel runs the change listeners, which fill the child wheels
		// and set cityTxt.
		country.setCurrentItem(1);
		city.setCurrentItem(1);
		ccity.setCurrentItem(1);

		return v_area;
	}

	/**
	 * Updates the city wheel
	 */
	private void updateCities(WheelView city, String cities[][], int index) {
		// Fills the city wheel with the cities of province index and moves it to the first row, so
		// a stale index can't point past a shorter list.
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(getActivity(), cities[index]);
		adapter.setTextSize(18);
		city.setViewAdapter(adapter);
		city.setCurrentItem(0);
	}

	/**
	 * Updates the county wheel
	 */
	private void updatecCities(WheelView city, String ccities[][][], int pCurrent, int cCurrent) {
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(getActivity(), ccities[pCurrent][cCurrent]);
		adapter.setTextSize(18);
		city.setViewAdapter(adapter);
		city.setCurrentItem(0);
	}

	/**
	 * 拍照
	 */
	private void takePhoto() {
		// The camera is told to write the full image to a new random .png file in the external
		// cache; onActivityResult later checks that this file exists.
		String savePath = getActivity().getExternalCacheDir().getAbsoluteFile() + File.separator + "cheshizhang/image/";
		File file = new File(savePath);
		if (!file.exists()) {
			file.mkdirs();
		}
		mLastSavePhotoPath = savePath + UUID.randomUUID().toString() + ".png";
		Uri uri = Uri.fromFile(new File(mLastSavePhotoPath));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		// Request code 1 marks a camera result in onActivityResult.
		startActivityForResult(intent, 1);
	}

	/**
	 * 相册选择
	 */
	private void pickPhoto() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Request code 2 marks a gallery result, whose content URI arrives in data.
		startActivityForResult(intent, 2);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The popup is dismissed here too, in case it is still showing when the result arrives.
		if (mTakePhotoWin != null) {
			mTakePhotoWin.dismiss();
			mTakePhotoWin = null;
		}
		switch (requestCode) {
			case 1:
				// The result code is not checked; a photo counts as taken only if the target file
				// now exists, so a cancelled capture leaves the slot as it was.
				if (mCurrentImageView != null && !TextUtils.isEmpty(mLastSavePhotoPath) && new File(mLastSavePhotoPath).exists()) {
					mLastSavePhotoPath = createThumb(mLastSavePhotoPath, 600, 800);
					App.getInstance().getImageLoaderService().load(mCurrentImageView, mLastSavePhotoPath);
					mCurrentImageView.setTag(mLastSavePhotoPath);
					saveImageToModel(mCurrentImageView, mLastSavePhotoPath);
					mLastSavePhotoPath = "";
				}
				break;
			case 2:
				// The gallery image is copied into a cache file first, so that the same path-based
				// thumbnail step can run for both sources.
				saveImage(data);
				if (mCurrentImageView != null && !TextUtils.isEmpty(mLastSavePhotoPath) && new File(mLastSavePhotoPath).exists()) {
					mLastSavePhotoPath = createThumb(mLastSavePhotoPath, 600, 800);
					App.getInstance().getImageLoaderService().load(mCurrentImageView, mLastSavePhotoPath);
					mCurrentImageView.setTag(mLastSavePhotoPath);
					saveImageToModel(mCurrentImageView, mLastSavePhotoPath);
					mLastSavePhotoPath = "";
				}
				break;
		}
		// Posted so the saved offset is applied after the view has laid out again.
		mScrollView.post(new Runnable() {

			@Override
			public void run() {
				mScrollView.scrollTo(0, mScrollY);
			}
		});
		// Cleared so a later result without a fresh slot tap changes no image.
		mCurrentImageView = null;
	}

	/**
	 * Copies the picked content into a new cache file and points mLastSavePhotoPath at it; without
	 * data or a URI it returns and leaves the path unchanged.
	 */
	public void saveImage(Intent data) {
		if (data == null || data.getData() == null) {
			return;
		}
		Uri originalUri = data.getData();
		InputStream is = null;
		try {
			is = getActivity().getContentResolver().openInputStream(originalUri);

			String savePath = getActivity().getExternalCacheDir().getAbsoluteFile() + File.separator
					+ "cheshizhang/image/";
			File file = new File(savePath);
			if (!file.exists()) {
				file.mkdirs();
			}
			// The path is set before the copy, so if the copy fails the existence check in
			// onActivityResult decides whether the file is used.
			mLastSavePhotoPath = savePath + UUID.randomUUID().toString() + ".png";
			OutputStream fos = new FileOutputStream(new File(mLastSavePhotoPath));
			Util.copyFile(is, fos, true, true);
		} catch (IOException e) {
			Log.e("", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Decodes the image at a reduced sample size and writes it as a new random .png, returning the
	 * new path while the original file stays in place.
	 */
	private String createThumb(String oldPath, int maxWidth, int maxHeight) {
		String savePath = getActivity().getExternalCacheDir().getAbsoluteFile() + File.separator + "cheshizhang/image/";
		String thumbImgPath = savePath + UUID.randomUUID().toString() + ".png";
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(oldPath, opts);

		// For example, a 2400x3200 image gives round(4.0)=4 and round(4.0)=4, so inSampleSize is
		// 4; a 1200x700 image gives a height ratio of round(0.875)=1, so it is decoded at full
		// size, because both ratios must exceed 1.
		int widthRatio = Math.round((float) opts.outWidth / (float) maxWidth);
		int heightRatio = Math.round((float) opts.outHeight / (float) maxHeight);
		if (widthRatio > 1 && heightRatio > 1) {
			opts.inSampleSize = widthRatio > heightRatio ? widthRatio : heightRatio;
		}
		opts.inJustDecodeBounds = false;

		Bitmap bitmap = BitmapFactory.decodeFile(oldPath, opts);
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(new File(thumbImgPath)));
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (bitmap != null) {
					bitmap.recycle();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return thumbImgPath;
	}

	/**
	 * Supplies the province names as the rows of the first wheel.
	 */
	private class CountryAdapter extends AbstractWheelTextAdapter {

		private String countries[];

		protected CountryAdapter(Context context) {
			super(context, R.layout.wheelcity_country_layout, 0);
			countries = AddressData.PROVINCES;
			setItemTextResource(R.id.wheelcity_country_name);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}

		@Override
		public int getItemsCount() {
			return countries.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return countries[index];
		}
	}

	/**
	 * Checks the fields in order and marks only the first empty one with an error; if all are
	 * filled, it needs at least one shop photo and the licence photo, judged by the non-null tags,
	 * before it starts the upload.
	 */
	public void submit() {
		try {
			String distributorname = mDistributorname.getText().toString();
			String names = mNames.getText().toString();
			String phone = mPhone.getText().toString();
			String descripts = mDescripts.getText().toString();
			String shopDistrict = mShopDistrict.getText().toString();
			String address = mAddress.getText().toString();

			if ("".equals(distributorname)) {
				mDistributorname.setError(getString(com.selvirel.carmayor.R.string.notnull));
			} else if ("".equals(names)) {
				mNames.setError(getString(com.selvirel.carmayor.R.string.notnull));
			} else if ("".equals(phone)) {
				mPhone.setError(getString(com.selvirel.carmayor.R.string.notnull));
			} else if ("".equals(descripts)) {
				mDescripts.setError(getString(com.selvirel.carmayor.R.string.notnull));
			} else if ("".equals(shopDistrict)) {
				mShopDistrict.setError(getString(com.selvirel.carmayor.R.string.notnull));
			} else if ("".equals(address)) {
				mAddress.setError(getString(com.selvirel.carmayor.R.string.notnull));
			} else {
				String img1 = (String) mImgAddress1.getTag();
				String img2 = (String) mImgAddress2.getTag();
				String img3 = (String) mImgAddress3.getTag();
				String imgLicense = (String) mImgLicense.getTag();
				// For example, a licence without any shop photo gets the shop-photo toast, and
				// shop photos without a licence get the licence toast.
				if (img1 != null || img2 != null || img3 != null) {
					if (imgLicense != null) {
						// 上传图片 获取地址:
						uploadImage();

					} else {
						T.showShort(getActivity(), "请添加营业执照图片");
					}
				} else {
					T.showShort(getActivity(), "最少要添加一张商铺图片");
				}
			}
		} catch (Exception e) {
			Log.e("", e);
			T.showShort(getActivity(), "提交失败");
		}
	}

	private void uploadImage() {
		new UploadImageTask(this).execute();
	}

	/**
	 * Called by UploadImageTask with the uploaded images; it sends the form from the model, not
	 * from the EditTexts, which the watchers keep in step.
	 */
	final void submitData(final List<ImageModel> images) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				((View) findViewById(R.id.progressContainer)).setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Void... params) {
				String responseJson = "";
				try {
					String distributorname;
					// Each empty or null model field is sent as an empty string.
					if (TextUtils.isEmpty(mPerfectDataModel.mDistributorName)) {
						distributorname = "";
					} else {
						distributorname = mPerfectDataModel.mDistributorName;
					}
					String names;
					if (TextUtils.isEmpty(mPerfectDataModel.mNames)) {
						names = "";
					} else {
						names = mPerfectDataModel.mNames;
					}
					String phone;
					if (TextUtils.isEmpty(mPerfectDataModel.mPhone)) {
						phone = "";
					} else {
						phone = mPerfectDataModel.mPhone;
					}
					String descripts;
					if (TextUtils.isEmpty(mPerfectDataModel.mDescripts)) {
						descripts = "";
					} else {
						descripts = mPerfectDataModel.mDescripts;
					}
					String shopdistrict;
					if (TextUtils.isEmpty(mPerfectDataModel.mShopDistrict)) {
						shopdistrict = "";
					} else {
						shopdistrict = mPerfectDataModel.mShopDistrict;
					}
					String address;
					if (TextUtils.isEmpty(mPerfectDataModel.mAddress)) {
						address = "";
					} else {
						address = mPerfectDataModel.mAddress;
					}

					// operatrange is a JSON object with three arrays of mBrandID values, under
					// batch, insurancetype and mantancetype; a null list gives an empty array.
					JSONObject range = new JSONObject();

					JSONArray batch = new JSONArray();
					if (mPerfectDataModel.mBatch != null) {
						for (int index = 0; index < mPerfectDataModel.mBatch.size(); index++) {
							batch.put(mPerfectDataModel.mBatch.get(index).mBrandID);
						}
					}
					// 品牌
					range.put("batch", batch);

					// 保险
					JSONArray insurance = new JSONArray();
					if (mPerfectDataModel.mInsurance != null) {
						for (int index = 0; index < mPerfectDataModel.mInsurance.size(); index++) {
							insurance.put(mPerfectDataModel.mInsurance.get(index).mBrandID);
						}
					}
					range.put("insurancetype", insurance);

					// 保养
					JSONArray mantance = new JSONArray();
					if (mPerfectDataModel.mMantance != null) {
						for (int index = 0; index < mPerfectDataModel.mMantance.size(); index++) {
							mantance.put(mPerfectDataModel.mMantance.get(index).mBrandID);
						}
					}
					range.put("mantancetype", mantance);

					String operatrange = range.toString();

					String shopimageurl;
					String licenseiurl;

					shopimageurl = "";
					licenseiurl = "";
					// This relies on UploadImageTask putting the licence last: with three images,
					// ids 0 and 1 become shopimageurl "[id0,id1]" and id 2 becomes licenseiurl.
					if (images != null) {
						// all images except the last are shop images; the last one is the license
						JSONArray shopimgs = new JSONArray();
						int size = images.size();
						for (int index = 0; index < size - 1; index++) {
							ImageModel m = images.get(index);
							shopimgs.put(m.mImgId);
						}
						shopimageurl = shopimgs.toString();

						ImageModel l = images.get(size - 1);
						licenseiurl = String.valueOf(l.mImgId);
					}
					User user = App.getInstance().getUserService().getCurrentUser();
					String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/merchant/Merchant.hoyip?behavior=finishmerreg",
							new String[] { "userid", user.mUserID, "tokenid", user.mTokenID, "distributorname", distributorname, "names", names, "phone", phone,
									"shopdistrict", shopdistrict, "address", address, "descripts", descripts, "operatrange", operatrange, "shopimageurl",
									shopimageurl, "licenseiurl", licenseiurl });
					// Any exception leaves responseJson empty, which fails to parse in
					// onPostExecute and shows the server error toast.
					responseJson = CarmayorSite.getInstance().httpRequest(url);
				} catch (Exception e) {
					Log.e("", e);
				}
				return responseJson;
			}

			@Override
			protected void onPostExecute(String json) {
				try {
					// Status 1 means accepted and closes the form; -1 shows the server's msg; -991
					// means the session was taken over.
					JSONObject responseObj = new JSONObject(json);
					int status = responseObj.optInt("status");
					String msg = responseObj.optString("msg");

					switch (status) {
					case 1:
						T.showShort(getActivity(), "已提交，正在等待审核···");
						getFragmentManager().popBackStack();
						break;
					case -1: // error
						T.showLong(getActivity(), msg);
						break;
					// App.isFirst keeps repeated -991 replies from opening more than one login
					// screen.
					case -991:
						T.showShort(getActivity(), "您的账号在另一终端登录，请重新登陆");
						if (App.isFirst) {
							jumpTo(new LoginFragment());
							App.isFirst = false;
						}
						break;
					}
				} catch (Exception e) {
					Log.e("", e);
					T.showLong(getActivity(), R.string.server_error);
				} finally {
					// The progress overlay shown by UploadImageTask is hidden here on every path.
					View progressContainer = (View) findViewById(R.id.progressContainer);
					progressContainer.setVisibility(View.GONE);
				}
			}
		}.execute();
	}

	/**
	 * Asks the server to log out in the background, then always clears the chat session, the data
	 * cache and the stored user, whatever the response was.
	 */
	private void logout() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				mProgressContainer.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Void... params) {
				String responseJson = "";
				try {
					User user = App.getInstance().getUserService().getCurrentUser();
					responseJson = App.getInstance().getUserService().logout(user.mUserID, user.mTokenID);
					System.err.println(responseJson);
				} catch (Exception e) {
					Log.e("", e);
				}
				return responseJson;
			}

			@Override
			protected void onPostExecute(String json) {
				EMChatManager.getInstance().logout();
				T.showLong(getActivity(), R.string.logout_success);
				// Clearing the cache also drops the shared "DistributorData" model, so the next
				// form starts empty.
				getFragmentManager().popBackStack();
				App.getInstance().getService("DataCache_Service", DataCacheService.class).clear();
				App.getInstance().getUserService().clearUser();
				mProgressContainer.setVisibility(View.GONE);
			}
		}.execute();
	}

	/**
	 * Gives empty TextWatcher methods so the watchers above override only afterTextChanged.
	 */
	private abstract static class TextWatcherImpl implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}
}
