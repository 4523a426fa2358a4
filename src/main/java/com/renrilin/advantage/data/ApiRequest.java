/*
 * Carries one request's command, parameters and target address, along with flags for retrying and
 * scanning. dataHttpRequestScan builds the probe that checks whether a controller answers at an
 * address.
 */
package com.renrilin.advantage.data;

/**
 * One HTTP request to a wall controller: http://ipAddress:port/messageRequest?messageParameters.
 */
public class ApiRequest {
    /** the port the controller answers its JSON commands on */
    public static final String PORT = "8025";

    public String messageRequest;
    public String messageParameters;
    public String ipAddress;
    public String port = PORT;
    public String macAddress;
    public String name;
    public boolean retryMessageSend = true;
    public boolean scanningForDevice = false;

    public ApiRequest(String messageRequest, String messageParameters) {
        this.messageRequest = messageRequest;
        this.messageParameters = messageParameters;
    }

    /**
     * The getSystemData request that asks an address on the LAN whether a controller is there.
     */
    public static ApiRequest dataHttpRequestScan(String ipAddress) {
        // The parameter string is empty, so nothing follows the "?" in the request.
        ApiRequest request = new ApiRequest("getSystemData", "");
        request.ipAddress = ipAddress;
        // The port stays at the default PORT; only the address and the scanning flag are set.
        request.scanningForDevice = true;
        return request;
    }

    public void updateIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
