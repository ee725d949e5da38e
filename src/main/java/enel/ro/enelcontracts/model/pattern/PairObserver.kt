package enel.ro.enelcontracts.model.pattern

/**
 * Receives a result code with the data that goes with it.
 */
interface PairObserver {
    fun <T> ping(returnCode: String, data: T?)
}
