/*
 * Entry points that pick a dialog implementation from the current theme: when
 * PrefsUtil.isNewTheme() is true each method builds the bottom-sheet T2 variant and calls show()
 * on it, otherwise it builds the legacy variant that draws into the given ScrollView. Callers get
 * back the interface type, so code that uses the dialog need not know which variant is live. The
 * theme is read on every call, so a change applies to the next dialog shown. On the T2 path only
 * the triple-question dialog receives the container.
 */
package com.garvolin.utils.dialogs;

import android.app.Activity;
import android.widget.ScrollView;

import com.garvolin.R;
import com.garvolin.gui.activity.BaseActivity;
import com.garvolin.utils.NavigationUtil;
import com.garvolin.utils.PrefsUtil;
import com.garvolin.utils.dialogs.interfaces.IChooseQuantityDialog;
import com.garvolin.utils.dialogs.interfaces.ICustomDialog;
import com.garvolin.utils.dialogs.interfaces.IErrorDialog;
import com.garvolin.utils.dialogs.interfaces.IErrorOverlayDialog;
import com.garvolin.utils.dialogs.interfaces.IImageSelectionDialog;
import com.garvolin.utils.dialogs.interfaces.IListSelectionDialog;
import com.garvolin.utils.dialogs.interfaces.IQuestionDialog;
import com.garvolin.utils.dialogs.interfaces.IRecoverPasswordDialog;
import com.garvolin.utils.dialogs.interfaces.IStoryLimitDialog;
import com.garvolin.utils.dialogs.interfaces.ITripleQuestionDialog;

import java.util.List;

public class CustomDialogsFactory {
    /**
     * Short form passing closeOnHidden true and 0 for both button-text resources.
     */
    public static IQuestionDialog showQuestionDialog(Activity activity, ScrollView container, int messageId, ICustomDialog.Listener listener) {
        return showQuestionDialog(activity, container, messageId, listener, true, 0, 0);
    }

    public static IQuestionDialog showQuestionDialog(Activity activity, ScrollView container, int messageId, ICustomDialog.Listener listener, boolean closeOnHidden, int yesTextRes, int noTextRes) {
        if (PrefsUtil.isNewTheme()) {
            QuestionDialogT2 questionDialogT2 = new QuestionDialogT2(activity, messageId, listener, closeOnHidden, yesTextRes, noTextRes);
            // T2 dialogs are separate windows and need an explicit show(); the legacy branch
            // returns its dialog without any show call.
            questionDialogT2.show();
            return questionDialogT2;
        } else {
            return new QuestionDialog(activity, container, messageId, listener, closeOnHidden, yesTextRes, noTextRes);
        }
    }

    /**
     * Same as the long form above but with an extra title string passed to either variant.
     */
    public static IQuestionDialog showQuestionDialog(Activity activity, ScrollView container, int messageId, String title, ICustomDialog.Listener listener, boolean closeOnHidden, int yesTextRes, int noTextRes) {
        if (PrefsUtil.isNewTheme()) {
            QuestionDialogT2 questionDialogT2 = new QuestionDialogT2(activity, messageId, title, listener, closeOnHidden, yesTextRes, noTextRes);
            questionDialogT2.show();
            return questionDialogT2;
        } else {
            return new QuestionDialog(activity, container, messageId, title, listener, closeOnHidden, yesTextRes, noTextRes);
        }
    }

    /**
     * Three-button question with a title resource; unlike the other methods, the container goes to
     * the T2 variant too.
     */
    public static ITripleQuestionDialog showTripleQuestionDialog(Activity activity, ScrollView container, int titleRes, int yesRes, int noRes, int cancelRes, ITripleQuestionDialog.Listener listener) {
        if (PrefsUtil.isNewTheme()) {
            TripleQuestionDialogT2 tripleQuestionDialog = new TripleQuestionDialogT2(activity, container, titleRes, yesRes, noRes, cancelRes, listener);
            tripleQuestionDialog.show();
            return tripleQuestionDialog;
        } else {
            return new TripleQuestionDialog(activity, container, titleRes, yesRes, noRes, cancelRes, listener);
        }
    }

    /**
     * Same three-button question taking a plain-string message instead of a title resource.
     */
    public static ITripleQuestionDialog showTripleQuestionDialog(Activity activity, ScrollView container, String message, int yesRes, int noRes, int cancelRes, ITripleQuestionDialog.Listener listener) {
        if (PrefsUtil.isNewTheme()) {
            TripleQuestionDialogT2 tripleQuestionDialog = new TripleQuestionDialogT2(activity, container, message, yesRes, noRes, cancelRes, listener);
            tripleQuestionDialog.show();
            return tripleQuestionDialog;
        } else {
            return new TripleQuestionDialog(activity, container, message, yesRes, noRes, cancelRes, listener);
        }
    }

    /**
     * Resource-id error dialog; in the legacy variant a title of 0 or a messageId of 0 or less
     * hides that view.
     */
    public static IErrorDialog showErrorDialog(Activity activity, ScrollView container, int title, int messageId, ICustomDialog.Listener listener) {
        if (PrefsUtil.isNewTheme()) {
            ErrorDialogT2 errorDialogT2 = new ErrorDialogT2(activity, title, messageId, listener);
            errorDialogT2.show();
            return errorDialogT2;
        } else {
            return new ErrorDialog(activity, container, title, messageId, listener);
        }
    }

    /**
     * String error dialog; in the legacy variant a null title or message hides that view.
     */
    public static IErrorDialog showErrorDialog(Activity activity, ScrollView container, String title, String message, ICustomDialog.Listener listener) {
        if (PrefsUtil.isNewTheme()) {
            ErrorDialogT2 errorDialogT2 = new ErrorDialogT2(activity, title, message, listener);
            errorDialogT2.show();
            return errorDialogT2;
        } else {
            return new ErrorDialog(activity, container, title, message, listener);
        }
    }

    /**
     * Password-recovery dialog; the T2 variant takes no container.
     */
    public static IRecoverPasswordDialog showPasswordRecoveryDialog(Activity activity, ScrollView container, ICustomDialog.Listener listener) {
        if (PrefsUtil.isNewTheme()) {
            RecoverPasswordDialogT2 recoverPasswordDialogT2 = new RecoverPasswordDialogT2(activity, listener);
            recoverPasswordDialogT2.show();
            return recoverPasswordDialogT2;
        } else {
            return new RecoverPasswordDialog(activity, container, listener);
        }
    }

    /**
     * Quantity picker: both variants start at 1 and step through held or tapped plus and minus
     * buttons; read the result with getQuantity, for example in the listener's
     * onClickPositiveButton.
     */
    public static IChooseQuantityDialog showChooseQuantityDialog(Activity activity, ScrollView container, int titleRes, int messageRes, ICustomDialog.Listener listener) {
        if (PrefsUtil.isNewTheme()) {
            ChooseQuantityDialogT2 chooseQuantityDialogT2 = new ChooseQuantityDialogT2(activity, titleRes, messageRes, listener);
            chooseQuantityDialogT2.show();
            return chooseQuantityDialogT2;
        } else {
            return new ChooseQuantityDialog(activity, container, titleRes, messageRes, listener);
        }
    }

    /**
     * List chooser over the given strings, reporting through IListSelectionDialog.Listener rather
     * than ICustomDialog.Listener.
     */
    public static IListSelectionDialog showListSelectionDialog(Activity activity, ScrollView container, IListSelectionDialog.Listener listener, List<String> list) {
        if (PrefsUtil.isNewTheme()) {
            ListSelectionDialogT2 listSelectionDialogT2 = new ListSelectionDialogT2(activity, listener, list);
            listSelectionDialogT2.show();
            return listSelectionDialogT2;
        } else {
            return new ListSelectionDialog(activity, container, listener, list);
        }
    }

    /**
     * Image dialog built from one image resource, with its own listener type.
     */
    public static IImageSelectionDialog showImageSelectionDialog(Activity activity, ScrollView container, int imageRes, IImageSelectionDialog.Listener listener) {
        if (PrefsUtil.isNewTheme()) {
            ImageSelectionDialogT2 imageSelectionDialogT2 = new ImageSelectionDialogT2(activity, imageRes, listener);
            imageSelectionDialogT2.show();
            return imageSelectionDialogT2;
        } else {
            return new ImageSelectionDialog(activity, container, imageRes, listener);
        }
    }

    /**
     * Built on the short showQuestionDialog form, so it follows the theme switch as well; the
     * returned dialog is not kept.
     */
    public static void showSkipTutorialDialog(final BaseActivity activity, ScrollView container) {
        showQuestionDialog(activity, container, R.string.skip_tutorial, new ICustomDialog.Listener() {
            @Override
            public boolean onClickPositiveButton() {
                // Returning true lets the tvYes handler in either base class close the dialog
                // after navigation starts.
                NavigationUtil.toSignup(activity, false, false);
                return true;
            }

            // Nothing extra happens on close, whichever button or gesture closed the dialog.
            @Override
            public void onCloseDialog() {

            }
        });
    }

    /**
     * fullStoryLimitError is forwarded unchanged to either variant.
     */
    public static IStoryLimitDialog showStoryLimitDialog(Activity activity, ScrollView container, int fullStoryLimitError, ICustomDialog.Listener listener) {
        if (PrefsUtil.isNewTheme()) {
            StoryLimitDialogT2 storyLimitDialogT2 = new StoryLimitDialogT2(activity, fullStoryLimitError, listener);
            storyLimitDialogT2.show();
            return storyLimitDialogT2;
        } else {
            return new StoryLimitDialog(activity, container, fullStoryLimitError, listener);
        }
    }

    /**
     * Takes a BaseActivity rather than any Activity; both variants receive it unchanged.
     */
    public static IErrorOverlayDialog showErrorOverlayDialog(BaseActivity activity, ScrollView container, int messageId, ICustomDialog.Listener listener) {
        if (PrefsUtil.isNewTheme()) {
            ErrorOverlayDialogT2 errorOverlayDialogT2 = new ErrorOverlayDialogT2(activity, messageId, listener);
            errorOverlayDialogT2.show();
            return errorOverlayDialogT2;
        } else {
            return new ErrorOverlayDialog(activity, container, messageId, listener);
        }
    }
}
