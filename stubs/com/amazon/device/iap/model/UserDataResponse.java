// Stand-in for Amazon In-App Purchasing's UserDataResponse (Amazon Appstore SDK).
package com.amazon.device.iap.model;

public class UserDataResponse {
    /**
     * The Amazon SDK also has NOT_SUPPORTED.
     */
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus status;
    private final UserData userData;

    public UserDataResponse(RequestStatus status, UserData userData) {
        this.status = status;
        this.userData = userData;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public UserData getUserData() {
        return userData;
    }
}
