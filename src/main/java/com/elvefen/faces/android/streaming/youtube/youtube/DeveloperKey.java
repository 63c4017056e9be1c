package com.elvefen.faces.android.streaming.youtube.youtube;

//==========================================
// DeveloperKey
//==========================================
public class DeveloperKey
{
	//=============================
	// constants
	//=============================
    public static final String DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";
}
