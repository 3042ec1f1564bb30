package de.calrovan.android.classifieds.webservice;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;

/**
 * Subclass of {@link RequestQueue} that exposes the {@link Network} it was created with.
 * 
 */
public class MarktRequestQueue extends RequestQueue {

    /**
     * A second reference is kept because RequestQueue does not expose its network.
     */
    private final Network network;

    public MarktRequestQueue(final Cache cache, final Network network) {
        super(cache, network);
        this.network = network;
    }

    public final Network getNetwork() {
        return this.network;
    }

}
