/*
 * Lists each failure an AvException can carry, pairing a numeric code with a fixed message. Codes
 * run from 0x01 to 0x10 in declaration order, one per constant, so every getCode value is
 * distinct. AvException builds its message text from both fields.
 */
package com.ralsavo.antivirus.sdk.av;

public enum AvErrorType{
	NOT_SUPPORT_OPERATION(0x01, "Not Supported Operation!"),
	AV_ENGINE_INIT_FAILURE(0x02, "Av Engine Instantiation Failure!"),
	AV_SIGNATURE_LOAD_FAILURE(0x03, "Av Signature Load Failure!"),
    AV_SIGNATURE_UPDATE_FAILURE(0x04, "Av Signature Update Failure!"),
    AV_SCAN_FILE_FACTORY_INIT_FAILURE(0x05, "Av Scan File Factory Instantiation Failure!"),
    AV_SCAN_FILE_CEATE_FAILURE(0x06, "Av Scan File Create Failure!"),
    AV_SCAN_FAILURE(0x07, "Av Scan Failure!"),
    AV_SCAN_SET_STATE_FAILURE(0X08, "Av Scan Set State Failure!"),
    AV_SCAN_SDCARD_FAILURE(0X09, "Av Scan SDCard Failure!"),
    AV_GET_SIG_VER_FAILURE(0X0A, "Get Signature Version Failure!"),
    AV_GET_SIG_COUNT_FAILURE(0X0B, "Get Signature Count Failure!"),
    AV_UNSUPPORTED_SIG_VER(0X0C, "Unsupported Signature Version! Please upgrade your signature!"),
    AV_TRIAL_PERIOD_HAS_EXPIRED(0X0D, "Trial Period Has Expired!"),
    AV_SIGNATURE_DATABASE_INIT_FAILURE(0X0E, "Av Signature DB Instantiation Failure!"),
    AV_CONTEXT_SHOULD_NOT_BE_NULL(0X0F, "Context should not be null!"),
	AV_LIBRARY_INCOMPLETE(0X10, "The application is incomplete, part of libraries are missing!"),
    /**
     * The lone semicolon ends the constant list, so new constants go above it, taking the next
     * code, 0x11.
     */
    ;

	/**
	 * Codes are stored explicitly rather than taken from ordinal(), so reordering the constants
	 * does not change the codes that callers see.
	 */
	private final int code;
    private final String description;

    private AvErrorType(int code, String description){
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
	
}
