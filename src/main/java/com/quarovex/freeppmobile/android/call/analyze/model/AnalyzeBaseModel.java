/*
 * Base for analysis records: it holds an int id and an AnalyzeDataType tag, while each subclass
 * builds its JSON through toJsonObject for AnalyzeUtils to write as one line.
 */
package com.quarovex.freeppmobile.android.call.analyze.model;

import org.json.JSONObject;

public abstract class AnalyzeBaseModel {

    private int id;

    private AnalyzeDataType analyzeDataType;

    public int getId() {
        return id;
    }

    public AnalyzeDataType getAnalyzeDataType() {
        return analyzeDataType;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAnalyzeDataType(AnalyzeDataType analyzeDataType) {
        this.analyzeDataType = analyzeDataType;
    }

    public abstract JSONObject toJsonObject();

}
