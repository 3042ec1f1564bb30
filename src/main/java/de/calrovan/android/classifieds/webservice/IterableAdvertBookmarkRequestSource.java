/*
 * Turns a collection of advert ids into a sequence of request sources, one per id, and each source
 * builds an add- or delete-bookmark webservice request. Which of the two it builds depends on a
 * single action chosen at construction. The iterable keeps its own copy of the ids, and every call
 * to iterator() starts a fresh walk over that copy. Each next() call takes the following id at
 * once. The request itself is only built when createRequest() is called on the returned source.
 */
package de.calrovan.android.classifieds.webservice;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 
 * Iterable source for delete or add bookmars requests.
 * 
 * @see DeleteBookmarkRequest
 * @see AddBookmarkRequest
 * 
 * 
 */
public class IterableAdvertBookmarkRequestSource implements Iterable<RequestSource<String>> {

    public static enum BookmarkAction {
        ADD_BOOKMARK, REMOVE_BOOKMARK;
    }

    private final Collection<String> advertIds;

    private final BookmarkAction action;

    public IterableAdvertBookmarkRequestSource(final Collection<String> advertIds, final BookmarkAction action) {
        this.action = action;
        // Copies the ids into a new list so later changes to the caller's collection don't change
        // what iteration yields; passing a null collection fails here.
        this.advertIds = new LinkedList<String>(advertIds);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<RequestSource<String>> iterator() {
        return new RequestSourceIterator(this.advertIds, this.action);
    }

    /**
     * Iterator implementation for {@link IterableAdvertBookmarkRequestSource}
     */
    public static final class RequestSourceIterator implements Iterator<RequestSource<String>> {

        private final Iterator<String> advertIdsIterator;
        private final BookmarkAction action;

        public RequestSourceIterator(final Collection<String> advertIds, final BookmarkAction action) {
            this.action = action;
            this.advertIdsIterator = advertIds.iterator();
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.util.Iterator#hasNext()
         */
        @Override
        public boolean hasNext() {
            return this.advertIdsIterator.hasNext();
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.util.Iterator#next()
         */
        @Override
        public RequestSource<String> next() {
            final RequestSource<String> requestSource = new RequestSource<String>() {

                // The id is read in the field initializer, so it is taken from the iterator when
                // next() creates the source, not when createRequest() runs; calling next() past
                // the end throws from the underlying list iterator.
                final String advertId = RequestSourceIterator.this.advertIdsIterator.next();

                @Override
                public MarktRequest<String> createRequest() {
                    MarktWebserviceRequest<String> request = null;
                    // Every createRequest() call builds a new request object; for example,
                    // ADD_BOOKMARK with id "42" gives new AddBookmarkRequest("42"), while
                    // REMOVE_BOOKMARK gives a DeleteBookmarkRequest for the same id.
                    if (RequestSourceIterator.this.action == BookmarkAction.ADD_BOOKMARK) {
                        request = new AddBookmarkRequest(this.advertId);
                    } else if (RequestSourceIterator.this.action == BookmarkAction.REMOVE_BOOKMARK) {
                        request = new DeleteBookmarkRequest(this.advertId);
                    } else {
                        throw new IllegalStateException("Unknown bookmark action: " + RequestSourceIterator.this.action
                                .name() + ".");
                    }
                    return request;
                }
            };
            return requestSource;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.util.Iterator#remove()
         */
        @Override
        public void remove() {
            // Removes the id last returned by next() from the iterable's own copy only; the
            // caller's original collection stays unchanged.
            this.advertIdsIterator.remove();
        }

    }
}
