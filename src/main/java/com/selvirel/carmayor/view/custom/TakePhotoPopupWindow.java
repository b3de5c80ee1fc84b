/*
 * The constructor inflates the take_photo_pop layout, fills the parent in both directions, and
 * makes the window touchable and focusable. The take, pick and delete buttons share the caller's
 * single listener, which tells them apart by the view it receives. The caller is expected to show
 * the window afterwards.
 */
package com.selvirel.carmayor.view.custom;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.selvirel.carmayor.R;

/**
 * A full-screen popup over a half-transparent black backdrop. The caller's listener receives
 * clicks from the take, pick and delete buttons; the cancel button closes the popup.
 */
public class TakePhotoPopupWindow extends PopupWindow {

    /**
     * The four findViewById lookups below expect this layout to contain all four button ids. If
     * one is missing, setOnClickListener on that null button throws.
     */
    private View mView;

    private Button mBtnTakePhoto;
    private Button mBtnPickPhoto;
    private Button mBtnCancel;
    /**
     * Public so callers can reach the delete button directly, for example to change its
     * visibility.
     */
    public Button mBtnDelete;

    public TakePhotoPopupWindow(Context context, View.OnClickListener itemsOnClick) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's own layout params are not applied. The width and
        // height set below decide the window's size.
        mView = inflater.inflate(R.layout.take_photo_pop, null);

        // 设置TakePhotoPopupWindow的View
        this.setContentView(mView);
        // 设置TakePhotoPopupWindow弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置TakePhotoPopupWindow弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置TakePhotoPopupWindow弹出窗体的背景、可点击及可获得焦点
        this.setBackgroundDrawable(new ColorDrawable(0x80000000));
        this.setTouchable(true);
        // Focusable lets the popup take key input, such as the back key, away from the window
        // beneath it.
        this.setFocusable(true);

        mBtnTakePhoto = (Button) mView.findViewById(R.id.btnTakePhoto);
        mBtnPickPhoto = (Button) mView.findViewById(R.id.btnPickPhoto);
        mBtnCancel = (Button) mView.findViewById(R.id.btnCancel);
        mBtnDelete = (Button) mView.findViewById(R.id.btnDelete);

        //添加按钮监听
        mBtnTakePhoto.setOnClickListener(itemsOnClick);
        mBtnPickPhoto.setOnClickListener(itemsOnClick);
        mBtnDelete.setOnClickListener(itemsOnClick);
        // Cancel is handled here and never reaches the caller's listener.
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
