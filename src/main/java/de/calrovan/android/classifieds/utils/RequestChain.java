/*
 * Builds a sequence of asynchronous steps (webservice requests, background callables and fixed
 * values) and runs them one after another, each step handing its result to the next. Builder
 * methods append links to a singly linked list that begins with a StartLink, and submit appends an
 * EndLink and starts the first link. Each link calls executeNext from its completion callback, so
 * control hops from callback to callback instead of blocking. The type parameter tracks the output
 * type of the last appended link. On success the final result reaches the ResultHandler, and on a
 * failure the shared error handler is called and the chain stops; either way the doFinally blocks
 * run and the listeners get the final loading state.
 */
package de.calrovan.android.classifieds.utils;

import android.content.Context;
import android.os.AsyncTask;

import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.MarktRequest;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener.LoadingState;
import de.calrovan.android.classifieds.webservice.RequestResultHandler;
import de.calrovan.android.classifieds.webservice.RequestSource;
import de.calrovan.android.classifieds.webservice.UnaryRequestSource;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public final class RequestChain<LastOutNextIn> {

    /**
     * Fixed head of the list where submit starts execution; its output is always null.
     */
    private final Link<Void, Void> firstLink;
    /**
     * Tail that addLink appends behind; after submit it is the EndLink.
     */
    private Link<?, LastOutNextIn> lastLink;
    private final List<Runnable> finallyBlocks = new LinkedList<Runnable>();
    /**
     * Assigned only in submit; notifyListeners reads it, and links only run after submit has set
     * it.
     */
    private OnLoadingStateChangeListener[] listeners;
    /**
     * Checked by executeNext before each hop; once set, the step in flight still finishes but its
     * result is not forwarded, so the EndLink is not reached.
     */
    private boolean cancel = false;
    /**
     * Shared by every link for exceptions and webservice faults; starts as a DefaultErrorHandler
     * built from the creation context.
     */
    private ErrorHandler backgroundErrorHandler;

    private RequestChain(Context context) {
        backgroundErrorHandler = new DefaultErrorHandler(context);

        firstLink = new StartLink();
    }

    /**
     * The tail starts at the StartLink, so the first appended link receives null as its input.
     */
    public static final RequestChain<Void> create(Context context) {
        RequestChain<Void> retval = new RequestChain<Void>(context);
        retval.lastLink = retval.firstLink;
        return retval;
    }

    /**
     * Replacing the handler also drops any retry-cancel handler set earlier, since that lives
     * inside the DefaultErrorHandler.
     */
    public RequestChain<LastOutNextIn> withErrorHandler(ErrorHandler backgroundErrorHandler) {
        Assert.assertNotNull(backgroundErrorHandler, "Setting null errorHandler is currently not supported");

        this.backgroundErrorHandler = backgroundErrorHandler;
        return this;
    }

    /**
     * Has effect only while the error handler is still the DefaultErrorHandler; after
     * withErrorHandler has installed another handler it does nothing.
     */
    public RequestChain<LastOutNextIn> withRetryCanceledHandler(RetryCanceledHandler retryCanceledHandler) {
        if (backgroundErrorHandler instanceof DefaultErrorHandler) {
            ((DefaultErrorHandler) backgroundErrorHandler).retryCanceledHandlerDelegate = retryCanceledHandler;
        }
        return this;
    }

    public final <T> RequestChain<T> then(MarktRequest<T> request) {
        return addLink(new StaticRequestLink<LastOutNextIn, T>(request));
    }

    public final <T> RequestChain<T> then(Iterable<RequestSource<T>> requestSources) {
        return then(requestSources, null);
    }

    /**
     * Appends one RequestSourceLink per source in iteration order, so the requests run one after
     * another and only the last result reaches the following link; the optional handler sees every
     * intermediate result.
     */
    public final <T> RequestChain<T> then(Iterable<RequestSource<T>> requestSources, ResultHandler<T> singleResultHandler) {
        for (RequestSource<T> requestSource : requestSources) {
            then(requestSource, singleResultHandler);
        }

        // The cast only relabels the chain as producing T, matching the last link just added.
        @SuppressWarnings("unchecked") RequestChain<T> retval = (RequestChain<T>) this;
        return retval;
    }

    public final <T> RequestChain<T> then(RequestSource<T> requestSource) {
        return addLink(new RequestSourceLink<LastOutNextIn, T>(requestSource, null));
    }

    public final <T> RequestChain<T> then(RequestSource<T> requestSource, ResultHandler<T> singleResultHandler) {
        return addLink(new RequestSourceLink<LastOutNextIn, T>(requestSource, singleResultHandler));
    }

    /**
     * Unlike a RequestSource, the UnaryRequestSource builds its request from the previous link's
     * result.
     */
    public final <T> RequestChain<T> then(UnaryRequestSource<LastOutNextIn, T> requestSource) {
        return addLink(new UnaryRequestSourceLink<LastOutNextIn, T>(requestSource));
    }

    public final <T> RequestChain<?> thenIfNotNull(MarktRequest<T> request) {
        return thenIf(request != null, request);
    }

    /**
     * The condition is decided now, while the chain is built; when false no link is added and the
     * chain keeps its previous type.
     */
    public final <T> RequestChain<?> thenIf(boolean condition, MarktRequest<T> request) {
        return condition ? then(request) : this;
    }

    public final <T> RequestChain<?> thenIf(boolean condition, RequestSource<T> requestSource) {
        return condition ? then(requestSource) : this;
    }

    /**
     * Unlike the boolean overloads, the predicate is checked at run time when execution reaches
     * this link, with null as its argument; when false the next link receives null.
     */
    public final <T> RequestChain<T> thenIf(Predicate<Void> condition, MarktRequest<T> nextRequest) {
        return addLink(new ConditionalLink<LastOutNextIn, T>(condition,
                new StaticRequestLink<LastOutNextIn, T>(nextRequest)));
    }

    public final <T> RequestChain<T> thenIf(Predicate<Void> condition, UnaryRequestSource<LastOutNextIn, T> nextLink) {
        return addLink(new ConditionalLink<LastOutNextIn, T>(condition,
                new UnaryRequestSourceLink<LastOutNextIn, T>(nextLink)));
    }

    /**
     * The runnable runs on an AsyncTask background thread and the next link receives null.
     */
    public final RequestChain<Void> thenAsync(Runnable runnable) {
        return addLink(new AyncCallableLink<LastOutNextIn, Void>(runnable));
    }

    public final <T> RequestChain<T> thenAsync(Callable<T> callable) {
        return addLink(new AyncCallableLink<LastOutNextIn, T>(callable));
    }

    public final <T> RequestChain<T> thenAsyncIf(Predicate<Void> condition, Callable<T> callable) {
        return addLink(new ConditionalLink<LastOutNextIn, T>(condition, new AyncCallableLink<LastOutNextIn, T>(callable)));
    }

    /**
     * Ignores the previous result and forwards the given value instead.
     */
    public <T> RequestChain<T> thenResult(T result) {
        return addLink(new StaticResultLink<LastOutNextIn, T>(result));
    }

    /**
     * Blocks run in the order added, after success or error, and before listeners are told the
     * final state.
     */
    public final RequestChain<LastOutNextIn> doFinally(Runnable finallyBlock) {
        finallyBlocks.add(finallyBlock);
        return this;
    }

    /**
     * Hooks the new link behind the current tail and makes it the tail; the casts only relabel the
     * type parameter, the returned object is always this chain.
     */
    @SuppressWarnings("unchecked")
    private final <T> RequestChain<T> addLink(Link<LastOutNextIn, T> nextLink) {
        lastLink.setNextLink(nextLink);
        lastLink = (Link<?, LastOutNextIn>) nextLink;
        // a bit dodgy - to get a link of known type, cast to that type, then return this
        RequestChain<T> retval = (RequestChain<T>) this;
        return retval;
    }

    /**
     * Call once: a second call would append behind the EndLink, whose setNextLink throws
     * IllegalStateException. Listeners get LOADING at start and SUCCESS or ERROR at the end.
     */
    public void submit(ResultHandler<LastOutNextIn> resultHandler, OnLoadingStateChangeListener... listeners) {
        this.listeners = listeners;

        // plug a last link onto the chain to deliver the final result to the result handler
        addLink(new EndLink<LastOutNextIn>(resultHandler));

        // start execution with null as trivial argument
        firstLink.execute(null);
    }

    /**
     * Reached from the EndLink or from a failing link, each of which ends the run.
     */
    void linkFinally(LoadingState state) {
        for (Runnable finallyBlock : finallyBlocks) {
            finallyBlock.run();
        }

        notifyListeners(state);
    }

    private void notifyListeners(LoadingState state) {
        for (OnLoadingStateChangeListener listener : listeners) {
            listener.onLoadingStateChanged(state);
        }
    }

    /**
     * Only sets the flag; a request or AsyncTask already running is not stopped.
     */
    public void cancel() {
        cancel = true;
    }

    /**
     * Each link takes In, does its work and hands Out to nextLink through executeNext; nextLink
     * stays null until a following link is appended.
     */
    private abstract class Link<In, Out> {

        protected Link<Out, ?> nextLink = null;

        protected void setNextLink(Link<Out, ?> nextLink) {
            this.nextLink = nextLink;
        }

        protected void executeNext(Out arg) {
            if (!cancel) {
                nextLink.execute(arg);
            }
        }

        /**
         * Implementations must end by calling executeNext on success, or the error handler and
         * linkFinally on failure, for the chain to finish.
         */
        abstract void execute(In arg);
    }

    private final class StartLink extends Link<Void, Void> {

        private StartLink() {
        }

        @Override
        void execute(Void arg) {
            notifyListeners(LoadingState.LOADING);
            executeNext(arg);
        }
    }

    /**
     * Terminal link appended by submit; it never forwards, so both forwarding methods throw.
     */
    private final class EndLink<InOut> extends Link<InOut, InOut> {

        private final ResultHandler<InOut> resultHandler;

        EndLink(ResultHandler<InOut> resultHandler) {
            this.resultHandler = resultHandler;
        }

        @Override
        void execute(InOut arg) {
            if (resultHandler != null) {
                resultHandler.handleResult(arg);
            }

            // The only place on the success path where finally blocks run and SUCCESS is reported.
            linkFinally(LoadingState.SUCCESS);
        }

        @Override
        protected void executeNext(InOut arg) {
            throw new IllegalStateException("This method must not be invoked for EndLink.");
        }

        @Override
        protected void setNextLink(Link<InOut, ?> nextLink) {
            throw new IllegalStateException("This method must not be invoked for EndLink.");
        }
    }

    /**
     * Runs the callable on an AsyncTask background thread and forwards its return value on the
     * main thread in onPostExecute.
     */
    private class AyncCallableLink<In, Out> extends Link<In, Out> {

        final Callable<Out> callable;

        protected AyncCallableLink(Callable<Out> callable) {
            this.callable = callable;
        }

        /**
         * Adapts a Runnable to a Callable whose result is always null.
         */
        public AyncCallableLink(final Runnable runnable) {
            this(new Callable<Out>() {
                @Override
                public Out call() throws Exception {
                    runnable.run();
                    return null;
                }
            });
        }

        @Override
        void execute(In arg) {
            // A fresh AsyncTask is created on each call because an AsyncTask instance can be
            // executed only once.
            new AsyncTask<Void, Integer, Out>() {

                // Volatile because doInBackground writes it on the worker thread and onCancelled
                // reads it on the main thread.
                private volatile Exception exception = null;

                @Override
                protected Out doInBackground(Void... args) {
                    Out retval = null;
                    try {
                        retval = callable.call();
                    } catch (Exception e) {
                        exception = e;
                        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute,
                        // which moves the failure onto the error path; false means the thread is
                        // not interrupted.
                        this.cancel(false);
                    }
                    return retval;
                }

                @Override
                protected void onPostExecute(Out arg) {
                    executeNext(arg);
                }

                @Override
                protected void onCancelled() {
                    // Substitutes a placeholder when no exception was recorded, so the error
                    // handler gets a non-null exception on this path.
                    if (exception == null) {
                        exception = new IllegalStateException("Original exception cause got lost.");
                    }
                    // Passes null as the Retryable, so a failed background step offers no retry.
                    backgroundErrorHandler.handleException(exception, null);
                    linkFinally(LoadingState.ERROR);
                }
            }.execute();
        }
    }

    private class StaticResultLink<LastOutNextIn, T> extends Link<LastOutNextIn, T> {

        private final T result;

        public StaticResultLink(T result) {
            this.result = result;
        }

        @Override
        void execute(LastOutNextIn arg) {
            // The incoming value is ignored.
            executeNext(result);
        }
    }

    /**
     * Shared base for links that send a MarktRequest; subclasses only decide how the request is
     * obtained.
     */
    private abstract class RequestLink<In, Out> extends Link<In, Out> {

        private final ResultHandler<Out> singleResultHandler;

        RequestLink() {
            singleResultHandler = null;
        }

        RequestLink(ResultHandler<Out> singleResultHandler) {
            this.singleResultHandler = singleResultHandler;
        }

        @Override
        void execute(In arg) {
            // The request is obtained at execution time, so a UnaryRequestSource can use the
            // previous result.
            createRequest(arg).submit(new RequestResultHandler<Out>() {
                @Override
                public void handleResult(Out result) {
                    if (singleResultHandler != null) {
                        singleResultHandler.handleResult(result);
                    }
                    // The per-request handler sees the result before the next link runs.
                    executeNext(result);
                }

                @Override
                public void handleException(Exception e, Retryable retryable) {
                    // The request's Retryable is handed on to the error handler; executeNext is
                    // not called, so later links are skipped.
                    backgroundErrorHandler.handleException(e, retryable);
                    linkFinally(LoadingState.ERROR);
                }

                @Override
                public void handleError(WebserviceFault fault) {
                    backgroundErrorHandler.handleWebserviceFault(fault);
                    linkFinally(LoadingState.ERROR);
                }
            });
        }

        abstract MarktRequest<Out> createRequest(In arg);
    }

    /**
     * Returns the same request object on every execution.
     */
    private class StaticRequestLink<In, Out> extends RequestLink<In, Out> {

        private final MarktRequest<Out> request;

        StaticRequestLink(MarktRequest<Out> request) {
            this.request = request;
        }

        @Override
        MarktRequest<Out> createRequest(In arg) {
            return request;
        }
    }

    private class UnaryRequestSourceLink<In, Out> extends RequestLink<In, Out> {

        private final UnaryRequestSource<In, Out> requestSource;

        protected UnaryRequestSourceLink(UnaryRequestSource<In, Out> requestSource) {
            this.requestSource = requestSource;
        }

        @Override
        MarktRequest<Out> createRequest(In arg) {
            return requestSource.createRequest(arg);
        }
    }

    private class RequestSourceLink<In, Out> extends RequestLink<In, Out> {

        private final RequestSource<Out> requestSource;

        protected RequestSourceLink(RequestSource<Out> requestSource, ResultHandler<Out> singleResultHandler) {
            super(singleResultHandler);
            this.requestSource = requestSource;
        }

        @Override
        MarktRequest<Out> createRequest(In arg) {
            // The previous result is ignored; the source builds its request without input.
            return requestSource.createRequest();
        }
    }

    /**
     * Wraps another link that runs only when the predicate holds at run time.
     */
    private class ConditionalLink<In, Out> extends Link<In, Out> {

        private final Link<In, Out> link;
        private final Predicate<Void> condition;

        ConditionalLink(Predicate<Void> condition, Link<In, Out> link) {
            // A null predicate means the wrapped link always runs.
            this.condition = condition == null ? Predicates.<Void>alwaysTrue() : condition;
            this.link = link;
        }

        @Override
        void execute(final In arg) {
            if (condition.check(null)) {
                // The wrapped link is never appended through addLink, so its successor is wired
                // here just before it runs; without this it would have no next link.
                link.setNextLink(nextLink);
                link.execute(arg);
            } else {
                // Skipping forwards null, so the link that follows must accept a null input.
                executeNext(null);
            }
        }
    }

    public interface RetryCanceledHandler {

        void handleRetryCanceled();
    }

    /**
     * Default error handling, forwarded to a DefaultRequestResultHandler whose result callback
     * does nothing.
     */
    public static final class DefaultErrorHandler implements ErrorHandler {

        private final RequestResultHandler<?> delegate;
        /**
         * Set by withRetryCanceledHandler; while null, the base retry-cancel behavior is kept.
         */
        private RetryCanceledHandler retryCanceledHandlerDelegate = null;

        public DefaultErrorHandler(Context context) {
            delegate = new DefaultRequestResultHandler<Object>(context) {
                @Override
                public void handleResult(Object result) {
                }

                @Override
                protected void onRetryCancel(Exception e) {
                    if (retryCanceledHandlerDelegate == null) {
                        super.onRetryCancel(e);
                    } else {
                        retryCanceledHandlerDelegate.handleRetryCanceled();
                    }
                }
            };
        }

        @Override
        public void handleException(Exception e, Retryable retryable) {
            delegate.handleException(e, retryable);
        }

        @Override
        public void handleWebserviceFault(WebserviceFault fault) {
            delegate.handleError(fault);
        }
    }

    /**
     * Receives failures from any link; retryable is null for background callable failures.
     */
    public interface ErrorHandler {

        void handleException(Exception e, Retryable retryable);

        void handleWebserviceFault(WebserviceFault fault);
    }

    /**
     * Used both for the final result in submit and for per-request results passed to then.
     */
    public interface ResultHandler<T> {

        void handleResult(T result);
    }
}
