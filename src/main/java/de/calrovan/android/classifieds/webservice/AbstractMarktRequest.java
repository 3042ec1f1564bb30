/*
 * Base for requests that remember how they were last submitted, so that they can be sent again and
 * can notify loading-state listeners. Every submit path ends in the varargs submit, which stores
 * the handler and listeners before it delegates to the subclass's submitInternal. retry replays
 * that stored pair, so it depends on an earlier submit. submitAndGet passes a RequestResultFuture
 * as the handler and returns it as the Future.
 */
package de.calrovan.android.classifieds.webservice;

import java.util.concurrent.Future;

public abstract class AbstractMarktRequest<T> implements MarktRequest<T> {
	
	
	private RequestResultHandler<T> resultHandler;
	private OnLoadingStateChangeListener[] loadingStateListeners;
	
	
	public AbstractMarktRequest() {
		super();
	}
	
	
	@Override
	public void submit(RequestResultHandler<T> resultHandler) {
		submit(resultHandler, (OnLoadingStateChangeListener[]) null);
	}
	
	@Override
	public Future<T> submitAndGet() {
		RequestResultFuture<T> futureResultHandler = new RequestResultFuture<T>();
		submit(futureResultHandler, (OnLoadingStateChangeListener[]) null);
		return futureResultHandler;
	}
	
	@Override
	public void retry() {
		// Before any submit both fields are still null, so calling retry first passes a null
		// handler to submitInternal.
		submit(resultHandler, loadingStateListeners);
	}
	
	@Override
	public void submit(RequestResultHandler<T> resultHandler, OnLoadingStateChangeListener... loadingStateListeners) {
		this.resultHandler = resultHandler;
		this.loadingStateListeners = loadingStateListeners;
		
		submitInternal(resultHandler, loadingStateListeners);
	}
	
	protected final void dispatchLoadingStateChangedEvent(OnLoadingStateChangeListener.LoadingState newState) {
		if (this.loadingStateListeners != null) {
			// The array is null after either one-handler submit, and it may hold null entries;
			// both cases are skipped.
			for (OnLoadingStateChangeListener listener : this.loadingStateListeners) {
				if (listener != null) {
					listener.onLoadingStateChanged(newState);
				}
			}
		}
	}
	
	protected abstract void submitInternal(RequestResultHandler<T> resultHandler, OnLoadingStateChangeListener... loadingStateListeners);

}
