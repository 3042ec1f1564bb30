package de.calrovan.android.classifieds.webservice;

/**
 * Listener to be notified on changes in the loading state of an asynchronous task
 * 
 */

public interface OnLoadingStateChangeListener {
	/**
	 * 
	 * Defines the state of an asynchronous task
	 * 
	 */
	public static enum LoadingState {
		/**
		 * Waiting to start the async task
		 */
		READY(false, false),
		/**
		 * Task is running
		 */
		LOADING(true, false),
		/**
		 * Task finished with success
		 */
		SUCCESS(false, false),
		/**
		 * Task finished with error
		 */
		ERROR(false, true);

		/**
		 * Only LOADING counts as loading and only ERROR as erroneous. READY and SUCCESS report
		 * false for both flags.
		 */
		private final boolean isLoading;
		private final boolean isErroneous;

		/**
		 * Creates a new {@link LoadingState}
		 * 
		 * @param isLoading true if the state means that the task is loading
		 * @param isErroneous true if the state means that the task is failed
		 */
		private LoadingState(boolean isLoading, boolean isErroneous) {
			this.isLoading = isLoading;
			this.isErroneous = isErroneous;
		}

		/**
		 * Returns true if and only if the task is running, false otherwise
		 * 
		 * @return true if the task is running, false otherwise
		 */
		public final boolean isLoading() {
			// Listeners can use this to show or hide progress without switching on every state.
			return isLoading;
		}

		/**
		 * Returns true if and only if the task is failed, false otherwise
		 * 
		 * @return true if the task is failed, false otherwise
		 */
		public final boolean isErroneous() {
			return isErroneous;
		}
	}

	/**
	 * Is invoked on every state change
	 * 
	 * @param loadingState the new loading state
	 */
	void onLoadingStateChanged(LoadingState loadingState);
}
