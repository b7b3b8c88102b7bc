/*
 * Runs voice and video support calls by pairing Firebase callable functions, which create, answer
 * and end call sessions on the server, with an Agora RTC engine that carries the media.
 * `initialize` has to build the engine before `joinCall` can use it. `initiateCall` and
 * `acceptCall` turn the callable's map reply into a `CallSession` and store it as the current
 * session. Engine callbacks on `rtcEventHandler` read that stored session to report state changes,
 * and `endCall` leaves the channel and clears it. Every state change and error reaches the app
 * only through the single listener set by `setCallEventListener`.
 */
package com.pelritec.rensavik.calls

import android.content.Context
import android.util.Log
import com.pelritec.rensavik.SdkInitializer
import com.pelritec.rensavik.data.model.CallSession
import com.pelritec.rensavik.data.model.CallStatus
import com.pelritec.rensavik.data.model.CallType
import com.pelritec.rensavik.data.model.InitiatorType
import com.google.firebase.functions.FirebaseFunctions
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.Constants
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import timber.log.Timber

/**
 * Implementation of CallManager that integrates with Agora.io.
 */
class AgoraCallManager(
    private val context: Context,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
) : CallManager {

    /**
     * Null until `initialize` succeeds; `joinCall` fails without it, while the mute, video and
     * camera methods then do nothing but still report success.
     */
    private var rtcEngine: RtcEngine? = null
    /**
     * Shared between the suspend methods and the engine callbacks; set by initiate, accept and
     * join, and cleared only after a completed `endCall`.
     */
    private var currentCallSession: CallSession? = null
    /**
     * Nullable, so every event and error is silently dropped until a listener is set.
     */
    private var eventListener: CallEventListener? = null

    /**
     * Passed to the engine config in `initialize`, so these callbacks only fire for an engine
     * built there.
     */
    private val rtcEventHandler = object : IRtcEngineEventHandler() {
        override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
            Timber.d("Join channel success: $channel, uid: $uid")
            // Nothing is reported when no session is stored, for example after `endCall` has
            // cleared it.
            currentCallSession?.let {
                 // Determine called state based on initiator
                 if (it.initiatorType == InitiatorType.CUSTOMER) {
                     // Customer called Agent -> Waiting for Agent
                     eventListener?.onCallStateChanged(it, CallState.RINGING) 
                 } else {
                     // Agent called Customer (Outgoing) -> Waiting for Customer
                     eventListener?.onCallStateChanged(it, CallState.CONNECTING)
                 }
            }
        }

        // A remote peer appearing is the only thing that moves the call to CONNECTED; joining the
        // channel alone never does.
        override fun onUserJoined(uid: Int, elapsed: Int) {
            Log.d("AgoraCallManager", "User joined: $uid")
            
            currentCallSession?.let {
                Log.d("AgoraCallManager", "Switching state to CONNECTED for session: ${it.id}")
                eventListener?.onCallStateChanged(it, CallState.CONNECTED)
            }
            eventListener?.onUserJoined(uid.toString())
        }

        // `reason` is only logged; the listener gets just the uid as a string, e.g. 1234 becomes
        // "1234".
        override fun onUserOffline(uid: Int, reason: Int) {
            Timber.d("User offline: $uid, reason: $reason")
            eventListener?.onUserLeft(uid.toString())
        }
        
        // The numeric code goes to the listener as text, e.g. 17 becomes "Agora Error Code: 17".
        override fun onError(err: Int) {
            Timber.e("Agora Error: $err")
            eventListener?.onError("Agora Error Code: $err")
        }
    }

    /**
     * Catches construction errors instead of throwing; on failure `rtcEngine` stays as it was, so
     * a first failed call leaves it null.
     */
    override fun initialize(appId: String) {
        try {
            val config = RtcEngineConfig()
            // The application context is used so the engine does not hold on to a caller's
            // Activity.
            config.mContext = context.applicationContext
            config.mAppId = appId
            config.mEventHandler = rtcEventHandler
            
            rtcEngine = RtcEngine.create(config)
            // Only audio is enabled here; video is switched on or off per call in `joinCall`.
            rtcEngine?.enableAudio()
            
            Timber.d("Agora Engine Initialized")
        } catch (e: Exception) {
            Timber.e(e, "Failed to initialize Agora Engine")
            eventListener?.onError("Failed to initialize calling system")
        }
    }

    /**
     * Any failure from the callable, the reply cast or the mapping comes back as `Result.failure`
     * rather than being thrown.
     */
    override suspend fun initiateCall(
        conversationId: String,
        customerId: String,
        callType: CallType
    ): Result<CallSession> {
        return try {
            // Use Firebase Functions Flow
            val functions = FirebaseFunctions.getInstance("us-central1")
            // The call type goes out in lowercase, e.g. `CallType.VIDEO` is sent as "video", and
            // the initiator is always sent as "customer".
            val data = hashMapOf(
                "conversationId" to conversationId,
                "customerId" to customerId,
                "callType" to callType.name.lowercase(),
                "initiatorId" to SdkInitializer.userId,
                "initiatorType" to "customer"
            )

            Timber.d("Initiating call via Cloud Function: initiateCallFunction")
            val result = functions.getHttpsCallable("initiateCallFunction")
                .call(data)
                .await()

            // A reply that is not a map, such as null or a string, is rejected here and ends up as
            // a failure Result.
            val map = result.data as? Map<String, Any> ?: throw Exception("Invalid response from InitiateCall")
            
            // Map to CallSession
            val session = CallSession(
                id = map["id"] as? String ?: "",
                conversationId = map["conversationId"] as? String ?: "",
                initiatorId = map["initiatorId"] as? String ?: "",
                initiatorType = InitiatorType.CUSTOMER, // Enforced
                agentId = map["agentId"] as? String ?: "",
                customerId = map["customerId"] as? String ?: "",
                channelName = map["channelName"] as? String ?: "",
                agoraToken = map["agoraToken"] as? String ?: "",
                callType = callType
            )
            
            // Stored before joining, so the engine callbacks that fire during the join already see
            // this session.
            currentCallSession = session
            Timber.d("Call initiated successfully. Session ID: ${session.id}")
            
            // AUTO-JOIN: Join the Agora channel immediately after initiating the call signal.
            joinCall(session)
                .onFailure { eventListener?.onError("Failed to join call: ${it.message}") }
                .getOrThrow()
            
            // Success is returned only once the server call, the mapping and the join above
            // succeed; a failed join is reported to the listener and returned as a failure.
            Result.success(session)
        } catch (e: Exception) {
            Timber.e(e, "Failed to initiate call")
            Result.failure(e)
        }
    }

    /**
     * Only answers the call on the server and stores the session; the media channel is entered
     * separately through `joinCall`.
     */
    override suspend fun acceptCall(callSessionId: String): Result<CallSession> {
        return try {
            val functions = FirebaseFunctions.getInstance("us-central1")
            val data = hashMapOf("callSessionId" to callSessionId)

            Timber.d("Accepting call via Cloud Function: answerCallFunction")
            val result = functions.getHttpsCallable("answerCallFunction")
                .call(data)
                .await()

            val map = result.data as? Map<String, Any> ?: throw Exception("No data returned from answerCallFunction")
            
            // Map to CallSession
             val callSession = CallSession(
                id = map["id"] as? String ?: callSessionId,
                conversationId = map["conversationId"] as? String ?: "",
                initiatorId = map["initiatorId"] as? String ?: "",
                initiatorType = when(map["initiatorType"] as? String) {
                    "agent" -> InitiatorType.AGENT
                    else -> InitiatorType.CUSTOMER
                },
                agentId = map["agentId"] as? String ?: "",
                customerId = map["customerId"] as? String ?: "",
                channelName = map["channelName"] as? String ?: "",
                agoraToken = map["agoraToken"] as? String ?: "",
                callType = if ((map["callType"] as? String)?.lowercase() == "video") CallType.VIDEO else CallType.VOICE,
                status = CallStatus.ACTIVE
            )
            
            currentCallSession = callSession
            Timber.d("Call accepted successfully. Session ID: ${callSession.id}")
            Result.success(callSession)
        } catch (e: Exception) {
            Timber.e(e, "Failed to accept call")
            Result.failure(e)
        }
    }

    override suspend fun rejectCall(callSessionId: String): Result<Unit> {
        return Result.failure(Exception("Not implemented yet"))
    }

    /**
     * Works in this order: check the engine, set video, build the media options, join, then store
     * the session and report CONNECTING.
     */
    override suspend fun joinCall(callSession: CallSession): Result<Unit> {
        return try {
            // Ensure Engine is initialized
            val engine = rtcEngine ?: throw IllegalStateException("RtcEngine not initialized")

            // Assign Video Profile based on CallType
            if (callSession.callType == CallType.VIDEO) {
                // The video setting is applied before joining, so the engine enters the channel
                // with the right media already set.
                engine.enableVideo()
            } else {
                engine.disableVideo()
            }

            val options = ChannelMediaOptions().apply {
                // Broadcaster role together with the communication profile lets both sides send
                // and receive, as in a two-way call.
                clientRoleType = Constants.CLIENT_ROLE_BROADCASTER
                channelProfile = Constants.CHANNEL_PROFILE_COMMUNICATION
                
                // Explicitly ENABLE audio subscription
                publishMicrophoneTrack = true
                autoSubscribeAudio = true
                
            }
            
            // The app id is read only for logging; the engine keeps the one it got in
            // `initialize`.
            val appId = SdkInitializer.agoraAppId
            Log.d("AgoraCallManager", "Initializing Agora Engine with AppID: $appId")
            
            val agoraUid = SdkInitializer.userId
            
            Log.d("AgoraCallManager", "Joining channel with:")
            // Only whether the token is empty is logged, never its value.
            Log.d("AgoraCallManager", "  Token: ${if (callSession.agoraToken.isEmpty()) "<empty>" else "<redacted>"}")
            Log.d("AgoraCallManager", "  Channel: ${callSession.channelName}")
            Log.d("AgoraCallManager", "  User Account (Local): $agoraUid")
            Log.d("AgoraCallManager", "  Customer ID (Session): ${callSession.customerId}")

            // Join with integer UID 0
            val uidToJoin = 0
            // With uid 0, Agora assigns the local uid itself, so the SDK user id logged above is
            // not used as the channel identity.
            Log.d("AgoraCallManager", "Attempting joinChannel with UID $uidToJoin (Anonymous/Int)...")

            val resultCode = engine.joinChannel(
                callSession.agoraToken,
                callSession.channelName,
                uidToJoin,
                options
            )

            // A non-zero return means the join request was refused right away; failures that
            // happen later arrive through `onError`.
            if (resultCode != 0) {
                Log.e("AgoraCallManager", "Join channel failed with error code: $resultCode")
                throw Exception("Join channel failed with error code: $resultCode")
            }

            // Stored again, so a direct call to `joinCall` after `acceptCall` or from outside also
            // sets the current session.
            currentCallSession = callSession
            // Always start as CONNECTING; the CONNECTED state is triggered by onUserJoined
            eventListener?.onCallStateChanged(callSession, CallState.CONNECTING)
            Result.success(Unit)
        } catch (e: Exception) {
            Timber.e(e, "Failed to join call")
            Result.failure(e)
        }
    }

    /**
     * The channel is left before the server is told. If the callable throws, the session is kept
     * and ENDED is never sent, so `endCall` can be called again.
     */
    override suspend fun endCall(callSessionId: String): Result<Unit> {
        return try {
            rtcEngine?.leaveChannel()
            
            // Call Cloud Function to finalize
            val functions = FirebaseFunctions.getInstance("us-central1")
             val data = hashMapOf("callSessionId" to callSessionId)
             functions.getHttpsCallable("endCallFunction").call(data).await()
            
            currentCallSession?.let {
                // ENDED is sent with the stored session, not one looked up by `callSessionId`, and
                // only when a session is stored.
                eventListener?.onCallStateChanged(it, CallState.ENDED)
            }
            currentCallSession = null
            Result.success(Unit)
        } catch (e: Exception) {
            Timber.e(e, "Failed to end call")
            Result.failure(e)
        }
    }

    /**
     * Stops or resumes sending local audio while the call stays connected; it reports success even
     * when no engine exists.
     */
    override fun muteAudio(mute: Boolean): Result<Unit> {
        rtcEngine?.muteLocalAudioStream(mute)
        return Result.success(Unit)
    }

    override fun enableVideo(enable: Boolean): Result<Unit> {
        if (enable) rtcEngine?.enableVideo() else rtcEngine?.disableVideo()
        return Result.success(Unit)
    }

    override fun switchCamera(): Result<Unit> {
        rtcEngine?.switchCamera()
        return Result.success(Unit)
    }

    /**
     * Returns null before any call is set up and after a completed `endCall`.
     */
    override fun getCurrentCallSession(): CallSession? = currentCallSession

    /**
     * Replaces any earlier listener; passing null stops all callbacks.
     */
    override fun setCallEventListener(listener: CallEventListener?) {
        this.eventListener = listener
    }
}
