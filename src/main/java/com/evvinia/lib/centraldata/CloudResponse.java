package com.evvinia.lib.centraldata;

/**
 * The answer of one server request (CloudSync.sendCloudRequest): success, the status the reply's
 * result marker carries (ServerConfig.resultPattern), the error text of an error reply
 * (ServerConfig.errorPattern) and the reply's records.
 */
public class CloudResponse {
    public boolean success = false;
    public String errorText = "";
    public String status = "";
    public String message = "";
    public String[] lines = {};
}
