// Stand-in for Amazon In-App Purchasing's ProductDataResponse (Amazon Appstore SDK).
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public class ProductDataResponse {
    /**
     * Only SUCCESSFUL and FAILED exist here; the Amazon SDK also has NOT_SUPPORTED.
     */
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus status;
    private final Map<String, Product> products;
    private final Set<String> unavailable;

    public ProductDataResponse(RequestStatus status, Map<String, Product> products, Set<String> unavailable) {
        this.status = status;
        this.products = products;
        this.unavailable = unavailable;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public Map<String, Product> getProductData() {
        return products;
    }

    public Set<String> getUnavailableSkus() {
        return unavailable;
    }
}
