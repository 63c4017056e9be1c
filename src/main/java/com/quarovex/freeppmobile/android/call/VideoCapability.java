/*
 * Video roles a side can hold, with computerAbility merging this side's value with the remote
 * side's value.
 */
package com.quarovex.freeppmobile.android.call;


public enum VideoCapability {
	
	ENCOD,
	
	DECOD,
	
	ENCOD_DECOD,
	
	NONE,
	
	NO_ENCOD,
	
	NO_DECOD;
	
	
	
	/**
	 * Examples traced through the switch: ENCOD with DECOD gives ENCOD_DECOD, ENCOD_DECOD with
	 * NO_DECOD gives ENCOD, NONE with DECOD returns DECOD, and NO_ENCOD or NO_DECOD return
	 * themselves whatever the argument.
	 */
	public VideoCapability computerAbility(VideoCapability cap){

		VideoCapability remoteCap = cap;
		switch (this) {
		case ENCOD:
			if(VideoCapability.DECOD == remoteCap || VideoCapability.ENCOD_DECOD == remoteCap){
				remoteCap = VideoCapability.ENCOD_DECOD;
				break;
			}
			
			if(VideoCapability.NO_ENCOD == remoteCap||VideoCapability.NONE == remoteCap){
				remoteCap = VideoCapability.NONE;
				break;
			}
			
			// Any remaining remote value, such as ENCOD or NO_DECOD, leaves this side's own value
			// as the result.
			remoteCap = this;
			break;
			
		case DECOD:
			if(VideoCapability.ENCOD == remoteCap || VideoCapability.ENCOD_DECOD == remoteCap){
				remoteCap = VideoCapability.ENCOD_DECOD;
				break;
			}
			
			if(VideoCapability.NO_DECOD == remoteCap||VideoCapability.NONE == remoteCap){
				remoteCap = VideoCapability.NONE;
				break;
			}
			
			remoteCap = this;
			break;
			
		case ENCOD_DECOD:

			if (VideoCapability.NO_DECOD == remoteCap) {
				remoteCap = VideoCapability.ENCOD;
				break;
			}

			if (VideoCapability.NO_ENCOD == remoteCap) {
				remoteCap = VideoCapability.DECOD;
				break;
			}

			if (VideoCapability.NONE == remoteCap) {
				remoteCap = VideoCapability.NONE;
				break;
			}
			remoteCap = this;
			break;

		case NONE:
			if (remoteCap != VideoCapability.ENCOD
					&& remoteCap != VideoCapability.DECOD
					&& remoteCap != VideoCapability.ENCOD_DECOD) {
				remoteCap = this;
			}
			break;
		case NO_ENCOD:
		case NO_DECOD:
			remoteCap = this;
			break;
			
		default:
			remoteCap = this;
			break;
		}
		
		
		return remoteCap;
		
	}
	
	
}
