/*
 * Asks for a positive depth in a dialog and reports it through the abstract onDepthChanged,
 * together with the depth the dialog was opened with. show inflates the layout and prefills the
 * field with the current depth. It validates with checkText both on OK and on the keyboard's Done
 * action. Invalid input keeps the dialog open and shows an error on the field. Cancel only closes
 * the dialog, with no callback.
 */
package ru.fenriria.v2f.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import ru.fenriria.v2f.R;

public abstract class DepthInputDialog {
    private Activity mActivity;
    private double mCurrentDepth;
    private TextView mTextDepth;

    public DepthInputDialog(Activity activity, double currentDepth) {
        mActivity = activity;
        mCurrentDepth = currentDepth;
    }

    /**
     * oldDepth is the constructor value and newDepth is the parsed input. Both are boxed from
     * non-null values here, so neither is null.
     */
    public abstract void onDepthChanged(Double oldDepth, Double newDepth);

    public void show() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
        View dialogView = mActivity.getLayoutInflater().inflate(R.layout.dialog_depth_input, null);
        initViews(dialogView);
        dialogBuilder.setView(dialogView);
        // The builder gets a null listener because a builder button always dismisses the dialog.
        // The real handler is attached in onShow, where it can keep the dialog open on bad input.
        dialogBuilder.setPositiveButton(R.string.button_text_ok, null);
        dialogBuilder.setNegativeButton(R.string.button_text_cancel, null);
        dialogBuilder.setTitle(R.string.recognition_dialog_title_set_depth);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {
                // getButton returns the button only once the dialog has been shown, which is why
                // this runs in the show listener.
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkText(mTextDepth)) {
                            // checkText has already parsed the text as a Float, so this
                            // Double.valueOf on the same string cannot throw.
                            onDepthChanged(mCurrentDepth, Double.valueOf(mTextDepth.getText().toString()));
                            dialog.dismiss();
                        }
                    }
                });
                InputMethodManager inputMethodManager = (InputMethodManager) mActivity
                        .getSystemService(Activity.INPUT_METHOD_SERVICE);
                // Opens the soft keyboard on the depth field once the dialog is visible; the field
                // takes the focus first, or the keyboard request is ignored.
                mTextDepth.requestFocus();
                inputMethodManager.showSoftInput(mTextDepth, 0);
            }
        });

        mTextDepth.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only Done is handled. Other editor actions return false and keep their default
                // behaviour.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (checkText(mTextDepth)) {
                        onDepthChanged(mCurrentDepth, Double.valueOf(mTextDepth.getText().toString()));
                        alertDialog.dismiss();
                    }
                    // Consumed even when the input is rejected, so the action is not passed on and
                    // the error stays visible.
                    handled = true;
                }
                return handled;
            }
        });
        alertDialog.show();
    }

    private void initViews(View dialogView) {
        mTextDepth = (TextView) dialogView
                .findViewById(R.id.text_input_depth);
        mTextDepth.setText("");
        // String.valueOf of a double always includes a decimal part, so a current depth of 3 shows
        // as "3.0".
        mTextDepth.append(String.valueOf(mCurrentDepth));
    }

    /**
     * Returns true only for non-blank text that parses to a value above zero. Otherwise it sets
     * one error: blank text such as "  " gets the empty warning, "0" or "-1" gets the non-positive
     * warning, and "abc" gets the invalid-number warning.
     */
    private boolean checkText(TextView textView) {
        boolean result = false;
        if (StringUtils.isBlank(textView.getText().toString())) {
            textView.setError(mActivity.getResources().getString(
                    R.string.warning_text_empty));
        } else {
            try {
                Float value = Float.valueOf(textView.getText().toString());
                if (value <= 0) {
                    textView.setError(mActivity.getResources().getString(
                            R.string.warning_non_positive_number));
                } else {
                    result = true;
                }
            } catch (NumberFormatException e) {
                textView.setError(mActivity.getResources().getString(
                        R.string.warning_invalid_number));
            }
        }
        return result;
    }
}
