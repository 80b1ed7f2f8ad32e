package com.galvoro.shop.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.CoroutineScope

/**
 * Firestore snapshot listener that forwards each event, with the captured scope and states, to
 * onSummarySnapshotEvent.
 */
internal class BusinessSummaryListener(
    private val scope: CoroutineScope,
    private val long1: MutableLongState,
    private val long2: MutableLongState,
    private val long3: MutableLongState,
    private val long4: MutableLongState,
    private val long5: MutableLongState,
    private val long6: MutableLongState,
    private val long7: MutableLongState,
    private val long8: MutableLongState,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>
) : EventListener<QuerySnapshot> {
    /**
     * Both value and error are passed through unchecked, so the handler must deal with either
     * being null.
     */
    override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
        onSummarySnapshotEvent(
            scope,
            long1,
            long2,
            long3,
            long4,
            long5,
            long6,
            long7,
            long8,
            state1,
            state2,
            value,
            error
        )
    }
}
