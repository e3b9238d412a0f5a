package com.ixrinor.pro.fragments.dialogs;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CORDialogBuilder {

    /**
     * Creates COR dialog with specified {@link BaseDialogChildFragment} child fragment.
     *
     * @param fragmentClass fragment to use as content
     * @param arguments     arguments to pass into {@code fragmentClass} instance
     * @return newly created {@link Fragment} object depicting COR dialog, or null if the content fragment could not be created
     */
    public static Fragment createCORDialog(@NotNull Class<? extends BaseDialogChildFragment> fragmentClass, @Nullable Bundle arguments) {
        // Defaults: close button shown, accept button hidden.
        return createCORDialog(fragmentClass, arguments, true, false);
    }


    /**
     * Creates COR dialog with specified {@link BaseDialogChildFragment} child fragment.
     *
     * @param fragmentClass    fragment to use as content
     * @param arguments        arguments to pass into {@code fragmentClass} instance
     * @param needCloseButton  show close button on dialog
     * @return newly created {@link Fragment} object depicting COR dialog, or null if the content fragment could not be created
     */
    public static Fragment createCORDialog(Class<? extends BaseDialogChildFragment> fragmentClass, Bundle arguments
            , boolean needCloseButton) {
        return createCORDialog(fragmentClass, arguments, needCloseButton, false);
    }
    /**
     * Creates COR dialog with specified {@link BaseDialogChildFragment} child fragment.
     *
     * @param fragmentClass    fragment to use as content
     * @param arguments        arguments to pass into {@code fragmentClass} instance
     * @param needCloseButton  show close button on dialog
     * @param needAcceptButton show accept button on dialog
     * @return newly created {@link Fragment} object depicting COR dialog, or null if the content fragment could not be created
     */
    public static Fragment createCORDialog(Class<? extends BaseDialogChildFragment> fragmentClass, Bundle arguments
            , boolean needCloseButton, boolean needAcceptButton) {
        // Button flags go into the dialog's arguments; the content fragment is kept only in a
        // field and is found again by tag after recreation.
        BaseDialogFragment baseDialogFragment = new BaseDialogFragment();
        try {
            Bundle dialogArgs = new Bundle();
            dialogArgs.putBoolean(BaseDialogFragment.NEED_CLOSE_BUTTON, needCloseButton);
            dialogArgs.putBoolean(BaseDialogFragment.NEED_ACCEPT_BUTTON, needAcceptButton);
            baseDialogFragment.setArguments(dialogArgs);

            // Needs a public no-argument constructor; any failure here, including an abstract
            // class, makes the method return null, so callers must check the result.
            BaseDialogChildFragment userFrag = fragmentClass.newInstance();
            // The caller's arguments go to the content fragment unchanged and may be null.
            userFrag.setArguments(arguments);
            baseDialogFragment.setContentFragment(userFrag);

            return baseDialogFragment;
        } catch (Exception e) {
            return null;
        }
    }
}
