/*
 * Lists friends from the shared data cache entry "FriendList" as rows with an avatar, a nickname
 * and an optional checkbox, and tracks which friends are checked for a group. Each call to
 * getItems() re-reads the cache and stores the list in mData. getCount() calls it, so mData is set
 * before getView() and getMembers() read it. Checkbox clicks write mCheckFlag into the models of
 * mData, refreshCheck() sets every flag at once, and getMembers() collects the usernames whose
 * flag is set.
 */
package com.selvirel.carmayor.view.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.easemob.chatuidemo.utils.UserUtils;
import com.selvirel.carmayor.App;
import com.selvirel.carmayor.model.FriendModel;
import com.selvirel.carmayor.service.DataCacheService;
import com.selvirel.carmayor.view.custom.CircleImageView;
import com.selvirel.carmayorb.R;

import java.util.ArrayList;
import java.util.List;

public class ListViewAdapter extends BaseAdapter {
    private Context mContext;
    private String mUsername, mNickname, mAvator;
    private TextView nickname;
    private CheckBox check;
    private List<FriendModel> mData;
    private List<String> members;
    private CircleImageView img;
    /**
     * When false, getView hides every row's checkbox. Set by setIscheck, it applies to rows drawn
     * after the change.
     */
    private boolean mIscheck;

    public ListViewAdapter(Context context) {
        mContext = context;
    }
    
    public void setIscheck(boolean isCheck){
        mIscheck = isCheck;
    }
    
    /**
     * Writes the flag into each cached model. Rows already on screen keep their old checkbox state
     * until getView runs for them again.
     */
    public void refreshCheck(boolean isCheckAll) {
        if (getItems() == null) {
            return;
        }
        for (FriendModel model : getItems()) {
            model.mCheckFlag = isCheckAll;
        }
    }
    
    /**
     * Returns usernames of checked rows in list order, or an empty list when none are checked or
     * no list was loaded. Reads mData, which only getItems() assigns.
     */
    public List<String> getMembers() {
        members = new ArrayList<String>();
        if (getItems() == null) {
            return members;
        }
        for (FriendModel model : mData) {
            if (model.mCheckFlag) {
                members.add(model.mUsername);
            }
        }
        return members;
    }
    
    /**
     * Looks the list up in the cache twice, once to store it in mData and once to return it. A
     * null result means no friend list is cached, which getCount turns into zero rows.
     */
    public List<FriendModel> getItems(){
        mData = (List<FriendModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class)
                .get("FriendList");
        return (List<FriendModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class)
                .get("FriendList");
    }
    
    public int getCount(){
        return getItems()!= null?getItems().size():0;
    }
    
    public Object getItem(int position){
        return getItems()!= null?getItems().get(position):null;
    }
    
    public long getItemId(int position){
        return position;
    }
    
    /**
     * convertView may be a recycled row, so every part of it, including checkbox visibility and
     * checked state, is set again here from the model at position.
     */
    public View getView(final int position, View convertView, ViewGroup parent){
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.message_friends_item, parent, false);
        }
        nickname = (TextView) convertView.findViewById(R.id.txtName);
        check = (CheckBox) convertView.findViewById(R.id.checkGroupChat);
        img = (CircleImageView) convertView.findViewById(R.id.photo);
        
        mUsername = mData.get(position).mUsername;
        mNickname = mData.get(position).mNickname;
        mAvator = mData.get(position).mAvator;
        
        UserUtils.setUserAvatar(App.getInstance().getContext(), mAvator, img);
        nickname.setText(mNickname);
        if (mIscheck) {
            check.setVisibility(View.VISIBLE);
        }else {
            check.setVisibility(View.GONE);
        }
        // A click listener, unlike a checked-change listener, does not fire on this programmatic
        // setChecked, so restoring a recycled row's state leaves the model untouched.
        check.setChecked(mData.get(position).mCheckFlag);
        // Replaces any listener left on a recycled view, so a click updates the model at this
        // row's current position.
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mData.get(position).mCheckFlag = ((CheckBox) v).isChecked();
            }
        });
        return convertView;
    }
}
