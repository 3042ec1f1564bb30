package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.mailbox.MailboxFilterParams;

/**
 * Parameters of a {@link GetMailboxThreadsRequest}: the filter and the page to fetch. Equal
 * parameters are equal keys, so a running request can be found again by them.
 */
public final class GetMailboxThreadsRequestParams {

	private final MailboxFilterParams filterParams;
	private final int page;

	public GetMailboxThreadsRequestParams(final MailboxFilterParams filterParams, final int page) {
		this.filterParams = filterParams;
		this.page = page;
	}

	public MailboxFilterParams getFilterParams() {
		return filterParams;
	}

	public int getPage() {
		return page;
	}

	@Override
	public int hashCode() {
		return 31 * (filterParams == null ? 0 : filterParams.hashCode()) + page;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof GetMailboxThreadsRequestParams)) {
			return false;
		}
		final GetMailboxThreadsRequestParams other = (GetMailboxThreadsRequestParams) obj;
		return page == other.page
				&& (filterParams == null ? other.filterParams == null : filterParams.equals(other.filterParams));
	}
}
