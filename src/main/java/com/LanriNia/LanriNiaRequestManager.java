/*
 * Keeps the commands sent to peers until a reply with the same serial arrives or they time out.
 * add() wraps each command in a Request, which stamps the current time and, if the command has
 * none, a generated serial. popRequsetBySerial() removes and returns the matching entry.
 * clearTimeoutRequest() reports each expired entry through its callback and drops it. The serial
 * counter is static, so every manager instance draws from one sequence.
 */
package com.LanriNia;

import com.LanriNia.callback.SendCommandCallback;
import com.rendara.utility.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class LanriNiaRequestManager {
        private static final String TAG = "LanriNiaRequestManager";

        private static final int MAX_SERIAL_NUMBER = 9999;
        /**
         * Starts at the maximum, so the first call wraps to 0 and the first serial ends in
         * "-0000".
         */
        private static int SERIAL_NUMBER = MAX_SERIAL_NUMBER;
        /**
         * Synchronized on the class so concurrent Requests never get the same counter value. The
         * counter runs 0..9999 and wraps to 0; time 123 with counter 42 gives "123-0042".
         */
        private synchronized static String SERIAL(long time) {
                SERIAL_NUMBER++;
                if (SERIAL_NUMBER >= (MAX_SERIAL_NUMBER+1)) {
                        SERIAL_NUMBER %= (MAX_SERIAL_NUMBER+1);
                }
                return String.format(time + "-%04d", SERIAL_NUMBER);
        }
                
        /**
         * A copy-on-write list: each for-each loop walks a snapshot, so remove() inside the loops
         * below does not break iteration.
         */
        List<Request> mRequestList;
        
        public LanriNiaRequestManager() {
                mRequestList = new CopyOnWriteArrayList<Request>();
        }
        
        /**
         * The Request constructor changes the given command in place by setting its TIME and
         * possibly its SERIAL.
         */
        public void add(String peerId, LanriNiaCommand command, SendCommandCallback callback) {
                mRequestList.add(new Request(peerId, command, callback));
        }
        
        /**
         * Removes only the first entry whose serial matches. Returns null when none matches.
         */
        public Request popRequsetBySerial(String serial) {
                for (Request req : mRequestList) {
                        if (req.isEqualSerial(serial)) {
                                mRequestList.remove(req);
                                return req;
                        }
                }
                
                return null;
        }
        
        /**
         * Sends error code 4 to the callback of each entry whose age is at least timeout ms, then
         * removes it. A failure on one entry is logged with a dump of the list, and the loop goes
         * on to the next.
         */
        public void clearTimeoutRequest(long timeout) {
                int i = 0;
                for (Request req : mRequestList) {
                        try {
                                if (req.isTimeout(timeout)) {
                                        req.callback.onError(req.peerId, req.command, 4);
                                        mRequestList.remove(req);
                                }
                        } catch (Exception e) {
                                Log.e(TAG, "============================================================");
                                Log.e(TAG, "LanriNiaRequestManager Occur Exception!!");
                                Log.e(TAG, "Please report the log to support@devteam.example, thank you!");
                                e.printStackTrace();
                                // i is the position in the snapshot where the exception was
                                // thrown.
                                Log.e(TAG, "clearTimeoutRequest, i = %d", i);
                                Log.e(TAG, "mRequestList(%d):", mRequestList.size());
                                int index = 0;
                                for (Request request : mRequestList) {
                                        if (request != null) {
                                                Log.e(TAG, "%d. peerId = %s", index, request.peerId);
                                                request.command.showInfo();
                                        } else {
                                                Log.e(TAG, "%d. req is null", index);
                                        }
                                        index++;
                                }
                                Log.e(TAG, "============================================================");
                        }
                        i++;
                }
        }
        
        public boolean isEmpty() {
                return mRequestList.isEmpty();
        }
        
        public void show() {
                if (mRequestList.size() != 0) {
                        int i = 1;
                        for (Request req : mRequestList) {
                                Log.i(TAG, "%d. peerId = %s, serial = %s, cmd = %s", i, req.peerId, req.command.getSerial(), req.command.getCmd());
                                i++;
                        }
                } else {
                        Log.i(TAG, "Request List is Empty.");
                }
                
        }
        
        class Request {
                public final String peerId;
                public final SendCommandCallback callback;
                public final LanriNiaCommand command;
                
                Request(String peerId, LanriNiaCommand command, SendCommandCallback callback) {
                        if (peerId == null || peerId.equals("")) {
                                throw new IllegalArgumentException("peerId should not be null or empty");
                        }
                        
                        if (command == null) {
                                throw new IllegalArgumentException("Smart Agent Command should not be null");
                        }

                        // TIME is overwritten on every add. isTimeout later parses it back as
                        // milliseconds.
                        long time = System.currentTimeMillis();
                        command.setTime(String.valueOf(time));
                        // A serial that is already set is kept, so a caller can choose the serial
                        // that the reply must match.
                        if (command.getSerial() == null) {
                                command.setSerial(SERIAL(time));
                        }

                        this.peerId = peerId;
                        this.command = command;
                        // A null callback is replaced by SendCommandCallback.DEFAULT, so callback
                        // is never null when used.
                        this.callback = (callback == null) ? SendCommandCallback.DEFAULT : callback;
                }

                /**
                 * For example, a TIME of 1000, a current time of 4000 and a timeout of 3000 give
                 * 3000 >= 3000, which is true.
                 */
                public boolean isTimeout(long timeout) {
                        long currentTime = System.currentTimeMillis();
                        long begineTime = Long.parseLong(command.getTime());
                        return (currentTime - begineTime) >= timeout;
                }

                public boolean isEqualSerial(String serial) {
                        return command.getSerial().equals(serial);
                }
        }
}
