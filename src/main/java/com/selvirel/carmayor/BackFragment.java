/*
 * Callback a fragment implements so it can handle the back key itself.
 */
package com.selvirel.carmayor;

/**
 * Fragment返回时处理的回调
 *
 */
public interface BackFragment {
    boolean onBackPressed();
}
