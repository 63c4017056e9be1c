/*
 * Gives an engine that rejects SD card and system scans with NOT_SUPPORT_OPERATION, marks itself
 * initialized on init whatever arguments are passed, and returns null from signature queries,
 * relying on AbstractAvEngine for everything else.
 */
package com.ralsavo.antivirus.sdk.av.impl;

import com.ralsavo.antivirus.sdk.av.AvErrorType;
import com.ralsavo.antivirus.sdk.av.AvException;
import com.ralsavo.antivirus.sdk.av.AvResultSet;
import com.ralsavo.antivirus.sdk.av.AvScanSession;
import com.ralsavo.antivirus.sdk.av.AvSignature;

/**
 * The on demand antivirus engine.
 * SD card and system scans are not supported by this engine.
 */

public class OnDemandAvEngine extends AbstractAvEngine {

	public OnDemandAvEngine() throws AvException  {	
	}

	@Override
	public AvScanSession scanSDCard() throws AvException {
		throw new AvException(AvErrorType.NOT_SUPPORT_OPERATION );	
	}

	@Override
	public AvResultSet scanSDCardAndWait() throws AvException {
		throw new AvException(AvErrorType.NOT_SUPPORT_OPERATION );	
	}

	@Override
	public AvScanSession scanSystem() throws AvException {
		throw new AvException(AvErrorType.NOT_SUPPORT_OPERATION );	
	}

	@Override
	public AvResultSet scanSystemAndWait() throws AvException {
		throw new AvException(AvErrorType.NOT_SUPPORT_OPERATION );	
	}

	

	@Override
	public void init(Object... objs) throws AvException {
		// No setup is done here; the arguments are ignored and only the state changes, so callers
		// checking state see INITIALIZED at once.
		setEngineState(EngineState.INITIALIZED);
	}

	@Override
	public AvSignature[] querySignatureDB(String query, int count)
			throws AvException {
		// No signature database is consulted, so callers must handle a null array rather than an
		// empty one.
		return null;
	}


}
