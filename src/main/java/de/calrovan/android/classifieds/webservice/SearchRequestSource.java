package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.IAdvertSearchResult;

import java.io.Serializable;

/**
 * Objects of this type are used to re- or preexecute search requests.
 */
public interface SearchRequestSource extends Serializable {

  /**
   * Implementations are Serializable, so every field they hold must be serializable too.
   */
  public MarktRequest<IAdvertSearchResult> createSearchRequest();
}
