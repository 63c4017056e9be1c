/*
 * Wraps an AvErrorType in a checked exception whose message reads [AvException][code]description.
 * For example, AV_ENGINE_INIT_FAILURE gives "[AvException][2]Av Engine Instantiation Failure!".
 */
package com.ralsavo.antivirus.sdk.av;

public class AvException extends Exception {
	private static final long serialVersionUID = -7585452048017268055L;
	protected AvErrorType errType = null;

	public AvException(AvErrorType errType, Throwable e){
		// A null errType throws NullPointerException here, before the super constructor runs.
		super("[AvException][" + errType.getCode() + "]" 
					+  errType.getDescription(), e);
		this.errType = errType;
	}
	
	public AvException(AvErrorType errType){
		this(errType, null);
	}
	
	public int getErrCode(){
		return this.errType.getCode();
	}
	
	public String getErrMsg(){
		return this.errType.getDescription();
	}

}
