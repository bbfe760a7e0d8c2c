/*
 * Owns one process-wide Socket.IO connection whose handshake carries the session token, and
 * rebuilds it whenever the token read from Session no longer matches the one it was built with.
 * Public entry points go through get(), so a login, logout or account switch takes effect on the
 * next call. init must run first: without a context get() reads no token and builds an
 * unauthenticated socket. Each new socket gets global handlers that show incoming-call
 * notifications and cache, acknowledge and notify chat messages, and off leaves those handlers in
 * place.
 */
package com.privelor.api;

import android.content.Context;

import com.privelor.Session;
import com.privelor.call.ChatMessageNotifier;
import com.privelor.call.IncomingCallNotifier;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.Objects;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * Singleton Socket.IO — tous les events temps‑réel (chat, call).
 *
 * <p>Le JWT de la session est transmis dans {@code auth.token} lors du handshake.
 *
 * <p>Le singleton est RECRÉÉ automatiquement si le token en session change
 * entre deux appels (login / logout / changement de compte). L'ancien socket
 * est déconnecté et libéré.
 */
public final class SocketManager {

    // URL résolue à la volée via ApiConfig
    private static String URL(){return ApiConfig.socketUrl();}

    /**
     * Null until the first get(), and null again after reset.
     */
    private static Socket socket;
    private static Context appContext;            // contexte applicatif (notifications en arrière‑plan)
    /** Token avec lequel le socket courant a été créé. Permet de détecter
     *  les changements de session et de recréer le socket automatiquement. */
    private static String boundToken;
    /** Client HTTP/WebSocket partagé (validation TLS par défaut de la plateforme). */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();
    private SocketManager(){}

    /** Mémorise le contexte applicatif. */
    public static void init(Context c){ appContext = c.getApplicationContext(); }

    /** Détruit le socket courant (écouteurs retirés, déconnexion)
     *  et oublie le token associé. */
    public static void reset() {
        // off() without arguments drops every handler, global ones included, before disconnecting,
        // so the old socket delivers no further events.
        if (socket != null) {
            socket.off();
            socket.disconnect();
            socket = null;
        }
        // Clearing the token means the next get() always builds a fresh socket.
        boundToken = null;
    }

    /** Force une déconnexion+reconnexion du socket ; le crée et le connecte
     *  s'il n'existe pas encore. */
    public static void reconnect() {
        // Reuses the existing socket with its old token and options; get() is not called on this
        // path, so a changed session token is not picked up here.
        if (socket != null) {
            socket.disconnect();
            socket.connect();
        } else {
            // Pas encore créé : lazy-init va prendre la nouvelle baseUrl.
            get().connect();
        }
    }

    // Liaison entre le JWT et le socket.
    public static synchronized Socket get() {
        // 1) Calcule le token COURANT depuis la session.
        String cur = appContext != null ? Session.token(appContext) : null;

        // 2) Si le socket existe mais a été créé avec un autre token
        //    (login/logout/user switch), on le DÉTRUIT avant de recréer.
        if (socket != null && !Objects.equals(boundToken, cur)) reset();

        // 3) Crée un nouveau socket si nécessaire.
        if (socket == null) {
            // Objects.equals above treats two nulls as equal, so a tokenless socket is kept while
            // there is still no token.
            try {
                // Client OkHttp partagé, à la fois pour
                // le handshake WebSocket et pour les appels HTTP internes (callFactory).
                OkHttpClient ok = HTTP_CLIENT;
                // Sets process-wide defaults on IO as well as the per-socket options below, all
                // pointing at the same shared client.
                IO.setDefaultOkHttpWebSocketFactory(ok);
                IO.setDefaultOkHttpCallFactory(ok);

                IO.Options o = new IO.Options();
                // WebSocket is tried first, with HTTP long-polling as the fallback transport.
                o.transports = new String[]{"websocket", "polling"};
                // Force le client socket.io à utiliser notre client OkHttp
                // (HTTP interne du polling) ET la factory WebSocket (handshake TLS).
                o.path = ApiConfig.socketPath();
                o.callFactory = ok;
                o.webSocketFactory = ok;
                o.reconnection = true;        // auto-reconnexion
                o.reconnectionAttempts = 8;
                o.timeout = 12_000;

                // Reconnexion auto illimitée, délai 1.5 s → 10 s plafonné.
                o.reconnectionAttempts = Integer.MAX_VALUE;
                // These override the attempts and timeout set just above, so the effective setup
                // is unlimited retries, a delay growing from 1.5 s to a 10 s cap, and a 20 s
                // connection timeout.
                o.reconnectionDelay     = 1500;
                o.reconnectionDelayMax  = 10_000;
                o.timeout               = 20_000;

                // Le JWT courant est posé dans auth.token du handshake.
                java.util.Map<String, String> auth = new java.util.HashMap<>();
                // With no token the auth map is sent empty.
                if (cur != null) auth.put("token", cur);
                o.auth = auth;

                // Only builds the socket and does not connect it; connect, reconnect or the caller
                // does that. A malformed URL from ApiConfig is rethrown unchecked.
                socket = IO.socket(URL(), o);
                // The check at the top of get() compares against this value. A socket built before
                // init has boundToken null, so once Session returns a token, the next get() sees
                // the mismatch and rebuilds it.
                boundToken = cur;
                // The global handlers are attached once for each newly built socket.
                bindIncomingCall();
            } catch (URISyntaxException e) { throw new RuntimeException(e); }
        }
        return socket;
    }

    /** Réception des appels entrants + notifications de nouveaux messages même si l'app est fermée. */
    private static void bindIncomingCall() {
        if (socket == null) return;
        
        // 1. Appels 1-à-1
        socket.off("call:incoming");
        // Each handler takes the first argument as a JSONObject, or parses its string form, and
        // drops events whose caller or sender is the current user. A missing callerId reads as 0
        // and passes that check. Parse and notifier errors are swallowed.
        socket.on("call:incoming", args -> {
            if (appContext == null || args == null || args.length == 0 || args[0] == null) return;
            try {
                JSONObject o = args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject(args[0].toString());
                long callerId = o.optLong("callerId");
                // Anti-spam/auto-call filter: skip if caller is ourselves
                if (callerId > 0 && callerId == Session.userId(appContext)) return;

                IncomingCallNotifier.show(appContext,
                        o.optLong("id"),
                        callerId,
                        o.optString("callerName", "Appel entrant"),
                        o.optBoolean("video", false));
            } catch (Exception ignored) {}
        });

        // 2. Appels de Groupe — notification d'appel entrant groupe
        socket.off("call:group-incoming");
        // Group calls carry room and chat ids; missing names fall back to fixed default labels.
        socket.on("call:group-incoming", args -> {
            if (appContext == null || args == null || args.length == 0 || args[0] == null) return;
            try {
                JSONObject o = args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject(args[0].toString());
                long callerId = o.optLong("callerId");
                // Anti-spam: ignorer si c'est nous-même
                if (callerId > 0 && callerId == Session.userId(appContext)) return;

                IncomingCallNotifier.showGroupCall(appContext,
                        o.optLong("roomId"),
                        o.optLong("chatId"),
                        o.optString("chatName", "Groupe"),
                        callerId,
                        o.optString("callerName", "Un membre"),
                        o.optBoolean("video", false));
            } catch (Exception ignored) {}
        });

        // 3. Nouveaux messages de chat global/privé (diffusion serveur)
        socket.off("chat:message:global");
        // When both id and chatId are positive, the message is rebuilt from the payload, cached
        // and acknowledged. The notification is shown in every case, with chatId 0 when it is
        // absent.
        socket.on("chat:message", args -> {
            if (appContext == null || args == null || args.length == 0 || args[0] == null) return;
            try {
                JSONObject o = args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject(args[0].toString());
                long senderId = o.optLong("senderId");
                // Anti-spam: ignorer si c'est nous-même
                if (senderId > 0 && senderId == Session.userId(appContext)) return;

                long chatId = o.optLong("chatId");
                long id = o.optLong("id");
                String senderName = "Nouveau message";
                String senderAvatar = null;

                // Username and avatar come from the nested sender object when present; otherwise
                // the name stays a generic label and the avatar stays null.
                if (o.has("sender") && !o.isNull("sender")) {
                    JSONObject sender = o.getJSONObject("sender");
                    if (sender.has("username")) senderName = sender.getString("username");
                    if (sender.has("avatarUrl")) senderAvatar = sender.optString("avatarUrl", null);
                }

                // Met le message en cache local
                // + envoie la confirmation de livraison serveur-side (double check)
                if (id > 0 && chatId > 0) {
                    com.privelor.model.Message m = new com.privelor.model.Message();
                    m.id = id;
                    m.chatId = chatId;
                    m.senderId = senderId;
                    m.ciphertext = o.optString("ciphertext");
                    m.type = o.optString("type", "text");
                    m.clientId = o.optString("clientId");
                    m.createdAt = o.optString("createdAt");
                    // replyToId stays unset when it is missing or JSON null.
                    if (o.has("replyToId") && !o.isNull("replyToId")) m.replyToId = o.optLong("replyToId");
                    
                    // Build simple user object
                    com.privelor.model.User u = new com.privelor.model.User();
                    u.id = senderId;
                    u.username = senderName;
                    u.avatarUrl = senderAvatar;
                    m.sender = u;
                    
                    com.privelor.db.ChatMessageCache.get(appContext).saveMessage(m);

                    // Accusé de réception « delivered » envoyé au serveur
                    try {
                        // Goes through emit, so the receipt is dropped if the socket is not
                        // connected at that moment.
                        emit("chat:delivered", new JSONObject()
                                .put("chatId", chatId)
                                .put("lastMessageId", id));
                    } catch (Exception ignored) {}
                }

                // Notification système
                ChatMessageNotifier.showMessageNotification(appContext,
                        chatId,
                        senderId,
                        senderName,
                        "Nouveau message chiffré reçu \uD83D\uDCAC");
            } catch (Exception ignored) {}
        });
    }

    /**
     * connect goes through get(), so a token change rebuilds the socket before connecting;
     * disconnect never creates one. A socket already connecting or connected is left alone: a
     * second connect would ask the server for the namespace again, and it drops the connection.
     */
    public static void connect()    { Socket s = get(); if (!s.isActive()) s.connect(); }
    public static void disconnect() { if (socket != null) socket.disconnect(); }
    /** Écoute un événement serveur. */
    public static void on(String event, Emitter.Listener l) { get().on(event, l); }
    /** Retire les écouteurs d'un événement, sauf les écouteurs globaux
     *  call:incoming et chat:message. */
    public static void off(String event) { 
        // Does nothing before a socket exists. The two global events are refused so that screens
        // cannot strip the notification and caching handlers.
        if (socket == null) return;
        if ("call:incoming".equals(event)) return;
        if ("chat:message".equals(event)) return;
        socket.off(event); 
        if ("call:signal".equals(event)) return;
    }
    /** Émet un événement si le socket est connecté (sinon il est ignoré). */
    public static void emit(String event, Object... a) { Socket s = get(); if (s.connected()) s.emit(event, a); }
}
