/*
 * Creates a MarktRequest of result type R from one input of type A.
 */
package de.calrovan.android.classifieds.webservice;

public interface UnaryRequestSource<A, R> {

  public MarktRequest<R> createRequest(A input);

}
