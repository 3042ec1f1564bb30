/*
 * Renders one mailbox message: the sender's avatar, a header line, the message text, the first
 * image shown large, any further images in a horizontal thumbnail strip, and an optional location
 * on an embedded map. The constructor inflates one of two layouts, binds the child views, prepares
 * the MapView and then calls setData. setData stores the message and sender and rebuilds every
 * child through updateItem, which ends in updateLocation. The GoogleMap arrives asynchronously:
 * onMapReady keeps it and draws the marker, and later updates reuse it and redraw only when the
 * coordinates differ from the camera target. Without Play Services, the location is written into
 * the message text as a tappable geo link instead.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Coordinates;
import de.calrovan.android.classifieds.model.IMailboxMessage;
import de.calrovan.android.classifieds.model.IMarktImage;
import de.calrovan.android.classifieds.model.Location;
import de.calrovan.android.classifieds.model.MailboxMessage;
import de.calrovan.android.classifieds.model.MailboxParticipant;
import de.calrovan.android.classifieds.model.OutgoingMailboxMessage;
import de.calrovan.android.classifieds.ui.ImagesActivity;
import de.calrovan.android.classifieds.ui.MailboxMessageImagesActivity;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.MarktLinkSpannable;

import java.util.List;

/**
 * the mailbox thread details message view.
 */
public class MailboxThreadDetailsMessageView extends RelativeLayout implements OnMapReadyCallback {
    /**
     * True selects the "me" layout. In that mode the header shows the send date or the outgoing
     * state instead of the sender name, and the message may be a MailboxMessage or an
     * OutgoingMailboxMessage.
     */
    private final boolean useMe;

    private final MarktImageView profileImage;
    private final TextView textViewMessage;
    private final TextView textViewNameAndDate;
    private final MarktImageView messageImage;
    private final RecyclerView thumbnailsList;

    private final MapView locationView;

    /**
     * Replaced on each setData. updateLocation, updateMarker and the fallback all read the
     * location from here, so onMapReady draws whatever message is current when the map arrives.
     */
    private IMailboxMessage message;
    private MailboxParticipant messageSender;

    /**
     * Stays null until onMapReady. updateLocation uses null to decide whether the map still has to
     * be requested.
     */
    private GoogleMap googleMap;

    /**
     * Used to start activities, check Play Services availability and build the profile click
     * listener.
     */
    private final Context context;

    /**
     * public constructor.
     *
     * @param context       current context
     * @param useMe         if true, use the "me" layout. Otherwise use the "other" layout.
     * @param message       the message to display
     * @param messageSender the sender info
     */
    public MailboxThreadDetailsMessageView(Context context, boolean useMe, IMailboxMessage message, MailboxParticipant messageSender) {
        super(context);

        Assert.assertNotNull(message);
        Assert.assertNotNull(messageSender);

        this.context = context;
        this.useMe = useMe;

        if (useMe) {
            LayoutInflater.from(context).inflate(R.layout.mailbox_thread_details_message_me, this, true);
        } else {
            // The "other" branch of updateItem casts to MailboxMessage without checking, so this
            // layout accepts only that type.
            Assert.assertTrue(message instanceof MailboxMessage);
            LayoutInflater.from(context).inflate(R.layout.mailbox_thread_details_message_other, this, true);
        }

        this.profileImage = (MarktImageView) findViewById(R.id.mailboxThreadDetailsMessage_profileImage);
        this.profileImage.setDefaultImageResId(R.drawable.icon_mailbox_dummyprofile);
        this.textViewMessage = (TextView) findViewById(R.id.mailboxThreadDetailsMessage_text);
        this.textViewNameAndDate = (TextView) findViewById(R.id.mailboxThreadDetailsMessage_nameAndDate);
        this.messageImage = (MarktImageView) findViewById(R.id.mailboxThreadDetailsMessage_messageImage);
        this.thumbnailsList = (RecyclerView) findViewById(R.id.mailboxThreadDetailsMessage_messageImageThumbnails);
        // The thumbnails scroll horizontally in a single row, not reversed.
        this.thumbnailsList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        this.locationView = (MapView) findViewById(R.id.mailboxThreadDetailsMessage_messageLocation);

        // MapView needs its onCreate before getMapAsync can deliver a map. A null bundle restores
        // no saved map state.
        this.locationView.onCreate(null);
        this.setLongClickable(true);

        // This runs last because updateItem touches every child view bound above.
        setData(message, messageSender);
    }

    public final IMailboxMessage getMessage() {
        return this.message;
    }

    /**
     * sets the message data
     *
     * @param message       the message to display
     * @param messageSender the message sender
     */
    public void setData(IMailboxMessage message, MailboxParticipant messageSender) {
        // setData may be called again on the same view. Each call redoes all bindings, including
        // click listeners and visibilities.
        Assert.assertNotNull(message);
        Assert.assertNotNull(messageSender);
        this.message = message;
        this.messageSender = messageSender;
        updateItem();
    }

    // shows the message
    private final void updateItem() {
        final boolean isOutgoingMessage = (message instanceof OutgoingMailboxMessage);

        // Clears any link handling left from a previous message. Only the branch with a phone
        // number turns it back on.
        this.textViewNameAndDate.setMovementMethod(null);
        if (useMe) {
            // A confirmed message shows its date, and a pending outgoing message shows its state.
            // For any other type the header text is left as it was.
            if (message instanceof MailboxMessage) {
                final MailboxMessage mailboxMessage = (MailboxMessage) message;
                this.textViewNameAndDate.setText(mailboxMessage.getSendDatePrettyFormatted());
            } else if (isOutgoingMessage) {
                // outgoing message
                final OutgoingMailboxMessage outgoingMailboxMessage = (OutgoingMailboxMessage) message;

                final OutgoingMailboxMessage.MessageState messageState = outgoingMailboxMessage.getState();
                final String errorMessage = outgoingMailboxMessage.getErrorMessage();

                // For example, state ERROR with error message "timeout" gives "<label>: timeout".
                // Any other state, or an empty error, shows the label alone.
                if (messageState == OutgoingMailboxMessage.MessageState.ERROR && Assert.isNotEmpty(errorMessage)) {
                    this.textViewNameAndDate.setText(this.getContext().getString(messageState.getLabel()) + ": " + errorMessage);
                } else {
                    // getLabel is used as a string resource id here, so setText(int) resolves it.
                    this.textViewNameAndDate.setText(messageState.getLabel());
                }
            }
        } else {
            final MailboxMessage mailboxMessage = (MailboxMessage) message;
            // Builds "name · phone · date", with the phone part only when one is present. For
            // example, phone "0123" yields "<name> · 0123 · <date>", and no phone yields "<name> ·
            // <date>".
            final SpannableStringBuilder text = new SpannableStringBuilder();
            text.append(this.messageSender.getName());
            text.append(" \u00B7 ");

            if (Assert.isNotEmpty(mailboxMessage.getSenderPhoneNumber())) {
                // Without LinkMovementMethod the span below would never receive taps.
                this.textViewNameAndDate.setMovementMethod(LinkMovementMethod.getInstance());
                final int phoneNumberStart = text.length();
                text.append(mailboxMessage.getSenderPhoneNumber());
                final int phoneNumberEnd = text.length();

                // Start and end are taken before and after appending, so the exclusive span covers
                // exactly the number. Its target is a "tel:" URI.
                text.setSpan(new MarktLinkSpannable(this.getContext(), "tel:" + mailboxMessage.getSenderPhoneNumber()), phoneNumberStart, phoneNumberEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.append(" \u00B7 ");
            }
            text.append(mailboxMessage.getSendDatePrettyFormatted());
            this.textViewNameAndDate.setText(text);
        }

        // The avatar opens the profile only when a user id exists and the sender has a profile.
        // Otherwise the listener is removed so a reused view keeps no stale target.
        this.profileImage.setImageOriginalFormat(this.messageSender.getImage());
        if (this.messageSender.getUserId() != null && this.messageSender.hasProfile()) {
            this.profileImage.setOnClickListener(new OnClickToProfileListener(this.context, this.messageSender.getUserId(), this.profileImage));
        } else {
            this.profileImage.setOnClickListener(null);
        }

        // Only null hides the text. An empty string still leaves the view visible.
        if (this.message.getText() != null) {
            this.textViewMessage.setText(this.message.getText());
            this.textViewMessage.setVisibility(VISIBLE);
        } else {
            this.textViewMessage.setText(null);
            this.textViewMessage.setVisibility(GONE);
        }

        // The first image is shown large and opens the gallery at index 0. Images of outgoing
        // messages are not clickable.
        final List<IMarktImage> messageImages = this.message.getImages();
        if (messageImages.isEmpty()) {
            this.messageImage.setVisibility(GONE);
            this.messageImage.setImage(null);
            this.messageImage.setOnClickListener(null);
        } else {
            this.messageImage.setVisibility(VISIBLE);
            this.messageImage.setImage(messageImages.get(0).getOriginal());
            if (isOutgoingMessage) {
                this.messageImage.setOnClickListener(null);
                this.messageImage.setClickable(false);
            } else {
                this.messageImage.setClickable(true);
                this.messageImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startImagesActivity(MailboxThreadDetailsMessageView.this.context, 0, messageImages);
                    }
                });
            }
        }

        // The strip appears only with two or more images. Its adapter skips index 0, which is
        // already shown large; for example, three images show indexes 1 and 2 in the strip.
        if (messageImages.size() > 1) {
            this.thumbnailsList.setAdapter(new ThumbnailsListAdapter(messageImages));
            this.thumbnailsList.setVisibility(VISIBLE);
            if (isOutgoingMessage) {
                this.thumbnailsList.setClickable(false);
            } else {
                this.thumbnailsList.setClickable(true);
            }
        } else {
            this.thumbnailsList.setAdapter(null);
            this.thumbnailsList.setVisibility(GONE);
        }

        updateLocation();
    }

    // starts the image activity
    static void startImagesActivity(Context context, int position, List<IMarktImage> images) {
        final Intent intent = new Intent(context, MailboxMessageImagesActivity.class);
        intent.putExtra("ImagesActivity_IntentExtras", new ImagesActivity.IntentExtras(position).setImages(images));
        context.startActivity(intent);
    }

    // shows the message location on the map, or as text if google play services are not available
    private void updateLocation() {
        // Without a location the map is hidden and any fallback click listener on the text is
        // removed.
        final Location location = this.message.getLocation();
        if (location == null) {
            this.locationView.setVisibility(GONE);
            this.textViewMessage.setOnClickListener(null);
        } else {
            // Availability is checked again on every update, not cached.
            int checkResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.context);
            if (checkResult != ConnectionResult.SUCCESS) {
                noPlayServicesLocationFallback(checkResult);
            } else {
                // On the first update the map is requested here, and onMapReady then draws the
                // marker. Once a map exists, the marker is redrawn only when the coordinates
                // differ from the camera target.
                if (googleMap == null) {
                    // the map is not ready
                    locationView.getMapAsync(this);
                } else if (!locationChanged()) {
                    this.locationView.setVisibility(VISIBLE);
                } else {
                    updateMarker();
                }
            }
        }
    }

    // activate a link to google maps if google play services are not available for some reason
    private void noPlayServicesLocationFallback(int checkResult) {
        // Called only with a non-null location. It prefixes the text that updateItem just set; for
        // example, text "Hi" becomes "<name>\n<address>\n\nHi". Because updateItem resets the text
        // first, repeated updates do not stack the prefix.
        Location location = this.message.getLocation();
        String messageText = "";
        if (Assert.isNotEmpty(this.textViewMessage.getText())) {
            messageText = "\n\n" + this.textViewMessage.getText();
        }
        textViewMessage.setText(location.getName() + "\n" + location.getAddress() + messageText);
        textViewMessage.setVisibility(VISIBLE);

        // Create a Uri from an intent string. Use the result to create an Intent.
        Uri gmmIntentUri = Uri.parse("geo:" + location.getCoordinates().getLatitude() + "," + location.getCoordinates().getLongitude()).buildUpon()
                .appendQueryParameter("q", location.getName() + " " + location.getAddress())
                .build();

        // Create an Intent from mapIntentUri. Set the action to ACTION_VIEW.
        final Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

        // Only offer the link if an activity can handle the Intent
        if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
            textViewMessage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MailboxThreadDetailsMessageView.this.context.startActivity(mapIntent);
                }
            });
            // The Play Services error notification is shown at most once, tracked by a flag in
            // local preferences.
            if (!PulseFactory.getLocalPreferences().wasInstallPlayServicesNotificationShown()) {
                GoogleApiAvailability.getInstance().showErrorNotification(this.context, checkResult);
                PulseFactory.getLocalPreferences().setInstallPlayServicesNotificationShown();
            }
        }
    }

    // check if location has changed
    private boolean locationChanged() {
        // Uses an exact comparison, so any difference in either coordinate counts as changed.
        // Callers reach this only with a map and a non-null location.
        Coordinates currentPosition = this.message.getLocation().getCoordinates();
        LatLng displayedPosition = googleMap.getCameraPosition().target;

        return Double.compare(currentPosition.getLatitude(), displayedPosition.latitude) != 0 || Double.compare(currentPosition.getLongitude(), displayedPosition.longitude) != 0;
    }

    // update the map marker
    private void updateMarker() {
        // Checked again because onMapReady can arrive after setData has switched to a message
        // without a location.
        Location location = this.message.getLocation();
        if (location == null) {
            this.locationView.setVisibility(GONE);
        } else {
            // Clearing first keeps a single marker. The camera jumps without animation, and the
            // info window opens at once.
            googleMap.clear();
            this.locationView.setVisibility(VISIBLE);
            LatLng pos = new LatLng(location.getCoordinates().getLatitude(), location.getCoordinates().getLongitude());
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(pos));
            MarkerOptions markerOpt = new MarkerOptions();
            markerOpt.position(pos);
            markerOpt.title(location.getName());
            markerOpt.snippet(location.getAddress());
            Marker marker = googleMap.addMarker(markerOpt);
            marker.showInfoWindow();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept so that later updateLocation calls skip getMapAsync and compare against this map's
        // camera.
        this.googleMap = googleMap;
        updateMarker();
    }

    /*
     * view holder for the image thumbnails.
     */

    final static class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final MarktImageView thumbnailView;
        private final Context context;
        /**
         * This index points into the full image list. It is set to -1 on recycle, and onClick
         * ignores taps while it is negative.
         */
        private int position;
        private List<IMarktImage> images;

        /**
         * With wrap-content width, match-parent height and adjustViewBounds, each thumbnail's
         * width follows its aspect ratio at the strip's height.
         */
        public ThumbnailViewHolder(MarktImageView itemView) {
            super(itemView);
            this.thumbnailView = itemView;
            this.context = itemView.getContext();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            this.thumbnailView.setLayoutParams(params);
            this.thumbnailView.setAdjustViewBounds(true);
            this.thumbnailView.setOnClickListener(this);
        }

        /**
         * The adapter passes position + 1, so this index opens the gallery on the same image in
         * the full list.
         */
        public void setImage(int position, List<IMarktImage> images) {
            this.position = position;
            this.images = images;
            this.thumbnailView.setImageOriginalFormat(images.get(position));
        }

        public void onRecycled() {
            this.position = -1;
            this.images = null;
        }

        @Override
        public void onClick(View v) {
            if (this.position >= 0) {
                startImagesActivity(this.context, this.position, this.images);
            }
        }
    }

    /**
     * Lists the images from index 1 onward. Item ids are simply the adapter positions.
     */
    public final class ThumbnailsListAdapter extends RecyclerView.Adapter<ThumbnailViewHolder> {
        private final List<IMarktImage> images;

        public ThumbnailsListAdapter(List<IMarktImage> images) {
            this.images = images;
        }

        @Override
        public int getItemCount() {
            // Offset by one for the large first image. updateItem creates this adapter only for
            // two or more images, so the count is at least 1.
            return images.size() - 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ThumbnailViewHolder(new MarktImageView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(ThumbnailViewHolder holder, int position) {
            // Shifts by one so that strip item 0 shows image 1.
            holder.setImage(position + 1, images);
        }

        @Override
        public void onViewRecycled(ThumbnailViewHolder holder) {
            // Drops the list reference and disables clicks until the holder is bound again.
            holder.onRecycled();
        }
    }
}
