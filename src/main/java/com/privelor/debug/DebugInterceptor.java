/*
 * Wraps each OkHttp call to time it and report one line per request to DebugOverlay under the
 * Network tag, coloured by status class. A transport failure is reported as an error and to
 * logcat, then rethrown. For 4xx and 5xx responses, a short text excerpt of the body is appended
 * using a non-consuming peek, so the caller still receives the full, unread response.
 */
package com.privelor.debug;

import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

/**
 * Interceptor OkHttp qui capture toutes les requêtes/réponses réseau.
 * Alimente :
 *  - le DebugOverlay (tag "Network") visible dans la petite barre de logs
 *  - le logcat via Log.e en cas d'exception réseau
 */
public class DebugInterceptor implements Interceptor {

    private static final String TAG = "Network";
    private static final int MAX_BODY_BYTES = 1024; // max 1 Ko de corps capturé

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String method   = request.method();
        String path     = request.url().toString();

        // Wall-clock time around proceed, so elapsed covers the round trip plus any interceptors
        // further down the chain.
        long startMs = System.currentTimeMillis();
        Response response;

        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            String msg = method + " " + path + " → EXCEPTION: " + e.getMessage();
            // Reportée dans l'overlay (erreur rouge) + logcat
            DebugOverlay.error(TAG, msg);
            Log.e(TAG, msg, e);
            // Rethrown unchanged, so callers see the same failure; the interceptor only observes
            // it.
            throw e;
        }

        long elapsed = System.currentTimeMillis() - startMs;
        int  code    = response.code();

        // Ligne principale : méthode + URL + code + latence
        String summary = method + " " + path + " → " + code + " (" + elapsed + "ms)";

        // Status buckets: 2xx is ok, 4xx is warn, 5xx is error, and anything else (1xx, 3xx) is a
        // plain log line. Only the failure buckets read a body excerpt.
        if (code >= 200 && code < 300) {
            // Succès — log vert dans l'overlay, pas d'enregistrement persistant
            DebugOverlay.ok(TAG, summary);
        } else if (code >= 400 && code < 500) {
            // Erreur client — orange
            String body = peekBody(response);
            DebugOverlay.warn(TAG, summary + (body.isEmpty() ? "" : "\n  ↳ " + body));
        } else if (code >= 500) {
            // Erreur serveur — rouge
            String body = peekBody(response);
            DebugOverlay.error(TAG, summary + (body.isEmpty() ? "" : "\n  ↳ " + body));
        } else {
            DebugOverlay.log(TAG, summary);
        }

        return response;
    }

    /** Lit un extrait du corps sans consommer le stream de la réponse. */
    private String peekBody(Response response) {
        ResponseBody body = response.body();
        if (body == null) return "";
        MediaType ct = body.contentType();
        if (ct == null) return "";
        // N'affiche que le JSON / texte lisible
        String type = ct.type() + "/" + ct.subtype();
        // Only bodies whose type/subtype contains json, text or xml are read: application/json
        // passes, while image/png returns an empty string.
        if (!type.contains("json") && !type.contains("text") && !type.contains("xml")) return "";
        try {
            Buffer buf = new Buffer();
            // peek() reads from a separate buffered view, so the response stream stays unread for
            // the caller. At most MAX_BODY_BYTES (1024) bytes are copied, and newlines are then
            // flattened to keep the excerpt on one overlay line.
            body.source().peek().read(buf, MAX_BODY_BYTES);
            return buf.readString(StandardCharsets.UTF_8)
                      .trim()
                      .replace('\n', ' ');
        } catch (Exception ignored) {
            // A read failure becomes the excerpt itself instead of breaking the request.
            return "(lecture corps impossible: " + ignored.getMessage() + ")";
        }
    }
}
