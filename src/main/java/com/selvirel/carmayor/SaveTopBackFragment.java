/*
 * Lets a host record which BackFragment currently handles the back key.
 */
package com.selvirel.carmayor;

/**
 * 保存当前处理返回键的Fragment
 */
public interface SaveTopBackFragment {
    public void setTopBackFragment(BackFragment fragment);
}
