/*
 * Tags whether a record holds app-level or VE data.
 */
package com.quarovex.freeppmobile.android.call.analyze.model;

public enum AnalyzeDataType {
    TYPE_APP, TYPE_VE,
}
