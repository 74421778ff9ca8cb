/*
 * Routes method-channel calls from the host activity to one of four behaviours, picked by the kind
 * fixed at construction. Kind 0 sends streaming PCM commands to the activity's PcmStreamPlayer,
 * and kind 1 sends speech requests to its SystemTtsSpeaker. Kind 2 starts or stops
 * VoiceCallForegroundService, and any other kind builds a map of installation, app, device and
 * network details. Each branch switches on call.method and answers through the given MethodResult
 * with success, error or notImplemented. The player and speaker are read from activity fields, so
 * when one is null every call on that channel reports notImplemented.
 */
package app.audio;

import tasks.TaskRunnable;

import kotlin.Pair;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

import compat.ServiceStarter;

import kotlin.text.StringsKt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import club.xinge.app.MainActivity;
import club.xinge.app.VoiceCallForegroundService;

import result.MethodResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import channel.MethodCall;
import channel.MethodCallHandler;

/**
 * Method channel handler of {@link MainActivity}; {@code kind} selects the channel:
 * 0 = PCM playback, 1 = system TTS, 2 = voice call service, otherwise audit metadata.
 */
public final class ChannelCallHandler implements MethodCallHandler {
    /**
     * Set once per instance; every value other than 0, 1 and 2 falls to the audit-metadata branch.
     */
    public final int kind;
    public final MainActivity activity;

    public ChannelCallHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    /**
     * Dispatches on kind first and then on the method name. Most paths answer the result before
     * returning. endSegment hands the result to a new thread, and TTS speak may keep it in the
     * speaker's queue, post the reply, or leave it for a later utterance callback.
     */
    @Override
    public final void onMethodCall(MethodCall call, MethodResult result) throws PackageManager.NameNotFoundException, InterruptedException {
        // Stays false when the echo-canceller query throws, so the caller receives false rather
        // than an error.
        boolean aecAvailable = false;
        String text = null;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(call, "call");
                PcmStreamPlayer pcmStreamPlayer = mainActivity.pcmStreamPlayer;
                if (pcmStreamPlayer == null) {
                    result.notImplemented();
                    break;
                } else if (call.method == null) {
                    result.notImplemented();
                    break;
                } else {
                    switch (call.method) {
                        case "feed":
                            byte[] data = (byte[]) call.argument("data");
                            // Null or empty buffers are not queued but are still acknowledged with
                            // success.
                            if (data != null && data.length != 0) {
                                pcmStreamPlayer.pendingFrames.put(data);
                            }
                            result.success(null);
                            break;
                        case "start":
                            try {
                                Integer sampleRate = (Integer) call.argument("sampleRate");
                                // A missing sampleRate defaults to 24000, so start with no
                                // arguments plays at 24000 Hz. The rate is assigned before
                                // startPlayback is called.
                                pcmStreamPlayer.sampleRate = sampleRate != null ? sampleRate.intValue() : 24000;
                                pcmStreamPlayer.startPlayback();
                                result.success(null);
                                break;
                            } catch (Exception e) {
                                // On any start failure the player is stopped, then
                                // PCM_START_FAILED is reported with the exception message.
                                pcmStreamPlayer.stopPlayback();
                                result.error("PCM_START_FAILED", e.getMessage(), null);
                                break;
                            }
                        case "endSegment":
                            // The result is passed to a task on its own named thread, so this call
                            // returns without answering; the reply comes from that task.
                            new Thread(new TaskRunnable(2, pcmStreamPlayer, result), "pcm-end-segment").start();
                            break;
                        case "cancel":
                            // Drops queued frames only; playback and the communication route are
                            // not touched.
                            pcmStreamPlayer.discardPending();
                            result.success(null);
                            break;
                        case "dispose":
                            // Tears down in order: pending frames, then playback, then the
                            // communication route.
                            pcmStreamPlayer.discardPending();
                            pcmStreamPlayer.stopPlayback();
                            pcmStreamPlayer.releaseCommunicationRoute();
                            result.success(null);
                            break;
                        case "releaseSession":
                            // Releases only the route and leaves queued frames and playback as
                            // they are.
                            pcmStreamPlayer.releaseCommunicationRoute();
                            result.success(null);
                            break;
                        case "isAecAvailable":
                            try {
                                // Any exception from the platform query is logged and counted as
                                // unavailable.
                                aecAvailable = AcousticEchoCanceler.isAvailable();
                            } catch (Exception e) {
                                Log.w("PcmStreamPlayer", "AcousticEchoCanceler.isAvailable failed: " + e.getMessage());
                            }
                            Log.i("PcmStreamPlayer", "aecAvailable=" + aecAvailable);
                            result.success(Boolean.valueOf(aecAvailable));
                            break;
                        default:
                            result.notImplemented();
                            break;
                    }
                }
                break;
            case 1:
                Intrinsics.checkNotNullParameter(call, "call");
                SystemTtsSpeaker systemTtsSpeaker = mainActivity.systemTtsSpeaker;
                if (systemTtsSpeaker == null) {
                    result.notImplemented();
                    break;
                } else {
                    Map pendingCallbacks = systemTtsSpeaker.pendingCallbacks;
                    String ttsMethod = call.method;
                    if (Intrinsics.areEqual(ttsMethod, "speak")) {
                        String rawText = (String) call.argument("text");
                        if (rawText != null) {
                            // Trims the argument; a missing text becomes empty, so both "   " and
                            // no text at all get the empty-text error.
                            text = StringsKt.trim(rawText).toString();
                        }
                        if (text == null) {
                            text = "";
                        }
                        // Checks run in order: empty text, then a recorded init failure, then a
                        // not-yet-ready engine (request queued), and only then an immediate speak.
                        if (text.length() == 0) {
                            systemTtsSpeaker.replyError(result, "System TTS text is empty");
                            break;
                        } else if (systemTtsSpeaker.initError != null) {
                            systemTtsSpeaker.replyError(result, systemTtsSpeaker.initError);
                            break;
                        } else if (!systemTtsSpeaker.ready) {
                            // queued until the engine finishes initializing
                            systemTtsSpeaker.pendingRequests.add(new Pair(text, result));
                            break;
                        } else {
                            systemTtsSpeaker.speak(result, text);
                            break;
                        }
                    } else if (Intrinsics.areEqual(ttsMethod, "stop")) {
                        // Stops the engine, then fails each utterance that is still waiting for
                        // its completion callback.
                        TextToSpeech textToSpeech = systemTtsSpeaker.tts;
                        if (textToSpeech != null) {
                            textToSpeech.stop();
                        }
                        // Copies the waiting results before clearing the map, so each one receives
                        // "System TTS stopped" exactly once. A late engine callback then finds no
                        // entry to answer.
                        Iterator it;
                        synchronized (pendingCallbacks) {
                            it = CollectionsKt.toList(pendingCallbacks.values()).iterator();
                            pendingCallbacks.clear();
                        }
                        while (it.hasNext()) {
                            systemTtsSpeaker.replyError((MethodResult) it.next(), "System TTS stopped");
                        }
                        // stop itself succeeds even when nothing was speaking.
                        result.success(null);
                        break;
                    } else {
                        result.notImplemented();
                        break;
                    }
                }
            case 2:
                Intrinsics.checkNotNullParameter(call, "call");
                String serviceMethod = call.method;
                if (Intrinsics.areEqual(serviceMethod, "start")) {
                    Intent intent = new Intent(mainActivity, VoiceCallForegroundService.class);
                    // startForegroundService exists only from API 26; older versions use a plain
                    // startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ServiceStarter.startForegroundService(mainActivity, intent);
                    } else {
                        mainActivity.startService(intent);
                    }
                    // start replies TRUE while stop replies null.
                    result.success(Boolean.TRUE);
                } else if (Intrinsics.areEqual(serviceMethod, "stop")) {
                    mainActivity.stopService(new Intent(mainActivity, VoiceCallForegroundService.class));
                    result.success(null);
                } else {
                    result.notImplemented();
                }
                break;
            default:
                Intrinsics.checkNotNullParameter(call, "call");
                if (Intrinsics.areEqual(call.method, "getAuditMetadata")) {
                    SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("security_audit", Context.MODE_PRIVATE);
                    // The first call generates a random UUID and stores it with apply(), which
                    // writes in the background. Later calls read back the same installationId.
                    String installationId = sharedPreferences.getString("installation_id", null);
                    if (installationId == null) {
                        installationId = UUID.randomUUID().toString();
                        sharedPreferences.edit().putString("installation_id", installationId).apply();
                    }
                    // A lookup failure throws NameNotFoundException out of this handler, so no
                    // reply is sent for the call.
                    PackageInfo packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
                    // getLongVersionCode exists only from API 28; older versions read the int
                    // versionCode field, widened to long.
                    long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
                    Pair installationIdPair = new Pair("installationId", installationId);
                    String versionName = packageInfo.versionName;
                    if (versionName == null) {
                        versionName = "unknown";
                    }
                    // For example, versionName "1.2.0" with code 15 gives "1.2.0+15", and a null
                    // name gives "unknown+15".
                    Pair appVersionPair = new Pair("appVersion", versionName + "+" + versionCode);
                    Pair platformPair = new Pair("platform", "android");
                    String osVersion = Build.VERSION.RELEASE;
                    if (osVersion == null) {
                        osVersion = "unknown";
                    }
                    Pair osVersionPair = new Pair("osVersion", osVersion);
                    // manufacturer and model, skipping missing or blank parts
                    Iterable deviceParts = ArraysKt.asList(new String[]{Build.MANUFACTURER, Build.MODEL});
                    ArrayList nonBlankParts = new ArrayList();
                    // Null or blank parts are skipped. For example, manufacturer "Acme" with a
                    // blank model gives "Acme", and two blank parts give "unknown".
                    for (Object part : deviceParts) {
                        String partText = (String) part;
                        if (partText != null && !StringsKt.isBlank(partText)) {
                            nonBlankParts.add(part);
                        }
                    }
                    String deviceModel = CollectionsKt.joinToString(nonBlankParts, " ", "", "", -1, "...", null);
                    if (StringsKt.isBlank(deviceModel)) {
                        deviceModel = "unknown";
                    }
                    Pair deviceModelPair = new Pair("deviceModel", deviceModel);
                    ConnectivityManager connectivityManager = mainActivity.getSystemService(ConnectivityManager.class);
                    String networkType = "unknown";
                    if (connectivityManager != null) {
                        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                        if (networkCapabilities != null) {
                            // Transports are tested in the order wifi, cellular, ethernet, so a
                            // network with several transports is labelled by the first match. Any
                            // other transport, or missing capabilities, stays "unknown".
                            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                networkType = "wifi";
                            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                networkType = "cellular";
                            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                                networkType = "ethernet";
                            }
                        }
                        // Both branches reply with the same six keys; without a
                        // ConnectivityManager, networkType is "unknown".
                        result.success(MapsKt.mapOf(installationIdPair, appVersionPair, platformPair, osVersionPair, deviceModelPair, new Pair("networkType", networkType)));
                    } else {
                        result.success(MapsKt.mapOf(installationIdPair, appVersionPair, platformPair, osVersionPair, deviceModelPair, new Pair("networkType", "unknown")));
                    }
                } else {
                    result.notImplemented();
                }
                break;
        }
    }
}
