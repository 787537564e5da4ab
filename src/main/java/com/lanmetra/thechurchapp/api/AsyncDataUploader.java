/*
 * Keeps a persistent queue of pending HTTP uploads and sends items at once when the device is
 * online. upload wraps its arguments in an UploadItem. uploadItem either transmits it, first
 * dropping an older queued item with the same key, or, when offline and keyed, hands it to
 * queueItem, which merges by key and writes the queue to SharedPreferences as JSON. A failed send
 * goes through retryOrFail, which requeues keyed items while retries remain. An auth error makes
 * the item start authentication and register a local broadcast receiver; a successful FINISHED
 * event then flushes the whole queue through transmitQueuedItems.
 */
package com.lanmetra.thechurchapp.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.http.HttpCallback;
import com.lanmetra.util.http.HttpRequest;
import com.lanmetra.util.http.HttpTask;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsyncDataUploader {
    private final static String ASYNC_DATA_QUEUE = "AsyncDataQueue";
    private static AsyncDataUploader instance = null;
    /**
     * Apart from items loaded from preferences, entries arrive only through queueItem, which this
     * class calls only for items whose key is non-null, so the loops call temp.key.equals on them.
     */
    private ArrayList<UploadItem> queue;
    /**
     * Items currently being sent, by key; transmit adds an entry just before its request and
     * onResponse removes it.
     */
    private HashMap<String, UploadItem> transmitData;
    /**
     * Unregisters itself on the first FINISHED event whatever the outcome, so one registration
     * serves one authentication, and only a successful one flushes the queue.
     */
    private BroadcastReceiver AUTH_PROVIDER_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((AuthProvider.EventType) intent.getSerializableExtra("eventType") ==
                    AuthProvider.EventType.FINISHED) {
                unregisterAuthReceiver();
                if (intent.getBooleanExtra("success", false)) {
                    transmitQueuedItems();
                }
            }
        }

    };

    private AsyncDataUploader() {
        loadQueue();
        // Gson yields null when nothing has been stored yet, so a missing preference becomes an
        // empty queue.
        if (queue == null) {
            queue = new ArrayList<UploadItem>();
        }
        transmitData = new HashMap<String, UploadItem>();
    }

    /**
     * Lazily creates the single instance on first use; the queue is read from preferences at that
     * moment.
     */
    public static AsyncDataUploader getInstance() {
        if (instance == null) {
            instance = new AsyncDataUploader();
        }
        return instance;
    }

    /**
     * Does nothing offline. Online, it calls transmit on every queued item and then empties and
     * persists the queue, so an item that fails again comes back only if retryOrFail requeues it.
     */
    public static void transmitQueuedItems() {
        if (NetUtil.isOnline()) {
            ArrayList<UploadItem> queue = getInstance().queue;
            for (UploadItem item : queue) {
                item.transmit();
            }
            queue.clear();
            getInstance().saveQueue();
        }
    }

    /**
     * A null url is dropped silently; key may be null, in which case the item is sent when online
     * and discarded when offline.
     */
    public static void upload(String url, String body, String key, int retries) {
        if (url != null) {
            getInstance().uploadItem(new UploadItem(url, body, key, retries));
        }
    }

    private void loadQueue() {
        String queueString = TheChurchApp.getPreferences().getString(ASYNC_DATA_QUEUE, null);
        // The TypeToken keeps the generic element type so Gson builds UploadItem objects rather
        // than maps.
        Type type = new TypeToken<ArrayList<UploadItem>>() {
        }.getType();
        // Only @Expose fields are read, so loaded items have a null listener and requested set to
        // false.
        queue = (new GsonBuilder()).excludeFieldsWithoutExposeAnnotation().create()
                .fromJson(queueString, type);
    }

    private void registerAuthReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext())
                .registerReceiver(AUTH_PROVIDER_RECEIVER, new IntentFilter("authProviderEvent"));
    }

    /**
     * commit writes synchronously, so the stored queue matches memory as soon as this returns.
     */
    private void saveQueue() {
        String queueString = (new GsonBuilder()).excludeFieldsWithoutExposeAnnotation().create()
                .toJson(queue);
        SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
        editor.putString(ASYNC_DATA_QUEUE, queueString);
        editor.commit();
    }

    private void unregisterAuthReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext())
                .unregisterReceiver(AUTH_PROVIDER_RECEIVER);
    }

    private void uploadItem(UploadItem item) {
        if (NetUtil.isOnline()) {
            // Walks from the end and removes at most one queued item with the same key and an
            // older timestamp, so the fresher data supersedes it; the item being sent is not
            // queued. With a null item key, equals never matches and nothing is removed.
            int maxIdx = queue.size() - 1;
            for (int i = maxIdx; i >= 0; i--) {
                UploadItem temp = queue.get(i);
                if (temp.key.equals(item.key) && temp.timestamp < item.timestamp) {
                    queue.remove(i);
                    saveQueue();
                    break;
                }
            }
            item.transmit();
        } else if (item.key != null) {
            // Offline, unkeyed items are discarded, since queueing merges by key.
            queueItem(item);
        }
    }

    public ArrayList<UploadItem> getQueue() {
        return queue;
    }

    public HashMap<String, UploadItem> getTransmitData() {
        return transmitData;
    }

    /**
     * The first queued item with the same key decides: a newer item copies in url, body,
     * retriesLeft and timestamp, while httpMethod, providerId and listener keep their queued
     * values; an older or equal one is ignored. Example: queued at t=100, incoming t=200
     * overwrites, incoming t=50 does not. The queue is saved in every case.
     */
    public void queueItem(UploadItem item) {
        boolean matchingItemFound = false;
        for (UploadItem temp : queue) {
            if (temp.key.equals(item.key)) {
                matchingItemFound = true;
                if (temp.timestamp < item.timestamp) {
                    temp.url = item.url;
                    temp.body = item.body;
                    temp.retriesLeft = item.retriesLeft;
                    temp.timestamp = item.timestamp;
                }
                break;
            }
        }
        if (!matchingItemFound) {
            queue.add(item);
        }
        saveQueue();
    }

    public static class UploadItem {
        @Expose
        public String url;
        @Expose
        public String httpMethod;
        @Expose
        public String body;
        @Expose
        public String key;
        @Expose
        public int retriesLeft;
        @Expose
        public long timestamp;
        @Expose
        public String providerId;
        public UploadListener listener;
        private boolean requested;

        /**
         * Gson uses this constructor when reading the queue, after which the stored timestamp
         * overwrites the one set here.
         */
        public UploadItem() {
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * Always POST; timestamp records creation time and decides which of two same-key items is
         * newer.
         */
        public UploadItem(String url, String body, String key, int retries) {
            this.url = url;
            this.httpMethod = "POST";
            this.body = body;
            this.key = key;
            this.retriesLeft = retries;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * Initiates authentication request to the auth provider.
         */
        private void authenticate(List<String> providerIds) {
            // The guard lets each item start authentication only once; a later auth error counts
            // as a failed send.
            if (requested) {
                retryOrFail(null);
                return;
            }
            requested = true;
            AuthProvider authProvider = AppInstance.getCurrent().getAuthProviders().findProvider(providerId);
            // Without a matching provider the item simply counts as a failed send.
            if (authProvider != null) {
                AsyncDataUploader.getInstance().registerAuthReceiver();
                // The provider is asked to authenticate only when a token is present, yet the
                // receiver is registered either way.
                if (AppInstance.getCurrent().getAppUserHandler().getSapToken() != null) {
                    authProvider.authenticate(null, providerIds, false);
                }
                // The increment cancels the decrement in retryOrFail, so a keyed item is requeued
                // without spending a retry, even at zero: 0 becomes 1, then 0 again as it is
                // queued to wait for the receiver's flush.
                retriesLeft++;
                retryOrFail(null);
            } else {
                retryOrFail(null);
            }
        }

        public void transmit() {
            // Only requests with a body, or DELETE, are sent; any other item is skipped and never
            // reaches its listener.
            if (body != null || "DELETE".equals(httpMethod)) {
                HttpRequest request = new HttpRequest();
                request.contentType = "application/json";
                request.method = httpMethod;
                // getBytes encodes with the platform default charset.
                request.body = body != null ? body.getBytes() : null;

                AuthProvider authProvider = AppInstance.getCurrent().getAuthProviders().
                        findProvider(providerId);
                if (authProvider != null) {
                    request.headers = authProvider.getHeaders();
                }

                AsyncDataUploader.getInstance().getTransmitData().put(key, this);

                HttpTask httpTask = new HttpTask(new HttpCallback() {
                    @Override
                    public void onError(Exception e) {
                        // A failed connection has no response body, so retryOrFail gets null.
                        retryOrFail(null);
                    }

                    @Override
                    public void onResponse(byte[] result, int responseCode, Map<String, String> headers) {
                        AsyncDataUploader.getInstance().getTransmitData().remove(key);
                        if (NetworkUtil.isErrorStatus(responseCode)) {
                            // An auth error on an item bound to a provider triggers authentication
                            // instead of a retry; the response header lists provider ids separated
                            // by commas, so "a,b" becomes [a, b], and an empty header passes null.
                            if (NetworkUtil.isAuthError(responseCode) && providerId != null) {
                                String providerIdString = FormatUtil.getValueIgnoreCase(
                                        "sap_login_provider_ids", headers);
                                List<String> providerIdsList = null;
                                if (StringUtils.isNotEmpty(providerIdString)) {
                                    providerIdsList = Arrays.asList(providerIdString.split(","));
                                }
                                authenticate(providerIdsList);
                            } else {
                                retryOrFail(result);
                            }
                        } else if (listener != null) {
                            // Success just notifies the listener, if there is one.
                            listener.onQueueItemComplete(UploadItem.this, result);
                        }
                    }
                });
                httpTask.execute(url, null, request);
            }
        }

        /**
         * Keyed items with retries left are requeued with one fewer try; unkeyed or exhausted
         * items go to the listener's failure callback, or vanish without one. Example: retriesLeft
         * 2 is queued as 1, then 0, and the third failure reports onQueueItemFailed.
         */
        public void retryOrFail(byte[] result) {
            if (key != null && retriesLeft > 0) {
                --retriesLeft;
                AsyncDataUploader.getInstance().queueItem(this);
            } else if (listener != null) {
                listener.onQueueItemFailed(this, result);
            }
        }

        public static interface UploadListener {
            void onQueueItemComplete(UploadItem item, byte[] result);

            void onQueueItemFailed(UploadItem item, byte[] result);
        }
    }
}
