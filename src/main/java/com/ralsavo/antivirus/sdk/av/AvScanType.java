/*
 * Classifies scan results as single-bit type flags. Each flag has a display name and a fixed
 * severity from 0 for none to 3 for high. querySeverity reduces a combined flag mask to one
 * severity, and for any single flag it gives the same value as that constant's own severity.
 */
package com.ralsavo.antivirus.sdk.av;

public enum AvScanType {
	/**
	 * The severity constants are read here before their declaration, which Java allows because
	 * they are constant expressions.
	 */
	CLEAN(0x00, "Clean App", AvScanType.AV_SCANTYPE_SEVERITY_NO),
	SPYWARE(0x01, "Spyware", AvScanType.AV_SCANTYPE_SEVERITY_HIGH),
	REMOTE_CONTROL(0x02, "Remote Control", AvScanType.AV_SCANTYPE_SEVERITY_HIGH),
	ADWARE(0x04, "AdWare", AvScanType.AV_SCANTYPE_SEVERITY_LOW),
	VIRUS(0x08, "Virus", AvScanType.AV_SCANTYPE_SEVERITY_HIGH),
	WORM(0x10, "Worm", AvScanType.AV_SCANTYPE_SEVERITY_HIGH),
	TROJAN(0x20, "Trojan", AvScanType.AV_SCANTYPE_SEVERITY_HIGH),
	HACK_TOOL(0x40, "Hack Tool", AvScanType.AV_SCANTYPE_SEVERITY_HIGH),
	PUA(0x80, "PUA", AvScanType.AV_SCANTYPE_SEVERITY_MEDIUM),
	PORN(0x100, "Porn", AvScanType.AV_SCANTYPE_SEVERITY_LOW),
	BACKDOOR(0x200, "Backdoor", AvScanType.AV_SCANTYPE_SEVERITY_HIGH),
	EXPLOIT(0x400, "Exploit", AvScanType.AV_SCANTYPE_SEVERITY_HIGH),
	UNSAFE_VERSION(0x800, "Unsafe Version", AvScanType.AV_SCANTYPE_SEVERITY_MEDIUM),
	WHITE(0x1000, "White", AvScanType.AV_SCANTYPE_SEVERITY_HIGH),
	FRAUD(0x2000, "Fraud", AvScanType.AV_SCANTYPE_SEVERITY_HIGH),
	/**
	 * Every id is a distinct power of two, so several types can be combined in one int mask.
	 */
	SUSPICIOUS(0x20000000, "Suspicous", AvScanType.AV_SCANTYPE_SEVERITY_MEDIUM),
	CIQ(0x40000000, "CIQ", AvScanType.AV_SCANTYPE_SEVERITY_HIGH),
	;
	
	/**
	 * Low Severity
	 */
	public static final int AV_SCANTYPE_SEVERITY_LOW = 0x01;
	/**
	 * Medium Severity
	 */
	public static final int AV_SCANTYPE_SEVERITY_MEDIUM = 0x02;
	/**
	 * High Severity
	 */
	public static final int AV_SCANTYPE_SEVERITY_HIGH = 0x03;
	/**
	 * Clean application
	 */
	public static final int AV_SCANTYPE_SEVERITY_NO = 0x00;

	private final int id;
	private final String name;
	private final int severity;

	private AvScanType(final int id, final String name, final int severity) {
		this.id = id;
		this.name = name;
		this.severity = severity;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getSeverity() {
		return severity;
	}

	public static int querySeverity(final int types) {
		// Only a mask of exactly 0 counts as clean. No later branch returns
		// AV_SCANTYPE_SEVERITY_NO.
		if (types == AvScanType.CLEAN.getId()) {
			return AvScanType.AV_SCANTYPE_SEVERITY_NO;
		}

		// Low severity is tested first, so it outranks higher types in a mixed mask. For example,
		// ADWARE|TROJAN is 0x24, and 0x24 & (0x04|0x100) is 0x04, which is greater than 0, so the
		// result is LOW rather than HIGH.
		if ((types & (AvScanType.ADWARE.getId() | AvScanType.PORN.getId())) > 0) {
			return AvScanType.AV_SCANTYPE_SEVERITY_LOW;

		} else if ((types & (AvScanType.PUA.getId() | AvScanType.UNSAFE_VERSION
				.getId() | AvScanType.SUSPICIOUS.getId())) > 0) {
			return AvScanType.AV_SCANTYPE_SEVERITY_MEDIUM;

		} else {
			// Any other mask is rated high, including one holding only bits that no constant uses,
			// such as 0x4000.
			return AvScanType.AV_SCANTYPE_SEVERITY_HIGH;
		}

	}

}
