package org.renvaren.app.lib.common.ai.gloo;

import json.JsonName;

import java.util.List;

public class GlooModelsResponse {
    @JsonName("object")
    private String mObject;
    @JsonName("data")
    private List<GlooModel> mData;

    public List<GlooModel> getData() {
        return mData;
    }

    public String getObject() {
        return mObject;
    }
}
