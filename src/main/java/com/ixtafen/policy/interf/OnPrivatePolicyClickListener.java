/*
 * Receives the consent dialog's Agree, policy link and Cancel clicks.
 */
package com.ixtafen.policy.interf;

public interface OnPrivatePolicyClickListener {
    void onPrivatePolicyAgreedClick();

    void onPrivatePolicyLinkClick(String link);

    void onPrivatePolicyCancelClick();
}
