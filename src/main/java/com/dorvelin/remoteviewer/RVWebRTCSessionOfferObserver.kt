/*
 * Handles the result of setting a local offer description on a peer connection. On success it
 * checks that the offer is H.264-only, resets the session's answer and candidate state, records
 * the offer's send time and fingerprint, and signals the offer to session.technicianId. If the
 * check or the set fails, it signals an Error instead.
 */
package com.dorvelin.remoteviewer

import android.os.SystemClock
import org.json.JSONObject
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class RVWebRTCSessionOfferObserver(
    private val peerConnection: PeerConnection,
    private val offerSdp: String,
    private val session: RVWebRTCScreenSender.RVWebRTCSession) : SdpObserver
{
    override fun onCreateSuccess(desc: SessionDescription)
    {
        // Unused; only the set callbacks are handled here.
    }

    override fun onSetSuccess()
    {
        val localDescription = peerConnection.localDescription
        // Prefers the description the peer connection now holds, falling back to the constructor's
        // SDP when that is null.
        val finalOfferSdp = localDescription?.description ?: offerSdp
        val isH264Only = RVWebRTCScreenSender.RVWebRTCSdp.isH264OnlyVideoOffer(finalOfferSdp)

        // A non-H.264-only offer is reported and not sent, and the session state below stays
        // unchanged.
        if (!isH264Only)
        {
            session.sendSignal(session.technicianId, "Error", RVWebRTCScreenSender.errorPayload("local-description-not-h264-only", "WebRTC accepted a local description that was not H.264-only."))
            return
        }

        session.currentSignalingState = PeerConnection.SignalingState.HAVE_LOCAL_OFFER
        // Clears what was recorded for any earlier answer and drops queued remote candidates, so
        // only an answer to this offer gets applied.
        session.remoteDescriptionApplied = false
        session.remoteAnswerAppliedAtMs = 0L
        session.remoteAnswerFingerprint = ""
        session.pendingRemoteCandidates.clear()
        // elapsedRealtime is monotonic, so the recorded send time is unaffected by wall-clock
        // changes.
        session.localOfferSentAtMs = SystemClock.elapsedRealtime()
        session.localOfferFingerprint = session.fingerprintSdp("offer", finalOfferSdp)

        val payload = JSONObject()
            .put("type", "offer")
            .put("sdp", finalOfferSdp)
            .put("offerFingerprint", session.localOfferFingerprint)
            .put("sender", JSONObject()
                .put("endpoint", "android-native-h264-only")
                .put("codec", "H264")
                .put("hardwareEncoder", true)
                .put("dataChannelLabel", RVWebRTCScreenSender.DATA_CHANNEL_LABEL))
            .toString()

        session.sendSignal(session.technicianId, "Offer", payload)
        session.onStatusChanged("Android WebRTC H.264 offer sent. offer=${session.localOfferFingerprint}", false)
    }

    override fun onCreateFailure(error: String)
    {
        // Unused; only the set callbacks are handled here.
    }

    override fun onSetFailure(error: String)
    {
        session.sendSignal(session.technicianId, "Error", RVWebRTCScreenSender.errorPayload("offer-set-local-description-failed", error))
    }
}
