/*
 * Runs the second feedback form, which opens from the main feedback dialog and works on that
 * dialog's FeedbackShared session. Pressing continue hands the session over from the main
 * controller, dismisses that dialog and reveals the form, while close returns to the main dialog.
 * Each of the four snapshot cards launches an image picker through the parent's fragment. A picked
 * image is loaded or copied to a file on the scheduler thread, then shown on its card and appended
 * to the shared image list on the main thread. reloadSnapshotImage rebuilds every card from that
 * list, and submit copies the typed contact and description into the shared content before
 * sending.
 */
package com.ixtafen.feedback.internal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixtafen.android.feedback.R;
import com.ixtafen.feedback.FeedbackInAppDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

public final class DialogControllerForInApp implements View.OnClickListener {

    private final FeedbackInAppDialog dialog;
    private final DialogControllerForMain parentController;
    private final FeedbackShared shared;

    private final FeedbackMainPage.SnapshotCard[] shotCards;
    private final FeedbackMainPage.CustomSubmitLayout submitLayout;

    /**
     * Passed to destroyForMain in onDestroy. It becomes true only when continue is pressed, and at
     * that same moment the parent's own flag is set to false, so the two flags swap.
     */
    private boolean clean = false;

    public DialogControllerForInApp(@NonNull FeedbackInAppDialog dialog, @NonNull DialogControllerForMain parentController) {
        this.dialog = dialog;
        this.parentController = parentController;
        // The parent's FeedbackShared reference itself is kept, so both controllers see the same
        // content, image list and bitmap cache.
        this.shared = parentController.shared;

        findView(R.id.feedback_continue).setOnClickListener(this);
        findView(R.id.feedback_close).setOnClickListener(this);
        findView(R.id.feedback_submit).setOnClickListener(this);

        // The cards are held in layout order, so the click on card n passes index n-1 to
        // loadBitmapFromIntent.
        shotCards = new FeedbackMainPage.SnapshotCard[]{
                new FeedbackMainPage.SnapshotCard(findView(R.id.feedback_shot_card_1)),
                new FeedbackMainPage.SnapshotCard(findView(R.id.feedback_shot_card_2)),
                new FeedbackMainPage.SnapshotCard(findView(R.id.feedback_shot_card_3)),
                new FeedbackMainPage.SnapshotCard(findView(R.id.feedback_shot_card_4)),
        };

        submitLayout = new FeedbackMainPage.CustomSubmitLayout(findView(R.id.feedback_in_app), false, true);
        for (FeedbackMainPage.SnapshotCard shotCard : shotCards) {
            shotCard.parent.setOnClickListener(this);
        }

        // Both order-query labels are drawn underlined and antialiased, and both open the same
        // help page on click.
        TextView queryOrder = findView(R.id.feedback_query_order);
        queryOrder.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        queryOrder.getPaint().setAntiAlias(true);
        queryOrder.setOnClickListener(this);

        queryOrder = findView(R.id.feedback_query_order_2);
        queryOrder.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        queryOrder.getPaint().setAntiAlias(true);
        queryOrder.setOnClickListener(this);
    }

    public void onDestroy() {
        shared.destroyForMain(clean);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The flags are set before the parent dialog is dismissed, so they are already in place if
        // that dismissal leads to the parent's onDestroy reading its flag.
        if (viewId == R.id.feedback_continue) {
            parentController.clean = false;
            clean = true;
            parentController.dismiss();
            findView(R.id.feedback_in_app_hint).setVisibility(View.GONE);
            findView(R.id.feedback_in_app).setVisibility(View.VISIBLE);
            TextView titleView = findView(R.id.feedback_title);
            titleView.setText(R.string.feedback_in_app);
            // Fills the cards from any images already in the shared list, so images picked earlier
            // in the session appear at once.
            reloadSnapshotImage();
        } else if (viewId == R.id.feedback_close) {
            dialog.dismiss();
            parentController.show();
        } else if (viewId == R.id.feedback_submit) {
            // check() runs before the emptiness test, so it runs even for an empty description.
            // Sending needs both a non-empty description and a true result from check().
            String description = submitLayout.userInput.getText().toString();
            boolean isEmail = submitLayout.check();
            if (description.isEmpty()) {
                Toast.makeText(submitLayout.root.getContext(), R.string.feedback_description_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!isEmail) return;

            String contact = submitLayout.contactInput.getText().toString();
            shared.feedbackContent.contact(contact);
            shared.feedbackContent.description(description);
            // The form's own submit button and finish animation are handed over, with
            // dialog::dismiss as the callback.
            shared.submit(submitLayout.root.findViewById(R.id.feedback_submit),
                    submitLayout.root.findViewById(R.id.feedback_finish_anim),
                    dialog::dismiss, true);
        } else if (viewId == R.id.feedback_shot_card_1) {
            loadBitmapFromIntent(shotCards[0], 0);
        } else if (viewId == R.id.feedback_shot_card_2) {
            loadBitmapFromIntent(shotCards[1], 1);
        } else if (viewId == R.id.feedback_shot_card_3) {
            loadBitmapFromIntent(shotCards[2], 2);
        } else if (viewId == R.id.feedback_shot_card_4) {
            loadBitmapFromIntent(shotCards[3], 3);
        } else if (viewId == R.id.feedback_query_order || viewId == R.id.feedback_query_order_2) {
            Uri uri = Uri.parse("https://support.google.com/googleplay/answer/2850369");
            Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
            v.getContext().startActivity(webIntent);
        }
    }

    /**
     * A null URI means nothing was picked, and the card is left as it is. The name is Helper.md5
     * of the URI string's UTF-8 bytes plus ".png", so the same URI always yields the same name,
     * and a pick whose name is already in the image list is ignored. The second lambda only shows
     * the permission-denied toast.
     */
    private void loadBitmapFromIntent(FeedbackMainPage.SnapshotCard card, int i) {
        final Context context = submitLayout.root.getContext();
        parentController.fragment.launchForImage(context, uri -> {
            if (uri == null) return;

            String name = Helper.md5(uri.toString().getBytes(StandardCharsets.UTF_8)) + ".png";
            for (FeedbackContent.ImageFile image : shared.feedbackContent.images()) {
                if (image.name.equals(name)) return;
            }

            // Off the main thread, the bitmap is looked up first in the cache and then in a file
            // saved under that name. A miss or an IOException falls through to copying the URI's
            // content into a newly created file, and that file is then passed on.
            shared.scheduler.execute(() -> {
                Bitmap bitmap = shared.cache.get(name);
                try {
                    if (bitmap == null) {
                        bitmap = Helper.loadFeedbackSnapshotImage(context, name);
                    }
                    if (bitmap != null) {
                        showSnapshotImage(card, bitmap, name, i, null);
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    File file = Helper.feedbackSnapshotImageFile(context, name, true);
                    bitmap = Helper.copyBitmapToCache(context, uri, file);
                    if (bitmap != null) {
                        showSnapshotImage(card, bitmap, name, i, file);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
        }, () -> {
            Toast.makeText(context, R.string.feedback_permission_denied, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Called off the main thread; the view changes and the list append are posted. index is 0..3.
     * The following card becomes the add slot, and there is none after index 3.
     */
    private void showSnapshotImage(@NonNull FeedbackMainPage.SnapshotCard card, @NonNull Bitmap bitmap, @NonNull String name, int index, @Nullable File file) {
        // The bitmap is stored under its name so reloadSnapshotImage can show it without reading
        // the file again. nextCard comes from submitLayout.shotCards: for index 1 the card at
        // index 2 becomes the add slot, and for index 3 nextCard is null.
        shared.cache.remove(name);
        shared.cache.put(name, bitmap);

        FeedbackMainPage.SnapshotCard nextCard = index < 3 ? submitLayout.shotCards[index + 1] : null;
        shared.scheduler.postMainThread(() -> {
            card.showImage(bitmap, v -> snapshotCloseClick(name));
            if (nextCard != null) {
                nextCard.showAddImage();
            }
        });

        // A file just copied from the picker is marked deleteOnExit. A bitmap that came from the
        // cache or an earlier file gets its File looked up again with the create flag false.
        if (file != null) {
            file.deleteOnExit();
        } else {
            file = Helper.feedbackSnapshotImageFile(card.image.getContext(), name, false);
        }
        FeedbackContent.ImageFile imageFile = new FeedbackContent.ImageFile(name, file);
        // Appended last, on the main thread that also reads and edits the list, so list order
        // follows pick order, which reloadSnapshotImage maps onto the cards.
        shared.scheduler.postMainThread(() -> shared.feedbackContent.images().add(imageFile));
    }

    /**
     * Only the first entry with the name is removed, and loadBitmapFromIntent skips names already
     * listed. The reload then shifts the remaining images forward: removing the first of three
     * images puts the other two on cards 1 and 2, makes card 3 the add slot, and hides card 4.
     */
    private void snapshotCloseClick(String name) {
        for (Iterator<FeedbackContent.ImageFile> iterator = shared.feedbackContent.images().iterator(); iterator.hasNext(); ) {
            FeedbackContent.ImageFile image = iterator.next();
            if (image.name.equals(name)) {
                iterator.remove();
                break;
            }
        }
        reloadSnapshotImage();
    }

    /**
     * Card i shows image i while i is below the list size, the card at i == size becomes the add
     * slot, and later cards are hidden. With two images, cards 1 and 2 show them, card 3 is the
     * add slot and card 4 is hidden. With four images there is no add slot.
     */
    private void reloadSnapshotImage() {
        final List<FeedbackContent.ImageFile> images = shared.feedbackContent.images();
        int i = -1;
        for (FeedbackMainPage.SnapshotCard shotCard : submitLayout.shotCards) {
            final int size = images.size();
            i++;
            if (size > i) {
                FeedbackContent.ImageFile image = images.get(i);
                String name = image.name;
                Bitmap bitmap = shared.cache.get(name);
                // On a cache miss the file is read on the calling thread. If loading fails, bitmap
                // stays null and showImage is still called with it.
                if (bitmap == null) {
                    try {
                        bitmap = Helper.loadFeedbackSnapshotImage(submitLayout.root.getContext(), name);
                        if (bitmap != null) {
                            shared.cache.put(name, bitmap);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                shotCard.showImage(bitmap, v -> snapshotCloseClick(name));
            } else if (size == i) {
                shotCard.showAddImage();
            } else {
                shotCard.hide();
            }
        }
    }

    /**
     * Throws IllegalArgumentException instead of returning null, so a layout lacking an expected
     * id fails in the constructor.
     */
    private <T extends View> T findView(@IdRes int viewId) {
        T view = dialog.findViewById(viewId);
        if (view == null) throw new IllegalArgumentException("ID does not reference a View inside this Dialog");
        return view;
    }
}
