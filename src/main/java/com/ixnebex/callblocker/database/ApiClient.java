package com.ixnebex.callblocker.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.ixnebex.callblocker.database.helpers.ContactsDatabase;
import com.ixnebex.callblocker.database.model.Contacts;
import com.ixnebex.callblocker.database.model.FailedBlockNumber;
import com.ixnebex.callblocker.database.model.FailedMarkAsGenuineNumber;
import com.ixnebex.callblocker.database.model.GetNumberDetails;
import com.ixnebex.callblocker.database.model.SaveNumberRequest;
import com.ixnebex.callblocker.utils.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app server's client. Requests go to Constants.apiBaseUrl() as JSON; every callback arrives
 * on the main thread. A block or mark-as-genuine request that fails is stored in the failed tables
 * for RetryFailedApiNumbersWorker.
 */
public class ApiClient {

    private static final MediaType JSON = MediaType.parse("application/json");
    private static ApiClient apiClient;

    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface BlockNumberCallback {
        void onSuccess();

        void onFailure(String errorMessage);
    }

    public interface MarkNumberAsGenuineCallback {
        void onSuccess();

        void onFailure(String errorMessage);
    }

    public interface NumberStatusCallback {
        void onSuccess(String category, String name, Map<String, GetNumberDetails.CategoryDetails> categoryDetailsMap);

        void onFailure(String errorMessage);
    }

    public interface SaveNumberCallback {
        void onSuccess();

        void onFailure(String errorMessage);
    }

    public interface ForceUpdateCallback {
        void onSuccess(String versionCode, String versionName, String forceUpdate);

        void onFailure(String errorMessage);
    }

    /**
     * Runs on OkHttp's thread with the answer's JSON, or with the reason the call failed.
     */
    private interface JsonCallback {
        void onSuccess(JSONObject json) throws JSONException;

        void onFailure(String errorMessage);
    }

    public static synchronized ApiClient getInstance() {
        if (apiClient == null) {
            apiClient = new ApiClient();
        }
        return apiClient;
    }

    public void blockNumber(Context context, String deviceId, String number, String callType, String subType, String name, BlockNumberCallback callback) {
        Context appContext = context.getApplicationContext();
        send("block-number", body("deviceId", deviceId, "number", number, "callType", callType, "subType", subType, "name", name), new JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                mainHandler.post(callback::onSuccess);
            }

            @Override
            public void onFailure(String errorMessage) {
                ContactsDatabase.getContactsDatabase(appContext).failedBlockNumberDao()
                        .insert(new FailedBlockNumber(number, callType, subType, name));
                mainHandler.post(() -> callback.onFailure(errorMessage));
            }
        });
    }

    public void markNumberAsGenuine(Context context, String deviceId, String number, String name, MarkNumberAsGenuineCallback callback) {
        Context appContext = context.getApplicationContext();
        send("mark-genuine", body("deviceId", deviceId, "number", number, "name", name), new JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                mainHandler.post(callback::onSuccess);
            }

            @Override
            public void onFailure(String errorMessage) {
                ContactsDatabase.getContactsDatabase(appContext).failedMarkAsGenuineNumberDao()
                        .insert(new FailedMarkAsGenuineNumber(number, name));
                mainHandler.post(() -> callback.onFailure(errorMessage));
            }
        });
    }

    /**
     * Answers the number's category ("Likely Spam", "-", ...), the reported name and, per
     * reported category, its status and count.
     */
    public void numberStatusDetail(String deviceId, String number, NumberStatusCallback callback) {
        send("number-status", body("deviceId", deviceId, "number", number), new JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                Map<String, GetNumberDetails.CategoryDetails> categoryDetailsMap = new LinkedHashMap<>();
                JSONObject categories = json.optJSONObject("categories");
                if (categories != null) {
                    for (Iterator<String> keys = categories.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        JSONObject details = categories.getJSONObject(key);
                        categoryDetailsMap.put(key, new GetNumberDetails.CategoryDetails(details.getString("status"), details.getString("count")));
                    }
                }
                String category = json.getString("category");
                String name = json.optString("name", "-");
                mainHandler.post(() -> callback.onSuccess(category, name, categoryDetailsMap));
            }

            @Override
            public void onFailure(String errorMessage) {
                mainHandler.post(() -> callback.onFailure(errorMessage));
            }
        });
    }

    public void saveNumber(SaveNumberRequest saveNumberRequest, SaveNumberCallback callback) {
        SaveNumberRequest.Details details = saveNumberRequest.getDetails();
        JSONObject body = body("number", saveNumberRequest.getNumber(), "details", body("operatorId", details.getOperatorId(),
                "circleId", details.getCircleId(), "productType", details.getProductType()));
        send("save-number", body, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                mainHandler.post(callback::onSuccess);
            }

            @Override
            public void onFailure(String errorMessage) {
                mainHandler.post(() -> callback.onFailure(errorMessage));
            }
        });
    }

    /**
     * Sends the device's phone contacts and waits for the answer, so call it off the main thread;
     * true when the server took them.
     */
    public boolean uploadContacts(String deviceId, List<Contacts> contacts) {
        JSONArray list = new JSONArray();
        for (Contacts contact : contacts) {
            list.put(body("name", contact.getContactName(), "number", contact.getContactNumber()));
        }
        try (Response response = client.newCall(request("upload-contacts", body("deviceId", deviceId, "contacts", list))).execute()) {
            return response.isSuccessful();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Answers the newest version code and name and whether updating is forced ("t") or not.
     */
    public void forceUpdate(String platform, ForceUpdateCallback callback) {
        send("force-update?platform=" + platform, null, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                String versionCode = json.getString("versionCode");
                String versionName = json.getString("versionName");
                String forceUpdate = json.getString("forceUpdate");
                mainHandler.post(() -> callback.onSuccess(versionCode, versionName, forceUpdate));
            }

            @Override
            public void onFailure(String errorMessage) {
                mainHandler.post(() -> callback.onFailure(errorMessage));
            }
        });
    }

    /**
     * A JSON object of the given name/value pairs; null values are left out.
     */
    private static JSONObject body(Object... namesAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                json.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    /**
     * A POST of the body to the path under the server's base URL, or a GET when the body is null.
     */
    private static Request request(String path, JSONObject body) {
        Request.Builder request = new Request.Builder().url(Constants.apiBaseUrl() + path);
        if (body != null) {
            request.post(RequestBody.create(body.toString(), JSON));
        }
        return request.build();
    }

    /**
     * POSTs the body, or GETs when it is null. A failed connection, a non-2xx answer or an answer
     * that is not the expected JSON all end in onFailure.
     */
    private void send(String path, JSONObject body, JsonCallback callback) {
        client.newCall(request(path, body)).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onFailure(e.toString());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try (Response answer = response) {
                    if (!answer.isSuccessful()) {
                        callback.onFailure("HTTP " + answer.code());
                        return;
                    }
                    callback.onSuccess(new JSONObject(answer.body().string()));
                } catch (IOException | JSONException e) {
                    callback.onFailure(e.toString());
                }
            }
        });
    }
}
