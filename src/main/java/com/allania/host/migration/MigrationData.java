/*
 * Holds the auth values gathered for migration and turns them into one JSON string. Fields start
 * as empty strings and a reseller ID of -1, so values that are never set still appear in the
 * output.
 */
package com.allania.host.migration;

import org.json.JSONException;
import org.json.JSONObject;

public class MigrationData {
    private String accountRefreshToken;
    private String devKey;
    private int resellerId;

    public MigrationData() {
        this.accountRefreshToken = "";
        this.devKey = "";
        this.resellerId = -1;
    }

    public String getAccountRefreshToken() {
        return accountRefreshToken;
    }

    public String getDevKey() {
        return devKey;
    }

    public int getResellerId() {
        return resellerId;
    }

    public void setAccountRefreshToken(String accountRefreshToken) {
        this.accountRefreshToken = accountRefreshToken;
    }

    public void setDevKey(String devKey) {
        this.devKey = devKey;
    }

    public void setResellerId(int resellerId) {
        this.resellerId = resellerId;
    }

    /**
     * Writes five keys, two of them always empty. For example, token "t", reseller 5 and device
     * key "d" give those three plus the two empty keys. A null token or key is left out, because
     * put with a null value removes the key. Returns "" if a put throws.
     */
    public String toJSON() {
        String jsonString = "";
        JSONObject json = new JSONObject();

        try {
            json.put("KeychainRefreshTokenKey", getAccountRefreshToken());
            json.put("ResellerID", getResellerId());
            json.put("KeychainDeviceIdentifier", getDevKey());
            json.put("KeychainAccessTokenKey", "");
            json.put("KeychainUserID", "");
            jsonString = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonString;
    }
}
