/*
 * Adapts the shared engine base for desktop use, where only signature database queries work and SD
 * card or system scans always throw NOT_SUPPORT_OPERATION. init checks that the engine is in its
 * START state, passes the directory to the signature DB and moves the state to INITIALIZED. main
 * runs a sample: it initialises, loads signatures, queries by keyword and prints the first hit.
 */
package com.ralsavo.antivirus.sdk.av.impl;

import com.ralsavo.antivirus.sdk.av.AvEngine;
import com.ralsavo.antivirus.sdk.av.AvErrorType;
import com.ralsavo.antivirus.sdk.av.AvException;
import com.ralsavo.antivirus.sdk.av.AvModule;
import com.ralsavo.antivirus.sdk.av.AvResultSet;
import com.ralsavo.antivirus.sdk.av.AvScanSession;
import com.ralsavo.antivirus.sdk.av.AvSignature;

public class DesktopAvEngine extends AbstractAvEngine
{
    public DesktopAvEngine() throws AvException {
        super();
    }
    
    @Override
    public AvScanSession scanSDCard() throws AvException {
        throw new AvException(AvErrorType.NOT_SUPPORT_OPERATION);
    }
    
    @Override
    public AvResultSet scanSDCardAndWait() throws AvException {
        throw new AvException(AvErrorType.NOT_SUPPORT_OPERATION);
    }
    
    @Override
    public AvScanSession scanSystem() throws AvException {
        throw new AvException(AvErrorType.NOT_SUPPORT_OPERATION);
    }
    
    @Override
    public AvResultSet scanSystemAndWait() throws AvException {
        throw new AvException(AvErrorType.NOT_SUPPORT_OPERATION);
    }
    
    @Override
    public AvSignature[] querySignatureDB(final String keyword, final int count) throws AvException {
        return this.querySigDbByKeyword(keyword, count);
    }
    
    @Override
    public void init(final Object... params) throws AvException {
        if (!(params[0] instanceof String)) {
            throw new AvException(AvErrorType.AV_ENGINE_INIT_FAILURE);
        }
        if (this.getEngineState() != EngineState.START) {
            throw new AvException(AvErrorType.AV_ENGINE_INIT_FAILURE);
        }
        final String dbLocation = (String)params[0];
        this.avSignatureDB.init(dbLocation);
        this.setEngineState(EngineState.INITIALIZED);
    }
    
    /**
     * Closes the connection and drops the DB reference, so later queries on this engine need a new
     * DB object; if cleanup throws, the failure is printed and the reference is kept.
     */
    public void closeDB() {
        try {
            this.avSignatureDB.cleanup();
            this.avSignatureDB = null;
        }
        catch (AvException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Exits with status 0 when no signature file is found in the fixed directory, and otherwise
     * prints the package, app, version and virus name of the first signature matching Android.
     */
    public static void main(final String[] args) throws AvException {
        final AvEngine avEngine = AvModule.getAvEngine();
        avEngine.init("/home/demo/Signature");
        if (!avEngine.loadSignature()) {
            System.out.println("Error: Can not find the mallist!!");
            System.exit(0);
        }
        final AvSignature avSignature = avEngine.querySignatureDB("Android", 1000)[0];
        final StringBuffer info = new StringBuffer().append("PackageName = " + ((DefaultAvSignature)avSignature).getPackageName() + "\n").append("AppName = " + ((DefaultAvSignature)avSignature).getAppName() + "\n").append("Version = " + ((DefaultAvSignature)avSignature).getVersion() + "\n").append("VirusName = " + ((DefaultAvSignature)avSignature).getVirusName() + "\n");
        System.out.println(info.toString());
    }
}
