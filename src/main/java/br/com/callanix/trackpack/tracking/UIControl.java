package br.com.callanix.trackpack.tracking;

import android.view.View;

/**
* This interface has the main responsibility of controlling what will be displayed by Views and
* controlling how the input data will be taken from Views to set the extra parameters required by some Providers.
*/
public interface UIControl {
    /**
     * Fill the View resources with the extra information that provider requires.
     *
     * @param view
     * @param extra
     */
    public void fillView(View view, String extra);

    /**
     *
     * @param view
     *
     * @return The string representation of the extra data from the UI.
     */
    public String getExtra(View view);

    /**
     * Initialize all the View elements that must -- in some way -- interact with the user.
     * @param view
     */
    public void initView(View view);
}
