/*
 * Sends webservice requests that add or remove advert bookmarks, then updates the advert and the
 * UI when they finish. toggleBookmark picks add or delete from the advert's current marked flag.
 * Each request gets a result handler tied to one Action constant. On success the handler sets the
 * advert's marked flag, shows the matching toast and notifies the optional listener. On an
 * exception or a webservice fault it only shows the error toast. deleteBookmarks removes several
 * bookmarks through a request chain and reports to the caller's chain handler.
 */
package de.calrovan.android.classifieds.utils;

import android.content.Context;
import android.widget.Toast;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.webservice.AddBookmarkRequest;
import de.calrovan.android.classifieds.webservice.DeleteBookmarkRequest;
import de.calrovan.android.classifieds.webservice.IterableAdvertBookmarkRequestSource;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener;
import de.calrovan.android.classifieds.webservice.RequestResultHandler;

import java.util.Collection;

public class BookmarkAdvertManager {

    /**
     * Called only after a bookmark request has succeeded, once the advert's marked flag has been
     * updated.
     */
    public interface OnToggleAdvertBookmarkListener {

        public void onToggleAdvertBookmark(final Advert toggledAdvert);
    }

    /**
     * Holds the advert, action and listener for one request. The two factory methods fix which
     * action is used.
     */
    private static final class ToggleBookmarkRequestResultHandler implements RequestResultHandler<String> {

        private final Advert advert;

        private final Action action;

        private final OnToggleAdvertBookmarkListener callback;

        private ToggleBookmarkRequestResultHandler(final Advert advert,
                                                   final Action action,
                                                   final OnToggleAdvertBookmarkListener callback) {
            this.advert = advert;
            this.action = action;
            this.callback = callback;
        }

        public static ToggleBookmarkRequestResultHandler handleAdd(
                final Advert advert,
                final OnToggleAdvertBookmarkListener callback) {
            return new ToggleBookmarkRequestResultHandler(advert, Action.ADD_BOOKMARK, callback);
        }

        public static ToggleBookmarkRequestResultHandler handleDelete(
                final Advert advert,
                final OnToggleAdvertBookmarkListener callback) {
            return new ToggleBookmarkRequestResultHandler(advert, Action.DELETE_BOOKMARK, callback);
        }

        @Override
        public void handleResult(final String result) {
            // The flag changes only here, after success, so a failed request leaves the advert's
            // marked state as it was.
            advert.setMarked(action.isMarking);
            Toast.makeText(Application.getContext(), action.messageId, Toast.LENGTH_SHORT).show();
            // The listener is optional; when it is null, only the flag and the toast change.
            if (callback != null) {
                callback.onToggleAdvertBookmark(advert);
            }
        }

        @Override
        public void handleException(final Exception exception, final Retryable retryable) {
            Toast.makeText(Application.getContext(), action.errorMessageId, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void handleError(final WebserviceFault error) {
            Toast.makeText(Application.getContext(), action.errorMessageId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each constant pairs the marked state to set on success with the string resources for its
     * success and error toasts.
     */
    private enum Action {

        ADD_BOOKMARK(true, R.string.favorites_toast_advert_is_now_marked, R.string.favorites_toast_error_while_marking_advert),

        DELETE_BOOKMARK(false, R.string.favorites_toast_advert_is_no_longer_marked, R.string.favorites_toast_error_while_unmarking_advert);

        private final boolean isMarking;

        private final int messageId;

        private final int errorMessageId;

        Action(final boolean isMarking, final int messageId, final int errorMessageId) {
            this.isMarking = isMarking;
            this.messageId = messageId;
            this.errorMessageId = errorMessageId;
        }
    }

    public void toggleBookmark(
            final Advert advert,
            final OnToggleAdvertBookmarkListener callback,
            final OnLoadingStateChangeListener... loadingIndicators) {
        // The choice uses the advert's local flag: an advert already marked gets a delete request,
        // and an unmarked one gets an add request.
        if (advert.isMarked()) {
            deleteBookmark(advert, callback, loadingIndicators);
        } else {
            addBookmark(advert, callback, loadingIndicators);
        }
    }

    public void addBookmark(
            final Advert advert,
            final OnToggleAdvertBookmarkListener callback,
            final OnLoadingStateChangeListener... loadingIndicators) {
        // The loading indicators are passed straight to the request.
        new AddBookmarkRequest(advert).submit(
                ToggleBookmarkRequestResultHandler.handleAdd(advert, callback),
                loadingIndicators);
    }

    public void deleteBookmark(
            final Advert advert,
            final OnToggleAdvertBookmarkListener callback,
            final OnLoadingStateChangeListener... loadingIndicators) {
        new DeleteBookmarkRequest(advert).submit(
                ToggleBookmarkRequestResultHandler.handleDelete(advert, callback),
                loadingIndicators
        );
    }

    public void deleteBookmarks(
            final Collection<String> advertIds,
            final Context context,
            final RequestChain.ResultHandler<Void> resultHandler,
            final OnLoadingStateChangeListener... loadingIndicator
    ) {
        // Wraps the whole id collection in one iterable source with the remove action.
        IterableAdvertBookmarkRequestSource requestSource = new IterableAdvertBookmarkRequestSource(advertIds, IterableAdvertBookmarkRequestSource.BookmarkAction.REMOVE_BOOKMARK);
        // The chain ends with a null Void result, because the removal produces no value to hand
        // back.
        RequestChain<Void> requestChain = RequestChain.create(context).then(requestSource).thenResult((Void)null);
        requestChain.submit(resultHandler, loadingIndicator);
    }

}
