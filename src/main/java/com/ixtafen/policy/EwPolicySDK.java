/*
 * Shows the privacy-policy consent dialog and the age-rating notice through the platform
 * AlertDialog. Agree stores true in the "ew_policy" preferences, which isAcceptedPrivatePolicy
 * reads back with false as the default, so it reports no consent until Agree is pressed. Both
 * dialogs are configured through chained setters and shown by a final call.
 */
package com.ixtafen.policy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ixtafen.ads.R;
import com.ixtafen.policy.interf.OnPrivatePolicyClickListener;

/**
 * The privacy-policy consent dialog (agreement is stored and read back by isAcceptedPrivatePolicy) and the
 * school-age notice.
 */
public class EwPolicySDK {
    private static final String KEY_ACCEPTED = "accepted";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ew_policy", Context.MODE_PRIVATE);
    }

    /**
     * Cancel stores nothing, so after a refusal this still returns false.
     */
    public static boolean isAcceptedPrivatePolicy(Activity activity) {
        return prefs(activity).getBoolean(KEY_ACCEPTED, false);
    }

    public static PrivatePolicyDialog createPrivatePolicyDialog(Activity activity) {
        return new PrivatePolicyDialog(activity);
    }

    public static SchoolAgeDialog createSchoolAgeDialog(Activity activity) {
        return new SchoolAgeDialog(activity);
    }

    /** Agree stores the agreement; the link button opens the policy and leaves the dialog open. */
    public static class PrivatePolicyDialog {
        private final Activity activity;
        private OnPrivatePolicyClickListener listener;

        PrivatePolicyDialog(Activity activity) {
            this.activity = activity;
        }

        /** One publishing area here: the dialog is the same for every area. */
        public PrivatePolicyDialog setPublishArea(int area) {
            return this;
        }

        public PrivatePolicyDialog setOnPrivatePolicyClickListener(OnPrivatePolicyClickListener listener) {
            this.listener = listener;
            return this;
        }

        public void show2() {
            String link = activity.getString(R.string.sdkX_policy_url);
            // The dialog is not cancelable, so back and outside touches cannot close it. Only
            // Agree or Cancel closes it, each after telling the listener if one is set.
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.sdkx_privacy_policy)
                    .setMessage(R.string.ew_policy_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ew_policy_agree, (d, which) -> {
                        // Agreement is saved before the listener runs, so the listener already
                        // sees isAcceptedPrivatePolicy return true.
                        prefs(activity).edit().putBoolean(KEY_ACCEPTED, true).apply();
                        if (listener != null) listener.onPrivatePolicyAgreedClick();
                    })
                    .setNegativeButton(R.string.ew_policy_cancel, (d, which) -> {
                        if (listener != null) listener.onPrivatePolicyCancelClick();
                    })
                    .setNeutralButton(R.string.sdkx_privacy_policy, null)
                    .show();
            // The neutral button gets no builder listener, and its click handler is replaced after
            // show. This is because builder listeners close the dialog, and the button only exists
            // once the dialog is shown.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {
                if (listener != null) listener.onPrivatePolicyLinkClick(link);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                // The browser is started only when some activity resolves the link, so a device
                // without one does nothing instead of throwing.
                if (intent.resolveActivity(activity.getPackageManager()) != null) activity.startActivity(intent);
            });
        }
    }

    /** Tells the player the game's age rating, optionally that it sells in-app items. */
    public static class SchoolAgeDialog {
        private final Activity activity;
        /**
         * Zero until setAge is called.
         */
        private int age;
        private boolean iap;
        private String openingSentence;
        private DialogInterface.OnDismissListener onDismissListener;

        SchoolAgeDialog(Activity activity) {
            this.activity = activity;
        }

        public SchoolAgeDialog setAge(int age) {
            this.age = age;
            return this;
        }

        public SchoolAgeDialog supportIAP() {
            iap = true;
            return this;
        }

        public SchoolAgeDialog modifyOpeningSentence(String sentence) {
            openingSentence = sentence;
            return this;
        }

        public SchoolAgeDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
            onDismissListener = listener;
            return this;
        }

        public void show() {
            // A custom opening replaces the default resource text. For example, age 12 with
            // supportIAP gives the opening, then the rating sentence formatted with 12, then the
            // in-app sentence, separated by spaces.
            String opening = openingSentence != null ? openingSentence : activity.getString(R.string.ew_school_age_opening);
            String message = opening + " " + activity.getString(R.string.ew_school_age, age)
                    + (iap ? " " + activity.getString(R.string.ew_school_age_iap) : "");
            // OK has no listener, so it only dismisses. The dismiss listener runs for OK and for
            // back, since this dialog stays cancelable.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.ew_school_age_title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(onDismissListener)
                    .show();
        }
    }
}
