/*
 * Produces a MarktRequest on demand through createRequest.
 */
package de.calrovan.android.classifieds.webservice;

public interface RequestSource<T> {

  MarktRequest<T> createRequest();

}
