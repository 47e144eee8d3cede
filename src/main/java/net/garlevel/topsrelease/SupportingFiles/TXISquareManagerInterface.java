package net.garlevel.topsrelease.SupportingFiles;

import org.json.JSONObject;

/**
 * Told by TXISquareManager once a Square payment has been posted to TOPS.
 */
public interface TXISquareManagerInterface {

    /**
     * @param success the Data of TOPS's reply, whose "value" is a text for the driver
     */
    void didPostSquareToTOPSAPI(JSONObject success);
}
