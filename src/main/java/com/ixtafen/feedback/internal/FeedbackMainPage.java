/*
 * Builds the main feedback page, a RelativeLayout whose child views are looked up once inflation
 * finishes. Those views are grouped into two holders: one for the description, contact and
 * screenshot submit area, and one for the scene and subtype selectors. The page owns a
 * FeedbackMainController that is created with it and is handed control in onFinishInflate only
 * after the holders exist; until then the getters throw. The submit holder keeps the description
 * in the current DialogControllerForMain's shared feedback content and the contact in
 * FeedbackInstance, and turns a field label red whenever a required value is empty. SnapshotCard
 * switches each of four image slots between an add placeholder, a shown bitmap with a close
 * button, and hidden.
 */
package com.ixtafen.feedback.internal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.NestedScrollView;

import com.ixtafen.android.feedback.R;
import com.ixtafen.feedback.view.FeedbackIndicator;
import com.ixtafen.feedback.view.FinalLayout;

import java.util.Objects;

/**
 * Class containing all views of feedback main page dialog
 */
public class FeedbackMainPage extends RelativeLayout implements Page<FeedbackMainPage> {
    /**
     * Created together with the page, so it exists before inflation ends, but its onFinishInflate
     * is called only after the holders below are set.
     */
    private final FeedbackMainController controller = new FeedbackMainController(this);

    /**
     * Stays null until onFinishInflate, and stays null for good in the layout editor, because both
     * holders are built only outside edit mode.
     */
    private CustomSubmitLayout customSubmitLayout;
    private SelectLayout selectLayout;
    private TextView title;
    private FeedbackIndicator indicator;

    public FeedbackMainPage(Context context) {
        super(context);
    }

    public FeedbackMainPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedbackMainPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FeedbackMainController getController() {
        return controller;
    }

    public TextView getTitle() {
        // requireNonNull turns an access made before inflation into a NullPointerException
        // carrying this message, instead of returning null.
        return Objects.requireNonNull(title, "Call must be after onFinishInflate.");
    }

    public FeedbackIndicator getIndicator() {
        return Objects.requireNonNull(indicator, "Call must be after onFinishInflate.");
    }

    public CustomSubmitLayout getCustomSubmitLayout() {
        return Objects.requireNonNull(customSubmitLayout, "Call must be after onFinishInflate.");
    }

    public SelectLayout getSelectLayout() {
        return Objects.requireNonNull(selectLayout, "Call must be after onFinishInflate.");
    }

    @Override
    public int getLayoutId() {
        // Delegates to the static layoutId, so the same resource id can also be used where no page
        // instance exists yet.
        return layoutId();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        title = findRequiredView(R.id.feedback_title);
        indicator = findRequiredView(R.id.feedback_indicator);
        // The holders and the controller need FeedbackInstance's current controller, so in edit
        // mode they are skipped and only the title and the indicator are bound.
        if (!isInEditMode()) {
            // true keeps the previous button; false makes images optional, so the screenshot label
            // gets no asterisk and check does not require an image.
            customSubmitLayout = new CustomSubmitLayout(findRequiredView(R.id.feedback_custom_layout),
                    true,
                    false);
            selectLayout = new SelectLayout(findRequiredView(R.id.feedback_select_layout));
            // Runs last so that the controller can already reach both holders through the getters
            // above.
            controller.onFinishInflate();
        }
    }

    static int layoutId() {
        return R.layout.feedback_page_main;
    }

    private <T extends View> T findRequiredView(int id) {
        // Fails fast with a NullPointerException when the inflated layout lacks the id, rather
        // than storing null.
        return Objects.requireNonNull(findViewById(id), "View is null");
    }

    @Override
    public FeedbackMainPage self() {
        return this;
    }

    @Override
    public void notifyRefresh() {
        // empty
    }

    /**
     * A class represents submit layout containing a image snapshot select view and submit button.
     */
    public static final class CustomSubmitLayout extends FinalLayout<NestedScrollView> implements View.OnFocusChangeListener {
        public final Button submitButton;
        public final Button prevButton;
        public final View prevDivision;
        public final TextView userInputText;
        public final EditText userInput;
        public final TextView contactInputText;
        public final EditText contactInput;
        public final TextView shotCardText;
        /**
         * Four slots in layout order; each one's hidden, placeholder or image state is set through
         * its SnapshotCard.
         */
        public final SnapshotCard[] shotCards;

        /**
         * Resolved from the theme; -1 is the fallback when the attribute is missing, which as an
         * ARGB int is opaque white.
         */
        public final int textPrimaryColor;
        public final int textSecondaryColor;
        public final boolean requestImages;

        CustomSubmitLayout(NestedScrollView view, boolean showPrevButton, boolean requestImages) {
            super(view);

            this.userInputText = $(R.id.feedback_user_input_text);
            this.contactInputText = $(R.id.feedback_contact_input_text);
            this.userInput = $(R.id.feedback_user_input);
            this.contactInput = $(R.id.feedback_contact);
            this.submitButton = $(R.id.feedback_submit);
            // Without the previous button both of these fields stay null, which hidePrevButton
            // checks before touching them.
            this.prevButton = showPrevButton ? $(R.id.feedback_prev) : null;
            this.prevDivision = showPrevButton ? $(R.id.feedback_division) : null;
            this.shotCardText = $(R.id.feedback_shot_card_text);
            this.requestImages = requestImages;
            this.shotCards = new SnapshotCard[]{
                    new SnapshotCard($(R.id.feedback_shot_card_1)),
                    new SnapshotCard($(R.id.feedback_shot_card_2)),
                    new SnapshotCard($(R.id.feedback_shot_card_3)),
                    new SnapshotCard($(R.id.feedback_shot_card_4)),
            };

            textPrimaryColor = Helper.resolveAttributeColor(view.getContext(), R.attr.feedbackTextPrimaryColor, -1);
            textSecondaryColor = Helper.resolveAttributeColor(view.getContext(), R.attr.feedbackTextSecondaryColor, -1);

            final FeedbackInstance inst = FeedbackInstance.getInst();
            // Throws NullPointerException when no dialog controller is current, so this holder can
            // only be built while one is active.
            final DialogControllerForMain controller = Objects.requireNonNull(inst.currentController());

            // The fields start from the stored values, so a newly built layout shows text that was
            // entered earlier.
            userInput.setText(controller.shared.feedbackContent.getDescription());
            contactInput.setText(inst.customFeedbackContact);
            userInput.setOnFocusChangeListener(this);
            contactInput.setOnFocusChangeListener(this);
            // An asterisk is appended to each required field's label; the screenshot label gets
            // one only when images are required.
            userInputText.setText(userInputText.getText() + "*");
            contactInputText.setText(contactInputText.getText() + "*");
            if (requestImages) {
                shotCardText.setText(shotCardText.getText() + "*");
            }

            // Every edit is written straight into the shared feedback content, so check reads the
            // latest description without consulting the view.
            userInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String des = s.toString();
                    controller.shared.feedbackContent.description(des);
                    // 0xffff0000 is opaque red, used throughout to flag an empty required field.
                    userInputText.setTextColor(des.isEmpty() ? 0xffff0000 : textPrimaryColor);
                }
            });

            contactInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String contact = s.toString();
                    // The contact is stored on the FeedbackInstance, not in the feedback content.
                    inst.customFeedbackContact = contact;
                    contactInputText.setTextColor(contact.isEmpty() ? 0xffff0000 : textPrimaryColor);
                }
            });
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!(v instanceof EditText)) {
                return;
            }
            final EditText editText = (EditText) v;
            editText.setTextColor(hasFocus ? textPrimaryColor : textSecondaryColor);

            if (editText == userInput) {
                userInputText.setTextColor(editText.getText().length() == 0 ? 0xffff0000 : textPrimaryColor);
            } else if (editText == contactInput) {
                contactInputText.setTextColor(editText.getText().length() == 0 ? 0xffff0000 : textPrimaryColor);
            }
        }

        public void hidePrevButton() {
            // prevButton is null when the holder was built with showPrevButton false; prevDivision
            // is set together with it, so checking one covers both.
            if (null == this.prevButton) return;
            this.prevButton.setVisibility(View.GONE);
            this.prevDivision.setVisibility(View.GONE);
        }

        /**
         * Returns true only when the description and the contact are non-empty and, if
         * requestImages is set, at least one image exists. Every check runs instead of stopping at
         * the first gap, so all missing labels turn red at once. Example: description set, contact
         * empty, requestImages false gives hasEmpty true and a false result, with only the contact
         * label red.
         */
        public boolean check() {
            final FeedbackInstance inst = FeedbackInstance.getInst();
            final DialogControllerForMain controller = Objects.requireNonNull(inst.currentController());

            boolean hasEmpty = false;

            // Reads the stored values, not the EditText contents; the text watchers keep the two
            // in step.
            final boolean hasContent = !TextUtils.isEmpty(controller.shared.feedbackContent.getDescription());
            hasEmpty |= !hasContent;
            userInputText.setTextColor(hasContent ? textPrimaryColor : 0xffff0000);

            final boolean hasContact = !TextUtils.isEmpty(inst.customFeedbackContact);
            hasEmpty |= !hasContact;
            contactInputText.setTextColor(hasContact ? textPrimaryColor : 0xffff0000);

            if (requestImages) {
                final boolean hasImage = !controller.shared.feedbackContent.images().isEmpty();
                hasEmpty |= !hasImage;
                shotCardText.setTextColor(hasImage ? textPrimaryColor : 0xffff0000);
            }

            return !hasEmpty;
        }
    }

    /**
     * A class represents scene/subtype select layout.
     */
    public static final class SelectLayout extends FinalLayout<NestedScrollView> {
        public final LinearLayout sceneLayout;
        public final LinearLayout subtypeLayout;
        public final View sceneButton;
        public final View sceneIndicator;
        public final View subtypeIndicator;
        public final View subtypeButton;

        /**
         * Only binds the scene and subtype containers, buttons and indicators by id; the holder
         * has no behaviour of its own.
         */
        public SelectLayout(NestedScrollView view) {
            super(view);
            sceneLayout = $(R.id.feedback_scene);
            subtypeLayout = $(R.id.feedback_subtype);
            sceneButton = $(R.id.feedback_scene_button);
            sceneIndicator = $(R.id.feedback_scene_indicator);
            subtypeIndicator = $(R.id.feedback_subtype_indicator);
            subtypeButton = $(R.id.feedback_subtype_button);
        }
    }

    /**
     * A class represents the snapshot image selector.
     */
    public static final class SnapshotCard {
        public final ViewGroup parent;
        public final ImageView image;
        public final ImageView close;

        /**
         * Looks up the image and close views inside the given slot; the slot itself is the click
         * target while it shows the add placeholder.
         */
        public SnapshotCard(ViewGroup parent) {
            this.parent = parent;
            this.image = parent.findViewById(R.id.feedback_shot_image);
            this.close = parent.findViewById(R.id.feedback_shot_close);
        }

        public void showImage(Bitmap bitmap, OnClickListener onCloseClick) {
            // A null or recycled bitmap leaves the card as it was, since drawing a recycled bitmap
            // throws.
            if (bitmap == null || bitmap.isRecycled()) return;

            // Once the slot shows an image it stops reacting to taps, and only the close button
            // responds.
            parent.setClickable(false);

            close.setClickable(true);
            close.setVisibility(VISIBLE);
            close.setOnClickListener(onCloseClick);

            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Clears the theme tint that showAddImage applies; without this the photo would be
            // drawn tinted.
            ImageViewCompat.setImageTintList(image, null);
            image.setImageBitmap(bitmap);
        }

        public void showAddImage() {
            // Makes the slot visible again, because hide may have set it INVISIBLE.
            parent.setVisibility(VISIBLE);

            parent.setClickable(true);

            close.setClickable(false);
            // INVISIBLE keeps the close button's layout space, so the card keeps its size between
            // states.
            close.setVisibility(INVISIBLE);
            close.setOnClickListener(null);

            image.setScaleType(ImageView.ScaleType.CENTER);
            image.setImageResource(R.drawable.feedback_add);
            // The placeholder icon is tinted with the theme's primary colour, falling back to -1
            // when that colour cannot be resolved.
            ImageViewCompat.setImageTintList(image, ColorStateList.valueOf(Helper.resolveAttributeColor(image.getContext(),
                    R.attr.feedbackPrimaryColor,
                    -1)));
        }

        public void hide() {
            // INVISIBLE rather than GONE keeps the slot's space in the layout; clickability is
            // left unchanged.
            parent.setVisibility(INVISIBLE);

            close.setOnClickListener(null);
        }
    }
}
