/*
 * Callback for a tap on one row of the selectable button list, given that row's adapter position.
 */
package com.dalvevo.android.user.userinfo;

public interface ISelectableButtonListener {
    void onButtonClicked(int position);
}
