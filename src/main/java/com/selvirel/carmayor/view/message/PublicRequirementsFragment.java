/*
 * Lets the user publish a requirement made of a title, content text, a type and brand, and one
 * cropped image. The type and brand come back from BrandTypeFragment through a local broadcast.
 * The image comes from the camera or a picked file and passes through the crop activity before it
 * becomes mLastSavePhotoPath. Publishing runs in two stages: the image is uploaded through
 * UpLoadImageService, and its "UpLoadImage" event starts PublicMesService with the returned image
 * URL; that service's "Public_Mes" event closes the screen. Both services report to propertyChange
 * through listeners added in registerListener and removed in onDestroyView.
 */
package com.selvirel.carmayor.view.message;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.model.ImageModel;
import com.selvirel.carmayor.service.PublicMesService;
import com.selvirel.carmayor.service.UpLoadImageService;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayor.util.Util;
import com.selvirel.carmayor.view.BaseFragment;
import com.selvirel.carmayor.view.SlidePopWin;
import com.selvirel.carmayor.view.preson.BrandTypeFragment;
import com.selvirel.carmayorb.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class PublicRequirementsFragment extends BaseFragment implements OnClickListener,PropertyChangeListener {
    private View mProgressContainer, mContentContainer;
    private Button btnRegister;
    private TextView select, public_img;
    private EditText mes_title, mes_content;

    private SlidePopWin mTakePhotoWin;
    /**
     * Request code for the camera. pickPhoto uses this value plus one (2) and startPhotoZoom uses
     * 3, matching the case labels in onActivityResult.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    /**
     * Path of the image to upload. It stays empty until a crop has been written, and checkPublic
     * refuses to publish while it is empty.
     */
    private String mLastSavePhotoPath = "";
    /**
     * The file the camera or crop is asked to write; it becomes mLastSavePhotoPath only when the
     * crop has written it.
     */
    private String mPhotoPath = "";

    private FragmentManager mManager;
    private BroadcastReceiver mReceiver;
    /**
     * Title and content are read when btnRegister is tapped; type and brand id come from the brand
     * broadcast. checkPublic and the publish call both read these values.
     */
    private String mTitle, mContent, mType, mBrandId;
    private Bitmap mBitmap;
    private Bundle mBundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_fabulous_requirements;
    }


    @Override
    protected void init() {
        super.init();
        mProgressContainer = (View) findViewById(R.id.progressContainer);
        mContentContainer = (View) findViewById(R.id.contentContainer);
        mContentContainer.setOnClickListener(this);
        select = (TextView) findViewById(R.id.select);
        select.setOnClickListener(this);
        btnRegister = (Button) findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(this);
        mes_title = (EditText) findViewById(R.id.mes_title);
        mes_content = (EditText) findViewById(R.id.mes_content);
        public_img = (TextView) findViewById(R.id.public_img);
        public_img.setOnClickListener(this);
        mManager = getFragmentManager();
    }

    /**
     * Adds this fragment as a listener on both services; onDestroyView removes the same two
     * listeners.
     */
    protected void registerListener() {
        super.registerListener();
        App.getInstance().getService("UpLoadImage_Service", UpLoadImageService.class)
                .addPropertyChangeListener(this);
        App.getInstance().getService("PublicMes_Service", PublicMesService.class)
                .addPropertyChangeListener(this);
    }
    
    /**
     * Removes the two service listeners and any brand receiver still waiting, before the base
     * class tears the view down.
     */
    @Override
    public void onDestroyView() {
        App.getInstance().getService("UpLoadImage_Service", UpLoadImageService.class)
        .removePropertyChangeListener(this);
        App.getInstance().getService("PublicMes_Service", PublicMesService.class)
        .removePropertyChangeListener(this);
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        }
        super.onDestroyView();
    }
    
    /**
     * Handles the form's own views and, through the listener passed to SlidePopWin, the popup's
     * top and bottom buttons. Every click then also goes on to BaseFragment.onClick.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnTop:
            if (mTakePhotoWin != null) {
                mTakePhotoWin.dismiss();
                mTakePhotoWin = null;
            }
            takePhoto();
            break;
        case R.id.btnBottom:
            if (mTakePhotoWin != null) {
                mTakePhotoWin.dismiss();
                mTakePhotoWin = null;
            }
            pickPhoto();
            break;
        // Reads the fields at tap time. If the checks pass, only the image upload starts here; the
        // text is published after the upload finishes. The progress view stays up until the next
        // service event.
        case R.id.btnRegister:
            mTitle = mes_title.getText().toString();
            mContent = mes_content.getText().toString();
            if (checkPublic()) {
                mProgressContainer.setVisibility(View.VISIBLE);
                App.getInstance().getService("UpLoadImage_Service", UpLoadImageService.class)
                .asyncUpLoadImage(mLastSavePhotoPath);
            }
            break;
        // Tapping anywhere in the content area focuses the content field and asks for the soft
        // keyboard, so the user does not have to hit the field exactly.
        case R.id.contentContainer:
            mes_content.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (null != imm) {
                imm.showSoftInput(mes_content, 0);
            }
            break;
        case R.id.select:
            jumpTo(new BrandTypeFragment()); // 跳转到品牌选择界面
            // The receiver unregisters itself on the first brand picked (flag 1), so each tap on
            // select handles one brand choice; backing out of the brand list (flag -1) is ignored.
            // The receiver of an earlier tap that got no brand is dropped here, and the last one
            // in onDestroyView.
            if (mReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
            }
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("Select_Brand_Data".equalsIgnoreCase(intent.getAction()) && intent.getIntExtra("flag", 0) == 1) {
                        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
                        // The int extra becomes a string, which is never empty. A missing extra
                        // reads as 0 and is shown as buy_car.
                        String type = new StringBuilder(String.valueOf(intent.getIntExtra("Brand_Type", 0))).toString();
                        String brandName = intent.getStringExtra("Brand_Name");
                        String brandId = intent.getStringExtra("Brand_ID");
                        // Types 0 to 2 replace the label. Any other type leaves the previous text
                        // in place before the brand is appended.
                        switch (Integer.parseInt(type)) {
                        case 0:
                            select.setText(R.string.buy_car);
                            break;
                        case 1:
                            select.setText(R.string.buy_insurance);
                            break;
                        case 2:
                            select.setText(R.string.buy_mantance);
                            break;
                        }
                        // Example: Brand_Type 1, Brand_Name "A" and Brand_ID "7" give the
                        // buy_insurance text, four spaces and "A", with mType "1" and mBrandId
                        // "7". A missing name or id keeps the type label but leaves mType and
                        // mBrandId as they were.
                        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(brandName) && !TextUtils.isEmpty(brandId)) {
                            select.setText(select.getText() + "    "
                                    + brandName);
                            mType = type + "";
                            mBrandId = brandId;
                        }
                    }
                }
            };
            // The receiver is registered on the app-local broadcast manager, so only broadcasts
            // sent inside this app with the action "Select_Brand_Data" reach it.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver,
                    new IntentFilter("Select_Brand_Data"));
            break;
        // The popup is shown at the bottom of the activity's container view. Its top button takes
        // a photo and its bottom button picks one from the gallery.
        case R.id.public_img:
            mTakePhotoWin = new SlidePopWin(getActivity(),this);
            mTakePhotoWin.showAtLocation((View) getActivity().findViewById(R.id.container), Gravity.BOTTOM, 0, 0);
            mTakePhotoWin.setTop(0, "拍照");
            mTakePhotoWin.setBottom(0, "从相册选择");
            break;
        default:
            break;
        }
        super.onClick(v);
    }

    /**
     * Checks run in order and only the first failure is shown; for example, an empty title with no
     * brand shows just the title message. Returns true only when title, content, type, brand id
     * and image path are all non-empty.
     */
    public boolean checkPublic() {
        boolean flag = false;
        if (TextUtils.isEmpty(mTitle) || TextUtils.isEmpty(mContent)) {
            T.showShort(getActivity(), "标题或内容不能为空");
        }else if (TextUtils.isEmpty(mType) || TextUtils.isEmpty(mBrandId)) {
            T.showShort(getActivity(), "请选择类型");
        }else if (TextUtils.isEmpty(mLastSavePhotoPath)) {
            T.showShort(getActivity(), "请选择图片");
        }else {
            flag = true;
        }
        return flag;
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Event names are compared case-insensitively. Every event but "UpLoadImage" ends the
        // publish and hides the progress view.
        if (!event.getPropertyName().equalsIgnoreCase("UpLoadImage")) {
            mProgressContainer.setVisibility(View.GONE);
        }
        // Upload succeeded: the progress view stays visible while the message is published with
        // the uploaded image URL and the fixed last argument "1".
        if (event.getPropertyName().equalsIgnoreCase("UpLoadImage")) {
            ImageModel model = (ImageModel) event.getNewValue();
            T.showShort(getActivity(), "上传图片成功");
            App.getInstance().getService("PublicMes_Service", PublicMesService.class)
            .asyncPublicMes(mTitle, mContent, mType, model.mImgUrl,mBrandId, "1");
        }else if ("Pro_Fail".equalsIgnoreCase(event.getPropertyName())) {
            T.showLong(getActivity(), R.string.server_error);
        }else if ("Pro_DataError".equalsIgnoreCase(event.getPropertyName())) {
            T.showLong(getActivity(), R.string.pro_data_error);
        }else if ("Pro_TokenTimeout".equalsIgnoreCase(event.getPropertyName())) {
            T.showLong(getActivity(), com.selvirel.carmayor.R.string.login_timeout);
        }else if ("Pro_Error".equalsIgnoreCase(event.getPropertyName())) {
            T.showLong(getActivity(), R.string.server_error);
        }else if ("Pro_ParamsError".equalsIgnoreCase(event.getPropertyName())
                || "Other_Error".equalsIgnoreCase(event.getPropertyName())) {
            // For these two events the new value is used directly as the toast text, so it must be
            // a String.
            T.showLong(getActivity(), (String)event.getNewValue());
        }
        // This check is outside the else chain above. A successful publish shows the server's
        // message and leaves the screen by popping the back stack.
        if (event.getPropertyName().equalsIgnoreCase("Public_Mes")) {
            T.showShort(getActivity(), (String)event.getNewValue());
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Each capture gets a fresh UUID file name in the external cache folder, and the camera writes
     * the full image there through EXTRA_OUTPUT. onActivityResult then checks that this file
     * exists.
     */
    private void takePhoto() {
        // 首先保证该目录是存在的，如果不存在则先调用mkdirs函数进行创建
        String dirPath = getActivity().getExternalCacheDir().getAbsoluteFile() + File.separator
                + "cheshizhang/image/";
        File cacheDir = new File(dirPath);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // 生成一个新的文件名
        mPhotoPath = dirPath + UUID.randomUUID().toString() + ".png";
        Uri uri = Uri.fromFile(new File(mPhotoPath));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, RESULT_LOAD_IMAGE);
    }

    private void pickPhoto() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction("android.intent.action.GET_CONTENT");
        startActivityForResult(intent, RESULT_LOAD_IMAGE + 1);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // resultCode is not read. For the camera and crop steps, the existence of the expected
        // file decides whether the step worked; for the gallery, a non-null data Uri does.
        if (mTakePhotoWin != null) {
            mTakePhotoWin.dismiss();
            mTakePhotoWin = null;
        }
        switch (requestCode) {
        // 如果是调用相机拍照时
        case 1:
            // mPhotoPath still holds the camera file path set by takePhoto.
            File file = new File(mPhotoPath);
            if (file.exists()) {
                startPhotoZoom(Uri.fromFile(file));
            }
            break;
        // 如果是直接从相册获取
        case 2:
            // A result with no intent or no data Uri leaves the chosen image unchanged.
            if(intent != null && intent.getData() != null){
                startPhotoZoom(intent.getData());
            }
            break;
        // 取得裁剪后的图片
        case 3:
            // startPhotoZoom replaced mPhotoPath with the crop output path, so this checks the
            // cropped file, not the camera file. Only a written crop becomes the chosen image.
            file = new File(mPhotoPath);
            if (file.exists()) {
                mLastSavePhotoPath = mPhotoPath;
                // 图片绑定到界面上
                BitmapDrawable drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(mLastSavePhotoPath));
                public_img.setBackground(drawable);
                public_img.setTag(mLastSavePhotoPath);
                public_img.setText("");
            }
            break;
        }
    }

    /**
     * 裁剪图片方法实现
     * 
     * @param uri 待裁剪的图片
     */
    public void startPhotoZoom(Uri uri) {
        // 首先保证该目录是存在的，如果不存在则先调用mkdirs函数进行创建
        String dirPath = getActivity().getExternalCacheDir().getAbsoluteFile() + File.separator
                + "cheshizhang/image/";
        File cacheDir = new File(dirPath);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // 生成一个新的文件名
        mPhotoPath = dirPath + UUID.randomUUID().toString() + ".png";
        Uri output = Uri.fromFile(new File(mPhotoPath));
        // The crop ratio and the output size both equal public_img's pixel size. For example, a
        // 300 by 200 view gives a 3:2 crop written as a 300 by 200 image.
        int w = public_img.getWidth();
        int h = public_img.getHeight();
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", w);
        intent.putExtra("aspectY", h);
        intent.putExtra("outputX", w);
        intent.putExtra("outputY", h);
        intent.putExtra("scale", false);
        // With return-data false, the bitmap is not placed in the result intent; the image arrives
        // only as the PNG file at EXTRA_OUTPUT.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        startActivityForResult(intent, 3);
    }
    
    /**
     * Copies the content at the intent's Uri into a new cache file, which becomes
     * mLastSavePhotoPath, then shrinks that same file in place through createThumb at 400 by 400.
     * A null intent or Uri returns before anything changes.
     */
    public void saveImage(Intent intent) {
        if (intent == null || intent.getData() == null) {
            return;
        }
        InputStream is = null;
        try {
            Uri uri = intent.getData();
            is = getActivity().getContentResolver().openInputStream(uri);
            FileOutputStream fos = null;
            // 首先保证该目录是存在的，如果不存在则先调用mkdirs函数进行创建
            String dirPath = getActivity().getExternalCacheDir().getAbsoluteFile() + File.separator
                    + "cheshizhang/image/";
            File cacheDir = new File(dirPath);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            // 生成一个新的文件名
            mLastSavePhotoPath = dirPath + UUID.randomUUID().toString() + ".png";

            fos = new FileOutputStream(new File(mLastSavePhotoPath));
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
        createThumb(mLastSavePhotoPath, 400, 400);
    }
    
    /**
     * 生成缩略图
     * 
     * @return 缩略图保存路径
     */
    @SuppressLint("NewApi")
    private String createThumb(String imgPath,int width,int height) {
        // A fresh cache file name is made only when no path is set yet. Otherwise the thumbnail
        // overwrites mLastSavePhotoPath, which may be imgPath itself, as it is when saveImage
        // calls this method.
        if (mLastSavePhotoPath.equals("")) {
            String dirPath = getActivity().getExternalCacheDir().getAbsoluteFile() + File.separator
                    + "cheshizhang/image/";
            File cacheDir = new File(dirPath);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            // 生成一个新的文件名
            mLastSavePhotoPath = dirPath + UUID.randomUUID().toString() + ".png";
        }

        // 生成图片的缩略图
        BitmapFactory.Options opts = new BitmapFactory.Options();//解析图片的参数
        // The first decode reads only the image size, so the sample rate can be chosen before any
        // pixels are loaded.
        opts.inJustDecodeBounds = true;//解析图片尺寸
        BitmapFactory.decodeFile(imgPath, opts);//只读取图片尺寸
        int xSampleSize = Math.round(opts.outWidth/(float)width);
        int ySampleSize = Math.round(opts.outHeight/(float)height);
        // Example: a 1200 by 900 image with a 400 by 400 limit gives ratios 3 and 2, so it is
        // decoded at a third of its width and height. For a 1200 by 500 image the y ratio rounds
        // to 1, and the image is decoded at full size, as is any image not well above both limits.
        if(xSampleSize > 1 && ySampleSize > 1){
            opts.inSampleSize = xSampleSize > ySampleSize ? xSampleSize : ySampleSize;//设置采样率
        }
        opts.inJustDecodeBounds = false;//解析图片
        // The second decode loads the pixels using the chosen sample size.
        Bitmap bmp = BitmapFactory.decodeFile(imgPath, opts);
        android.util.Log.i("message", bmp.getByteCount()+"");

        OutputStream os = null;
        try {
            // 将bitmap数据写入到png文件中
            os = new BufferedOutputStream(new FileOutputStream(new File(mLastSavePhotoPath)));
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } finally {
            try {
                // The bitmap is recycled once it has been written and must not be used after this
                // point; the output stream is closed in the same block.
                if (bmp != null) {
                    bmp.recycle();
                }

                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mLastSavePhotoPath;
    }
}
