/*
 * Requests a short burst of high-accuracy fused location updates, delivered to LocationService
 * through a PendingIntent, and collects the locations handed back through addLocation. A request
 * is finished either when enough locations arrive or when a desired accuracy is met, which
 * isComplete reports, or when a main-thread timer fires. On timeout, finish posts to EventBus
 * either a SingleLocationResult built from the most accurate location or, if nothing arrived, the
 * request itself. The static factories build a request and call start at once; finish must follow
 * start so that the timer and the update registration are removed. Every extras key and log text
 * comes from decrypt, which builds its static tables lazily on the first call.
 */
package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.event.SecurityExceptionEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a request to fetch the current position using high-accuracy location updates.
 */
public class SingleLocationRequest {
    /**
     * Action codes are stored in action and passed to SecurityExceptionEvent; the factories choose
     * which one applies.
     */
    public static final int ACTION_MOTION_CHANGE = 1;                // <-- getMotionChangePosition
    public static final int ACTION_GET_CURRENT_POSITION = 2;         // <-- getCurrentPosition
    public static final int ACTION_PROVIDER_CHANGE = 3;
    public static final int ACTION_GET_CURRENT_STATE = 4;

    public static final Float GOOD_ACCURACY_THRESHOLD = 10f;

    // sequential unique id to identify each request.
    private static int nextId = 1000;
    /**
     * Set by init from the shared counter; it is also the PendingIntent request code and the
     * suffix of the intent action, so each request's PendingIntent is distinct.
     */
    public int id = 0;

    /**
     * May be null; it is only stored here.
     */
    public TSCallback callback;

    // Number of locations we will need to receive before considering this request "complete".
    public int maxAttempts = 3;
    // The reason why we're requesting the current location.
    public int action = 0;
    // Options for this request; also appended to the location extras.
    public JSONObject arguments;

    /**
     * Set by the timeout runnable just before finish. finish clears it again when a best location
     * is posted, so it stays true only on a request that timed out with no locations.
     */
    public Boolean timedOut = false;

    private static final Integer DEFAULT_LOCATION_ACQUISITION_ATTEMPTS = 3;

    private Context context;
    private GoogleApiClient googleApiClient;

    private Integer desiredAccuracy;
    /**
     * Multiplied by 1000 for both the provider expiration and the timer delay, so 30 seconds
     * becomes 30000 ms.
     */
    private int timeout;  // Seconds to wait for new locations before timing out

    private Runnable timeoutRunnable;
    private Handler timerHandler;

    // Stores locations we receive.  When maxAttempts is reached, they are aggregated to determine one "best" location based on accuracy.
    private ArrayList<Location> locations = new ArrayList<>();

    // PendingIntent for FusedLocationProvider.
    private PendingIntent pendingIntent;

    /**
     * Guards finish against running twice, for example when the timer fires after the caller has
     * already finished the request.
     */
    private boolean finished = false;

    // Lookup tables and round keys used by decrypt(); slot 7 holds the stack frame index.
    private static Object[] cipherTables;

    /**
     * Passes null options, so the Settings timeout and the default of three attempts apply.
     */
    public static SingleLocationRequest getMotionChangePosition(Context context, GoogleApiClient googleApiClient, @Nullable TSCallback callback) {
        SingleLocationRequest request = new SingleLocationRequest(context, googleApiClient, callback);
        request.start(ACTION_MOTION_CHANGE, null);
        return request;
    }

    public static SingleLocationRequest getCurrentPosition(Context context, GoogleApiClient googleApiClient, JSONObject options, @Nullable TSCallback callback) {
        SingleLocationRequest request = new SingleLocationRequest(context, googleApiClient, callback);
        request.start(ACTION_GET_CURRENT_POSITION, options);
        return request;
    }

    /**
     * Lets the caller pick any action code, without options.
     */
    public static SingleLocationRequest getCurrentPosition(Context context, GoogleApiClient googleApiClient, int action, @Nullable TSCallback callback) {
        SingleLocationRequest request = new SingleLocationRequest(context, googleApiClient, callback);
        request.start(action, null);
        return request;
    }

    public SingleLocationRequest(Context context, GoogleApiClient googleApiClient) {
        init();
        // A main-looper handler makes the timeout run on the main thread, whatever thread built
        // the request.
        timerHandler = new Handler(Looper.getMainLooper());
        this.googleApiClient    = googleApiClient;
        this.context            = context;
        this.maxAttempts        = DEFAULT_LOCATION_ACQUISITION_ATTEMPTS;
    }

    public SingleLocationRequest(Context context, GoogleApiClient googleApiClient, @Nullable TSCallback callback) {
        init();
        timerHandler = new Handler(Looper.getMainLooper());
        this.googleApiClient    = googleApiClient;
        this.context            = context;
        this.callback           = callback;
        this.maxAttempts        = DEFAULT_LOCATION_ACQUISITION_ATTEMPTS;
    }

    /**
     * Creates an already-complete request from a Location that was received elsewhere.
     */
    public SingleLocationRequest(Location location) {
        // This constructor never calls start, so no updates are registered and no timer is
        // created; finish then only sets the finished flag.
        init();
        // With maxAttempts at 0, isComplete is true even before addLocation, so this location is
        // never marked as an intermediate one.
        this.maxAttempts    = 0;
        this.action         = ACTION_GET_CURRENT_POSITION;
        Bundle extras = location.getExtras();
        if (extras != null) {
            // The id is written only into extras that already exist. addLocation creates missing
            // extras afterwards, but without the id.
            extras.putInt(decrypt(WatchPositionResult.destroy("")), this.id);
        }
        addLocation(location);
    }

    private void init() {
        // Pre-increment means the first request gets 1001. Each constructor calls this once, so
        // each instance gets a new id.
        this.id = ++nextId;
    }

    public void start(int action, @Nullable JSONObject options) {
        arguments = options;
        this.action = action;
        // Starts from the Settings timeout, which the options below may override.
        timeout = Settings.getLocationTimeout();

        if (options != null) {
            // Three option keys may override maxAttempts, timeout and desiredAccuracy in that
            // order. A JSONException, for example from a non-numeric value, keeps the overrides
            // already applied and skips the rest.
            try {
                if (options.has(decrypt(WatchPositionResult.destroy("")))) {
                    this.maxAttempts = options.getInt(decrypt(WatchPositionResult.destroy("")));
                }
                if (options.has(decrypt(WatchPositionResult.destroy("")))) {
                    this.timeout = options.getInt(decrypt(WatchPositionResult.destroy("")));
                }
                if (options.has(decrypt(WatchPositionResult.destroy("")))) {
                    desiredAccuracy = options.getInt(decrypt(WatchPositionResult.destroy("")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // setNumUpdates(maxAttempts) stops the provider after that many fixes. The expiration uses
        // the same timeout as the timer, and the zero intervals and displacement ask for updates
        // as fast as they come.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setNumUpdates(maxAttempts)
                .setExpirationDuration(timeout * 1000)
                .setInterval(0)
                .setFastestInterval(0)
                .setSmallestDisplacement(0);

        Intent intent = new Intent(context, LocationService.class);
        // The action includes the id, and the request code is the id, so requests do not share a
        // PendingIntent. FLAG_CANCEL_CURRENT replaces any matching one still pending.
        intent.setAction(decrypt(WatchPositionResult.destroy(""))+Integer.toString(id));
        pendingIntent = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        try {
            // Without location permission this throws SecurityException. The request then logs it
            // and posts the event, but it still schedules the timer, so the timeout later finishes
            // it with no locations.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, pendingIntent);
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error(decrypt(WatchPositionResult.destroy(""))+e.getMessage()));
            EventBus.getDefault().post(new SecurityExceptionEvent(e, this.action));
        }

        timeoutRunnable = createTimeoutHandler();
        timerHandler.postDelayed(timeoutRunnable, timeout*1000);
    }

    private Runnable createTimeoutHandler() {
        // Marks the request as timed out before finish runs, which makes finish take its timeout
        // branch.
        return new Runnable() {
            @Override
            public void run() {
                timedOut = true;
                finish();
            }
        };
    }

    /**
     * Collects sequential locations received for this request.
     * When an optional "desiredAccuracy" is provided, as soon as we get a Location <= desiredAccuracy,
     * reset maxAttempts to zero (which will trigger this request to finish).
     * Otherwise the stationary radius is used as the accuracy threshold.
     */
    public void addLocation(Location location) {
        // The location is always kept, even after the request is complete, so getBestLocation
        // considers it.
        locations.add(location);

        if (desiredAccuracy != null) {
            // Accuracy in meters is compared with the integer threshold. With desiredAccuracy 10
            // and a fix of 8.5 m, maxAttempts drops to 0 and isComplete becomes true.
            if (location.getAccuracy() <= desiredAccuracy.intValue()) {
                maxAttempts = 0;
            }
        } else if (location.getAccuracy() <= Settings.getStationaryRadius().intValue()) {
            maxAttempts = 0;
        }

        Bundle extras = location.getExtras();
        // Extras are created when missing so that the entries below always have a bundle to go
        // into.
        if (extras == null) {
            extras = new Bundle();
            location.setExtras(extras);
        }
        // Append the request options to the location extras.
        if (arguments != null) {
            extras.putString(decrypt(WatchPositionResult.destroy("")), arguments.toString());
        }
        // Flags locations that arrive before completion. With maxAttempts 3 and a first fix less
        // accurate than the threshold, the count is 1, which is under 3, so the flag is set.
        if (!isComplete()) {
            extras.putBoolean(decrypt(WatchPositionResult.destroy("")), true);
        }
    }

    /**
     * Returns the location received for this request which has the highest accuracy.
     */
    public Location getBestLocation() {
        Location bestLocation = null;
        // The first location seeds the choice, and only a strictly smaller accuracy replaces it,
        // so ties keep the earlier fix. An empty list returns null.
        for (Location location : locations) {
            if (bestLocation == null) {
                bestLocation = location;
            }
            if (location.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = location;
            }
        }
        if (bestLocation != null) {
            Bundle locationExtras = bestLocation.getExtras();
            if (locationExtras == null) {
                locationExtras = new Bundle();
                bestLocation.setExtras(locationExtras);
            }
            // Mutates the chosen Location itself, which is the same object held in the list: one
            // key is removed, and a boolean option is copied in if arguments carry it.
            locationExtras.remove(decrypt(WatchPositionResult.destroy("")));
            if (arguments != null) {
                try {
                    if (arguments.has(decrypt(WatchPositionResult.destroy("")))) {
                        // getBoolean throws JSONException for a non-boolean value; it is caught
                        // below and the extras keep only the removal.
                        locationExtras.putBoolean(decrypt(WatchPositionResult.destroy("")), arguments.getBoolean(decrypt(WatchPositionResult.destroy(""))));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }

        return bestLocation;
    }

    /**
     * Clean up the locationRequest once we have enough locations OR a timeout gets triggered.
     */
    public void finish() {
        // The first call does all the work, and later calls return at once.
        if (finished) {
            return;
        }
        finished = true;
        // Only the timeout path posts to EventBus here. A finish called after completion only
        // cancels the timer and the updates.
        if (timedOut) {
            TSLog.logger.warn(TSLog.warn(decrypt(WatchPositionResult.destroy(""))+id));
            if (!locations.isEmpty()) {
                TSLog.logger.info(TSLog.notice(decrypt(WatchPositionResult.destroy(""))));
                // maxAttempts is set to the number received so that isComplete reports true.
                // timedOut is cleared because a result is being delivered.
                this.maxAttempts = locations.size();
                this.timedOut = false;
                SingleLocationResult result = new SingleLocationResult(id, getBestLocation());
                EventBus.getDefault().post(result);
            } else {
                // With no locations, the request itself is posted with timedOut still true.
                EventBus.getDefault().post(this);
            }
        }
        if (timeoutRunnable != null) {
            // Cancelling the timer keeps a finish that completed normally from later running the
            // timeout runnable.
            timerHandler.removeCallbacks(timeoutRunnable);
        }
        // Updates are removed only while the client is connected, and only if start registered a
        // PendingIntent.
        if ((pendingIntent != null) && (googleApiClient != null) && (googleApiClient.isConnected())) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, pendingIntent);
        }
    }

    public boolean isComplete() {
        // A maxAttempts of 0 makes this true for any count, including an empty list.
        if (this.locations.size() >= this.maxAttempts) {
            return true;
        }

        return false;
    }

    private static final int rotateRight(int value, int distance) {
        // Java masks shift counts to five bits, so -distance acts as 32 - distance. rotateRight(x,
        // 8) moves the low byte to the top.
        return value >>> distance | value << -distance;
    }

    // Applies the substitution box to each byte of the word.
    private static final int subWord(byte[] sBox, int word) {
        // The top byte is not masked with 0xff, but shifting left by 24 drops its sign-extension
        // bits anyway.
        return sBox[word & 0xff] & 0xff | (sBox[word >> 8 & 0xff] & 0xff) << 8 | (sBox[word >> 16 & 0xff] & 0xff) << 16
                | sBox[word >> 24 & 0xff] << 24;
    }

    /**
     * Builds AES tables: the field powers, the S-box, four rotated lookup tables and round
     * constants. It then expands a 16-byte key into 44 round-key words and stores everything in
     * cipherTables before finding the frame index.
     */
    private static final void initCipherTables() {
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        int value = 1;
        // Each step multiplies value by x+1 in GF(2^8), so powers lists successive powers of that
        // generator.
        for (int i = 0; i < 256; i++) {
            powers[i] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero has no inverse in the field, so its S-box entry is set directly.
        sBox[0] = 99;
        for (int i = 0; i < 255; i++) {
            // powers[255 - i] is the inverse of powers[i], and the shifts and XORs apply the S-box
            // affine step to it.
            int inverse = powers[255 - i];
            int doubled = inverse | inverse << 8;
            sBox[powers[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }
        for (int i = 0; i < 256; i++) {
            int substituted = sBox[i] & 0xff;
            // times2 is the S-box byte doubled in the field. The word packs the column-mixing
            // coefficients 2, 1, 1, 3 from the low byte up.
            int times2 = substituted << 1 ^ (substituted >>> 7) * 283;
            int word = (substituted ^ times2) << 24 ^ substituted << 16 ^ substituted << 8 ^ times2;
            table0[i] = word;
            // The other three tables are the same word rotated left by 8, 16 and 24 bits.
            table1[i] = word << 8 | word >>> -8;
            table2[i] = word << 16 | word >>> -16;
            table3[i] = word << 24 | word >>> -24;
        }
        int roundConstant = 1;
        // Only the first 10 constants are read for a four-word key, since i / keyWords - 1 runs
        // from 0 to 9.
        for (int i = 0; i < 30; i++) {
            roundConstants[i] = roundConstant;
            roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
        }
        // Placeholder key
        byte[] key = new byte[16];
        int keyWords = 4;
        // Four key words give 10 rounds, so the schedule needs (10 + 1) * 4 = 44 words.
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int wordIndex = 0;
        for (int offset = 0; offset < 16; offset += 4) {
            // Key bytes are packed little-endian. Here & binds after +, but for wordIndex 0 to 3
            // the index is still 0 to 3.
            roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                    | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
            wordIndex++;
        }
        // Addition binds tighter than the shift: 11 << 2 = 44.
        int totalWords = rounds + 1 << 2;
        for (int i = keyWords; i < totalWords; i++) {
            int word = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
            // Every fourth word is rotated, substituted and mixed with a round constant. The
            // keyWords > 6 branch cannot run with four key words.
            if (i % keyWords == 0) {
                word = subWord(sBox, rotateRight(word, 8)) ^ roundConstants[i / keyWords - 1];
            } else if (keyWords > 6 && i % keyWords == 4) {
                word = subWord(sBox, word);
            }
            // Each new word is the word four places back XORed with the transformed previous word.
            roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ word;
        }
        // Placeholder seed
        int[] seed = new int[4];
        Object[] tables = new Object[8];
        tables[0] = sBox;
        tables[1] = table0;
        tables[2] = table1;
        tables[3] = table2;
        tables[4] = table3;
        tables[5] = roundKeys;
        tables[6] = seed;
        cipherTables = tables;
        // Runs after cipherTables is assigned, because locateCallerFrame writes slot 7 of that
        // array.
        locateCallerFrame();
    }

    // Stores in slot 7 the index of the stack frame whose class and method name hash matches.
    private static final void locateCallerFrame() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            int targetHash = -658275317;
            // Scanning starts at index 1, and the first frame whose class name plus method name
            // hashes to targetHash wins.
            for (int index = 1; index < length; index++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTrace[index].getClassName())
                            .append(stackTrace[index].getMethodName());
                } catch (Exception e) {
                    // A frame that cannot be read sets slot 7 to 4, but scanning continues, and
                    // the finally block still tests the hash.
                    cipherTables[7] = 4;
                } finally {
                    if (builder.toString().hashCode() == targetHash) {
                        cipherTables[7] = index;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // A failure outside the per-frame handling leaves slot 7 at 3.
            cipherTables[7] = 3;
        }
    }

    /**
     * Seeds four state words with the hash of the class and method at the stored stack depth,
     * XORed with the seed. The output therefore depends on which frame sits at that depth for each
     * call. It XORs each character with 16 bits of the state, so applying it twice with the same
     * caller restores the input.
     */
    static final String decrypt(String s) {
        if (cipherTables == null) {
            initCipherTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int hashCode = (stackTrace[((Integer) cipherTables[7]).intValue()].getClassName()
                + stackTrace[((Integer) cipherTables[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) cipherTables[6];
        int state0 = hashCode ^ seed[0];
        int state1 = hashCode ^ seed[1];
        int state2 = hashCode ^ seed[2];
        int state3 = hashCode ^ seed[3];
        int[] roundKeys = (int[]) cipherTables[5];
        int[] table0 = (int[]) cipherTables[1];
        int[] table1 = (int[]) cipherTables[2];
        int[] table2 = (int[]) cipherTables[3];
        int[] table3 = (int[]) cipherTables[4];
        byte[] sBox = (byte[]) cipherTables[0];
        char[] chars = s.toCharArray();
        try {
            int length = chars.length;
            for (int index = 0; index < length; index++) {
                // Every 8 characters the state is encrypted again to produce the next keystream block.
                if (index % 8 == 0) {
                    int a0 = state0 ^ roundKeys[0];
                    int a1 = state1 ^ roundKeys[1];
                    int a2 = state2 ^ roundKeys[2];
                    int a3 = state3 ^ roundKeys[3];
                    int round;
                    // The loop runs at round 4, 12, 20 and 28, doing two rounds each with keys 4
                    // to 35. One more full round and an S-box-only round then use keys 36 to 43,
                    // for 10 rounds in all.
                    for (round = 4; round < 36; round += 8) {
                        int b0 = table0[a0 & 0xff] ^ table1[a1 >> 8 & 0xff] ^ table2[a2 >> 16 & 0xff]
                                ^ table3[a3 >>> 24] ^ roundKeys[round];
                        int b1 = table0[a1 & 0xff] ^ table1[a2 >> 8 & 0xff] ^ table2[a3 >> 16 & 0xff]
                                ^ table3[a0 >>> 24] ^ roundKeys[round + 1];
                        int b2 = table0[a2 & 0xff] ^ table1[a3 >> 8 & 0xff] ^ table2[a0 >> 16 & 0xff]
                                ^ table3[a1 >>> 24] ^ roundKeys[round + 2];
                        int b3 = table0[a3 & 0xff] ^ table1[a0 >> 8 & 0xff] ^ table2[a1 >> 16 & 0xff]
                                ^ table3[a2 >>> 24] ^ roundKeys[round + 3];
                        int next = round + 4;
                        a0 = table0[b0 & 0xff] ^ table1[b1 >> 8 & 0xff] ^ table2[b2 >> 16 & 0xff] ^ table3[b3 >>> 24]
                                ^ roundKeys[next];
                        a1 = table0[b1 & 0xff] ^ table1[b2 >> 8 & 0xff] ^ table2[b3 >> 16 & 0xff] ^ table3[b0 >>> 24]
                                ^ roundKeys[next + 1];
                        a2 = table0[b2 & 0xff] ^ table1[b3 >> 8 & 0xff] ^ table2[b0 >> 16 & 0xff] ^ table3[b1 >>> 24]
                                ^ roundKeys[next + 2];
                        a3 = table0[b3 & 0xff] ^ table1[b0 >> 8 & 0xff] ^ table2[b1 >> 16 & 0xff] ^ table3[b2 >>> 24]
                                ^ roundKeys[next + 3];
                    }
                    int b0 = table0[a0 & 0xff] ^ table1[a1 >> 8 & 0xff] ^ table2[a2 >> 16 & 0xff] ^ table3[a3 >>> 24]
                            ^ roundKeys[round];
                    int b1 = table0[a1 & 0xff] ^ table1[a2 >> 8 & 0xff] ^ table2[a3 >> 16 & 0xff] ^ table3[a0 >>> 24]
                            ^ roundKeys[round + 1];
                    int b2 = table0[a2 & 0xff] ^ table1[a3 >> 8 & 0xff] ^ table2[a0 >> 16 & 0xff] ^ table3[a1 >>> 24]
                            ^ roundKeys[round + 2];
                    int b3 = table0[a3 & 0xff] ^ table1[a0 >> 8 & 0xff] ^ table2[a1 >> 16 & 0xff] ^ table3[a2 >>> 24]
                            ^ roundKeys[round + 3];
                    int last = round + 4;
                    state0 = sBox[b0 & 0xff] & 0xff ^ (sBox[b1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[b2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[b3 >>> 24] << 24 ^ roundKeys[last + 0];
                    state1 = sBox[b1 & 0xff] & 0xff ^ (sBox[b2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[b3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[b0 >>> 24] << 24 ^ roundKeys[last + 1];
                    state2 = sBox[b2 & 0xff] & 0xff ^ (sBox[b3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[b0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[b1 >>> 24] << 24 ^ roundKeys[last + 2];
                    state3 = sBox[b3 & 0xff] & 0xff ^ (sBox[b0 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[b1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[b2 >>> 24] << 24 ^ roundKeys[last + 3];
                }
                // Even positions take the high 16 bits of a state word and odd positions the low
                // 16. Index 9, for example, uses the low half of state0 from the second block.
                switch (index % 8) {
                    case 0:
                        chars[index] = (char) (state0 >> 16 ^ chars[index]);
                        break;
                    case 1:
                        chars[index] = (char) (state0 ^ chars[index]);
                        break;
                    case 2:
                        chars[index] = (char) (state1 >> 16 ^ chars[index]);
                        break;
                    case 3:
                        chars[index] = (char) (state1 ^ chars[index]);
                        break;
                    case 4:
                        chars[index] = (char) (state2 >> 16 ^ chars[index]);
                        break;
                    case 5:
                        chars[index] = (char) (state2 ^ chars[index]);
                        break;
                    case 6:
                        chars[index] = (char) (state3 >> 16 ^ chars[index]);
                        break;
                    case 7:
                        chars[index] = (char) (state3 ^ chars[index]);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Return whatever has been decoded so far.
        }
        return new String(chars);
    }
}
