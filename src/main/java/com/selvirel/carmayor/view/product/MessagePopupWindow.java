/*
 * Builds a full-screen popup menu over a half-transparent dark backdrop, inflated from a layout,
 * with three button rows. All three rows share the single click listener the caller passes in, so
 * that listener has to tell them apart, for example by view id. The caller shows the popup; the
 * window closes itself when a touch is released above the first button row.
 */
package com.selvirel.carmayor.view.product;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.selvirel.carmayor.R;

public class MessagePopupWindow extends PopupWindow {
    private View mView;
    private LinearLayout mBtnGroupChat;
    private LinearLayout mBtnRequirement;
    private LinearLayout mBtnSendBusiness;

    public MessagePopupWindow(Context context, View.OnClickListener onClickListener) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.base_menu_dialogues_pop, null);

        setContentView(mView);

        setWidth(WindowManager.LayoutParams.FILL_PARENT);
        setHeight(WindowManager.LayoutParams.FILL_PARENT);
        // The colour is ARGB: alpha 0x80 over black gives a dark backdrop at about half opacity
        // behind the menu.
        setBackgroundDrawable(new ColorDrawable(0x80000000));
        setTouchable(true);
        // A focusable popup takes key events such as Back from the window beneath it.
        setFocusable(true);

        // These ids must exist in the inflated layout, or the listener calls below fail on null.
        mBtnGroupChat = (LinearLayout) mView.findViewById(R.id.btnGroupChat);
        mBtnRequirement = (LinearLayout) mView.findViewById(R.id.btnRequirement);
        mBtnSendBusiness = (LinearLayout) mView.findViewById(R.id.btnSendBusiness);

        mBtnGroupChat.setOnClickListener(onClickListener);
        mBtnRequirement.setOnClickListener(onClickListener);
        mBtnSendBusiness.setOnClickListener(onClickListener);


        // dismiss when the user taps above the popup content
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The tap position from getY is relative to mView itself, and it is compared with
                // the top edge of the first menu button, which sits in mView too.
                int top = mBtnGroupChat.getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < top) {
                        dismiss();
                    }
                }
                return false;
            }
        });

    }
}
