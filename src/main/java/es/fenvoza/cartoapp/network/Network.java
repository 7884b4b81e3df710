/*
 * Wraps Apache HttpClient calls in AsyncTask subclasses. Each NTask constructor sets a method, a
 * URL, at most one body source (multipart builder, form pairs or JSON string) and optionally an
 * OAuth consumer. doInBackground builds and signs the request, runs it, and reports the reply
 * through Callback.onResponse for status 200 or Callback.onError otherwise, on the UI thread when
 * an Activity is given and onUiThread is true. processError maps error bodies onto Error through
 * Gson. DownloadTask, an inner class that needs an NTask instance, signs a GET and saves the body
 * to a file in the external-storage temp folder.
 */
package es.fenvoza.cartoapp.network;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;

import es.fenvoza.cartoapp.config.OruxdownloaderConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Network {

    /**
     * Handles one request per instance; an AsyncTask runs only once, so each call needs a new
     * NTask.
     */
    public static class NTask extends AsyncTask<Void, Void, String> {

        /**
         * Shape shared by server error bodies and local failures. Gson fills code, type and
         * message by field name, and the negative codes mark failures detected on the device.
         */
        public static class Error {
            public static final int GENERIC_ERROR_CODE = -1;
            public static final int NETWORK_ERRROR_CODE = -2;
            public static final int OAUTH_ERROR_CODE = -3;
            public static final int ERROR_DEACTIVE_ACCOUNT = 29;

            int code;
            String type;
            String message;

            public Error(int code, String type, String message) {
                this.code = code;
                this.type = type;
                this.message = message;
            }

            /**
             * With this constructor type stays null.
             */
            public Error(int code, String message) {
                this.code = code;
                this.message = message;
            }

            /**
             * Creates an empty Error whose fields are filled afterwards, e.g. through setError or
             * the setters.
             */
            public Error() {

            }

            /**
             * Overwrites all three fields with those of error, nulls included.
             */
            public void setError(Error error) {
                this.code = error.getCode();
                this.type = error.getType();
                this.message = error.getMessage();
            }

            public int getCode() {
                return code;
            }

            public void setCode(int code) {
                this.code = code;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public String getMessage() {
                return message;
            }

            public void setMessage(String message) {
                this.message = message;
            }
        }

        /**
         * The state passed to onError is the HTTP status, or CLIENT_ERROR_HTTP_STATUS (-1) when no
         * response was obtained.
         */
        public interface Callback {
            public void onResponse(String response);
            public void onError(Error error, int state);
        }

        private static String locale = Locale.getDefault().getDisplayLanguage();
        public static final String TAG = "NetworkTask";
        private static final int OAUTH_ERROR_HTTP_STATUS = 400;
        /**
         * State passed to onError for exceptions raised before any status exists.
         */
        private static final int CLIENT_ERROR_HTTP_STATUS = -1;
        private static final int TOKEN_EXPIRED_CODE = 83;
        private static final String TOKEN_KEY = "tokenKey";
        private static final String TOKEN_SECRET = "tokenSecret";
        private static final int GENERAL_TIMEOUT = 120000;
        /**
         * Default timeout in milliseconds for the constructors that take none.
         */
        private static final int MID_TIMEOUT = 3000;
        private static final int TIMEOUT_SECONDS = 120;
        private final static int TIMEOUT_CONNECTION = 120000;
        private final static int TIMEOUT_SOCKET = 120000;
        private String tokenKey = "";
        private String tokenSecret = "";
        private String savedUsername;
        private String savedPassword;
        private String urlBase;
        /**
         * Request settings read by doInBackground. Each constructor sets at most one of jsonBody,
         * nameValuePairs and paramsFormData.
         */
        String url;
        HttpMethod httpMethod;
        String jsonBody;
        List<NameValuePair> nameValuePairs;
        OAuthConsumer consumer;
        MultipartEntityBuilder paramsFormData;
        Callback callback;
        Activity activity;
        /**
         * Matters only when activity is non-null; constructors without this parameter keep the
         * default true.
         */
        boolean onUiThread = true;
        /**
         * Milliseconds, applied as both the connect timeout and the socket timeout in
         * doInBackground.
         */
        int timeout;



        /**
         * Creates a request with no body and no OAuth signing, using the 3000 ms default timeout.
         */
        public NTask(HttpMethod httpMethod, String url, Activity activity, Callback callback) {
            this.httpMethod = httpMethod;
            this.url = url;
            this.nameValuePairs = null;
            this.callback = callback;
            this.activity = activity;
            this.onUiThread = true;
            this.timeout = MID_TIMEOUT;
        }


        /**
         * Same as the previous constructor, but passing false delivers callbacks on the background
         * thread.
         */
        public NTask(HttpMethod httpMethod, String url, Activity activity, boolean onUiThread, Callback callback) {
            this.httpMethod = httpMethod;
            this.url = url;
            this.nameValuePairs = null;
            this.callback = callback;
            this.activity = activity;
            this.onUiThread = onUiThread;
            this.timeout = MID_TIMEOUT;
        }

        /**
         * jsonBody is attached only when the method is POST or PUT; other methods ignore it.
         */
        public NTask(HttpMethod httpMethod, String url, String jsonBody, Activity activity,Callback callback) {
            this.httpMethod = httpMethod;
            this.url = url;
            this.jsonBody = jsonBody;
            this.nameValuePairs = null;
            this.callback = callback;
            this.activity = activity;
            this.timeout = MID_TIMEOUT;
        }

        /**
         * Signed JSON request with a timeout chosen by the caller.
         */
        public NTask(HttpMethod httpMethod, String url, OAuthConsumer consumer, String jsonBody, int timeout, Activity activity,Callback callback) {
            this.httpMethod = httpMethod;
            this.url = url;
            this.consumer = consumer;
            this.jsonBody = jsonBody;
            this.nameValuePairs = null;
            this.callback = callback;
            this.activity = activity;
            this.timeout = timeout;
        }

        /**
         * Form body, sent URL-encoded as UTF-8; jsonBody is cleared so the pairs are the only body
         * source.
         */
        public NTask(HttpMethod httpMethod, String url, OAuthConsumer consumer, List<NameValuePair> nameValuePairs, int timeout, Activity activity, Callback callback) {
            this.httpMethod = httpMethod;
            this.url = url;
            this.consumer = consumer;
            this.nameValuePairs = nameValuePairs;
            this.jsonBody = null;
            this.callback = callback;
            this.activity = activity;
            this.timeout = timeout;
        }


        /**
         * Form-body variant that also sets onUiThread.
         */
        public NTask(HttpMethod httpMethod, String url, OAuthConsumer consumer, List<NameValuePair> nameValuePairs, boolean onUiThread,int timeout, Activity activity, Callback callback) {
            this.httpMethod = httpMethod;
            this.url = url;
            this.consumer = consumer;
            this.nameValuePairs = nameValuePairs;
            this.jsonBody = null;
            this.callback = callback;
            this.activity = activity;
            this.onUiThread = onUiThread;
            this.timeout = timeout;
        }

        /**
         * Multipart body, which takes priority over form pairs and JSON in doInBackground.
         */
        public NTask(HttpMethod httpMethod, String url, OAuthConsumer consumer, MultipartEntityBuilder paramsFormData, int timeout, Activity activity, Callback callback) {
            this.httpMethod = httpMethod;
            this.url = url;
            this.consumer = consumer;
            this.jsonBody = null;
            this.callback = callback;
            this.activity = activity;
            this.paramsFormData = paramsFormData;
            this.timeout = timeout;
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpResponse httpResponse;
            String strResult = null;
            InputStream is = null;
            HttpEntity httpEntity;
            // The same value bounds both connecting and each wait for socket data, e.g. 3000 ms
            // each with the default.
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
            HttpConnectionParams.setSoTimeout(httpParameters, timeout);
            HttpClient client = new DefaultHttpClient(httpParameters);

            HttpRequestBase method = null;
            // Maps each HttpMethod value onto its HttpClient request class.
            switch (httpMethod) {
                case GET : {
                    method = new HttpGet(url);
                    break;
                }
                case POST: {
                    method = new HttpPost(url);
                    break;
                }
                case PUT: {
                    method = new HttpPut(url);
                    break;
                }
                case DELETE: {
                    method = new HttpDelete(url);
                    break;
                }
                default: {
                    Log.e(TAG, "Unsupported operation method: " + httpMethod);
                    break;
                }
            }

            // Only POST and PUT get a body. paramsFormData comes first, then nameValuePairs, then
            // jsonBody, e.g. a POST with form pairs sends them as
            // application/x-www-form-urlencoded.
            if ((httpMethod == HttpMethod.POST || httpMethod == HttpMethod.PUT) && (jsonBody != null || nameValuePairs != null || paramsFormData != null)) {
                try {
                    if (paramsFormData != null) {
                        HttpEntity entity = paramsFormData.build();

                        // Only POST and PUT reach this point, so each cast matches the request
                        // object created in the switch.
                        if(httpMethod == HttpMethod.POST) {
                            ((HttpPost)method).setEntity(entity);
                        }
                        if(httpMethod == HttpMethod.PUT) {
                            ((HttpPut)method).setEntity(entity);
                        }
                    } else {
                        AbstractHttpEntity entity;
                        BasicHeader header;
                        if(nameValuePairs != null) {
                            entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
                            header = new BasicHeader("Content-Type", "application/x-www-form-urlencoded");
                        } else {
                            entity = new StringEntity(jsonBody, "UTF-8");
                            header = new BasicHeader("Content-Type", "application/json;charset=UTF-8");
                        }
                        // The header is set as the entity's content type, which HttpClient sends
                        // as the request's Content-Type.
                        entity.setContentType(header);
                        if(httpMethod == HttpMethod.POST) {
                            ((HttpPost)method).setEntity(entity);
                        }
                        if(httpMethod == HttpMethod.PUT) {
                            ((HttpPut)method).setEntity(entity);
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    // With an unsupported charset the request is still sent, without a body.
                    Log.e(TAG, "Unsupported encoding", e);
                }
            } else {
                // A GET gets a JSON content type even though it has no body; DELETE and bodiless
                // POST or PUT get none.
                if (httpMethod == HttpMethod.GET) {
                    method.setHeader(new BasicHeader("Content-Type", "application/json;charset=UTF-8"));
                }
            }

            try {
                // Signing runs after the entity and headers are attached, so the signature is
                // computed over the finished request. Without a consumer the request goes out
                // unsigned.
                if (consumer != null) {
                    consumer.sign(method);
                }
                int statusCode;
                // The measured time covers execute and opening the content stream, not reading the
                // body.
                long t0 = System.currentTimeMillis();
                httpResponse = client.execute(method);
                httpEntity = httpResponse.getEntity();
                // An answer without a body (204 No Content) reads as an empty one
                is = httpEntity != null ? httpEntity.getContent() : new ByteArrayInputStream(new byte[0]);
                long duration = System.currentTimeMillis() - t0;
                statusCode = httpResponse.getStatusLine().getStatusCode();
                Log.d(TAG + ", duration: ", duration + " ms - Error in URL: " + url + ", method: " + httpMethod + ", statusCode: " + statusCode);
                // Only exactly 200 counts as success. Any other status, such as 201 or 404, goes
                // through processError with the raw body.
                if (statusCode == 200) {
                    strResult = IOUtils.toString(is);
                    // Final copy so the anonymous Runnable can capture the body.
                    final String result = strResult;
                    if(callback != null) {
                        // Without an activity, or with onUiThread false, the callback runs
                        // directly on the background thread.
                        if (activity == null || !onUiThread) {
                            callback.onResponse(strResult);
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResponse(result);
                                }
                            });
                        }
                    }
                } else {
                    strResult = IOUtils.toString(is);
                    // e.g. a 404 whose body is {"code":12,"message":"x"} reaches onError as an
                    // Error with code 12 and state 404.
                    final Error error = processError(strResult, statusCode);
                    if(callback != null) {
                        if(activity == null || !onUiThread) {
                            callback.onError(error, statusCode);
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(error, statusCode);
                                }
                            });
                        }
                    }
                }
            } catch (IOException e) {
                // Covers connect and read failures, including timeouts. onError then gets
                // NETWORK_ERRROR_CODE (-2) with state -1 instead of an HTTP status.
                Log.e(TAG, "IO Exception", e);
                final String result = "TODO unable_connect_error";
                strResult = result;
                if(callback != null) {
                    if(activity == null || !onUiThread) {
                        callback.onError(new Error(Error.NETWORK_ERRROR_CODE, result), CLIENT_ERROR_HTTP_STATUS);
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(new Error(Error.NETWORK_ERRROR_CODE, result), CLIENT_ERROR_HTTP_STATUS);
                            }
                        });
                    }
                }
            } catch (OAuthMessageSignerException e) {
                // Each of the three OAuth signing failures reports OAUTH_ERROR_CODE (-3) with
                // state -1. Signing precedes execute, so no request has been sent in these cases.
                Log.e(TAG, "OAuth Exception", e);
                final String result = "TODO OAuth Error";
                strResult = result;
                if(callback != null) {
                    if(activity == null || !onUiThread) {
                        callback.onError(new Error(Error.OAUTH_ERROR_CODE, result), CLIENT_ERROR_HTTP_STATUS);
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(new Error(Error.OAUTH_ERROR_CODE, result), CLIENT_ERROR_HTTP_STATUS);
                            }
                        });
                    }
                }
            } catch (OAuthExpectationFailedException e) {
                Log.e(TAG, "OAuth Exception", e);
                final String result = "TODO OAuth Error";
                strResult = result;
                if(callback != null) {
                    if(activity == null || !onUiThread) {
                        callback.onError(new Error(Error.OAUTH_ERROR_CODE, result), CLIENT_ERROR_HTTP_STATUS);
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(new Error(Error.OAUTH_ERROR_CODE, result), CLIENT_ERROR_HTTP_STATUS);
                            }
                        });
                    }
                }
            } catch (OAuthCommunicationException e) {
                Log.e(TAG, "OAuth Exception", e);
                final String result = "TODO OAuth Error";
                strResult = result;
                if(callback != null) {
                    if(activity == null || !onUiThread) {
                        callback.onError(new Error(Error.OAUTH_ERROR_CODE, result), CLIENT_ERROR_HTTP_STATUS);
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(new Error(Error.OAUTH_ERROR_CODE, result), CLIENT_ERROR_HTTP_STATUS);
                            }
                        });
                    }
                }
            } finally {
                // closeQuietly accepts a null stream, which is what remains when signing or
                // execute failed.
                IOUtils.closeQuietly(is);
            }

            // Callers get the outcome through Callback. This value, the body or a placeholder
            // message, is what AsyncTask passes on as the result.
            return strResult;
        }

        /**
         * Parses strResult as a JSON Error. If Gson throws, for example on malformed JSON, the
         * result is treated as null and replaced by a generic Error whose message carries the
         * status.
         */
        public static Error processError(String strResult, int statusCode) {
            Error error;
            try {
                error = new Gson().fromJson(strResult, Error.class);
            } catch (Exception e) {
                error = null;
            }
            // An empty body gives no error object either (Gson answers null): both get the generic one
            return error != null ? error : new Error(Error.GENERIC_ERROR_CODE, "TODO Generic Error: " + statusCode);
        }

        public enum HttpMethod {
            GET, PUT, POST, DELETE
        }

        /**
         * Plain holder for an error, a status code and a response body.
         */
        public static class NetworkTaskResult {
            Error error;
            int statusCode;
            String response;

            public Error getError() {
                return error;
            }

            public void setError(Error error) {
                this.error = error;
            }

            public int getStatusCode() {
                return statusCode;
            }

            public void setStatusCode(int statusCode) {
                this.statusCode = statusCode;
            }

            public String getResponse() {
                return response;
            }

            public void setResponse(String response) {
                this.response = response;
            }
        }

        /**
         * Form-encodes value as UTF-8, so spaces become "+". If the encoding fails it logs and
         * returns value unchanged.
         */
        public String safeEncode(String value) {
            try {
                return URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Unsupported Encoding", e);
            }
            return value;
        }

        /**
         * Inner, non-static holder for an OAuth key and secret. Instances need an enclosing NTask,
         * and the package-private constructors limit creation to this package.
         */
        public class Token {

            String key;
            String secret;

            Token() {

            }

            Token (String key, String secret) {
                this.key = key;
                this.secret = secret;
            }

            public String getKey() {
                return key;
            }

            public void setKey(String key) {
                this.key = key;
            }

            public String getSecret() {
                return secret;
            }

            public void setSecret(String secret) {
                this.secret = secret;
            }
        }

        /**
         * Inner class, so it is created through an NTask instance. Its Callback runs directly on
         * the background thread, never through runOnUiThread.
         */
        public class DownloadTask extends AsyncTask<Void, Void, Void> {
            String urlString;
            String filename;
            OAuthConsumer consumer;
            Callback callback;
            public DownloadTask(String urlString, String filename, OAuthConsumer consumer, Callback callback) {
                this.urlString = urlString;
                this.filename = filename;
                this.consumer = consumer;
                this.callback = callback;
            }

            @Override
            protected Void doInBackground(Void... params) {
                InputStream is = null;
                OutputStream os = null;
                File file = null;
                try {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpGet request = new HttpGet(urlString);
                    // A consumer is required here; a null one throws and ends in the catch-all
                    // branch.
                    consumer.sign(request);
                    HttpResponse response = httpclient.execute(request);
                    HttpEntity resEntity = response.getEntity();
                    // Without an entity nothing is written and os stays null, so the check below
                    // reports an error even for status 200.
                    if (resEntity != null) {
                        is = resEntity.getContent();
                        String rootPath = Environment.getExternalStorageDirectory() + File.separator + OruxdownloaderConfig.TEMP_FOLDER;
                        File folder = new File(rootPath);
                        if (!folder.exists()) {
                            // mkdirs also creates any missing parent folders.
                            folder.mkdirs();
                        }
                        file = new File(folder, filename);
                        // Same containment test as resolveInFolder in DownloadService. The
                        // canonical path must start with the folder path plus a separator, so a
                        // filename like "../a.zip" is refused with an IOException.
                        String folderPath = folder.getCanonicalPath();
                        if (!folderPath.endsWith(File.separator)) {
                            folderPath = folderPath + File.separator;
                        }
                        if (!file.getCanonicalPath().startsWith(folderPath)) {
                            throw new IOException("Invalid file name: " + filename);
                        }
                        // An existing file of that name is overwritten, and the whole body is
                        // copied before the status is checked.
                        os = new FileOutputStream(file);
                        IOUtils.copy(is, os);
                    }
                    int statusCode = response.getStatusLine().getStatusCode();
                    // e.g. a 404 with a body still writes the file, then onError gets an Error
                    // whose code and state are both 404.
                    if (statusCode == 200 && os != null) {
                        callback.onResponse(file.getPath());
                    } else {
                        String result = "TODO Error downloading:" + statusCode;
                        callback.onError(new Error(statusCode, result), statusCode);
                    }
                } catch (Exception e) {
                    // Any exception, including a failed path check, ends here with
                    // GENERIC_ERROR_CODE (-1) and state -1. The finally block closes both streams
                    // in every case.
                    Log.e(this.getClass().getSimpleName(), "Error in download task", e);
                    callback.onError(new Error(Error.GENERIC_ERROR_CODE, "TODO Error downloading: " + e.getMessage()), CLIENT_ERROR_HTTP_STATUS);
                } finally {
                    IOUtils.closeQuietly(is);
                    IOUtils.closeQuietly(os);
                }
                return null;
            }
        }
    }
}
