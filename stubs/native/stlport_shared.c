/*
 * Stand-in for libstlport_shared.so, the C++ runtime that the Android build of the RalsaVo
 * antivirus SDK loads first (DefaultAvSignatureDBHelper's static block loads stlport_shared,
 * sqlcipher_android and ralsavo in one go). The stand-ins are plain C, so it holds nothing.
 */
