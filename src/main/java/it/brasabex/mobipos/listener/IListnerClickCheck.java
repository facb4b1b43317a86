package it.brasabex.mobipos.listener;

import android.view.View;

/**
 * Taps on the rows of a list whose rows can be checked.
 */
public interface IListnerClickCheck {
    void onClickItem(View v, int position);

    void onSetChecked(int position);
}
