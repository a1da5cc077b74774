/*
 * Gson target for the models listing, holding the object tag and the array of model entries.
 */
package org.renvaren.app.lib.common.ai.gloo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GlooModelsResponse {
    @SerializedName("object")
    private String mObject;
    @SerializedName("data")
    private List<GlooModel> mData;

    /**
     * Can be null when the response has no data array. GlooManager substitutes an empty list in
     * that case.
     */
    public List<GlooModel> getData() {
        return mData;
    }

    public String getObject() {
        return mObject;
    }
}
