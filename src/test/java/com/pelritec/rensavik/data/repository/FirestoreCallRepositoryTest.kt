/*
 * Checks which incoming call the repository reports for a customer from callSessions in the
 * "support-db" database. Each test writes sessions, collects the flow briefly through observe(),
 * and judges only the last emission. That emission should be the newest live agent-initiated
 * session of that customer, with "accepted" reported as active.
 */
package com.pelritec.rensavik.data.repository

import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.pelritec.rensavik.ProvidersRule
import com.pelritec.rensavik.data.model.CallSession
import com.pelritec.rensavik.data.model.CallStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirestoreCallRepositoryTest {
    @get:Rule val providers = ProvidersRule()

    private val sessions get() = FirebaseFirestore.getInstance(FirebaseApp.getInstance(), "support-db").collection("callSessions")

    /**
     * The at value is in seconds, so a larger number is a newer session.
     */
    private fun session(id: String, user: String, initiator: String, status: String, at: Long) =
        sessions.document(id).set(mapOf("customerId" to user, "initiatorType" to initiator, "status" to status,
            "initiatedAt" to Timestamp(at, 0)))

    private fun observe(user: String): List<CallSession?> {
        val seen = mutableListOf<CallSession?>()
        // Unconfined starts collecting at once on the test thread, and the idle below runs the
        // queued snapshot callbacks that fill seen.
        val job = CoroutineScope(Dispatchers.Unconfined).launch {
            FirestoreCallRepository("support-db").observeIncomingCalls(user).collect { seen += it }
        }
        shadowOf(Looper.getMainLooper()).idle()
        job.cancel()
        return seen
    }

    @Test fun picksTheNewestRingingAgentSession() {
        session("old-ringing", "ranked", "agent", "ringing", 100)
        // The capitalized "Agent" still counts as agent-initiated, so this session beats
        // old-ringing. The three later sessions lose on status, initiator or customer.
        session("new-ringing", "ranked", "Agent", "ringing", 200)
        session("newer-ended", "ranked", "agent", "ended", 300)
        session("newest-customer", "ranked", "customer", "ringing", 400)
        session("other-user", "someone-else", "agent", "ringing", 500)

        val best = observe("ranked").last()
        assertEquals("new-ringing", best?.id)
        assertEquals(CallStatus.RINGING, best?.status)
    }

    @Test fun acceptedSessionRanksAsActiveAndCustomerCallsAreIgnored() {
        session("accepted", "active-user", "agent", "accepted", 100)
        // The newer missed session must not displace the accepted one.
        session("missed", "active-user", "agent", "missed", 200)
        assertEquals(CallStatus.ACTIVE, observe("active-user").last()?.status)

        session("own", "customer-only", "customer", "ringing", 100)
        // With no eligible session, the flow is expected to emit null rather than nothing.
        assertNull(observe("customer-only").last())
    }
}
