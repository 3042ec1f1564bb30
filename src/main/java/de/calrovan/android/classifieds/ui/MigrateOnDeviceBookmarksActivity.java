/*
 * Sends every advert stored on the device to the server as an add-bookmark request and deletes
 * each local copy as its request succeeds, then closes. onContentSet binds the loading indicator
 * and abort button, and onStart builds and submits a RequestChain over all stored advert IDs.
 * Pressing abort, or declining a retry, records the migration as cancelled in LocalPreferences and
 * finishes. The back key instead finishes with RESULT_BACK_PRESSED and records nothing.
 */
package de.calrovan.android.classifieds.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.persistence.LocalPreferences;
import de.calrovan.android.classifieds.ui.widget.LoadingIndicator;
import de.calrovan.android.classifieds.utils.RequestChain;
import de.calrovan.android.classifieds.webservice.IterableAdvertBookmarkRequestSource;

import java.util.List;

public class MigrateOnDeviceBookmarksActivity extends MarktActivity implements View.OnClickListener {

    public static int REQUEST_CODE_MIGRATE_ON_DEVICE_BOOKMARKS = 1001;
    /**
     * Result code set by onBackPressed so the caller can tell a back press apart from a normal
     * finish.
     */
    public static int RESULT_BACK_PRESSED = 2;

    private final LocalPreferences localPreferences;

    private LoadingIndicator loadingIndicator;
    private Button abortButton;
    private RequestChain<String> requestChain;

    public MigrateOnDeviceBookmarksActivity() {
        super(R.layout.migrate_on_device_bookmarks, R.layout.decorator_main_fixed);
        this.localPreferences = PulseFactory.getLocalPreferences();
        setUpIconEnabled(true);
    }

    @Override
    protected void onContentSet(Bundle savedInstanceState) {
        super.onContentSet(savedInstanceState);
        setActivityTitle(R.string.migrateOnDeviceBookmarks_title);

        // bind views
        this.loadingIndicator = (LoadingIndicator) findViewById(R.id.migrateOnDeviceBookmarks_loadingIndicator);
        this.abortButton = (Button) findViewById(R.id.migrateOnDeviceBookmarks_abortButton);
        this.abortButton.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        migrateOnDeviceBookmarks();
    }

    /**
     * Runs on every onStart, so a restart resubmits whatever adverts are still stored; adverts
     * already migrated were deleted as their requests succeeded.
     */
    private void migrateOnDeviceBookmarks() {
        IterableAdvertBookmarkRequestSource requestSource = new IterableAdvertBookmarkRequestSource(
                getOnDeviceBookmarkedAdvertIds(), IterableAdvertBookmarkRequestSource.BookmarkAction.ADD_BOOKMARK);
        // Called once per successful request; its result string is used as the ID of the advert to
        // delete from local storage.
        RequestChain.ResultHandler<String> singleResultHandler = new RequestChain.ResultHandler<String>() {
            @Override
            public void handleResult(String result) {
                PulseFactory.getAdvertStorage().deleteAdvert(result);
            }
        };
        this.requestChain = RequestChain.create(this).then(requestSource, singleResultHandler);
        this.requestChain.withRetryCanceledHandler(new RequestChain.RetryCanceledHandler() {
            @Override
            public void handleRetryCanceled() {
                onCanceled();
            }
        });
        // This handler runs only after the whole chain has completed and closes the activity.
        this.requestChain.submit(new RequestChain.ResultHandler<String>() {
            @Override
            public void handleResult(String request) {
                finish();
            }
        }, loadingIndicator);
    }

    public final List<String> getOnDeviceBookmarkedAdvertIds() {
        return PulseFactory.getAdvertStorage().getAllAdverts();
    }

    @Override
    public void onClick(View v) {
        // Pending requests are cancelled before the cancellation is recorded and the activity
        // closes.
        if (v.getId() == this.abortButton.getId()) {
            this.requestChain.cancel();
            onCanceled();
        }
    }

    private void onCanceled() {
        this.localPreferences.setOnDeviceBookmarkMigrationCancelled();
        finish();
    }

    /**
     * Unlike abort, back does not mark the migration as cancelled, so it may be offered again.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_BACK_PRESSED);
        finish();
    }
}
