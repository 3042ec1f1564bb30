package de.calrovan.android.classifieds.ui;

/**
 * Activity for viewing the images of a mailbox message.
 */
public class MailboxMessageImagesActivity extends ImagesActivity {
}
