/*
 * Wraps a lazily built progress Dialog whose style, layout and view IDs are looked up by name
 * through AppResources, so AppResources.init must already have run. show builds the dialog on
 * first use and, if showing throws, hands off to showWithRetry, which keeps trying on a Handler
 * with a countdown starting at 5. Cancelling or dismissing clears the dialog field, so the next
 * show builds a fresh dialog.
 */
package com.wk.sdk.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDialogHelper {

    private Context context;
    private Dialog dialog;
    private View contentView;
    private ProgressBar progressBar;
    private TextView tipsView;
    private OnCancelListener cancelListener;
    private String title, message;
    private Drawable indeterminateDrawable;

    public ProgressDialogHelper(Context context) {
        setContext(context);
    }

    /**
     * Counts down once per failure: show passes 5, so attempts run with 5, 4, 3, 2, 1 and 0, then
     * -1 stops. Together with the first try in show that is at most seven attempts, each retry
     * coming 10 ms after the previous failure.
     */
    private void showWithRetry(final int retries) {
        try {
            if (retries < 0) return;

            if (dialog == null) {
                buildDialog();
            }

            dialog.show();
        } catch (Exception e) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    showWithRetry(retries - 1);
                }
            }, 10);
        }
    }


    public static ProgressDialogHelper create(Context context) {
        return new ProgressDialogHelper(context);
    }

    private void buildDialog() {
        // The style, layout and view names must exist in the app's resources; an unknown name
        // resolves to 0.
        dialog = new Dialog(context, AppResources.getStyleId("wk_progress_dialog"));
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(AppResources.getLayoutId("wk_progress_view"), null);
        contentView = view.findViewById(AppResources.getViewId("container"));
        progressBar = view.findViewById(AppResources.getViewId("bar"));
        tipsView = view.findViewById(AppResources.getViewId("tips"));
        dialog.setContentView(view);

        // Stretches the container to the dialog's full width, whatever width the layout declares.
        ViewGroup.LayoutParams linearParams = contentView.getLayoutParams();
        linearParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        contentView.setLayoutParams(linearParams);
        if (indeterminateDrawable != null) {
            progressBar.setIndeterminateDrawable(indeterminateDrawable);
        }
        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }

        // A message is shown in white text; without one the text view is hidden entirely.
        if (!TextUtils.isEmpty(message)) {
            tipsView.setText(message);
            tipsView.setTextColor(Color.WHITE);
        } else {
            tipsView.setVisibility(View.GONE);
        }

        // Touches outside the dialog do not cancel it.
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The parameter here shadows the field, so dismiss acts on the cancelled dialog,
                // and the field itself is cleared through ProgressDialogHelper.this.
                dialog.dismiss();
                if (cancelListener != null) {
                    cancelListener.onCancel(dialog);
                }

                ProgressDialogHelper.this.dialog = null;
            }
        });
    }

    public void dismiss() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
            // Dismiss errors are swallowed and the field is cleared regardless, so the next show
            // always rebuilds.
            dialog = null;
        }
    }


    public void setContext(Context context) {
        this.context = context;
        if (context != this.context && this.context != null) {
            cancelListener = null;
        }
    }

    public void show() {
        if (dialog == null) {
            buildDialog();
        }

        try {
            dialog.show();
        } catch (Exception e) {
            showWithRetry(5);
        }
    }

}
